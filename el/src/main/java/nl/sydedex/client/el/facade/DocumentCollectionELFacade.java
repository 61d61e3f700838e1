package nl.sydedex.client.el.facade;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nl.sydedex.client.el.apiextension.ExtendedDocument;
import nl.sydedex.client.el.apiextension.ExtendedDocumentCollection;

/**
 * EL view of a document collection. Its documents are DocumentELFacade instances, so a page can
 * hand them to the url tag's item attribute.
 */
public class DocumentCollectionELFacade implements ExtendedDocumentCollection {

    private final ExtendedDocumentCollection documentCollection;

    public DocumentCollectionELFacade(ExtendedDocumentCollection documentCollection) {
        this.documentCollection = documentCollection;
    }

    public List getDocuments() {
        // A new list with new facades on every call, so changes to it do not reach the wrapped
        // collection.
        List documents = new ArrayList();
        for (Iterator iter = documentCollection.getDocuments().iterator(); iter.hasNext(); ) {
            // Every element must be an ExtendedDocument, or the cast throws ClassCastException.
            documents.add(new DocumentELFacade((ExtendedDocument) iter.next()));
        }
        return documents;
    }
}
