/*
 * Signs PDF bytes as PAdES signatures with iText 5, using a private key and certificate chain
 * fixed at construction, and can add a signature timestamp and long-term validation data.
 * doPdfSign picks the path from the signature type. BES calls sign with no revocation or timestamp
 * clients. T calls sign with those clients. LTV calls sign and then passes the result to addLTV,
 * which appends OCSP/CRL data for every signature and a document timestamp. sign places the
 * signature in one of four corner boxes on page 1, or in an empty box, and moves to the next slot
 * when an existing signature already has that rectangle. TSAClientA supplies timestamp tokens from
 * the imported TSClient, and sign and addLTV log any failure and return null.
 */
package tr.com.cs.pdf.signer;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.log.LoggerFactory;
import com.itextpdf.text.log.SysoLogger;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.CrlClient;
import com.itextpdf.text.pdf.security.DigestAlgorithms;
import com.itextpdf.text.pdf.security.ExternalDigest;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.LtvTimestamp;
import com.itextpdf.text.pdf.security.LtvVerification;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.OcspClient;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.itextpdf.text.pdf.security.PrivateKeySignature;
import com.itextpdf.text.pdf.security.TSAClient;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import tr.com.cs.signer.attr.value.C_TimeStampToken;
import tr.com.cs.signer.cert.C_CertUtil;
import tr.com.cs.signer.cert.C_Certificate;
import tr.com.cs.signer.der.C_DERObject;
import tr.gov.tubitak.uekae.esya.api.asn.cms.EContentInfo;
import tr.gov.tubitak.uekae.esya.api.asn.cms.ESignedData;
import tr.gov.tubitak.uekae.esya.api.asn.pkixtsp.ETSTInfo;
import tr.gov.tubitak.uekae.esya.api.asn.pkixtsp.ETimeStampResponse;
import tr.gov.tubitak.uekae.esya.api.crypto.alg.DigestAlg;
import tr.gov.tubitak.uekae.esya.api.crypto.exceptions.CryptoException;
import tr.gov.tubitak.uekae.esya.api.infra.tsclient.TSClient;
import tr.gov.tubitak.uekae.esya.api.infra.tsclient.TSSettings;

public class PAdESSigner {

    /**
     * Slots that sign can use on page 1; the declaration order matches locIndex 0 to 4, which sign
     * uses to cycle to the next free slot.
     */
    public enum SIGNATURE_lOCATION {

        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, INVISIBLE;
    }

    /**
     * Fixed at construction; doPdfSign uses it to decide which clients reach sign and whether
     * addLTV runs afterwards.
     */
    public enum SIGNATURE_TYPE {

        PAdES_BES, PAdES_T, PAdES_LTV;
    }
    /**
     * Leaf certificate first; chain[0] must be an X509Certificate, because the constructor casts
     * it to log its subject.
     */
    private Certificate[] chain;
    private PrivateKey pk;
    /**
     * Algorithm name handed to PrivateKeySignature, so it must be a name iText's DigestAlgorithms
     * accepts.
     */
    private String digestAlgorithm;
    private String provider;
    /**
     * Passed to signDetached to choose between the CMS and CAdES signature formats.
     */
    private MakeSignature.CryptoStandard subfilter;
    private SIGNATURE_TYPE type;
    /**
     * Requested slot; sign works on a local copy, so moving to another slot for one document never
     * changes this value.
     */
    private SIGNATURE_lOCATION loc;
    private Logger log;

    /**
     * certChain needs at least one element, and sigType and location must be non-null because
     * toString is called on them for the log line.
     */
    public PAdESSigner(SIGNATURE_TYPE sigType, Certificate[] certChain, PrivateKey privKey, String digestAlg, String prov,
            MakeSignature.CryptoStandard sigSubfilter, SIGNATURE_lOCATION location) throws Exception {
        // Its result is discarded; any exception it throws leaves the constructor before any field
        // is set.
        C_CertUtil.createFrom(certChain[0]);
        this.type = sigType;
        this.digestAlgorithm = digestAlg;
        this.loc = location;
        this.pk = privKey;
        this.provider = prov;
        this.subfilter = sigSubfilter;
        this.chain = certChain;
        log = Logger.getLogger(PAdESSigner.class.getName());
        log.log(Level.INFO, "PDF Signer is creating; \nCertificate:\t\t{0}\nProvider:\t\t{1}\nSignature Type:\t\t{2}\n"
                + "Signature Location:\t{3}\nDigest Alghorithm:\t{4}\n", new Object[]{((X509Certificate) chain[0]).getSubjectDN().getName(),
            provider, type.toString(), loc.toString(), digestAlgorithm});
    }
    
    public SIGNATURE_TYPE getSignatureType()
    {
        return this.type;
    }

    /**
     * Gelen dökümanı imzalar.
     *
     * @param inData İmzalanacak olan döküman
     * @return İmzalanmış döküman
     */
    public byte[] sign(byte[] inData, Collection<CrlClient> crlList, OcspClient ocspClient, TSAClient tsaClient, String reason, String location, String contactInfo, String definition) {
        // Stays null when any step below throws, so callers get null instead of an exception.
        byte[] signed = null;
        try {

            PdfReader reader = new PdfReader(inData);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Append mode (last argument true) keeps earlier revisions, and so earlier signatures,
            // intact; '\0' keeps the PDF version of the input.
            PdfStamper stamper = PdfStamper.createSignature(reader, baos, '\0', null, true);
            /**
             * Gelen isteğe göre imza konumunun numarası belirleniyor
             */
            //Konum numaraları belrilleniyor 
            // A local copy, so a position moved below applies to this document only.
            SIGNATURE_lOCATION loc = this.loc;
            int locIndex = 0;
            // The rectangle stays null only if loc is null. In that case the switch below throws
            // first.
            Rectangle rectangle = null;
            // Coordinates are in points on page 1. Each corner box is 108 wide (144-36 or 588-480)
            // and 32 high (832-800 or 45-13). INVISIBLE uses an empty rectangle at the origin.
            switch (loc) {
                case TOP_LEFT:
                    locIndex = 0;
                    rectangle = new Rectangle(36, 800, 144, 832);
                    break;
                case TOP_RIGHT:
                    locIndex = 1;
                    rectangle = new Rectangle(480, 800, 588, 832);
                    break;
                case BOTTOM_LEFT:
                    locIndex = 2;
                    rectangle = new Rectangle(36, 13, 144, 45);
                    break;
                case BOTTOM_RIGHT:
                    locIndex = 3;
                    rectangle = new Rectangle(480, 13, 588, 45);
                    break;
                case INVISIBLE:
                    locIndex = 4;
                    rectangle = new Rectangle(0, 0, 0, 0);
                    break;
                default:
                    break;
            }

            PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
            stamper.getLtvVerification();
            AcroFields fields = stamper.getAcroFields();
            /**
             * Önceden imzalı bir dökümanı tekrar imzalarken imzaların
             * konumlarının çakışmaması için işlem yapılıyor.
             */
            List<String> names = fields.getSignatureNames();
            if (names.size() == 0) {
                log.log(Level.INFO, "Original document has not any signature\n");
            } else {
                log.log(Level.INFO, "Original document has {0} signature\n", names.size());
            }
            //imzaların pozisonlarını içeren liste oluşturuluyor
            List<AcroFields.FieldPosition> position = new ArrayList<AcroFields.FieldPosition>();
            ///imzaların pozisonları list 'positon' içine dolduruluyor
            for (String name : names) {
                // Only the first widget position of each signature field is compared with the
                // requested box.
                position.add(fields.getFieldPositions(name).get(0));
            }
            //işte konum kontrolü burada yapılıyor
            int moves = 0;
            // Example: TOP_LEFT is requested and signatures exist at TOP_LEFT and TOP_RIGHT. The
            // first match moves to TOP_RIGHT and restarts the scan. The second match moves to
            // BOTTOM_LEFT and restarts again. A full pass with no match ends the loop. An existing
            // invisible signature has an empty rectangle, so a second INVISIBLE request moves to
            // TOP_LEFT.
            for (int index = 0; index < position.size(); index++) {
                Rectangle currentRec = null;
                if (!position.isEmpty()) {
                    currentRec = new Rectangle(position.get(index).position);
                }
                if (currentRec != null) {
                    if (currentRec.equals(rectangle)) {
                        // Wraps from INVISIBLE (4) back to TOP_LEFT (0), so the five slots are
                        // tried in ring order.
                        if (locIndex == 4) {
                            locIndex = 0;
                        } else {
                            locIndex++;
                        }
                        switch (locIndex) {
                            case 0:
                                rectangle = new Rectangle(36, 800, 144, 832);
                                loc = SIGNATURE_lOCATION.TOP_LEFT;
                                break;
                            case 1:
                                rectangle = new Rectangle(480, 800, 588, 832);
                                loc = SIGNATURE_lOCATION.TOP_RIGHT;
                                break;
                            case 2:
                                rectangle = new Rectangle(36, 13, 144, 45);
                                loc = SIGNATURE_lOCATION.BOTTOM_LEFT;
                                break;
                            case 3:
                                rectangle = new Rectangle(480, 13, 588, 45);
                                loc = SIGNATURE_lOCATION.BOTTOM_RIGHT;
                                break;
                            case 4:
                                rectangle = new Rectangle(0, 0, 0, 0);
                                loc = SIGNATURE_lOCATION.INVISIBLE;
                                break;
                            default:
                                break;
                        }
                        log.log(Level.WARNING, "Asked signature pozition is occupied, location is changing to {0}\n", loc.toString());
                        // The new slot is checked against every signature again, until all five
                        // slots have been tried.
                        if (++moves < 5) {
                            // Set to -1 so that the loop's index++ restarts the scan at 0; after
                            // the fifth move the scan goes on from the current index without
                            // restarting.
                            index = -1;
                        }
                    }
                }
            }
            /**
             * İmzanın kaplayacağı yer byte cinsinden ayarlanıyor.
             */
            int estimatedSize = 0;
            /**
             * imzanın görsel değerlerini set ediyoruz. bunlar
             * kullanıcının(imzayı atan kişinin )daismi gibi değerlerdir.
             */
            appearance.setReason(reason);
            appearance.setLocation(location);
            appearance.setContact(contactInfo);
            log.log(Level.INFO, "Signature parameters is setting; \nReason:\t\t\t{0}\nLocation:\t\t{1}\nContact Info:\t\t{2}\n",
                    new Object[]{reason, location, contactInfo});
            //imzanın basılacağı sayfa
            int pageNumber = 1;
            /**
             * görsel imza değerleri
             */
            appearance.setVisibleSignature(rectangle, pageNumber, null);
            //imzaya görsellik kazandırmak için arka arka plan renni ve boyutları ayarlanıyor
            PdfTemplate backgroundLayer = appearance.getLayer(0);
            // setVisibleSignature has put the box on page 1 with a null field name, so iText names
            // the new field itself. Layer 0 is then painted white across the whole box, which
            // hides the page content beneath it; for INVISIBLE the box is 0 by 0 and nothing
            // shows.
            backgroundLayer.setColorFill(BaseColor.WHITE); // arka plan renk
            // The layer has its own origin at the box's lower-left corner.
            backgroundLayer.rectangle(0, 0, rectangle.getWidth(), rectangle.getHeight()); //dikdörgen
            backgroundLayer.fill(); //dikdörtgen içini doldurma

            //imzaya gerekli açıklamalar(tanımlar) ekleniyor
            PdfTemplate textLayer = appearance.getLayer(2);
            ColumnText ct = new ColumnText(textLayer);
            // Text flows inside the layer's bounding box, which has the size of the signature
            // rectangle; with a 5-point font, go() writes what fits in the 32-point height and
            // leaves the rest out.
            ct.setSimpleColumn(textLayer.getBoundingBox());
            // The Turkish encoding lets the definition text show Turkish letters. Times-Italic is
            // one of the standard fonts that viewers supply, so it is not embedded.
            BaseFont baseFont = BaseFont.createFont("Times-Italic", "iso-8859-9", true);
            Font font = new Font(baseFont, 5f);
            Paragraph paragraph = new Paragraph(definition, font);
            // Reads the local loc after the collision scan, so the log shows the slot actually
            // used.
            if(!loc.equals(SIGNATURE_lOCATION.INVISIBLE))
                log.log(Level.INFO, "Signature position and definition for visible signature is setting; \nPage:\t\t\t{0}\n"
                        + "Location:\t\t{1}\nDefinition\t\t{2}\n", new Object[]{pageNumber, loc.toString(), definition});
            else
                log.log(Level.INFO, "Invisible signature is creating\n");
            ct.addElement(paragraph);
            ct.go();
            /**
             * imza işlemini geçerleştirmek için gerekli açıklama bilgileri
             * ayarlanıyor(dijital imza hermoniklerini oluşturuyoruz)
             */
            ExternalSignature signature = new PrivateKeySignature(pk, digestAlgorithm, provider);
            //sindete özet alma algoritmasını içeren yapı
            ExternalDigest digest = new BouncyCastleDigest();
            // signDetached hashes the signed byte ranges and signs them with the key. It embeds
            // what the CRL, OCSP and TSA clients return; for BES all three are null. It then
            // closes the stamper. estimatedSize 0 lets it size the reserved space itself, which
            // includes the TSA client's getTokenSizeEstimate.
            MakeSignature.signDetached(appearance, digest, signature, chain, crlList, ocspClient, tsaClient, estimatedSize, subfilter);

            // Read only after signDetached, because the signed file is complete in baos only once
            // the stamper is closed.
            signed = baos.toByteArray();
        } catch (Exception ex) {
            Logger.getLogger(PAdESSigner.class.getName()).log(Level.SEVERE, "Creating the PAdES Signature is failed", ex);
        }
        return signed;

    }

    /**
     * Pdf dökümanına LTV ekler. Ltv almak için internet gerekli(tsa,crl,ocsp
     * bilgileri almak için)
     */
    public byte[] addLTV(byte[] bytes, TSAClient tsaClient, OcspClient ocspClient, CrlClient crl) {
        // Null on failure, including a PDF with no signature: names.get(-1) then throws inside the
        // try.
        byte[] ltv = null;
        try {
            // Each call adds a BouncyCastle provider to the JVM-wide list; Security.addProvider
            // changes nothing if a provider with the same name is already installed.
            log.log(Level.INFO, "Long time verification data is adding to the signature due to creating PAdES-LTV signature\n");
            // bouncy castle getir. (gerekli)
            BouncyCastleProvider provider = new BouncyCastleProvider();
            // securitiy provider ekle
            Security.addProvider(provider);
            // Replaces iText's process-wide logger with console output, which affects every later
            // iText call and not just this one.
            LoggerFactory.getInstance().setLogger(new SysoLogger());
            PdfReader reader = new PdfReader(bytes);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Append mode again, so the earlier signed revisions stay valid while validation data
            // and a timestamp are added.
            PdfStamper stamper2 = PdfStamper.createSignature(reader, baos, '\0', null, true);
            LtvVerification v = stamper2.getLtvVerification();
            AcroFields fields = stamper2.getAcroFields();
            // dökümanın üzerinde tüm imzaları doğrula
            List<String> names = fields.getSignatureNames();
            // Only the last signature is verified, and only to print a line when it is a document
            // timestamp; the result does not change what is added below.
            String sigName = names.get(names.size() - 1);
            PdfPKCS7 pkcs7 = fields.verifySignature(sigName);
            if (pkcs7.isTsp()) {
                System.out.println("TIMESTAMP!");
            }
            for (String name : names) {
                // Every signature in the file gets validation data, not just the newest.
                // WHOLE_CHAIN covers each certificate in its chain, OCSP_CRL asks for both OCSP
                // and CRL data, and CertificateInclusion.NO leaves the certificates themselves
                // out.
                v.addVerification(name, ocspClient, crl, LtvVerification.CertificateOption.WHOLE_CHAIN, LtvVerification.Level.OCSP_CRL, LtvVerification.CertificateInclusion.NO);
            }
            PdfSignatureAppearance signatureAppearance = stamper2.getSignatureAppearance();

            // Appends a document timestamp in the same revision as the collected validation data;
            // the null name lets iText choose the timestamp field's name, and the call finishes
            // the stamper.
            LtvTimestamp.timestamp(signatureAppearance, tsaClient, null);
            // Read after the timestamp call, because the stamper writes its output to baos only
            // once that call has finished.
            ltv = baos.toByteArray();
        } catch (Exception ex) {
            Logger.getLogger(PAdESSigner.class.getName()).log(Level.SEVERE, "Adding the long time verification data(LTV) is failed", ex);
        }
        return ltv;
    }

    /**
     * Plain pass-through; doPdfSign calls it with null CRL, OCSP and TSA clients, so the result
     * carries no revocation data or timestamp.
     */
    private byte[] PAdES_Bes(byte[] inData, Collection<CrlClient> crlList, OcspClient ocspClient, TSAClient tsaClient,
            String reason, String location, String contactInfo, String definition) throws Exception {
        return sign(inData, crlList, ocspClient, tsaClient, reason, location, contactInfo, definition);
    }

    /**
     * Only crlList, ocspClient and tsaClient reach sign; the separate crl client is not passed on.
     * The timestamp comes from tsaClient inside signDetached.
     */
    private byte[] PAdES_withTS(byte[] inData, Collection<CrlClient> crlList, CrlClient crl, OcspClient ocspClient, TSAClient tsaClient,
            String reason, String location, String contactInfo, String definition) throws Exception {
        return sign(inData, crlList, ocspClient, tsaClient, reason, location, contactInfo, definition);
    }

    private byte[] PAdES_Ltv(byte[] inData, Collection<CrlClient> crlList, CrlClient crl, OcspClient ocspClient, TSAClient tsaClient,
            String reason, String location, String contactInfo, String definition) throws Exception {
        // Signs first and then hands the signed bytes to addLTV with the single crl client; if
        // sign failed, addLTV receives null and also returns null.
        return addLTV(sign(inData, crlList, ocspClient, tsaClient, reason, location, contactInfo, definition), tsaClient, ocspClient, crl);
    }

    /**
     * The type given at construction picks the path. The result is null when that path fails,
     * because sign and addLTV log failures instead of throwing them.
     */
    public byte[] doPdfSign(byte[] inData, Collection<CrlClient> crlList, CrlClient crl, OcspClient ocspClient, TSAClient tsaClient,
            String reason, String location, String contactInfo, String definition) throws Exception {
        byte[] signedPdf = null;
        switch (type) {
            case PAdES_BES:
                signedPdf = PAdES_Bes(inData, null, null, null, reason, location, contactInfo, definition);
                break;
            case PAdES_T:
                signedPdf = PAdES_withTS(inData, crlList, crl, ocspClient, tsaClient, reason, location, contactInfo, definition);
                break;
            case PAdES_LTV:
                signedPdf = PAdES_Ltv(inData, crlList, crl, ocspClient, tsaClient, reason, location, contactInfo, definition);
                break;
            default:
                break;
        }
        return signedPdf;
    }

    /**
     * ets is the starting token size estimate, which iText uses to reserve signature space before
     * this client has fetched any token.
     */
    public TSAClient getTSAClient(String url, int id, String pass, DigestAlg diAl, String prov, int ets) {
        return new TSAClientA(url, id, pass, diAl, prov, ets);
    }

    /**
     * A non-static inner class, so each instance belongs to a signer and logs through that
     * signer's logger.
     */
    public class TSAClientA implements TSAClient {

        String tsa_Url;
        int tsa_Id;
        String tsa_Pass;
        DigestAlg digestAlg;
        String digestAlgorithm;
        /**
         * Starts as the constructor's ets. After each token it becomes that token's length plus
         * 32, e.g. a 4000-byte token gives 4032.
         */
        int tokSzEst;
        String provider;

        public TSAClientA(String url, int id, String pass, DigestAlg diAl, String prov, int ets) {
            this.tsa_Url = url;
            this.tsa_Id = id;
            this.tsa_Pass = pass;
            this.digestAlg = diAl;
            this.provider = prov;
            this.tokSzEst = ets;
            // diAl must be non-null; its name is kept for getMessageDigest.
            this.digestAlgorithm = digestAlg.getName();
        }

        @Override
        public int getTokenSizeEstimate() {
            return this.tokSzEst;
        }

        @Override
        public MessageDigest getMessageDigest() throws GeneralSecurityException {
            // This digest and the TSSettings below both come from digestAlg, so the imprint iText
            // computes and the algorithm named in the request agree.
            return DigestAlgorithms.getMessageDigest(this.digestAlgorithm, provider);
        }

        @Override
        public byte[] getTimeStampToken(byte[] bytes) throws Exception {
            // bytes is the imprint iText computed with getMessageDigest; the URL, id and password
            // go into the request unchanged.
            TSSettings settings = new TSSettings(this.tsa_Url, this.tsa_Id, this.tsa_Pass, digestAlg);
            ETimeStampResponse response = newTsClient().timestamp(bytes, settings);
            EContentInfo token = response.getContentInfo();
            // The signed data inside the token is opened only to read the TST time for the log
            // line.
            ESignedData sd = new ESignedData(response.getContentInfo().getContent());
            ETSTInfo tstInfo = new ETSTInfo(sd.getEncapsulatedContentInfo().getContent());
            // The DER encoding of the whole ContentInfo is what this method returns, and iText
            // embeds it as the signature timestamp.
            byte[] tsData = token.getEncoded();
            
            // Wrapped only to get the timestamp signer's certificate, whose subject is logged.
            C_TimeStampToken c_timeStampToken = new C_TimeStampToken(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId(), new C_DERObject(tsData));
            C_Certificate ts_cert = c_timeStampToken.getTimeStampSignerCertificate();
            X509Certificate tsCert = (X509Certificate) C_CertUtil.createFrom(ts_cert);
            log.log(Level.INFO, "Signature Timestamp adding the signature; \nCertificate:\t\t{0}\nTime:\t\t\t{1}\n",
                    new Object[]{tsCert.getSubjectDN().getName(), tstInfo.getTime().getTime()});
            // iText reads getTokenSizeEstimate before it asks for the token, so this new value
            // only sizes later signings that use the same client instance.
            tokSzEst = tsData.length + 32;
            return tsData;
        }

        /**
         * Creates a new TSClient for each token request.
         */
        private TSClient newTsClient() throws CryptoException {
            return new TSClient();
        }
    }
}
