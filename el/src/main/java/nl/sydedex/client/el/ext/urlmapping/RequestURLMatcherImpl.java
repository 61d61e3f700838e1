/*
 * Chooses, for each request, between serving a binary asset and resolving a document page. init
 * must run first: it stores the servlet context, loads the Spring web application context, and
 * puts the URLMapping and URLMapper beans into static fields shared by every instance. The
 * bean-name setters name the WebDAV and update-notification configurations. matchRequestURL
 * fetches those beans on each call, gets services from the registry, and returns a binaries match
 * for an asset or a document match otherwise.
 */
package nl.sydedex.client.el.ext.urlmapping;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import nl.sydedex.client.api.ClientException;
import nl.sydedex.client.api.content.DocumentPath;
import nl.sydedex.client.api.service.WebdavService;
import nl.sydedex.client.el.ext.urlmapping.bean.URLElements;
import nl.sydedex.client.el.ext.urlmapping.bean.URLMapping;
import nl.sydedex.client.el.ext.urlmapping.mapper.URLMapper;
import nl.sydedex.client.el.ext.urlmapping.mapper.URLMapperFactory;
import nl.sydedex.client.el.filter.RequestURLMatch;
import nl.sydedex.client.el.filter.RequestURLMatcher;
import nl.sydedex.client.el.webdav.WebdavServiceRegistry;
import nl.sydedex.client.event.service.UpdateNotificationConfig;
import nl.sydedex.client.webdav.WebdavConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class RequestURLMatcherImpl implements RequestURLMatcher {

	/** Logger */
	Logger log = LoggerFactory.getLogger(RequestURLMatcherImpl.class);
  	
	/**
	 * Static, so the first init that finds them null loads them and every later instance reuses
	 * them.
	 */
	private static URLMapping mapping;
	private static URLMapper mapper;
	private ServletContext servletContext;
	
	private String springWebdavConfigurationName;
	private String springWebdavBinariesConfigurationName;
	private String springUpdateNotifierConfigurationName;
	private String urlBasePath;
	private String loglabel;
	private ApplicationContext appContext=null;

	private static Map webdavConfigMap = new HashMap();
	private static Map updateNotificationMap = new HashMap();
	
	public RequestURLMatcherImpl(){
	}
	
	public void init(ServletContext servletContext){
		log.debug("init()");
		this.servletContext = servletContext;
		if (loglabel==null){
			loglabel="";
		}
		if (appContext==null){
			appContext=WebApplicationContextUtils.getWebApplicationContext(servletContext);
		}
		// Only the first init loads the beans; a later init with another servlet context keeps the
		// beans loaded first.
		if(mapping==null){
			if (log.isDebugEnabled()) log.debug("mapping initialization");
			mapping = (URLMapping) appContext.getBean("URLMapping");	
			mapper = (URLMapper) appContext.getBean("URLMapper");
		}
	}	
	
	
	
	public URLMapping getMapping() {
		return mapping;
	}

	public URLMapper getMapper() {
		return mapper;
	}

	public RequestURLMatch matchRequestURL(HttpServletRequest req) {
		log.info("matchRequestURL()");
		
		UpdateNotificationConfig updateNotificationConfig = null;
		// Without a notifier bean name, services are requested with a null notification
		// configuration.
		if (springUpdateNotifierConfigurationName!=null){
			updateNotificationConfig = (UpdateNotificationConfig)appContext.getBean(springUpdateNotifierConfigurationName);
		}
		
		WebdavServiceRegistry webdavServiceRegistry = WebdavServiceRegistry.getInstance(servletContext);
		
		// The binaries service is fetched on every request, page requests included, because the
		// document match also carries it.
		WebdavConfig binariesWebdavConfig=(WebdavConfig)appContext.getBean(springWebdavBinariesConfigurationName);	
		WebdavService binariesWebdavService = webdavServiceRegistry.getWebdavService(binariesWebdavConfig,updateNotificationConfig);
		
		// This mapper comes from URLMapperFactory for the request's servlet context, not from the
		// static mapper field loaded in init.
		URLMapper mapper = URLMapperFactory.getMapper(req.getSession().getServletContext());
		if(mapper.isAsset(req)){
			if (log.isDebugEnabled()) log.debug("ASSET FROM " + req.getRequestURI() + ((req.getQueryString() == null) ? "" : "?" + req.getQueryString()));
			DocumentPath documentPath = null;
			try {
				// For an asset, the document element is made relative to the binaries service's
				// base path; if the lookup fails, null is returned instead of a match.
				URLElements urlElements = mapper.getURLElements(req, binariesWebdavService, null);
				documentPath = binariesWebdavService.getBasePath().createRelativePath(urlElements.document());
				return new RequestURLBinariesMatchImpl(documentPath,binariesWebdavService);
			} catch (ClientException e) {
				log.info("Document or collection not found: {}", e.getMessage());
				log.debug("ClientException: ", e);
				return null;
			} catch (IncorrectURLElementsException e) {
				log.error("IncorrectURLElementsException: {}",e.getMessage());
				log.debug("IncorrectURLElementsException: ",e);
				return null;
			}
			
		} else {
			// Pages use the main WebDAV service and the static mapping loaded in init.
			WebdavConfig webdavConfig=(WebdavConfig)appContext.getBean(springWebdavConfigurationName);		
			WebdavService webdavService = webdavServiceRegistry.getWebdavService(webdavConfig,updateNotificationConfig);	
			return new RequestURLDocumentMatchImpl(req,webdavConfig,webdavService,binariesWebdavService,mapping);
		}
			
	}

	public void setConfigurationFile(String configurationFile) {
		log.debug("setConfigurationFile()");
	}


	/**
	 * Names the Spring bean holding the WebdavConfig for pages; it must be set before
	 * matchRequestURL handles a page request.
	 */
	public void setWebdavFromSpringName(String name) {
		springWebdavConfigurationName=name;
	}
	
	/**
	 * Names the binaries WebdavConfig bean; matchRequestURL looks it up on every request, so it
	 * must be set first.
	 */
	public void setWebdavBinariesFromSpringName(String name) {
		springWebdavBinariesConfigurationName=name;
	}
	
	public void setUpdateNotificationFromSpringName(String name) {
		springUpdateNotifierConfigurationName=name;
	}
	
	public void setUrlBasePath(String urlBasePath) {
		log.debug("setUrlBasePath() : {} ",urlBasePath);
		this.urlBasePath=urlBasePath;
	}

	public void setLoglabel(String loglabel){
		this.loglabel = loglabel;
	}
	

}
