/*
 * Prints a description of every signature field in a PDF file. For each field it gives where the
 * widget sits, who signed and when, the digest and encryption algorithms, whether it is a document
 * timestamp, and the reason, location and contact strings. The position comes from the form
 * field's widget. The contact comes from the signature dictionary, and the rest from the PdfPKCS7
 * that verifySignature builds.
 */
package tr.com.cs.pdf.validator;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Calendar;

public class SignatureInfo {

    /**
     * Dökümandaki her imzanın bilgilerini yazar.
     */
    public void inspectSignatures(String path) throws IOException, GeneralSecurityException {
        PdfReader reader = new PdfReader(path);
        AcroFields fields = reader.getAcroFields();
        for (String name : fields.getSignatureNames()) {
            System.out.println("===== Signature info: " + name + " =====");
            // Only the first widget position is reported, even when a field has several widgets.
            AcroFields.FieldPosition position = fields.getFieldPositions(name).get(0);
            Rectangle box = position.position;
            // A rectangle with zero width or height, such as [0 0 0 0], counts as an invisible
            // signature.
            if (box.getWidth() == 0 || box.getHeight() == 0) {
                System.out.println("Invisible signature");
            } else {
                System.out.println("Page " + position.page + ", box [" + box.getLeft() + ", " + box.getBottom()
                        + ", " + box.getRight() + ", " + box.getTop() + "]");
            }
            PdfPKCS7 pkcs7 = fields.verifySignature(name);
            System.out.println("Signer:\t\t\t" + pkcs7.getSigningCertificate().getSubjectDN().getName());
            // This is the date stated in the signature itself, which is not checked against the
            // timestamp date printed below.
            System.out.println("Signing date:\t\t" + pkcs7.getSignDate().getTime());
            System.out.println("Digest algorithm:\t" + pkcs7.getHashAlgorithm());
            System.out.println("Encryption algorithm:\t" + pkcs7.getEncryptionAlgorithm());
            System.out.println("Document timestamp:\t" + pkcs7.isTsp());
            Calendar timestamp = pkcs7.getTimeStampDate();
            System.out.println("Timestamp date:\t\t" + (timestamp == null ? "none" : timestamp.getTime()));
            // PdfPKCS7 does not expose contact info, so it is read straight from the signature
            // dictionary; an absent entry prints as "null".
            PdfString contact = fields.getSignatureDictionary(name).getAsString(PdfName.CONTACTINFO);
            System.out.println("Reason:\t\t\t" + pkcs7.getReason());
            System.out.println("Location:\t\t" + pkcs7.getLocation());
            System.out.println("Contact:\t\t" + (contact == null ? null : contact.toUnicodeString()));
        }
        reader.close();
    }
}
