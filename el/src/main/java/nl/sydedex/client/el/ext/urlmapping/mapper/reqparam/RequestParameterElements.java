/*
 * Fills URL elements from a request whose document is named by the "doc" query parameter instead
 * of by the URI path. The url base comes from the whole request URI and the folder from the URI up
 * to its last slash. The caller may overrule the document and the folder. When a service is
 * supplied, the document's type is then looked up in the repository.
 */
package nl.sydedex.client.el.ext.urlmapping.mapper.reqparam;

import javax.servlet.http.HttpServletRequest;

import nl.sydedex.client.api.ClientException;
import nl.sydedex.client.api.DocumentNotFoundException;
import nl.sydedex.client.api.service.WebdavService;
import nl.sydedex.client.el.ext.urlmapping.IncorrectURLElementsException;
import nl.sydedex.client.el.ext.urlmapping.URLParameters;
import nl.sydedex.client.el.ext.urlmapping.bean.URLElementsBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestParameterElements extends URLElementsBase {

	Logger log = LoggerFactory.getLogger(RequestParameterElements.class);
	public static final String DOCUMENT_REQUEST_PARAMETER = "doc";

	@Override
	public void init (final HttpServletRequest request, WebdavService service, String documentPath) throws ClientException, IncorrectURLElementsException {
		// Passing a null folder makes the folder come from the request URI.
		init(request, service, documentPath, null);
	}

	@Override
	public void init (HttpServletRequest request, WebdavService service, String documentPath, String folder) throws ClientException, IncorrectURLElementsException {
		log.debug("documentPath={}", documentPath);
		reset(true);

		String requestURI = request.getRequestURI();
		log.debug("requestURI={}", requestURI);
		// The url base has no fallback here: an IncorrectURLElementsException from this call ends
		// init and reaches the caller.
		urlBase = getUrlBaseFromRequestURI(requestURI);
		log.debug("urlBase={}", urlBase);

		requestParameters = new URLParameters(request.getParameterMap());

		if (documentPath == null) {
			// document is derived from the request parameter: 		
			document = request.getParameter(DOCUMENT_REQUEST_PARAMETER);
		} else {
			// overrule the document derived from the request parameter: 		
			document = documentPath;
		}
		log.debug("document={}", document);

		// For "/site/app/page.jsp" the last slash is at index 9, so the derived folder is
		// "/site/app", with no trailing slash.
		int lastSlash = requestURI.lastIndexOf('/');
		if (folder == null) { 		
			// folder is derived from the request uri: 
			this.folder = requestURI.substring(0, lastSlash);
		} else {
			// overrule the folder derived from the request uri: 		
			this.folder = folder;
		}
		log.debug("folder={}", folder);

		if (service != null && document != null) {
			// get the document type from the document: 
			try {
				type = getDocumentType(document, service);
			} catch (DocumentNotFoundException e) {
				// A missing document is only logged, so init still completes; other
				// ClientExceptions from the lookup reach the caller.
				log.info("Document type not found, falling through to match to a jsp page: " + document);
			}
			log.debug("type={}", type);
		}
	}

}
