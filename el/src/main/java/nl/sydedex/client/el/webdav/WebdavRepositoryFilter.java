package nl.sydedex.client.el.webdav;

import nl.sydedex.client.api.ClientException;
import nl.sydedex.client.api.service.WebdavService;
import nl.sydedex.client.el.context.RepositoryBean;
import nl.sydedex.client.el.filter.RequestURLMatch;
import nl.sydedex.client.el.filter.impl.AbstractRepositoryFilter;
import nl.sydedex.client.webdav.WebdavConfig;

/**
 * Extends AbstractRepositoryFilter by defining the default RequestURLMatcher and implementing the
 * createRepositoryBean method using a WebdavService instance retrieved from a WebdavServiceRegistry.
 */
public class WebdavRepositoryFilter extends AbstractRepositoryFilter {

    /**
     * This is the matcher class name returned to AbstractRepositoryFilter when no
     * RequestURLMatcher is configured.
     */
    private static final String DEFAULT_REQUEST_URL_MATCHER = SimpleWebdavRequestURLMatcher.class.getName();

    /**
     * Returns DEFAULT_REQUEST_URL_MATCHER, used in AbstractRepositoryFilter.init() if no RequestURLMatcher has been
     * explicitly set.
     */
    @Override
    protected String getDefaultRequestURLMatcherClass() {
        return DEFAULT_REQUEST_URL_MATCHER;
    }

    /**
     * Creates a RepositoryBean using a WebdavService instance retrieved from a WebdavServiceRegistry
     * @param requestURLMatch RequestURLMatch instance representing the URL being requested
     * @return RepositoryBean instance based on a WebdavService
     * @throws ClientException
     */
    @Override
    protected RepositoryBean createRepositoryBean(RequestURLMatch requestURLMatch) throws ClientException {
        // The cast relies on the matcher supplying a WebdavConfig, as
        // SimpleWebdavRequestURLMatcher does. Any other config type throws ClassCastException.
        WebdavConfig webdavConfig = (WebdavConfig) requestURLMatch.getRepositoryConfig();
        WebdavServiceRegistry webdavServiceRegistry = WebdavServiceRegistry.getInstance(servletContext);
        // The registry is obtained per servlet context. This lookup passes only the WebdavConfig,
        // whereas the matcher also passes its UpdateNotificationConfig.
        WebdavService webdavService = webdavServiceRegistry.getWebdavService(webdavConfig);
        return new WebdavRepositoryBean(requestURLMatch.getRequestDocumentPath(), webdavService);
    }

}
