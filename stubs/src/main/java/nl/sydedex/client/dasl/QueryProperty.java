/* Stand-in for the repository client library and its server: see stubs/ in the README. */
package nl.sydedex.client.dasl;

/**
 * A property named by a namespace prefix that the query declares, and a local name.
 */
public class QueryProperty {

    private final String prefix;
    private final String name;

    public QueryProperty(String prefix, String name) {
        this.prefix = prefix;
        this.name = name;
    }

    void write(StringBuffer dasl) {
        dasl.append('<').append(prefix).append(':').append(name).append("/>");
    }
}
