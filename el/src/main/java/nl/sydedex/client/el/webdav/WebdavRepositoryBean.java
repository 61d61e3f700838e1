/*
 * Serves repository reads and property updates by forwarding each call to the one WebdavService
 * given at construction. Document, metadata, collection and facet results are wrapped in the
 * Extended wrapper types. Null collections and facets are passed on as null, and raw content and
 * PROPFIND responses are returned as the service gives them. fetchProperty runs a PROPFIND and
 * scans the response with a SAX handler that collects the text of elements whose qualified name
 * equals the requested property.
 */
package nl.sydedex.client.el.webdav;

import java.io.InputStream;

import nl.sydedex.client.api.ClientException;
import nl.sydedex.client.api.content.DocumentCollection;
import nl.sydedex.client.api.content.DocumentPath;
import nl.sydedex.client.api.content.FacetCollection;
import nl.sydedex.client.api.content.Property;
import nl.sydedex.client.api.content.RawResponse;
import nl.sydedex.client.api.service.WebdavService;
import nl.sydedex.client.el.apiextension.ExtendedDocument;
import nl.sydedex.client.el.apiextension.ExtendedDocumentCollection;
import nl.sydedex.client.el.apiextension.ExtendedDocumentMetadata;
import nl.sydedex.client.el.apiextension.ExtendedFacetCollection;
import nl.sydedex.client.el.apiextension.impl.ExtendedDocumentCollectionWrapper;
import nl.sydedex.client.el.apiextension.impl.ExtendedDocumentMetadataWrapper;
import nl.sydedex.client.el.apiextension.impl.ExtendedDocumentWrapper;
import nl.sydedex.client.el.apiextension.impl.ExtendedFacetCollectionWrapper;
import nl.sydedex.client.el.context.impl.AbstractRepositoryBean;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/*
 * Default implementation for RepositoryBean using a WebdavService for all requests.
 */
public class WebdavRepositoryBean extends AbstractRepositoryBean {

    /**
     * The WebdavService instance, provided at construction time.
     */
    private WebdavService webdavService;

    /**
     * Constructor
     * @param requestDocumentPath is passed on to AbstractRepositoryBean
     * @param webdavService WebdavService instance to use for all repository requests
     * @throws ClientException
     */
    public WebdavRepositoryBean(DocumentPath requestDocumentPath, WebdavService webdavService) throws ClientException {
        super(requestDocumentPath);
        this.webdavService = webdavService;
    }

    /**
     * Comes from the service, not from the request document path given to the superclass.
     */
    public DocumentPath getBasePath() {
        return webdavService.getBasePath();
    }

    public ExtendedDocument fetchDocument(DocumentPath docPath) throws ClientException {
        // Wrapped without a null check, unlike the collection and facet fetches below.
        return new ExtendedDocumentWrapper(webdavService.fetchDocument(docPath));
    }

    /**
     * Returned unwrapped so that callers can stream the raw body, as the binaries servlet does
     * with request content.
     */
    public RawResponse fetchContent(DocumentPath docPath) throws ClientException {
        return webdavService.fetchContent(docPath);
    }

    public ExtendedDocumentMetadata fetchMetadata(DocumentPath docPath) throws ClientException {
        return new ExtendedDocumentMetadataWrapper(webdavService.fetchMetadata(docPath));
    }

    /*
     * This implementation of AbstractRepositoryBean.fetchCollection wraps the existing
     * WebdavService.fetchCollection method, making it part of the internal API.
     */
    public ExtendedDocumentCollection fetchCollection(DocumentPath targetPath,
                                                      InputStream dasl,
                                                      boolean includeContent) throws ClientException {
        DocumentCollection documentCollection = webdavService.fetchCollection(targetPath, dasl, includeContent);
        // A null collection from the service stays null rather than becoming an empty wrapper.
        return (documentCollection == null
                ? null
                : new ExtendedDocumentCollectionWrapper(documentCollection));
    }

    /*
     * This implementation of AbstractRepositoryBean.fetchCollection wraps the existing
     * WebdavService.fetchCollection method, making it part of the internal API.
     */
    public ExtendedDocumentCollection fetchCollection(DocumentPath targetPath,
                                                      String dasl,
                                                      boolean includeContent) throws ClientException {
        // Same as the InputStream variant, with the DASL search query given as a string.
        DocumentCollection documentCollection = webdavService.fetchCollection(targetPath, dasl, includeContent);
        return (documentCollection == null
                ? null
                : new ExtendedDocumentCollectionWrapper(documentCollection));
    }

    /*
     * This default implementation of fetchFacets wraps the WebdavService.fetchFacets method for insertion in
     * the internal API.
     */
    public ExtendedFacetCollection fetchFacets(DocumentPath targetPath, String dasl)
            throws ClientException {
        // Null facets pass through as null, as with collections.
        FacetCollection facetsCollection = webdavService.fetchFacets(targetPath, dasl);
        return (facetsCollection == null
                ? null
                : new ExtendedFacetCollectionWrapper(facetsCollection));
    }

    /*
     * This default implementation of fetchFacets wraps the WebdavService.fetchFacets method for
     * insertion in the internal API.
     */
    public ExtendedFacetCollection fetchFacets(DocumentPath targetPath, InputStream dasl)
            throws ClientException {
        FacetCollection facetsCollection = webdavService.fetchFacets(targetPath, dasl);
        return (facetsCollection == null
                ? null
                : new ExtendedFacetCollectionWrapper(facetsCollection));
    }

    public int removeDocumentProperties(DocumentPath targetPath, Property[] propertiesToRemove)
            throws ClientException {
        // Null stands for no properties to set, so this call only removes; the service's int
        // result is returned unchanged.
        return webdavService.executePropPatch(targetPath, propertiesToRemove, null);
    }

    public int setDocumentProperties(DocumentPath targetPath, Property[] propertiesToSet)
            throws ClientException {
        // Mirror of the call above: null removals, so only the given properties are set.
        return webdavService.executePropPatch(targetPath, null, propertiesToSet);
    }

    public RawResponse fetchProperties(DocumentPath docPath) throws ClientException {
        return webdavService.executePropfind(docPath);
    }

    public String fetchProperty(DocumentPath docPath, String property) throws ClientException {
        // Example: for property d:title, a response holding <d:title> Home </d:title> yields "
        // Home " from the handler and Home after the trim.
        RawResponse rawResponse = fetchProperties(docPath);
        DocumentRawResponsePropertyHandler handler = new DocumentRawResponsePropertyHandler(property);
        rawResponse.streamResponseToSaxContentHandler(handler);
        // Text from every matching element is joined before trimming; with no match the result is
        // an empty string, not null.
        return handler.getValue().trim();
    }

    /**
     * Parses a dav:resultset to find the value of a property.
     */
    private static class DocumentRawResponsePropertyHandler extends DefaultHandler {

        /**
         * True while the parser is inside an element whose name equals tagName; text is collected
         * only then.
         */
        private boolean readingValue = false;
        private String tagName;
        /**
         * Text accumulates across calls because SAX may deliver one text node in several chunks.
         */
        private StringBuffer value = new StringBuffer();

        public DocumentRawResponsePropertyHandler(String tagName) {
            this.tagName = tagName;
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            if (readingValue) {
                value.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            readingValue = qName.equals(tagName);
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts)
                throws SAXException {
            // Compares qName, so the property name must include any namespace prefix exactly as it
            // appears in the response.
            readingValue = qName.equals(tagName);
        }

        public String getValue() {
            return value.toString();
        }
    }

}
