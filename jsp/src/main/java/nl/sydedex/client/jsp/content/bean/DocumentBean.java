/*
 * Wraps one repository document for display in a list: the title and introduction come back as
 * HTML parts, the date as the h:date property and the link as an external URL, each read through
 * the context on every call.
 */
package nl.sydedex.client.jsp.content.bean;

import nl.sydedex.client.el.apiextension.ExtendedDocument;
import nl.sydedex.client.el.context.RepositoryContext;

/**
 * A document as a list shows it: title, introduction, date and link.
 */
public class DocumentBean
{
    private final RepositoryContext context;
    private final ExtendedDocument document;

    public DocumentBean(RepositoryContext context, ExtendedDocument document) {
        this.context = context;
        this.document = document;
    }

    public String getTitle() {
        return context.getContentPartAsHTML(document, "title");
    }

    public String getIntroduction() {
        return context.getContentPartAsHTML(document, "introduction");
    }

    /**
     * The h:date property.
     */
    public String getDate() {
        // The h prefix is turned into its namespace URI by the context each time, so the bean
        // holds no namespace of its own.
        return document.getExtendedMetadata().getProperty(context.getNamespaceUriForPrefix("h"), "date");
    }

    public String getExternalUrl() {
        return context.getExternalURL(document.getPath());
    }
}
