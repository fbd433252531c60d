/*
 * Finds feeds at a URL. The content is parsed as XML against handlers for RSS, RDF and Atom roots;
 * once a feed is recognised, a marker exception cuts parsing short and one feed is recorded from
 * the collected title and links. HTML or unparsable content is instead scanned for link tags
 * advertising RSS or Atom feeds. Results go into the base task's list, and handler failures become
 * its error message.
 */
package com.lorletra.aggregator.feed.search;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.util.Xml;

import com.lorletra.aggregator.feed.UrlHelper;
import com.lorletra.aggregator.http.CachedLinkHandler;
import com.lorletra.aggregator.http.LinkHandlerException;
import com.lorletra.xml.Document;
import com.lorletra.xml.TagElement;
import com.lorletra.xml.TextElement;
import com.lorletra.xml.TypedTextElement;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class URLFeedSearchTask extends SearchFeedTask {

    private static final String TAG = URLFeedSearchTask.class.getName();

    private String url;

    public URLFeedSearchTask(Context context, String url, Callback callback) {
        super(context, callback);
        this.url = UrlHelper.rebuildUrl(url);
    }

    @Override
    protected void search(List<Feed> feeds) {
        Context context = getContext();

        try {
            // Feeds already added stay in the list on failure; the exception message becomes the
            // error the callback receives.
            new AutoDiscoveryLinkHandler(url, feeds).process(context);
        } catch (LinkHandlerException exception) {
            setError(exception.getMessage());

            Log.d(TAG, exception.getMessage(), exception);
        }
    }

    /**
     * Results go straight into the task's list; processContent returns whether that list is
     * non-empty.
     */
    private static class AutoDiscoveryLinkHandler extends CachedLinkHandler<Boolean> {

        private List<Feed> feeds;

        public AutoDiscoveryLinkHandler(String link, List<Feed> feeds) throws LinkHandlerException {
            super(link);
            setUseShortUserAgent(true);
            this.feeds = feeds;
        }

        @Override
        protected Boolean processContent(String content) throws IOException, LinkHandlerException {
            // temporary feed link variables
            final String[] tempFeed = new String[]{
                    null /* feed name */,
                    link /* feed url */,
                    null /* feed link */
            };
            Document document = new Document();

            // RSS feed documents
            String[] rssFeedNamespaces = new String[]{
                    "" /* no namespace (implicit default namespace) */,
                    "http://channel.netscape.com/rdf/simple/0.9/" /* RSS 0.9 namespace */,
                    "http://purl.org/rss/1.0/" /* RSS 1.0 namespace */
            };
            // Stopping when the channel closes also covers RDF, whose items sit beside the channel
            // rather than inside it.
            TagElement channel = document.addChild(new TagElement("rss"))
                    .addChild(new TagElement("channel", rssFeedNamespaces) {
                        @Override
                        protected void end(String namespace, String localName) throws SAXException {
                            super.end(namespace, localName);

                            // stop parsing when the channel element has ended
                            throw new FeedDiscoveredException();
                        }
                    });
            channel.addChild(new TextElement("link", rssFeedNamespaces) {
                @Override
                protected void handleText(String text) {
                    tempFeed[2] = fixLink(text);
                }
            });
            channel.addChild(new TextElement("title", rssFeedNamespaces) {
                @Override
                protected void handleText(String text) {
                    tempFeed[0] = text;
                }
            });
            // Reaching the first item ends parsing, so title and link are captured only if they
            // come before it.
            channel.addChild(new TagElement("item") {
                @Override
                protected void start(String namespace, String localName, Attributes attributes) throws SAXException {
                    // we have a feed when we reach the first item
                    throw new FeedDiscoveredException();
                }
            });
            // RDF (RSS 1.0) feed namespace
            document.addChild(new TagElement("RDF", "http://www.w3.org/1999/02/22-rdf-syntax-ns#"))
                    .addChild(channel);

            // Atom feed documents
            String[] atomFeedNamespaces = new String[]{
                "http://www.w3.org/2005/Atom",
                "http://purl.org/atom/ns#"
            };
            // Both Atom namespaces share these handlers; as with RSS, nothing after the first
            // entry is read.
            TagElement atom = document.addChild(new TagElement("feed", atomFeedNamespaces));
            atom.addChild(new TypedTextElement("title", atomFeedNamespaces) {
                @Override
                protected void handleText(String text, String type) {
                    tempFeed[0] = text;
                }
            });
            atom.addChild(new TagElement("link", atomFeedNamespaces) {
                @Override
                protected void start(String namespace, String localName, Attributes attributes) throws SAXException {
                    super.start(namespace, localName, attributes);

                    String linkRelation = attributes.getValue("rel");
                    // A link without rel, or with rel alternate, is the site page; when several
                    // qualify the last one wins. Unlike the RSS link, href is stored without
                    // fixLink.
                    if (linkRelation == null || linkRelation.equals("alternate")) {
                        tempFeed[2] = attributes.getValue("href");
                    }
                }
            });
            atom.addChild(new TagElement("entry", atomFeedNamespaces) {
                @Override
                protected void start(String namespace, String localName, Attributes attributes) throws SAXException {
                    // we have a feed when we reach the first entry
                    throw new FeedDiscoveredException();
                }
            });

            // detect HTML documents
            document.addChild(new TagElement("html") {
                @Override
                protected void start(String namespace, String localName, Attributes attributes) throws SAXException {
                    // An html root marks a web page; the catch below treats this like a parse
                    // error but skips logging, then scans for link tags.
                    throw new HtmlDetectedException();
                }
            });

            // If parsing finishes without throwing, neither catch runs and no feed is added here.
            try {
                Xml.parse(content, document.getContentHandler());
            } catch (FeedDiscoveredException exception) {
                // This catch must come before the SAXException one, since the marker extends it.
                addFeed(tempFeed[0], tempFeed[1], tempFeed[2]);
            } catch (SAXException exception) {
                if (!(exception instanceof HtmlDetectedException)) {
                    Log.d(TAG, exception.getMessage(), exception);
                }

                if (feeds.isEmpty()) {
                    // parse document buffer
                    searchBufferForHtmlFeeds(content);
                }
            }

            return !feeds.isEmpty();
        }

        /**
         * Works on the raw text with regular expressions, so pages that are not well-formed XML
         * are still searched; each link tag's attributes go into a map with their quotes stripped.
         */
        private void searchBufferForHtmlFeeds(CharSequence buffer) throws IOException {
            Pattern linkTagPattern = Pattern.compile("<\\s*link\\s+([^>]*)>", Pattern.CASE_INSENSITIVE);
            // Values may be double-quoted, single-quoted or bare. Names are kept as written and a
            // repeated name keeps its last value, so REL or HREF in capitals is not found.
            Pattern attributePattern = Pattern.compile("(\\b\\w+\\b)\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\"'<>\\s]+)");
            String linkRelation;
            String linkType;

            Matcher linkTagMatcher = linkTagPattern.matcher(buffer);
            while (linkTagMatcher.find()) {
                Map<String, String> linkAttributes = new HashMap<>();

                String linkAttributesContent = linkTagMatcher.group(1);
                for (Matcher attributeMatcher = attributePattern.matcher(linkAttributesContent); attributeMatcher.find(); ) {
                    String attributeName = attributeMatcher.group(1);
                    String attributeValue = attributeMatcher.group(2);
                    if ((attributeValue.charAt(0) == '"') || (attributeValue.charAt(0) == '\'')) {
                        attributeValue = attributeValue.substring(1, attributeValue.length() - 1);
                    }

                    linkAttributes.put(attributeName, attributeValue);
                }

                linkRelation = linkAttributes.get("rel");
                // Needs rel exactly alternate and type exactly application/rss+xml or
                // application/atom+xml; a tag with title News and href /feed yields a feed named
                // News at fixLink of /feed, whose site link is the page itself.
                if ("alternate".equals(linkRelation)) {
                    linkType = linkAttributes.get("type");
                    if ("application/rss+xml".equals(linkType) || "application/atom+xml".equals(linkType)) {
                        addFeed(linkAttributes.get("title"), fixLink(linkAttributes.get("href")), link);
                    }
                }
            }
        }

        private void addFeed(String feedName, String feedUrl, String feedLink) {
            if (feedUrl != null) {
                // fix feed name
                if (feedName == null) {
                    int startIndex = feedUrl.indexOf("://") + 3;
                    int endIndex = feedUrl.indexOf('/', startIndex);
                    if (endIndex == -1) {
                        endIndex = feedUrl.length();
                    }
                    feedName = feedUrl.substring(startIndex, endIndex);
                }
                // Decodes entities and strips markup, so "A &amp; B" becomes "A & B".
                feedName = Html.fromHtml(feedName).toString();

                feeds.add(new Feed(feedUrl, feedName, feedLink));
            }
        }

        /**
         * Marker exceptions that end the SAX parse early, one for a recognised feed and one for an
         * HTML page.
         */
        private class FeedDiscoveredException extends SAXException {
        }

        private class HtmlDetectedException extends SAXException {
        }

    }

}
