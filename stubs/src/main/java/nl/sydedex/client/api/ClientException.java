/* Stand-in for the repository client library and its server: see stubs/ in the README. */
package nl.sydedex.client.api;

/**
 * Any failure of a repository call.
 */
public class ClientException extends Exception {

    public ClientException(String message) {
        super(message);
    }

    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
