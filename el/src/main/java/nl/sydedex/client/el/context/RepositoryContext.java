package nl.sydedex.client.el.context;

import nl.sydedex.client.api.content.Document;
import nl.sydedex.client.api.content.DocumentPath;
import nl.sydedex.client.el.html.DocumentPathsReplacer;
import nl.sydedex.client.el.html.HTMLPartExtractor;

/**
 * What a page rendered for a matched request can reach: the repository, the namespace prefixes,
 * external URLs and the HTML parts of documents.
 */
public interface RepositoryContext {

    public RepositoryBean getRepositoryBean();

    public String getNamespaceUriForPrefix(String prefix);

    public String getExternalURL(DocumentPath documentPath);

    public String getContentPartAsHTML(Document document, String part);

    public HTMLPartExtractor getHTMLPartExtractor();

    public DocumentPathsReplacer getDocumentPathsReplacer();

    /**
     * HSTFilter supplies this value and falls back to UTF-8 when no encoding is configured.
     */
    public String getRepositoryContentCharacterEncoding();
}
