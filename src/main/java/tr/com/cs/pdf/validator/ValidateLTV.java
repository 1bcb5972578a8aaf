package tr.com.cs.pdf.validator;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.security.LtvVerification;
import com.itextpdf.text.pdf.security.LtvVerifier;
import com.itextpdf.text.pdf.security.VerificationOK;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class ValidateLTV {

    /**
     * Son revizyondan geriye her imzayı ve tüm zincirini dökümanın DSS'indeki doğrulama
     * bilgisiyle denetler; doğrulanamayan imza ya da sertifikada hata fırlatır.
     */
    public void validate(PdfReader reader) throws IOException, GeneralSecurityException {
        LtvVerifier verifier = new LtvVerifier(reader);
        verifier.setCertificateOption(LtvVerification.CertificateOption.WHOLE_CHAIN);
        // The root certificate of each chain is not itself checked.
        verifier.setVerifyRootCertificate(false);
        // Only revocation data already in the document is used, so missing data makes the check
        // throw.
        verifier.setOnlineCheckingAllowed(false);
        for (VerificationOK ok : verifier.verify(null)) {
            System.out.println("Verified: " + ok);
        }
    }
}
