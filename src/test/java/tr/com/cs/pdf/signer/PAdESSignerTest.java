/*
 * Signs freshly made PDFs through SigningFixture and reads them back with iText to check what
 * PAdESSigner produced. BES must give a verifying signature in a fixed box with no timestamp, and
 * a visible signature must move when its slot is taken. PAdES_T must carry a signature timestamp,
 * PAdES_LTV a trailing document timestamp and DSS CRLs, and addLTV must return null for an
 * unsigned PDF. Coordinates are PDF points on an A4 page of 595 by 842.
 */
package tr.com.cs.pdf.signer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.util.List;

import org.junit.Test;

import tr.com.cs.pdf.SigningFixture;
import tr.com.cs.pdf.signer.PAdESSigner.SIGNATURE_TYPE;
import tr.com.cs.pdf.signer.PAdESSigner.SIGNATURE_lOCATION;
import tr.gov.tubitak.uekae.esya.api.crypto.alg.DigestAlg;

public class PAdESSignerTest {

    /**
     * Compares the first widget's corners, lower-left x and y then upper-right x and y, each
     * within 0.01 points.
     */
    private static void assertBox(AcroFields fields, String name, float llx, float lly, float urx, float ury) {
        Rectangle box = fields.getFieldPositions(name).get(0).position;
        assertEquals(llx, box.getLeft(), 0.01);
        assertEquals(lly, box.getBottom(), 0.01);
        assertEquals(urx, box.getRight(), 0.01);
        assertEquals(ury, box.getTop(), 0.01);
    }

    @Test
    public void besSignatureVerifiesAndSitsInItsBox() throws Exception {
        byte[] signed = SigningFixture.sign(SigningFixture.unsignedPdf(), SIGNATURE_TYPE.PAdES_BES, SIGNATURE_lOCATION.TOP_RIGHT, true);
        AcroFields fields = new PdfReader(signed).getAcroFields();
        String name = fields.getSignatureNames().get(0);
        PdfPKCS7 pkcs7 = fields.verifySignature(name);
        assertTrue(pkcs7.verify());
        assertTrue(fields.signatureCoversWholeDocument(name));
        // BES takes no timestamp even when a TSA client is offered.
        assertNull(pkcs7.getTimeStampDate());
        // The top-right box is 108 by 32 points, leaving 7 points to the right edge (595 - 588)
        // and 10 to the top (842 - 832).
        assertBox(fields, name, 480, 800, 588, 832);
    }

    @Test
    public void signatureAtAnOccupiedLocationMovesToTheNextFreeOne() throws Exception {
        byte[] once = SigningFixture.sign(SigningFixture.unsignedPdf(), SIGNATURE_TYPE.PAdES_BES, SIGNATURE_lOCATION.BOTTOM_LEFT, true);
        byte[] twice = SigningFixture.sign(once, SIGNATURE_TYPE.PAdES_BES, SIGNATURE_lOCATION.TOP_RIGHT, true);
        // TOP_RIGHT is taken, and the next slot, BOTTOM_LEFT, by the signature listed before it.
        byte[] thrice = SigningFixture.sign(twice, SIGNATURE_TYPE.PAdES_BES, SIGNATURE_lOCATION.TOP_RIGHT, true);
        AcroFields fields = new PdfReader(thrice).getAcroFields();
        List<String> names = fields.getSignatureNames();
        assertEquals(3, names.size());
        for (String name : names) {
            // Verifying every signature, including the earlier ones, shows that the later
            // incremental updates left their signed byte ranges intact.
            assertTrue(fields.verifySignature(name).verify());
        }
        // The third signature, asked for TOP_RIGHT, is expected in the bottom-right slot: the same
        // 480 to 588 x span, but 13 points above the bottom edge.
        assertBox(fields, names.get(2), 480, 13, 588, 45);
    }

    @Test
    public void padesTCarriesATimestampOverTheSignature() throws Exception {
        byte[] signed = SigningFixture.sign(SigningFixture.unsignedPdf(), SIGNATURE_TYPE.PAdES_T, SIGNATURE_lOCATION.INVISIBLE, true);
        AcroFields fields = new PdfReader(signed).getAcroFields();
        PdfPKCS7 pkcs7 = fields.verifySignature(fields.getSignatureNames().get(0));
        assertTrue(pkcs7.verify());
        assertNotNull(pkcs7.getTimeStampDate());
        // Confirms that the timestamp token's imprint matches the digest of this signature's
        // value.
        assertTrue(pkcs7.verifyTimestampImprint());
    }

    @Test
    public void padesLtvEndsWithADocumentTimestampOverTheCrl() throws Exception {
        byte[] signed = SigningFixture.sign(SigningFixture.unsignedPdf(), SIGNATURE_TYPE.PAdES_LTV, SIGNATURE_lOCATION.BOTTOM_RIGHT, true);
        PdfReader reader = new PdfReader(signed);
        AcroFields fields = reader.getAcroFields();
        List<String> names = fields.getSignatureNames();
        // The two names are the signature itself and, after it, the document timestamp; isTsp
        // tells them apart.
        assertEquals(2, names.size());
        assertFalse(fields.verifySignature(names.get(0)).isTsp());
        assertTrue(fields.verifySignature(names.get(1)).isTsp());
        // The catalog's DSS must hold a non-empty CRLs array. A missing DSS makes dss null, so the
        // test fails with NullPointerException rather than an assertion.
        PdfDictionary dss = reader.getCatalog().getAsDict(PdfName.DSS);
        assertFalse(dss.getAsArray(PdfName.CRLS).isEmpty());
    }

    @Test
    public void addLtvToAnUnsignedPdfGivesNull() throws Exception {
        // null is the expected result here, not an exception.
        PAdESSigner signer = SigningFixture.signer(SIGNATURE_TYPE.PAdES_LTV, SIGNATURE_lOCATION.INVISIBLE);
        assertNull(signer.addLTV(SigningFixture.unsignedPdf(),
                signer.getTSAClient(SigningFixture.tsaUrl(), 1, "", DigestAlg.SHA256, "BC", 8192),
                null, SigningFixture.crl()));
    }
}
