package jec.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Date shifts for the library's date convention: ExchangeUtil.formatDate prints the JVM
 * default-zone wall clock with a literal 'Z', so a date is first shifted until that wall clock
 * shows the GMT (or other zone's) time.
 */
public class DateUtils {
    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    /**
     * d shifted so that its default-zone wall clock shows the GMT time of d. tz == null: d is an
     * ordinary instant; otherwise d's default-zone wall clock is read as a time in zone tz.
     * null d gives null.
     */
    public static Date shiftToGmt(Date d, String tz) {
        if (d == null) return null;
        if (tz != null) {
            d = moveWallClock(d, TimeZone.getDefault(), TimeZone.getTimeZone(tz));
        }
        // For example, with a default zone of GMT+2, 12:00 GMT gives 10:00 GMT, whose default-zone
        // wall clock reads 12:00, which formatDate then prints with its 'Z'.
        return moveWallClock(d, GMT, TimeZone.getDefault());
    }

    /** Same as shiftToGmt. */
    public static Date adjustDate(Date d, String tz) {
        return shiftToGmt(d, tz);
    }

    /** Same as shiftToGmt. */
    public static Date convertDate(Date d, String tz) {
        return shiftToGmt(d, tz);
    }

    /**
     * d shifted so that its default-zone wall clock shows the time of d in zone tzId (null = GMT).
     */
    public static Date shiftToTimeZone(Date d, String tzId) {
        if (d == null) return null;
        return moveWallClock(d, tzId == null ? GMT : TimeZone.getTimeZone(tzId), TimeZone.getDefault());
    }

    /** A copy of d with the milliseconds cleared; null gives null. */
    public static Date normalizeDate(Date d) {
        if (d == null) return null;
        // floorMod rounds toward the earlier second, so a date before 1970 also loses its
        // part-second. For example, -1500 ms gives -2000 ms, not -1000 ms.
        return new Date(d.getTime() - Math.floorMod(d.getTime(), 1000L));
    }

    public static void validate(Date d) {
        if (d == null) throw new IllegalArgumentException("date is null");
    }

    /** The instant whose wall clock in zone to shows the wall clock of d in zone from. */
    private static Date moveWallClock(Date d, TimeZone from, TimeZone to) {
        Calendar src = new GregorianCalendar(from);
        src.setTime(d);
        Calendar dst = new GregorianCalendar(to);
        // The target calendar is cleared so that only the eight copied fields define the instant,
        // and nothing is left over from the current time.
        dst.clear();
        int[] fields = {Calendar.ERA, Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND};
        for (int i = 0; i < fields.length; i++) {
            dst.set(fields[i], src.get(fields[i]));
        }
        return dst.getTime();
    }
}
