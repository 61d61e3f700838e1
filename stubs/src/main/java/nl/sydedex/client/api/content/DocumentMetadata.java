/* Stand-in for the repository client library and its server: see stubs/ in the README. */
package nl.sydedex.client.api.content;

public interface DocumentMetadata {

    boolean isCollection();

    String getContentType();

    /**
     * The last modification, in UTC, formatted as yyyy-MM-dd'T'HH:mm:ss'Z'.
     */
    String getModificationDate();

    /**
     * A stored property, or null.
     */
    String getProperty(String namespaceUri, String name);
}
