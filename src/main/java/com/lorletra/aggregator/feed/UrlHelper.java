/*
 * Turns links into absolute URLs: absoluteUrl resolves a link against its page's URL, and
 * rebuildUrl reassembles a URL through Android's Uri, re-encoding its parts.
 */
package com.lorletra.aggregator.feed;

import android.net.Uri;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlHelper {

    private static final Pattern baseUrlPattern = Pattern.compile("((https?|feed)://[^/]+).*", Pattern.CASE_INSENSITIVE);

    static String absoluteUrl(String url, String baseUrl) {
        if ((url != null) && (baseUrl != null)) {
            if (url.startsWith("/")) {
                if (url.startsWith("//")) {
                    url = baseUrl.substring(0, baseUrl.indexOf("://") + 1) + url;
                } else {
                    Matcher baseUrlMatcher = baseUrlPattern.matcher(baseUrl);
                    if (baseUrlMatcher.matches()) {
                        url = baseUrlMatcher.group(1) + url;
                    } else {
                        url = baseUrl + (baseUrl.endsWith("/") ? "" : "/") + url;
                    }
                }
            } else if (url.startsWith("http://") || url.startsWith("https://")) {
                // nothing to do
            } else if (url.startsWith("feed://")) {
                url = url.replaceFirst("feed://", "http://");
            } else {
                url = baseUrl + (baseUrl.endsWith("/") ? "" : "/") + url;
            }
        }
        return url;
    }

    public static String rebuildUrl(String url) {
        if (url == null) {
            return null;
        } else {
            Uri uri = Uri.parse(url);
            // Path and query values are decoded and encoded again; only the first value of a
            // repeated query name survives, and no fragment is copied.
            Uri.Builder builder = new Uri.Builder()
                    .scheme(uri.getScheme())
                    .encodedAuthority(uri.getEncodedAuthority())
                    .path(uri.getPath());
            Set<String> parameterNames = uri.getQueryParameterNames();
            for (String parameterName : parameterNames) {
                builder.appendQueryParameter(parameterName, uri.getQueryParameter(parameterName));
            }
            return builder.toString();
        }
    }

}
