// Stand-in for the native Expat parser behind android.util.Xml.parse, which the JVM running the
// Robolectric tests does not have (UnsatisfiedLinkError in org.apache.harmony.xml.ExpatParser).
// It parses with the JDK's SAX parser, namespace-aware like Android's (local names filled in).
package testsupport;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

/**
 * Robolectric runs these static methods in place of android.util.Xml's own, so code under test
 * that calls Xml.parse gets the JDK's SAX parser; each public overload wraps its input in an
 * InputSource and ends in the private parse.
 */
@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
        try {
            // This overload may only throw SAXException, so an IOException from the shared parse
            // is wrapped into one.
            parse(new InputSource(new StringReader(xml)), contentHandler);
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    @Implementation
    protected static void parse(Reader in, ContentHandler contentHandler) throws IOException, SAXException {
        parse(new InputSource(in), contentHandler);
    }

    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler)
            throws IOException, SAXException {
        InputSource source = new InputSource(in);
        // The enum constant name becomes the charset name the SAX parser expects: UTF_8 turns into
        // "UTF-8", ISO_8859_1 into "ISO-8859-1".
        source.setEncoding(encoding.name().replace('_', '-'));
        parse(source, contentHandler);
    }

    private static void parse(InputSource source, ContentHandler contentHandler) throws IOException, SAXException {
        try {
            // A new factory and reader on every call, so no parser state is shared between parses;
            // newDefaultInstance takes the JDK's built-in implementation.
            SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(contentHandler);
            reader.parse(source);
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }
}
