package com.torlavex.festival.camel;

import org.apache.camel.Expression;
import org.apache.camel.builder.RouteBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The primary (data carrying) route.  The topology is thus:
 *
 *   tomcat connected queue -> set HasHandler and IsDocument headers -> interop connected queue
 *
 * Expressions are used to set the HasHandler and IsDocument headers.
 */
public class PrimaryRouteBuilder extends RouteBuilder {

	// Instance variables
	private Log log = LogFactory.getLog(PrimaryRouteBuilder.class);
	/**
	 * These expressions are shared by all routes built from this class; they keep no per-message
	 * state.
	 */
	private static Expression hasHandlerExpression = new HasHandlerExpression();
	private static Expression isDocBasedExpression = new IsDocumentBasedExpression();

	/** Protocol endpoint type */
	private static final String endpointType = "activemq:";

	// Configuration
	private RoutingConfig config;

	/*
	 * (non-Javadoc)
	 * @see org.apache.camel.builder.RouteBuilder#configure()
	 */
	@Override
	public void configure() {
		// setConfig must be called before configure, since both queue names come from config.
		log.debug("Configuring festival router queue [" +
				config.getTomcatConnectedQueue() +
				"] to send messages to queue [" +
				config.getInteropConnectedQueue() +
				"]");

        from(endpointType + config.getTomcatConnectedQueue() + "?disableReplyTo=true")
        	.setHeader(RoutingStatics.HEADER_HASHANDLER, hasHandlerExpression)
			.setHeader(RoutingStatics.HEADER_ISDOCBASED, isDocBasedExpression)
			.to(endpointType + config.getInteropConnectedQueue() + "?disableReplyTo=true&preserveMessageQos=true");

        // HasHandler is set before IsDocument, and both are set before the message reaches the
        // interop queue. disableReplyTo keeps Camel from waiting on a reply, and
        // preserveMessageQos keeps the sender's JMS priority, expiry and delivery mode.
        log.trace(new StringBuilder().append("Finished configuring festival router queue [")
                .append(config.getTomcatConnectedQueue())
                .append("] with protocol version ["+RoutingStatics.ROUTING_PROTOCOL_VERSION+"]").toString());
	}

	/**
	 * @return the config
	 */
	public RoutingConfig getConfig() {
		return config;
	}

	/**
	 * @param config the config to set
	 */
	public void setConfig(RoutingConfig config) {
		this.config = config;
	}
}
