package nl.sydedex.client.el.facade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nl.sydedex.client.api.content.Facet;
import nl.sydedex.client.el.apiextension.ExtendedFacetCollection;

/**
 * EL view of a facet collection. Each facet of a property "title" reads as ${item.facet.title},
 * its value, and ${item.total}, the number of documents with that value.
 */
public class FacetCollectionELFacade implements ExtendedFacetCollection {

    private final ExtendedFacetCollection facetCollection;

    public FacetCollectionELFacade(ExtendedFacetCollection facetCollection) {
        this.facetCollection = facetCollection;
    }

    public List getFacets() {
        List facets = new ArrayList();
        for (Iterator iter = facetCollection.getFacets().iterator(); iter.hasNext(); ) {
            // Every element must be a Facet, or the cast throws ClassCastException.
            facets.add(new FacetELFacade((Facet) iter.next()));
        }
        return facets;
    }

    public static class FacetELFacade extends Facet {

        public FacetELFacade(Facet facet) {
            // Name, value and count are read once here. The facade keeps no reference to the
            // source facet.
            super(facet.getName(), facet.getValue(), facet.getCount());
        }

        public Map getFacet() {
            // An immutable map with one entry, so ${item.facet.title} finds the value only under
            // this facet's own name.
            return Collections.singletonMap(getName(), getValue());
        }

        public int getTotal() {
            // The facet's count under the name "total" for EL.
            return getCount();
        }
    }
}
