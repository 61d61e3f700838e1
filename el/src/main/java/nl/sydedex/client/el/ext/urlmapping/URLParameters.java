/*
 * Keeps request parameters as a map from each name to a list of values and renders them as an
 * encoded query string. Values can come from a servlet-style parameter map whose entries are
 * strings or string arrays. They can then be set, appended, removed or pruned to a named set
 * before getRequestParameterString builds the query.
 */
package nl.sydedex.client.el.ext.urlmapping;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URLParameters {
	
	/** Logger */
	Logger log = LoggerFactory.getLogger(URLParameters.class);
	
	private Map<String, List<String>> parameterMap;
	
	public URLParameters(){
		parameterMap = new HashMap<String, List<String>>();
	}
	
	public URLParameters(Map parameterMap){
		setParameterMap(parameterMap);
	}
	
	@SuppressWarnings("unchecked")
	public void setParameterMap(Map<String,String> parameterMap){
		// Starts from an empty map, so earlier parameters are dropped. Each value must be a String
		// or String[], since other types fail the cast, and a null value fails at getClass.
		this.parameterMap = new HashMap<String, List<String>>();
		Iterator<Map.Entry<String, String>> iter = parameterMap.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry<String, String> entry = iter.next();
			Object value = entry.getValue();
			// For example {a=["1","2"], b="x"} becomes a=[1,2] and b=[x].
			if(value.getClass().isArray()){
				addRequestParameter(entry.getKey(), (String[])value);
			}else{
				addRequestParameter(entry.getKey(), (String)value);
			}
		}
	}
	
	/**
	 * Replaces any earlier values of the name with this single value.
	 */
	public void setRequestParameter(String name, String value){
		List<String> list = new ArrayList<String>();
		list.add(value);
		parameterMap.put(name, list);
	}
	
	public void setRequestParameter(String name, String[] value){
		// copy into a growable list so later addRequestParameter calls work
		List<String> list = new ArrayList<String>(Arrays.asList(value));
		parameterMap.put(name, list);
	}
	
	public void addRequestParameter(String name, String value){
		// Appends to the existing list, or starts one for a new name. Stored lists are always
		// growable ArrayLists, so this works after either setter.
		List<String> list = parameterMap.get(name);
		if(list==null){
			list = new ArrayList<String>();
		}
		list.add(value);
		parameterMap.put(name, list);
	}
	
	public void addRequestParameter(String name, String[] value){
		List<String> list = parameterMap.get(name);
		if(list==null){
			list = new ArrayList<String>();
		}
		// The fixed-size asList view is only read here; the stored list stays an ArrayList.
		List<String> valueList = Arrays.asList(value);
		list.addAll(valueList);
		parameterMap.put(name, list);
	}
	
	/**
	 * Example: {a=[1,2], b=[x]} gives "?a=1&a=2&b=x". Name order follows HashMap iteration and is
	 * not fixed. Null values are skipped, so all-null values give just "?". Names and values are
	 * URL-encoded in UTF-8, slashes aside: {q=[a&b c]} gives "?q=a%26b+c".
	 */
	public String getRequestParameterString(){
		if(parameterMap==null || parameterMap.size()==0){
			return "";
		}
		StringBuffer sb = new StringBuffer();
		sb.append("?");
		boolean first = true;
		Iterator<String> parameterKeys = parameterMap.keySet().iterator();
		while(parameterKeys.hasNext()){
			String parameterName = parameterKeys.next();
			List<String> paramValues = parameterMap.get(parameterName);
			if (log.isDebugEnabled()) log.debug("parameter name="+parameterName);
			if(paramValues!=null){
				Iterator<String> iter = paramValues.iterator();
				while(iter.hasNext()){
					String paramValue = iter.next();
					if (log.isDebugEnabled()) log.debug("parameter name="+parameterName+" value="+paramValue);
					if(paramValue!=null){
						if(first) {
							first=false;
						} else {
							sb.append("&");
						}
						sb.append(encode(parameterName)).append("=").append(encode(paramValue));
					}
				}
			}
		}
		return sb.toString();
	}
	
	private static String encode(String text){
		try {
			// URLEncoder turns a slash into %2F and a space into +; the slash is turned back, so
			// "a/b c" becomes "a/b+c".
			return URLEncoder.encode(text, "UTF-8").replace("%2F", "/");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}
	
	public void deleteRequestParameter(String name){
		parameterMap.remove(name);
	}
	
	public void clearParameters(){
		parameterMap = new HashMap<String, List<String>>();
	}
	
	public void clearExceptParameters(String values){
		// Takes a comma-separated list of names to keep: "page,sort" keeps those two and removes
		// all others. Spaces are not trimmed, so "page, sort" keeps "page" and " sort".
		String[] keepParameters = values.split(",");
		List<String> keepParametersList = Arrays.asList(keepParameters);
		// Keys are collected first and removed afterwards, because removing from the map while
		// iterating its key set would throw ConcurrentModificationException.
		List<String> removeParametersList = new ArrayList<String>();
		Iterator<String> parameterIter = parameterMap.keySet().iterator();
		while(parameterIter.hasNext()){
			String removeKey = parameterIter.next();
			if(!keepParametersList.contains(removeKey)){
				removeParametersList.add(removeKey);
			}
		}
		Iterator<String> iter = removeParametersList.iterator();
		while(iter.hasNext()){
			parameterMap.remove(iter.next());
		}
	}

}
