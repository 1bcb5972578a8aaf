/*
 * Signs a PDF from the command line. It loads a PKCS#12 keystore and builds a PAdESSigner from the
 * first alias's key and chain, using the signature type and location named by args[4] and args[5].
 * It then writes the bytes that doPdfSign returns to the output path. A timestamp client and an
 * offline CRL are built only when at least ten arguments are given; otherwise both stay null and
 * are passed on as null. A null result from signing ends the process with status 1 and writes no
 * output file.
 */
package tr.com.cs.pdf.example;

import com.itextpdf.text.pdf.security.CrlClient;
import com.itextpdf.text.pdf.security.CrlClientOffline;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.TSAClient;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.Collections;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import tr.com.cs.pdf.signer.PAdESSigner;
import tr.gov.tubitak.uekae.esya.api.crypto.alg.DigestAlg;

/**
 * PAdESSigner kütüphanesini kullanan örnek:
 * SignExample in.pdf out.pdf keystore.p12 password type location [tsa-url tsa-id tsa-password crl-file]
 */
public class SignExample {

    public static void main(String[] args) throws Exception {
        // The provider is registered first so that the "BC" provider name passed below can be
        // found by JCA lookups.
        Security.addProvider(new BouncyCastleProvider());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[2])) {
            ks.load(in, args[3].toCharArray());
        }
        // Only the first alias is used. With several keys, whichever the enumeration yields first
        // signs, and an empty keystore throws NoSuchElementException here.
        String alias = ks.aliases().nextElement();
        // args[4] and args[5] must match the constant names exactly, or valueOf throws
        // IllegalArgumentException.
        PAdESSigner signer = new PAdESSigner(PAdESSigner.SIGNATURE_TYPE.valueOf(args[4]), ks.getCertificateChain(alias),
                (PrivateKey) ks.getKey(alias, args[3].toCharArray()), "SHA-256", "BC", MakeSignature.CryptoStandard.CADES,
                PAdESSigner.SIGNATURE_lOCATION.valueOf(args[5]));
        TSAClient tsaClient = null;
        CrlClient crl = null;
        // All four optional arguments are needed together: with seven to nine arguments the extras
        // are ignored and the document is signed without a TSA or CRL.
        if (args.length > 9) {
            // args[7] is parsed as the numeric TSA id, so a non-numeric value throws
            // NumberFormatException before anything is signed.
            tsaClient = signer.getTSAClient(args[6], Integer.parseInt(args[7]), args[8], DigestAlg.SHA256, "BC", 8192);
            try (InputStream in = new FileInputStream(args[9])) {
                crl = new CrlClientOffline(CertificateFactory.getInstance("X.509").generateCRL(in));
            }
        }
        // The one CRL client is passed twice: inside a one-element list, and on its own.
        Collection<CrlClient> crlList = crl == null ? null : Collections.singletonList(crl);
        byte[] signed = signer.doPdfSign(Files.readAllBytes(Paths.get(args[0])), crlList, crl, null, tsaClient,
                "Test signature", "Ankara", "signer@example.com", "Signed with PAdESSigner (" + args[4] + ")");
        if (signed == null) {
            System.err.println("Signing failed: see the log above");
            System.exit(1);
        }
        Files.write(Paths.get(args[1]), signed);
    }
}
