package com.torlavex.festival.generalservices.management;

import com.torlavex.festival.generalservices.PublicContextHolder;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.lang.management.ManagementFactory;
import java.util.Map;

import javax.management.ObjectName;

import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.jmx.export.annotation.AnnotationMBeanExporter;
import org.springframework.jmx.support.RegistrationPolicy;

/**
 * Management helpers: exposes {@code @ManagedResource} beans through the platform MBean server
 * and finds the single bean that implements a given type.
 */
public class JmxUtils {

	private JmxUtils() {
	}

	/**
	 * Registers the bean under the given object name, with the operations and attributes its
	 * {@code @ManagedOperation}/{@code @ManagedAttribute} annotations describe. A bean already
	 * registered under that name (e.g. before a reload) is replaced.
	 *
	 * @param bean a bean whose class carries {@code @ManagedResource}
	 * @param objectName the JMX object name, e.g. "Festival:name=Configuration"
	 * @throws ManagementException MANAGEMENT_REGISTRATION_ERROR if the bean cannot be registered
	 */
	public static void createMBean(Object bean, String objectName) {
		try {
			// A new exporter is used for each bean. Registration is its only job, so no exporter
			// state is shared between beans.
			AnnotationMBeanExporter exporter = new AnnotationMBeanExporter();
			exporter.setServer(ManagementFactory.getPlatformMBeanServer());
			// Without this policy, registering again under a name that is already in use would
			// fail. A reload would then end in MANAGEMENT_REGISTRATION_ERROR.
			exporter.setRegistrationPolicy(RegistrationPolicy.REPLACE_EXISTING);
			// A malformed object name also fails here, and the catch reports it as
			// MANAGEMENT_REGISTRATION_ERROR.
			exporter.registerManagedResource(bean, ObjectName.getInstance(objectName));
			LogSystem.debug(JmxUtils.class, "Registered management object <{0}>", objectName);
		} catch (Exception e) {
			throw new ManagementException(ManagementException.Reason.MANAGEMENT_REGISTRATION_ERROR, e, objectName);
		}
	}

	/**
	 * Finds the one bean of the application context (and its ancestors) that is of the given
	 * type.
	 *
	 * @throws ManagementException NO_BEANS_DEFINED_FOR_CLASS if there is none (or no application
	 *         context yet), MULTIPLE_BEANS_DEFINED_FOR_CLASS if there is more than one
	 */
	public static Object getBeanForClass(Class<?> clazz) {
		ApplicationContext applicationContext = PublicContextHolder.getApplicationContext();
		if (null == applicationContext) {
			throw new ManagementException(ManagementException.Reason.NO_BEANS_DEFINED_FOR_CLASS, clazz.getName());
		}
		// Ancestor contexts are searched as well. A bean in a child context hides a parent bean of
		// the same name, so that name counts once.
		Map<String, ?> beans = BeanFactoryUtils.beansOfTypeIncludingAncestors(applicationContext, clazz);
		if (beans.isEmpty()) {
			throw new ManagementException(ManagementException.Reason.NO_BEANS_DEFINED_FOR_CLASS, clazz.getName());
		}
		if (beans.size() > 1) {
			throw new ManagementException(ManagementException.Reason.MULTIPLE_BEANS_DEFINED_FOR_CLASS, clazz.getName());
		}
		// At this point the map holds exactly one entry.
		return beans.values().iterator().next();
	}
}
