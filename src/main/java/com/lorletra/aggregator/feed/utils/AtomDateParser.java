/*
 * Parses Atom timestamps into a Date with one Calendar reused across calls: zone from the suffix,
 * reset to the epoch, then the matched fields written and read back.
 */
package com.lorletra.aggregator.feed.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class AtomDateParser implements DateParser {

    /**
     * The date is required; a time part must have seconds and a zone, Z or an offset such as
     * +02:00, and may have a fraction. The whole text must match, so trailing spaces give null.
     */
    private static final Pattern pattern = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})([Tt](\\d{2}):(\\d{2}):(\\d{2})(\\.\\d+)?([Zz]|[-\\+]\\d{2}:\\d{2}))?");

    private Calendar calendar;

    @Override
    public Date parse(String dateText) {
        Matcher matcher = pattern.matcher(dateText);
        if (matcher.matches()) {
            if (calendar == null) {
                calendar = Calendar.getInstance();
            }

            String timeZone = matcher.group(9);
            if (timeZone == null || timeZone.equals("Z") || timeZone.equals("z")) {
                calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
            } else {
                // An offset such as -05:00 becomes the custom zone ID GMT-05:00.
                calendar.setTimeZone(TimeZone.getTimeZone("GMT" + timeZone));
            }

            // Clears leftovers from the previous parse, in the new zone so that a date alone
            // means midnight there. The fraction is never read, so milliseconds stay 0.
            calendar.setTimeInMillis(0);

            if (matcher.group(4) != null) {
                String seconds = matcher.group(7);
                calendar.set(Calendar.SECOND, Integer.parseInt(seconds));
                String minutes = matcher.group(6);
                calendar.set(Calendar.MINUTE, Integer.parseInt(minutes));
                String hours = matcher.group(5);
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hours));
            }
            String days = matcher.group(3);
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(days));
            String months = matcher.group(2);
            // Calendar months count from zero, so 12 becomes 11; the default Calendar is lenient,
            // so out-of-range values roll over instead of failing.
            calendar.set(Calendar.MONTH, Integer.parseInt(months) - 1);
            String years = matcher.group(1);
            calendar.set(Calendar.YEAR, Integer.parseInt(years));

            return calendar.getTime();
        } else {
            return null;
        }
    }

}
