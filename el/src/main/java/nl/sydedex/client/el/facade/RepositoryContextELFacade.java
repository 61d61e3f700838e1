/*
 * Wraps the request's RepositoryContext for EL pages: only the repository bean changes, being
 * wrapped anew in a RepositoryBeanELFacade, while namespace lookups, external URLs, HTML parts,
 * the extractor, the replacer and the content encoding come straight from the wrapped context.
 */
package nl.sydedex.client.el.facade;

import nl.sydedex.client.api.content.Document;
import nl.sydedex.client.api.content.DocumentPath;
import nl.sydedex.client.el.context.RepositoryBean;
import nl.sydedex.client.el.context.RepositoryContext;
import nl.sydedex.client.el.html.DocumentPathsReplacer;
import nl.sydedex.client.el.html.HTMLPartExtractor;

/**
 * EL view of a RepositoryContext: its repository bean comes back as a RepositoryBeanELFacade.
 */
public class RepositoryContextELFacade implements RepositoryContext {

    private final RepositoryContext repositoryContext;

    public RepositoryContextELFacade(RepositoryContext repositoryContext) {
        this.repositoryContext = repositoryContext;
    }

    public RepositoryBean getRepositoryBean() {
        // A new facade is built on every call, so two reads in one page give distinct facade
        // objects.
        return new RepositoryBeanELFacade(repositoryContext.getRepositoryBean());
    }

    public String getNamespaceUriForPrefix(String prefix) {
        return repositoryContext.getNamespaceUriForPrefix(prefix);
    }

    public String getExternalURL(DocumentPath documentPath) {
        return repositoryContext.getExternalURL(documentPath);
    }

    public String getContentPartAsHTML(Document document, String part) {
        return repositoryContext.getContentPartAsHTML(document, part);
    }

    public HTMLPartExtractor getHTMLPartExtractor() {
        return repositoryContext.getHTMLPartExtractor();
    }

    public DocumentPathsReplacer getDocumentPathsReplacer() {
        return repositoryContext.getDocumentPathsReplacer();
    }

    public String getRepositoryContentCharacterEncoding() {
        return repositoryContext.getRepositoryContentCharacterEncoding();
    }
}
