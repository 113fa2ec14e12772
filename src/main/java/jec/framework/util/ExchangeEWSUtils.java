package jec.framework.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formatting for EWS requests.
 */
public class ExchangeEWSUtils {

    /**
     * xs:dateTime yyyy-MM-dd'T'HH:mm:ss'Z' printed from the JVM default-zone wall clock with a
     * literal Z; callers shift the date to GMT first (DateUtils.convertDate).
     */
    public static String getExchangeCalenderFormattedDate(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(d);
    }
}
