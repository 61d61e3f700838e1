/* Stand-in for the repository client library and its server: see stubs/ in the README. */
package nl.sydedex.client.dasl;

/**
 * A folder to search, relative to the target path, with the depth "0", "1" or "infinity".
 */
public class QueryScope {

    private final String href;
    private final String depth;

    public QueryScope(String href, String depth) {
        this.href = href;
        this.depth = depth;
    }

    void write(StringBuffer dasl) {
        dasl.append("<d:scope><d:href>").append(QueryExpression.escape(href)).append("</d:href><d:depth>")
                .append(depth).append("</d:depth></d:scope>");
    }
}
