/* Stand-in for the repository client library and its server: see stubs/ in the README. */
package nl.sydedex.client.dasl;

import java.util.ArrayList;
import java.util.List;

/**
 * The and of its expressions.
 */
public class QueryCompoundExpression extends QueryExpression {

    private final List<QueryExpression> expressions = new ArrayList<QueryExpression>();

    QueryCompoundExpression() {
        super(null, null);
    }

    public void addExpression(QueryExpression expression) {
        expressions.add(expression);
    }

    @Override
    void write(StringBuffer dasl) {
        dasl.append("<d:and>");
        for (QueryExpression expression : expressions) {
            expression.write(dasl);
        }
        dasl.append("</d:and>");
    }
}
