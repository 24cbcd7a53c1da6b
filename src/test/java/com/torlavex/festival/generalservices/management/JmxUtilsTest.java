package com.torlavex.festival.generalservices.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.torlavex.festival.generalservices.PublicContextHolder;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Test;
import org.springframework.context.support.StaticApplicationContext;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;

public class JmxUtilsTest {

	/**
	 * Lookup type for getBeanForClass; it becomes ambiguous once both implementations below are
	 * visible.
	 */
	public interface Service {
	}

	@ManagedResource(objectName = "Festival:name=JmxUtilsTest")
	public static class ManagedService implements Service {
		int calls;

		/**
		 * Exposes call() so the MBean server can invoke it by name.
		 */
		@ManagedOperation
		public int call() {
			return ++calls;
		}
	}

	public static class OtherService implements Service {
	}

	/**
	 * The holder's context outlives the instance that set it, so it is cleared to keep one test's
	 * beans out of the next lookup.
	 */
	@After
	public void tearDown() {
		new PublicContextHolder().setApplicationContext(null);
	}

	/**
	 * Returns the reason the lookup failed and fails the test if it succeeded; the final null only
	 * satisfies the compiler.
	 */
	private static ManagementException.Reason lookupFailure(Class<?> clazz) {
		try {
			JmxUtils.getBeanForClass(clazz);
		} catch (ManagementException e) {
			return e.getReason();
		}
		fail("lookup of " + clazz + " succeeded");
		return null;
	}

	@Test
	public void beanForClassMustBeUnique() {
		// With no context set, the lookup still reports NO_BEANS_DEFINED_FOR_CLASS.
		assertEquals(ManagementException.Reason.NO_BEANS_DEFINED_FOR_CLASS, lookupFailure(Service.class));

		StaticApplicationContext context = new StaticApplicationContext();
		context.registerSingleton("managed", ManagedService.class);
		context.refresh();
		new PublicContextHolder().setApplicationContext(context);
		assertSame(context.getBean("managed"), JmxUtils.getBeanForClass(Service.class));
		assertEquals(ManagementException.Reason.NO_BEANS_DEFINED_FOR_CLASS, lookupFailure(Runnable.class));

		// The child also sees the parent's ManagedService, so Service now has two beans and the
		// lookup reports MULTIPLE_BEANS_DEFINED_FOR_CLASS.
		StaticApplicationContext child = new StaticApplicationContext(context);
		child.registerSingleton("other", OtherService.class);
		child.refresh();
		new PublicContextHolder().setApplicationContext(child);
		assertEquals(ManagementException.Reason.MULTIPLE_BEANS_DEFINED_FOR_CLASS, lookupFailure(Service.class));
	}

	@Test
	public void managedOperationsAreReachableThroughTheMBeanServerAndReRegistrationReplaces() throws Exception {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("Festival:name=JmxUtilsTest");
		ManagedService first = new ManagedService();
		JmxUtils.createMBean(first, name.toString());
		assertEquals(1, server.invoke(name, "call", null, null));

		ManagedService second = new ManagedService();
		// Registering under a name already in use replaces the earlier MBean: the new bean answers
		// 1 and the first keeps its single call.
		JmxUtils.createMBean(second, name.toString());
		assertEquals(1, server.invoke(name, "call", null, null));
		assertEquals(1, first.calls);
		// Frees the name so later registrations in the same JVM start clean.
		server.unregisterMBean(name);

		try {
			// A malformed object name surfaces as MANAGEMENT_REGISTRATION_ERROR, not as a JMX
			// exception.
			JmxUtils.createMBean(second, "not an object name");
			fail("invalid name accepted");
		} catch (ManagementException expected) {
			assertEquals(ManagementException.Reason.MANAGEMENT_REGISTRATION_ERROR, expected.getReason());
		}
	}
}
