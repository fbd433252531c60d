package com.lorletra.xml;

import java.util.ArrayDeque;
import java.util.Deque;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The root of an element tree: its children are the document elements it accepts.
 */
public class Document extends TagElement {

    public Document() {
        super("");
    }

    /**
     * Returns a SAX handler that walks the tree: a start tag goes to the current element's
     * getChild (null skips that subtree), then to the child's start; character data goes to the
     * current element; an end tag goes to end. Exceptions of the elements leave the parse as they
     * are.
     */
    public ContentHandler getContentHandler() {
        return new DefaultHandler() {

            private final Deque<Element> elements = new ArrayDeque<>();
            private int skippedDepth;

            @Override
            public void startDocument() {
                elements.clear();
                elements.push(Document.this);
                skippedDepth = 0;
            }

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                if (skippedDepth > 0) {
                    skippedDepth++;
                    return;
                }
                Element child = elements.peek().getChild(uri, localName);
                if (child == null) {
                    skippedDepth = 1;
                } else {
                    elements.push(child);
                    child.start(uri, localName, attributes);
                }
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                elements.peek().characters(ch, start, length);
            }

            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                if (skippedDepth > 0) {
                    skippedDepth--;
                } else {
                    elements.pop().end(uri, localName);
                }
            }
        };
    }

}
