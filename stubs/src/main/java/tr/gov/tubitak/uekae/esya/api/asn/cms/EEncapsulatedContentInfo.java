/* Stand-in for the ESYA API of TÜBİTAK, which no registry serves: only the members this project calls, on BouncyCastle. */
package tr.gov.tubitak.uekae.esya.api.asn.cms;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.ContentInfo;

public class EEncapsulatedContentInfo {

    private final ContentInfo info;

    public EEncapsulatedContentInfo(ContentInfo info) {
        this.info = info;
    }

    /** The octets of eContent. */
    public byte[] getContent() {
        return ASN1OctetString.getInstance(info.getContent()).getOctets();
    }
}
