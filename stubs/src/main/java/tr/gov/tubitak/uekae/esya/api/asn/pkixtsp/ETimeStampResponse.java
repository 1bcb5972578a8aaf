/* Stand-in for the ESYA API of TÜBİTAK, which no registry serves: only the members this project calls, on BouncyCastle. */
package tr.gov.tubitak.uekae.esya.api.asn.pkixtsp;

import org.bouncycastle.tsp.TimeStampResponse;

import tr.gov.tubitak.uekae.esya.api.asn.cms.EContentInfo;

public class ETimeStampResponse {

    private final TimeStampResponse response;

    public ETimeStampResponse(TimeStampResponse response) {
        this.response = response;
    }

    public EContentInfo getContentInfo() {
        return new EContentInfo(response.getTimeStampToken().toCMSSignedData().toASN1Structure());
    }
}
