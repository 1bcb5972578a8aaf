/*
 * Prints three facts for each signature field in a PDF file: whether it covers the whole document,
 * which revision it ends, and whether PdfPKCS7.verify confirms its digest and signature value. A
 * failed check is printed as false, not thrown.
 */
package tr.com.cs.pdf.validator;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class SignatureIntegrity {

    /**
     * Dökümandaki her imzanın bütünlüğünü denetler.
     */
    public void verifySignatures(String path) throws IOException, GeneralSecurityException {
        PdfReader reader = new PdfReader(path);
        AcroFields fields = reader.getAcroFields();
        for (String name : fields.getSignatureNames()) {
            System.out.println("===== Signature integrity: " + name + " =====");
            System.out.println("Covers whole document:\t" + fields.signatureCoversWholeDocument(name));
            // For example, "1 of 2" means a later incremental update, such as a document
            // timestamp, was appended after this signature.
            System.out.println("Revision:\t\t" + fields.getRevision(name) + " of " + fields.getTotalRevisions());
            PdfPKCS7 pkcs7 = fields.verifySignature(name);
            System.out.println("Integrity check passed:\t" + pkcs7.verify());
        }
        reader.close();
    }
}
