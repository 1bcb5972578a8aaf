/*
 * Builds signed PDFs for the tests. It makes a one-page A4 PDF with one paragraph, a PAdESSigner
 * from the signer key in the test resources, and an offline CRL from a resource. It also gives the
 * URL of a local timestamp server, started by the first caller. sign chains these as SignExample
 * does, always passing a timestamp client, and passes the CRL only when asked.
 */
package tr.com.cs.pdf;

import com.itextpdf.text.Document;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.CrlClient;
import com.itextpdf.text.pdf.security.CrlClientOffline;
import com.itextpdf.text.pdf.security.MakeSignature;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.util.Collections;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import tr.com.cs.pdf.signer.PAdESSigner;
import tr.gov.tubitak.uekae.esya.api.crypto.alg.DigestAlg;
import tsa.TimeStampServer;

/**
 * Signs a PDF made here through PAdESSigner as the example does, with the test key, CRL and the
 * TSA stand-in, started once for the whole run.
 */
public class SigningFixture {

    /**
     * One password opens both the signer keystore and the timestamp server's keystore.
     */
    private static final String PASSWORD = "changeit";
    /**
     * Set once per JVM and shared by every test class; only the synchronized tsaUrl method reads
     * or writes it.
     */
    private static String tsaUrl;

    static {
        // Runs when the class loads, so the "BC" provider exists before any signer is built.
        Security.addProvider(new BouncyCastleProvider());
    }

    public static byte[] unsignedPdf() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document(PageSize.A4);
        PdfWriter.getInstance(document, out);
        document.open();
        document.add(new Paragraph("PAdES test document"));
        document.close();
        return out.toByteArray();
    }

    public static PAdESSigner signer(PAdESSigner.SIGNATURE_TYPE type, PAdESSigner.SIGNATURE_lOCATION location) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // If /signer.p12 is missing, the stream is null, which KeyStore.load takes as a request
        // for an empty keystore. The key and chain then come back null.
        ks.load(SigningFixture.class.getResourceAsStream("/signer.p12"), PASSWORD.toCharArray());
        return new PAdESSigner(type, ks.getCertificateChain("signer"), (PrivateKey) ks.getKey("signer", PASSWORD.toCharArray()),
                "SHA-256", "BC", MakeSignature.CryptoStandard.CADES, location);
    }

    public static synchronized String tsaUrl() throws Exception {
        if (tsaUrl == null) {
            int port;
            // Port 0 asks the OS for a free port, which is released again so the server can bind
            // it next.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // main starts the HTTP server and returns, so later calls reuse the running server.
            // The keystore path is resolved against the working directory.
            TimeStampServer.main(new String[]{String.valueOf(port), "stubs/tsa.p12", PASSWORD});
            tsaUrl = "http://127.0.0.1:" + port + "/";
        }
        return tsaUrl;
    }

    public static CrlClient crl() throws Exception {
        return new CrlClientOffline(CertificateFactory.getInstance("X.509")
                .generateCRL(SigningFixture.class.getResourceAsStream("/ca.crl")));
    }

    public static byte[] sign(byte[] pdf, PAdESSigner.SIGNATURE_TYPE type, PAdESSigner.SIGNATURE_lOCATION location,
            boolean withCrl) throws Exception {
        PAdESSigner signer = signer(type, location);
        CrlClient crl = withCrl ? crl() : null;
        // A TSA client is built on every call, so BES signing is offered one too; the BES test
        // relies on this.
        return signer.doPdfSign(pdf, crl == null ? null : Collections.singletonList(crl), crl, null,
                signer.getTSAClient(tsaUrl(), 1, "", DigestAlg.SHA256, "BC", 8192),
                "Test", "Ankara", "test@example.com", "Test signature");
    }
}
