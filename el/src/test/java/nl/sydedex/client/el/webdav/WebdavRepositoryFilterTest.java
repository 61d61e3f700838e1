package nl.sydedex.client.el.webdav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.servlet.http.HttpServletResponse;

import nl.sydedex.client.api.service.WebdavService;
import nl.sydedex.client.el.TestSite;
import nl.sydedex.client.el.context.RepositoryContext;
import nl.sydedex.client.el.context.RepositoryContextHolder;
import nl.sydedex.client.el.context.impl.SimpleRepositoryContext;
import nl.sydedex.client.el.facade.RepositoryBeanELFacade;
import nl.sydedex.client.el.servlet.BinariesServlet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Runs requests through the filter with "/site" as URL base. Each request's forward callback runs
 * inside the filter.
 */
public class WebdavRepositoryFilterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TestSite site;
    private WebdavRepositoryFilter filter;
    private MockHttpServletResponse response = new MockHttpServletResponse();
    private String forwardedTo;

    @Before
    public void setUp() throws Exception {
        site = new TestSite(folder.getRoot());
        MockFilterConfig config = new MockFilterConfig(site.servletContext, "site");
        // The filter reads its repository settings from this file and strips "/site" as the URL
        // base.
        config.addInitParameter("configurationFile", "/WEB-INF/repository.properties");
        config.addInitParameter("urlBasePath", "/site");
        filter = new WebdavRepositoryFilter();
        filter.init(config);
    }

    private void get(String uri, TestSite.Forward forward) throws Exception {
        // A fresh MockFilterChain per call.
        filter.doFilter(site.request(uri, forward), response, new MockFilterChain());
    }

    @Test
    public void forwardsADocumentToContentJspWithTheRepositoryBeansAndMapsItsURLBack() throws Exception {
        get("/site/content/news/a.html", (path, request, wrapper) -> {
            forwardedTo = path;
            RepositoryContext context = RepositoryContextHolder.getRepositoryContext();
            RepositoryBeanELFacade repository = (RepositoryBeanELFacade) request.getAttribute("repository");
            assertEquals("/content/news/a.xml", repository.getRequestDocument().getPath().getRelativePath());
            assertTrue(((RepositoryContext) request.getAttribute("repositoryContext")).getRepositoryBean() instanceof RepositoryBeanELFacade);
            // Only the dispatch JSP is encoded back to the request document's URL. Other paths
            // pass unchanged.
            assertEquals("/site/content/news/a.html", wrapper.encodeURL("/content.jsp"));
            assertEquals("/other.jsp", wrapper.encodeURL("/other.jsp"));
            assertEquals("/site/content/news/a.html", context.getExternalURL(context.getRepositoryBean().getRequestDocumentPath()));
            // Links and image sources in the body part are rewritten to external URLs under
            // "/site".
            assertEquals("<p><a href=\"/site/content/news/b.html\">B</a> <img src=\"/site/binaries/img/x.png\"/></p>",
                    context.getContentPartAsHTML(context.getRepositoryBean().getRequestDocument(), "body"));
        });
        assertEquals("/content.jsp", forwardedTo);
        assertNull(RepositoryContextHolder.getRepositoryContext());
    }

    @Test
    public void aContextPathNamedLikeAFolderStaysInTheForwardedServletPath() throws Exception {
        // The context path "/news" equals a folder name. Only the leading context path is removed,
        // so "/content/news/a.html" keeps its "news".
        MockHttpServletRequest request = site.request("/news/site/content/news/a.html",
                (path, wrappedRequest, wrapper) -> forwardedTo = wrappedRequest.getServletPath());
        request.setContextPath("/news");
        request.setServletPath("/site/content/news/a.html");
        filter.doFilter(request, response, new MockFilterChain());
        assertEquals("/content/news/a.html", forwardedTo);
    }

    @Test
    public void binariesServletStreamsTheRequestDocumentWithItsContentType() throws Exception {
        get("/site/binaries/img/x.png", (path, request, wrapper) -> {
            forwardedTo = path;
            new BinariesServlet().service(request, wrapper);
        });
        // Binaries forward to "/binaries/" rather than "/content.jsp".
        assertEquals("/binaries/", forwardedTo);
        assertEquals("image/png", response.getContentType());
        assertEquals("PNGDATA", response.getContentAsString());
    }

    @Test
    public void binariesServletClosesTheContentStream() throws Exception {
        // A one-element array lets the service record closes where the test can read them
        // afterwards.
        int[] closed = { 0 };
        WebdavService service = site.closeCountingService(closed);
        // The context is set by hand without the filter, and reset in finally so no later test
        // sees it.
        RepositoryContextHolder.setRepositoryContext(new SimpleRepositoryContext(null, null, new WebdavRepositoryBean(
                service.getBasePath().createRelativePath("/binaries/img/x.png"), service), null, null, null, null, "UTF-8"));
        try {
            new BinariesServlet().service(new MockHttpServletRequest("GET", "/binaries/"), response);
        } finally {
            RepositoryContextHolder.resetRepositoryContext();
        }
        assertEquals("PNGDATA", response.getContentAsString());
        // The content stream is closed exactly once.
        assertEquals(1, closed[0]);
    }

    @Test
    public void binariesServletAnswers404ForAMissingDocumentAnd500ForACollection() throws Exception {
        TestSite.Forward binaries = (path, request, wrapper) -> new BinariesServlet().service(request, wrapper);
        get("/site/binaries/img/missing.png", binaries);
        assertEquals(HttpServletResponse.SC_NOT_FOUND, response.getStatus());
        // A new response is needed, or the 404 status would remain.
        response = new MockHttpServletResponse();
        get("/site/binaries/img", binaries);
        assertEquals(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response.getStatus());
        assertTrue(response.getErrorMessage().contains("collection"));
    }
}
