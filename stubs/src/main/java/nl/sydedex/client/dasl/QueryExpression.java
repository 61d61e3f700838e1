/* Stand-in for the repository client library and its server: see stubs/ in the README. */
package nl.sydedex.client.dasl;

/**
 * A condition of a query's where clause, made by code: {@link #AND}, {@link #EQ} and
 * {@link #NOT_IS_COLLECTION}.
 */
public class QueryExpression {

    public static final int AND = 2;
    public static final int EQ = 4;
    public static final int NOT_IS_COLLECTION = 17;

    private final QueryProperty property;
    private final String literal;

    QueryExpression(QueryProperty property, String literal) {
        this.property = property;
        this.literal = literal;
    }

    public static QueryExpression getQueryExpression(int code) throws QueryException {
        return getQueryExpression(code, null, null);
    }

    public static QueryExpression getQueryExpression(int code, QueryProperty property, String literal) throws QueryException {
        switch (code) {
            case AND:
                return new QueryCompoundExpression();
            case EQ:
                if (property == null || literal == null) {
                    throw new QueryException("An eq expression needs a property and a literal");
                }
                return new QueryExpression(property, literal);
            case NOT_IS_COLLECTION:
                return new QueryExpression(null, null);
            default:
                throw new QueryException("Unknown query expression " + code);
        }
    }

    void write(StringBuffer dasl) {
        if (property == null) {
            dasl.append("<d:not><d:is-collection/></d:not>");
        } else {
            dasl.append("<d:eq><d:prop>");
            property.write(dasl);
            dasl.append("</d:prop><d:literal>").append(escape(literal)).append("</d:literal></d:eq>");
        }
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
