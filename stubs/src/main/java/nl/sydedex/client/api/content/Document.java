/* Stand-in for the repository client library and its server: see stubs/ in the README. */
package nl.sydedex.client.api.content;

public interface Document {

    DocumentPath getPath();

    /**
     * Null for a collection, and for search results fetched without content.
     */
    RawResponse getContent();

    DocumentMetadata getMetadata();
}
