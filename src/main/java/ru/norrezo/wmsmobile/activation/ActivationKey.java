/*
 * Parses an XML activation key string once, in the constructor, and exposes four text fields from
 * it while keeping the original text unchanged. A namespace-aware SAX parser drives the inner
 * handler, which remembers the qualified name of the element it is inside and appends that
 * element's trimmed text to the matching outer field. toString returns the raw text, which
 * ActivationManager parses again for its digest and signature checks.
 */
package ru.norrezo.wmsmobile.activation;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ru.norrezo.wmsmobile.exception.FormatException;

public class ActivationKey {

    /**
     * The four fields start empty, so a key that lacks one of the elements leaves an empty string
     * in that field.
     */
    private String _organisationName = "";

    private String _deviceId = "";

    private String _productCode = "";

    private String _productPin = "";

    /**
     * Kept exactly as passed in, because the digest and signature checks depend on this text
     * character for character.
     */
    private final String ActivationKeyData;

    /**
     * Throws FormatException for null input or for text that is not well-formed XML. A well-formed
     * document that lacks the expected elements is still accepted.
     */
    public ActivationKey(String keyString) throws FormatException {
        if ( keyString == null ) throw new FormatException("Key string is null");

        ActivationKeyData = keyString;

        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(new InputSource(new StringReader(keyString)), new ActivationKeyXmlParser());
        } catch ( ParserConfigurationException | SAXException | IOException e ) {
            throw new FormatException(e);
        }
    }

    public String getOrganisationName() {
        return _organisationName;
    }

    public String getDeviceId() {
        return _deviceId;
    }

    public String getProductCode() {
        return _productCode;
    }

    public String getProductPin() {
        return _productPin;
    }

    @Override
    public String toString() {
        return this.ActivationKeyData;
    }

    class ActivationKeyXmlParser extends DefaultHandler {

        /**
         * Set on each start tag and cleared on each end tag, so text that follows a nested child's
         * end tag is not captured.
         */
        private String _currentElement;

        public ActivationKeyXmlParser() { }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);
            // qName keeps any prefix, so a prefixed element such as x:ProductCode does not match
            // the names checked in characters.
            _currentElement = qName;
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);
            _currentElement = "";
        }

        @Override
        public void characters(char[] chars, int start, int length) throws SAXException {
            super.characters(chars, start, length);
            // Text is appended rather than assigned because SAX may split one element's text over
            // several calls. Each piece is trimmed on its own, and a repeated element adds its
            // text to the earlier value. Names are matched ignoring case.
            if ( _currentElement.equalsIgnoreCase("Organisation") ) {
                _organisationName += new String(chars, start, length).trim();
            } else if ( _currentElement.equalsIgnoreCase("DeviceIMEI") ) {
                _deviceId += new String(chars, start, length).trim();
            } else if ( _currentElement.equalsIgnoreCase("ProductCode") ) {
                _productCode += new String(chars, start, length).trim();
            } else if ( _currentElement.equalsIgnoreCase("ProductPin") ) {
                _productPin += new String(chars, start, length).trim();
            }
        }
    }

}
