/*
 * Collects the character data of a matching tag and passes it, trimmed, to handleText when the tag
 * ends.
 */
package com.lorletra.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * An element whose trimmed text is handed to handleText when it ends.
 */
public class TextElement extends TagElement {

    private final StringBuilder text = new StringBuilder();

    public TextElement(String localName, String... namespaces) {
        super(localName, namespaces);
    }

    @Override
    protected void start(String uri, String localName, Attributes attributes) throws SAXException {
        // One instance serves every occurrence of its tag, so the buffer is emptied at each start.
        text.setLength(0);
    }

    @Override
    protected void characters(char[] ch, int start, int length) {
        // Text can arrive in several chunks and from skipped child tags, which are appended here
        // as well.
        text.append(ch, start, length);
    }

    @Override
    protected void end(String uri, String localName) throws SAXException {
        handleText(text.toString().trim());
    }

    protected void handleText(String text) throws SAXException {
    }

}
