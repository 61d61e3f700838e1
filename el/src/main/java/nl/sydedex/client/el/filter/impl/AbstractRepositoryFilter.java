/*
 * Servlet filter base that maps external request URLs onto repository documents and forwards each
 * match to an internal page. init reads the init-params, builds the matcher, HTML part extractor
 * and document-paths replacer from class names, and fills in defaults. doFilter asks the matcher
 * for a match; with none, the request passes through unchanged. With a match, it builds a
 * repository bean through the subclass and publishes a context in RepositoryContextHolder and as
 * request attributes. It then forwards with wrappers that rewrite paths and turn internal links
 * back into external ones. Subclasses supply the default matcher class and the bean factory.
 */
package nl.sydedex.client.el.filter.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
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
import nl.sydedex.client.el.context.RepositoryBean;
import nl.sydedex.client.el.context.RepositoryContext;
import nl.sydedex.client.el.context.RepositoryContextHolder;
import nl.sydedex.client.el.context.impl.SimpleRepositoryContext;
import nl.sydedex.client.el.facade.RepositoryBeanELFacade;
import nl.sydedex.client.el.facade.RepositoryContextELFacade;
import nl.sydedex.client.el.filter.RepositoryFilter;
import nl.sydedex.client.el.filter.RequestURLMatch;
import nl.sydedex.client.el.filter.RequestURLMatcher;
import nl.sydedex.client.el.html.DocumentPathsReplacer;
import nl.sydedex.client.el.html.HTMLPartExtractor;
import nl.sydedex.client.el.html.impl.RegexpDocumentPathsReplacer;
import nl.sydedex.client.el.html.impl.SimpleHTMLPartExtractor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRepositoryFilter implements RepositoryFilter {

    Logger log = LoggerFactory.getLogger(AbstractRepositoryFilter.class);

	/**
	 * Class names used when the init-params htmlPartExtractor or documentPathsReplacer are absent;
	 * subclasses can change them by overriding the getDefault methods.
	 */
	protected static final String DEFAULT_HTML_PART_EXTRACTOR = SimpleHTMLPartExtractor.class.getName();
	protected static final String DEFAULT_DOCUMENT_PATHS_REPLACER = RegexpDocumentPathsReplacer.class.getName();

	protected ServletContext servletContext;
	private String configurationFile;
	private String urlBasePath;
	private String repositoryBeanName;
	private String repositoryContextBeanName;

	private RequestURLMatcher requestURLMatcher;
	private HTMLPartExtractor htmlPartExtractor;
	private DocumentPathsReplacer documentPathsReplacer;

	/**
	 * Raw map from namespace prefix to namespace URI, built once in initNamespaceMap and shared by
	 * every SimpleRepositoryContext this filter creates.
	 */
	private Map namespacePrefixToUriMap;

	private String repositoryContentCharacterEncoding;
	/**
	 * Lowercased file suffixes whose requests bypass repository matching; read only by
	 * containsIgnoreTypes.
	 */
	private List ignoreTypes;
	private String filterName;

	public AbstractRepositoryFilter() {
	}

	/**
	 * Fails deployment with a ServletException when configurationFile or urlBasePath is missing.
	 * Every other parameter has a default: bean names "repository" and "repositoryContext", and
	 * encoding UTF-8.
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		ignoreTypes = new ArrayList();
		filterName = filterConfig.getFilterName();
		servletContext = filterConfig.getServletContext();

		configurationFile = filterConfig.getInitParameter("configurationFile");

		if (configurationFile == null) {
			throw new ServletException("Missing init-param configurationFile");
		}

		urlBasePath = filterConfig.getInitParameter("urlBasePath");

		if (urlBasePath == null) {
			throw new ServletException("Missing init-param urlBasePath");
		}


		repositoryBeanName = filterConfig.getInitParameter("repositoryBeanName");

		if (repositoryBeanName == null) {
			repositoryBeanName = "repository";
		}

		repositoryContextBeanName = filterConfig.getInitParameter("repositoryContextBeanName");

		if (repositoryContextBeanName == null) {
			repositoryContextBeanName = "repositoryContext";
		}

		String requestURLMatcherClass = filterConfig.getInitParameter("requestURLMatcher");

		if (requestURLMatcherClass == null) {
			requestURLMatcherClass = getDefaultRequestURLMatcherClass();
		}

		// Setters run before init because the matcher contract says init follows the configuration
		// file, log label and base path. Any failure to load, cast or initialise the matcher,
		// including exceptions thrown from its init, is reported as one ServletException naming
		// the class.
		try {
			requestURLMatcher = (RequestURLMatcher)Class.forName(requestURLMatcherClass).newInstance();
			requestURLMatcher.setConfigurationFile(configurationFile);
			requestURLMatcher.setUrlBasePath(urlBasePath);
			requestURLMatcher.setLoglabel(filterName + " ");
			requestURLMatcher.init(filterConfig.getServletContext());
		} catch (Exception e) {
			throw new ServletException("Unable to create RequestURLMatcher instance of type " + requestURLMatcherClass, e);
		}

		String htmlPartExtractorClass = filterConfig.getInitParameter("htmlPartExtractor");

		if (htmlPartExtractorClass == null) {
			htmlPartExtractorClass = getDefaultHTMLPartExtractorClass();
		}

		try {

			// Class.forName here uses the class loader that loaded this filter, and the class
			// needs a public no-argument constructor for newInstance to succeed.
			htmlPartExtractor = (HTMLPartExtractor)Class.forName(htmlPartExtractorClass).newInstance();
		} catch (Exception e) {
			throw new ServletException("Unable to create HTMLPartExtractor instance of type " + htmlPartExtractorClass, e);
		}


		String documentPathsReplacerClass = filterConfig.getInitParameter("documentPathsReplacer");

		if (documentPathsReplacerClass == null) {
			documentPathsReplacerClass = getDefaultDocumentPathsReplacer();
		}

		try {
			documentPathsReplacer = (DocumentPathsReplacer)Class.forName(documentPathsReplacerClass).newInstance();
		} catch (Exception e) {
			throw new ServletException("Unable to create DocumentPathsReplacer instance of type " + documentPathsReplacerClass, e);
		}


		repositoryContentCharacterEncoding = filterConfig.getInitParameter("repositoryContentCharacterEncoding");
		if (repositoryContentCharacterEncoding == null) {
			repositoryContentCharacterEncoding = "UTF-8";
		}

		initNamespaceMap();
	}

	/**
	 * Initializes the namespace prefix to namespace URI map.
	 */
	private void initNamespaceMap() {
		// Two prefixes, "d" and "h", are registered; pages that resolve properties by prefix can
		// only use these.
		namespacePrefixToUriMap = new HashMap();
		namespacePrefixToUriMap.put("d", "DAV:");
		namespacePrefixToUriMap.put("h", "http://sydedex.nl/cms/1.0");
	}


	public void destroy() {
		servletContext = null;
	}

	/**
	 * Declared final so subclasses customise behaviour only through the abstract hooks and
	 * default-class methods, not the dispatch flow.
	 */
	public final void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {

        HttpServletRequest req = (HttpServletRequest)servletRequest;
        HttpServletResponse resp = (HttpServletResponse)servletResponse;
        
        // The matcher runs for every request, even one later passed on because of its ignored
        // suffix.
        RequestURLMatch requestURLMatch = requestURLMatcher.matchRequestURL(req);
        // Ignored suffixes take priority over a match; such requests still get the request
        // wrapper, so downstream sees the base path removed from the URI and the servlet path.
        if (containsIgnoreTypes(req.getRequestURL().toString())) {
			HttpServletRequest wrappedReq = new RequestURLMatchHttpServletRequestWrapper(req, urlBasePath);
        	filterChain.doFilter(wrappedReq, servletResponse);
        }
		else if (requestURLMatch == null) {
            log.info("requestURLMatch == null");
			filterChain.doFilter(servletRequest, servletResponse);
		} else {
            log.info("found a matching request URL");
			try {
                // ClientException from bean creation or the forward is sorted by the catches
                // below: not-found exceptions become a 404 with the exception message, and any
                // other becomes a ServletException.
                RepositoryBean repositoryBean = createRepositoryBean(requestURLMatch);
                RepositoryContext repositoryContext = new SimpleRepositoryContext(req,
						resp,
						repositoryBean,
						namespacePrefixToUriMap,
						requestURLMatch,
						htmlPartExtractor,
						documentPathsReplacer,
						repositoryContentCharacterEncoding);

                log.info("repositoryContext=" + repositoryContext);

				// The context must be in the holder before forwarding, because
				// SimpleRequestURLMatch.getReversedExternalURI reads the repository bean from it
				// when the page encodes URLs.
				RepositoryContextHolder.setRepositoryContext(repositoryContext);

				try {
                    req.setAttribute(repositoryBeanName, new RepositoryBeanELFacade(repositoryBean));
                    req.setAttribute(repositoryContextBeanName, new RepositoryContextELFacade(repositoryContext));

					RequestURLMatchHttpServletResponseWrapper wrapper = new RequestURLMatchHttpServletResponseWrapper(req, resp, requestURLMatch);
					HttpServletRequest wrappedReq = new RequestURLMatchHttpServletRequestWrapper(req, urlBasePath);
					// The request wrapper delegates setAttribute, so "urlBase" is stored on the
					// underlying request and pages can read the configured base path.
					wrappedReq.setAttribute("urlBase", urlBasePath);
					// The dispatcher comes from the original request, but the target receives the
					// wrappers, so it sees the adjusted servlet path and gets external URLs from
					// encodeURL.
					req.getRequestDispatcher(requestURLMatch.getInternalDispatchURL()).forward(wrappedReq, wrapper);
				} finally {
					req.removeAttribute(repositoryBeanName);
					req.removeAttribute(repositoryContextBeanName);
					RepositoryContextHolder.resetRepositoryContext();
				}
            } catch (DocumentNotFoundException e) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
            } catch (CollectionNotFoundException e) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
			} catch (ClientException e) {
				throw new ServletException(e);
			}
		}
	}
    
	private boolean containsIgnoreTypes(String url){
		if(ignoreTypes != null && url != null){
			int urlSuffixIdx = url.lastIndexOf('.');
			if(urlSuffixIdx > -1){
		        String suffix = url.substring(urlSuffixIdx + 1).toLowerCase();
				return ignoreTypes.contains(suffix);
			}
		}
		return false;
	}

	protected abstract String getDefaultRequestURLMatcherClass();

	protected String getDefaultHTMLPartExtractorClass() {
		return DEFAULT_HTML_PART_EXTRACTOR;
	}

	protected String getDefaultDocumentPathsReplacer() {
		return DEFAULT_DOCUMENT_PATHS_REPLACER;
	}

	protected abstract RepositoryBean createRepositoryBean(RequestURLMatch requestURLMatch)
																		throws ClientException;
	
    /**
     * Get the name of this filter (as declared in web.xml)
     * @return The name of this filter
     */
    protected String getFilterName(){
        return this.filterName;
    }
    

    /**
     * Wraps the response so links written by the internal page are rewritten to external URIs
     * through the match.
     */
    private static class RequestURLMatchHttpServletResponseWrapper extends HttpServletResponseWrapper {
		Logger log = LoggerFactory.getLogger(RequestURLMatchHttpServletResponseWrapper.class);
		private HttpServletRequest httpServletRequest;
		private RequestURLMatch requestURLMatch;

		public RequestURLMatchHttpServletResponseWrapper(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, RequestURLMatch requestURLMatch) {
			super(httpServletResponse);
			this.httpServletRequest = httpServletRequest;
			this.requestURLMatch = requestURLMatch;
		}

		/**
		 * If the match yields an external URI, the context path is put in front before normal
		 * session encoding: context "/app" and external "/news/a.html" give "/app/news/a.html". A
		 * ClientException or a null result keeps the internal URL unchanged.
		 */
		public String encodeURL(String internalURL) {
            String externalUri = null;
			try { 
				externalUri = requestURLMatch.getReversedExternalURI(internalURL);
			} catch (ClientException e) {
			}
            if (externalUri != null) {
                log.info("encodeURL(" + internalURL + ") returns " + super.encodeURL(httpServletRequest.getContextPath() + externalUri));
				return super.encodeURL(httpServletRequest.getContextPath() + externalUri);
			} else {
				log.info("encodeURL(" + internalURL + ") returns " + super.encodeURL(internalURL));
				return super.encodeURL(internalURL);
			}
		}

		/**
		 * Same rewrite and fallback as encodeURL, applied to redirect targets.
		 */
		public String encodeRedirectURL(String internalURL) {
			String externalUri = null;
			try { 
				externalUri = requestURLMatch.getReversedExternalURI(internalURL);
			} catch (ClientException e) {
			}
            if (externalUri != null) {
                log.info("encodeRedirectURL(" + internalURL + ") to " + super.encodeRedirectURL(httpServletRequest.getContextPath() + externalUri));
				return super.encodeRedirectURL(httpServletRequest.getContextPath() + externalUri);
			} else {
				log.info("encodeRedirectURL(" + internalURL + ") to " + super.encodeRedirectURL(internalURL));
				return super.encodeRedirectURL(internalURL);
			}
		}
	}

	/**
	 * Wraps the request so the base-path prefix is hidden from the forwarded page and directory
	 * URLs resolve to index.jsp.
	 */
	static class RequestURLMatchHttpServletRequestWrapper extends HttpServletRequestWrapper {
		Logger log = LoggerFactory.getLogger(RequestURLMatchHttpServletRequestWrapper.class);
		private HttpServletRequest req = null;

		private String contextPrefix;
		public RequestURLMatchHttpServletRequestWrapper(HttpServletRequest req, String contextPrefix) {
			super(req);
			log.info("wrapped request URL " + req.getRequestURL());
			log.info("wrapped request URI " + req.getRequestURI());
			log.info("wrapped servlet Path " + req.getServletPath());
			this.req = req;
			// Prefix normalised to a leading slash: "site" and "/site" both become "/site".
			this.contextPrefix = (contextPrefix.startsWith("/")) ? contextPrefix : "/" + contextPrefix;
		}

		public String getRequestURI(){
			// replaceFirst treats the prefix as a regular expression and removes its first
			// occurrence anywhere in the URI: with prefix "/site", "/ctx/site/news" becomes
			// "/ctx/news".
			String adaptedRequestURI = super.getRequestURI().replaceFirst(contextPrefix, "");
			log.info("getRequestURI()=" + adaptedRequestURI);
			return adaptedRequestURI;
		}

		public String getContextPath(){
			String path = super.getContextPath();
			log.info("getContextPath()=" + path);
			return path;
		}

		public String getServletPath(){
			log.info("super.getServletPath()=" + super.getServletPath());
			// With prefix "/site": "/site/news/" and "/site/news" both become "/news/index.jsp",
			// while "/site/a.html" becomes "/a.html".
			// A context path is only removed where it leads, before the prefix, so a page path that
			// holds its name keeps it.
			String path = super.getServletPath().replaceFirst("^" + Pattern.quote(super.getContextPath()) + "(?=/)", "");
			path = path.replaceFirst(contextPrefix, "");
			// if the path is a directory (ends with '/' or has no extension)
			// we must add the default page
			if(path.endsWith("/")){
				path += "index.jsp";
			}else if(path.lastIndexOf('.') <= path.lastIndexOf('/')){
				path += "/index.jsp";
			}
			log.info("getServletPath()=" + path);
			return path;
		}

		public StringBuffer getRequestURL(){
			StringBuffer path = super.getRequestURL();
			log.info("getRequestURL()=" + path);
			return path;
		}

		public String getRealPath(String p){
			log.info("getRealPath()=" + p);
			return super.getRealPath(p);
		}

		public String getPathTranslated(){
			log.info("getPathTranslated()=" + super.getPathTranslated());
			return super.getPathTranslated();
		}

		public String getQueryString(){
			log.info("getQueryString()=" + super.getQueryString());
			return super.getQueryString();
		}
	}
}
