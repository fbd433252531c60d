package com.lorletra.stubs;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Stand-in for the host's XML parser: Robolectric has no native expat, so android.util.Xml.parse
 * fails under it. This shadow hands the parse on to the JDK's namespace-aware SAX parser. It is
 * named in src/test/resources/robolectric.properties, so every Robolectric run uses it.
 */
@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
        try {
            parse(new StringReader(xml), contentHandler);
        } catch (IOException exception) {
            throw new AssertionError(exception);
        }
    }

    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler) throws IOException, SAXException {
        parse(new InputStreamReader(in, encoding.name().replace('_', '-')), contentHandler);
    }

    private static void parse(Reader reader, ContentHandler contentHandler) throws IOException, SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            // like expat, never fetch a DTD
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            XMLReader xmlReader = factory.newSAXParser().getXMLReader();
            xmlReader.setContentHandler(contentHandler);
            xmlReader.parse(new InputSource(reader));
        } catch (ParserConfigurationException exception) {
            throw new SAXException(exception);
        }
    }

}
