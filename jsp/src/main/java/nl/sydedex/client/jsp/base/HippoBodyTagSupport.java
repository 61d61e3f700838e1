/*
 * Base class for classic body tags that need the repository. It finds a RepositoryBean, taken from
 * RepositoryContextHolder's context or else from the "repository" request attribute. It then
 * passes that bean, with a Query, to HippoQuerySupport. executeQuery and executeFacetsQuery wrap
 * the QueryException raised there in a JspException, so subclasses deal only with JSP errors.
 */
package nl.sydedex.client.jsp.base;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import nl.sydedex.client.dasl.Query;
import nl.sydedex.client.dasl.QueryException;
import nl.sydedex.client.el.apiextension.ExtendedDocumentCollection;
import nl.sydedex.client.el.apiextension.ExtendedFacetCollection;
import nl.sydedex.client.el.context.RepositoryBean;
import nl.sydedex.client.el.context.RepositoryContext;
import nl.sydedex.client.el.context.RepositoryContextHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HippoBodyTagSupport extends BodyTagSupport
{
    Logger log = LoggerFactory.getLogger(HippoBodyTagSupport.class);
    protected RepositoryContext getRepositoryContext() {
        return RepositoryContextHolder.getRepositoryContext();
    }
    
    public int doStartTag() throws JspException
    {
    	// EVAL_BODY_BUFFERED makes the container capture the tag body in a BodyContent, which
    	// subclasses can then read before or in doEndTag.
    	return EVAL_BODY_BUFFERED;
    }

    /**
     * Returns null when neither source yields a bean or when any exception occurs, such as a
     * ClassCastException from a request attribute of another type. The error is logged, not
     * thrown, so callers only ever see null.
     */
    protected RepositoryBean getRepositoryBean() {
    	try {
    		RepositoryContext ctx = getRepositoryContext();
	        if ( ctx != null ) {
	            return getRepositoryContext().getRepositoryBean();
	        } else{
	        	// Without a repository context, fall back to the request attribute
	            return (RepositoryBean)pageContext.getRequest().getAttribute("repository");
	        }
    	} catch (Exception e) {
    		log.error("Unable to get RepositoryBean", e);
    	}
    	return null;
    }

    protected ExtendedDocumentCollection executeQuery( Query query, String path, boolean maxDetailOnDocumentNodes )
    throws JspException
    {
        RepositoryBean repositoryBean = getRepositoryBean();
        ExtendedDocumentCollection coll = null;
        try {
            coll = HippoQuerySupport.executeQuery( repositoryBean, query, path, maxDetailOnDocumentNodes );
        } catch ( QueryException qe ) {
            throw new JspException( qe );
        }
        return coll;
    }

    protected ExtendedFacetCollection executeFacetsQuery( Query query, String path )
    throws JspException
    {
        RepositoryBean repositoryBean = getRepositoryBean();
        try {
            return HippoQuerySupport.executeFacetsQuery( repositoryBean, query, path);
        } catch ( QueryException qe ) {
            throw new JspException( qe );
        }
    }
}
