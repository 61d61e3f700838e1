/*
 * Simple tag that lists documents of one content type as HTML. doTag builds a fixed Query, turns
 * it into DASL and fetches the matching collection below repositoryMap, relative to the bean's
 * base path. The query keeps non-collection resources whose h:type equals contentType, ordered by
 * h:date and limited to maxItems. Each document is wrapped in a DocumentBean and written out as a
 * div list. Unset attributes fall back to the DEFAULT_ constants through the getters.
 */
package nl.sydedex.client.jsp.content;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import nl.sydedex.client.api.ClientException;
import nl.sydedex.client.api.content.DocumentPath;
import nl.sydedex.client.dasl.DaslProcessException;
import nl.sydedex.client.dasl.Query;
import nl.sydedex.client.dasl.QueryCompoundExpression;
import nl.sydedex.client.dasl.QueryException;
import nl.sydedex.client.dasl.QueryExpression;
import nl.sydedex.client.dasl.QueryLimit;
import nl.sydedex.client.dasl.QueryOrder;
import nl.sydedex.client.dasl.QueryProperty;
import nl.sydedex.client.dasl.QueryScope;
import nl.sydedex.client.dasl.generator.DaslGenerator;
import nl.sydedex.client.dasl.generator.DaslGeneratorFactory;
import nl.sydedex.client.el.apiextension.ExtendedDocument;
import nl.sydedex.client.el.apiextension.ExtendedDocumentCollection;
import nl.sydedex.client.el.context.RepositoryBean;
import nl.sydedex.client.el.context.RepositoryContext;
import nl.sydedex.client.el.context.RepositoryContextHolder;
import nl.sydedex.client.jsp.content.bean.DocumentBean;

public class DocumentsByTypeTag extends SimpleTagSupport {

	/**
	 * Defaults returned by the getters while the matching attribute is null.
	 */
	public static final String DEFAULT_CONTENT_TYPE = "text";
	public static final String DEFAULT_DOCUMENT_PATH = "/";
	public static final Integer DEFAULT_MAX_ITEMS = new Integer(3);

	/**
	 * Folder, relative to the repository base path, under which documents are searched; it is read
	 * through getRepositoryMap.
	 */
	protected String repositoryMap;
	protected String location;
	protected String contentType;
	private Integer maxItems;
	
	@Override
	public void doTag() throws JspException, IOException {
		StringBuffer dasl = null;
		Query query = createQuery();
		// Same steps as HippoQuerySupport.getDasl: setGenerator runs before getDasl.
		DaslGenerator dg = DaslGeneratorFactory.getGenerator();
		try {
			query.setGenerator(dg);
			dasl = dg.getDasl();
		} catch (DaslProcessException dpe) {
			throw new JspException("Unable to create query:"
					+ dpe.getMessage());
		}
		
		// Execute query
		RepositoryContext context = RepositoryContextHolder.getRepositoryContext();
		RepositoryBean repositoryBean = context.getRepositoryBean();
		DocumentPath docPath = repositoryBean.getBasePath().createRelativePath( getRepositoryMap() );
		ExtendedDocumentCollection coll = null;
		try {
			coll = repositoryBean.fetchCollection( docPath, dasl.toString(), true );
		} catch (ClientException e) {
			throw new JspException("Cannot execute query " + dasl);
		}

		// Generate HTML
		if (coll != null){
			
			// Reached only for a non-null collection; an empty one still writes the outer list div
			// with no items.
			getJspContext().getOut().append(htmlOutput(createDocumentBeanList(coll, context)));
			
		}

	}

	/**
	 * Wraps each ExtendedDocument of the collection in a DocumentBean built with the same context,
	 * keeping the order returned by the query.
	 */
	private List createDocumentBeanList(ExtendedDocumentCollection coll, RepositoryContext context) {
		List extdocs = coll.getDocuments();

		List documentBeans = new ArrayList();
		Iterator extDocIter = extdocs.iterator();
	
		while (extDocIter.hasNext()) {
			ExtendedDocument extDoc = (ExtendedDocument) extDocIter.next();
		
			DocumentBean documentBean = new DocumentBean(context, extDoc);
		
			documentBeans.add(documentBean);
		}
		return documentBeans;
	}
	

	/**
	 * Selects h:type and h:date over scope "content" at depth "infinity" and orders by h:date with
	 * the value from getDateQueryOrder. Results are limited to getMaxItems, for example "3" when
	 * maxItems is unset.
	 */
	private Query createQuery() throws JspException {

		Query query = new Query();
        // The "h" prefix bound here qualifies every property and the type test below.
        query.addNameSpace("h", "http://sydedex.nl/cms/1.0");
        query.addProperty( "h", "type");
        query.addScope( new QueryScope( "content", "infinity" ) );
        QueryProperty date = new QueryProperty("h", "date");
        query.addProperty( date );
        QueryOrder order = new QueryOrder(date, getDateQueryOrder());
        query.addOrder( order );
             
        QueryLimit limit = new QueryLimit();
        limit.setNresults( getMaxItems().toString() );

        try {
            query.setLimit( limit );
            // The filter is an AND of two parts: the resource is not a collection, and h:type
            // equals getContentType(), "text" by default.
            QueryCompoundExpression and = (QueryCompoundExpression)QueryExpression.getQueryExpression( QueryExpression.AND );
            QueryExpression notcoll = QueryExpression.getQueryExpression( QueryExpression.NOT_IS_COLLECTION, null, null );
            and.addExpression( notcoll );
            QueryExpression typeeq =
                QueryExpression.getQueryExpression( QueryExpression.EQ, new QueryProperty("h", "type"), getContentType() );
            and.addExpression( typeeq );
            query.addExpression( and );
        } catch ( QueryException qe ) {
            // On failure the partly built expressions are cleared before the error is rethrown.
            query.clearExpressions();
            throw new JspException( qe );
        }

		return query;
	}
	
    public void setRepositoryMap(String repositoryMap){
    	this.repositoryMap = repositoryMap;
	}

    public String getRepositoryMap(){
    	return repositoryMap ==null ? DEFAULT_DOCUMENT_PATH : repositoryMap;
	}
    
    public String getContentType() {
        return contentType == null ? DEFAULT_CONTENT_TYPE : contentType;
    }
    
    public void setContentType( String type )
    {
        this.contentType = type;
    }

	public Integer getMaxItems() {
		return maxItems !=null ? maxItems : DEFAULT_MAX_ITEMS;
	}

	public void setMaxItems(Integer maxItems) {
		this.maxItems = maxItems;
	}
	
	/**
	 * Wraps the item markup in an outer div with class list, one item per bean in list order.
	 */
	private StringBuffer htmlOutput(List beans) {
		StringBuffer sb = new StringBuffer();
		sb.append("<div class=\"list\">\n");
		Iterator i = beans.iterator();
		while(i.hasNext()){
			DocumentBean bean = (DocumentBean) i.next();
			// Each bean supplies its external URL, title, introduction and raw date, which
			// itemHtmlOutput escapes.
			sb.append(itemHtmlOutput(bean.getExternalUrl(), bean.getTitle(), bean.getIntroduction(), bean.getDate()));
		}
		sb.append("</div>\n");
		return sb;
	}

	private StringBuffer itemHtmlOutput(String url, String title,
			String intro, String date) {
		StringBuffer sb = new StringBuffer();
		sb.append("  <div class=\"listitem\">\n");
		sb.append("\t    <div class=\"listtext\">\n");
		sb.append("       <h3>\n");
		// The title is escaped for both the title attribute and the link text; a null value is
		// appended by StringBuffer as the text "null".
		sb.append("\t         <a title=\"").append(escapeHtml(title)).append("\" href=\"").append(escapeHtml(url)).append("\">")
		      .append(escapeHtml(title)).append("</a>\n");
		sb.append("\t      </h3>\n");
		sb.append("\t      <p class=\"date\">").append(escapeHtml(formattedDate(date))).append("</p>\n");
		sb.append("\t      <p>").append(escapeHtml(intro)).append("</p>\n");
		sb.append("\t    </div>\n");
		sb.append("   </div>\n");
		return sb;
	}

	/**
	 * Replaces the five HTML-special characters, so values fit in text and in single- or
	 * double-quoted attributes. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. A null
	 * input returns null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Reorders a date prefix: "2008-04-15T10:00:00" gives "15-04-2008" from characters 8-10, 5-7
	 * and 0-4. A null value or one shorter than 10 characters comes back unchanged.
	 */
	protected String formattedDate( String hpDate )
    {
        if ( hpDate != null && hpDate.length() >= 10 ) {
            StringBuffer d = new StringBuffer( hpDate.substring( 8, 10 ) );
            d.append( "-" ); 
            d.append( hpDate.substring( 5, 7 ) ).append( "-" );
            d.append( hpDate.substring( 0, 4 ) );
            return d.toString();
       } else {
            return hpDate;
        }
    }
    
    /**
     * Order value given to the h:date QueryOrder; subclasses can override it to change the sort.
     */
    protected int getDateQueryOrder()
    {
       return 0;
    }

}
