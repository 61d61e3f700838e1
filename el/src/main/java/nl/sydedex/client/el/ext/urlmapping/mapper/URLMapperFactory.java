/*
 * Looks up the application's URL mapper as a bean of the Spring web application context of the
 * given servlet context; nothing is cached, so each call asks Spring again.
 */
package nl.sydedex.client.el.ext.urlmapping.mapper;

import javax.servlet.ServletContext;

import org.springframework.web.context.support.WebApplicationContextUtils;

public class URLMapperFactory {

	public static final String URL_MAPPER_BEAN_NAME = "URLMapper";

	/**
	 * The "URLMapper" bean of the web application context.
	 */
	public static URLMapper getMapper(ServletContext servletContext) {
		return (URLMapper) WebApplicationContextUtils.getWebApplicationContext(servletContext).getBean(URL_MAPPER_BEAN_NAME);
	}
}
