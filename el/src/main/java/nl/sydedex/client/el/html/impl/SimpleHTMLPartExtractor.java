package nl.sydedex.client.el.html.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.sydedex.client.api.content.Document;
import nl.sydedex.client.api.content.RawResponse;
import nl.sydedex.client.el.html.HTMLPart;
import nl.sydedex.client.el.html.HTMLPartExtractor;

/**
 * The part is the inner markup of the first element with the part's name in the document's XML
 * content, as written there. It is empty when there is no such element, and for a document without
 * content.
 */
public class SimpleHTMLPartExtractor implements HTMLPartExtractor {

    public HTMLPart extractHTMLPart(Document document, String part, String encoding) {
        RawResponse content = document.getContent();
        if (content == null) {
            return new StringHTMLPart("");
        }
        String xml = read(content.getResponseAsStream(), encoding);
        // Start and end tags of the part; nested elements of the same name are counted.
        Matcher tags = Pattern.compile("<(/?)" + Pattern.quote(part) + "(?:\\s[^>]*?)?(/?)>").matcher(xml);
        int depth = 0;
        int start = -1;
        while (tags.find()) {
            boolean end = tags.group(1).length() > 0;
            boolean empty = tags.group(2).length() > 0;
            if (depth == 0 && !end) {
                if (empty) {
                    return new StringHTMLPart("");
                }
                start = tags.end();
                depth = 1;
            } else if (depth > 0 && end && --depth == 0) {
                return new StringHTMLPart(xml.substring(start, tags.start()));
            } else if (depth > 0 && !end && !empty) {
                depth++;
            }
        }
        // This is reached when the part is never closed as well as when it is absent.
        return new StringHTMLPart("");
    }

    private static String read(InputStream in, String encoding) {
        try {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                // An unknown encoding name throws UnsupportedEncodingException, which is an
                // IOException, so it ends as IllegalStateException.
                return bytes.toString(encoding);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read document content", e);
        }
    }
}
