/*
 * Serves repository documents and binaries for request URLs that a matcher maps onto WebDAV-backed
 * content. init checks the required init-params, fixes the "/live" or "/preview" base path from
 * the context type, and builds the URL matcher, HTML part extractor, encoding and namespace map
 * that every request then shares. doFilter matches the URL and then takes one of four paths: pass
 * through wrapped (ignored URIs), pass through unchanged (no match), stream a binary asset, or
 * build a repository bean and context and forward to the match's internal URL. On the forward, the
 * request wrapper keeps the original URI and maps the servlet path to a page path, and the
 * response wrapper maps internal URLs back to external ones when they are encoded. Not-found
 * client exceptions become 404 responses, and other client exceptions become ServletExceptions.
 */
package nl.sydedex.client.el.ext.filter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import nl.sydedex.client.api.ClientException;
import nl.sydedex.client.api.CollectionNotFoundException;
import nl.sydedex.client.api.DocumentNotFoundException;
import nl.sydedex.client.api.service.WebdavService;
import nl.sydedex.client.el.context.RepositoryBean;
import nl.sydedex.client.el.context.RepositoryContext;
import nl.sydedex.client.el.context.RepositoryContextHolder;
import nl.sydedex.client.el.context.impl.SimpleRepositoryContext;
import nl.sydedex.client.el.ext.DocumentPathReplacerImpl;
import nl.sydedex.client.el.ext.filter.ignore.HstFilterIgnore;
import nl.sydedex.client.el.ext.urlmapping.RequestURLBinariesMatchImpl;
import nl.sydedex.client.el.ext.urlmapping.RequestURLMatchWrapper;
import nl.sydedex.client.el.ext.urlmapping.RequestURLMatcherImpl;
import nl.sydedex.client.el.facade.RepositoryBeanELFacade;
import nl.sydedex.client.el.facade.RepositoryContextELFacade;
import nl.sydedex.client.el.filter.RepositoryFilter;
import nl.sydedex.client.el.filter.RequestURLMatch;
import nl.sydedex.client.el.html.DocumentPathsReplacer;
import nl.sydedex.client.el.html.HTMLPartExtractor;
import nl.sydedex.client.el.html.impl.RegexpDocumentPathsReplacer;
import nl.sydedex.client.el.html.impl.SimpleHTMLPartExtractor;
import nl.sydedex.client.el.webdav.WebdavRepositoryBean;
import nl.sydedex.client.el.webdav.WebdavServiceRegistry;
import nl.sydedex.client.webdav.WebdavConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * init must run before doFilter, because the matcher, extractor, base path and config names that
 * each request reads are only set there.
 */
public class HSTFilter implements RepositoryFilter {

	Logger log = LoggerFactory.getLogger(HSTFilter.class);

    /**
     * Stored as fully qualified class names so a default can be loaded by reflection with
     * Class.forName, the same way a class named in an init-param is loaded.
     */
    protected static final String DEFAULT_HTML_PART_EXTRACTOR = SimpleHTMLPartExtractor.class.getName();
    protected static final String DEFAULT_DOCUMENT_PATHS_REPLACER = RegexpDocumentPathsReplacer.class.getName();

    protected ServletContext servletContext;

    protected static final String CONTEXTTYPE_PARAMETER_NAME = "context";
    protected static final String WEBDAVCONFIG_DOCUMENTS_SPRING_PARAMETER_NAME = "webdavDocumentsConfigName";
    protected static final String WEBDAVCONFIG_BINARIES_SPRING_PARAMETER_NAME = "webdavBinariesConfigName";
    /**
     * Optional, unlike the three names above it, which init requires.
     */
    protected static final String UPDATENOTIFIER_SPRING_PARAMETER_NAME = "updateNotifierConfigName";


    /**
     * Only a missing parameter (null) fails, so a parameter declared with an empty value passes
     * this check.
     */
    public void checkInitParamHasValue(FilterConfig filterConfig, String param) throws ServletException {
        if(filterConfig.getInitParameter(param)==null){
            throw new ServletException("Missing init-param "+param);
        }
    }

    private String springWebdavConfigurationName = null;
    private String springWebdavBinariesConfigurationName = null;
    private String springUpdateNotifierConfigurationName = null;


    /**
     * servletContext is assigned first because HstFilterIgnore.getFilterIgnore and the matcher's
     * init both take it as an argument.
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        servletContext = filterConfig.getServletContext();

        // If any of the three required params is missing, init aborts with a ServletException
        // before the matcher or extractor is built.
        checkInitParamHasValue(filterConfig, CONTEXTTYPE_PARAMETER_NAME);
        checkInitParamHasValue(filterConfig, WEBDAVCONFIG_DOCUMENTS_SPRING_PARAMETER_NAME);
        checkInitParamHasValue(filterConfig, WEBDAVCONFIG_BINARIES_SPRING_PARAMETER_NAME);

        springWebdavConfigurationName = filterConfig.getInitParameter(WEBDAVCONFIG_DOCUMENTS_SPRING_PARAMETER_NAME);
        springWebdavBinariesConfigurationName = filterConfig.getInitParameter(WEBDAVCONFIG_BINARIES_SPRING_PARAMETER_NAME);
        springUpdateNotifierConfigurationName = filterConfig.getInitParameter(UPDATENOTIFIER_SPRING_PARAMETER_NAME);

        filterIgnore = HstFilterIgnore.getFilterIgnore(servletContext);

        String contextType = filterConfig.getInitParameter(CONTEXTTYPE_PARAMETER_NAME);
        // The comparison ignores case, so "live" or "Live" gives "/live"; any other value, for
        // example "staging", fails init.
        if (contextType.toUpperCase().equals("LIVE")) {
            urlBasePath = "/live";
        } else if (contextType.toUpperCase().equals("PREVIEW")) {
            urlBasePath = "/preview";
        } else {
            throw new ServletException("No context " + contextType);
        }

        // These are the request attribute names under which doFilter exposes the bean and context
        // facades, and the context name can be overridden by an init-param.
        repositoryBeanName = "repository";
        repositoryContextBeanName = filterConfig.getInitParameter("repositoryContextBeanName");
        if (repositoryContextBeanName == null) repositoryContextBeanName = "repositoryContext";

        // The base path is set before the matcher's init is called; the documents and binaries
        // config names are passed in after it.
        requestURLMatcher = new RequestURLMatcherImpl();
        requestURLMatcher.setUrlBasePath(urlBasePath);
        requestURLMatcher.init(filterConfig.getServletContext());

        requestURLMatcher.setWebdavFromSpringName(springWebdavConfigurationName);

        // Set binaries webdav
        requestURLMatcher.setWebdavBinariesFromSpringName(springWebdavBinariesConfigurationName);

        // The update notifier is configured only when its optional init-param was given.
        if(springUpdateNotifierConfigurationName!=null){
            requestURLMatcher.setUpdateNotificationFromSpringName(springUpdateNotifierConfigurationName);
        }
        
        String htmlPartExtractorClass = filterConfig.getInitParameter("htmlPartExtractor");
        if (htmlPartExtractorClass == null) {
            htmlPartExtractorClass = getDefaultHTMLPartExtractorClass();
        }
        try {
            // The class must have an accessible no-argument constructor and implement
            // HTMLPartExtractor; a failed load, instantiation or cast is caught and rethrown as a
            // ServletException with the class name.
            htmlPartExtractor = (HTMLPartExtractor) Class.forName(htmlPartExtractorClass).newInstance();
        } catch (Exception e) {
            throw new ServletException("Unable to create HTMLPartExtractor instance of type " + htmlPartExtractorClass, e);
        }

        repositoryContentCharacterEncoding = filterConfig.getInitParameter("repositoryContentCharacterEncoding");
        if (repositoryContentCharacterEncoding == null) {
            repositoryContentCharacterEncoding = "UTF-8";
        }

        initNamespaceMap();

    }

    private Map namespacePrefixToUriMap;

    /**
     * This single map instance is handed to every SimpleRepositoryContext, so all requests share
     * the same prefix bindings, including "d" for the "DAV:" namespace.
     */
    private void initNamespaceMap() {
        namespacePrefixToUriMap = new HashMap();
        namespacePrefixToUriMap.put("d", "DAV:");
        namespacePrefixToUriMap.put("h", "http://sydedex.nl/cms/1.0");
    }

    /**
     * Only the servlet context reference is cleared; the matcher and the other fields keep their
     * values.
     */
    public void destroy() {
        servletContext = null;
    }

    private String urlBasePath;

    private String repositoryBeanName;
    private String repositoryContextBeanName;
    private RequestURLMatcherImpl requestURLMatcher;
    private HTMLPartExtractor htmlPartExtractor;
    private String repositoryContentCharacterEncoding;

    /**
     * Declared final, so subclasses change behaviour through the protected hooks and not by
     * overriding the dispatch.
     */
    public final void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {

        HttpServletRequest req = (HttpServletRequest) servletRequest;
        HttpServletResponse resp = (HttpServletResponse) servletResponse;

        log.debug("Filter.doFilter()");

        try {
        	// The three config names are recorded on every request before matching and before any
        	// branch, so they are recorded for ignored and unmatched URIs too; a null
        	// update-notifier name is passed on as it is.
        	WebdavServiceRegistry.setSpringWebdavConfigurationName(req, springWebdavConfigurationName);
        	
        	WebdavServiceRegistry.setSpringWebdavBinariesConfigurationName(req, springWebdavBinariesConfigurationName);
            
        	WebdavServiceRegistry
            		.setSpringUpdateNotifierConfigurationName(req, springUpdateNotifierConfigurationName);

            // The cast gives access to the wrapped-request setter and the two WebDAV services; a
            // null result means no mapping applies.
            RequestURLMatchWrapper requestURLMatch = (RequestURLMatchWrapper) requestURLMatcher.matchRequestURL(req);
            log.debug("Found requestURLMatch: {}", requestURLMatch);

            // The ignore check comes before the match result, so an ignored URI passes through
            // even if it also matched; the wrapper still gives it the prefix-stripped,
            // index.jsp-defaulted servlet path.
            if( filterIgnore!=null && filterIgnore.ignoreURI(req.getRequestURI())){
                log.info("ignoreTypes");
                final HttpServletRequest wrappedReq = new RequestURLMatchHttpServletRequestWrapper(req, urlBasePath);
                filterChain.doFilter(wrappedReq, servletResponse);
            } else if (requestURLMatch == null) {
                log.info("requestURLMatch == null");
                filterChain.doFilter(servletRequest, servletResponse);
            } else if (requestURLMatch instanceof RequestURLBinariesMatchImpl) {
                log.debug("write asset stream>>" + requestURLMatch.getRequestDocumentPath());
                RequestURLBinariesMatchImpl binariesMatch = (RequestURLBinariesMatchImpl) requestURLMatch;
                binariesMatch.writeAssetStream(resp);
            } else {
                log.debug("found a matching request URL");
                // The URI passed here is the same one the two-argument constructor would take from
                // the request.
                final HttpServletRequest wrappedReq =
                        new RequestURLMatchHttpServletRequestWrapper(req, urlBasePath, req.getRequestURI());

                DocumentPathsReplacer documentPathsReplacer =
                        new DocumentPathReplacerImpl(requestURLMatcher.getMapping(), requestURLMatcher.getMapper(),
                                wrappedReq,
                                requestURLMatch.getWebdavService(), requestURLMatch.getBinariesWebdavService());

                // A ClientException thrown here skips the rest of this branch and is mapped by the
                // catch clauses below.
                RepositoryBean repositoryBean = createRepositoryBean(requestURLMatch);

				// The match keeps the wrapped request, so later lookups through it see the
				// rewritten servlet path.
				requestURLMatch.setWrappedRequest(wrappedReq);

				RepositoryContext repositoryContext = new SimpleRepositoryContext(
                        wrappedReq,
						resp,
						repositoryBean, 
						namespacePrefixToUriMap, 
						requestURLMatch,
                        htmlPartExtractor,
                        documentPathsReplacer,
                        repositoryContentCharacterEncoding);

                log.info("repositoryContext=" + repositoryContext);
                // The context is published through RepositoryContextHolder and also, wrapped in an
                // EL facade, as a request attribute beside the bean facade.
                RepositoryContextHolder.setRepositoryContext(repositoryContext);
                req.setAttribute(repositoryBeanName, new RepositoryBeanELFacade(repositoryBean));
                req.setAttribute(repositoryContextBeanName, new RepositoryContextELFacade(repositoryContext));

                // Built on the unwrapped request, whose context path is the one that encoded
                // external URLs are prefixed with.
                RequestURLMatchHttpServletResponseWrapper wrapper =
                        new RequestURLMatchHttpServletResponseWrapper(req, resp, requestURLMatch);

                log.debug("++++setORigURI= "+req.getRequestURI());
                // Set through the wrapper, which delegates attributes to the wrapped request, so
                // pages reading "urlBase" from either object get the base path.
                wrappedReq.setAttribute("urlBase", urlBasePath);

                // The dispatcher path is resolved from the original request, but the forward hands
                // over both wrappers, so links the target page encodes go through the external-URI
                // mapping.
                RequestDispatcher dispatcher = req.getRequestDispatcher(requestURLMatch.getInternalDispatchURL());
                dispatcher.forward(wrappedReq, wrapper);
            }


        } catch (DocumentNotFoundException e) {
            log.info("DocumentNotFoundException: {}", e.getMessage());
            log.debug("DocumentNotFoundException:", e);
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
        } catch (CollectionNotFoundException e) {
            log.info("CollectionNotFoundException: {}", e.getMessage());
            log.debug("CollectionNotFoundException:", e);
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
        } catch (ClientException e) {
            log.warn("ClientException: {}", e.getMessage());
            log.info("ClientException:", e);
            throw new ServletException(e);
        }

    }
    
    
    private HstFilterIgnore filterIgnore;

    /**
     * init calls this hook when the htmlPartExtractor init-param is absent, so a subclass can
     * supply another default class name.
     */
    protected String getDefaultHTMLPartExtractorClass() {
        return DEFAULT_HTML_PART_EXTRACTOR;
    }

    protected String getDefaultDocumentPathsReplacer() {
        return DEFAULT_DOCUMENT_PATHS_REPLACER;
    }

    private static final String DEFAULT_REQUEST_URL_MATCHER = RequestURLMatcherImpl.class.getName();

    /**
     * Returns the matcher default as a class name; init itself creates RequestURLMatcherImpl
     * directly.
     */
    protected String getDefaultRequestURLMatcherClass() {
        return DEFAULT_REQUEST_URL_MATCHER;
    }

    /**
     * Looks up the WebDAV service for the match's repository config in the servlet-context
     * registry and wraps the matched document path in a WebdavRepositoryBean. The config must be a
     * WebdavConfig or the cast throws ClassCastException.
     */
    protected RepositoryBean createRepositoryBean(RequestURLMatch requestURLMatch) throws ClientException {

    	WebdavConfig webdavConfig = (WebdavConfig)requestURLMatch.getRepositoryConfig();

    	WebdavServiceRegistry webdavServiceRegistry = WebdavServiceRegistry.getInstance(servletContext);
    	WebdavService webdavService = webdavServiceRegistry.getWebdavService(webdavConfig);

        try {
            return new WebdavRepositoryBean(requestURLMatch.getRequestDocumentPath(),
                    webdavService);
        } catch (ClientException e) {
            log.debug(e.getMessage(), e);
            // Rethrown after debug logging so doFilter can map it to a 404 or a ServletException.
            throw e;
        }
    }

    /**
     * Translates internal URLs that forwarded pages encode back into the external URLs the matcher
     * maps to them.
     */
    private static class RequestURLMatchHttpServletResponseWrapper extends HttpServletResponseWrapper {

    	Logger log = LoggerFactory.getLogger(RequestURLMatchHttpServletResponseWrapper.class);

    	private HttpServletRequest httpServletRequest;

        private RequestURLMatch requestURLMatch;


        public RequestURLMatchHttpServletResponseWrapper(HttpServletRequest httpServletRequest, 
        		HttpServletResponse httpServletResponse, 
        		RequestURLMatch requestURLMatch) {

            super(httpServletResponse);

            this.httpServletRequest = httpServletRequest;
            this.requestURLMatch = requestURLMatch;
        }


        /**
         * For example, with context path "/site" and a reversed URI of "/news/a.html", this
         * returns super.encodeURL("/site/news/a.html"); a null reversal or a ClientException falls
         * back to encoding the internal URL unchanged.
         */
        @Override
        public String encodeURL(String internalURL) {
        	
        	try {
				String externalUri = requestURLMatch.getReversedExternalURI(internalURL);

				if (externalUri != null) {
					log.debug("encodeURL(" + internalURL + ") returns "
							+ super.encodeURL(httpServletRequest.getContextPath() + externalUri));

					return super.encodeURL(httpServletRequest.getContextPath() + externalUri);
				} 
				// no reversed URI found
				else {
					log.debug("encodeURL(" + internalURL + ") returns " 
							+ super.encodeURL(internalURL));
	
					return super.encodeURL(internalURL);
				}
			} catch (ClientException e) {
				log.debug(e.getMessage(), e);
			}
			
			return super.encodeURL(internalURL);
        }


        /**
         * Same mapping as encodeURL, so redirects also point at external URLs; lookup failures are
         * logged at debug level and the internal URL is used.
         */
        @Override
        public String encodeRedirectURL(String internalURL) {

        	try {
				String externalUri = requestURLMatch.getReversedExternalURI(internalURL);
	
				if (externalUri != null) {
					log.debug("encodeRedirectURL(" + internalURL + ") to "
							+ super.encodeRedirectURL(httpServletRequest.getContextPath() + externalUri));
	
					return super.encodeRedirectURL(httpServletRequest.getContextPath() + externalUri);
				} 
				// no reversed external URI found
				else {
					log.debug("encodeRedirectURL(" + internalURL + ") to " 
							+ super.encodeRedirectURL(internalURL));
	
					return super.encodeRedirectURL(internalURL);
				}
			} catch (ClientException e) {
				log.debug(e.getMessage(), e);
			}
			
			return super.encodeRedirectURL(internalURL);
        }
    }
    
    
    /**
     * Presents a matched or ignored request to the forwarded page with its original URI and with a
     * servlet path that has the context path and the live/preview prefix removed.
     */
    static class RequestURLMatchHttpServletRequestWrapper extends HttpServletRequestWrapper {
    	
    	Logger log = LoggerFactory.getLogger(RequestURLMatchHttpServletRequestWrapper.class);

    	private final HttpServletRequest req;
        private String originalURI = null;

        private String contextPrefix;

        public RequestURLMatchHttpServletRequestWrapper(HttpServletRequest req, String contextPrefix) {
            this(req, contextPrefix, null);
        }

        /**
         * A null originalURI falls back to the request's own URI, and the prefix gets a leading
         * slash if it lacks one, so "live" becomes "/live".
         */
        public RequestURLMatchHttpServletRequestWrapper(HttpServletRequest req, String contextPrefix, String originalURI) {

            super(req);
            if (originalURI == null) {
                this.originalURI = req.getRequestURI();
            } else {
                this.originalURI = originalURI;
            }
            log.debug("wrapped request URL " + req.getRequestURL());
            log.debug("wrapped request URI " + req.getRequestURI());
            log.debug("wrapped servlet Path " + req.getServletPath());
            this.req = req;
            this.contextPrefix = contextPrefix.startsWith("/") ? contextPrefix : "/" + contextPrefix;
        }


        /**
         * Returns the URI captured at construction, not the value the wrapped request reports
         * later.
         */
        @Override
        public String getRequestURI() {
            log.debug("getRequestURI()=" + originalURI);
            return originalURI;
        }

        @Override
        public String getContextPath() {
            String path = super.getContextPath();
            log.debug("getContextPath()=" + path);
            return path;
        }

        @Override
        public String getServletPath() {
            log.debug("super.getServletPath()=" + super.getServletPath());
            // A leading context path goes first, then the first occurrence of the prefix, so a page
            // path that holds the context path's name keeps it. A path whose last segment has no
            // dot then gets a default page: "/preview/news/" becomes "/news/index.jsp",
            // "/preview/news" becomes "/news/index.jsp", and "/preview/a.html" becomes "/a.html".
            String path = super.getServletPath().replaceFirst("^" + Pattern.quote(super.getContextPath()) + "(?=/)", "");
            // replaceFirst reads the prefix as a regular expression and is not anchored, so with
            // "/preview" the path "/a/preview/b" becomes "/a/b".
            path = path.replaceFirst(contextPrefix, "");
            if (path.endsWith("/")) {
                path += "index.jsp";
            } else if (path.lastIndexOf('.') <= path.lastIndexOf('/')) {
                path += "/index.jsp";
            }

            log.debug("getServletPath()=" + path);
            return path;
        }


        /**
         * Delegates to the wrapped request rather than building from originalURI, so this URL is
         * not derived from what getRequestURI returns.
         */
        @Override
        public StringBuffer getRequestURL() {
            StringBuffer path = super.getRequestURL();
            log.debug("getRequestURL()=" + path);
            return path;
        }

        @Override
        public String getRealPath(String path) {
        	log.info("getRealPath()=" + path);
            return super.getRealPath(path);
        }

        @Override
        public String getPathTranslated() {
        	log.info("getPathTranslated()=" + super.getPathTranslated());
        	return super.getPathTranslated();
        }


        /**
         * This and the two overrides above it only log the wrapped request's value and return it
         * unchanged.
         */
        @Override
        public String getQueryString() {
        	log.info("getQueryString()=" + super.getQueryString());
        	return super.getQueryString();
        }

    }
    
}
