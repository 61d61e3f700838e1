package nl.sydedex.client.jsp.base;

import java.util.HashMap;
import java.util.Map;

/**
 * Base for tags that run a query class under a location and store the result in var. Parameters
 * collected while the body runs are handed to the query.
 */
public class HippoQueryBaseTag extends HippoBodyTagSupport
{
    private String var;
    private String location;
    private String queryClass;
    /**
     * Raw map, empty for each new tag. resetQueryParameters replaces it rather than clearing it,
     * so a map already handed out by getQueryParameters keeps its entries.
     */
    private Map queryParameters = new HashMap();

    public String getVar() {
        return var;
    }

    public void setVar(String var) {
        this.var = var;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * The name of the query class.
     */
    public String getQuery() {
        // Returns the value set by setQueryClass.
        return queryClass;
    }

    public void setQueryClass(String queryClass) {
        this.queryClass = queryClass;
    }

    public Map getQueryParameters() {
        return queryParameters;
    }

    public void resetQueryParameters() {
        queryParameters = new HashMap();
    }
}
