/*
 * Presents a DocumentPath as an ExtendedDocumentPath by delegating every call; a path derived with
 * createRelativePath comes back as whatever the wrapped path returns, not wrapped again.
 */
package nl.sydedex.client.el.apiextension.impl;

import nl.sydedex.client.api.content.DocumentPath;
import nl.sydedex.client.el.apiextension.ExtendedDocumentPath;

/**
 * Delegates every call to the wrapped DocumentPath.
 */
public class ExtendedDocumentPathWrapper implements ExtendedDocumentPath {

    private final DocumentPath documentPath;

    public ExtendedDocumentPathWrapper(DocumentPath documentPath) {
        this.documentPath = documentPath;
    }

    public String getFullPath() {
        return documentPath.getFullPath();
    }

    public String getRelativePath() {
        return documentPath.getRelativePath();
    }

    public DocumentPath createRelativePath(String path) {
        return documentPath.createRelativePath(path);
    }

    @Override
    public String toString() {
        // String.valueOf gives "null" for a null wrapped path instead of throwing, and otherwise
        // the wrapped path's own toString.
        return String.valueOf(documentPath);
    }
}
