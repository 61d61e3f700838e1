/* Stand-in for the repository client library and its server: see stubs/ in the README. */
package nl.sydedex.client.api.service;

import java.io.InputStream;

import nl.sydedex.client.api.ClientException;
import nl.sydedex.client.api.content.Document;
import nl.sydedex.client.api.content.DocumentCollection;
import nl.sydedex.client.api.content.DocumentMetadata;
import nl.sydedex.client.api.content.DocumentPath;
import nl.sydedex.client.api.content.FacetCollection;
import nl.sydedex.client.api.content.Property;
import nl.sydedex.client.api.content.RawResponse;

/**
 * The calls a client makes to a WebDAV repository.
 */
public interface WebdavService {

    DocumentPath getBasePath();

    Document fetchDocument(DocumentPath path) throws ClientException;

    RawResponse fetchContent(DocumentPath path) throws ClientException;

    DocumentMetadata fetchMetadata(DocumentPath path) throws ClientException;

    DocumentCollection fetchCollection(DocumentPath targetPath, String dasl, boolean includeContent) throws ClientException;

    DocumentCollection fetchCollection(DocumentPath targetPath, InputStream dasl, boolean includeContent) throws ClientException;

    FacetCollection fetchFacets(DocumentPath targetPath, String dasl) throws ClientException;

    FacetCollection fetchFacets(DocumentPath targetPath, InputStream dasl) throws ClientException;

    /**
     * Removes, then sets, the given properties and answers the status a WebDAV server gives.
     */
    int executePropPatch(DocumentPath path, Property[] toRemove, Property[] toSet) throws ClientException;

    /**
     * A DAV multistatus document with all the properties of the path.
     */
    RawResponse executePropfind(DocumentPath path) throws ClientException;
}
