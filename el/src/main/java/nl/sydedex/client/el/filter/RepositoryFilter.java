package nl.sydedex.client.el.filter;

import javax.servlet.Filter;

/**
 * A servlet filter that matches requests to repository documents.
 */
public interface RepositoryFilter extends Filter {
}
