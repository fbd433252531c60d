/*
 * Shared parse contract; FeedDateParser reads a null result as no match.
 */
package com.lorletra.aggregator.feed.utils;

import java.util.Date;

interface DateParser {

    Date parse(String date);

}
