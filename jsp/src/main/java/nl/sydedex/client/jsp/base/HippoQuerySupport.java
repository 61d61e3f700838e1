/*
 * Static helpers that turn a Query object into DASL text and run it against a RepositoryBean.
 * getDasl drives the generator. executeQuery and executeFacetsQuery both resolve the given path
 * against the bean's base path, run the DASL and wrap a ClientException in a QueryException with
 * the cause kept. getQueryInstance builds a Query subclass from its class name.
 */
package nl.sydedex.client.jsp.base;

import nl.sydedex.client.api.ClientException;
import nl.sydedex.client.api.content.DocumentPath;
import nl.sydedex.client.dasl.DaslProcessException;
import nl.sydedex.client.dasl.Query;
import nl.sydedex.client.dasl.QueryException;
import nl.sydedex.client.dasl.generator.DaslGenerator;
import nl.sydedex.client.dasl.generator.DaslGeneratorFactory;
import nl.sydedex.client.el.apiextension.ExtendedDocumentCollection;
import nl.sydedex.client.el.apiextension.ExtendedFacetCollection;
import nl.sydedex.client.el.context.RepositoryBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HippoQuerySupport
{
    static Logger log = LoggerFactory.getLogger(HippoQuerySupport.class);
    
    public static ExtendedDocumentCollection executeQuery( RepositoryBean repositoryBean, Query query, String path, boolean maxDetailOnDocumentNodes )
    throws QueryException
    {
        StringBuffer dasl = getDasl( query );
        // The path is resolved against the bean's base path rather than used as is.
        DocumentPath docPath = repositoryBean.getBasePath().createRelativePath( path );
        ExtendedDocumentCollection coll = null;
        try {
            coll = repositoryBean.fetchCollection( docPath, dasl.toString(), maxDetailOnDocumentNodes );
        } catch ( ClientException ce ) {
            // initCause returns Throwable, hence the cast; the message carries the DASL text and
            // the ClientException stays reachable as the cause.
            throw (QueryException) new QueryException( "Cannot execute query " + dasl ).initCause( ce );
        }
        return coll;
    }
    
    public static ExtendedFacetCollection executeFacetsQuery( RepositoryBean repositoryBean, Query query, String path)
    throws QueryException
    {
        StringBuffer dasl = getDasl( query );
        DocumentPath docPath = repositoryBean.getBasePath().createRelativePath( path );
        try {
            return repositoryBean.fetchFacets( docPath, dasl.toString());
        } catch ( ClientException ce ) {
            throw (QueryException) new QueryException( "Cannot execute query " + dasl ).initCause( ce );
        }
    }
    
    public static StringBuffer getDasl( Query query ) throws QueryException
    {
        DaslGenerator dg = DaslGeneratorFactory.getGenerator();
        StringBuffer dasl = null;
        try {
            // setGenerator must come before getDasl: the query is handed the generator first, and
            // only afterwards is the DASL text read back from it.
            query.setGenerator( dg );
            dasl = dg.getDasl();
            log.debug("generated dasl=" + dasl);
        } catch ( DaslProcessException dpe ) {
            throw new QueryException( "Unable to create query:" + dpe.getMessage() );
        }
        return dasl;
    }
    
    public static Query getQueryInstance( String qClassName ) throws QueryException
    {
        // A null class name yields null rather than an error.
        if ( qClassName != null ) {
            Object qObj = null;
            try {
                // Any failure to load or instantiate the class, such as a missing class or no
                // public no-argument constructor, becomes a QueryException carrying the original
                // message.
                qObj = Class.forName( qClassName ).newInstance();
            } catch ( Exception e ) {
                throw new QueryException( "Cannot create instance for class " + qClassName + ":" + e.getMessage() );
            }
            // The type check runs after instantiation, so a class that is not a Query is still
            // created once before it is rejected.
            if ( !Query.class.isAssignableFrom( qObj.getClass() ) ) {
                throw new QueryException( "The queryClass is not a subclass of Query" );
            }
            return (Query)qObj;
        }
        return null;
    }

}
