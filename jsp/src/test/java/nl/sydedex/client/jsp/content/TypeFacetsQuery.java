/*
 * Selects h:type for each non-collection document at any depth below the target given at
 * execution, so a facet test can count documents per type.
 */
package nl.sydedex.client.jsp.content;

import nl.sydedex.client.dasl.Query;
import nl.sydedex.client.dasl.QueryException;
import nl.sydedex.client.dasl.QueryExpression;
import nl.sydedex.client.dasl.QueryScope;

/**
 * The documents under the location, with their types selected.
 */
public class TypeFacetsQuery extends Query {

    @Override
    public void construct() throws QueryException {
        addNameSpace("h", "http://sydedex.nl/cms/1.0");
        addProperty("h", "type");
        addScope(new QueryScope("/", "infinity"));
        addExpression(QueryExpression.getQueryExpression(QueryExpression.NOT_IS_COLLECTION, null, null));
    }
}
