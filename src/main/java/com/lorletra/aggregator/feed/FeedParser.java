/*
 * Reads a feed document by building a tree of element handlers that mirrors the shapes of RSS and
 * Atom, then streams the XML through it with a SAX parser. Entry handlers create a fresh
 * Feed.Entry when they start and append it to the feed when they end. Field handlers pass their
 * text to set, which decides where each field goes and which source wins when several elements
 * fill it. The current feed, entry and guid flag live in instance fields, so an instance can parse
 * only one document at a time.
 */
package com.lorletra.aggregator.feed;

import android.text.Html;
import android.text.TextUtils;
import android.util.Xml;

import com.lorletra.aggregator.feed.utils.FeedDateParser;
import com.lorletra.xml.Document;
import com.lorletra.xml.Element;
import com.lorletra.xml.TagElement;
import com.lorletra.xml.TypedTextElement;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads RSS 0.9x/2.0, RSS 1.0 (RDF) and Atom 1.0/0.3 documents into a Feed. Links are made
 * absolute against the feed's own URL.
 */
public class FeedParser {

    /**
     * The namespaces under which RSS elements are accepted: none for RSS 0.9x/2.0, plus the RSS
     * 0.9 and RSS 1.0 namespaces.
     */
    private static final String[] RSS = {"", "http://channel.netscape.com/rdf/simple/0.9/", "http://purl.org/rss/1.0/"};
    private static final String[] ATOM = {"http://www.w3.org/2005/Atom", "http://purl.org/atom/ns#"};
    private static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    private static final String DC = "http://purl.org/dc/elements/1.1/";
    private static final String CONTENT = "http://purl.org/rss/1.0/modules/content/";

    /**
     * Field ids that set switches on. Several elements share one id, such as pubDate and dc:date,
     * which both give PUBLISHED.
     */
    private static final int FEED_TITLE = 0;
    private static final int FEED_LINK = 1;
    private static final int FEED_LANGUAGE = 2;
    private static final int UID = 3;
    private static final int TITLE = 4;
    private static final int LINK = 5;
    private static final int SUMMARY = 6;
    private static final int CONTENT_TEXT = 7;
    private static final int AUTHOR = 8;
    private static final int CREATOR = 9;
    private static final int PUBLISHED = 10;
    private static final int UPDATED = 11;

    private final String link;
    private final FeedDateParser dateParser = new FeedDateParser();

    /**
     * Replaced at the start of each parse. Because entries are appended as each one ends, a failed
     * parse still leaves the entries read before the failure here.
     */
    private Feed feed = new Feed();
    private Feed.Entry entry;
    /**
     * Set when an RSS guid starts, and read when its item ends.
     */
    private boolean guidIsPermaLink;

    public FeedParser(String link) {
        this.link = link;
    }

    /**
     * Returns what the last parse read, also when it failed.
     */
    public Feed getFeed() {
        return feed;
    }

    public Feed parse(String content) throws SAXException {
        feed = new Feed();

        Document document = new Document();

        // RSS 0.9x/2.0 and RSS 1.0: the channel sits in rss or rdf:RDF, the items in channel or rdf:RDF
        TagElement rdf = document.addChild(new TagElement("RDF", RDF));
        // The same channel handler is added under both rss and rdf:RDF. RSS 2.0 nests channel
        // inside rss, while RSS 1.0 places it directly under rdf:RDF.
        TagElement channel = rdf.addChild(document.addChild(new TagElement("rss")).addChild(new TagElement("channel", RSS)));
        channel.addChild(new Field("title", FEED_TITLE, null, RSS));
        channel.addChild(new Field("link", FEED_LINK, null, RSS));
        channel.addChild(new Field("language", FEED_LANGUAGE, null, RSS));
        // RSS 1.0 feeds may use dc:language. Because set only assigns, whichever language element
        // comes later wins.
        channel.addChild(new Field("language", FEED_LANGUAGE, null, DC));
        // Items likewise sit under channel in RSS 2.0, but next to channel under rdf:RDF in RSS
        // 1.0.
        TagElement item = rdf.addChild(channel.addChild(new EntryElement("item", RSS)));
        item.addChild(new Field("guid", UID, null, RSS) {
            @Override
            protected void start(String uri, String localName, Attributes attributes) throws SAXException {
                super.start(uri, localName, attributes);
                // isPermaLink counts as true unless it is literally "false", so a guid with no
                // attribute is treated as a permalink.
                guidIsPermaLink = !"false".equals(attributes.getValue("isPermaLink"));
            }
        });
        item.addChild(new Field("title", TITLE, null, RSS));
        item.addChild(new Field("link", LINK, null, RSS));
        // RSS description and content:encoded carry escaped HTML, so their default type is html.
        item.addChild(new Field("description", SUMMARY, "html", RSS));
        item.addChild(new Field("encoded", CONTENT_TEXT, "html", CONTENT));
        item.addChild(new Field("author", AUTHOR, null, RSS));
        item.addChild(new Field("creator", CREATOR, null, DC));
        item.addChild(new Field("pubDate", PUBLISHED, null, RSS));
        item.addChild(new Field("date", PUBLISHED, null, DC));

        // Atom 1.0 and 0.3
        TagElement atom = document.addChild(new TagElement("feed", ATOM) {
            @Override
            protected void start(String uri, String localName, Attributes attributes) {
                // Atom has no language element, so the root's xml:lang attribute becomes the
                // feed's language, or null when it is absent.
                feed.language = attributes.getValue("xml:lang");
            }
        });
        // Atom text defaults to type text, but a type attribute of html or xhtml on the element
        // takes over.
        atom.addChild(new Field("title", FEED_TITLE, "text", ATOM));
        atom.addChild(new LinkElement(FEED_LINK));
        TagElement atomEntry = atom.addChild(new EntryElement("entry", ATOM));
        atomEntry.addChild(new Field("id", UID, null, ATOM));
        atomEntry.addChild(new Field("title", TITLE, "text", ATOM));
        atomEntry.addChild(new LinkElement(LINK));
        atomEntry.addChild(new Field("summary", SUMMARY, "text", ATOM));
        atomEntry.addChild(new Field("content", CONTENT_TEXT, "text", ATOM));
        atomEntry.addChild(new TagElement("author", ATOM)).addChild(new Field("name", AUTHOR, null, ATOM));
        atomEntry.addChild(new Field("published", PUBLISHED, null, ATOM));
        // issued and modified are the Atom 0.3 names of published and updated.
        atomEntry.addChild(new Field("issued", PUBLISHED, null, ATOM));
        atomEntry.addChild(new Field("updated", UPDATED, null, ATOM));
        atomEntry.addChild(new Field("modified", UPDATED, null, ATOM));

        // Malformed XML raises a SAXException out of this call, leaving feed with whatever was
        // read up to that point.
        Xml.parse(content, document.getContentHandler());

        return feed;
    }

    private static boolean isHtml(String type) {
        return "html".equals(type) || "text/html".equals(type) || "xhtml".equals(type);
    }

    private static String plainText(String text, String type) {
        // Html.fromHtml drops tags and decodes entities, e.g. "<b>News</b> &amp; more" becomes
        // "News & more".
        return isHtml(type) ? Html.fromHtml(text).toString().trim() : text;
    }

    private void set(int field, String text, String type) {
        switch (field) {
            case FEED_TITLE:
                feed.title = plainText(text, type);
                break;
            case FEED_LINK:
                feed.link = UrlHelper.absoluteUrl(text, link);
                break;
            case FEED_LANGUAGE:
                feed.language = text;
                break;
            case UID:
                entry.uid = text;
                break;
            case TITLE:
                entry.title = plainText(text, type);
                break;
            case LINK:
                entry.link = UrlHelper.absoluteUrl(text, link);
                break;
            case SUMMARY:
            case CONTENT_TEXT:
                // the full content wins over a summary, whichever comes first
                if (field == CONTENT_TEXT || entry.content == null) {
                    // Content is always stored as markup. Plain text is escaped, e.g. "a < b"
                    // becomes "a &lt; b", while html and xhtml are kept as written.
                    entry.content = isHtml(type) ? text : TextUtils.htmlEncode(text);
                }
                break;
            case AUTHOR:
            case CREATOR:
                // The RSS author wins over dc:creator, in the same way the content wins over the
                // summary.
                if (field == AUTHOR || entry.author == null) {
                    entry.author = text;
                }
                break;
            case PUBLISHED:
            case UPDATED:
                // the publication date wins over the last update
                if (field == PUBLISHED || entry.published == null) {
                    entry.published = text;
                }
                break;
        }
    }

    /**
     * A text element that stores its text in one field; its type defaults to defaultType.
     */
    private class Field extends TypedTextElement {

        private final int field;
        private final String defaultType;

        Field(String localName, int field, String defaultType, String... namespaces) {
            super(localName, namespaces);
            this.field = field;
            this.defaultType = defaultType;
        }

        @Override
        protected void handleText(String text, String type) {
            set(field, text, type != null ? type : defaultType);
        }

        /**
         * The div of an xhtml text holds its markup; other child tags are skipped.
         */
        @Override
        public Element getChild(String uri, String localName) {
            // For xhtml, the wrapping div becomes a Markup that writes no tag of its own, so only
            // the div's contents reach the field. Every deeper element becomes a Markup that
            // writes its tags.
            return "xhtml".equals(getType()) ? new Markup(this, false) : null;
        }

        void append(String text) {
            // Hands the text to the element's own characters handler, the same path ordinary text
            // takes, so markup and text build up in one buffer.
            characters(text.toCharArray(), 0, text.length());
        }
    }

    /**
     * An element inside an xhtml text: its tags, attributes and escaped text go to the field's
     * text; an element with no content is written as an empty tag.
     */
    private static class Markup extends Element {

        /**
         * Markup handlers for one xhtml field all share that field and append to it in document
         * order.
         */
        private final Field field;
        private final boolean tag;
        private boolean empty;

        Markup(Field field, boolean tag) {
            this.field = field;
            this.tag = tag;
        }

        @Override
        public Element getChild(String uri, String localName) {
            // A child starting means this tag has content, so its pending start tag is first
            // closed with ">".
            close();
            return new Markup(field, true);
        }

        @Override
        protected void start(String uri, String localName, Attributes attributes) {
            if (tag) {
                StringBuilder markup = new StringBuilder("<").append(localName);
                for (int i = 0; i < attributes.getLength(); i++) {
                    // Attributes are written by local name, so a namespace prefix is dropped.
                    // Values are escaped so a quote cannot end the attribute.
                    markup.append(' ').append(attributes.getLocalName(i)).append("=\"").append(TextUtils.htmlEncode(attributes.getValue(i))).append('"');
                }
                field.append(markup.toString());
                // empty stays true until text or a child arrives. end then writes " />" instead of
                // a closing tag, e.g. <br/> gives "<br />" while <p>x</p> stays "<p>x</p>".
                empty = true;
            }
        }

        @Override
        protected void characters(char[] ch, int start, int length) {
            // For the div itself tag is false, so empty is never set, and close does nothing
            // before its text is written.
            close();
            field.append(TextUtils.htmlEncode(new String(ch, start, length)));
        }

        @Override
        protected void end(String uri, String localName) {
            if (tag) {
                field.append(empty ? " />" : "</" + localName + ">");
            }
        }

        private void close() {
            if (empty) {
                field.append(">");
                empty = false;
            }
        }
    }

    /**
     * An Atom link: the one with rel alternate, or with no rel, is the feed's or the entry's link.
     */
    private class LinkElement extends TagElement {

        private final int field;

        LinkElement(int field) {
            super("link", ATOM);
            this.field = field;
        }

        @Override
        protected void start(String uri, String localName, Attributes attributes) {
            String relation = attributes.getValue("rel");
            // Links with rel="self" or rel="enclosure" are ignored. If several links qualify, the
            // last one wins.
            if (relation == null || relation.equals("alternate")) {
                set(field, attributes.getValue("href"), null);
            }
        }
    }

    /**
     * An RSS item or an Atom entry: added to the feed when it ends, with its link as uid when it
     * has no guid or id, or else a uid made from its title and content. A guid that is a
     * permalink is also the link of an item with none.
     */
    private class EntryElement extends TagElement {

        EntryElement(String localName, String... namespaces) {
            super(localName, namespaces);
        }

        @Override
        protected void start(String uri, String localName, Attributes attributes) {
            // Each item gets a new entry, and the flag is reset so a previous item's guid does not
            // carry over.
            entry = new Feed.Entry();
            guidIsPermaLink = false;
        }

        @Override
        protected void end(String uri, String localName) {
            // A permalink guid becomes the link only when the item has no link, made absolute
            // against the feed's URL.
            if (entry.link == null && guidIsPermaLink) {
                entry.link = UrlHelper.absoluteUrl(entry.uid, link);
            }
            if (entry.uid == null) {
                // The name-based UUID gives the same uid each time for the same title and content,
                // so an unchanged item keeps its identity across updates. A null title or content
                // is concatenated as the text "null".
                entry.uid = entry.link != null ? entry.link
                        : UUID.nameUUIDFromBytes((entry.title + "\n" + entry.content).getBytes(StandardCharsets.UTF_8)).toString();
            }
            if (entry.published != null) {
                entry.publishedDate = dateParser.parse(entry.published);
            }
            // Entries are appended in document order. Sorting by date is left to Entry.compareTo.
            feed.entries.add(entry);
        }
    }

    public static class Feed {

        public String link;
        public String title;
        public String language;
        public List<Entry> entries = new ArrayList<>();

        /**
         * Entries in natural order are oldest first; an entry without a date counts as the newest.
         */
        public static class Entry implements Comparable<Entry> {

            public String uid;
            public String title;
            public String link;
            public String content;
            public String author;
            public String published;
            public Date publishedDate;

            private long time() {
                return publishedDate != null ? publishedDate.getTime() : Long.MAX_VALUE;
            }

            @Override
            public int compareTo(Entry another) {
                // Long.compare stays correct with the Long.MAX_VALUE of undated entries, where
                // subtracting the times could overflow.
                return Long.compare(time(), another.time());
            }
        }
    }

}
