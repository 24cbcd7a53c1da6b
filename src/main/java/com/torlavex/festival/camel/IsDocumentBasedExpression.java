/*
 * Sets the string true when the message carries a DocIndex header, whatever its value, and false
 * when it does not. It never consults the RoutingTable.
 */
package com.torlavex.festival.camel;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.impl.ExpressionAdapter;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Camel Expression that determines if a message is document based or not.
 *
 */
public class IsDocumentBasedExpression extends ExpressionAdapter {

	/** Logger */
    private Log log = LogFactory.getLog(IsDocumentBasedExpression.class);

	/* (non-Javadoc)
	 * @see org.apache.camel.Expression#evaluate(org.apache.camel.Exchange)
	 */
	public Object evaluate(Exchange exch) {
		Message msg = exch.getIn();
		String key = (String) msg.getHeader(RoutingStatics.HEADER_DOCGUID);

		boolean isDocBased;
		if (key == null) {
			isDocBased = false;
		} else {
			isDocBased = true;
		}

		log.debug("Evaluating Message " + msg.getMessageId() + ", determined IsDocument=" + isDocBased);
		// Returned as text for use as a header value.
		return "" + isDocBased;
	}
}
