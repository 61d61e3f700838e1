package nl.sydedex.client.el.ext.urlmapping.mapper.docpath;

import javax.servlet.http.HttpServletRequest;

import nl.sydedex.client.api.ClientException;
import nl.sydedex.client.api.DocumentNotFoundException;
import nl.sydedex.client.api.service.WebdavService;
import nl.sydedex.client.el.ext.urlmapping.IncorrectURLElementsException;
import nl.sydedex.client.el.ext.urlmapping.URLParameters;
import nl.sydedex.client.el.ext.urlmapping.bean.URLElementsBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the URL elements for a document addressed by its path in the request URI, or by an
 * explicit path that overrides it.
 */
public class DocumentPathURLElements extends URLElementsBase {
	
	Logger log = LoggerFactory.getLogger(DocumentPathURLElements.class);

	@Override
	public void init (HttpServletRequest request, WebdavService service, String documentPath) throws ClientException, IncorrectURLElementsException {
		// Passes the folder field as it stands, so the folder held before this call survives the
		// reset in the four-argument init.
		init(request, service, documentPath, folder);
	}

	@Override
	public void init (HttpServletRequest request, WebdavService service, String documentPath, String folder) throws ClientException, IncorrectURLElementsException {
		log.debug("documentPath={}", documentPath);
		reset(true);
		this.folder = folder;
		requestParameters = new URLParameters(request.getParameterMap());

		String requestURI = request.getRequestURI();
		log.debug("requestURI={}", requestURI);
		try {
			// A URI without a recognisable url base after the context path is accepted here; the
			// base then counts as empty.
			urlBase = getUrlBaseFromRequestURI(requestURI.substring(request.getContextPath().length()));
		} catch (IncorrectURLElementsException iuee) {
			// no correct url base can be found in the request URI, this is no problem here...
			log.debug("No correct url base found");
			urlBase = "";
		}		
		log.debug("urlBase={}", urlBase);

		// The first url base after the context path; an empty base leaves the path after it.
		int idxUrlBaseInURI = requestURI.indexOf(urlBase, request.getContextPath().length());

		if (documentPath == null) {
			// With a folder given and no document path, the document is not set here.
			if (folder == null) {
				// document path is derived from the request URI: 		
				String documentURISubstring = requestURI.substring(idxUrlBaseInURI + urlBase.length());
				document = documentURISubstring.replace(".html", ".xml");
			}
		} else {
			// overrule the document path derived from the request uri: 		
			document = documentPath;
		}

		log.debug("document={}", document);

		// A missing document leaves the type unset and is only logged, so matching can fall
		// through to a jsp page.
		if (service != null && document != null) {
			// get the document type from the document: 
			try {
				type = getDocumentType(document, service);
			} catch (DocumentNotFoundException e) {
				log.info("Document type not found, falling through to match to a jsp page: " + document);
			}
			log.debug("type={}", type);
		}
	}

}
