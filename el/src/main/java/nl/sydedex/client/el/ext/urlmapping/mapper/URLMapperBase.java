package nl.sydedex.client.el.ext.urlmapping.mapper;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import nl.sydedex.client.api.ClientException;
import nl.sydedex.client.api.service.WebdavService;
import nl.sydedex.client.el.ext.urlmapping.IncorrectURLElementsException;
import nl.sydedex.client.el.ext.urlmapping.bean.URLElements;
import nl.sydedex.client.el.ext.urlmapping.bean.URLMapping;

/**
 * Configured in Spring with the class of the elements it creates, the context mappings per url
 * base (replacing context path plus url base), the host URI before external URLs and whether URLs
 * are external by default. Subclasses build the external URL.
 */
public abstract class URLMapperBase implements URLMapper {

	/**
	 * Must implement URLElements and have a public no-argument constructor, because
	 * createURLElements instantiates it by reflection.
	 */
	private Class elementsClass;
	private Map contextMappings;
	private String hostURI;
	private boolean externalize = false;

	public URLElements getURLElements(HttpServletRequest request, WebdavService service, String documentPath) throws ClientException, IncorrectURLElementsException {
		URLElements elements = createURLElements();
		elements.init(request, service, documentPath);
		return elements;
	}

	public URLElements getURLElements(HttpServletRequest request, WebdavService service, String documentPath, String folder) throws ClientException, IncorrectURLElementsException {
		URLElements elements = createURLElements();
		elements.init(request, service, documentPath, folder);
		return elements;
	}

	private URLElements createURLElements() {
		try {
			// Any reflection failure becomes an IllegalStateException that keeps the cause.
			return (URLElements) elementsClass.newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot create URL elements of " + elementsClass, e);
		}
	}

	public boolean isAsset(String documentPath) {
		// A substring test: "/binaries" anywhere in the path counts.
		return documentPath != null && documentPath.contains("/binaries");
	}

	public boolean isAsset(HttpServletRequest request) {
		return isAsset(request.getRequestURI());
	}

	/**
	 * The document with ".xml" turned into ".html" (an absolute URL as it is), else the folder,
	 * followed by the parameters set on the elements.
	 */
	protected String resolveURL(HttpServletRequest request, URLElements elements, URLMapping mapping) {
		String url;
		if (elements.document() != null && elements.document().length() > 0) {
			if (isExternalURL(elements.document())) {
				return elements.document();
			}
			// For example, "/news/a.xml" becomes "/news/a.html".
			url = elements.document().replace(".xml", ".html");
		} else {
			// With neither document nor folder, only the parameter string remains, such as "?a=1".
			url = elements.folder() == null ? "" : elements.folder();
		}
		return url + elements.getURLParameters().getRequestParameterString();
	}

	/**
	 * True for a URL with a scheme, such as http: or mailto:.
	 */
	protected boolean isExternalURL(String url) {
		// A letter, then letters, digits, "+", "." or "-", then a colon. A path starting with "/"
		// never matches.
		return url.matches("[a-zA-Z][a-zA-Z0-9+.-]*:.*");
	}

	protected String getContextMapping(String urlBase) {
		// Values must be Strings, or the cast throws ClassCastException.
		return contextMappings == null ? null : (String) contextMappings.get(urlBase);
	}

	protected String getHostURI() {
		return hostURI;
	}

	public String getURL(HttpServletRequest request, URLElements elements, URLMapping mapping, boolean calledByReplacer) {
		if (getRequestURLExternalize(request)) {
			return getExternalURL(request, elements, mapping, calledByReplacer);
		}
		return getRelativeURL(request, elements, mapping, calledByReplacer);
	}

	/**
	 * The external URL, written relative to the folder of the current request URI: for the request
	 * /preview/content/news/a.html, /preview/content/news/b.html gives b.html and
	 * /preview/binaries/x.png gives ../../binaries/x.png. A URL on another host stays as it is.
	 */
	public String getRelativeURL(HttpServletRequest request, URLElements elements, URLMapping mapping, boolean calledByReplacer) {
		String url = getExternalURL(request, elements, mapping, calledByReplacer);
		// Strips the configured host so that host-prefixed URLs become paths and can be made
		// relative.
		if (hostURI != null && url.startsWith(hostURI)) {
			url = url.substring(hostURI.length());
		}
		// Scheme URLs and paths that do not start with "/" cannot be made relative and are
		// returned unchanged.
		if (isExternalURL(url) || !url.startsWith("/")) {
			return url;
		}
		int queryIdx = url.indexOf('?');
		// The limit -1 keeps trailing empty segments, so "/a/b/" ends in "" and keeps its final
		// slash.
		String[] to = (queryIdx == -1 ? url : url.substring(0, queryIdx)).split("/", -1);
		String requestURI = request.getRequestURI();
		// The request's folder: "/preview/content/news/a.html" gives ["", "preview", "content",
		// "news"].
		String[] from = requestURI.substring(0, requestURI.lastIndexOf('/')).split("/", -1);
		int common = 0;
		// The last element of "to" is left out of the common prefix, so the file name is always
		// written.
		while (common < from.length && common < to.length - 1 && from[common].equals(to[common])) {
			common++;
		}
		StringBuilder relativeURL = new StringBuilder();
		for (int i = common; i < from.length; i++) {
			relativeURL.append("../");
		}
		for (int i = common; i < to.length; i++) {
			relativeURL.append(to[i]).append(i < to.length - 1 ? "/" : "");
		}
		// Reached when the target is the request's folder itself, e.g. "/preview/content/news/"
		// from a.html, which gives "./".
		if (relativeURL.length() == 0) {
			relativeURL.append("./");
		}
		return relativeURL + (queryIdx == -1 ? "" : url.substring(queryIdx));
	}

	/**
	 * Whether URLs for this request are external: the configured default.
	 */
	public boolean getRequestURLExternalize(HttpServletRequest request) {
		// Ignores the request. Subclasses can override this to decide per request.
		return externalize;
	}

	public void setElementsClass(Class elementsClass) {
		this.elementsClass = elementsClass;
	}

	public void setContextMappings(Map contextMappings) {
		this.contextMappings = contextMappings;
	}

	public void setHostURI(String hostURI) {
		this.hostURI = hostURI;
	}

	public void setExternalize(boolean externalize) {
		this.externalize = externalize;
	}
}
