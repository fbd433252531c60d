package com.lorletra.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A text element whose text comes with its type attribute, such as Atom's text, html or xhtml.
 */
public class TypedTextElement extends TextElement {

    private String type;

    public TypedTextElement(String localName, String... namespaces) {
        super(localName, namespaces);
    }

    @Override
    protected void start(String uri, String localName, Attributes attributes) throws SAXException {
        super.start(uri, localName, attributes);
        type = attributes.getValue("type");
    }

    /**
     * The type attribute of the element being read.
     */
    protected String getType() {
        return type;
    }

    @Override
    protected final void handleText(String text) throws SAXException {
        handleText(text, type);
    }

    protected void handleText(String text, String type) throws SAXException {
    }

}
