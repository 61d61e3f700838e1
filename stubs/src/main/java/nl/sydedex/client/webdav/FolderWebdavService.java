/* Stand-in for the repository client library and its server: see stubs/ in the README. */
package nl.sydedex.client.webdav;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

import nl.sydedex.client.api.ClientException;
import nl.sydedex.client.api.CollectionNotFoundException;
import nl.sydedex.client.api.DocumentNotFoundException;
import nl.sydedex.client.api.content.Document;
import nl.sydedex.client.api.content.DocumentCollection;
import nl.sydedex.client.api.content.DocumentMetadata;
import nl.sydedex.client.api.content.DocumentPath;
import nl.sydedex.client.api.content.Facet;
import nl.sydedex.client.api.content.FacetCollection;
import nl.sydedex.client.api.content.Property;
import nl.sydedex.client.api.content.RawResponse;
import nl.sydedex.client.api.service.WebdavService;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Serves the folder that a WebdavConfig names as the repository. The custom properties of a file
 * or folder are kept beside it in a file ending in {@link #PROPERTIES_SUFFIX}, which is never
 * served as a document. Searches evaluate the DASL basicsearch subset that the DASL query classes
 * write: scope and depth, and/not/is-collection/eq, orderby, limit and the selected properties.
 */
public class FolderWebdavService implements WebdavService {

    public static final String PROPERTIES_SUFFIX = ".davprops";
    private static final String DAV = "DAV:";
    private static final String CMS = "http://sydedex.nl/cms/1.0";
    private static final int MULTI_STATUS = 207;

    private final File root;
    private final DocumentPath basePath;

    public FolderWebdavService(WebdavConfig config) {
        this.root = new File(config.getFolder()).getAbsoluteFile();
        this.basePath = new FolderDocumentPath(config.getBasePath(), "/");
    }

    public DocumentPath getBasePath() {
        return basePath;
    }

    public Document fetchDocument(DocumentPath path) throws ClientException {
        File file = existingFile(path);
        return new FolderDocument(path, file.isDirectory() ? null : read(file), metadata(file, null));
    }

    public RawResponse fetchContent(DocumentPath path) throws ClientException {
        File file = existingFile(path);
        if (file.isDirectory()) {
            throw new ClientException(path + " is a collection");
        }
        return read(file);
    }

    public DocumentMetadata fetchMetadata(DocumentPath path) throws ClientException {
        return metadata(existingFile(path), null);
    }

    public DocumentCollection fetchCollection(DocumentPath targetPath, String dasl, boolean includeContent) throws ClientException {
        return fetchCollection(targetPath, new ByteArrayInputStream(dasl.getBytes(StandardCharsets.UTF_8)), includeContent);
    }

    public DocumentCollection fetchCollection(DocumentPath targetPath, InputStream dasl, boolean includeContent) throws ClientException {
        final List documents = search(targetPath, dasl, includeContent);
        return new DocumentCollection() {
            public List getDocuments() {
                return documents;
            }
        };
    }

    public FacetCollection fetchFacets(DocumentPath targetPath, String dasl) throws ClientException {
        return fetchFacets(targetPath, new ByteArrayInputStream(dasl.getBytes(StandardCharsets.UTF_8)));
    }

    public FacetCollection fetchFacets(DocumentPath targetPath, InputStream dasl) throws ClientException {
        Element search = parseSearch(dasl);
        List<String[]> selected = properties(child(child(search, "select"), "prop"));
        List<Document> documents = search(targetPath, search, false);
        final List facets = new ArrayList();
        for (String[] property : selected) {
            Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
            for (Document document : documents) {
                String value = document.getMetadata().getProperty(property[0], property[1]);
                if (value != null) {
                    counts.put(value, counts.containsKey(value) ? counts.get(value) + 1 : 1);
                }
            }
            for (Map.Entry<String, Integer> count : counts.entrySet()) {
                facets.add(new Facet(property[1], count.getKey(), count.getValue()));
            }
        }
        return new FacetCollection() {
            public List getFacets() {
                return facets;
            }
        };
    }

    public int executePropPatch(DocumentPath path, Property[] toRemove, Property[] toSet) throws ClientException {
        File file = existingFile(path);
        Properties properties = storedProperties(file);
        for (int i = 0; toRemove != null && i < toRemove.length; i++) {
            properties.remove(key(toRemove[i].getNamespaceUri(), toRemove[i].getName()));
        }
        for (int i = 0; toSet != null && i < toSet.length; i++) {
            properties.setProperty(key(toSet[i].getNamespaceUri(), toSet[i].getName()), toSet[i].getValue());
        }
        try {
            OutputStream out = new FileOutputStream(propertiesFile(file));
            try {
                properties.store(out, null);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new ClientException("Cannot store the properties of " + path, e);
        }
        return MULTI_STATUS;
    }

    public RawResponse executePropfind(DocumentPath path) throws ClientException {
        File file = existingFile(path);
        DocumentMetadata metadata = metadata(file, null);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<d:multistatus xmlns:d=\"DAV:\" xmlns:h=\"").append(CMS).append("\"><d:response><d:href>")
                .append(escape(path.getFullPath())).append("</d:href><d:propstat><d:prop>");
        xml.append("<d:getcontenttype>").append(escape(metadata.getContentType())).append("</d:getcontenttype>");
        xml.append("<d:getlastmodified>").append(metadata.getModificationDate()).append("</d:getlastmodified>");
        xml.append(file.isDirectory() ? "<d:resourcetype><d:collection/></d:resourcetype>" : "<d:resourcetype/>");
        for (Map.Entry<Object, Object> property : storedProperties(file).entrySet()) {
            String key = (String) property.getKey();
            String namespace = key.substring(1, key.indexOf('}'));
            String name = key.substring(key.indexOf('}') + 1);
            String prefix = DAV.equals(namespace) ? "d" : CMS.equals(namespace) ? "h" : "x";
            xml.append('<').append(prefix).append(':').append(name);
            if (prefix.equals("x")) {
                xml.append(" xmlns:x=\"").append(escape(namespace)).append('"');
            }
            xml.append('>').append(escape((String) property.getValue()))
                    .append("</").append(prefix).append(':').append(name).append('>');
        }
        xml.append("</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response></d:multistatus>");
        return new BytesResponse(xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private List search(DocumentPath targetPath, InputStream dasl, boolean includeContent) throws ClientException {
        return search(targetPath, parseSearch(dasl), includeContent);
    }

    private List<Document> search(DocumentPath targetPath, Element search, boolean includeContent) throws ClientException {
        List<String[]> selected = properties(child(child(search, "select"), "prop"));
        List<DocumentPath> found = new ArrayList<DocumentPath>();
        for (Element scope : children(child(search, "from"), "scope")) {
            DocumentPath scopePath = targetPath.createRelativePath(text(child(scope, "href")));
            File scopeFile = new File(root, scopePath.getRelativePath());
            if (!scopeFile.exists()) {
                throw new CollectionNotFoundException("No collection " + scopePath);
            }
            Element depth = child(scope, "depth");
            collect(scopePath, scopeFile, depth == null ? "infinity" : text(depth).trim(), found);
        }
        Element where = child(search, "where");
        List<Document> documents = new ArrayList<Document>();
        for (DocumentPath path : found) {
            File file = new File(root, path.getRelativePath());
            Properties stored = storedProperties(file);
            if (where == null || matches(firstElement(where), file, stored)) {
                RawResponse content = includeContent && file.isFile() ? read(file) : null;
                documents.add(new FolderDocument(path, content, metadata(file, selected)));
            }
        }
        Element orderBy = child(search, "orderby");
        if (orderBy != null) {
            final List<Element> orders = children(orderBy, "order");
            Collections.sort(documents, new Comparator<Document>() {
                public int compare(Document a, Document b) {
                    for (Element order : orders) {
                        String[] property = properties(child(order, "prop")).get(0);
                        String valueA = a.getMetadata().getProperty(property[0], property[1]);
                        String valueB = b.getMetadata().getProperty(property[0], property[1]);
                        int result = valueA == null ? (valueB == null ? 0 : -1) : valueB == null ? 1 : valueA.compareTo(valueB);
                        if (result != 0) {
                            return child(order, "descending") != null ? -result : result;
                        }
                    }
                    return 0;
                }
            });
        }
        Element limit = child(search, "limit");
        if (limit != null) {
            int nresults = Integer.parseInt(text(child(limit, "nresults")).trim());
            if (documents.size() > nresults) {
                documents = new ArrayList<Document>(documents.subList(0, nresults));
            }
        }
        return documents;
    }

    private void collect(DocumentPath path, File file, String depth, List<DocumentPath> found) {
        found.add(path);
        if (file.isDirectory() && !depth.equals("0")) {
            String[] names = file.list();
            Arrays.sort(names);
            for (String name : names) {
                if (!name.endsWith(PROPERTIES_SUFFIX)) {
                    DocumentPath childPath = path.createRelativePath(name);
                    File childFile = new File(file, name);
                    if (depth.equals("1")) {
                        found.add(childPath);
                    } else {
                        collect(childPath, childFile, depth, found);
                    }
                }
            }
        }
    }

    private boolean matches(Element expression, File file, Properties stored) throws ClientException {
        String operator = expression.getLocalName();
        if (operator.equals("and")) {
            for (Element operand : children(expression, null)) {
                if (!matches(operand, file, stored)) {
                    return false;
                }
            }
            return true;
        } else if (operator.equals("not")) {
            return !matches(firstElement(expression), file, stored);
        } else if (operator.equals("is-collection")) {
            return file.isDirectory();
        } else if (operator.equals("eq")) {
            String[] property = properties(child(expression, "prop")).get(0);
            return text(child(expression, "literal")).equals(stored.getProperty(key(property[0], property[1])));
        }
        throw new ClientException("Unsupported DASL operator " + operator);
    }

    private Element parseSearch(InputStream dasl) throws ClientException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element search = child(factory.newDocumentBuilder().parse(dasl).getDocumentElement(), "basicsearch");
            if (search == null) {
                throw new ClientException("No basicsearch in the DASL request");
            }
            return search;
        } catch (ClientException e) {
            throw e;
        } catch (Exception e) {
            throw new ClientException("Cannot parse the DASL request", e);
        }
    }

    /**
     * The namespace URI and name of each property element in a d:prop element.
     */
    private static List<String[]> properties(Element prop) {
        List<String[]> properties = new ArrayList<String[]>();
        if (prop != null) {
            for (Element property : children(prop, null)) {
                properties.add(new String[] {property.getNamespaceURI(), property.getLocalName()});
            }
        }
        return properties;
    }

    private static List<Element> children(Element parent, String davName) {
        List<Element> children = new ArrayList<Element>();
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (davName == null
                    || (DAV.equals(node.getNamespaceURI()) && davName.equals(node.getLocalName())))) {
                children.add((Element) node);
            }
        }
        return children;
    }

    private static Element child(Element parent, String davName) {
        List<Element> children = children(parent, davName);
        return children.isEmpty() ? null : children.get(0);
    }

    private static Element firstElement(Element parent) throws ClientException {
        Element first = child(parent, null);
        if (first == null) {
            throw new ClientException("Empty DASL expression " + parent.getLocalName());
        }
        return first;
    }

    private static String text(Element element) {
        return element == null ? "" : element.getTextContent();
    }

    private File existingFile(DocumentPath path) throws DocumentNotFoundException {
        File file = new File(root, path.getRelativePath());
        if (!file.exists() || file.getName().endsWith(PROPERTIES_SUFFIX)) {
            throw new DocumentNotFoundException("No document " + path);
        }
        return file;
    }

    /**
     * The metadata of a file, with all its stored properties, or only the selected ones.
     */
    private DocumentMetadata metadata(File file, List<String[]> selected) {
        Properties properties = storedProperties(file);
        if (selected != null) {
            Properties all = properties;
            properties = new Properties();
            for (String[] property : selected) {
                String key = key(property[0], property[1]);
                if (all.getProperty(key) != null) {
                    properties.setProperty(key, all.getProperty(key));
                }
            }
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String contentType = URLConnection.getFileNameMap().getContentTypeFor(file.getName());
        return new FolderMetadata(file.isDirectory(),
                file.isDirectory() ? "httpd/unix-directory" : contentType == null ? "application/octet-stream" : contentType,
                format.format(new Date(file.lastModified())), properties);
    }

    private static File propertiesFile(File file) {
        return new File(file.getParentFile(), file.getName() + PROPERTIES_SUFFIX);
    }

    private static Properties storedProperties(File file) {
        Properties properties = new Properties();
        File propertiesFile = propertiesFile(file);
        if (propertiesFile.isFile()) {
            try {
                InputStream in = new FileInputStream(propertiesFile);
                try {
                    properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + propertiesFile, e);
            }
        }
        return properties;
    }

    private static String key(String namespaceUri, String name) {
        return "{" + namespaceUri + "}" + name;
    }

    private static RawResponse read(File file) throws ClientException {
        try {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                return new BytesResponse(bytes.toByteArray());
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new ClientException("Cannot read " + file, e);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static class FolderDocumentPath implements DocumentPath {
        private final String base;
        private final String relative;

        FolderDocumentPath(String base, String relative) {
            this.base = base;
            this.relative = relative;
        }

        public String getFullPath() {
            return base + relative;
        }

        public String getRelativePath() {
            return relative;
        }

        public DocumentPath createRelativePath(String path) {
            String folder = relative.endsWith("/") ? relative : relative + "/";
            return new FolderDocumentPath(base, folder + (path.startsWith("/") ? path.substring(1) : path));
        }

        @Override
        public String toString() {
            return getFullPath();
        }
    }

    private static class FolderDocument implements Document {
        private final DocumentPath path;
        private final RawResponse content;
        private final DocumentMetadata metadata;

        FolderDocument(DocumentPath path, RawResponse content, DocumentMetadata metadata) {
            this.path = path;
            this.content = content;
            this.metadata = metadata;
        }

        public DocumentPath getPath() {
            return path;
        }

        public RawResponse getContent() {
            return content;
        }

        public DocumentMetadata getMetadata() {
            return metadata;
        }
    }

    private static class FolderMetadata implements DocumentMetadata {
        private final boolean collection;
        private final String contentType;
        private final String modificationDate;
        private final Properties properties;

        FolderMetadata(boolean collection, String contentType, String modificationDate, Properties properties) {
            this.collection = collection;
            this.contentType = contentType;
            this.modificationDate = modificationDate;
            this.properties = properties;
        }

        public boolean isCollection() {
            return collection;
        }

        public String getContentType() {
            return contentType;
        }

        public String getModificationDate() {
            return modificationDate;
        }

        public String getProperty(String namespaceUri, String name) {
            return properties.getProperty(key(namespaceUri, name));
        }
    }

    private static class BytesResponse implements RawResponse {
        private final byte[] bytes;

        BytesResponse(byte[] bytes) {
            this.bytes = bytes;
        }

        public InputStream getResponseAsStream() {
            return new ByteArrayInputStream(bytes);
        }

        public void streamResponseToSaxContentHandler(ContentHandler contentHandler) throws ClientException {
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XMLReader reader = factory.newSAXParser().getXMLReader();
                reader.setContentHandler(contentHandler);
                reader.parse(new InputSource(getResponseAsStream()));
            } catch (Exception e) {
                throw new ClientException("Cannot parse the response", e);
            }
        }
    }
}
