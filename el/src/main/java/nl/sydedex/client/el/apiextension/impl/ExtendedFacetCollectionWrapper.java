/*
 * Hands the wrapped FacetCollection's facet list back as it is, unwrapped, so a FacetCollection
 * can be used where an ExtendedFacetCollection is required.
 */
package nl.sydedex.client.el.apiextension.impl;

import java.util.List;

import nl.sydedex.client.api.content.FacetCollection;
import nl.sydedex.client.el.apiextension.ExtendedFacetCollection;

/**
 * Delegates to the wrapped FacetCollection.
 */
public class ExtendedFacetCollectionWrapper implements ExtendedFacetCollection {

    private final FacetCollection facetCollection;

    public ExtendedFacetCollectionWrapper(FacetCollection facetCollection) {
        this.facetCollection = facetCollection;
    }

    public List getFacets() {
        return facetCollection.getFacets();
    }
}
