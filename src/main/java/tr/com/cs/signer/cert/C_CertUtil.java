/*
 * Converts both ways between a JCA Certificate and C_Certificate through the DER encoding. Going
 * in, the encoded bytes are parsed into a BouncyCastle holder; going out, the holder is turned
 * back by JcaX509CertificateConverter.
 */
package tr.com.cs.signer.cert;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;

/**
 * Java sertifikaları ile C_Certificate arasında dönüşüm.
 */
public class C_CertUtil {

    /**
     * Okunabilir bir X.509 sertifikası olmayan girdi hata verir.
     */
    public static C_Certificate createFrom(Certificate cert) throws CertificateException, IOException {
        return new C_Certificate(new X509CertificateHolder(cert.getEncoded()));
    }

    public static Certificate createFrom(C_Certificate cert) throws CertificateException {
        // No provider is set on the converter, so the default JCA certificate factory is used; a
        // failure surfaces as CertificateException.
        return new JcaX509CertificateConverter().getCertificate(cert.getHolder());
    }
}
