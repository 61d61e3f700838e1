package nl.sydedex.client.el.ext.urlmapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;

import nl.sydedex.client.api.service.WebdavService;
import nl.sydedex.client.el.TestSite;
import nl.sydedex.client.el.ext.urlmapping.bean.URLElements;
import nl.sydedex.client.el.ext.urlmapping.bean.URLMapping;
import nl.sydedex.client.el.ext.urlmapping.mapper.docpath.DocumentPathURLElements;
import nl.sydedex.client.el.ext.urlmapping.mapper.docpath.DocumentPathURLMapper;
import nl.sydedex.client.el.ext.urlmapping.mapper.reqparam.RequestParameterElements;
import nl.sydedex.client.el.ext.urlmapping.mapper.reqparam.RequestParameterMapper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Exercises both URL mappers and the document match against a fresh TestSite in a temporary
 * folder. Every request URI starts with the "/ctx" context path.
 */
public class URLMapperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TestSite site;
    private WebdavService service;
    private URLMapping mapping;

    @Before
    public void setUp() throws Exception {
        site = new TestSite(folder.getRoot());
        service = site.documentsService();
        // The mapping comes from the application context, so the rule lookups and URL building
        // below use the site's own configured rules.
        mapping = (URLMapping) site.appContext.getBean("URLMapping");
    }

    private MockHttpServletRequest request(String uri) {
        MockHttpServletRequest request = new MockHttpServletRequest(site.servletContext, "GET", uri);
        // The mappers strip this context path before matching, which is why every URI here begins
        // with "/ctx".
        request.setContextPath("/ctx");
        return request;
    }

    @Test
    public void documentPathMapperParsesTheRequestAndBuildsURLsBack() throws Exception {
        DocumentPathURLMapper mapper = new DocumentPathURLMapper();
        mapper.setElementsClass(DocumentPathURLElements.class);
        // The ".html" request maps to an ".xml" document: "/ctx/preview/content/news/a.html" gives
        // URL base "/preview" and document "/content/news/a.xml".
        MockHttpServletRequest request = request("/ctx/preview/content/news/a.html");
        URLElements elements = mapper.getURLElements(request, service, null);
        assertEquals("/preview", elements.getURLBase());
        assertEquals("/content/news/a.xml", elements.document());
        assertEquals("article", elements.type());

        URLElements about = mapper.getURLElements(request, service, "/content/about.xml");
        assertEquals("/ctx/preview/content/about.html", mapper.getExternalURL(request, about, mapping, false));
        // The relative URL runs from the request's folder "/content/news/" up to
        // "/content/about.html", which gives "../about.html".
        assertEquals("../about.html", mapper.getURL(request, about, mapping, false));
        // With the four-argument form, the "/static/" path keeps its trailing slash and gets no
        // ".html" extension.
        assertEquals("/ctx/preview/static/", mapper.getExternalURL(request, mapper.getURLElements(request, service, null, "/static/"), mapping, false));

        mapper.setHostURI("http://example.org");
        mapper.setExternalize(true);
        // Externalize makes getURL prefix the host URI, while getRelativeURL stays relative.
        assertEquals("http://example.org/ctx/preview/content/about.html", mapper.getURL(request, about, mapping, false));
        assertEquals("../about.html", mapper.getRelativeURL(request, about, mapping, false));
        mapper.setContextMappings(Collections.singletonMap("/preview", "https://preview.example.org"));
        assertEquals("https://preview.example.org/content/about.html", mapper.getExternalURL(request, about, mapping, false));
    }

    @Test
    public void requestParameterMapperReadsTheDocParameterAndWritesItBack() throws Exception {
        RequestParameterMapper mapper = new RequestParameterMapper();
        mapper.setElementsClass(RequestParameterElements.class);
        MockHttpServletRequest request = request("/ctx/preview/page");
        request.addParameter("doc", "/content/news/a.xml");
        URLElements elements = mapper.getURLElements(request, service, null);
        assertEquals("/content/news/a.xml", elements.document());
        assertEquals("/ctx/preview", elements.folder());
        assertEquals("article", elements.type());
        assertEquals("/article.jsp", mapping.getMappingRule(elements).getMapping());
        assertFalse(mapper.isAsset(request));

        URLElements about = mapper.getURLElements(request, service, "/content/about.xml");
        // The request parameter mapper puts the document both in the path and in the "doc"
        // parameter.
        assertEquals("/ctx/preview/content/about.html?doc=/content/about.xml", mapper.getExternalURL(request, about, mapping, false));

        // setParameter replaces the "doc" value. A document under "/binaries/" makes isAsset true,
        // where the "/content/" one above did not.
        request.setParameter("doc", "/binaries/img/x.png");
        assertTrue(mapper.isAsset(request));
    }

    @Test
    public void aURIWithoutURLBaseFailsForTheRequestParameterElementsOnly() throws Exception {
        MockHttpServletRequest request = request("/ctx/elsewhere/content/news/a.html");
        DocumentPathURLMapper pathMapper = new DocumentPathURLMapper();
        pathMapper.setElementsClass(DocumentPathURLElements.class);
        URLElements elements = pathMapper.getURLElements(request, service, null);
        // No configured URL base matches, so the base is empty and "/elsewhere" stays part of the
        // document path.
        assertEquals("", elements.getURLBase());
        assertEquals("/elsewhere/content/news/a.xml", elements.document());
        // Only the leading "/preview" is taken as the base. A later "preview" folder stays in the
        // path.
        assertEquals("/content/preview/a.xml",
                pathMapper.getURLElements(request("/ctx/preview/content/preview/a.html"), service, null).document());
        // The context path "/preview" is removed first, so the remaining "/content/news/a.html" is
        // not mistaken for a URL base.
        MockHttpServletRequest underPreview = new MockHttpServletRequest(site.servletContext, "GET", "/preview/content/news/a.html");
        underPreview.setContextPath("/preview");
        assertEquals("/content/news/a.xml", pathMapper.getURLElements(underPreview, service, null).document());
        RequestParameterMapper parameterMapper = new RequestParameterMapper();
        parameterMapper.setElementsClass(RequestParameterElements.class);
        // Unlike the document path elements, the request parameter elements reject a URI without a
        // URL base.
        try {
            parameterMapper.getURLElements(request, service, "/content/news/a.xml");
            fail();
        } catch (IncorrectURLElementsException expected) {
        }
    }

    @Test
    public void aDocumentMatchFallsBackToSlashWithoutMatchingRuleAndForAMissingDocument() throws Exception {
        URLMapping articlesOnly = new URLMapping();
        articlesOnly.setRules(Arrays.asList(TestSite.rule("article", "/article.jsp")));
        MockHttpServletRequest request = request("/ctx/preview/content/about.html");
        // The only rule is for "article", and about.xml is not an article, so no rule matches.
        RequestURLDocumentMatchImpl match = new RequestURLDocumentMatchImpl(request, null, service, service, articlesOnly);
        // Without a matching rule, the dispatch URL falls back to "/".
        assertEquals("/", match.getInternalDispatchURL());
        // The external URI is relative to the request folder "/content/", giving "news/a.html".
        assertEquals("news/a.html", match.getExternalURI(service.getBasePath().createRelativePath("/content/news/a.xml")));

        // A missing document still resolves to a path, but dispatch falls back to "/".
        match = new RequestURLDocumentMatchImpl(request("/ctx/preview/content/missing.html"), null, service, service, articlesOnly);
        assertEquals("/content/missing.xml", match.getRequestDocumentPath().getRelativePath());
        assertEquals("/", match.getInternalDispatchURL());
    }
}
