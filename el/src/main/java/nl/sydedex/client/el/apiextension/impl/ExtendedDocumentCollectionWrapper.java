/*
 * Adapts a plain DocumentCollection to the extended interface by wrapping its documents on each
 * read; nothing is cached, so every getDocuments call builds a fresh list.
 */
package nl.sydedex.client.el.apiextension.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nl.sydedex.client.api.content.Document;
import nl.sydedex.client.api.content.DocumentCollection;
import nl.sydedex.client.el.apiextension.ExtendedDocumentCollection;

/**
 * Wraps each document of the wrapped collection in an ExtendedDocumentWrapper.
 */
public class ExtendedDocumentCollectionWrapper implements ExtendedDocumentCollection {

    private final DocumentCollection documentCollection;

    public ExtendedDocumentCollectionWrapper(DocumentCollection documentCollection) {
        this.documentCollection = documentCollection;
    }

    public List getDocuments() {
        List documents = new ArrayList();
        // Each element is cast to Document, so any other element type fails here with a
        // ClassCastException; the wrappers keep the wrapped list's iteration order.
        for (Iterator iter = documentCollection.getDocuments().iterator(); iter.hasNext(); ) {
            documents.add(new ExtendedDocumentWrapper((Document) iter.next()));
        }
        return documents;
    }
}
