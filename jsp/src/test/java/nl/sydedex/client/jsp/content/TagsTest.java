/*
 * JUnit tests that run JSP tags inside a simulated request. Each test gets a fresh TestSite in a
 * temporary folder and its HSTFilter. render passes a mock request through that filter, and a Page
 * callback runs tags against a MockPageContext whose output becomes the response body. The tests
 * cover the content, documents-by-type, facets and url tags, and call HippoQuerySupport directly.
 */
package nl.sydedex.client.jsp.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import nl.sydedex.client.dasl.QueryException;
import nl.sydedex.client.el.TestSite;
import nl.sydedex.client.el.apiextension.ExtendedDocument;
import nl.sydedex.client.el.context.RepositoryContextHolder;
import nl.sydedex.client.el.ext.filter.HSTFilter;
import nl.sydedex.client.el.facade.DocumentELFacade;
import nl.sydedex.client.el.facade.FacetCollectionELFacade.FacetELFacade;
import nl.sydedex.client.jsp.base.HippoQuerySupport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;

/**
 * Each tag runs on a page that HSTFilter forwards /preview/content/news/a.html to.
 */
public class TagsTest {

    /**
     * JUnit gives each test its own empty directory and deletes it afterwards, so every TestSite
     * is built from scratch.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TestSite site;
    private HSTFilter filter;
    /**
     * JUnit makes a new instance for each test, so each test gets its own response. Every render
     * call within one test still writes into this same object.
     */
    private MockHttpServletResponse response = new MockHttpServletResponse();

    /** A page that runs tags. */
    private interface Page {
        /**
         * Declared to throw Exception so that test lambdas can call tag methods and assertions
         * without wrapping checked exceptions.
         */
        void render(PageContext pageContext) throws Exception;
    }

    @Before
    public void setUp() throws Exception {
        site = new TestSite(folder.getRoot());
        filter = site.hstFilter();
    }

    /**
     * Registers the page as the handler for /preview/content/news/a.html and then copies the query
     * into both the query string and the parameters. Each pair must contain "=". For example,
     * "page=2 #3&send=yes" adds page as "2 #3" and send as "yes", unencoded. The result is
     * everything written to the shared response.
     */
    private String render(String query, final Page page) throws Exception {
        MockHttpServletRequest request = site.request("/preview/content/news/a.html", (path, req, resp) -> {
            PageContext pageContext = new MockPageContext(site.servletContext, req, resp);
            page.render(pageContext);
            // Flushes the page's writer so that everything the tags wrote has reached the response
            // before it is read.
            pageContext.getOut().flush();
        });
        request.setQueryString(query);
        if (query != null) {
            for (String parameter : query.split("&")) {
                request.addParameter(parameter.split("=")[0], parameter.split("=")[1]);
            }
        }
        // The page lambda runs during this call, while the filter dispatches the request. The
        // response is read only after the call returns.
        filter.doFilter(request, response, new MockFilterChain());
        return response.getContentAsString();
    }

    @Test
    public void contentWritesTheRequestDocumentsPartWithRewrittenLinks() throws Exception {
        // The first tag has no document path, so it writes the body of the request's own document.
        // The second tag names b.xml and writes its introduction straight after, with no
        // separator, which is why the text runs on as "</p>Intro B".
        assertEquals("<p><a href=\"b.html\">B</a> <img src=\"../../binaries/img/x.png\"/></p>Intro B", render(null, pc -> {
            ContentTag tag = new ContentTag();
            tag.setJspContext(pc);
            tag.setPartName("body");
            tag.doTag();
            tag = new ContentTag();
            tag.setJspContext(pc);
            tag.setPartName("introduction");
            tag.setDocumentPath("/content/news/b.xml");
            tag.doTag();
        }));
    }

    @Test
    public void documentsByTypeListsTheNewestDocumentsOfTheType() throws Exception {
        String html = render(null, pc -> {
            DocumentsByTypeTag tag = new DocumentsByTypeTag();
            tag.setJspContext(pc);
            tag.setContentType("article");
            // With a limit of one article, the assertions below show that B is the document kept
            // and that A is left out.
            tag.setMaxItems(1);
            tag.doTag();
        });
        assertTrue(html, html.contains("<a title=\"Title B\" href=\"b.html\">Title B</a>"));
        assertTrue(html, html.contains("<p class=\"date\">03-02-2026</p>"));
        assertTrue(html, html.contains("<p>Intro B</p>"));
        assertTrue(html, !html.contains("Title A"));
    }

    @Test
    public void facetsStoresTheFacetsOfTheQueryInVar() throws Exception {
        render(null, pc -> {
            FacetsTag tag = new FacetsTag();
            // FacetsTag is driven through setPageContext and doStartTag/doEndTag, while ContentTag
            // and DocumentsByTypeTag use setJspContext and doTag.
            tag.setPageContext(pc);
            tag.setVar("facets");
            tag.setLocation("/content");
            tag.setQueryClass(TypeFacetsQuery.class.getName());
            tag.doStartTag();
            tag.doEndTag();
            List facets = (List) pc.getAttribute("facets");
            // There is one facet per distinct h:type value, checked in the order they come back:
            // page first, then article, which counts two documents.
            assertEquals(2, facets.size());
            assertEquals("page", ((FacetELFacade) facets.get(0)).getFacet().get("type"));
            assertEquals("article", ((FacetELFacade) facets.get(1)).getFacet().get("type"));
            assertEquals(2, ((FacetELFacade) facets.get(1)).getTotal());
        });
    }

    @Test
    public void facetsFailsForAnUnknownOrWrongQueryClass() throws Exception {
        // A null class name gives null instead of an exception.
        assertNull(HippoQuerySupport.getQueryInstance(null));
        // One name is a class that does not exist and the other is a class that is not a Query.
        // Both must fail the same way.
        for (final String queryClass : new String[] {"no.such.Query", String.class.getName()}) {
            render(null, pc -> {
                FacetsTag tag = new FacetsTag();
                tag.setPageContext(pc);
                tag.setVar("facets");
                tag.setQueryClass(queryClass);
                // doStartTag succeeds for both names, and the failure shows up only in doEndTag,
                // as a JspException.
                tag.doStartTag();
                try {
                    tag.doEndTag();
                    fail();
                } catch (JspException expected) {
                    assertTrue(expected.getMessage().startsWith("Unable to create query:"));
                }
            });
        }
    }

    @Test
    public void executeQueryRunsAQueryAgainstTheRepositoryBean() throws Exception {
        render(null, pc -> {
            TypeFacetsQuery query = new TypeFacetsQuery();
            // No tag is involved here, so construct has to be called by hand before the query
            // runs.
            query.construct();
            List documents = HippoQuerySupport.executeQuery(RepositoryContextHolder.getRepositoryContext().getRepositoryBean(),
                    query, "/content/news", false).getDocuments();
            assertEquals(2, documents.size());
            assertEquals("article", ((ExtendedDocument) documents.get(0)).getExtendedMetadata().getProperty(TestSite.CMS, "type"));
            try {
                // A location that does not exist must raise QueryException, which the empty catch
                // below accepts as the expected outcome.
                HippoQuerySupport.executeFacetsQuery(RepositoryContextHolder.getRepositoryContext().getRepositoryBean(), query, "/nowhere");
                fail();
            } catch (QueryException expected) {
            }
        });
    }

    @Test
    public void urlWritesTheMappedURLWithTheRequestsEncodedParametersLessTheConfiguredOnes() throws Exception {
        // The query gives page as "2 #3", which is written encoded as "2+%233": the space becomes
        // "+" and "#" becomes "%23". The send parameter is missing from both expected URLs.
        String out = render("page=2 #3&send=yes", pc -> {
            UrlTag tag = new UrlTag();
            tag.setPageContext(pc);
            // Written relative to the request's page: /content/about.xml, seen from
            // /content/news/a.html, becomes ../about.html.
            tag.setLocation("/content/about.xml");
            tag.doStartTag();
            tag.doEndTag();
            tag = new UrlTag();
            tag.setPageContext(pc);
            tag.setItem(new DocumentELFacade(RepositoryContextHolder.getRepositoryContext().getRepositoryBean().getRequestDocument()));
            tag.setVar("link");
            // With var set, the full /preview URL is stored in the page attribute instead of being
            // written. That is why the output holds only the first tag's link.
            tag.setExternalize(true);
            tag.doStartTag();
            tag.doEndTag();
            assertEquals("/preview/content/news/a.html?page=2+%233", pc.getAttribute("link"));
        });
        assertEquals("../about.html?page=2+%233", out);
    }

    @Test
    public void withoutAWebdavServiceUrlWritesTheValueEscaped() throws Exception {
        // This request never goes through the filter, so the tag has to write the URL without a
        // WebDAV service.
        MockHttpServletRequest request = new MockHttpServletRequest(site.servletContext, "GET", "/plain.jsp");
        request.addParameter("a", "1");
        PageContext pc = new MockPageContext(site.servletContext, request, response);
        UrlTag tag = new UrlTag();
        tag.setPageContext(pc);
        tag.setValue("/x.jsp?q=<b>");
        tag.doStartTag();
        tag.doEndTag();
        pc.getOut().flush();
        // The value's < and > become entities, and the request's a=1 is appended after a second
        // "?".
        assertEquals("/x.jsp?q=&lt;b&gt;?a=1", response.getContentAsString());
    }
}
