package nl.sydedex.client.el.html;

import java.io.IOException;
import java.io.Writer;

/**
 * A piece of HTML taken from a document. toString() gives the markup.
 */
public interface HTMLPart {

    /**
     * Writes the markup to the writer, which the caller keeps open and closes.
     */
    public void stream(Writer writer) throws IOException;
}
