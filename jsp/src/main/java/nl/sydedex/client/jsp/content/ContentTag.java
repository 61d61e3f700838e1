/*
 * Simple tag that writes one HTML part of a repository document to the page. It picks either the
 * request's own document or one at a given path. It extracts the named part with the context's
 * extractor and content character encoding, rewrites document paths in it, and streams the result
 * to the JSP writer.
 */
package nl.sydedex.client.jsp.content;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import nl.sydedex.client.api.ClientException;
import nl.sydedex.client.api.content.DocumentPath;
import nl.sydedex.client.el.apiextension.ExtendedDocument;
import nl.sydedex.client.el.context.RepositoryBean;
import nl.sydedex.client.el.context.RepositoryContext;
import nl.sydedex.client.el.html.DocumentPathsReplacer;
import nl.sydedex.client.el.html.HTMLPart;
import nl.sydedex.client.el.html.HTMLPartExtractor;
import nl.sydedex.client.jsp.base.SimpleHippoTagSupport;

public class ContentTag extends SimpleHippoTagSupport
{
	private String partName;
	private String documentPath;

	public void setPartName( String partName )
	{
		this.partName = partName;
	}

	public void setDocumentPath( String docPath )
	{
		this.documentPath = docPath;
	}

	@Override
	public void doTag() throws JspException, IOException
	{
		ExtendedDocument doc;

		RepositoryContext context = getRepositoryContext();
		// The bean comes straight from the context here, without the request-attribute fallback
		// that getRepositoryBean has.
		RepositoryBean repositoryBean = context.getRepositoryBean();
		try {
			// With no documentPath attribute set, the document the request itself points to is
			// rendered.
			if ( documentPath == null ) {
				doc = repositoryBean.getRequestDocument();
			} else {
				DocumentPath docPath = repositoryBean.getBasePath().createRelativePath( documentPath );
				doc = repositoryBean.fetchDocument( docPath );
			}
		} catch ( ClientException ce ) {
			throw new JspException( "Error fetching Document " + documentPath, ce );
		}

		HTMLPartExtractor htmlPartExtr = context.getHTMLPartExtractor();
		DocumentPathsReplacer documentPathsReplacer = context.getDocumentPathsReplacer();
		HTMLPart htmlPart = htmlPartExtr.extractHTMLPart( doc, partName, context.getRepositoryContentCharacterEncoding() );
		// Paths are rewritten after extraction and before streaming, so the written HTML holds the
		// replaced paths.
		htmlPart = documentPathsReplacer.replaceDocumentPaths( htmlPart );
		htmlPart.stream( getJspContext().getOut() );
	}
}
