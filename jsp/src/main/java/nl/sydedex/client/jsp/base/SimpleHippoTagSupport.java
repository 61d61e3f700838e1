/*
 * Counterpart of HippoBodyTagSupport for simple tags. It locates a RepositoryBean from
 * RepositoryContextHolder or, failing that, from the "repository" request attribute. It then runs
 * document and facet queries through HippoQuerySupport, turning a QueryException into a
 * JspException. Subclasses implement doTag and call these helpers.
 */
package nl.sydedex.client.jsp.base;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import nl.sydedex.client.dasl.Query;
import nl.sydedex.client.dasl.QueryException;
import nl.sydedex.client.el.apiextension.ExtendedDocumentCollection;
import nl.sydedex.client.el.apiextension.ExtendedFacetCollection;
import nl.sydedex.client.el.context.RepositoryBean;
import nl.sydedex.client.el.context.RepositoryContext;
import nl.sydedex.client.el.context.RepositoryContextHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleHippoTagSupport extends SimpleTagSupport
{
    Logger log = LoggerFactory.getLogger(SimpleHippoTagSupport.class);
    protected RepositoryContext getRepositoryContext() {
        return RepositoryContextHolder.getRepositoryContext();
    }

    protected RepositoryBean getRepositoryBean() {
    	try {
	    	RepositoryContext ctx = getRepositoryContext();
	        if ( ctx != null ) {
	            return getRepositoryContext().getRepositoryBean();
	        } else{
	            // Without a repository context, fall back to the request attribute
	        	PageContext pc = (PageContext)getJspContext();
	        	return (RepositoryBean)pc.getRequest().getAttribute("repository");
	        }
    	} catch (Exception e) {
    		// Any exception here, including a failed cast of the context or of the attribute, is
    		// logged and ends in a null return.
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
            // The QueryException is kept as the cause of the JspException, so the ClientException
            // behind it stays in the chain.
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
