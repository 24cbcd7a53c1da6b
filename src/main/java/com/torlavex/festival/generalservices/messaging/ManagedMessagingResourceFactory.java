package com.torlavex.festival.generalservices.messaging;

import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.management.JmxUtils;

import java.util.Map;

import javax.jms.ConnectionFactory;
import javax.management.ObjectName;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Creates the messaging resources that {@link ManagedMessagingImpl} manages: one
 * {@link ManagedBrokerConnection} per broker named in the configuration, and one
 * {@link DestinationMultiplexor} per broker for its replies.
 */
public class ManagedMessagingResourceFactory implements ApplicationContextAware {

	private ApplicationContext applicationContext;

	/** Handed to the multiplexors, so that they can withdraw requests that were never consumed. */
	private AdminChannelManager adminChannelManager;

	/**
	 * Creates the connection to the named broker. The connection factory is built from the
	 * broker's url, username and password in the configuration (an empty username or password
	 * connects without credentials). The connection is exposed to JMX as
	 * "Festival:type=ManagedBrokerConnection,name=&lt;brokerName&gt;".
	 *
	 * @param brokerName the name of the broker endpoint in the configuration.
	 * @return the connection, not yet initialised.
	 */
	public ManagedBrokerConnection getManagedBrokerConnection(String brokerName) {
		// Only the "url", "username" and "password" entries of the endpoint are used.
		Map<String, String> endpointDetails = ConfigurationImpl.getInstance().getEndpointDetails(brokerName);

		ManagedBrokerConnection managedBrokerConnection = new ManagedBrokerConnection(brokerName);
		managedBrokerConnection.setConnectionFactory(createConnectionFactory(endpointDetails.get("url"),
				endpointDetails.get("username"), endpointDetails.get("password")));
		managedBrokerConnection.setApplicationContext(applicationContext);

		// The object name comes from the @ManagedResource annotation on ManagedBrokerConnection,
		// with the broker name added as the "name" key.
		ManagedResource managedResource = ManagedBrokerConnection.class.getAnnotation(ManagedResource.class);
		// ObjectName.quote keeps the name valid when the broker name contains commas, colons,
		// equals signs or quotes; for example a,b becomes name="a,b".
		String fullManagementName = managedResource.objectName() + ",name=" + ObjectName.quote(brokerName);
		JmxUtils.createMBean(managedBrokerConnection, fullManagementName);
		managedBrokerConnection.setFullManagementName(fullManagementName);
		return managedBrokerConnection;
	}

	/**
	 * @return a new multiplexor for the replies of one broker.
	 */
	public DestinationMultiplexor getDestinationMultiplexor() {
		// Every call returns a new multiplexor sharing the same admin channel manager. If that
		// manager was never set, none of them can withdraw unconsumed requests.
		return new DestinationMultiplexor(adminChannelManager);
	}

	ConnectionFactory createConnectionFactory(String url, String username, String password) {
		// The ActiveMQ constructor takes user, password and URL, in that order. An empty value
		// becomes null, so the connection is made without credentials.
		return new ActiveMQConnectionFactory(emptyToNull(username), emptyToNull(password), url);
	}

	private static String emptyToNull(String value) {
		return (null == value || value.length() == 0) ? null : value;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	public void setAdminChannelManager(AdminChannelManager adminChannelManager) {
		this.adminChannelManager = adminChannelManager;
	}
}
