/*
 * Marks metadata handed to EL pages; it adds nothing and delegates every call, through its
 * superclass, to the metadata it wraps.
 */
package nl.sydedex.client.el.facade;

import nl.sydedex.client.el.apiextension.ExtendedDocumentMetadata;
import nl.sydedex.client.el.apiextension.impl.ExtendedDocumentMetadataWrapper;

/**
 * EL view of document metadata.
 */
public class DocumentMetadataELFacade extends ExtendedDocumentMetadataWrapper {

    public DocumentMetadataELFacade(ExtendedDocumentMetadata metadata) {
        super(metadata);
    }
}
