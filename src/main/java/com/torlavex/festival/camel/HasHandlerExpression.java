/*
 * Decides whether the inbound message's document currently has a handler in the RoutingTable, and
 * returns the string true or false for PrimaryRouteBuilder to set as a header.
 */
package com.torlavex.festival.camel;

import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.impl.ExpressionAdapter;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class for evaluating whether a message has a handler.
 *
 */
public class HasHandlerExpression extends ExpressionAdapter {

	/** Logger */
    private Log log = LogFactory.getLog(HasHandlerExpression.class);

	/* (non-Javadoc)
	 * @see org.apache.camel.Expression#evaluate(org.apache.camel.Exchange)
	 */
	public Object evaluate(Exchange exch) {
	    Message msg = exch.getIn();
	    try {
	        // The doc guid travels in the DocIndex header.
	        String key = (String) msg.getHeader(RoutingStatics.HEADER_DOCGUID);
	        if (log.isDebugEnabled()) {
	        	String msgId = msg.getMessageId();
	        	String logMsg = "Analysing Message " + msgId;
	        	logMsg = key == null ? logMsg : logMsg + " for doc " + key;
	        	log.debug(logMsg);
	        	Map<String, Object> headers = msg.getHeaders();
	        	for (String s : headers.keySet()) {
	        		log.debug("  Message Header for " + msgId + ": " + s + " == " + headers.get(s));
	        	}
	        }

			boolean hasHandler;
	    	if (key == null) {
				hasHandler = false;
			} else {
				Integer handlerCount = RoutingTable.getHandlerCount(key);
				log.debug("Routing table handler (Interop) count for message [" + msg.getMessageId() + "] is [" + (handlerCount == null ? 0 : handlerCount) + "]");
				// A count of null (no route) or 0 or below gives false; 2 handlers give true.
				hasHandler = handlerCount == null || handlerCount <= 0 ? false : true;
			}

	    	log.debug("Finished evaluating message " + msg.getMessageId() + ", determined HasHandler=" + hasHandler);
	    	// Returns a String rather than a Boolean, so the header holds text.
	    	return "" + hasHandler;

	    } catch (Exception e) {
	    	log.error("Failure computing HasHandler for message " + msg + "\n" + e);
	    	// Any failure reports no handler rather than failing the route.
	    	return "false";
	    }
	}
}
