/*
 * Keeps the RoutingConfig in a static field set by the constructor, so a factory must be built
 * before getRetrieveMessageOperation hands out new operations sharing that config.
 */
package com.torlavex.festival.camel;

public class RetrieveMessageOperationFactory {

    private static RoutingConfig routingConfig;

	public RetrieveMessageOperationFactory(RoutingConfig routingConfig) {
    	RetrieveMessageOperationFactory.routingConfig = routingConfig; 
	}

    public static RetrieveMessageOperation getRetrieveMessageOperation() {
    	RetrieveMessageOperation retrieveMessageOperation = new RetrieveMessageOperation(routingConfig);
        return retrieveMessageOperation;
    }
}
