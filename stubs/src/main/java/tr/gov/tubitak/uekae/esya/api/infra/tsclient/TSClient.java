/* Stand-in for the ESYA API of TÜBİTAK, which no registry serves: only the members this project calls, on BouncyCastle. */
package tr.gov.tubitak.uekae.esya.api.infra.tsclient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;

import tr.gov.tubitak.uekae.esya.api.asn.pkixtsp.ETimeStampResponse;
import tr.gov.tubitak.uekae.esya.api.crypto.exceptions.CryptoException;

public class TSClient {

    /**
     * Sends an RFC 3161 request for the given imprint, already made with the settings' digest
     * algorithm, and returns the checked, granted reply.
     */
    public ETimeStampResponse timestamp(byte[] imprint, TSSettings settings) throws CryptoException {
        try {
            TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
            generator.setCertReq(true);
            TimeStampRequest request = generator.generate(settings.digestAlg.getOID(), imprint,
                    new BigInteger(64, new SecureRandom()));
            HttpURLConnection con = (HttpURLConnection) new URL(settings.url).openConnection();
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/timestamp-query");
            try (OutputStream out = con.getOutputStream()) {
                out.write(request.getEncoded());
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = con.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    reply.write(buffer, 0, n);
                }
            }
            TimeStampResponse response = new TimeStampResponse(reply.toByteArray());
            response.validate(request);
            if (response.getTimeStampToken() == null) {
                throw new IllegalStateException("Time stamp is not granted: " + response.getStatusString());
            }
            return new ETimeStampResponse(response);
        } catch (Exception e) {
            throw new CryptoException("Time stamp from " + settings.url + " failed", e);
        }
    }
}
