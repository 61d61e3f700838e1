package nl.sydedex.client.el.ext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import nl.sydedex.client.api.ClientException;
import nl.sydedex.client.api.service.WebdavService;
import nl.sydedex.client.el.ext.urlmapping.IncorrectURLElementsException;
import nl.sydedex.client.el.ext.urlmapping.bean.URLElements;
import nl.sydedex.client.el.ext.urlmapping.bean.URLMapping;
import nl.sydedex.client.el.ext.urlmapping.mapper.URLMapper;
import nl.sydedex.client.el.html.DocumentPathsReplacer;
import nl.sydedex.client.el.html.HTMLPart;
import nl.sydedex.client.el.html.impl.StringHTMLPart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation for replacing document paths from HTML content.
 */
public class DocumentPathReplacerImpl implements DocumentPathsReplacer 
{
	Logger log = LoggerFactory.getLogger(DocumentPathReplacerImpl.class);

	private URLMapper urlMapper;
	private URLMapping mapping;
	private HttpServletRequest request;
	private WebdavService documentService;
	private WebdavService binariesService;
	
    /**
     * The patterns based on which document paths are matched.
     * 
     * NOTE: you need to specify 3 groups of to
     * be matched text to be able to process the match correctly:
     * the values of the first and the last groups are copied as-is
     * to the replaced pattern. The value of the second group is 
     * recognized as a document path.
     */
    private static final Pattern[] PATTERNS = { 
            Pattern.compile("((?:<img\\s.*?src=\")|(?:<a\\s.*?href=\"))([^:]*?)(\".*?>)"),
            };

    public DocumentPathReplacerImpl(URLMapping mapping, URLMapper urlMapper, 
            HttpServletRequest request, WebdavService documentService, WebdavService binariesService)
    {
    	this.binariesService = binariesService;
    	this.urlMapper = urlMapper;
        this.request = request;
        this.documentService = documentService;
        this.mapping = mapping;
    }

    /**
     * The patterns run in array order, and each pass works on the previous pass's output.
     */
    public HTMLPart replaceDocumentPaths(HTMLPart htmlContent)
    {
    	CharSequence encodedHtmlContent = htmlContent.toString();
        for (int i = 0; i < PATTERNS.length; i++) {
            Pattern pattern = PATTERNS[i];
            encodedHtmlContent = replaceAll(encodedHtmlContent, pattern);
        }
        
        return new StringHTMLPart(encodedHtmlContent.toString());
    }

    /**
     * @param htmlContent
     * @param p
     * 
     * @return the preprocessed html if matches are found; the input htmlContent otherwise.
     */
    private CharSequence replaceAll(CharSequence htmlContent, Pattern p) 
    {
    	// The buffer is created only on the first match. Input with no matches is returned as the
    	// same object, with no copy made.
    	StringBuffer sb = null;
        final Matcher m = p.matcher(htmlContent);
        m.reset();
        
        while (m.find()) 
        {
    		if (sb == null) {
    			// Somewhat wild guess for the new length as hippo document paths are much shorter 
    			// then actual rendered url's
    			sb = new StringBuffer(htmlContent.length());
    		}            

            // Group 2 cannot contain ':', so links with a scheme such as http: or mailto: never
            // match and are left as written.
            final String relativePath = m.group(2);
    		String externalURL = null;
    		try {
    			// Asset paths are resolved through binariesService and all other paths through
    			// documentService.
    			WebdavService service = urlMapper.isAsset(relativePath) ? binariesService : documentService;
    			final URLElements elements = urlMapper.getURLElements(request, service, relativePath);
        		externalURL = urlMapper.getURL(request, elements, mapping, true);
    		}
    		catch (ClientException e) {
				log.error("Incorrect elementsPath={}", relativePath);
				log.debug("ClientException: ", e);
				// A failed lookup writes an empty URL, giving src="" or href="". The rest of the
				// content is still processed.
				externalURL = "";
			} 
    		catch (IncorrectURLElementsException e) {    			
				log.error("Incorrect elementsPath={}", relativePath);
				log.debug("IncorrectURLElementsException: ", e);
				externalURL = "";
			}

			// quoteReplacement is needed because a '$' or '\' in the URL or the captured text
			// would otherwise be read as a group reference or an escape.
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + externalURL + m.group(3)));

        }
    	if (sb == null) {
    		return htmlContent;
    	}
    	else {
    		// This copies the text after the last match; leaving it out would truncate the output.
    		m.appendTail(sb);
    		return sb;
    	}

    }

}
