/* Stand-in for the repository client library and its server: see stubs/ in the README. */
package nl.sydedex.client.dasl.generator;

/**
 * Receives the DASL text that a query writes into it.
 */
public class DaslGenerator {

    private final StringBuffer dasl = new StringBuffer();

    public StringBuffer getDasl() {
        return dasl;
    }
}
