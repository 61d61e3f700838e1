/*
 * Extends a request match with access to the main and binaries WebDAV services and a way to
 * replace the request the match works from.
 */
package nl.sydedex.client.el.ext.urlmapping;

import javax.servlet.http.HttpServletRequest;

import nl.sydedex.client.api.service.WebdavService;
import nl.sydedex.client.el.filter.RequestURLMatch;

public interface RequestURLMatchWrapper extends RequestURLMatch {
	
	public WebdavService getWebdavService();

	public void setWrappedRequest(HttpServletRequest request);
	
	public WebdavService getBinariesWebdavService();

}
