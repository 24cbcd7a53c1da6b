package com.torlavex.dwa.web.mvc.framework;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Spring XML of the web application (src/main/webapp/WEB-INF) names classes that exist, and defines
 * the beans the code looks up by name (getBean) and the dispatcher's error views.
 */
public class WebAppWiringTest
{
	private static final File WEB_INF = new File("src/main/webapp/WEB-INF");

	@Test
	public void everyBeanClassExistsAndTheLookedUpNamesAreDefined() throws Exception
	{
		Set<String> ids = new HashSet<String>();
		List<String> missingClasses = new ArrayList<String>();
		for (String file : new String[] { "applicationContext.xml", "applicationContext-security.xml", "dwa-servlet.xml" }) {
			NodeList beans = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File(WEB_INF, file)).getElementsByTagName("bean");
			for (int i = 0; i < beans.getLength(); i++) {
				Element bean = (Element) beans.item(i);
				ids.add(bean.getAttribute("id"));
				try {
					Class.forName(bean.getAttribute("class"), false, getClass().getClassLoader());
				} catch (ClassNotFoundException | LinkageError e) {
					missingClasses.add(file + ": " + bean.getAttribute("class"));
				}
			}
		}
		assertTrue("classes not found: " + missingClasses, missingClasses.isEmpty());

		List<String> missingNames = new ArrayList<String>();
		for (String name : Arrays.asList("messageSource", "localeResolver", "managedMessaging", "rmsession", "rmattachments",
				"userSessionContextAuthenticationManager", "springSecurityFilterChain",
				"JSON.uncheckedExceptionResolverView", "XML.uncheckedExceptionResolverView", "TEXT.unsupportedRequestMethodView")) {
			if (!ids.contains(name)) {
				missingNames.add(name);
			}
		}
		assertTrue("beans not defined: " + missingNames, missingNames.isEmpty());
	}
}
