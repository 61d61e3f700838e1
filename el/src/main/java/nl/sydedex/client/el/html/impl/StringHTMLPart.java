/*
 * Holds fixed HTML text that toString returns and stream writes whole, without escaping;
 * SimpleHTMLPartExtractor returns its results this way.
 */
package nl.sydedex.client.el.html.impl;

import java.io.IOException;
import java.io.Writer;

import nl.sydedex.client.el.html.HTMLPart;

public class StringHTMLPart implements HTMLPart {

    private final String html;

    public StringHTMLPart(String html) {
        this.html = html;
    }

    public void stream(Writer writer) throws IOException {
        writer.write(html);
    }

    @Override
    public String toString() {
        return html;
    }
}
