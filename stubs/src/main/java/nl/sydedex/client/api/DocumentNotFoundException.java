/* Stand-in for the repository client library and its server: see stubs/ in the README. */
package nl.sydedex.client.api;

/**
 * Thrown for a path that names no document.
 */
public class DocumentNotFoundException extends ClientException {

    public DocumentNotFoundException(String message) {
        super(message);
    }
}
