package nl.sydedex.client.el.html;

import nl.sydedex.client.api.content.Document;

/**
 * Takes a named part out of a document's content.
 */
public interface HTMLPartExtractor {

    /**
     * encoding names the charset used to decode the document's content bytes.
     */
    public HTMLPart extractHTMLPart(Document document, String part, String encoding);
}
