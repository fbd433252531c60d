package com.lorletra.xml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * An element with a local name and the child elements registered with addChild. Made with no
 * namespace it matches its local name in any namespace; made with namespaces, in one of them.
 */
public class TagElement extends Element {

    private final String localName;
    private final List<String> namespaces;
    private final List<TagElement> children = new ArrayList<>();

    public TagElement(String localName, String... namespaces) {
        this.localName = localName;
        this.namespaces = namespaces.length == 0 ? null : Arrays.asList(namespaces);
    }

    public <T extends TagElement> T addChild(T child) {
        children.add(child);
        return child;
    }

    boolean matches(String uri, String localName) {
        return this.localName.equals(localName) && (namespaces == null || namespaces.contains(uri));
    }

    @Override
    public Element getChild(String uri, String localName) throws SAXException {
        for (TagElement child : children) {
            if (child.matches(uri, localName)) {
                return child;
            }
        }
        return null;
    }

}
