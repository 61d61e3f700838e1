/*
 * Passes content through to the wrapped RawResponse unchanged, so DocumentELFacade can return
 * content of its own type; streaming to a SAX handler still propagates the wrapped response's
 * ClientException.
 */
package nl.sydedex.client.el.facade;

import java.io.InputStream;

import nl.sydedex.client.api.ClientException;
import nl.sydedex.client.api.content.RawResponse;

import org.xml.sax.ContentHandler;

/**
 * EL view of a RawResponse.
 */
public class RawResponseELFacade implements RawResponse {

    private final RawResponse rawResponse;

    public RawResponseELFacade(RawResponse rawResponse) {
        this.rawResponse = rawResponse;
    }

    public InputStream getResponseAsStream() {
        return rawResponse.getResponseAsStream();
    }

    public void streamResponseToSaxContentHandler(ContentHandler contentHandler) throws ClientException {
        rawResponse.streamResponseToSaxContentHandler(contentHandler);
    }
}
