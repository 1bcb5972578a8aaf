/*
 * Parses the DER bytes of an RFC 3161 timestamp token once, at construction, then finds the
 * certificate that signed it among the certificates the token carries. The attribute OID is kept
 * only for the error message.
 */
package tr.com.cs.signer.attr.value;

import java.util.Collection;

import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.tsp.TimeStampToken;

import tr.com.cs.signer.cert.C_Certificate;
import tr.com.cs.signer.der.C_DERObject;

/**
 * Zaman damgası özniteliğinin değeri: RFC 3161 zaman damgası (ContentInfo içinde SignedData).
 */
public class C_TimeStampToken {

    private final String attributeOid;
    private final TimeStampToken token;

    public C_TimeStampToken(String attributeOid, C_DERObject token) throws Exception {
        this.attributeOid = attributeOid;
        // Parsing here makes malformed or non-SignedData bytes fail in the constructor rather than
        // on a later lookup.
        this.token = new TimeStampToken(ContentInfo.getInstance(token.getEncoded()));
    }

    /**
     * SignerInfo'nun gösterdiği sertifika; zaman damgasında yoksa hata verir.
     */
    public C_Certificate getTimeStampSignerCertificate() throws Exception {
        @SuppressWarnings("unchecked")
        Collection<X509CertificateHolder> matches = token.getCertificates().getMatches(token.getSID());
        if (matches.isEmpty()) {
            throw new Exception("Time stamp token does not hold the signer certificate of " + attributeOid);
        }
        return new C_Certificate(matches.iterator().next());
    }
}
