/*
 * Holds a list of ignore rules, loaded as the bean named filterIgnore from a servlet context's
 * Spring web application context, and reports whether a request URI matches any of them.
 */
package nl.sydedex.client.el.ext.filter.ignore;

import java.util.List;

import javax.servlet.ServletContext;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class HstFilterIgnore {
	
	final public static String FILTER_IGNORE_APPLICATIONCONTEXT_BEAN_NAME = "filterIgnore";
	private List<FilterIgnoreBean> ignoreList;
	
	public List<FilterIgnoreBean> getIgnoreList() {
		return ignoreList;
	}

	public void setIgnoreList(List<FilterIgnoreBean> ignoreList) {
		this.ignoreList = ignoreList;
	}

	/**
	 * Returns null when the context has no bean under that name; a bean that is found is cast to
	 * this class.
	 */
	public static HstFilterIgnore getFilterIgnore(ServletContext servletContext){
		ApplicationContext appContext=WebApplicationContextUtils.getWebApplicationContext(servletContext);	
		if (appContext.containsBean(FILTER_IGNORE_APPLICATIONCONTEXT_BEAN_NAME)){
			return (HstFilterIgnore) appContext.getBean(FILTER_IGNORE_APPLICATIONCONTEXT_BEAN_NAME);
		}
		return null;
	}
	
	public boolean ignoreURI(String requestURI){
		// The list must be set before this call; an empty list ignores nothing, and the first rule
		// that matches ends the scan.
		if(ignoreList.size()==0) return false;
		for (int i = 0; i < ignoreList.size(); i++) {
			if(ignoreList.get(i).ignore(requestURI)){
				return true;
			}
		}
		return false;
	}

}
