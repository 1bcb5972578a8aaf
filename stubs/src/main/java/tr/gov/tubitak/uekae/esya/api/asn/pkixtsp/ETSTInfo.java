/* Stand-in for the ESYA API of TÜBİTAK, which no registry serves: only the members this project calls, on BouncyCastle. */
package tr.gov.tubitak.uekae.esya.api.asn.pkixtsp;

import java.text.ParseException;
import java.util.Calendar;

import org.bouncycastle.asn1.tsp.TSTInfo;

public class ETSTInfo {

    private final TSTInfo info;

    public ETSTInfo(byte[] encoded) {
        this.info = TSTInfo.getInstance(encoded);
    }

    public Calendar getTime() throws ParseException {
        Calendar time = Calendar.getInstance();
        time.setTime(info.getGenTime().getDate());
        return time;
    }
}
