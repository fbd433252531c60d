/*
 * Tries the RSS then the Atom parser and returns the first non-null date, or null if neither
 * matches.
 */
package com.lorletra.aggregator.feed.utils;

import java.util.Date;

public final class FeedDateParser implements DateParser {

    private DateParser[] parsers = {
            new RssDateParser(),
            new AtomDateParser(),
    };

    @Override
    public Date parse(String dateText) {
        int index = 0;
        for (DateParser parser : parsers) {
            Date date = parser.parse(dateText);
            if (date == null) {
                index++;
            } else {
                // Moves the winner to the front: Atom winning at index 1 swaps places with RSS at
                // 0.
                if (index > 0) {
                    parsers[index] = parsers[0];
                    parsers[0] = parser;
                }

                return date;
            }
        }

        return null;
    }

}
