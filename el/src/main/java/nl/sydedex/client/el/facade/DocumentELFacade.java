package nl.sydedex.client.el.facade;

import nl.sydedex.client.api.content.RawResponse;
import nl.sydedex.client.el.apiextension.ExtendedDocument;
import nl.sydedex.client.el.apiextension.ExtendedDocumentMetadata;
import nl.sydedex.client.el.apiextension.impl.ExtendedDocumentWrapper;

/**
 * EL view of a document: its content and metadata come back as facades too.
 */
public class DocumentELFacade extends ExtendedDocumentWrapper {

    private final ExtendedDocument document;

    public DocumentELFacade(ExtendedDocument document) {
        // The wrapper handles every method that is not overridden here.
        super(document);
        this.document = document;
    }

    @Override
    public RawResponse getContent() {
        RawResponse content = document.getContent();
        // A collection has no content, and neither does a search result fetched without it.
        return content == null ? null : new RawResponseELFacade(content);
    }

    @Override
    public ExtendedDocumentMetadata getExtendedMetadata() {
        // Wraps the metadata again on every call.
        return new DocumentMetadataELFacade(document.getExtendedMetadata());
    }
}
