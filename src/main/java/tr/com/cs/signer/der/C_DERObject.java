/*
 * Keeps the given byte array without copying it, so callers share the same array.
 */
package tr.com.cs.signer.der;

/**
 * DER kodlanmış veri.
 */
public class C_DERObject {

    private final byte[] encoded;

    public C_DERObject(byte[] encoded) {
        this.encoded = encoded;
    }

    public byte[] getEncoded() {
        return encoded;
    }
}
