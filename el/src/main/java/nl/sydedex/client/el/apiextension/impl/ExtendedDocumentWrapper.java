/*
 * Wraps a Document so its metadata comes back as ExtendedDocumentMetadata, while path and content
 * pass through unchanged.
 */
package nl.sydedex.client.el.apiextension.impl;

import nl.sydedex.client.api.content.Document;
import nl.sydedex.client.api.content.DocumentMetadata;
import nl.sydedex.client.api.content.DocumentPath;
import nl.sydedex.client.api.content.RawResponse;
import nl.sydedex.client.el.apiextension.ExtendedDocument;
import nl.sydedex.client.el.apiextension.ExtendedDocumentMetadata;

/**
 * Delegates to the wrapped Document.
 */
public class ExtendedDocumentWrapper implements ExtendedDocument {

    private final Document document;

    public ExtendedDocumentWrapper(Document document) {
        this.document = document;
    }

    public DocumentPath getPath() {
        return document.getPath();
    }

    public RawResponse getContent() {
        return document.getContent();
    }

    public DocumentMetadata getMetadata() {
        // Going through getExtendedMetadata means a subclass that overrides it, as
        // DocumentELFacade does, changes what getMetadata returns too.
        return getExtendedMetadata();
    }

    public ExtendedDocumentMetadata getExtendedMetadata() {
        // A new wrapper is built on every call, so two calls give distinct objects.
        return new ExtendedDocumentMetadataWrapper(document.getMetadata());
    }
}
