package nl.sydedex.client.el.ext.urlmapping.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The Spring bean "URLMapping": the rules, tried in order.
 */
public class URLMapping {

	private List<URLMappingRule> rules = new ArrayList<URLMappingRule>();

	/**
	 * The first rule that matches the elements, or null.
	 */
	public URLMappingRule getMappingRule(URLElements elements) {
		// Order matters: a rule without a type matches everything, so it shadows every rule after
		// it.
		for (URLMappingRule rule : rules) {
			if (rule.matches(elements)) {
				return rule;
			}
		}
		// Also null when no rules are configured.
		return null;
	}

	public void setRules(List<URLMappingRule> rules) {
		this.rules = rules;
	}
}
