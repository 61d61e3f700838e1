/*
 * Rewrites relative img src and a href values in an HTML part into external URLs taken from the
 * repository context held by RepositoryContextHolder. replaceDocumentPaths runs each pattern in
 * turn over the output of the previous pass. For each match, replaceAll resolves the captured
 * value against the repository base path and then asks the context for that path's URL.
 */
package nl.sydedex.client.el.html.impl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.sydedex.client.api.content.DocumentPath;
import nl.sydedex.client.el.context.RepositoryContext;
import nl.sydedex.client.el.context.RepositoryContextHolder;
import nl.sydedex.client.el.html.DocumentPathsReplacer;
import nl.sydedex.client.el.html.HTMLPart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This {@link DocumentPathsReplacer} implementation makes use of regular expression matching with
 * {@link Matcher}s and {@link Pattern}s.
 * 
 */
public class RegexpDocumentPathsReplacer implements DocumentPathsReplacer {

    private final Logger log = LoggerFactory.getLogger(RegexpDocumentPathsReplacer.class);

    /**
     * Group 1 runs from the tag start to the opening quote, group 2 is the link value and group 3
     * is the rest of the tag. Group 2 cannot contain a colon, so a value with a scheme such as
     * http: is never taken as a relative path.
     */
    private static final Pattern[] PATTERNS = new Pattern[] {
        Pattern.compile("((?:<img\\s.*?src=\")|(?:<a\\s.*?href=\"))([^:]*?)(\".*?>)"),
    };

    public HTMLPart replaceDocumentPaths(HTMLPart htmlContent) {
        RepositoryContext repositoryContext = RepositoryContextHolder.getRepositoryContext();
        DocumentPath basePath = repositoryContext.getRepositoryBean().getBasePath();
        CharSequence encodedHtmlContent = htmlContent.toString();
        for (int i = 0; i < PATTERNS.length; i++) {
            Pattern pattern = PATTERNS[i];
            encodedHtmlContent = replaceAll(repositoryContext, basePath, encodedHtmlContent, pattern);
        }
        return new StringHTMLPart(encodedHtmlContent.toString());
    }
    
    /**
     * Replaces the relative document paths in the matched links by their external URLs.
     */
    private CharSequence replaceAll(RepositoryContext repositoryContext, DocumentPath basePath, CharSequence htmlContent, Pattern p) {
        // Null until the first match, so input with no match is returned as the same object
        // without copying.
        StringBuffer sb = null;
        Matcher m = p.matcher(htmlContent);
        m.reset();
        while (m.find()) {
            if (sb == null) {
                sb = new StringBuffer(htmlContent.length());
            }
            String relativePath = m.group(2);
            DocumentPath documentPath = basePath.createRelativePath(relativePath);
            log.debug("Used deprecated class to replace document path: " + documentPath);
            String externalURL = repositoryContext.getExternalURL(documentPath);
            // quoteReplacement keeps any $ or backslash in the URL or tag text literal instead of
            // reading it as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + externalURL + m.group(3)));
        }
        if (sb == null) {
            return htmlContent;
        }
        m.appendTail(sb);
        return sb;
    }

}
