package nl.sydedex.client.el.ext.urlmapping.bean;

import javax.servlet.http.HttpServletRequest;

import nl.sydedex.client.api.ClientException;
import nl.sydedex.client.api.service.WebdavService;
import nl.sydedex.client.el.ext.urlmapping.IncorrectURLElementsException;
import nl.sydedex.client.el.ext.urlmapping.URLParameters;

/**
 * The parts of a page URL: url base, folder, document, the document's type and the request
 * parameters. A mapper parses a request into them and builds URLs back from them.
 */
public interface URLElements {

	/**
	 * Parses the request; a non-null documentPath overrules the document that the request names.
	 */
	public void init(HttpServletRequest request, WebdavService service, String documentPath) throws ClientException, IncorrectURLElementsException;

	/**
	 * As the three-argument init, with a folder that overrules the one the request names.
	 */
	public void init(HttpServletRequest request, WebdavService service, String documentPath, String folder) throws ClientException, IncorrectURLElementsException;

	/**
	 * Null when neither the request nor the arguments give a document.
	 */
	public String document();

	public String folder();

	/**
	 * Null when the document or its type cannot be found.
	 */
	public String type();

	public String getURLBase();

	/**
	 * The parameters set with setRequestParameter, for the URL built from these elements. The
	 * request's other parameters are not among them: the url tag adds those itself.
	 */
	public URLParameters getURLParameters();

	/**
	 * Replaces any earlier values of the name.
	 */
	public void setRequestParameter(String name, String value);
}
