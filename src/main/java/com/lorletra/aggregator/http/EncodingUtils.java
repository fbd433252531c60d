/*
 * Guesses a character set from the start of a raw document when the HTTP header gave none.
 * getEncoding looks first at an XML declaration and then at HTML meta tags. getContentCharset
 * pulls the charset parameter out of a Content-Type style value, and is used both for meta content
 * attributes and for the header in LinkHandler.
 */
package com.lorletra.aggregator.http;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EncodingUtils {

    /**
     * Tries to extract the XML or HTML encoding from <code>content</code>.
     *
     * @param content The content to extract the encoding from
     *
     * @return The encoding if found or <code>null</code>
     */
    public static String getEncoding(byte[] content) {
        try {
            // Only the first 10000 bytes are scanned, decoded with the platform default charset,
            // which is enough to read the plain ASCII markup of a declaration or meta tag.
            String contentText = new String(content, 0, content.length < 10000 ? content.length : 10000);

            Pattern xmlPattern = Pattern.compile("<\\?xml\\s+(.*)\\?>", Pattern.CASE_INSENSITIVE);

            // Matches name=value pairs whose value is double-quoted, single-quoted or an unquoted
            // run without quotes, angle brackets or spaces; group 2 keeps any surrounding quotes.
            Pattern attributesPattern = Pattern.compile("(\\b\\w+\\b)\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\"'<>\\s]+)");
            Matcher xmlMatcher = xmlPattern.matcher(contentText);
            if (xmlMatcher.find()) {
                Matcher xmlAttributesMatcher = attributesPattern.matcher(xmlMatcher.group(1));
                while (xmlAttributesMatcher.find()) {
                    String name = xmlAttributesMatcher.group(1);
                    if ("encoding".equals(name)) {
                        String value = xmlAttributesMatcher.group(2);
                        // For <?xml version="1.0" encoding='UTF-8'?> group 2 is 'UTF-8', and
                        // cutting the first and last character gives UTF-8; the attribute name
                        // test is case-sensitive.
                        if (value.charAt(0) == '"' || value.charAt(0) == '\'') {
                            value = value.substring(1, value.length() - 1);
                        }
                        return value;
                    }
                }
            }

            Pattern metaPattern = Pattern.compile("<\\s*meta\\s+([^>]*)>", Pattern.CASE_INSENSITIVE);
            Matcher metaMatcher = metaPattern.matcher(contentText);
            // Meta tags are checked in document order: a charset attribute returns at once, while
            // a content attribute without a charset lets the search go on to later attributes and
            // tags.
            while (metaMatcher.find()) {
                Matcher metaAttributesMatcher = attributesPattern.matcher(metaMatcher.group(1));
                while (metaAttributesMatcher.find()) {
                    String name = metaAttributesMatcher.group(1);
                    if ("charset".equals(name)) {
                        String value = metaAttributesMatcher.group(2);
                        if (value.charAt(0) == '"' || value.charAt(0) == '\'') {
                            value = value.substring(1, value.length() - 1);
                        }
                        return value;
                    } else if ("content".equals(name)) {
                        String value = getContentCharset(metaAttributesMatcher.group(2));
                        if (value != null) {
                            return value;
                        }
                    }
                }
            }

        } catch (Exception exception) {
            // we don't really care if something goes wrong here for some extreme reason
        }

        return null;
    }

    public static String getContentCharset(String content) {
        String contentCharset = null;
        // Takes the first lowercase charset= with an optional opening quote, then a run of
        // letters, digits, -, +, . or :, so text/html; charset=utf-8 gives utf-8, and a value of
        // none in any letter case gives null.
        Pattern pattern = Pattern.compile("charset=['\"]?([a-zA-Z0-9\\-\\+\\.:]+)");
        Matcher matcher = pattern.matcher(content);
        if (matcher.find()) {
            contentCharset = matcher.group(1);
            if ("none".equalsIgnoreCase(contentCharset)) { // avoid "none" results
                contentCharset = null;
            }
        }
        return contentCharset;
    }

}
