package nl.sydedex.client.el.context;

import java.io.InputStream;

import nl.sydedex.client.api.ClientException;
import nl.sydedex.client.api.content.DocumentPath;
import nl.sydedex.client.api.content.Property;
import nl.sydedex.client.api.content.RawResponse;
import nl.sydedex.client.el.apiextension.ExtendedDocument;
import nl.sydedex.client.el.apiextension.ExtendedDocumentCollection;
import nl.sydedex.client.el.apiextension.ExtendedDocumentMetadata;
import nl.sydedex.client.el.apiextension.ExtendedDocumentPath;
import nl.sydedex.client.el.apiextension.ExtendedFacetCollection;

/**
 * Represents the current repository being browsed. This is a request-scoped bean
 * which can be used from within RepoDox pages to get access to site content.
 * 
 */
public interface RepositoryBean 
{
	/**
	 * @see nl.sydedex.client.api.service.WebdavService#getBasePath()
	 */
	public DocumentPath getBasePath();
	
	/**
	 * @see nl.sydedex.client.api.service.WebdavService#fetchDocument(DocumentPath)
	 */
	public ExtendedDocument fetchDocument(DocumentPath documentPath) throws ClientException;

    /**
     * @see nl.sydedex.client.api.service.WebdavService#fetchContent(DocumentPath)
     */
    public RawResponse fetchContent(DocumentPath documentPath) throws ClientException;
	
	/**
	 * @see nl.sydedex.client.api.service.WebdavService#fetchMetadata(DocumentPath)
	 */
	public ExtendedDocumentMetadata fetchMetadata(DocumentPath documentPath) throws ClientException;
	
	/**
	 * @see nl.sydedex.client.api.service.WebdavService#fetchCollection(DocumentPath, InputStream, boolean)
	 */
	public ExtendedDocumentCollection fetchCollection(DocumentPath documentPath, InputStream searchXML, boolean recurse) throws ClientException;
    
    /**
     * See {@link #fetchCollection(DocumentPath, InputStream, boolean)}
     */
    public ExtendedDocumentCollection fetchCollection(DocumentPath documentPath, String searchXML, boolean recurse) throws ClientException;
	
	/**
	 * @see nl.sydedex.client.api.service.WebdavService#fetchFacets(DocumentPath, InputStream)
	 */
	public ExtendedFacetCollection fetchFacets(DocumentPath documentPath, String searchXML) throws ClientException;
	
	/**
	 * See {@link #fetchFacets(DocumentPath, String)}
	 */
	public ExtendedFacetCollection fetchFacets(DocumentPath documentPath, InputStream searchXML) throws ClientException;
	
	/**
	 * Sets the given properties on the document at the given path.
	 */
	public int setDocumentProperties(DocumentPath documentPath, Property[] properties) throws ClientException;
	
	/**
	 * Removes the given properties from the document at the given path.
	 */
	public int removeDocumentProperties(DocumentPath documentPath, Property[] properties) throws ClientException;
	
	/**
	 * @see nl.sydedex.client.api.service.WebdavService#fetchProperties(DocumentPath)
	 */
	public RawResponse fetchProperties(DocumentPath documentPath) throws ClientException;

    /**
     * @see nl.sydedex.client.api.service.WebdavService#fetchProperty(DocumentPath, String)
     */
    public String fetchProperty(DocumentPath documentPath, String name) throws ClientException;
    
    /**
     * Gets the repository path that led to this page. All repository paths have
     * a URL which was used to find them.
     * 
     * The url is used, together with the Document Path to Url Mapping configured
     * in Repodox, to find a physical page.
     */
    public ExtendedDocumentPath getRequestDocumentPath() throws ClientException;
    
    /**
     * Sets the document path, causing {@link #getRequestDocument()}, 
     * {@link #getRequestContent()} and {@link #getRequestMetadata()} to fetch
     * information from the new document path.
     */
    public void setRequestDocumentPath(ExtendedDocumentPath newDocumentPath);
    
    /**
     * 
     * Gets the repository resource which was used to locate the page.
     * 
     * This is the Document Path which the expression __HIPPO_DOCUMENT_PATH 
     * evaluates to. It is not the document that is currently being rendered
     * using data reference objects.
     * 
     * This property is lazy fetched.
     * 
     * @see #getRequestDocumentPath() 
     * 
     */
    public ExtendedDocument getRequestDocument() throws ClientException;
        
    /**
     * Gets the resource content found in the repository. This method is lazy
     * fetched.
     * 
     * @see #getRequestDocumentPath() 
     */
    public RawResponse getRequestContent() throws ClientException;
        
    /**
     * Gets the repository resource metadata which was used to locate the page.
     * 
     * This is the Document Path's metadata which the expression 
     * __HIPPO_DOCUMENT_PATH evaluates to. It is not the document's metadata that
     * is currently being rendered using data reference objects.
     * 
     * This information is equivalent to {@link #getRequestDocument()}. However,
     * metadata is fetched, whereas the document information is retrieved simply
     * "because it has to be there".
     * 
     * @see #getRequestDocumentPath() 
     */
    public ExtendedDocumentMetadata getRequestMetadata() throws ClientException;
}
