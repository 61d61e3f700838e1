package nl.sydedex.client.el.servlet;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.sydedex.client.api.ClientException;
import nl.sydedex.client.api.DocumentNotFoundException;
import nl.sydedex.client.el.context.RepositoryBean;
import nl.sydedex.client.el.context.RepositoryContextHolder;

/**
 * Binaries servlet that fetches the document content for the document in the current
 * RepositoryContextHolder as binary.
 */
public class BinariesServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * Buffer size to use for writing the content of the source WebDAV service to the response
     * OutputStream.
     */
    private static final int BUFFER_SIZE = 5000;

    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // This stream is taken before the try. If a ClientException comes after bytes were written
        // and the response was committed, sendError throws IllegalStateException.
        OutputStream outStream = res.getOutputStream();
        try {
            RepositoryBean repositoryBean = RepositoryContextHolder.getRepositoryContext().getRepositoryBean();
            InputStream stream = repositoryBean.getRequestContent().getResponseAsStream();
            // The content type must be set before the first byte is written, or the container
            // ignores it.
            res.setContentType(repositoryBean.getRequestMetadata().getContentType());
            // Create buffered inputStream
            BufferedInputStream bufferedStream = new BufferedInputStream(stream, BUFFER_SIZE);
            // Write data buffered to outputStream
            byte[] buf = new byte[BUFFER_SIZE];
            int bytesRead;
            // read returns -1 only at end of stream and may fill less than the buffer, so only
            // bytesRead bytes are written.
            try {
                while ((bytesRead = bufferedStream.read(buf)) != -1) {
                    outStream.write(buf, 0, bytesRead);
                }
            } finally {
                bufferedStream.close();
            }
        }
        catch (DocumentNotFoundException e) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
        }
        catch (ClientException e) {
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }
}
