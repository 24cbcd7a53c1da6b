/*
 * Parses each admin-queue message body as Java properties text and runs the command it names
 * against the shared static RoutingTable. A retrieval command instead pulls matching messages from
 * the interop queue and forwards them to the JMS reply-to destination. For example, a body with
 * the lines command=addhandler and doc=abc raises the handler count for abc by one. Failures while
 * loading properties or running a command are logged, not rethrown.
 */
package com.torlavex.festival.camel;

import java.io.ByteArrayInputStream;
import java.util.Properties;

import javax.jms.Destination;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.camel.component.jms.JmsMessage;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class handles messages from the admin queue.
 *
 */
public class AdminProcessor implements Processor {

    private static Log log = LogFactory.getLog(AdminProcessor.class);
	/**
	 * One shared instance, handed out by getInstance, serves every exchange; process keeps all
	 * per-message data in locals.
	 */
	private static AdminProcessor _cmdProcessor = new AdminProcessor();

	public static AdminProcessor getInstance() {
		return _cmdProcessor;
	}

	/* (non-Javadoc)
	 * @see org.apache.camel.Processor#process(org.apache.camel.Exchange)
	 */
	public void process(Exchange e) {
	    Message msg = e.getIn();
		String msgText = msg.getBody(String.class);

		// construct a Properties object from the message body
		byte[] bytes = msgText.getBytes();
	    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
	    Properties props = new Properties();

	    try {
	    	// If loading fails, process returns here, so no command runs on a partly read body.
	    	props.load(bais);
	    } catch (Exception ex) {
	    	log.error("Got an exception reading properties from message: " + ex);
	    	return;
	    }

        // do the command
        try {
	    	// A body without a command key gives null here, which reaches the unrecognised-command
	    	// branch.
	    	String command = props.getProperty(RoutingStatics.COMMAND_COMMANDKEY);
	    	log.debug("Command received [" + command + "] with properties [" + props.toString() + "]");
	    	// Commands are matched with equals, so case matters: AddHandler is ignored as
	    	// unrecognised.
	    	if (RoutingStatics.COMMAND_ADDHANDLER.equals(command)) {
	    		addHandler(props);
	    	} else if (RoutingStatics.COMMAND_DROPHANDLER.equals(command)) {
	        	dropHandler(props);
	    	} else if (RoutingStatics.COMMAND_FLUSHDOC.equals(command)) {
	    		flushDoc(props);
	    	} else if (RoutingStatics.COMMAND_FLUSHTABLE.equals(command)) {
	    		flushTable(props);
	    	} else if (RoutingStatics.COMMAND_SHOWTABLE.equals(command)) {
	    		showTable(props);
	       	} else if (RoutingStatics.COMMAND_RETRIEVE_MESSAGE.equals(command)) {
	        		// If the exchange did not arrive as a JmsMessage, this cast throws and the
	        		// outer catch logs it. The reply-to read here may be null; messages are then
	        		// still consumed but not forwarded.
	        		JmsMessage jmsMessage = (JmsMessage) e.getIn();
	        		javax.jms.Message realMessage = jmsMessage.getJmsMessage();
	        		Destination replyToDestination = realMessage.getJMSReplyTo();

	        		retrieveMessage(props, replyToDestination);
	    	} else {
	    		log.error("Unrecognised command being ignored: " + command);
	    	}
        } catch (Exception ex) {
        	// Catching here means a failing command never reaches Camel, and the exchange
        	// completes normally.
        	log.error("Got an exception executing command: " + ex);
        }
	}

	private void addHandler(Properties props) {
		String guid = props.getProperty(RoutingStatics.COMMAND_DOCGUIDKEY);
		// A new doc starts at a count of 1; an existing one is incremented.
		RoutingTable.addHandler(guid);
	}

    private void dropHandler(Properties props) {
		String guid = props.getProperty(RoutingStatics.COMMAND_DOCGUIDKEY);
		// Takes one handler off; the entry is removed once its count is 1 or less.
		RoutingTable.dropRoute(guid);
	}

	private void flushDoc(Properties props) {
		String guid = props.getProperty(RoutingStatics.COMMAND_DOCGUIDKEY);
		// Removes the doc entry whatever its count, unlike drophandler, which only decrements.
		RoutingTable.flushRoute(guid);
	}

	private void flushTable(Properties props) {
		RoutingTable.flushTable();
	}

	private void showTable(Properties props) {
		// Writes output only when debug logging is enabled.
		RoutingTable.logTable();
	}

	private void retrieveMessage(Properties props, Destination forwardToDestination) {
		RetrieveMessageOperation retrieveMessageOperation = RetrieveMessageOperationFactory.getRetrieveMessageOperation();
		String enrouteTo = props.getProperty("destination");
		// Only the value interop starts a retrieval; any other or missing destination property
		// does nothing.
		if("interop".equals(enrouteTo)){
			retrieveMessageOperation.retrieveMessageFromInteropAndForwardTo(props.getProperty(RoutingStatics.DWA_CORRELATION_ID), forwardToDestination);
		}
	}
}
