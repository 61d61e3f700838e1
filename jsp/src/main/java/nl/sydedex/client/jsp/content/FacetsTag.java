package nl.sydedex.client.jsp.content;

import javax.servlet.jsp.JspException;

import nl.sydedex.client.dasl.Query;
import nl.sydedex.client.dasl.QueryException;
import nl.sydedex.client.el.apiextension.ExtendedFacetCollection;
import nl.sydedex.client.el.facade.FacetCollectionELFacade;
import nl.sydedex.client.jsp.base.HippoQueryBaseTag;
import nl.sydedex.client.jsp.base.HippoQuerySupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * The FacetsTag is used to access the repository for retrieving a facets from the repository. The
 * results are made available for use within the page as a java.util.Map (exposed through EL if you
 * are using a JavaServer Pages version supporting EL).
 * 
 * The following example shows a FacetsTag that retrieves all the facets, for all documents present
 * within the repository content folder.
 * 
  <hippo:facets var="facetMap" location="/2008/04" queryClass="nl.sydedex.portal.content.CompanyReleaseQuery">
  </hippo:facets>
  <c:forEach var="itemList" begin="0" end="5" items="${facetMap}" varStatus="status">
      <h1>${status.index} ${itemList.facet.title} ${itemList.total}</h1>
  </c:forEach>
 */
public class FacetsTag extends HippoQueryBaseTag
{
    Logger log = LoggerFactory.getLogger(FacetsTag.class);
    /**
     * Parameters are reset before the body runs. This way only parameters supplied during this
     * invocation reach the query, even when the container reuses tag instances.
     */
    public int doStartTag() throws JspException
    {
        resetQueryParameters();
        return super.doStartTag();
    }

    /**
     * The query is built in doEndTag, after the body has run and any parameters have been
     * collected.
     */
    public int doEndTag() throws JspException
    {
        Query query = null;
        try {
            query = HippoQuerySupport.getQueryInstance( getQuery() );
            query.setParameters( getQueryParameters() );
            // Parameters are set before construct, so construct can use them.
            query.construct();
        } catch ( QueryException qe ) {
            throw new JspException( "Unable to create query:" + qe.getMessage() );
        }
        ExtendedFacetCollection coll = executeFacetsQuery( query, getLocation() );
        // A null collection stores null under var. Otherwise the facets from the EL facade are
        // stored in page scope.
        pageContext.setAttribute( getVar(),coll == null ? null : new FacetCollectionELFacade(coll).getFacets());
        return EVAL_PAGE;
    }
    
}
