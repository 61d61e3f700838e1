/*
 * Builds a link to a document, either relative or external, through URL mapper and mapping beans
 * taken from the Spring web application context, and writes it to the page or stores it in a page
 * attribute. doStartTag copies the current request parameters and strips the configured ones.
 * Subclasses can then change that parameter set through the protected helpers. doEndTag maps the
 * document path, appends the remaining parameters and can HTML-escape the result. The mapper and
 * mapping beans are kept in static fields, so they are looked up once and then shared by every tag
 * instance.
 */
package nl.sydedex.client.jsp.content;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import nl.sydedex.client.api.service.WebdavService;
import nl.sydedex.client.el.apiextension.impl.ExtendedDocumentWrapper;
import nl.sydedex.client.el.ext.urlmapping.URLParameters;
import nl.sydedex.client.el.ext.urlmapping.bean.URLElements;
import nl.sydedex.client.el.ext.urlmapping.bean.URLMapping;
import nl.sydedex.client.el.ext.urlmapping.mapper.URLMapper;
import nl.sydedex.client.el.facade.DocumentELFacade;
import nl.sydedex.client.el.webdav.WebdavServiceRegistry;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class UrlTag extends BodyTagSupport {

    Logger log = LoggerFactory.getLogger(UrlTag.class);
    
    private static final String REQ_REWRITER_ATTRIBUTE = "";
    
    /**
     * List of parameters to remove 
     */
    public static final String CONTEXT_PARAM_REMOVED_URL_PARAMS = "nl.sydedex.client.el.ext.urlmapping.RemovedURLParameters";
    
    /**
     * These URL parameters are removed from requests when no list is configured
     */
    public static final String DEFAULT_REMOVED_URL_PARAMS = "send,pollname,vote";
    
    /**
     * Document content link option passed to the URL mapper.
     */
    public static final boolean NO_DOCUMENT_CONTENT_LINK = false;

    private String var;

    /**
     * Defaults to true, so output is HTML-escaped unless the page turns it off.
     */
    protected boolean escape = true;

    protected boolean externalize = false;

    /**
     * Records whether setExternalize was called; when it is still false, doEndTag asks the mapper
     * whether this request should be externalized rather than using the field's default.
     */
    protected boolean isExternalizeSet = false;

    protected String location;

    protected DocumentELFacade item;

    protected String value;

    protected String urlBase;
    
    protected HttpServletRequest request; 
    
    protected URLParameters urlParameters;
    
    protected boolean clearParameters;
    
    private ApplicationContext appContext = null;

    private static URLMapping mapping;

    private static URLMapper mapper;

    public UrlTag() {
        log.debug("constructor");
    }
    /**
     * Builds a new URLParameters from the request parameter map before removing the configured
     * names, so the parameter changes are meant for the generated link. Returning
     * EVAL_BODY_BUFFERED has the container evaluate and buffer the tag body.
     */
    public int doStartTag() throws JspException {
        request = (HttpServletRequest)pageContext.getRequest();
        urlParameters = new URLParameters(request.getParameterMap());
        deleteConfiguredURLParameters();
        return EVAL_BODY_BUFFERED;
    }
    /**
     * The document path comes from item first and falls back to location. If no WebDAV service is
     * found for the request, the raw value is used as the URL instead of a mapped one. Any
     * exception, including a failed write, is logged and swallowed and EVAL_PAGE is still
     * returned, so the page keeps rendering and this tag emits nothing.
     */
    public int doEndTag() throws JspException {
        try {
            // Read before mapping, from the parameter set already trimmed in doStartTag and by any
            // subclass calls.
            String urlParametersString = urlParameters.getRequestParameterString();
            String urlValue = "";

            ServletContext servletContext = pageContext.getServletContext();
    
            URLMapper urlMapper = getURLMapper(servletContext);
            URLMapping urlMapping = getURLMapping(servletContext);
            
            String defaultWebdavConfig = servletContext.getInitParameter(
                    "defaultWebdavConfigName");
            WebdavService webdavService = WebdavServiceRegistry.getWebdavService(
                    request, defaultWebdavConfig);
            
            if (webdavService == null) {
                log.debug("No webdav service available");
                urlValue = value;
            } else {
                String documentPath = null;
                
                if (item != null) {
                    // item is cast to ExtendedDocumentWrapper, so a facade of another type throws
                    // ClassCastException, which the outer catch only logs.
                    documentPath = ( (ExtendedDocumentWrapper)item).getPath()
                            .getRelativePath();
                } else if (location != null) {
                    documentPath = location;
                }
                log.debug("Create link for document path: "+documentPath);
                
                URLElements urlElements = urlMapper.getURLElements(request,
                        webdavService, documentPath, value);
                if (!isExternalizeSet) {
                    externalize = mapper.getRequestURLExternalize(request);
                }
                // Both branches pass NO_DOCUMENT_CONTENT_LINK, so only the choice between external
                // and relative form differs.
                if (externalize) {
                    log.debug("Externalize link");
                    urlValue = urlMapper.getExternalURL(request,
                            urlElements, urlMapping, NO_DOCUMENT_CONTENT_LINK);
                } else {
                    log.debug("Create relative link");
                    urlValue = urlMapper.getRelativeURL(request,
                            urlElements, urlMapping, NO_DOCUMENT_CONTENT_LINK);
                }
            }
            if (urlParametersString != null) {
                urlValue += urlParametersString;
            }
            // Escaping runs last so the parameter string is escaped too, for example "a=1&b=2"
            // becomes "a=1&amp;b=2".
            if (escape) {
                urlValue = StringEscapeUtils.escapeHtml(urlValue);
            }
            // With var set, the URL is only stored as a page-scope attribute and nothing is
            // written to the output.
            if (var != null) {
                pageContext.setAttribute(var, urlValue);
            } else {
                try {
                    pageContext.getOut().append(urlValue);
                } catch (IOException io) {
                    throw new JspException(io);
                }
            }
        } catch (Exception e) {
            log.error("Error while generating url: {}", e.getLocalizedMessage());
            log.debug("Error while generating url", e);
        }
        return EVAL_PAGE;
    }
    
    /**
     * Removes the parameter from the request URL
     * 
     * @param name parameter to delete
     */
    protected void deleteURLParameter(String name) {
        urlParameters.deleteRequestParameter(name);
    }
    
    /**
     * Set the parameter with value in the request URL
     * 
     * @param name name of parameter
     * @param value value of the parameter
     */
    protected void setURLParameter(String name, String value) {
        urlParameters.setRequestParameter(name, value);
    }
    
    /**
     * Add a value to the given parameter in the request URL. 
     * 
     * @param name
     * @param value
     */
    protected void addURLParameter(String name, String value) {
        urlParameters.addRequestParameter(name, value);
    }
    
    /**
     * Deletes all parameters
     */
    protected void clearURLParameters() {
        urlParameters.clearParameters();
    }
    
    /**
     * Removes all parameters from the request URL except the given ones.
     * 
     * @param values
     */
    protected void clearExceptParameters(String values) {
        urlParameters.clearExceptParameters(values);
    }
    
    /**
     * Remove configured URL parameters from request
     */
    protected void deleteConfiguredURLParameters() {
        try {
            String removedURLParameters = pageContext.getServletContext().getInitParameter(
                    CONTEXT_PARAM_REMOVED_URL_PARAMS);
            
            if (removedURLParameters == null) {
                removedURLParameters = DEFAULT_REMOVED_URL_PARAMS;
                log.debug("Remove default URL params: "+DEFAULT_REMOVED_URL_PARAMS);
            }
            
            if (removedURLParameters != null && !removedURLParameters.trim().equals("")) {
                List parameters = Arrays.asList(removedURLParameters.split(","));
                for (Iterator iter = parameters.iterator(); iter.hasNext(); ) {
                    deleteURLParameter(((String)iter.next()).trim());
                }
            }
        } catch (Exception e) {
            // Failures here are logged only at debug level, so the link is still built with
            // whatever parameters remain.
            log.debug("Remove URL parameter exception: {}", e.getLocalizedMessage());
        }   
    }
    
    public String getVar() {
        return var;
    }

    public void setVar(String var) {
        this.var = var;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public DocumentELFacade getItem() {
        return item;
    }

    public void setItem(DocumentELFacade item) {
        this.item = item;
    }

    public boolean getEscape() {
        return escape;
    }

    public void setEscape(boolean escape) {
        this.escape = escape;
    }

    public boolean getExternalize() {
        return externalize;
    }

    public void setExternalize(boolean externalize) {
        // Setting the flag means an explicit false is kept instead of being replaced by the
        // mapper's per-request choice.
        this.isExternalizeSet = true;
        this.externalize = externalize;
    }

    /**
     * The application context is cached per tag instance, but the bean named "URLMapper" is stored
     * in a static field. The first lookup by any instance therefore serves all later ones.
     */
    private URLMapper getURLMapper(ServletContext servletContext) {
        if (appContext == null)
            appContext = WebApplicationContextUtils
                    .getWebApplicationContext(servletContext);
        if (mapper == null) {
            log.debug("mapping initialization");
            mapper = (URLMapper) appContext.getBean("URLMapper");
        }
        return mapper;
    }

    /**
     * Same lazy lookup as getURLMapper, for the bean named "URLMapping", which is also held
     * statically and shared.
     */
    private URLMapping getURLMapping(ServletContext servletContext) {
        if (appContext == null)
            appContext = WebApplicationContextUtils
                    .getWebApplicationContext(servletContext);
        if (mapping == null) {
            log.debug("mapping initialization");
            mapping = (URLMapping) appContext.getBean("URLMapping");
        }
        return mapping;
    }
}
