/*
 * Runs PAdESValidator.doPAdESValidation on signed temporary files and checks the text it prints.
 * Each test captures System.out and System.err in byte buffers and restores them afterwards. The
 * cases are a valid LTV document, PAdES_T without a document timestamp, and LTV without CRLs,
 * which must throw GeneralSecurityException. The others are a changed byte inside the signed
 * range, and an unsigned file run in a separate JVM that must exit with status 1.
 */
package tr.com.cs.pdf.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import tr.com.cs.pdf.SigningFixture;
import tr.com.cs.pdf.signer.PAdESSigner.SIGNATURE_TYPE;
import tr.com.cs.pdf.signer.PAdESSigner.SIGNATURE_lOCATION;

public class PAdESValidatorTest {

    /**
     * The exact line the validator must print on full success; any change to its wording breaks
     * these tests.
     */
    private static final String VALID = "Signature is valid with all part in PADES-LTV";
    private final PrintStream stdout = System.out;
    private final PrintStream stderr = System.err;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @Before
    public void capture() {
        // Autoflush is on so printed text reaches the buffers at once.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @After
    public void restore() {
        // Restoring after every test keeps JUnit's own output, and later tests, off these buffers.
        System.setOut(stdout);
        System.setErr(stderr);
    }

    private static String write(byte[] pdf) throws Exception {
        File file = File.createTempFile("pades", ".pdf");
        // Temporary files are removed only when the JVM exits, not after each test.
        file.deleteOnExit();
        Files.write(file.toPath(), pdf);
        return file.getPath();
    }

    private static String signed(SIGNATURE_TYPE type, boolean withCrl) throws Exception {
        return write(SigningFixture.sign(SigningFixture.unsignedPdf(), type, SIGNATURE_lOCATION.TOP_LEFT, withCrl));
    }

    @Test
    public void ltvPdfIsValid() throws Exception {
        new PAdESValidator().doPAdESValidation(new String[]{signed(SIGNATURE_TYPE.PAdES_LTV, true)});
        assertTrue(out.toString("UTF-8").contains(VALID));
        assertFalse(out.toString("UTF-8").contains("Integrity check passed:\tfalse"));
    }

    @Test
    public void padesTWithoutDocumentTimestampWarnsAndReturns() throws Exception {
        new PAdESValidator().doPAdESValidation(new String[]{signed(SIGNATURE_TYPE.PAdES_T, true)});
        // PAdES_T has no document timestamp, so the validator warns on stderr and returns normally
        // instead of throwing.
        assertTrue(err.toString("UTF-8").contains("Document has not document timestamp signature"));
        assertFalse(out.toString("UTF-8").contains(VALID));
    }

    @Test
    public void ltvWithoutRevocationDataInTheDssThrows() throws Exception {
        String path = signed(SIGNATURE_TYPE.PAdES_LTV, false);
        try {
            new PAdESValidator().doPAdESValidation(new String[]{path});
            fail("validated without revocation data");
        } catch (GeneralSecurityException expected) {
            // The exception must come before the success line is printed.
            assertFalse(out.toString("UTF-8").contains(VALID));
        }
    }

    @Test
    public void changedBytesInTheSignedRangeFailTheIntegrityCheck() throws Exception {
        byte[] pdf = SigningFixture.sign(SigningFixture.unsignedPdf(), SIGNATURE_TYPE.PAdES_BES, SIGNATURE_lOCATION.TOP_LEFT, true);
        // ISO-8859-1 maps each byte to exactly one char, so an index into the string is also an
        // index into the bytes.
        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        int at = text.indexOf("595 842");
        // "595 842" is the A4 page size text, and the character at offset 6 is its last "2".
        // Writing '1' there makes it "595 841": the file still parses, but a byte inside the
        // signed range has changed.
        pdf[at + 6] = '1';
        new PAdESValidator().doPAdESValidation(new String[]{write(pdf)});
        assertTrue(out.toString("UTF-8").contains("Integrity check passed:\tfalse"));
    }

    @Test
    public void unsignedPdfExitsWithStatusOne() throws Exception {
        // A child JVM on the same class path runs PAdESValidator's main, so its exit status can be
        // checked; its stderr is merged into stdout.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), PAdESValidator.class.getName(), write(SigningFixture.unsignedPdf()))
                .redirectErrorStream(true).start();
        assertEquals(1, process.waitFor());
    }
}
