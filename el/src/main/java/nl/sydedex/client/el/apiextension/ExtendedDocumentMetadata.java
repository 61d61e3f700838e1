package nl.sydedex.client.el.apiextension;

import nl.sydedex.client.api.content.DocumentMetadata;

/**
 * DocumentMetadata as the EL layer hands it on.
 */
public interface ExtendedDocumentMetadata extends DocumentMetadata {
}
