/* Stand-in for the repository client library and its server: see stubs/ in the README. */
package nl.sydedex.client.api;

/**
 * Thrown when the target of a search or facet query does not exist.
 */
public class CollectionNotFoundException extends ClientException {

    public CollectionNotFoundException(String message) {
        super(message);
    }
}
