package com.torlavex.festival.camel;

import org.apache.camel.builder.RouteBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Camel route builder that processes commands from an administration
 * queue.  The route from the admin queue is added thus:
 *
 *   admin queue -> admin processor
 *
 * Based upon the 1.0 version of the Fesitval Camel routing protocol.
 */
public class AdminRouteBuilder extends RouteBuilder {

	// Instance variables
	private Log log = LogFactory.getLog(AdminRouteBuilder.class);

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
		// setConfig must be called before configure, since every endpoint name here comes from
		// config.
		log.debug("Configuring festival router queue [" +
				config.getRoutingCommandQueue() +
				"] to process Admin messages");

		// Every message on the admin queue goes to the one shared AdminProcessor, which holds no
		// per-message state.
		from(endpointType + config.getRoutingCommandQueue()).process(AdminProcessor.getInstance());

		log.trace(new StringBuilder().append("Finished configuring festival router trace [")
				.append(config.getRoutingCommandQueue())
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
