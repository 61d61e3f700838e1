package nl.sydedex.client.el.html;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

import nl.sydedex.client.api.content.Document;
import nl.sydedex.client.api.content.DocumentMetadata;
import nl.sydedex.client.api.content.DocumentPath;
import nl.sydedex.client.api.content.RawResponse;
import nl.sydedex.client.el.html.impl.SimpleHTMLPartExtractor;

import org.junit.Test;
import org.xml.sax.ContentHandler;

public class SimpleHTMLPartExtractorTest {

    /**
     * Only getContent is read by the extractor here. A null xml yields null content, so the
     * no-content case can be tested.
     */
    private static Document document(final String xml, final String encoding) {
        return new Document() {
            public DocumentPath getPath() {
                return null;
            }

            public RawResponse getContent() {
                return xml == null ? null : new RawResponse() {
                    public InputStream getResponseAsStream() {
                        return new ByteArrayInputStream(xml.getBytes(Charset.forName(encoding)));
                    }

                    // Left empty, so only the byte stream above feeds the extractor in these
                    // tests.
                    public void streamResponseToSaxContentHandler(ContentHandler contentHandler) {
                    }
                };
            }

            public DocumentMetadata getMetadata() {
                return null;
            }
        };
    }

    private static String part(String xml, String part) {
        return new SimpleHTMLPartExtractor().extractHTMLPart(document(xml, "UTF-8"), part, "UTF-8").toString();
    }

    @Test
    public void takesTheInnerMarkupOfTheFirstElementOfThePartsName() {
        // The name must match exactly ("bodytext" is skipped), and only the first "body" counts.
        // Its inner markup is kept whole, nested same-named tags included, while its own
        // attributes are dropped.
        assertEquals("<div><body>x</body></div> é", part("<doc><bodytext>no</bodytext><body class=\"a\"><div><body>x</body></div> é</body><body>2</body></doc>", "body"));
        // An empty element, an absent part and a null content all give an empty string, not null.
        assertEquals("", part("<doc><title/><body>b</body></doc>", "title"));
        assertEquals("", part("<doc><body>b</body></doc>", "introduction"));
        assertEquals("", part(null, "body"));
        // The bytes are ISO-8859-1, so "é" only survives if the given encoding is used to decode
        // them.
        assertEquals("é", new SimpleHTMLPartExtractor().extractHTMLPart(document("<t>é</t>", "ISO-8859-1"), "t", "ISO-8859-1").toString());
    }
}
