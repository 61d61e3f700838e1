/*
 * Builds outward URLs for the request-parameter mapping. It first writes the element's document
 * into its "doc" parameter, then resolves and prefixes the URL with a context mapping, or with
 * host, context path and url base. It also tells asset requests apart by that same parameter.
 */
package nl.sydedex.client.el.ext.urlmapping.mapper.reqparam;

import javax.servlet.http.HttpServletRequest;

import nl.sydedex.client.el.ext.urlmapping.bean.URLElements;
import nl.sydedex.client.el.ext.urlmapping.bean.URLMapping;
import nl.sydedex.client.el.ext.urlmapping.mapper.URLMapperBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestParameterMapper extends URLMapperBase {

	Logger log = LoggerFactory.getLogger(RequestParameterMapper.class);

	public String getExternalURL(HttpServletRequest request, URLElements elements, URLMapping mapping, boolean calledByReplacer) {
		String docValue = (elements.document() == null) ? "/" : elements.document();
		// This writes into the caller's elements object. It must come before resolveURL so the
		// resolved URL can carry the document, and a null document is sent as "/".
		elements.setRequestParameter(RequestParameterElements.DOCUMENT_REQUEST_PARAMETER, docValue);
		
		String url = resolveURL(request, elements, mapping);
		if (isExternalURL(url)) {
			return url;
		}

		String urlBase;
		if (elements.getURLBase() != null) {
			urlBase = elements.getURLBase();
		} else {
			urlBase = "/";
		}

		String context = request.getContextPath();
		String contextMapping = getContextMapping(urlBase);
		if (contextMapping == null) {
			String hostURI = getHostURI();
			if (hostURI == null) {
				log.debug("Context mapping is context + urlBase: " + context+urlBase);
				contextMapping = context+urlBase;
			} else {
				log.debug("Context mapping is host + context + urlBase: " + hostURI+context+urlBase);
				contextMapping = hostURI+context+urlBase;				
			}
		} else {
			log.debug("Context mapping is: " + contextMapping);
		}

		String externalURL = contextMapping + url;
		log.debug("External URL: " + externalURL);

		return externalURL;
	}

	@Override
	public boolean isAsset(HttpServletRequest request) {
		String docName = request.getParameter(RequestParameterElements.DOCUMENT_REQUEST_PARAMETER);
		// True only when "doc" is present and contains "/binaries", as in
		// "/content/binaries/logo.png"; a request without the parameter is not an asset.
		return docName != null && docName.contains("/binaries");
	}
}
