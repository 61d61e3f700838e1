/*
 * Serves one binary asset at a fixed repository path, built by the matcher from that path and the
 * binaries WebDAV service. writeAssetStream checks the metadata, sets the content type and caching
 * headers, then copies the content to the response. The URL methods return the path's relative
 * form with no mapping rules, and the request setter ignores its argument.
 */
package nl.sydedex.client.el.ext.urlmapping;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.sydedex.client.api.ClientException;
import nl.sydedex.client.api.DocumentNotFoundException;
import nl.sydedex.client.api.content.DocumentMetadata;
import nl.sydedex.client.api.content.DocumentPath;
import nl.sydedex.client.api.service.WebdavService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestURLBinariesMatchImpl implements RequestURLMatchWrapper{

	/** Logger */
	Logger log = LoggerFactory.getLogger(RequestURLBinariesMatchImpl.class);

	/**
	 * Used both as the size of the buffered input stream and of the copy buffer.
	 */
	private static final int BUFFER_SIZE = 5000;
	private WebdavService webdavService;
	private DocumentPath path;
	/**
	 * Parses modification dates such as 2020-01-31T12:00:00Z, read in UTC since the Z is matched
	 * as a literal.
	 */
	private static final String MODIFICATIONDATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	
	public RequestURLBinariesMatchImpl(DocumentPath path,WebdavService webdavService){
		log.debug("RequestURLBinariesMatchImpl()" + path.getFullPath());
		this.path=path;
		this.webdavService=webdavService;
	}
	
	public String getExternalURI(DocumentPath documentPath) {
		log.debug("getExternalURI");
		// Adds a preview context query to this asset's own relative path; the documentPath
		// argument is not used.
		return path.getRelativePath() + "?context=preview";
	}

	public String getInternalDispatchURL() {
		log.debug("getInternalDispatchURL");
		return path.getRelativePath();
	}

	public Object getRepositoryConfig() {
		 return null;
	}

	public DocumentPath getRequestDocumentPath(){
		log.debug("getRequestDocumentPath");
		return path;
	}
	
	public String getReversedExternalURI(String internalPageURL){
		return null;
	}

	public WebdavService getWebdavService() {
		return webdavService;
	}
	
	public WebdavService getBinariesWebdavService() {
		return webdavService;
	}
	
	public void setWrappedRequest(HttpServletRequest request){
	}

	
	public void writeAssetStream(HttpServletResponse response) throws ClientException, IOException {
		DocumentMetadata meta = webdavService.fetchMetadata(path);
		// Collections are reported as not found, so a folder listing is never streamed.
		if(meta.isCollection()) {
			log.warn("Not allowed to list repository listings: "+path);
			throw new DocumentNotFoundException("Listing not allowed");
		}		
		OutputStream outStream = response.getOutputStream();		
		InputStream stream = webdavService.fetchContent(path).getResponseAsStream();
		response.setContentType(meta.getContentType());

		String modificationString = meta.getModificationDate();
		try {
			// The cache lifetime equals the asset's age: an asset changed 10 days ago gets an
			// Expires of now plus 10 days and max-age=864000. A lastModified of zero or less gives
			// max-age=0, and a date that fails to parse sets no caching headers while the content
			// is still sent.
			long expires = 0;
			SimpleDateFormat modificationFormat = new SimpleDateFormat(MODIFICATIONDATE_FORMAT);
			modificationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			long lastModified = modificationFormat.parse(modificationString).getTime();
			if (lastModified > 0) {
				expires = System.currentTimeMillis() - lastModified;
			}
			response.setDateHeader("Last-Modified", lastModified);
			response.setDateHeader("Expires", expires + System.currentTimeMillis());
			response.setHeader("Cache-Control", "max-age=" + expires / 1000);
		} catch (ParseException e) {
		}

		BufferedInputStream bufferedStream = new BufferedInputStream(stream, BUFFER_SIZE);
		byte[] buf = new byte[BUFFER_SIZE];
		int bytesRead;
		try {
			while ((bytesRead = bufferedStream.read(buf)) != -1) {
				outStream.write(buf, 0, bytesRead);
			}
		} finally {
			// Closing the buffered stream also closes the content stream it wraps; the response
			// output stream is left open.
			bufferedStream.close();
		}
	}
}
