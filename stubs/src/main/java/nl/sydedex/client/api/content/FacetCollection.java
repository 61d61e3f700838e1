/* Stand-in for the repository client library and its server: see stubs/ in the README. */
package nl.sydedex.client.api.content;

import java.util.List;

public interface FacetCollection {

    /**
     * One Facet per distinct value of each selected property among the matching documents.
     */
    List getFacets();
}
