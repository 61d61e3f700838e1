/*
 * Resolves a page request to a document path and an internal dispatch URL. The constructor asks
 * the URL mapper for the servlet context for the request's URL elements and, when they name a
 * document, makes a path under the WebDAV service's base path. The mapping rule for those elements
 * later chooses the dispatch target. getExternalURI works the other way, turning a document path
 * back into a public URL through the same mapper and the request held here.
 */
package nl.sydedex.client.el.ext.urlmapping;

import javax.servlet.http.HttpServletRequest;

import nl.sydedex.client.api.ClientException;
import nl.sydedex.client.api.content.DocumentPath;
import nl.sydedex.client.api.service.WebdavService;
import nl.sydedex.client.el.ext.urlmapping.bean.URLElements;
import nl.sydedex.client.el.ext.urlmapping.bean.URLMapping;
import nl.sydedex.client.el.ext.urlmapping.bean.URLMappingRule;
import nl.sydedex.client.el.ext.urlmapping.mapper.URLMapper;
import nl.sydedex.client.el.ext.urlmapping.mapper.URLMapperFactory;
import nl.sydedex.client.webdav.WebdavConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestURLDocumentMatchImpl implements RequestURLMatchWrapper{

	/** Logger */
	Logger log = LoggerFactory.getLogger(RequestURLDocumentMatchImpl.class);
	
	private Object repositoryConfig=null;
	private URLMapping mapping;
	private URLElements urlElements;
	private DocumentPath documentPath;
	private HttpServletRequest request;
	private WebdavService webdavService;
	private WebdavService binariesWebdavService;
	
	public RequestURLDocumentMatchImpl(HttpServletRequest req,WebdavConfig wdConfig,WebdavService webdavService, WebdavService binariesWebdavService,URLMapping mapping) {
		
		this.request=req;
		this.webdavService=webdavService;
		this.binariesWebdavService=binariesWebdavService;
		// Both exceptions are only logged, so the object is still built. Repository config and
		// mapping then stay null along with any path not yet set, and getInternalDispatchURL
		// returns "/".
		try {
			urlElements = URLMapperFactory.getMapper(req.getSession().getServletContext()).getURLElements(req, webdavService, null);
			log.info("urlElements.documents="+urlElements.document());
			log.info("urlElements.folder="+urlElements.folder());
			log.info("urlElements.type="+urlElements.type());

			// A missing or empty document element leaves documentPath null.
			if(urlElements.document()!=null && urlElements.document().length()>0){
				this.documentPath = webdavService.getBasePath().createRelativePath(urlElements.document());
			}
			if(documentPath!=null)log.debug("fullPath=" +this.documentPath.getFullPath());
			this.repositoryConfig=wdConfig;	
			this.mapping = mapping;
		} catch (ClientException e) {
			log.info("Document or collection not found: {}", e.getMessage());
			log.debug("ClientException: ", e);
		} catch (IncorrectURLElementsException e) {
			log.error("Cannot parse URI for match: {}", e.getMessage());
			log.debug("IncorrectURLElementsException: ", e);
		}
		
	}

	public DocumentPath getRequestDocumentPath(){
		log.info("getRequestDocumentPath()");
		return documentPath;
	}

	public String getInternalDispatchURL() {
		log.info("getInternalDispatchURL()");
		// With no mapping, or no rule for these elements, the request is dispatched to "/".
		if(mapping!=null){
			URLMappingRule rule = mapping.getMappingRule(urlElements);
			if(rule!=null){
				log.debug("mapping found "+rule);
				return rule.getMapping();
			}
		}		
		return "/";
	}

	public Object getRepositoryConfig() {
		log.debug("getRepositoryConfig()");
		return repositoryConfig;
	}

	public String getExternalURI(DocumentPath documentPath) {
		log.info("getExternalURI() > fullPath="+documentPath.getFullPath());
		//get the external real URL
		String ret="";
		URLMapper mapper = URLMapperFactory.getMapper(request.getSession().getServletContext());
		// Looks up elements for the given document's relative path. If that lookup fails, the URL
		// is built from the elements this request had at construction, so the result falls back to
		// the current request's URL.
		try {
			URLElements el = mapper.getURLElements(request,webdavService, documentPath.getRelativePath());
			ret=mapper.getURL(request, el, mapping, false);
		} catch (ClientException e) {
			log.error("ClientException: {} ",e.getMessage());
			log.debug("ClientException: ",e);
			ret=mapper.getURL(request, urlElements, mapping, false);
		} catch (IncorrectURLElementsException e) {
			log.info("Document or collection not found: {}", e.getMessage());
			log.debug("IncorrectURLElementsException: ", e);
			ret=mapper.getURL(request, urlElements, mapping, false);
		}
		return ret;
	}
	

	public String getReversedExternalURI(String internalURL){
		log.info("getReversedExternalURI()" + internalURL);
		return null;
	}

	public WebdavService getWebdavService() {
		return webdavService;
	}

	public WebdavService getBinariesWebdavService() {
		return binariesWebdavService;
	}
	
	/**
	 * Only getExternalURI reads the new request; elements computed in the constructor are not
	 * recomputed.
	 */
	public void setWrappedRequest(HttpServletRequest request){
		this.request=request;
	}

}
