/*
 * Decides whether a request URI matches one ignore rule: it must start with the path and end with
 * the suffix, and a null or empty path or suffix does not limit the match.
 */
package nl.sydedex.client.el.ext.filter.ignore;

public class FilterIgnoreBean {
	
	private String path;
	
	private String suffix;

	public FilterIgnoreBean(){	
	}
	
	public FilterIgnoreBean(String path, String suffix){
		this.path = path;
		this.suffix = suffix;
	}
	
	public boolean ignore(String requestURI){
		if(path!=null && path.length()!=0) {
			if(!requestURI.startsWith(path)){
				return false;
			}
		}
		if(suffix!=null && suffix.length()!=0) {
			if(!requestURI.endsWith(suffix)){
				return false;
			}
		}
		return true;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getSuffix() {
		return suffix;
	}

	/**
	 * Stores the suffix with a dot in front, so "css" becomes ".css"; the two-argument constructor
	 * stores its suffix as given.
	 */
	public void setSuffix(String suffix) {
		this.suffix = "." + suffix;
	}

}
