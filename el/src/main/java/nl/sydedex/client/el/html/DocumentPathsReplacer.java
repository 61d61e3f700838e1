package nl.sydedex.client.el.html;

/**
 * Rewrites the document paths that an HTML part links to.
 */
public interface DocumentPathsReplacer {

    /**
     * The regexp implementation returns a new part built from the argument's toString().
     */
    public HTMLPart replaceDocumentPaths(HTMLPart htmlPart);
}
