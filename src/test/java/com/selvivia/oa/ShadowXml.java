/*
 * Each call builds a fresh namespace-aware SAX reader, points it at the caller's handler and
 * parses the whole string, so events reach the handler in document order.
 */
package com.selvivia.oa;

import android.util.Xml;

import java.io.IOException;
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
 * The host's stand-in for Android's native (expat) Xml.parse(String, ContentHandler), which
 * Robolectric lacks: the JDK's SAX parser does the same work. Registered in robolectric.properties.
 */
@Implements(Xml.class)
public class ShadowXml {

	@Implementation
	protected static void parse(String xml, ContentHandler handler) throws SAXException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace awareness fills in the uri and localName arguments the handler receives.
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(handler);
			reader.parse(new InputSource(new StringReader(xml)));
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}
}
