/* Stand-in for the repository client library and its server: see stubs/ in the README. */
package nl.sydedex.client.api.content;

import java.util.List;

public interface DocumentCollection {

    /**
     * The documents found, as Document instances.
     */
    List getDocuments();
}
