/*
 * Builds a Camel route that takes each message from the tired letters queue over ActiveMQ, sets
 * its HasHandler header from a shared expression, and forwards it to the interop connected queue.
 * Both queue names are read from config when Camel calls configure.
 */
package com.torlavex.festival.camel;

import org.apache.camel.Expression;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.model.RouteDefinition;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TiredRouteBuilder extends RouteBuilder {
	private Log log = LogFactory.getLog(TiredRouteBuilder.class);

	/**
	 * One static instance is shared by every builder and every message on this route.
	 */
	private static Expression justSayFalseExpression = new JustSayFalseExpression(); 

	private static final String endpointType = "activemq:";
	
	private RoutingConfig config;

	/**
	 * Moves msgs from the input (tired letters) queue back to the output (interop connected) queue,
	 * setting the HasHandler header on the way.
	 */	
	@Override
	public void configure() {
		log.debug("Configuring festival router queue [" + config.getTiredLetterQueue() + "] to send messages to queue [" + config.getInteropConnectedQueue() + "]");

		RouteDefinition routeDef;
		// Both endpoints set disableReplyTo so a JMSReplyTo on a message triggers no reply;
		// preserveMessageQos on the send keeps each message's own priority, delivery mode and
		// expiry.
		routeDef = from(new StringBuilder(endpointType).append(config.getTiredLetterQueue()).append("?disableReplyTo=true").toString())
				.setHeader("HasHandler", justSayFalseExpression);

		//suppress producer Replies
		routeDef.to(new StringBuilder(endpointType).append(config.getInteropConnectedQueue()).append("?disableReplyTo=true&preserveMessageQos=true").toString());
		
		log.trace(new StringBuilder().append("Finished configuring festival router queue [").append(config.getTiredLetterQueue()).append("] with protocol version [").append("1.0").append("]").toString());
	}

	public RoutingConfig getConfig() {
		return config;
	}

	/**
	 * Must be called before configure runs, or configure fails with a NullPointerException.
	 */
	public void setConfig(RoutingConfig config) {
		this.config = config;
	}
}
