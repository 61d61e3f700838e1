/*
 * Maps an incoming request URI to a repository document path and to an internal URL to dispatch
 * the request to. setConfigurationFile must be called before init, and setLoglabel too if a label
 * is wanted. init loads both WebdavConfig and UpdateNotificationConfig from that one servlet
 * resource and builds the extension maps. urlBasePath must be set before requests arrive.
 * matchRequestURL calls getDocumentInfo, which strips the context path, any ;-suffix and
 * urlBasePath, swaps the external extension for the internal one and resolves the result against
 * the service base path; getInternalDispatchURL then picks a target by path prefix.
 */
package nl.sydedex.client.el.webdav;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import nl.sydedex.client.api.content.DocumentPath;
import nl.sydedex.client.api.service.WebdavService;
import nl.sydedex.client.el.filter.RequestURLMatch;
import nl.sydedex.client.el.filter.RequestURLMatcher;
import nl.sydedex.client.el.filter.impl.SimpleRequestURLMatch;
import nl.sydedex.client.event.service.UpdateNotificationConfig;
import nl.sydedex.client.webdav.WebdavConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Matches an request URL to a {@link RequestURLMatch} instance by checking the request URI of the {@link HttpServletRequest}.
 * 
 */
public class SimpleWebdavRequestURLMatcher implements RequestURLMatcher {

    private final Logger log = LoggerFactory.getLogger(SimpleWebdavRequestURLMatcher.class);

    private static final String INTERNAL_DOCUMENT_URI_SUFFIX = ".xml";
    private static final String EXTERNAL_DOCUMENT_URI_SUFFIX = ".html";

    /**
     * Set by init and used both to read configuration resources and to reach the
     * WebdavServiceRegistry; it is null until init runs.
     */
    private ServletContext servletContext;

    private String configurationFile;
    private String urlBasePath;
    private String loglabel;

    protected WebdavConfig webdavConfig;
    protected UpdateNotificationConfig updateNotificationConfig;
    /**
     * Passed unchanged to each SimpleRequestURLMatch; the default holds one entry mapping
     * /content.jsp to a test document path.
     */
    protected Map internalLinkURLToRepositoryPathMap;
    /**
     * Keys are internal suffixes and values external ones, both including the dot; the default
     * maps .xml to .html.
     */
    protected Map internalToExternalExtensionMap;
    /**
     * Inverse of the map above, used to turn a requested external suffix back into the suffix the
     * repository stores.
     */
    protected Map externalToInternalExtensionMap;

    public void init(ServletContext servletContext) {
        this.servletContext = servletContext;
        // An unset label becomes empty because both loaders may put it into a Properties object,
        // and Properties rejects a null value.
        if (loglabel == null) {
            loglabel = "";
        }
        if (configurationFile == null) {
            throw new IllegalStateException("Configuration file should be set before calling init()");
        }
        // Both configs are read from the same resource, so that one properties file must hold the
        // keys for both.
        webdavConfig = loadWebdavConfig(configurationFile);
        updateNotificationConfig = loadNotificationConfig(configurationFile);
        // Init other members
        internalLinkURLToRepositoryPathMap = createInternalLinkURLToRepositoryPathMap();
        internalToExternalExtensionMap = createInternalToExternalExtensionMap();
        // Must come after the line above: the inverse map is built by iterating
        // internalToExternalExtensionMap, which would still be null otherwise.
        externalToInternalExtensionMap = createExternalToInternalExtensionMap();
    }

    /**
     * @param configurationFile the configurationFile to set
     */
    public void setConfigurationFile(String configurationFile) {
        this.configurationFile = configurationFile;
    }

    /**
     * @param urlBasePath the urlBasePath to set
     */
    public void setUrlBasePath(String urlBasePath) {
        this.urlBasePath = urlBasePath;
    }

    /**
     * @param loglabel the loglabel to set
     */
    public void setLoglabel(String loglabel) {
        this.loglabel = loglabel;
    }

    private WebdavConfig loadWebdavConfig(String webdavConfigResource) {
        // A missing resource gives null here, which becomes an IllegalArgumentException so that
        // init fails at once.
        InputStream stream = servletContext.getResourceAsStream(webdavConfigResource);
        if (stream == null) {
            throw new IllegalArgumentException("Webdav config resource " + webdavConfigResource
                    + " could not be found");
        }
        try {
            Properties wcParameters = new Properties();
            wcParameters.load(stream);
            // Explicitly set log label, if not already set
            if (!wcParameters.containsKey("hippo.client.loglabel")) {
                wcParameters.setProperty("hippo.client.loglabel", loglabel);
            }
            return new WebdavConfig(wcParameters);
        }
        catch (IOException e) {
            // Only the message of the IOException is kept, not the exception as cause.
            throw new IllegalArgumentException("Failed to load WebdavConfig from InputStream: "
                    + e.getMessage());
        }
        finally {
            // Close errors are swallowed so they cannot replace the returned config or an
            // exception already being thrown.
            try {
                stream.close();
            }
            catch (IOException e) {
            }
        }
    }

    private UpdateNotificationConfig loadNotificationConfig(String updateNotificationResource) {
        InputStream stream = servletContext.getResourceAsStream(updateNotificationResource);
        if (stream == null) {
            throw new IllegalArgumentException("Update notification resource "
                    + updateNotificationResource + " could not be found");
        }
        try {
            Properties unrParameters = new Properties();
            unrParameters.load(stream);
            // Explicitly set log label, if not already set
            if (!unrParameters.containsKey("hippo.client.loglabel")) {
                unrParameters.setProperty("hippo.client.loglabel", loglabel);
            }
            return new UpdateNotificationConfig(unrParameters);
        }
        catch (IOException e) {
            throw new IllegalArgumentException("Failed to load UpdateNotificationConfig from InputStream: "
                    + e.getMessage());
        }
        finally {
            try {
                stream.close();
            }
            catch (IOException e) {
            }
        }
    }

    protected Map createInternalLinkURLToRepositoryPathMap() {
        // LinkedHashMap keeps the entries in insertion order for anyone who iterates the map.
        Map map = new LinkedHashMap();
        map.put("/content.jsp", "/content/documents/test.xml");
        return map;
    }

    protected Map createInternalToExternalExtensionMap() {
        Map map = new HashMap();
        map.put(INTERNAL_DOCUMENT_URI_SUFFIX, EXTERNAL_DOCUMENT_URI_SUFFIX);
        return map;
    }

    /**
     * When two internal suffixes map to the same external one, the entry iterated later wins and a
     * warning is logged; with a HashMap as source, which entry that is does not follow insertion
     * order.
     */
    private Map createExternalToInternalExtensionMap() {
        Map map = new HashMap();
        Iterator iterator = internalToExternalExtensionMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            Object previousValue = map.put(entry.getValue(), entry.getKey());
            if (previousValue != null) {
                log.warn("The external extension " + entry.getValue()
                        + " is ambiguous. There are multiple internal extensions mapped to it.");
            }
        }
        return map;
    }

    /**
     * Returns null only when getDocumentInfo does, which the default implementation never does;
     * the dispatch URL in the match is null for paths outside /content/ and /binaries/.
     */
    public RequestURLMatch matchRequestURL(HttpServletRequest req) {
        DocumentInfo documentInfo = getDocumentInfo(req);
        if (documentInfo == null) {
            return null;
        }
        return new SimpleRequestURLMatch(documentInfo.getDocumentPath(),
                documentInfo.getWebdavConfig(),
                getInternalDispatchURL(documentInfo.getDocumentPath()),
                documentInfo.getURLBasePath(), internalLinkURLToRepositoryPathMap,
                internalToExternalExtensionMap);
    }

    protected DocumentInfo getDocumentInfo(HttpServletRequest req) {
        // The service is looked up on every request from the registry reached through the servlet
        // context.
        WebdavServiceRegistry webdavServiceRegistry = WebdavServiceRegistry.getInstance(servletContext);
        WebdavService webdavService = webdavServiceRegistry.getWebdavService(webdavConfig,
                updateNotificationConfig);
        // Determine the relative path of the document being requested
        String pathAfterContext = req.getRequestURI().substring(req.getContextPath().length());
        // Ignore any serialized session information
        int semicolonIdx = pathAfterContext.indexOf(';');
        if (semicolonIdx != -1) {
            pathAfterContext = pathAfterContext.substring(0, semicolonIdx);
        }
        // The prefix is removed by length only, without comparing it; a path shorter than
        // urlBasePath throws StringIndexOutOfBoundsException.
        String relativeRequestDocumentPath = pathAfterContext.substring(urlBasePath.length());
        // Replace external document URI suffix by the suffix that's internally used by the repository
        relativeRequestDocumentPath = replaceExternalByInternalExtension(relativeRequestDocumentPath);
        log.debug("Relative documentPath=" + relativeRequestDocumentPath);
        DocumentPath documentPath = webdavService.getBasePath().createRelativePath(
                relativeRequestDocumentPath);
        // Resolve the document URI if the URI does not denote a valid document
        documentPath = resolveIncompleteDocumentURI(webdavService, documentPath);
        log.debug("DocumentPath=" + documentPath);
        return new DocumentInfo(webdavConfig, documentPath, urlBasePath);
    }

    protected DocumentPath resolveIncompleteDocumentURI(WebdavService webdavService,
            DocumentPath documentPath) {
        return documentPath;
    }

    protected String replaceExternalByInternalExtension(String relativeRequestDocumentPath) {
        // Only the last dot counts: /a.b/c yields .b/c, which matches no key, so the path is kept,
        // while /x.tar.html becomes /x.tar.xml.
        int dotIdx = relativeRequestDocumentPath.lastIndexOf('.');
        if (dotIdx != -1) {
            String externalExtension = relativeRequestDocumentPath.substring(dotIdx);
            String internalExtension = (String) externalToInternalExtensionMap.get(externalExtension);
            if (internalExtension != null) {
                return relativeRequestDocumentPath.substring(0, dotIdx) + internalExtension;
            }
        }
        return relativeRequestDocumentPath;
    }

    protected String getInternalDispatchURL(DocumentPath requestDocumentPath) {
        // Chooses by prefix of the relative path: /content/ goes to the content target, /binaries/
        // to the binaries target, and anything else gives null.
        String relativeRequestDocumentPath = requestDocumentPath.getRelativePath();
        if (relativeRequestDocumentPath.startsWith("/content/")) {
            return getInternalDispatchContentURL(requestDocumentPath);
        }
        else if (relativeRequestDocumentPath.startsWith("/binaries/")) {
            return getInternalDispatchBinariesURL(requestDocumentPath);
        }
        return null;
    }

    /*
     * Override this function and insert the correct destination locations for hippo-client filters.
     */
    protected String getInternalDispatchBinariesURL(DocumentPath requestDocumentPath) {
        // The document path is ignored here, so every binary request gets the same target unless
        // an override routes per document.
        return "/binaries/";
    }

    /*
     * Override this function and insert the correct destination locations for hippo-client filters.
     */
    protected String getInternalDispatchContentURL(DocumentPath requestDocumentPath) {
        return "/content.jsp";
    }

    /**
     * Immutable holder of what getDocumentInfo resolved for one request, read by matchRequestURL
     * to build the match.
     */
    public static class DocumentInfo {

        private final WebdavConfig webdavConfig;
        private final DocumentPath documentPath;
        private final String urlBasePath;

        public DocumentInfo(WebdavConfig webdavConfig, DocumentPath documentPath, String urlBasePath) {
            this.webdavConfig = webdavConfig;
            this.documentPath = documentPath;
            this.urlBasePath = urlBasePath;
        }

        /**
         * @return the webdavConfig
         */
        public WebdavConfig getWebdavConfig() {
            return webdavConfig;
        }

        /**
         * @return the documentPath
         */
        public DocumentPath getDocumentPath() {
            return documentPath;
        }

        /**
         * @return the urlBasePath
         */
        public String getURLBasePath() {
            return urlBasePath;
        }

        @Override
        public String toString() {
            return super.toString() + "[" + "documentPath=" + documentPath + "urlBasePath=" + urlBasePath
                    + "]";
        }

    }

}
