package nl.sydedex.client.el.filter;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Matches a request URL to a {@link RequestURLMatch} instance.
 */
public interface RequestURLMatcher {
    /**
     * Sets the configuration file, which exact content type depends on the matcher which implements this interface.
     * If a matcher does not need a configuration file, then this setter simply should do nothing.
     */
    void setConfigurationFile(String configurationFile);

    /**
     * Sets a base string in case the URL base path should be different inside this web application with respect
     * to the URL base path to the context path.
     */
    void setUrlBasePath(String urlBasePath);

    /**
     * Sets a log label.
     */
    void setLoglabel(String loglabel);

    /**
     * Initializes anything after the the configuration file, the loglabel and the URL base path is set.
     */
    void init(ServletContext servletContext);

    /**
     * Matches the request URL.
     */
    RequestURLMatch matchRequestURL(HttpServletRequest httpServletRequest);

}
