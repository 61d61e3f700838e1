package nl.sydedex.client.el.context.impl;

import nl.sydedex.client.api.ClientException;
import nl.sydedex.client.api.content.DocumentPath;
import nl.sydedex.client.api.content.RawResponse;
import nl.sydedex.client.el.apiextension.ExtendedDocument;
import nl.sydedex.client.el.apiextension.ExtendedDocumentMetadata;
import nl.sydedex.client.el.apiextension.ExtendedDocumentPath;
import nl.sydedex.client.el.apiextension.impl.ExtendedDocumentPathWrapper;
import nl.sydedex.client.el.context.RepositoryBean;
import nl.sydedex.client.el.facade.DocumentELFacade;
import nl.sydedex.client.el.facade.DocumentMetadataELFacade;
import nl.sydedex.client.el.facade.RawResponseELFacade;

/**
 * @see nl.sydedex.client.el.context.RepositoryBean
 */
public abstract class AbstractRepositoryBean implements RepositoryBean
{
    /** The request document path */
    private ExtendedDocumentPath requestDocumentPath;
    
    /** The request document. When the requestDocumentPath changes, this will 
        be reset to null, and will be fetched when requested. */
    private ExtendedDocument requestDocument = null;
    
    /** The request document content */
    private RawResponse requestContent = null;

    /** The request document metadata. When the requestDocumentPath changes, this will 
        be reset to null, and will be fetched when requested. */
    private ExtendedDocumentMetadata requestMetadata = null;
    
    /**
     * Only the path is stored here; the document, content and metadata are fetched later, by the
     * first getter that needs them.
     */
    protected AbstractRepositoryBean(DocumentPath requestDocumentPath)
        throws ClientException
    {
        this.requestDocumentPath = new ExtendedDocumentPathWrapper(requestDocumentPath);
    }
    
    /**
     * Resets the requestDocument, requestContent and requestMetadata instances, so they can be lazy-fetched.
     */
    protected void reset() {
		requestDocument = null;
		requestContent = null;
		requestMetadata = null;
    }
    
	public ExtendedDocumentPath getRequestDocumentPath() {
		return requestDocumentPath;
	}
	
	/**
	 * The cached values belong to the old path, so reset() must follow the assignment. Without it
	 * the getters would keep returning the previous document's data.
	 */
	public void setRequestDocumentPath(ExtendedDocumentPath newDocumentPath) {
		this.requestDocumentPath = newDocumentPath;
		this.reset();
	}

    
	/**
	 * The document is fetched at most once per path. If fetchDocument throws, nothing is cached,
	 * so the next call tries again.
	 */
	public ExtendedDocument getRequestDocument() throws ClientException {
		if (requestDocument == null) {
			requestDocument = new DocumentELFacade(fetchDocument(requestDocumentPath));
		}
		return requestDocument;
	}
	
    /**
     * Content comes from an already-loaded document when there is one. Calling
     * getRequestDocument() first therefore saves a request here. This method never fills
     * requestDocument itself.
     */
    public RawResponse getRequestContent() throws ClientException {
    	if (requestContent == null) {
    		// If we already fetched the document, we will reuse the document content
    		// to prevent extra request for the content
    		if (requestDocument != null) {
    			requestContent = new RawResponseELFacade(requestDocument.getContent());	
    		}
    		else {
    			requestContent = new RawResponseELFacade(fetchContent(requestDocumentPath));
    		}
    	}
        return requestContent;    	
    }
    
	/**
	 * Like getRequestContent(), this reuses a loaded document's metadata instead of making a
	 * separate fetch.
	 */
	public ExtendedDocumentMetadata getRequestMetadata() throws ClientException {
		if (requestMetadata == null) {
    		// If we already fetched the document, we will reuse the document metadata
    		// to prevent extra request for the metadata
			if (requestDocument != null) {	
				requestMetadata = new DocumentMetadataELFacade(requestDocument.getExtendedMetadata());
			}
			else {
				requestMetadata = new DocumentMetadataELFacade(fetchMetadata(requestDocumentPath));
			}
		}
		return requestMetadata;
	}
        
    
}
