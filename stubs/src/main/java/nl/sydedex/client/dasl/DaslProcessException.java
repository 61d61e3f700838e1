/* Stand-in for the repository client library and its server: see stubs/ in the README. */
package nl.sydedex.client.dasl;

/**
 * Thrown when a query cannot be written as DASL.
 */
public class DaslProcessException extends Exception {

    public DaslProcessException(String message) {
        super(message);
    }
}
