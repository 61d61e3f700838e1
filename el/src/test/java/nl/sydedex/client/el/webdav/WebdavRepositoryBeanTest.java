package nl.sydedex.client.el.webdav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import nl.sydedex.client.api.CollectionNotFoundException;
import nl.sydedex.client.api.DocumentNotFoundException;
import nl.sydedex.client.api.content.DocumentPath;
import nl.sydedex.client.api.content.Property;
import nl.sydedex.client.api.service.WebdavService;
import nl.sydedex.client.el.TestSite;
import nl.sydedex.client.el.apiextension.ExtendedDocument;
import nl.sydedex.client.el.apiextension.ExtendedDocumentCollection;
import nl.sydedex.client.el.apiextension.ExtendedDocumentMetadata;
import nl.sydedex.client.el.apiextension.impl.ExtendedDocumentPathWrapper;
import nl.sydedex.client.el.facade.DocumentELFacade;
import nl.sydedex.client.el.facade.FacetCollectionELFacade;
import nl.sydedex.client.el.facade.RepositoryBeanELFacade;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests the WebDAV repository bean directly and through its EL facade's fetch maps. The request
 * document is "/content/news/a.xml".
 */
public class WebdavRepositoryBeanTest {

    /**
     * Non-collection documents of type "article" directly under "news" (depth 1), newest date
     * first, at most 5.
     */
    private static final String ARTICLES = "<d:searchrequest xmlns:d=\"DAV:\" xmlns:h=\"" + TestSite.CMS + "\"><d:basicsearch>"
            + "<d:select><d:prop><h:type/><h:date/></d:prop></d:select>"
            + "<d:from><d:scope><d:href>news</d:href><d:depth>1</d:depth></d:scope></d:from>"
            + "<d:where><d:and><d:not><d:is-collection/></d:not><d:eq><d:prop><h:type/></d:prop><d:literal>article</d:literal></d:eq></d:and></d:where>"
            + "<d:orderby><d:order><d:prop><h:date/></d:prop><d:descending/></d:order></d:orderby>"
            + "<d:limit><d:nresults>5</d:nresults></d:limit></d:basicsearch></d:searchrequest>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private WebdavService service;
    private WebdavRepositoryBean bean;
    private RepositoryBeanELFacade repository;

    @Before
    public void setUp() throws Exception {
        TestSite site = new TestSite(folder.getRoot());
        service = site.documentsService();
        bean = new WebdavRepositoryBean(service.getBasePath().createRelativePath("/content/news/a.xml"), service);
        repository = new RepositoryBeanELFacade(bean);
    }

    @Test
    public void theRepositoryELBeanFetchesByPathThroughItsMaps() throws Exception {
        // The map key has no leading slash, yet resolves to "/content/news/b.xml". The metadata
        // map below accepts a leading slash too.
        DocumentELFacade document = (DocumentELFacade) repository.getFetchDocument().get("content/news/b.xml");
        assertEquals("/content/news/b.xml", document.getPath().getRelativePath());
        assertEquals("article", ((ExtendedDocumentMetadata) repository.getFetchMetadata().get("/content/news/b.xml"))
                .getProperty(TestSite.CMS, "type"));
        assertTrue(repository.getFetchContent().get("content/about.xml") != null);

        // Three lookups in turn: the folder, the DASL text, then "true".
        List documents = ((ExtendedDocumentCollection) ((Map) ((Map) repository
                .getFetchCollection().get("content")).get(ARTICLES)).get("true")).getDocuments();
        // Both articles match. Descending date order puts b.xml, the later one, first.
        assertEquals(2, documents.size());
        ExtendedDocument newest = (ExtendedDocument) documents.get(0);
        // Collection entries come back wrapped as EL document facades.
        assertTrue(newest instanceof DocumentELFacade);
        assertEquals("/content/news/b.xml", newest.getPath().getRelativePath());
        assertEquals("2026-02-03", newest.getExtendedMetadata().getProperty(TestSite.CMS, "date"));
        assertTrue(newest.getContent() != null);

        // Facets are keyed by the folder with a leading slash, then by the DASL text.
        List facets = ((FacetCollectionELFacade) ((Map) repository.getFetchFacets().get("/content")).get(ARTICLES)).getFacets();
        FacetCollectionELFacade.FacetELFacade type = (FacetCollectionELFacade.FacetELFacade) facets.get(0);
        assertEquals("article", type.getFacet().get("type"));
        assertEquals(2, type.getTotal());
        // The type facet for "article" counts 2 documents, and there are 3 facets in all.
        assertEquals(3, facets.size());
    }

    @Test
    public void theRequestDocumentContentAndMetadataFollowTheRequestPath() throws Exception {
        assertEquals("/content/news/a.xml", repository.getRequestDocument().getPath().getRelativePath());
        assertEquals("application/xml", repository.getRequestMetadata().getContentType());
        // The first byte '<' shows the content is the raw XML stream.
        assertEquals('<', repository.getRequestContent().getResponseAsStream().read());

        // Changing the request path on the bean changes what the facade returns right after.
        bean.setRequestDocumentPath(new ExtendedDocumentPathWrapper(
                service.getBasePath().createRelativePath("/content/about.xml")));
        assertEquals("/content/about.xml", repository.getRequestDocument().getPath().getRelativePath());
        assertEquals("page", repository.getRequestMetadata().getProperty(TestSite.CMS, "type"));
    }

    @Test
    public void aMissingDocumentOrSearchTargetFails() throws Exception {
        // Map.get cannot throw checked exceptions, so a missing document arrives as a
        // RuntimeException wrapping DocumentNotFoundException.
        try {
            repository.getFetchDocument().get("content/missing.xml");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof DocumentNotFoundException);
        }
        try {
            // The direct call throws CollectionNotFoundException itself, not wrapped.
            bean.fetchCollection(service.getBasePath().createRelativePath("/nowhere"), new ByteArrayInputStream(ARTICLES.getBytes("UTF-8")), false);
            fail();
        } catch (CollectionNotFoundException expected) {
        }
    }

    @Test
    public void propertiesAreSetReadAndRemoved() throws Exception {
        DocumentPath path = service.getBasePath().createRelativePath("/content/news/b.xml");
        Property author = new Property(TestSite.CMS, "author", "Ann & Bob");
        // 207 is the WebDAV Multi-Status code returned for a property update.
        assertEquals(207, bean.setDocumentProperties(path, new Property[] {author}));
        // Properties are read by "prefix:name". The "&" comes back as written.
        assertEquals("Ann & Bob", bean.fetchProperty(path, "h:author"));
        assertEquals("article", bean.fetchProperty(path, "h:type"));
        assertEquals("application/xml", bean.fetchProperty(path, "d:getcontenttype"));

        bean.removeDocumentProperties(path, new Property[] {author});
        // After removal, fetchProperty gives "" while the metadata gives null for the same
        // property.
        assertEquals("", bean.fetchProperty(path, "h:author"));
        assertNull(bean.fetchMetadata(path).getProperty(TestSite.CMS, "author"));
        assertFalse(bean.fetchMetadata(path).isCollection());
    }
}
