/* Stand-in for the ESYA API of TÜBİTAK, which no registry serves: only the members this project calls, on BouncyCastle. */
package tr.gov.tubitak.uekae.esya.api.infra.tsclient;

import tr.gov.tubitak.uekae.esya.api.crypto.alg.DigestAlg;

public class TSSettings {

    final String url;
    final DigestAlg digestAlg;

    /** The stand-in's TSA takes no credentials, so id and password are not sent. */
    public TSSettings(String url, int id, String password, DigestAlg digestAlg) {
        this.url = url;
        this.digestAlg = digestAlg;
    }
}
