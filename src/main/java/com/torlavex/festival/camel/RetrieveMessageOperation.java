/*
 * Receives messages carrying a given dwaCorrelationID from a named queue over its own short-lived
 * ActiveMQ connection, and sends each one on to a destination. Broker details, session mode and
 * the receive timeout come from the RoutingConfig given at construction. Receiving continues in
 * timeout-bounded rounds until a round times out and the totalMessages count, when present, has
 * been reached. The connection, session and consumer are closed on every exit.
 */
package com.torlavex.festival.camel;

import java.util.Enumeration;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveMessageOperation {

    private Log log = LogFactory.getLog(RetrieveMessageOperation.class);
    private final RoutingConfig config;

    /**
     * Package-private, so instances come from RetrieveMessageOperationFactory within this package.
     */
    RetrieveMessageOperation(RoutingConfig config) {
        this.config = config;
	}

    public void retrieveMessageFromInteropAndForwardTo(String dwaCorrelationID, Destination forwardToDestination) {
        retrieveMessageFromAndForwardTo(dwaCorrelationID, config.getInteropConnectedQueue(), forwardToDestination);
    }

    public void retrieveMessageFromAndForwardTo(String dwaCorrelationID, String retrieveFromDestinationName, Destination forwardToDestination) {
		Connection connection = null;
        Session receivingSession = null;
        MessageConsumer consumer = null;

    	log.debug("Attempting to retreive message for dwa correlation id [" + dwaCorrelationID
    			+ "], retreive from destination name [" + retrieveFromDestinationName
    			+ "], forward to destination [" + forwardToDestination + "]");

		try
		{
			ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(config.getBrokerUsername(), config.getBrokerPassword(),
                    config.getBrokerUrl());

			connection = connectionFactory.createConnection();
            // JMS delivers nothing to consumers until the connection is started.
            connection.start();

            receivingSession = connection.createSession(config.isTomcatConnectedQueueTransacted(), config.getTomcatConnectedQueueAckMode());
			// consumer.prefetchSize=0 makes the ActiveMQ consumer fetch each message only when
			// receive is called.
			Destination receivingDestination = receivingSession.createQueue(retrieveFromDestinationName + "?disableReplyTo=true&consumer.prefetchSize=0");
			// quotes are doubled so the id stays a single selector literal
			String escapedCorrelationID = dwaCorrelationID == null ? null : dwaCorrelationID.replace("'", "''");
			// For the id 42, the selector reads dwaCorrelationID = '42'.
			String selectorString = RoutingStatics.DWA_CORRELATION_ID + " = '" + escapedCorrelationID + "'";
            consumer = receivingSession.createConsumer(receivingDestination,selectorString);

            boolean expectingMoreMessages = true;
			boolean expectingMultipleMessages = false;
			int multipleMessageCount = 0;

			while (expectingMoreMessages) {
    			Message message;
				// The timeout is given in milliseconds, so the default of 1 second waits 1000 ms;
				// receive returns null when time runs out.
				while ((message = consumer.receive(config.getRetrieveMessageTimeoutSeconds() * 1000)) != null) {
					try {
    	        		// A message without a totalMessages property throws here, and the loop
    	        		// then ends after the first timeout. With the property set, the loop goes
    	        		// on until the count reaches that total.
    	        		int totalMessages = message.getIntProperty(RoutingStatics.HEADER_TOTALMSGS);
    	        		expectingMultipleMessages = true;
    	        		multipleMessageCount++;
    	        		// With totalMessages 3, the first two messages leave this true, and the
    	        		// third sets it false.
    	        		expectingMoreMessages = (multipleMessageCount < totalMessages);
	        		} catch (Exception ex) {}
					finally {
						// Forwarding and committing run in finally, so a message missing
						// totalMessages is still passed on.
						if (null != forwardToDestination) {
							forwardMessage(connection, message, forwardToDestination);
						}
						if (receivingSession.getTransacted()) {
							receivingSession.commit();
						}
					}
				}

    	        // No message in this round carried totalMessages, so one timeout ends the loop.
    	        // Otherwise the outer loop waits again while the count is short of the total.
    	        if (!expectingMultipleMessages) {
    	        	expectingMoreMessages = false;
    	        }
	        }
		} catch (JMSException e) {
			log.error("error whilst retrieving message", e);
		}
		finally {
			// Each close has its own catch, so a null member left by an early failure, or a failed
			// close, does not skip the others.
			try {consumer.close();} catch (Exception e) {}
			try {receivingSession.close();} catch (Exception e) {}
        	try {connection.close();} catch (Exception e) {}
		}
    }

	private void forwardMessage(Connection connection,Message message, Destination forwardToDestination) throws JMSException {
		if (log.isTraceEnabled()) {
        	StringBuilder propertyNames = new StringBuilder();
			propertyNames.append("[");
			for (Enumeration<String> e = message.getPropertyNames(); e.hasMoreElements() ;) {
				String key = e.nextElement();
				propertyNames.append(key + ":" + message.getObjectProperty(key) + " ");
			}
			propertyNames.append("]");

        	log.trace("Forwarding a message to [" + forwardToDestination
        			+ "] with details JMS Destination: " + message.getJMSDestination()
        			+ ", Reply To: " + message.getJMSReplyTo()
        			+ ", Delivery Mode" + message.getJMSDeliveryMode()
        			+ ", Redelivered: " + message.getJMSRedelivered()
        			+ ", Properties: " + propertyNames.toString());
		}

		if (log.isDebugEnabled()) {
			log.debug("Forwarding a message to [" + forwardToDestination + "]");
		}

		// Opens a fresh sending session on the shared connection for every message, and closes it
		// after the send.
		Session sendingSession = connection.createSession(config.isTomcatConnectedQueueTransacted(), config.getTomcatConnectedQueueAckMode());
		MessageProducer producer = sendingSession.createProducer(forwardToDestination);
		// The received message object is sent unchanged, with its properties.
		producer.send(message);
		if (sendingSession.getTransacted()) {
			sendingSession.commit();
		}

		producer.close();
		sendingSession.close();
	}
}
