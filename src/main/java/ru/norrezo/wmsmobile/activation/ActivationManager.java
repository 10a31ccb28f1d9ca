/*
 * Decides whether the app is activated on this device by obtaining an XML activation key and
 * checking it. checkActivation takes the key from IActivationKeyStorage or, when none is stored
 * and ISmpClient is connected, from the device registration request; it saves the key and runs
 * validateKey, and a key that fails validation is removed from storage. validateKey checks, in
 * order, the product code, the device id, a SHA-1 digest of the key body and an RSA signature over
 * the canonicalized SignedInfo element, trying two public keys. The canonical text comes from
 * serializing SignedInfo and replaying it through CanonicalizationParser, and the XPath lookups
 * rely on XmlNamespaceContext to resolve the prefix p.
 */
package ru.norrezo.wmsmobile.activation;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import ru.norrezo.wmsmobile.R;
import ru.norrezo.wmsmobile.common.AsyncCaller;
import ru.norrezo.wmsmobile.common.DeviceInfo;
import ru.norrezo.wmsmobile.communication.DeviceRegistrationInfo;
import ru.norrezo.wmsmobile.communication.ISmpClient;
import ru.norrezo.wmsmobile.exception.FormatException;
import ru.norrezo.wmsmobile.infrastructure.logger.Logger;

public class ActivationManager {

    /**
     * Compared by exact, case-sensitive equality with the trimmed ProductCode text of the key.
     */
    private static final String PRODUCT_CODE = "УС4";

    /**
     * Public exponent shared by both RSA keys. It is read as an unsigned big-endian magnitude.
     */
    private final byte[] EXPONENT = new byte[] { 1, 0, 1 };

    /**
     * Modulus of the public key that checkSignature tries first.
     */
    private final byte[] MODULUS = new byte[] { /* RSA_MODULUS_PLACEHOLDER */ };

    /**
     * Modulus of the second public key. Only checkSignatureOld uses it, and only after the first
     * key has failed.
     */
    private final byte[] MODULUS2 = new byte[] { /* RSA_MODULUS2_PLACEHOLDER */ };

    /**
     * Supplies the localized result messages and the device id.
     */
    private Context _context;

    private IActivationKeyStorage _keyStorage;

    private ISmpClient _smpProxy;

    public ActivationManager(Context context, IActivationKeyStorage keyStorage, ISmpClient smpProxy) {
        this._context = context;
        this._keyStorage = keyStorage;
        this._smpProxy = smpProxy;
    }

    /**
     * Returns a failed ActivationInfo at the first step that cannot proceed; otherwise it returns
     * the result of validateKey. StorageException can come only from saving or clearing the key.
     */
    public ActivationInfo checkActivation() throws StorageException {
        ActivationKey key = _keyStorage.getKey();
        if ( key == null ) {
            // With no stored key, a new one can only come from the server, so a missing connection
            // ends the check at once.
            if ( !_smpProxy.getConnectedState() )
                return new ActivationInfo(false, _context.getString(R.string.activation_manager_no_key_no_connection));

            DeviceRegistrationInfo request;
            try {
                // Any Throwable here, runtime errors included, is logged and reported as a
                // connection error instead of propagating.
                request = _smpProxy.getDeviceRegistrationRequest();
            } catch ( Throwable e ) {
                Logger.traceError(getClass(), _context.getString(R.string.activation_manager_no_key_connection_error), e);
                return new ActivationInfo(false, _context.getString(R.string.activation_manager_no_key_connection_error));
            }

            // When the response reports the device as not activated, it carries no usable key, and
            // the result holds the request-sent message.
            if ( !request.IsActivated )
                return new ActivationInfo(false, _context.getString(R.string.activation_manager_activation_request_sended));

            try {
                // The key bytes are decoded with the platform default charset before parsing.
                key = new ActivationKey(new String(request.ActivationKey));
            } catch ( FormatException e ) {
                return new ActivationInfo(false, _context.getString(R.string.activation_manager_key_file_format_error));
            }

            // The fetched key is saved before validation; if validation fails below, it is removed
            // again.
            _keyStorage.setKey(key);
        }

        // Stored and freshly fetched keys are validated alike on every call.
        ActivationInfo result = validateKey(key);
        if ( !result.IsActivated )
            _keyStorage.setKey(null);
        return result;
    }

    /**
     * Adapts checkActivation for AsyncCaller. The result, or any Throwable including
     * StorageException, is placed on the given context instead of being thrown.
     */
    public AsyncCaller.IAction<CheckActivationContext> getCheckActivationAsyncWrapper() {
        return new AsyncCaller.IAction<CheckActivationContext>() {
            @Override
            public void doAction(CheckActivationContext context) {
                try {
                    context.setActivationInfo(checkActivation());
                } catch ( Throwable e ) {
                    Logger.traceError(getClass(), e);
                    context.setException(e);
                }
            }
        };
    }

    /**
     * The checks stop at the first failure, so the message names only that check. The signature
     * passes if either public key verifies it, and checkSignatureOld runs only when checkSignature
     * returns false.
     */
    private ActivationInfo validateKey(ActivationKey key) {
        if ( !checkProductCode(key) )
            return new ActivationInfo(false, _context.getString(R.string.activation_manager_activation_invalid_product_code));

        if ( !checkDeviceId(key) )
            return new ActivationInfo(false, _context.getString(R.string.activation_manager_activation_incorrect_device_id));

        if ( !checkDigest(key) )
            return new ActivationInfo(false, _context.getString(R.string.activation_manager_activation_incorrect_digest));

        if ( !checkSignature(key) && !( checkSignatureOld(key) ) )
            return new ActivationInfo(false, _context.getString(R.string.activation_manager_activation_incorrect_signature));

        return new ActivationInfo(true, "");
    }

    private boolean checkProductCode(ActivationKey key) {
        // A key without a ProductCode element has an empty product code here and fails.
        return PRODUCT_CODE.equals(key.getProductCode());
    }

    private boolean checkDeviceId(ActivationKey key) {
        // The device id must equal the DeviceIMEI text, which ActivationKey has already trimmed.
        return DeviceInfo.getDeviceId(_context).equals(key.getDeviceId());
    }

    /**
     * Recomputes a SHA-1 digest of the key text with its Signature element cut out, and compares
     * the Base64 form with the DigestValue stored inside that Signature. A failed lookup or
     * hashing error gives false.
     */
    private boolean checkDigest(ActivationKey key) {
        Element digestValueElement;

        try {
            XPath xPath = XPathFactory.newInstance().newXPath();
            xPath.setNamespaceContext(new XmlNamespaceContext());
            // XPath parses the raw key text again. The root must be an unprefixed ActivationData
            // element, and p resolves to the XML-DSig namespace through XmlNamespaceContext.
            digestValueElement = (Element) xPath.evaluate("/ActivationData/p:Signature/p:SignedInfo/p:Reference/p:DigestValue",
                     new InputSource(new StringReader(key.toString())), XPathConstants.NODE);

            if ( digestValueElement == null )
                return false;

        } catch ( XPathExpressionException e ) {
            return false;
        }

        String keyContent = key.toString();
        // The digest covers the exact raw text minus the Signature element, so whitespace and
        // formatting count. Because . does not match line breaks, the element is removed only when
        // it sits on one line, and the greedy match runs from the first <Signature to the last
        // </Signature> on that line.
        keyContent = keyContent.replaceFirst("<Signature.+</Signature>", "");

        try {

            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // The text is hashed as UTF-8 bytes.
            md.update(keyContent.getBytes("UTF-8"));

            byte[] digest = md.digest();
            // NO_WRAP keeps the Base64 text on one line so it can equal the element text. The
            // comparison is exact, with no trimming of the element text.
            String digestString = Base64.encodeToString(digest, Base64.NO_WRAP);

            if ( !digestString.equals(digestValueElement.getTextContent()) )
                return false;

        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            return false;
        }

        return true;
    }

    /**
     * Verifies SignatureValue as a SHA1withRSA signature over the canonical text of SignedInfo,
     * using the key built from MODULUS and EXPONENT. Every failure, from a missing element to an
     * exception during verification, gives false.
     */
    private boolean checkSignature(ActivationKey key) {
        XPath xPath = XPathFactory.newInstance().newXPath();
        xPath.setNamespaceContext(new XmlNamespaceContext());

        Element signedInfoElement;

        try {
            // The key text is parsed separately for each lookup, so SignedInfo and SignatureValue
            // come from two different DOM trees.
            signedInfoElement = (Element) xPath.evaluate("/ActivationData/p:Signature/p:SignedInfo",
                new InputSource(new StringReader(key.toString())), XPathConstants.NODE);

            if ( signedInfoElement == null ) {
                return false;
            }
        } catch ( XPathExpressionException e ) {
            return false;
        }

        String canonicalXml;
        try {
            // Any canonicalization error counts as an invalid signature.
            canonicalXml = canonicalizeElement(signedInfoElement);
        } catch ( Throwable ignored ) {
            return false;
        }

        Element signatureElement;

        try {
            signatureElement = (Element) xPath.evaluate(
                    "/ActivationData/p:Signature/p:SignatureValue",
                    new InputSource(new StringReader(key.toString())),
                    XPathConstants.NODE);

            if ( signatureElement == null ) {
                return false;
            }
        } catch ( XPathExpressionException e ) {
            return false;
        }

        // Sign flag 1 treats both arrays as non-negative magnitudes, so a leading byte of 0x80 or
        // more is not read as negative.
        RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(
                new BigInteger(1, MODULUS),
                new BigInteger(1, EXPONENT)
            );
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);

            Signature signature = Signature.getInstance("SHA1withRSA");

            signature.initVerify(publicKey);
            // The canonical text is turned into UTF-8 bytes before it is checked.
            signature.update(canonicalXml.getBytes("UTF-8"));

            // Flag 0 selects default Base64 decoding. verify returns true only when the decoded
            // value is a valid signature of those bytes under this public key.
            return signature.verify(Base64.decode(signatureElement.getTextContent().getBytes("UTF-8"), 0));

        } catch ( Throwable e ) {
        }

        // Reached only after an exception above was swallowed.
        return false;
    }

    /**
     * Follows the same steps as checkSignature but verifies with the public key built from
     * MODULUS2.
     */
    private boolean checkSignatureOld(ActivationKey key) {
        XPath xPath = XPathFactory.newInstance().newXPath();
        xPath.setNamespaceContext(new XmlNamespaceContext());

        Element signedInfoElement;

        try {
            signedInfoElement = (Element) xPath.evaluate("/ActivationData/p:Signature/p:SignedInfo",
                    new InputSource(new StringReader(key.toString())), XPathConstants.NODE);

            if ( signedInfoElement == null ) {
                return false;
            }
        } catch ( XPathExpressionException e ) {
            return false;
        }

        String canonicalXml;
        try {
            canonicalXml = canonicalizeElement(signedInfoElement);
        } catch ( Throwable ignored ) {
            return false;
        }

        Element signatureElement;

        try {
            signatureElement = (Element) xPath.evaluate(
                    "/ActivationData/p:Signature/p:SignatureValue",
                    new InputSource(new StringReader(key.toString())),
                    XPathConstants.NODE);

            if ( signatureElement == null ) {
                return false;
            }
        } catch ( XPathExpressionException e ) {
            return false;
        }

        RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(
                new BigInteger(1, MODULUS2),
                new BigInteger(1, EXPONENT)
        );
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);

            Signature signature = Signature.getInstance("SHA1withRSA");

            signature.initVerify(publicKey);
            signature.update(canonicalXml.getBytes("UTF-8"));

            return signature.verify(Base64.decode(signatureElement.getTextContent().getBytes("UTF-8"), 0));

        } catch ( Throwable e ) {
        }

        return false;
    }

    /**
     * Serializes the element with an identity transform, then parses that text again with a
     * namespace-aware SAX parser so CanonicalizationParser can rewrite it into the normalized text
     * whose bytes are verified. A Transformer failure becomes FormatException; parser and I/O
     * errors propagate.
     */
    private String canonicalizeElement(Element element) throws FormatException, ParserConfigurationException, SAXException, IOException {
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer;
        try {
            transformer = transformerFactory.newTransformer();
            StringWriter stringWriter = new StringWriter();
            // Only the element's own markup is serialized, with no XML declaration in front.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(element), new StreamResult(stringWriter));

            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);

            SAXParser parser = factory.newSAXParser();
            CanonicalizationParser canonicalizationParser = new CanonicalizationParser();
            // HandlerBase is a SAX1 handler, so the parser reports names through the qName-only
            // callbacks and attributes as an AttributeList.
            parser.parse(new InputSource(new StringReader(stringWriter.toString())), canonicalizationParser);

            return canonicalizationParser.getResult();

        } catch ( TransformerException e ) {
            throw new FormatException(e);
        }
    }

    /**
     * Rewrites SAX1 events into normalized text. Attributes are sorted by name, special characters
     * are escaped, and every element is written as a start and end tag pair; the output stores
     * UTF-8 byte values, one per char. HandlerBase has no comment callback, so comments never
     * appear, and text is buffered until the next tag so that several characters calls join before
     * they are written.
     */
    class CanonicalizationParser extends HandlerBase
    {
        /**
         * Holds pending escaped text, which is flushed before each piece of markup and at the end
         * of the document.
         */
        private java.lang.StringBuffer buf = new java.lang.StringBuffer();
        private StringWriter out = new StringWriter();

        /**
         * Nothing is written for the document start, so the output begins with the first tag.
         */
        public void startDocument() {
        }

        /**
         * Writes <qName, then the attributes in ascending name order, then >. An element with no
         * children still gets a separate end tag from endElement.
         */
        public void startElement(String qName, AttributeList list) throws SAXException {
            try {
                flushChars();
                write("<");
                write(qName);
                // Sort attribute list

                int len = list.getLength();
                if (len > 0) {
                    // order holds attribute indexes, so the AttributeList itself stays in parser
                    // order.
                    int[] order = new int[len];
                    for (int i = 0; i < len; i++) { order[i] = i; }
                    // Insertion sort by attribute name
                    for (int i = 1; i < len; i++) {
                        // Insertion sort by String.compareTo, which orders by UTF-16 code units.
                        // For names b and a, i=1 compares a with b, shifts index 0 up and stores 1
                        // at position 0, so order becomes [1,0] and a is written before b.
                        int j = i - 1;
                        int ndx1 = order[j];
                        int ndx = order[i];
                        // Equal names never move past each other, so the sort keeps their parser
                        // order.
                        while (j > -1 && list.getName(ndx).compareTo(list.getName(ndx1)) < 0) {
                            order[j + 1] = order[j];
                            j--;
                            if (j > -1) {
                                ndx1 = order[j];
                            }
                        }
                        order[j + 1] = ndx;
                    }
                    for (int i = 0; i < len; i++) {
                        write(" ");
                        int ndx = order[i];
                        String name = list.getName(ndx);
                        write(name);
                        write("=\"");
                        String value = list.getValue(ndx);
                        int valLen = value.length();
                        // Attribute values go through the same escaping as text, so a double quote
                        // in a value becomes &quot;.
                        for (int j = 0; j < valLen; j++) {
                            char c = value.charAt(j);
                            appendChar(c);
                        }
                        // Flushing here keeps the escaped value between the two quote characters.
                        flushChars();
                        write("\"");
                    }
                }
                write(">");

            }
            catch (IOException e) {
                throw new SAXException(e);
            }

        }

        /**
         * Whitespace that the parser reports as ignorable is kept and escaped like ordinary text.
         */
        public void ignorableWhitespace(char[] ch, int start, int len) {
            characters(ch, start, len);
        }

        /**
         * Characters are only escaped and buffered here; they reach the output on the next flush.
         */
        public void characters(char[] chars, int start, int length) {
            int end = start + length;
            for (int i = start; i < end; i++) {
                appendChar(chars[i]);
            }
        }

        /**
         * Text and attribute values share this escaping. &, <, > and the double quote become
         * entity references, and tab, line feed and carriage return become numeric references such
         * as &#10;.
         */
        private void appendChar(char c) {
            switch (c) {
                case '&':
                    buf.append("&amp;");
                    break;
                case '<':
                    buf.append("&lt;");
                    break;
                case '>':
                    buf.append("&gt;");
                    break;
                case '"':
                    buf.append("&quot;");
                    break;
                case 0x09:
                    buf.append("&#9;");
                    break;
                case 0x0A:
                    buf.append("&#10;");
                    break;
                case 0x0D:
                    buf.append("&#13;");
                    break;
                default:
                    buf.append(c);
            }

        }

        public void endElement(String qName) throws SAXException {
            try {
                // Pending text is flushed first so that it lands before the end tag.
                flushChars();
                write("</");
                write(qName);
                write(">");
            }
            catch (IOException e) {
                throw new SAXException(e);
            }
        }

        /**
         * Kept as <?target data?> with one space between target and data, even when data is empty.
         */
        public void processingInstruction(String target, String data) throws SAXException {
            try {
                flushChars();
                write("<?");
                write(target);
                write(" ");
                write(data);
                write("?>");
            }
            catch (IOException e) {
                throw new SAXException(e);
            }
        }

        public void endDocument() throws SAXException {
            try {
                // Writes any text still buffered after the last element.
                flushChars();
            }
            catch (IOException e) {
                throw new SAXException(e);
            }
        }

        /**
         * The buffer is cleared after writing so that the same text is not written twice.
         */
        private void flushChars() throws IOException {
            int len = buf.length();
            if (len > 0) {
                write(buf.toString());
                buf.setLength(0);
            }
        }

        // Writes the string as UTF-8 bytes, one char per byte
        private void write(String s) throws IOException {
            int length = s.length();
            for (int i = 0; i < length; i++) {
                char c = s.charAt(i);
                // Chars below 0x800 take one byte if they are ASCII and two otherwise. For
                // example, é (U+00E9) becomes 0xC3 0xA9.
                if ((c & 0xF800) == 0) {
                    if (c < 0x80) {
                        out.write(c);
                    }
                    else {
                        out.write(0xC0 | ((c >> 6) & 0x1F));
                        out.write(0x80 | (c & 0x3F));
                    }
                }
                else if ((c & 0xF800) == 0xD800 && ((c & 0x0400) == 0) && ((i + 1) < length)
                        && ((0xFC00 & s.charAt(i + 1)) == 0xDC00)) {
                    // A high surrogate followed by a low one is combined into a single code point
                    // and written as four bytes. For D83D DE00, 0x10000 + (0x3D << 10) + 0x200 =
                    // 0x1F600.
                    char c2 = s.charAt(i + 1);
                    // Skips the low surrogate, which has already been used.
                    i++;
                    int uc = 0x10000 + ((c & 0x03FF) << 10) + (c2 & 0x03FF);
                    out.write(0xF0 | ((uc >> 18) & 0x7));
                    out.write(0x80 | ((uc >> 12) & 0x3F));
                    out.write(0x80 | ((uc >> 6) & 0x3F));
                    out.write(0x80 | (uc & 0x3F));
                }
                else {
                    // Every other char, an unpaired surrogate included, is written as three bytes.
                    out.write(0xE0 | ((c >> 12) & 0x0F));
                    out.write(0x80 | ((c >> 6) & 0x3F));
                    out.write(0x80 | (c & 0x3F));
                }
            }
        }

        public String getResult() {
            // Call this only after parsing has finished, because endDocument is what flushes the
            // last buffered text.
            return out.toString();
        }
    } 

    /**
     * Обеспечивает пространство имен, необходимое ф-ии {@link XPath#evaluate(String, Object, javax.xml.namespace.QName)}.
     */
    class XmlNamespaceContext implements NamespaceContext {

        /**
         * p is the only bound prefix, and the XPath expressions in this class use it for each
         * XML-DSig element.
         */
        private final String PREFIX = "p";

        private final String NAMESPACE = "http://www.w3.org/2000/09/xmldsig#";

        /**
         * A list holding just PREFIX, kept so that getPrefixes can return an iterator.
         */
        private ArrayList<String> _list;
        public XmlNamespaceContext() {
            _list = new ArrayList<String>();
            _list.add(PREFIX);
        }

        public String getNamespaceURI(String prefix) {
            // Any prefix other than p resolves to null.
            if ( prefix.equals(PREFIX) ) return NAMESPACE;
            return null;
        }

        public String getPrefix(String namespace) {
            if ( namespace.equals(NAMESPACE) ) return PREFIX;
            return null;
        }

        /**
         * The same single-element iterator over p is returned whatever namespace is passed.
         */
        public Iterator getPrefixes(String namespace) {                
            return _list.iterator();
        }
    }

}
