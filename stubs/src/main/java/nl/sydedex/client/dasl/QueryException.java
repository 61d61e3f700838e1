/* Stand-in for the repository client library and its server: see stubs/ in the README. */
package nl.sydedex.client.dasl;

public class QueryException extends Exception {

    public QueryException(String message) {
        super(message);
    }
}
