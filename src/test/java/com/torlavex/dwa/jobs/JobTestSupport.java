package com.torlavex.dwa.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.servlet.Filter;
import javax.servlet.Servlet;

import org.apache.commons.io.FileUtils;
import org.apache.derby.drda.NetworkServerControl;
import org.springframework.aop.Advisor;
import org.springframework.aop.aspectj.AbstractAspectJAdvice;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.aop.framework.Advised;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.aop.interceptor.ExposeInvocationInterceptor;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.security.context.SecurityContext;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.context.HttpSessionContextIntegrationFilter;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.support.GenericWebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torlavex.dwa.web.mvc.filter.LogRequestFilter;
import com.torlavex.dwa.web.mvc.framework.DispatcherServlet;
import com.torlavex.festival.generalservices.user.UserSessionContext;
import com.torlavex.festival.widget.LogSystemFilter;

/**
 * Runs jobs through the program's own wiring: the root and dispatcher contexts of src/main/webapp/WEB-INF,
 * the web.xml filters, the security filter chain and the project's DispatcherServlet, on mock requests.
 * Once per JVM it starts, on free ports, the repository stand-in (broker and the project's router from
 * stubs/ers/router.xml, and the stand-in server on a fresh seed) and Derby, with a FESTIVAL_HOME copied
 * from home/.
 * <p>
 * The licence check stays in force in that wiring. The controllers, servlets and the services themselves
 * reach the RM services one step below LicensingAspect: the same proxies, starting at the advice that
 * follows the licence check, as for a session that already holds its licence.
 */
public abstract class JobTestSupport
{
	public static final String CONTEXT_PATH = "/dwa";

	/** The broker and router of stubs/ers/router.xml. */
	protected static FileSystemXmlApplicationContext router;
	private static MockServletContext servletContext;
	private static XmlWebApplicationContext root;
	private static DispatcherServlet dispatcher;
	private static List<Filter> filters;
	private static final ObjectMapper JSON = new ObjectMapper();

	protected static synchronized void boot() throws Exception
	{
		if (root != null) {
			return;
		}
		File work = new File("target/jobs").getAbsoluteFile();
		FileUtils.deleteDirectory(work);
		int brokerPort = freePort();
		int derbyPort = freePort();

		// the repository stand-in: broker, router and stand-in server (JAXB's optimiser can't run on Java 17)
		System.setProperty("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true");
		System.setProperty("ers.broker.port", Integer.toString(brokerPort));
		System.setProperty("ers.run.dir", new File(work, "ers").getPath());
		System.setProperty("ers.broker.url", "tcp://127.0.0.1:" + brokerPort);
		System.setProperty("ers.seed", new File("stubs/ers/seed.xml").getAbsolutePath());
		router = new FileSystemXmlApplicationContext("file:" + new File("stubs/ers/router.xml").getAbsolutePath());
		Thread standIn = new Thread(() -> {
			try {
				standin.ers.StandInServer.main(new String[0]);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, "stand-in ERS");
		standIn.setDaemon(true);
		standIn.start();

		// Derby's network server for the TRS and OAuth token stores, in a process of its own as run.sh starts it
		// (a database is created in the default locale, which the program's start changes in this JVM)
		File derbyHome = new File(work, "derby");
		derbyHome.mkdirs();
		Process derby = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dderby.system.home=" + derbyHome.getPath(), "-cp", System.getProperty("java.class.path"),
				"org.apache.derby.drda.NetworkServerControl", "start", "-h", "127.0.0.1", "-p", Integer.toString(derbyPort))
				.redirectErrorStream(true).redirectOutput(new File(work, "derby.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(derby::destroy));
		NetworkServerControl derbyControl = new NetworkServerControl(InetAddress.getByName("127.0.0.1"), derbyPort);
		for (int i = 0; i < 300; i++) {
			try {
				derbyControl.ping();
				break;
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}

		// FESTIVAL_HOME: a writable copy of home/ pointing at the ports above
		File home = new File(work, "home");
		FileUtils.copyDirectory(new File("home"), home);
		for (String dir : Arrays.asList("logs", "languages", "rdfs", "dcns")) {
			new File(home, dir).mkdirs();
		}
		File festivalXml = new File(home, "config/festival.xml");
		String config = new String(Files.readAllBytes(festivalXml.toPath()), StandardCharsets.UTF_8)
				.replace(":61616\"", ":" + brokerPort + "\"")
				.replaceAll("name=\"trs.db.port\" value=\"[0-9]*\"", "name=\"trs.db.port\" value=\"" + derbyPort + "\"")
				.replace("value=\"home/", "value=\"target/jobs/home/"); // relative to the working directory
		Files.write(festivalXml.toPath(), config.getBytes(StandardCharsets.UTF_8));
		System.setProperty("festival.home", home.getPath());

		// the web application: root context, then the dispatcher over the services behind the licence check
		servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
		servletContext.setContextPath(CONTEXT_PATH);
		root = new XmlWebApplicationContext();
		root.setServletContext(servletContext);
		root.setConfigLocations("/WEB-INF/applicationContext.xml", "/WEB-INF/applicationContext-security.xml");
		root.refresh();
		servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, behindLicenceCheck(root));

		dispatcher = new DispatcherServlet();
		MockServletConfig servletConfig = new MockServletConfig(servletContext, "dwa");
		servletConfig.addInitParameter("contextConfigLocation", "/WEB-INF/dwa-servlet.xml");
		dispatcher.init(servletConfig);

		filters = new ArrayList<Filter>();
		filters.add(init(new LogSystemFilter()));
		filters.add(init(new LogRequestFilter()));
		// web.xml's DelegatingFilterProxy has targetFilterLifecycle: the chain's filters are initialised too
		filters.add(init(root.getBean("springSecurityFilterChain", Filter.class)));
	}

	/**
	 * A context between the root and the dispatcher in which each RM service bean advised by the licence
	 * check is replaced by a proxy of the same target whose advice starts after that check.
	 */
	private static WebApplicationContext behindLicenceCheck(XmlWebApplicationContext root)
	{
		GenericWebApplicationContext behind = new GenericWebApplicationContext(servletContext);
		behind.setParent(root);
		Map<Object, Object> belowByProxy = new IdentityHashMap<Object, Object>();
		for (String name : root.getBeanDefinitionNames()) {
			if (!root.isSingleton(name) || root.getBeanFactory().getBeanDefinition(name).isAbstract()) {
				continue;
			}
			Object bean = root.getBean(name);
			if (!(bean instanceof Advised)) {
				continue;
			}
			Advised advised = (Advised)bean;
			Advisor[] advisors = advised.getAdvisors();
			int licensing = -1;
			for (int i = 0; i < advisors.length; i++) {
				if (advisors[i].getAdvice() instanceof AbstractAspectJAdvice
						&& "licensingAspect".equals(((AbstractAspectJAdvice)advisors[i].getAdvice()).getAspectName())) {
					licensing = i;
				}
			}
			if (licensing < 0) {
				continue;
			}
			ProxyFactory below = new ProxyFactory();
			below.setProxyTargetClass(advised.isProxyTargetClass());
			below.setExposeProxy(advised.isExposeProxy());
			below.setTargetSource(advised.getTargetSource());
			below.setInterfaces(advised.getProxiedInterfaces());
			below.addAdvice(ExposeInvocationInterceptor.INSTANCE);
			below.addAdvisors(Arrays.asList(advisors).subList(licensing + 1, advisors.length));
			Object proxy = below.getProxy();
			belowByProxy.put(bean, proxy);
			behind.getBeanFactory().registerSingleton(name, proxy);
		}
		behind.refresh();
		// the program sees the root's message source through this context, as it would through the root
		((DefaultListableBeanFactory)behind.getBeanFactory()).destroySingleton("messageSource");
		ReflectionTestUtils.setField(behind, "messageSource", root.getBean("messageSource"));

		// a service that calls another (rmview -> rmdiscussions) is entered below the check as well
		for (Object proxy : belowByProxy.values()) {
			Object target = AopProxyUtils.getSingletonTarget(proxy);
			for (Class<?> c = target.getClass(); c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					if (!Modifier.isStatic(field.getModifiers())) {
						ReflectionUtils.makeAccessible(field);
						Object below = belowByProxy.get(ReflectionUtils.getField(field, target));
						if (below != null) {
							ReflectionUtils.setField(field, target, below);
						}
					}
				}
			}
		}
		return behind;
	}

	private static Filter init(Filter filter) throws Exception
	{
		MockFilterConfig config = new MockFilterConfig(servletContext);
		config.addInitParameter("urlPrefixesToSkip", "/dwa/caf,/dwa/festival/resources,/dwa/images");
		filter.init(config);
		return filter;
	}

	private static int freePort() throws IOException
	{
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return socket.getLocalPort();
		}
	}

	/** A bean of the program's root context. */
	protected static <T> T bean(String name, Class<T> type) throws Exception
	{
		boot();
		return root.getBean(name, type);
	}

	/**
	 * Logs in through the program's form login, with the login form's other fields if given (e.g. "package",
	 * "EDITOR"); the test fails if the login is refused.
	 */
	protected static MockHttpSession login(String user, String password, String... formFields) throws Exception
	{
		boot();
		MockHttpSession session = new MockHttpSession(servletContext);
		MockHttpServletRequest request = request("POST", "/j_spring_security_check");
		request.addParameter("j_username", user);
		request.addParameter("j_password", password);
		for (int i = 0; i + 1 < formFields.length; i += 2) {
			request.addParameter(formFields[i], formFields[i + 1]);
		}
		send(request, session);
		// the login may replace the session (session fixation guard)
		session = (MockHttpSession)request.getSession();
		assertNotNull("login of " + user + " refused", session.getAttribute(
				HttpSessionContextIntegrationFilter.SPRING_SECURITY_CONTEXT_KEY));
		return session;
	}

	/** A new request for a path of the web application (e.g. "/json/doors/node/getChildren"). */
	protected static MockHttpServletRequest request(String method, String path)
	{
		MockHttpServletRequest request = new MockHttpServletRequest(servletContext, method, CONTEXT_PATH + path);
		request.setContextPath(CONTEXT_PATH);
		int slash = path.indexOf('/', 1);
		request.setServletPath(slash < 0 ? path : path.substring(0, slash));
		request.setPathInfo(slash < 0 ? null : path.substring(slash));
		request.setServerPort(8080);
		return request;
	}

	protected static MockHttpServletResponse post(MockHttpSession session, String path, String... nameValuePairs)
			throws Exception
	{
		MockHttpServletRequest request = request("POST", path);
		for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
			request.addParameter(nameValuePairs[i], nameValuePairs[i + 1]);
		}
		return send(request, session);
	}

	protected static MockHttpServletResponse postJson(MockHttpSession session, String path, String jsonBody)
			throws Exception
	{
		MockHttpServletRequest request = request("POST", path);
		request.setContentType("application/json");
		request.setContent(jsonBody.getBytes(StandardCharsets.UTF_8));
		return send(request, session);
	}

	protected static MockHttpServletResponse get(MockHttpSession session, String path, String accept,
			String... nameValuePairs) throws Exception
	{
		MockHttpServletRequest request = request("GET", path);
		if (accept != null) {
			request.addHeader("Accept", accept);
		}
		for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
			request.addParameter(nameValuePairs[i], nameValuePairs[i + 1]);
		}
		return send(request, session);
	}

	/** The JSON of a response, which must be 200 OK. */
	protected static JsonNode json(MockHttpServletResponse response) throws Exception
	{
		assertEquals(response.getContentAsString(), 200, response.getStatus());
		return JSON.readTree(response.getContentAsString());
	}

	/** The GUID of a seeded object by its module's and its own absolute number. */
	protected static String object(int module, int abs)
	{
		return "AB:00000000000000a1:23:21" + String.format("%08x", module) + ":28" + String.format("%08x", abs);
	}

	/** Polls a read for up to 10 s until the read is done; returns the last read. */
	protected static String awaitRead(Callable<String> read, Predicate<String> done) throws Exception
	{
		String last = read.call();
		for (long end = System.currentTimeMillis() + 10000; !done.test(last) && System.currentTimeMillis() < end;) {
			Thread.sleep(100);
			last = read.call();
		}
		return last;
	}

	/**
	 * Runs a request through web.xml's filters, the security filter chain and the DispatcherServlet. A
	 * logged-in session's CSRF token goes with it, as the browser client sends it.
	 */
	protected static MockHttpServletResponse send(MockHttpServletRequest request, MockHttpSession session)
			throws Exception
	{
		boot();
		return send(request, session, dispatcher);
	}

	/** The same for one of web.xml's other servlets, initialised by the caller on the request's servlet context. */
	protected static MockHttpServletResponse send(MockHttpServletRequest request, MockHttpSession session,
			Servlet servlet) throws Exception
	{
		boot();
		if (session != null) {
			request.setSession(session);
			SecurityContext context = (SecurityContext)session.getAttribute(
					HttpSessionContextIntegrationFilter.SPRING_SECURITY_CONTEXT_KEY);
			if (context != null && context.getAuthentication() != null
					&& context.getAuthentication().getPrincipal() instanceof UserSessionContext
					&& request.getHeader("DWA_TOKEN") == null) {
				String token = ((UserSessionContext)context.getAuthentication().getPrincipal()).getCsrfToken();
				request.addHeader("DWA_TOKEN", token);
				request.addParameter("DWA_TOKEN", token);
			}
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request, response));
		try {
			new MockFilterChain(servlet, filters.toArray(new Filter[0])).doFilter(request, response);
		} finally {
			RequestContextHolder.resetRequestAttributes();
			SecurityContextHolder.clearContext();
		}
		return response;
	}
}
