package com.lorletra.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A node of the element tree that Document walks while parsing. Each callback does nothing unless
 * a subclass overrides it.
 */
public abstract class Element {

    /**
     * Returns the element that handles a child tag, or null to skip that tag's whole subtree.
     */
    public Element getChild(String uri, String localName) throws SAXException {
        return null;
    }

    protected void start(String uri, String localName, Attributes attributes) throws SAXException {
    }

    /**
     * Receives the character data of this element and of the subtrees it skipped.
     */
    protected void characters(char[] ch, int start, int length) {
    }

    protected void end(String uri, String localName) throws SAXException {
    }

}
