/* Stand-in for the ESYA API of TÜBİTAK, which no registry serves: only the members this project calls, on BouncyCastle. */
package tr.gov.tubitak.uekae.esya.api.crypto.alg;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;

public class DigestAlg {

    public static final DigestAlg SHA256 = new DigestAlg("SHA-256", NISTObjectIdentifiers.id_sha256);

    private final String name;
    private final ASN1ObjectIdentifier oid;

    private DigestAlg(String name, ASN1ObjectIdentifier oid) {
        this.name = name;
        this.oid = oid;
    }

    public String getName() {
        return name;
    }

    public ASN1ObjectIdentifier getOID() {
        return oid;
    }
}
