package nl.sydedex.client.el.apiextension;

import nl.sydedex.client.api.content.Document;

/**
 * A Document whose metadata comes as ExtendedDocumentMetadata.
 */
public interface ExtendedDocument extends Document {

    /**
     * Gives the document's metadata typed as ExtendedDocumentMetadata.
     */
    public ExtendedDocumentMetadata getExtendedMetadata();
}
