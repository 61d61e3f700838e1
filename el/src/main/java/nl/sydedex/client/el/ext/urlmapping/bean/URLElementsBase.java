package nl.sydedex.client.el.ext.urlmapping.bean;

import nl.sydedex.client.api.ClientException;
import nl.sydedex.client.api.DocumentNotFoundException;
import nl.sydedex.client.api.service.WebdavService;
import nl.sydedex.client.el.ext.urlmapping.IncorrectURLElementsException;
import nl.sydedex.client.el.ext.urlmapping.URLParameters;

/**
 * Holds the elements and the rules that both kinds of elements share.
 */
public abstract class URLElementsBase implements URLElements {

	/** The url bases of the two contexts that HSTFilter serves. */
	private static final String[] URL_BASES = { "/preview", "/live" };

	/**
	 * The namespace of the "type" property that getDocumentType reads.
	 */
	private static final String TYPE_NAMESPACE = "http://sydedex.nl/cms/1.0";

	protected String urlBase;
	protected String folder;
	protected String document;
	protected String type;
	/**
	 * The request's own parameters. They are kept apart from urlParameters, which only hold what a
	 * mapper sets for the URL it builds.
	 */
	protected URLParameters requestParameters = new URLParameters();
	/** The parameters that a mapper set for the URL it builds. */
	private URLParameters urlParameters = new URLParameters();

	/**
	 * Clears the elements; the folder only when clearFolder is true.
	 */
	protected void reset(boolean clearFolder) {
		urlBase = null;
		document = null;
		type = null;
		// New objects, so parameters from an earlier init do not carry over into this one.
		requestParameters = new URLParameters();
		urlParameters = new URLParameters();
		if (clearFolder) {
			folder = null;
		}
	}

	/**
	 * The first path segment of the URI that is a url base, e.g. "/preview" for
	 * "/site/preview/news/a.html".
	 */
	protected String getUrlBaseFromRequestURI(String requestURI) throws IncorrectURLElementsException {
		// A leading slash gives an empty first segment, and "/" + "" matches no base. Only whole
		// segments match, so "/previewer" is not "/preview".
		String[] segments = requestURI.split("/");
		for (int i = 0; i < segments.length; i++) {
			for (int j = 0; j < URL_BASES.length; j++) {
				// The first matching segment in URI order wins: "/live/preview/a.html" gives
				// "/live".
				if (URL_BASES[j].equals("/" + segments[i])) {
					return URL_BASES[j];
				}
			}
		}
		throw new IncorrectURLElementsException("No url base in " + requestURI);
	}

	/**
	 * The document's h:type property; DocumentNotFoundException when the document or its type is
	 * missing.
	 */
	protected String getDocumentType(String document, WebdavService service) throws ClientException {
		// The document is resolved relative to the service's base path.
		String documentType = service.fetchMetadata(service.getBasePath().createRelativePath(document))
				.getProperty(TYPE_NAMESPACE, "type");
		if (documentType == null) {
			throw new DocumentNotFoundException("No type for " + document);
		}
		return documentType;
	}

	public String document() {
		return document;
	}

	public String folder() {
		return folder;
	}

	public String type() {
		return type;
	}

	public String getURLBase() {
		return urlBase;
	}

	public URLParameters getURLParameters() {
		return urlParameters;
	}

	public void setRequestParameter(String name, String value) {
		requestParameters.setRequestParameter(name, value);
		// Set in both, so the built URL carries the value and the request view sees it too.
		urlParameters.setRequestParameter(name, value);
	}
}
