/*
 * Wraps a RepositoryBean and hands each call on to it. Returned documents, content, metadata,
 * collections and facets are wrapped in their matching ELFacade types. The getFetch methods add
 * map-shaped entry points where looking up a key performs the fetch, and string keys are read
 * relative to the bean's base path. Equality, hash and text all come from the wrapped bean.
 */
package nl.sydedex.client.el.facade;

import java.io.InputStream;
import java.util.Map;

import nl.sydedex.client.api.ClientException;
import nl.sydedex.client.api.content.DocumentPath;
import nl.sydedex.client.api.content.Property;
import nl.sydedex.client.api.content.RawResponse;
import nl.sydedex.client.el.apiextension.ExtendedDocument;
import nl.sydedex.client.el.apiextension.ExtendedDocumentCollection;
import nl.sydedex.client.el.apiextension.ExtendedDocumentMetadata;
import nl.sydedex.client.el.apiextension.ExtendedDocumentPath;
import nl.sydedex.client.el.apiextension.ExtendedFacetCollection;
import nl.sydedex.client.el.context.RepositoryBean;

public class RepositoryBeanELFacade implements RepositoryBean {
    /**
     * Set once by the constructor and never replaced; every method reads through it.
     */
    private final RepositoryBean repositoryBean;

    public RepositoryBeanELFacade(RepositoryBean repositoryBean) {
        this.repositoryBean = repositoryBean;
    }

    public DocumentPath getBasePath() {
        return repositoryBean.getBasePath();
    }

    public ExtendedDocument fetchDocument(DocumentPath docPath) throws ClientException {
        // The bean's result is wrapped unconditionally here and in the other document, content and
        // metadata methods, while the collection and facet methods below check for null first.
        return new DocumentELFacade(repositoryBean.fetchDocument(docPath));
    }

    public RawResponse fetchContent(DocumentPath docPath) throws ClientException {
        return new RawResponseELFacade(repositoryBean.fetchContent(docPath));
    }

    public ExtendedDocumentMetadata fetchMetadata(DocumentPath docPath) throws ClientException {
        return new DocumentMetadataELFacade(repositoryBean.fetchMetadata(docPath));
    }

    public ExtendedDocumentCollection fetchCollection(DocumentPath targetPath, InputStream query, boolean includeContent) throws ClientException {
        ExtendedDocumentCollection documentCollection = repositoryBean.fetchCollection(targetPath, query, includeContent);
        // A null collection stays null instead of being wrapped, so callers can still test for no
        // result.
        return documentCollection == null ? null : new DocumentCollectionELFacade(documentCollection);
    }

    public ExtendedDocumentCollection fetchCollection(DocumentPath targetPath, String query, boolean includeContent) throws ClientException {
        ExtendedDocumentCollection documentCollection = repositoryBean.fetchCollection(targetPath, query, includeContent);
        return documentCollection == null ? null : new DocumentCollectionELFacade(documentCollection);
    }

    public ExtendedFacetCollection fetchFacets(DocumentPath targetPath, String query) throws ClientException {
        ExtendedFacetCollection facetCollection = repositoryBean.fetchFacets(targetPath, query);
        return facetCollection == null ? null : new FacetCollectionELFacade(facetCollection);
    }

    public ExtendedFacetCollection fetchFacets(DocumentPath targetPath, InputStream query) throws ClientException {
        ExtendedFacetCollection facetCollection = repositoryBean.fetchFacets(targetPath, query);
        return facetCollection == null ? null : new FacetCollectionELFacade(facetCollection);
    }

    public ExtendedDocumentPath getRequestDocumentPath() throws ClientException {
        // The request path and the property calls pass straight through, with no facade around
        // their results.
        return repositoryBean.getRequestDocumentPath();
    }

    public void setRequestDocumentPath(ExtendedDocumentPath newDocumentPath) {
        repositoryBean.setRequestDocumentPath(newDocumentPath);
    }

    public ExtendedDocument getRequestDocument() throws ClientException {
        return new DocumentELFacade(repositoryBean.getRequestDocument());
    }

    public RawResponse getRequestContent() throws ClientException {
        return new RawResponseELFacade(repositoryBean.getRequestContent());
    }

    public ExtendedDocumentMetadata getRequestMetadata() throws ClientException {
        return new DocumentMetadataELFacade(repositoryBean.getRequestMetadata());
    }

    public int removeDocumentProperties(DocumentPath targetPath, Property[] propertiesToRemove) throws ClientException {
        return repositoryBean.removeDocumentProperties(targetPath, propertiesToRemove);
    }

    public int setDocumentProperties(DocumentPath targetPath, Property[] propertiesToSet) throws ClientException {
        return repositoryBean.setDocumentProperties(targetPath, propertiesToSet);
    }

    public RawResponse fetchProperties(DocumentPath docPath) throws ClientException {
        return repositoryBean.fetchProperties(docPath);
    }

    public String fetchProperty(DocumentPath docPath, String property) throws ClientException {
        return repositoryBean.fetchProperty(docPath, property);
    }

    public Map getFetchDocument() {
        // Map.get cannot throw a checked exception, so a ClientException is rethrown as a
        // RuntimeException that names the resolved path.
        return new AbstractPseudoMap() {
            @Override
            public Object get(Object documentPath) {
                try {
                    return fetchDocument(resolveDocumentPath(documentPath));
                } catch (ClientException e) {
                    throw new RuntimeException("Unable to fetch document " + resolveDocumentPath(documentPath), e);
                }
            }
        };
    }

    public Map getFetchContent() {
        return new AbstractPseudoMap() {
            @Override
            public Object get(Object documentPath) {
                try {
                    return fetchContent(resolveDocumentPath(documentPath));
                } catch (ClientException e) {
                    throw new RuntimeException("Unable to fetch content " + resolveDocumentPath(documentPath), e);
                }
            }
        };
    }

    public Map getFetchMetadata() {
        return new AbstractPseudoMap() {
            @Override
            public Object get(Object documentPath) {
                try {
                    return fetchMetadata(resolveDocumentPath(documentPath));
                } catch (ClientException e) {
                    throw new RuntimeException("Unable to fetch metadata " + resolveDocumentPath(documentPath), e);
                }
            }
        };
    }

    /**
     * Takes three chained lookups: the target path, then the query, then the include-content flag.
     * Only the third get performs the fetch; for example, get("news"), get(query) and get("true")
     * fetch the collection under "news" relative to the base path, with content.
     */
    public Map getFetchCollection() {
        return new AbstractPseudoMap() {
            @Override
            public Object get(final Object targetPathObj) {
                return new AbstractPseudoMap() {
                    @Override
                    public Object get(final Object queryObj) {
                        return new AbstractPseudoMap() {
                            @Override
                            public Object get(final Object includeContentObj) {
                                final DocumentPath targetPath = resolveDocumentPath(targetPathObj);
                                boolean includeContent;
                                // A flag that is not a Boolean goes through Boolean.parseBoolean
                                // on its text. So "true" in any letter case includes content, and
                                // any other text, such as "yes", does not.
                                if (includeContentObj instanceof Boolean) {
                                    includeContent = (Boolean) includeContentObj;
                                } else {
                                    includeContent = Boolean.parseBoolean(includeContentObj.toString());
                                }

                                try {
                                    // An InputStream query goes to the stream overload; any other
                                    // query object is used through its toString text.
                                    if (queryObj instanceof InputStream) {
                                        return fetchCollection(targetPath, (InputStream) queryObj, includeContent);
                                    } else {
                                        return fetchCollection(targetPath, queryObj.toString(), includeContent);
                                    }
                                } catch (ClientException e) {
                                    throw new RuntimeException("Unable to fetch collection for " + targetPath, e);
                                }
                            }
                        };
                    }
                };
            }
        };
    }

    /**
     * Uses the same chained pattern with two lookups: the target path, then the query, whose get
     * performs the facet fetch.
     */
    public Map getFetchFacets() {
        return new AbstractPseudoMap() {
            @Override
            public Object get(final Object targetPathObj) {
                return new AbstractPseudoMap() {
                    @Override
                    public Object get(final Object queryObj) {
                        final DocumentPath targetPath = resolveDocumentPath(targetPathObj);

                        try {
                            if (queryObj instanceof InputStream) {
                                return fetchFacets(targetPath, (InputStream) queryObj);
                            } else {
                                return fetchFacets(targetPath, queryObj.toString());
                            }
                        } catch (ClientException e) {
                            throw new RuntimeException("Unable to fetch facet collection for " + targetPath, e);
                        }
                    }
                };
            }
        };
    }

    /**
     * A DocumentPath key is used as given. Any other key is turned into text and made relative to
     * the wrapped bean's base path, which is read again on each call.
     */
    private DocumentPath resolveDocumentPath(Object documentPath) {
        if (documentPath instanceof DocumentPath) {
            return (DocumentPath) documentPath;
        }
        String documentPathString = documentPath.toString();

        return repositoryBean.getBasePath().createRelativePath(documentPathString);
    }

    @Override
    public int hashCode() {
        return repositoryBean.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equality needs another facade and is decided by the wrapped beans, in line with
        // hashCode.
        if (!(o instanceof RepositoryBeanELFacade)) return false;

        RepositoryBeanELFacade that = (RepositoryBeanELFacade) o;

        return repositoryBean.equals(that.repositoryBean);
    }

    @Override
    public String toString() {
        return repositoryBean.toString();
    }
}
