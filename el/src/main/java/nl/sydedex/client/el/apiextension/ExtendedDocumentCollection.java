package nl.sydedex.client.el.apiextension;

import nl.sydedex.client.api.content.DocumentCollection;

/**
 * A DocumentCollection whose getDocuments() holds ExtendedDocument instances.
 */
public interface ExtendedDocumentCollection extends DocumentCollection {
}
