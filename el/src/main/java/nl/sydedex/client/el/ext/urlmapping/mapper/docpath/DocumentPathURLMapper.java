/*
 * Builds the outward URL for a document-path mapping. The mapping's resolved URL is returned
 * unchanged when it is already external. Otherwise it gets a prefix: the context mapping for the
 * element's url base if one exists, or else context path plus url base, led by the host URI when
 * one is set.
 */
package nl.sydedex.client.el.ext.urlmapping.mapper.docpath;

import javax.servlet.http.HttpServletRequest;

import nl.sydedex.client.el.ext.urlmapping.bean.URLElements;
import nl.sydedex.client.el.ext.urlmapping.bean.URLMapping;
import nl.sydedex.client.el.ext.urlmapping.mapper.URLMapperBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentPathURLMapper extends URLMapperBase {

	Logger log = LoggerFactory.getLogger(DocumentPathURLMapper.class);

	public String getExternalURL(HttpServletRequest request, URLElements elements, URLMapping mapping, boolean calledByReplacer) {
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
		// A context mapping found for this url base stands in for both the context path and the
		// url base; the prefix is built below only when none exists.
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

		// For example, context "/site", url base "/en/", no context mapping, no host URI and url
		// "news.html" give "/site/en/news.html".
		String externalURL = contextMapping + url;
		log.debug("External URL: " + externalURL);

		return externalURL;
	}

}
