package nl.sydedex.client.el.ext.urlmapping.bean;

/**
 * Maps documents of one type to the internal URL of the page that shows them. A rule without a
 * type matches every document.
 */
public class URLMappingRule {

	private String type;
	private String mapping;

	public boolean matches(URLElements elements) {
		// An empty type counts as no type. Otherwise the match is exact and case-sensitive, and
		// elements with a null type only match untyped rules.
		return type == null || type.length() == 0 || type.equals(elements.type());
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMapping() {
		return mapping;
	}

	public void setMapping(String mapping) {
		this.mapping = mapping;
	}

	@Override
	public String toString() {
		return "URLMappingRule[type=" + type + ", mapping=" + mapping + "]";
	}
}
