package com.lorletra.aggregator.feed.utils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses RFC 822 dates as feeds write them, such as "Tue, 10 Jun 2003 04:00:00 GMT": the day name
 * and the seconds are optional, a 2-digit year below 50 is in the 2000s, and the zone is a name
 * (UT, GMT, Z, the US zones) or a numeric offset; a missing zone means GMT.
 */
class RssDateParser implements DateParser {

    private static final Pattern pattern = Pattern.compile("(?:[A-Za-z]{3},?\\s*)?(\\d{1,2})\\s+([A-Za-z]{3})\\w*\\s+(\\d{2}|\\d{4})\\s+(\\d{1,2}):(\\d{2})(?::(\\d{2}))?\\s*([-\\+]\\d{4}|[A-Za-z]+)?");

    private static final String MONTHS = "JANFEBMARAPRMAYJUNJULAUGSEPOCTNOVDEC";

    private static final List<String> ZONES = Arrays.asList("UT", "GMT", "Z", "EST", "EDT", "CST", "CDT", "MST", "MDT", "PST", "PDT");
    private static final int[] ZONE_HOURS = {0, 0, 0, -5, -4, -6, -5, -7, -6, -8, -7};

    @Override
    public Date parse(String dateText) {
        Matcher matcher = pattern.matcher(dateText.trim());
        if (!matcher.matches()) {
            return null;
        }

        int month = MONTHS.indexOf(matcher.group(2).toUpperCase(Locale.ENGLISH));
        if (month % 3 != 0) {
            return null;
        }

        int offsetMinutes = 0;
        String zone = matcher.group(7);
        if (zone != null) {
            if (zone.startsWith("+") || zone.startsWith("-")) {
                int hhmm = Integer.parseInt(zone.substring(1));
                offsetMinutes = (zone.startsWith("-") ? -1 : 1) * (hhmm / 100 * 60 + hhmm % 100);
            } else {
                int index = ZONES.indexOf(zone.toUpperCase(Locale.ENGLISH));
                if (index < 0) {
                    return null;
                }
                offsetMinutes = 60 * ZONE_HOURS[index];
            }
        }

        int year = Integer.parseInt(matcher.group(3));
        if (matcher.group(3).length() == 2) {
            year += year < 50 ? 2000 : 1900;
        }

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.clear();
        calendar.set(year, month / 3, Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(4)), Integer.parseInt(matcher.group(5)), matcher.group(6) == null ? 0 : Integer.parseInt(matcher.group(6)));
        calendar.add(Calendar.MINUTE, -offsetMinutes);
        return calendar.getTime();
    }

}
