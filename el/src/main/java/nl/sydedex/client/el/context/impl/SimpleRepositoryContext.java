/*
 * Bundles the per-request objects a page needs: the servlet request and response, the repository
 * bean, a prefix-to-namespace map, the URL match, the HTML part extractor, the path replacer and
 * the content character encoding. All are fixed at construction and handed out as they are. Two
 * methods combine them: one turns a document path into an encoded external URL, the other extracts
 * a named HTML part and rewrites the document paths in it.
 */
package nl.sydedex.client.el.context.impl;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.sydedex.client.api.content.Document;
import nl.sydedex.client.api.content.DocumentPath;
import nl.sydedex.client.el.context.RepositoryBean;
import nl.sydedex.client.el.context.RepositoryContext;
import nl.sydedex.client.el.filter.RequestURLMatch;
import nl.sydedex.client.el.html.DocumentPathsReplacer;
import nl.sydedex.client.el.html.HTMLPart;
import nl.sydedex.client.el.html.HTMLPartExtractor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see nl.sydedex.client.el.context.RepositoryContext
 */
public class SimpleRepositoryContext implements RepositoryContext
{
    private final Logger log = LoggerFactory.getLogger(SimpleRepositoryContext.class);
    
    private HttpServletRequest httpServletRequest;
    private HttpServletResponse httpServletResponse;
    private RepositoryBean repositoryBean;
    /**
     * Raw map whose values are cast to String on lookup, so a non-String value fails there with a
     * ClassCastException.
     */
    private Map namespaceUriForPrefixMap;
    private RequestURLMatch requestURLMatch;
    private HTMLPartExtractor htmlPartExtractor;
    private DocumentPathsReplacer documentPathsReplacer;
    private String repositoryContentCharacterEncoding;
    
	/**
	 * Stores each reference as given with no null checks, so a null argument only fails once the
	 * method that uses it is called.
	 */
	public SimpleRepositoryContext(HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse,
			RepositoryBean repositoryBean,
			Map namespaceUriForPrefixMap,
			RequestURLMatch requestURLMatch,
            HTMLPartExtractor htmlPartExtractor,
			DocumentPathsReplacer documentPathsReplacer,
			String repositoryContentCharacterEncoding)
	{
		this.httpServletRequest = httpServletRequest;
		this.httpServletResponse = httpServletResponse;
		this.repositoryBean = repositoryBean;
		this.namespaceUriForPrefixMap = namespaceUriForPrefixMap;
		this.requestURLMatch = requestURLMatch;
        this.htmlPartExtractor = htmlPartExtractor;
		this.documentPathsReplacer = documentPathsReplacer;
		this.repositoryContentCharacterEncoding = repositoryContentCharacterEncoding;
		
	}
	
	public RepositoryBean getRepositoryBean() {
		return this.repositoryBean;
	}
	
	public String getNamespaceUriForPrefix(String prefix) {
		return (String) namespaceUriForPrefixMap.get(prefix);
	}
	
	public String getExternalURL(DocumentPath documentPath)
	{
		String externalURI = requestURLMatch.getExternalURI(documentPath);
		log.debug("Deprecated method to retrieve url for document path: " + documentPath + "(" + externalURI + ")");
		// The URI from the URL match goes through the response's encodeURL, which may add a
		// session id when the client does not use cookies.
		return this.httpServletResponse.encodeURL(externalURI);
	}
	
	public String getContentPartAsHTML(Document document, String part)
	{
        HTMLPart htmlPart = htmlPartExtractor.extractHTMLPart(document, 
        		part, this.repositoryContentCharacterEncoding);
        // Runs on the extracted part, so it must follow extraction; the replacer returns a new
        // part, so the result is reassigned.
        htmlPart = documentPathsReplacer.replaceDocumentPaths(htmlPart);
        return htmlPart.toString();
	}

	public HTMLPartExtractor getHTMLPartExtractor() {
		return this.htmlPartExtractor;
	}

	public DocumentPathsReplacer getDocumentPathsReplacer() {
		return this.documentPathsReplacer;
	}

	public String getRepositoryContentCharacterEncoding() {
		return this.repositoryContentCharacterEncoding;
	}
}
