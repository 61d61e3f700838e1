package nl.sydedex.client.el.webdav;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import nl.sydedex.client.api.service.WebdavService;
import nl.sydedex.client.event.service.UpdateNotificationConfig;
import nl.sydedex.client.webdav.FolderWebdavService;
import nl.sydedex.client.webdav.WebdavConfig;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Keeps one WebdavService per WebdavConfig, one registry per servlet context. The Spring bean
 * names of the configurations that a filter uses travel with the request as attributes.
 */
public class WebdavServiceRegistry {

    private static final String REGISTRY_ATTRIBUTE = WebdavServiceRegistry.class.getName();
    private static final String WEBDAV_CONFIGURATION_ATTRIBUTE = REGISTRY_ATTRIBUTE + ".webdavConfigurationName";
    private static final String WEBDAV_BINARIES_CONFIGURATION_ATTRIBUTE = REGISTRY_ATTRIBUTE + ".webdavBinariesConfigurationName";
    private static final String UPDATE_NOTIFIER_CONFIGURATION_ATTRIBUTE = REGISTRY_ATTRIBUTE + ".updateNotifierConfigurationName";

    private final Map<WebdavConfig, WebdavService> services = new HashMap<WebdavConfig, WebdavService>();

    public static synchronized WebdavServiceRegistry getInstance(ServletContext servletContext) {
        WebdavServiceRegistry registry = (WebdavServiceRegistry) servletContext.getAttribute(REGISTRY_ATTRIBUTE);
        if (registry == null) {
            registry = new WebdavServiceRegistry();
            servletContext.setAttribute(REGISTRY_ATTRIBUTE, registry);
        }
        return registry;
    }

    public WebdavService getWebdavService(WebdavConfig webdavConfig) {
        return getWebdavService(webdavConfig, null);
    }

    /**
     * The update notification config does not change which service a config gets: the stand-in
     * service keeps no cache to notify.
     */
    public synchronized WebdavService getWebdavService(WebdavConfig webdavConfig, UpdateNotificationConfig updateNotificationConfig) {
        WebdavService service = services.get(webdavConfig);
        if (service == null) {
            service = new FolderWebdavService(webdavConfig);
            services.put(webdavConfig, service);
        }
        return service;
    }

    public static void setSpringWebdavConfigurationName(HttpServletRequest request, String name) {
        request.setAttribute(WEBDAV_CONFIGURATION_ATTRIBUTE, name);
    }

    public static void setSpringWebdavBinariesConfigurationName(HttpServletRequest request, String name) {
        request.setAttribute(WEBDAV_BINARIES_CONFIGURATION_ATTRIBUTE, name);
    }

    public static void setSpringUpdateNotifierConfigurationName(HttpServletRequest request, String name) {
        request.setAttribute(UPDATE_NOTIFIER_CONFIGURATION_ATTRIBUTE, name);
    }

    /**
     * The service of the WebdavConfig bean that the request's attribute names, else of the bean
     * with the default name; null when there is neither name.
     */
    public static WebdavService getWebdavService(HttpServletRequest request, String defaultConfigName) {
        String name = (String) request.getAttribute(WEBDAV_CONFIGURATION_ATTRIBUTE);
        if (name == null) {
            name = defaultConfigName;
        }
        if (name == null) {
            return null;
        }
        ServletContext servletContext = request.getServletContext();
        ApplicationContext appContext = WebApplicationContextUtils.getWebApplicationContext(servletContext);
        return getInstance(servletContext).getWebdavService((WebdavConfig) appContext.getBean(name));
    }
}
