package jec.framework.exchange;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.zone.ZoneOffsetTransitionRule;
import java.time.zone.ZoneRules;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The JVM default time zone as the children of an EWS t:TimeZone (SerializableTimeZone) element.
 */
public class TimeZoneEWS {

    /**
     * &lt;Bias&gt; (minutes to add to local time to get UTC), then &lt;StandardTime&gt; and
     * &lt;DaylightTime&gt; with the yearly change rules; a zone without daylight saving gets the
     * same neutral rule in both.
     */
    public String getTimeZoneXml() {
        ZoneRules rules = TimeZone.getDefault().toZoneId().getRules();
        // Standard offset in minutes east of UTC, for the rules in force now; e.g. UTC+01:00 gives
        // 60, sent as Bias -60.
        int standardOffset = rules.getStandardOffset(Instant.now()).getTotalSeconds() / 60;
        String standard = "<Bias>0</Bias><Time>00:00:00</Time><DayOrder>1</DayOrder><Month>1</Month><DayOfWeek>Sunday</DayOfWeek>";
        String daylight = standard;
        List transitions = rules.getTransitionRules();
        for (int i = 0; i < transitions.size(); i++) {
            ZoneOffsetTransitionRule rule = (ZoneOffsetTransitionRule) transitions.get(i);
            // Minutes of daylight saving this change brings; a positive value marks the change
            // into daylight time, whose Bias is -saving.
            int saving = (rule.getOffsetAfter().getTotalSeconds() - rule.getStandardOffset().getTotalSeconds()) / 60;
            if (saving > 0) {
                daylight = change(rule, -saving);
            } else {
                standard = change(rule, 0);
            }
        }
        return "<Bias>" + (-standardOffset) + "</Bias><StandardTime>" + standard + "</StandardTime><DaylightTime>" + daylight + "</DaylightTime>";
    }

    /** Bias, local Time, DayOrder (1-4, 5 = last), Month and DayOfWeek of one yearly change. */
    private String change(ZoneOffsetTransitionRule rule, int bias) {
        // Converts the rule's UTC, standard or wall time into local wall time; only HH:mm:ss is
        // printed, so the fixed year and day do not matter.
        LocalDateTime wall = rule.getTimeDefinition().createDateTime(LocalDateTime.of(2001, rule.getMonth(), 1, 0, 0).with(rule.getLocalTime()), rule.getStandardOffset(), rule.getOffsetBefore());
        int day = rule.getDayOfMonthIndicator();
        // A negative indicator counts from the month's end, and a week reaching the month's last
        // day is "last": "Sunday on or after 25" in March gives 25+6=31, so 5; "on or after 8"
        // gives 2.
        int order = (day < 0 || day + 6 >= rule.getMonth().maxLength()) ? 5 : (day - 1) / 7 + 1;
        // A rule with no day of week falls back to Sunday.
        String dayOfWeek = rule.getDayOfWeek() == null ? "Sunday" : rule.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
        return "<Bias>" + bias + "</Bias><Time>" + DateTimeFormatter.ofPattern("HH:mm:ss").format(wall) + "</Time><DayOrder>" + order + "</DayOrder><Month>" + rule.getMonth().getValue() + "</Month><DayOfWeek>" + dayOfWeek + "</DayOfWeek>";
    }
}
