package com.lorletra.aggregator.feed.search;

/**
 * A feed found by a search: its URL, its name, the site it belongs to, and whether it is
 * subscribed already.
 */
public class Feed {

    private final String url;
    private final String name;
    private final String link;
    private boolean subscribed;

    public Feed(String url, String name, String link) {
        this.url = url;
        this.name = name;
        this.link = link;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getLink() {
        return link;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

}
