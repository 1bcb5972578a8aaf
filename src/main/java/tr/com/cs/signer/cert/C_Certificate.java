/*
 * Holds a BouncyCastle X509CertificateHolder as given; C_CertUtil and C_TimeStampToken create it,
 * and C_CertUtil reads the holder back.
 */
package tr.com.cs.signer.cert;

import org.bouncycastle.cert.X509CertificateHolder;

/**
 * Kütüphanenin kendi sertifika biçimi.
 */
public class C_Certificate {

    private final X509CertificateHolder holder;

    public C_Certificate(X509CertificateHolder holder) {
        this.holder = holder;
    }

    public X509CertificateHolder getHolder() {
        return holder;
    }
}
