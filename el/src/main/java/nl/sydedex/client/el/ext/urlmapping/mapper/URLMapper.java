/*
 * getURLElements turns a request, plus an optional overriding document path and folder, into
 * URLElements; isAsset tells binaries from pages; the URL builders take those elements with a
 * URLMapping and give the link, and getRequestURLExternalize decides between the external and the
 * relative form.
 */
package nl.sydedex.client.el.ext.urlmapping.mapper;

import javax.servlet.http.HttpServletRequest;

import nl.sydedex.client.api.ClientException;
import nl.sydedex.client.api.service.WebdavService;
import nl.sydedex.client.el.ext.urlmapping.IncorrectURLElementsException;
import nl.sydedex.client.el.ext.urlmapping.bean.URLElements;
import nl.sydedex.client.el.ext.urlmapping.bean.URLMapping;

/**
 * The Spring bean "URLMapper": parses requests into URL elements and builds URLs from them.
 */
public interface URLMapper {

	/**
	 * URLMapperBase creates a fresh elements instance on each call and lets that instance's init
	 * parse the request.
	 */
	public URLElements getURLElements(HttpServletRequest request, WebdavService service, String documentPath) throws ClientException, IncorrectURLElementsException;

	public URLElements getURLElements(HttpServletRequest request, WebdavService service, String documentPath, String folder) throws ClientException, IncorrectURLElementsException;

	public boolean isAsset(String documentPath);

	public boolean isAsset(HttpServletRequest request);

	/**
	 * The external URL when the request externalizes, the relative URL otherwise.
	 */
	public String getURL(HttpServletRequest request, URLElements elements, URLMapping mapping, boolean calledByReplacer);

	public String getExternalURL(HttpServletRequest request, URLElements elements, URLMapping mapping, boolean calledByReplacer);

	public String getRelativeURL(HttpServletRequest request, URLElements elements, URLMapping mapping, boolean calledByReplacer);

	/**
	 * In URLMapperBase the answer is the configured default; the request argument is not
	 * consulted.
	 */
	public boolean getRequestURLExternalize(HttpServletRequest request);
}
