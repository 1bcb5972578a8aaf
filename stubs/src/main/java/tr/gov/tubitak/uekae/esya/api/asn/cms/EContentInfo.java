/* Stand-in for the ESYA API of TÜBİTAK, which no registry serves: only the members this project calls, on BouncyCastle. */
package tr.gov.tubitak.uekae.esya.api.asn.cms;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.cms.ContentInfo;

public class EContentInfo {

    private final ContentInfo info;

    public EContentInfo(ContentInfo info) {
        this.info = info;
    }

    public byte[] getContent() throws IOException {
        return info.getContent().toASN1Primitive().getEncoded(ASN1Encoding.DER);
    }

    public byte[] getEncoded() throws IOException {
        return info.getEncoded(ASN1Encoding.DER);
    }
}
