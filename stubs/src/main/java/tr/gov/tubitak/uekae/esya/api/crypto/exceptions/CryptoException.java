/* Stand-in for the ESYA API of TÜBİTAK, which no registry serves: only the members this project calls, on BouncyCastle. */
package tr.gov.tubitak.uekae.esya.api.crypto.exceptions;

public class CryptoException extends Exception {

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
