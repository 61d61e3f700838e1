/* Stand-in for the repository client library and its server: see stubs/ in the README. */
package nl.sydedex.client.dasl;

/**
 * Orders the results on a property: 0 descending, 1 ascending.
 */
public class QueryOrder {

    private final QueryProperty property;
    private final int order;

    public QueryOrder(QueryProperty property, int order) {
        this.property = property;
        this.order = order;
    }

    void write(StringBuffer dasl) {
        dasl.append("<d:order><d:prop>");
        property.write(dasl);
        dasl.append("</d:prop>").append(order == 0 ? "<d:descending/>" : "<d:ascending/>").append("</d:order>");
    }
}
