package nl.sydedex.client.el.filter.impl;

import java.util.Iterator;
import java.util.Map;

import nl.sydedex.client.api.ClientException;
import nl.sydedex.client.api.content.DocumentPath;
import nl.sydedex.client.el.apiextension.ExtendedDocumentPath;
import nl.sydedex.client.el.context.RepositoryBean;
import nl.sydedex.client.el.context.RepositoryContextHolder;
import nl.sydedex.client.el.filter.RequestURLMatch;

/**
 * Holds one match's results and converts between document paths and external URIs. It swaps file
 * extensions through a map and prefixes the URL base path. Reverse lookup turns an internal page
 * URL into either the current request document or a configured default document.
 */
public class SimpleRequestURLMatch implements RequestURLMatch {

	private DocumentPath requestDocumentPath;
	private Object repositoryConfig;
	private String internalDispatchURL;
	private String urlBasePath;
	private Map defaultDocumentsMap;
	private Map internalToExternalExtensionMap;

	public SimpleRequestURLMatch(DocumentPath requestDocumentPath, Object repositoryConfig, String internalDispatchURL, String urlBasePath, Map defaultDocumentsMap, Map internalToExternalExtensionMap) {
		this.requestDocumentPath = requestDocumentPath;
		this.repositoryConfig = repositoryConfig;
		this.internalDispatchURL = internalDispatchURL;
		this.urlBasePath = urlBasePath;
		this.defaultDocumentsMap = defaultDocumentsMap;
		this.internalToExternalExtensionMap = internalToExternalExtensionMap;
	}

	public DocumentPath getRequestDocumentPath() {
		return requestDocumentPath;
	}

	public String getInternalDispatchURL() {
		return internalDispatchURL;
	}

	/**
	 * Extension is taken from the last dot, dot included. With map {".xml" -> ".html"} and base
	 * "/site", "news/a.xml" becomes "/site/news/a.html". An unmapped extension is kept, and a null
	 * base path returns the relative path alone.
	 */
	public String getExternalURI(DocumentPath documentPath) {
		String relativePath = documentPath.getRelativePath();

		int dotIdx = relativePath.lastIndexOf('.');

		if (dotIdx != -1) {
			String internalExtension = relativePath.substring(dotIdx);
			String externalExtension = (String)internalToExternalExtensionMap.get(internalExtension);

			if (externalExtension != null) {
				relativePath = relativePath.substring(0, dotIdx)+externalExtension;
			}
		}

		if (urlBasePath != null) {
			return urlBasePath + relativePath;
		}

		return relativePath;
	}

	/**
	 * Reads the repository bean from RepositoryContextHolder, so it is meant to be called while
	 * the filter has a context set, such as from the response wrapper during the forward.
	 */
	public String getReversedExternalURI(String internalPageURL) throws ClientException {
		RepositoryBean repositoryBean = RepositoryContextHolder.getRepositoryContext().getRepositoryBean();

		// A substring test: any URL contained in the dispatch URL counts as the current page,
		// mapped to the current document's external URI.
		if (internalDispatchURL.contains(internalPageURL)) {
			ExtendedDocumentPath currentDocumentPath = repositoryBean.getRequestDocumentPath();
			return getExternalURI(currentDocumentPath);
		} else {
			// search in the defaultDocumentsMap
			Iterator iterator = defaultDocumentsMap.entrySet().iterator();
			// Returns the first entry, in the map's iteration order, whose key occurs in the URL.
			// The value is resolved against the repository base path; null means no match, so the
			// caller keeps the internal URL.
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry)iterator.next();

				if (internalPageURL.contains(entry.getKey().toString())) {
					// found an internal match
					String relativeDocumentPath = entry.getValue().toString();
					return getExternalURI(repositoryBean.getBasePath().createRelativePath(relativeDocumentPath));
				}
			}
		}

		return null;
	}

	public Object getRepositoryConfig() {
		return repositoryConfig;
	}
}
