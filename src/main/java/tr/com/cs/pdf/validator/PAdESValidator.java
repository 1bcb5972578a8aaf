/*
 * Checks the signatures of the PDF whose path is the first command-line argument by running a
 * fixed sequence of checks on that same file. It first reads the signature names and exits with
 * status 1 if there are none. Otherwise it registers the Bouncy Castle provider and runs the
 * integrity, signature-info and certificate checks in that order. It then reopens the file to look
 * for a document timestamp signature. Only if one is found does it run the LTV validation and
 * print a success banner; otherwise it prints a warning and returns.
 */
package tr.com.cs.pdf.validator;

import com.itextpdf.text.log.LoggerFactory;
import com.itextpdf.text.log.SysoLogger;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.util.ArrayList;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PAdESValidator {

    /**
     * Any exception from any stage leaves main unhandled.
     */
    public static void main(String[] args) throws IOException, GeneralSecurityException, Exception {
        PAdESValidator validator = new PAdESValidator();
        validator.doPAdESValidation(args);
    }

    public void doPAdESValidation(String[] args) throws IOException, GeneralSecurityException, Exception {
        // args[0] must be present; with no arguments this throws ArrayIndexOutOfBoundsException
        // before any check runs.
        PdfReader readerA = new PdfReader(args[0]);
        AcroFields fieldsA = readerA.getAcroFields();
        ArrayList<String> namesA = fieldsA.getSignatureNames();
        readerA.close();
        if (namesA.size() == 0) {
            System.err.println("*************************************************************************************");
            System.err.println("***************************Document has not any signature****************************");
            System.err.println("*************************************************************************************");
            // The exit comes before the provider is registered, so none of the later stages run.
            System.exit(1);
        }
        LoggerFactory.getInstance().setLogger(new SysoLogger());
        BouncyCastleProvider provider = new BouncyCastleProvider();
        // The provider is registered before the three checks that follow.
        Security.addProvider(provider);

        SignatureIntegrity signatureIntegrity = new SignatureIntegrity();
        signatureIntegrity.verifySignatures(args[0]);

        LoggerFactory.getInstance().setLogger(new SysoLogger());

        SignatureInfo signatureInfo = new SignatureInfo();
        signatureInfo.inspectSignatures(args[0]);

        LoggerFactory.getInstance().setLogger(new SysoLogger());

        CertificateValidation certificateValidation = new CertificateValidation();
        certificateValidation.verifySignatures(args[0]);

        PdfReader reader = new PdfReader(args[0]);
        AcroFields fields = reader.getAcroFields();
        ArrayList<String> names = fields.getSignatureNames();
        byte[] ltvData = new byte[names.size()];
        PdfPKCS7 pkcs7;
        // Look for a document timestamp signature, required for PAdES-LTV
        boolean controlDocumentTSA = false;
        // The loop stops at the first signature whose PKCS#7 object is a timestamp token; with
        // names [sig1, docTS], for example, it checks sig1 first, and docTS then sets the flag.
        for (int j = 0; j < names.size(); ++j) {
            pkcs7 = fields.verifySignature(names.get(j));
            if (pkcs7.isTsp()) {

                controlDocumentTSA = true;
                break;
            }
        }
        reader.close();

        // A missing timestamp only prints a warning; the method still returns normally.
        if (!controlDocumentTSA) {
            System.err.println("*************************************************************************************");
            System.err.println("**Document has not document timestamp signature for long term validation(PAdES-LTV)**");
            System.err.println("*************************************************************************************");
        } else {
            ValidateLTV validateLtv = new ValidateLTV();

            System.out.println(args[0]);
            // A new reader is opened because the one used for the timestamp search was closed
            // above.
            PdfReader readerLtv = new PdfReader(args[0]);
            validateLtv.validate(readerLtv);
            readerLtv.close();
            // This banner is printed only when validate returns without throwing.
            System.out.println("*************************************************************************************");
            System.out.println("********************Signature is valid with all part in PADES-LTV********************");
            System.out.println("*************************************************************************************");
        }
    }


}
