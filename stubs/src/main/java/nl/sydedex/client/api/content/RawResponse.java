/* Stand-in for the repository client library and its server: see stubs/ in the README. */
package nl.sydedex.client.api.content;

import java.io.InputStream;

import nl.sydedex.client.api.ClientException;

import org.xml.sax.ContentHandler;

/**
 * The bytes of a response.
 */
public interface RawResponse {

    InputStream getResponseAsStream();

    /**
     * Parses the bytes as XML into the handler.
     */
    void streamResponseToSaxContentHandler(ContentHandler contentHandler) throws ClientException;
}
