/* Stand-in for the ESYA API of TÜBİTAK, which no registry serves: only the members this project calls, on BouncyCastle. */
package tr.gov.tubitak.uekae.esya.api.asn.cms;

import org.bouncycastle.asn1.cms.SignedData;

public class ESignedData {

    private final SignedData data;

    public ESignedData(byte[] encoded) {
        this.data = SignedData.getInstance(encoded);
    }

    public EEncapsulatedContentInfo getEncapsulatedContentInfo() {
        return new EEncapsulatedContentInfo(data.getEncapContentInfo());
    }
}
