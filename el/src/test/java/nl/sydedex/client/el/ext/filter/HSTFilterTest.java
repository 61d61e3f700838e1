package nl.sydedex.client.el.ext.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.sydedex.client.api.service.WebdavService;
import nl.sydedex.client.el.TestSite;
import nl.sydedex.client.el.context.RepositoryContext;
import nl.sydedex.client.el.context.RepositoryContextHolder;
import nl.sydedex.client.el.ext.urlmapping.RequestURLBinariesMatchImpl;
import nl.sydedex.client.el.facade.RepositoryBeanELFacade;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class HSTFilterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TestSite site;
    private HSTFilter filter;
    private MockHttpServletResponse response = new MockHttpServletResponse();
    private MockFilterChain chain = new MockFilterChain();
    private String forwardedTo;

    @Before
    public void setUp() throws Exception {
        site = new TestSite(folder.getRoot());
        filter = site.hstFilter();
    }

    private void get(String uri, TestSite.Forward forward) throws Exception {
        filter.doFilter(site.request(uri, forward), response, chain);
    }

    @Test
    public void forwardsADocumentPageToItsTypesRuleWithTheRepositoryBeansAndRewrittenLinks() throws Exception {
        get("/preview/content/news/a.html", (path, request, wrapper) -> {
            forwardedTo = path;
            assertEquals("/content/news/a.xml", ((RepositoryBeanELFacade) request.getAttribute("repository"))
                    .getRequestDocument().getPath().getRelativePath());
            assertNotNull(request.getAttribute("repositoryContext"));
            RepositoryContext context = RepositoryContextHolder.getRepositoryContext();
            assertEquals("<p><a href=\"b.html\">B</a> <img src=\"../../binaries/img/x.png\"/></p>",
                    context.getContentPartAsHTML(context.getRepositoryBean().getRequestDocument(), "body"));
            assertEquals("../about.html", context.getExternalURL(
                    context.getRepositoryBean().getBasePath().createRelativePath("/content/about.xml")));
        });
        assertEquals("/article.jsp", forwardedTo);
    }

    @Test
    public void aDocumentWithoutARuleOfItsTypeGoesToTheRuleWithoutType() throws Exception {
        get("/preview/content/about.html", (path, request, wrapper) -> forwardedTo = path);
        assertEquals("/page.jsp", forwardedTo);
    }

    @Test
    public void streamsABinaryWithItsContentTypeAndCachingHeaders() throws Exception {
        get("/preview/binaries/img/x.png", null);
        assertEquals("image/png", response.getContentType());
        assertEquals("PNGDATA", response.getContentAsString());
        assertNotNull(response.getHeader("Last-Modified"));
        assertTrue(response.getHeader("Cache-Control").startsWith("max-age="));
    }

    @Test
    public void theBinaryStreamIsClosedOnceWritten() throws Exception {
        int[] closed = { 0 };
        WebdavService service = site.closeCountingService(closed);
        new RequestURLBinariesMatchImpl(service.getBasePath().createRelativePath("/binaries/img/x.png"), service)
                .writeAssetStream(response);
        assertEquals("PNGDATA", response.getContentAsString());
        assertEquals(1, closed[0]);
    }

    @Test
    public void aFolderListingOrAMissingBinaryIsNotFound() throws Exception {
        get("/preview/binaries/img/", null);
        assertEquals(HttpServletResponse.SC_NOT_FOUND, response.getStatus());
        response = new MockHttpServletResponse();
        get("/preview/binaries/img/missing.png", null);
        assertEquals(HttpServletResponse.SC_NOT_FOUND, response.getStatus());
    }

    @Test
    public void ignoredURIsPassDownTheChainByPathAndBySuffix() throws Exception {
        get("/preview/static/logo.png", null);
        assertEquals("/static/logo.png", ((HttpServletRequest) chain.getRequest()).getServletPath());
        chain = new MockFilterChain();
        get("/preview/content/site.css", null);
        assertEquals("/content/site.css", ((HttpServletRequest) chain.getRequest()).getServletPath());
        chain = new MockFilterChain();
        MockHttpServletRequest underContext = site.request("/content/preview/content/site.css", null);
        underContext.setContextPath("/content");
        underContext.setServletPath("/preview/content/site.css");
        filter.doFilter(underContext, response, chain);
        assertEquals("/content/site.css", ((HttpServletRequest) chain.getRequest()).getServletPath());
        assertNull(forwardedTo);
    }
}
