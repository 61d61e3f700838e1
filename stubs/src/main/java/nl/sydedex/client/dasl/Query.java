/* Stand-in for the repository client library and its server: see stubs/ in the README. */
package nl.sydedex.client.dasl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.sydedex.client.dasl.generator.DaslGenerator;

/**
 * A DASL basicsearch. Subclasses build theirs in {@link #construct()}, which runs after
 * {@link #setParameters(Map)}.
 */
public class Query {

    protected Map parameters = new HashMap();
    private final Map<String, String> namespaces = new LinkedHashMap<String, String>();
    private final List<QueryProperty> properties = new ArrayList<QueryProperty>();
    private final List<QueryScope> scopes = new ArrayList<QueryScope>();
    private final List<QueryOrder> orders = new ArrayList<QueryOrder>();
    private final List<QueryExpression> expressions = new ArrayList<QueryExpression>();
    private QueryLimit limit;

    public void setParameters(Map parameters) {
        this.parameters = parameters;
    }

    public void construct() throws QueryException {
    }

    public void addNameSpace(String prefix, String uri) {
        namespaces.put(prefix, uri);
    }

    public void addProperty(String prefix, String name) {
        addProperty(new QueryProperty(prefix, name));
    }

    public void addProperty(QueryProperty property) {
        properties.add(property);
    }

    public void addScope(QueryScope scope) {
        scopes.add(scope);
    }

    public void addOrder(QueryOrder order) {
        orders.add(order);
    }

    public void setLimit(QueryLimit limit) {
        this.limit = limit;
    }

    public void addExpression(QueryExpression expression) {
        expressions.add(expression);
    }

    public void clearExpressions() {
        expressions.clear();
    }

    /**
     * Writes this query into the generator. Several expressions are joined with and.
     */
    public void setGenerator(DaslGenerator generator) throws DaslProcessException {
        if (scopes.isEmpty()) {
            throw new DaslProcessException("A query needs a scope");
        }
        StringBuffer dasl = generator.getDasl();
        dasl.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<d:searchrequest xmlns:d=\"DAV:\"");
        for (Map.Entry<String, String> namespace : namespaces.entrySet()) {
            dasl.append(" xmlns:").append(namespace.getKey()).append("=\"").append(QueryExpression.escape(namespace.getValue())).append('"');
        }
        dasl.append("><d:basicsearch><d:select><d:prop>");
        for (QueryProperty property : properties) {
            property.write(dasl);
        }
        dasl.append("</d:prop></d:select><d:from>");
        for (QueryScope scope : scopes) {
            scope.write(dasl);
        }
        dasl.append("</d:from>");
        if (!expressions.isEmpty()) {
            dasl.append("<d:where>");
            QueryCompoundExpression and = new QueryCompoundExpression();
            for (QueryExpression expression : expressions) {
                and.addExpression(expression);
            }
            (expressions.size() == 1 ? expressions.get(0) : and).write(dasl);
            dasl.append("</d:where>");
        }
        if (!orders.isEmpty()) {
            dasl.append("<d:orderby>");
            for (QueryOrder order : orders) {
                order.write(dasl);
            }
            dasl.append("</d:orderby>");
        }
        if (limit != null) {
            limit.write(dasl);
        }
        dasl.append("</d:basicsearch></d:searchrequest>");
    }
}
