package nl.sydedex.client.el.apiextension;

import nl.sydedex.client.api.content.DocumentPath;

/**
 * A DocumentPath as the EL layer hands it on.
 */
public interface ExtendedDocumentPath extends DocumentPath {
}
