package nl.sydedex.client.el.apiextension;

import nl.sydedex.client.api.content.FacetCollection;

/**
 * FacetCollection as the EL layer hands it on.
 */
public interface ExtendedFacetCollection extends FacetCollection {
}
