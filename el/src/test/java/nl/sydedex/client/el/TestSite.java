package nl.sydedex.client.el;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.sydedex.client.api.ClientException;
import nl.sydedex.client.api.content.RawResponse;
import nl.sydedex.client.api.service.WebdavService;
import nl.sydedex.client.el.ext.filter.HSTFilter;
import nl.sydedex.client.el.ext.filter.ignore.FilterIgnoreBean;
import nl.sydedex.client.el.ext.filter.ignore.HstFilterIgnore;
import nl.sydedex.client.el.ext.urlmapping.bean.URLMapping;
import nl.sydedex.client.el.ext.urlmapping.bean.URLMappingRule;
import nl.sydedex.client.el.ext.urlmapping.mapper.docpath.DocumentPathURLElements;
import nl.sydedex.client.el.ext.urlmapping.mapper.docpath.DocumentPathURLMapper;
import nl.sydedex.client.el.webdav.WebdavServiceRegistry;
import nl.sydedex.client.webdav.WebdavConfig;

import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;
import org.xml.sax.ContentHandler;

/**
 * A small site for tests: a repository folder, a servlet context and the Spring beans that the
 * filters look up, as a web application configures them.
 */
public class TestSite {

    public static final String CMS = "http://sydedex.nl/cms/1.0";
    public static final String A_XML = "<document><title>Title A</title><introduction>Intro A</introduction>"
            + "<body><p><a href=\"/content/news/b.xml\">B</a> <img src=\"/binaries/img/x.png\"/></p></body></document>";

    /** Runs where a forward would go. */
    public interface Forward {
        void forward(String path, HttpServletRequest request, HttpServletResponse response) throws Exception;
    }

    public final File repository;
    public final MockServletContext servletContext;
    public final GenericWebApplicationContext appContext;

    public TestSite(File root) throws IOException {
        repository = new File(root, "repository");
        write("content/news/a.xml", A_XML, "type=article\ndate=2026-01-02");
        write("content/news/b.xml", "<document><title>Title B</title><introduction>Intro B</introduction></document>",
                "type=article\ndate=2026-02-03");
        write("content/about.xml", "<document><title>About</title></document>", "type=page\ndate=2025-12-01");
        write("binaries/img/x.png", "PNGDATA", null);
        File webapp = new File(root, "webapp");
        writeFile(new File(webapp, "WEB-INF/repository.properties"), "hippo.client.folder=" + repository.getAbsolutePath());

        servletContext = new MockServletContext("file:" + webapp.getAbsolutePath(), new FileSystemResourceLoader());
        appContext = new GenericWebApplicationContext(servletContext);
        Properties properties = new Properties();
        properties.setProperty(WebdavConfig.FOLDER, repository.getAbsolutePath());
        final WebdavConfig config = new WebdavConfig(properties);
        appContext.registerBean("documents", WebdavConfig.class, () -> config);
        appContext.registerBean("binaries", WebdavConfig.class, () -> config);
        appContext.registerBean("URLMapping", URLMapping.class, () -> {
            URLMapping mapping = new URLMapping();
            mapping.setRules(Arrays.asList(rule("article", "/article.jsp"), rule(null, "/page.jsp")));
            return mapping;
        });
        appContext.registerBean("URLMapper", DocumentPathURLMapper.class, () -> {
            DocumentPathURLMapper mapper = new DocumentPathURLMapper();
            mapper.setElementsClass(DocumentPathURLElements.class);
            return mapper;
        });
        appContext.registerBean("filterIgnore", HstFilterIgnore.class, () -> {
            HstFilterIgnore ignore = new HstFilterIgnore();
            FilterIgnoreBean bySuffix = new FilterIgnoreBean();
            bySuffix.setSuffix("css");
            ignore.setIgnoreList(Arrays.asList(new FilterIgnoreBean("/preview/static/", null), bySuffix));
            return ignore;
        });
        appContext.refresh();
        servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, appContext);
    }

    /**
     * An HSTFilter for the preview context over the documents and binaries beans.
     */
    public HSTFilter hstFilter() throws ServletException {
        MockFilterConfig config = new MockFilterConfig(servletContext, "hst");
        config.addInitParameter("context", "preview");
        config.addInitParameter("webdavDocumentsConfigName", "documents");
        config.addInitParameter("webdavBinariesConfigName", "binaries");
        HSTFilter filter = new HSTFilter();
        filter.init(config);
        return filter;
    }

    /**
     * The service of the documents bean, as the registry hands it to the filters.
     */
    public WebdavService documentsService() {
        return WebdavServiceRegistry.getInstance(servletContext).getWebdavService((WebdavConfig) appContext.getBean("documents"));
    }

    /**
     * The documents service, counting in closed[0] the content streams that are closed.
     */
    public WebdavService closeCountingService(final int[] closed) {
        final WebdavService service = documentsService();
        return (WebdavService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { WebdavService.class },
                (proxy, method, args) -> {
                    final Object result = method.invoke(service, args);
                    return !method.getName().equals("fetchContent") ? result : new RawResponse() {
                        public InputStream getResponseAsStream() {
                            return new FilterInputStream(((RawResponse) result).getResponseAsStream()) {
                                @Override
                                public void close() throws IOException {
                                    closed[0]++;
                                    super.close();
                                }
                            };
                        }

                        public void streamResponseToSaxContentHandler(ContentHandler handler) throws ClientException {
                            ((RawResponse) result).streamResponseToSaxContentHandler(handler);
                        }
                    };
                });
    }

    public static URLMappingRule rule(String type, String mapping) {
        URLMappingRule rule = new URLMappingRule();
        rule.setType(type);
        rule.setMapping(mapping);
        return rule;
    }

    /**
     * A GET request for the URI, whose forwards run the given code.
     */
    public MockHttpServletRequest request(String uri, final Forward forward) {
        MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "GET", uri) {
            @Override
            public RequestDispatcher getRequestDispatcher(final String path) {
                return new RequestDispatcher() {
                    public void forward(ServletRequest req, ServletResponse resp) {
                        try {
                            forward.forward(path, (HttpServletRequest) req, (HttpServletResponse) resp);
                        } catch (RuntimeException e) {
                            throw e;
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                    }

                    public void include(ServletRequest req, ServletResponse resp) {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
        request.setServletPath(uri);
        return request;
    }

    public void write(String path, String content, String cmsProperties) throws IOException {
        File file = new File(repository, path);
        writeFile(file, content);
        if (cmsProperties != null) {
            StringBuilder properties = new StringBuilder();
            for (String line : cmsProperties.split("\n")) {
                properties.append("{" + CMS + "}").append(line).append('\n');
            }
            writeFile(new File(file.getParentFile(), file.getName() + ".davprops"), properties.toString().replace(":", "\\:"));
        }
    }

    private static void writeFile(File file, String content) throws IOException {
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }
}
