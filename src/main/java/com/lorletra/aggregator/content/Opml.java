/*
 * Reads an OPML outline tree into a list of feeds with their entry rules plus an optional global
 * rule list, and writes the same structure back as OPML 2.0. load hangs one self-nesting outline
 * handler under opml/body; as outlines open it keeps a stack of their titles, so a feed takes the
 * outermost enclosing title as its category, and entry-rule outlines append to whichever rule list
 * was opened most recently. dump writes selected feeds grouped by runs of equal category, then the
 * global rules, each rule as a child outline carrying action, column and mask.
 */
package com.lorletra.aggregator.content;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;

import com.lorletra.aggregator.feed.UrlHelper;
import com.lorletra.xml.Document;
import com.lorletra.xml.Element;
import com.lorletra.xml.TagElement;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class Opml implements Parcelable {

    /**
     * Filled by load in document order; dump walks it in that order, so grouping by category
     * depends on feeds of one category being adjacent.
     */
    public List<Feed> feeds;
    /**
     * Stays null unless a global-entry-rules outline was read.
     */
    public List<EntryRule> globalEntryRules;

    public class Feed {
        public String category;

        /**
         * Packed color whose zero value means no color attribute is written by dumpFeed.
         */
        public int color;

        public List<EntryRule> entryRules;

        public String htmlUrl;

        /**
         * Only selected feeds are written by dump; load always leaves this true.
         */
        public boolean selected = true;
        public String title;

        public String updateMode;

        public String xmlTitle;

        public String xmlUrl;
    }

    public class EntryRule {
        public String action;
        public String column;
        public String mask;
    }

    public Opml() {
    }

    private Opml(Parcel source) {
    }

    public static Opml load(InputStream input) throws IOException {
        final Opml opml = new Opml();
        opml.feeds = new ArrayList<>();

        Document document = new Document();
        TagElement opmlElement = document.addChild(new TagElement("opml"));
        TagElement bodyElement = opmlElement.addChild(new TagElement("body"));
        bodyElement.addChild(new TagElement("outline") {

            // The rule list that entry-rule outlines append to, replaced at each rss or
            // global-entry-rules outline, so an entry-rule outline relies on one of those having
            // come before it.
            private List<EntryRule> entryRules;
            // Stack of the text attributes of the currently open outlines, pushed in start and
            // popped in end; entries may be null.
            private LinkedList<String> path = new LinkedList<>();

            @Override
            public Element getChild(String uri, String localName) throws SAXException {
                if ("outline".equals(localName)) {
                    return this;
                } else {
                    return null;
                }
            }

            @Override
            protected void start(String uri, String localName, Attributes attributes) throws SAXException {
                String title = attributes.getValue("text");
                String type = attributes.getValue("type");
                // An outline with no type but an xmlUrl is still treated as a feed.
                if (type == null) {
                    String xmlUrl = attributes.getValue("xmlUrl");
                    if (xmlUrl != null) {
                        type = "rss";
                    }
                }
                if (type != null) {
                    switch (type) {
                        case "rss":
                            Feed feed = opml.new Feed();
                            entryRules = new ArrayList<>();

                            // The category is the outermost open outline's text, so in News > Sub
                            // > feed the feed gets News, not Sub.
                            if (!path.isEmpty()) {
                                feed.category = path.get(0);
                            }
                            feed.entryRules = entryRules;
                            feed.htmlUrl = attributes.getValue("htmlUrl");
                            feed.title = title;
                            feed.xmlTitle = attributes.getValue("title");
                            // Fills whichever of text and title is missing from the other; if both
                            // are absent and three feeds were already read, both become Feed 3.
                            if (feed.xmlTitle == null) {
                                if (feed.title == null) {
                                    feed.xmlTitle = "Feed " + opml.feeds.size();
                                    feed.title = feed.xmlTitle;
                                } else {
                                    feed.xmlTitle = title;
                                }
                            } else if (feed.title == null) {
                                feed.title = feed.xmlTitle;
                            }
                            feed.xmlUrl = UrlHelper.rebuildUrl(attributes.getValue("xmlUrl"));
                            feed.updateMode = attributes.getValue("updateMode");

                            opml.feeds.add(feed);
                            break;

                        // There is no case for the feed-entry-rules wrapper that dumpFeed writes,
                        // so on reload its entry-rule children land in the list opened by the
                        // enclosing rss outline.
                        case "global-entry-rules":
                            entryRules = new ArrayList<>();
                            opml.globalEntryRules = entryRules;
                            break;

                        case "entry-rule":
                            EntryRule rule = opml.new EntryRule();
                            rule.action = attributes.getValue("action");
                            rule.column = attributes.getValue("column");
                            rule.mask = attributes.getValue("mask");

                            entryRules.add(rule);
                            break;
                    }
                }
                // Pushed for every outline, typed or not, so it stays paired with the pop in end.
                path.add(title);
            }

            @Override
            protected void end(String uri, String localName) throws SAXException {
                path.removeLast();
            }
        });

        try {
            Xml.parse(input, Xml.Encoding.UTF_8, document.getContentHandler());
        } catch (SAXException exception) {
            // Wrapped so callers only need to handle IOException.
            throw new IOException("OPML parsing failed", exception);
        }

        return opml;
    }

    public void dump(OutputStream output) throws IOException {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        xmlSerializer.setOutput(output, "UTF-8");
        xmlSerializer.startTag(null, "opml");
        xmlSerializer.attribute(null, "version", "2.0");
        xmlSerializer.startTag(null, "head");
        xmlSerializer.startTag(null, "title");
        xmlSerializer.text("Aggregator Feeds");
        xmlSerializer.endTag(null, "title");
        xmlSerializer.endTag(null, "head");

        xmlSerializer.startTag(null, "body");
        dumpFeeds(xmlSerializer);
        // The global rules go last, after all category outlines are closed.
        if (globalEntryRules != null && globalEntryRules.size() > 0) {
            xmlSerializer.startTag(null, "outline");
            xmlSerializer.attribute(null, "text", "Global entry rules");
            xmlSerializer.attribute(null, "type", "global-entry-rules");
            dumpEntryRules(xmlSerializer, globalEntryRules);
            xmlSerializer.endTag(null, "outline");
        }
        xmlSerializer.endTag(null, "body");

        xmlSerializer.endTag(null, "opml");
        xmlSerializer.flush();
    }

    private void dumpFeeds(XmlSerializer xmlSerializer) throws IOException {
        String category = null;

        // Unselected feeds are skipped entirely and do not change which category outline is open.
        for (Feed feed : feeds) {
            if (feed.selected) {
                // A category outline opens only when the category changes, so categories A, A,
                // none, A write an A outline with two feeds, a top-level feed, then a second A
                // outline.
                if (!equals(feed.category, category)) {
                    if (category != null) {
                        xmlSerializer.endTag(null, "outline");
                    }
                    if ((category = feed.category) != null) {
                        xmlSerializer.startTag(null, "outline");
                        xmlSerializer.attribute(null, "text", category);
                        xmlSerializer.attribute(null, "title", category);
                    }
                }

                dumpFeed(xmlSerializer, feed);
            }
        }
        // Closes the last category outline if the loop ended inside one.
        if (category != null) {
            xmlSerializer.endTag(null, "outline");
        }
    }

    private void dumpFeed(XmlSerializer xmlSerializer, Feed feed) throws IOException {
        xmlSerializer.startTag(null, "outline");
        writeTitleAttribute(xmlSerializer, "text", feed.title);
        xmlSerializer.attribute(null, "type", "rss");
        writeTitleAttribute(xmlSerializer, "title", feed.xmlTitle);
        xmlSerializer.attribute(null, "xmlUrl", feed.xmlUrl);
        if (feed.htmlUrl != null) {
            xmlSerializer.attribute(null, "htmlUrl", feed.htmlUrl);
        }
        xmlSerializer.attribute(null, "updateMode", feed.updateMode);
        if (feed.color != 0) {
            // Color.red, green and blue pull out the channels and alpha is dropped, so 0xFF336699
            // is written as #336699.
            xmlSerializer.attribute(null, "color", String.format("#%02X%02X%02X", Color.red(feed.color), Color.green(feed.color), Color.blue(feed.color)));
        }
        if (feed.entryRules != null && feed.entryRules.size() > 0) {
            xmlSerializer.startTag(null, "outline");
            xmlSerializer.attribute(null, "text", "Entry rules");
            xmlSerializer.attribute(null, "type", "feed-entry-rules");
            dumpEntryRules(xmlSerializer, feed.entryRules);
            xmlSerializer.endTag(null, "outline");
        }
        xmlSerializer.endTag(null, "outline");
    }

    private void writeTitleAttribute(XmlSerializer xmlSerializer, String attribute, String title) throws IOException {
        try {
            xmlSerializer.attribute(null, attribute, title);
        } catch (IllegalArgumentException e) {
            // the serializer rejected the title, so supplementary characters are replaced
            int length = title.length();
            int offset = 0;
            StringBuilder fixedTitle = new StringBuilder(length);
            // Character.charCount advances by two over a surrogate pair, so a title of a letter,
            // one supplementary character and a letter (length 4) becomes three chars with U+FFFD
            // in the middle.
            while (offset < length) {
                int c = title.codePointAt(offset);
                if (c > 0xFFFF) {
                    fixedTitle.append("\uFFFD");
                } else {
                    fixedTitle.appendCodePoint(c);
                }
                offset += Character.charCount(c);
            }
            xmlSerializer.attribute(null, attribute, fixedTitle.toString());
        }
    }

    private void dumpEntryRules(XmlSerializer xmlSerializer, List<EntryRule> entryRules) throws IOException {
        for (EntryRule entryRule : entryRules) {
            xmlSerializer.startTag(null, "outline");
            // The text attribute is only a readable summary; load rebuilds a rule from action,
            // column and mask alone.
            xmlSerializer.attribute(null, "text", entryRule.action + " WHERE " + entryRule.column + " LIKE " + entryRule.mask);
            xmlSerializer.attribute(null, "type", "entry-rule");
            xmlSerializer.attribute(null, "action", entryRule.action);
            xmlSerializer.attribute(null, "column", entryRule.column);
            xmlSerializer.attribute(null, "mask", entryRule.mask);
            xmlSerializer.endTag(null, "outline");
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    /**
     * Parcelable requires this static creator so a Parcel can rebuild an Opml or allocate an array
     * of them.
     */
    public static final Parcelable.Creator<Opml> CREATOR = new Parcelable.Creator<Opml>() {

        @Override
        public Opml createFromParcel(Parcel source) {
            return new Opml(source);
        }

        @Override
        public Opml[] newArray(int size) {
            return new Opml[size];
        }
    };

    /**
     * Null-safe comparison: two nulls are equal, and a null never equals a non-null value.
     */
    private boolean equals(Object value1, Object value2) {
        return value1 != null ? value1.equals(value2) : value2 == null;
    }

}
