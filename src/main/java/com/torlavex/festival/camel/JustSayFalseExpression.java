/*
 * Takes one handler off the RoutingTable entry for the message's DocIndex, then always yields the
 * string false.
 */
package com.torlavex.festival.camel;

import org.apache.camel.Exchange;
import org.apache.camel.impl.ExpressionAdapter;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Just returns false, but will make sure the route is dropped
 * 
 */
public class JustSayFalseExpression extends ExpressionAdapter {

	/** Logger */
    private Log log = LogFactory.getLog(JustSayFalseExpression.class);

	/* (non-Javadoc)
	 * @see org.apache.camel.Expression#evaluate(org.apache.camel.Exchange)
	 */
	public Object evaluate(Exchange exch) {
		String docGuid = (String)exch.getIn().getHeader(RoutingStatics.HEADER_DOCGUID);
		
		// With no DocIndex header the key is null, and the table is left unchanged.
		RoutingTable.dropRoute(docGuid);
		
		log.debug("Message ["+exch.getIn().getMessageId()+"] has dropped doc guid ["+docGuid+"] from the cache routing table.");
		
		return "false";
	}
}
