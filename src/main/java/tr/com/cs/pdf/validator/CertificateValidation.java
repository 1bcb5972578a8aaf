/*
 * Checks the certificate chain of every signature field in a PDF file against the trust anchors of
 * the running JVM and prints what it finds. The check uses the signature's timestamp date if it
 * has one, otherwise its signing date. For each field it prints the chain, runs iText's
 * CertificateVerification at that date, then reports embedded revocation data: CRLs issued by the
 * signer's issuer, and any OCSP response. Chain failures are printed rather than thrown, while I/O
 * and parsing errors still propagate to the caller.
 */
package tr.com.cs.pdf.validator;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.security.CertificateVerification;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.itextpdf.text.pdf.security.VerificationException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CertificateValidation {

    /**
     * Her imzanın sertifika zincirini, Java'nın varsayılan güvenilir kökleri ve imzaya gömülü
     * iptal bilgisi ile denetler. Başarısız denetimler yazılır, hata fırlatılmaz.
     */
    public void verifySignatures(String path) throws IOException, GeneralSecurityException {
        // Trust anchors come from java.home/lib/security/cacerts. A null password loads that
        // keystore without an integrity check, and a missing file throws before any signature is
        // read.
        KeyStore roots = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts")) {
            roots.load(in, null);
        }
        PdfReader reader = new PdfReader(path);
        AcroFields fields = reader.getAcroFields();
        for (String name : fields.getSignatureNames()) {
            System.out.println("===== Certificate validation: " + name + " =====");
            PdfPKCS7 pkcs7 = fields.verifySignature(name);
            // A timestamp date takes precedence over the date the signer states. A certificate
            // that has since expired therefore still passes if it was valid when stamped.
            Calendar date = pkcs7.getTimeStampDate() != null ? pkcs7.getTimeStampDate() : pkcs7.getSignDate();
            Certificate[] chain = pkcs7.getSignCertificateChain();
            for (Certificate c : chain) {
                X509Certificate cert = (X509Certificate) c;
                System.out.println("Certificate:\t\t" + cert.getSubjectDN().getName());
                System.out.println("Issuer:\t\t\t" + cert.getIssuerDN().getName());
                System.out.println("Valid from " + cert.getNotBefore() + " to " + cert.getNotAfter());
            }
            System.out.println("Checked at:\t\t" + date.getTime());
            // An empty list means every certificate was valid at that date and the chain reached a
            // certificate in the roots keystore.
            List<VerificationException> failures = CertificateVerification.verifyCertificates(chain, roots, date);
            if (failures.isEmpty()) {
                System.out.println("Chain is valid at that date and reaches a trusted root");
            }
            for (VerificationException failure : failures) {
                System.out.println("Chain check failed:\t" + failure.getMessage());
            }
            X509Certificate signer = pkcs7.getSigningCertificate();
            Collection<CRL> crls = pkcs7.getCRLs();
            // This line prints only when both sources are absent: a signature with an OCSP
            // response but no CRL skips it.
            if ((crls == null || crls.isEmpty()) && pkcs7.getOcsp() == null) {
                System.out.println("No revocation data is embedded in the signature");
            }
            // getCRLs can return null, so the loop falls back to an empty list in that case.
            for (CRL crl : crls == null ? Collections.<CRL>emptyList() : crls) {
                X509CRL x509Crl = (X509CRL) crl;
                // Only CRLs from the signer certificate's issuer are consulted. CRLs for other
                // certificates in the chain are skipped silently, and if none matches, nothing is
                // printed about CRLs.
                if (x509Crl.getIssuerX500Principal().equals(signer.getIssuerX500Principal())) {
                    System.out.println("Embedded CRL of " + x509Crl.getIssuerX500Principal().getName() + ": signer "
                            + (x509Crl.isRevoked(signer) ? "is revoked" : "is not revoked"));
                }
            }
            // A false result from isRevocationValid is reported as "not shown good" rather than as
            // revoked.
            if (pkcs7.getOcsp() != null) {
                System.out.println("Embedded OCSP response: signer " + (pkcs7.isRevocationValid() ? "is good" : "is not shown good"));
            }
        }
        reader.close();
    }
}
