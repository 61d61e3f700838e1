package nl.sydedex.client.el.filter;

import nl.sydedex.client.api.ClientException;
import nl.sydedex.client.api.content.DocumentPath;

/**
 * After an abstract {@link RequestURLMatcher} has matched the incoming request, it produces as a result
 * an instance of this interface.
 * The base underlying assumption for the implementation of this interface is that there is a
 * bi-directional connection between external and internal URIs (and for a connection between both
 * is responsible the building the instance of this interface).
 * Implementations must make sure that both {@link #getExternalURI(DocumentPath)} and {@link #getReversedExternalURI(String)}
 * are implemented most correctly for this assumption to hold.
 */
public interface RequestURLMatch {

    /**
     * @return The document matching the request.
     */
    DocumentPath getRequestDocumentPath();

    /**
     * @return The internal URI for dispatching the request.
     */
    String getInternalDispatchURL();

    /**
     * Converts an internal document path to an external URI.
     * Note that the resulting String could very well be the same as reversedExternalURI.
     */
    String getExternalURI(DocumentPath documentPath);

    /**
     * Converts the internal URI back to the external URI.
     * Note that the resulting String could very well be the same as externalURI.
     */
    String getReversedExternalURI(String internalPageURL) throws ClientException;

    /**
     * @return The repository configuration.
     */
    Object getRepositoryConfig();
}
