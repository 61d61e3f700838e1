/*
 * Passes each metadata query straight to the wrapped DocumentMetadata, so an
 * ExtendedDocumentMetadata can stand in for a plain one with the same answers; subclasses such as
 * DocumentMetadataELFacade inherit this delegation.
 */
package nl.sydedex.client.el.apiextension.impl;

import nl.sydedex.client.api.content.DocumentMetadata;
import nl.sydedex.client.el.apiextension.ExtendedDocumentMetadata;

/**
 * Delegates every call to the wrapped DocumentMetadata.
 */
public class ExtendedDocumentMetadataWrapper implements ExtendedDocumentMetadata {

    /**
     * Not checked for null at construction: a null metadata only fails, with a
     * NullPointerException, on the first call.
     */
    private final DocumentMetadata metadata;

    public ExtendedDocumentMetadataWrapper(DocumentMetadata metadata) {
        this.metadata = metadata;
    }

    public boolean isCollection() {
        return metadata.isCollection();
    }

    public String getContentType() {
        return metadata.getContentType();
    }

    public String getModificationDate() {
        return metadata.getModificationDate();
    }

    public String getProperty(String namespaceUri, String name) {
        return metadata.getProperty(namespaceUri, name);
    }
}
