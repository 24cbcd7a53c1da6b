package com.torlavex.festival.camel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Spots messages with a handler that have stayed on the interop connected queue for longer than the expiry period
 * and either resends them to the "Tired Letter" queue or discards them.<br/>
 * <br/>
 * The expiry period (in seconds) can be overridden via the tired.letters.expiry.period System property.
 */
public class TiredLetterSpotter implements MessageListener, ExceptionListener, Runnable {

	private Log log = LogFactory.getLog(TiredLetterSpotter.class);

	private Session receivingSession;
	private Destination receivingDestination;

	private long expiryPeriod = 15000; //fifteen seconds
	private long consumptionTime = 100; //one-tenth second
	private long consumptionPause = 10000; //ten seconds

	private ActiveMQConnectionFactory sendingCF;
	private Connection sendingConn;
	private Session sendingSession;
	private Destination sendingDestination;
	private MessageProducer sendingProducer;
	
	private RoutingConfig config;

	private Thread t;
	private boolean shuttingDown;
	private boolean discardTiredLetters = false;
	
	//Used in conjunction with the works/handlers valves
	private boolean flushRoutingTable = false;

	private final String TIRED_LETTERS_TIMEOUT = "tired.letters.expiry.period";
	private final String FLUSH_ROUTING_TABLE = "flush.tired.letters.routes";

	/**
	 * Startup method - this is to be called by the Spring IoC
	 */
	public void startup() {
		//Associate the shutdown hook with the runtime
		Runtime.getRuntime().addShutdownHook(new ShutdownHook());

		//Override the settings with the jvm arguments, if set 
		flushRoutingTable = new Boolean(System.getProperty(FLUSH_ROUTING_TABLE)).booleanValue();
		try {
			// A missing property makes new Long(null) throw NumberFormatException, which is
			// swallowed so the default of 15000 ms stays; the value is in seconds, so 30 becomes
			// 30000 ms.
			long expiryPeriodJvmArg = new Long(System.getProperty(TIRED_LETTERS_TIMEOUT)).longValue();
			expiryPeriod = expiryPeriodJvmArg * 1000; //convert to milliseconds
		} catch (NumberFormatException nfe) {}

		if (log.isDebugEnabled()) {
			StringBuilder msg = new StringBuilder();
			msg.append("Starting TiredLetterSpotter Thread with settings: ");
			msg.append("Checking Interval [" + (consumptionPause/1000) + "s]");
			msg.append(", Message Expiry Period [" + (expiryPeriod/1000) + "s]");
			if (discardTiredLetters) msg.append(", Discard Tired Letters [" + discardTiredLetters + "]");
			if (flushRoutingTable) msg.append(", Flush All Routes [" + flushRoutingTable + "]");
			log.debug(msg.toString());
		}

		t = new Thread(this, "TiredLetterSpotter");
		t.start();
		
		// This is set after the thread starts, so a shutdown hook running in between can have its
		// true value overwritten.
		shuttingDown = false;
	}			

	/**
	 * Main Thread method
	 */
	public void run() {
		log.debug("Started monitoring queue [" + config.getInteropConnectedQueue() + "] for tired letters");
		
		try {
			setupSendingSession();
			
			// A JMSException during a pass is logged and the next pass runs after the pause; only a
			// failure setting up the sending session ends the thread.
			while (!Thread.interrupted()) {
				log.trace("Looking for tired letters...");
				// A fresh connection, session and consumer is made on every pass because the
				// selector's time cutoff can only be set when the consumer is created.
				Connection connection = null;
				try {
				ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(config.getBrokerUsername(), config.getBrokerPassword(), config.getBrokerUrl());
				connection = connectionFactory.createConnection();
				connection.setExceptionListener(this);
				connection.start();
				
				receivingSession = connection.createSession(config.isInteropConnectedQueueTransacted(), config.getInteropConnectedQueueAckMode());
				// prefetchSize=0 stops the broker pushing messages ahead to this consumer, so each
				// receive pulls one message and nothing is held back when the consumer closes.
				receivingDestination = receivingSession.createQueue(config.getInteropConnectedQueue() + "?disableReplyTo=true&consumer.prefetchSize=0");

				//Create a message selector to ensure only messages older than the expiry threshold (current time - expiry period) are returned
				MessageConsumer consumer = null;
				// The cutoff is fixed when the selector is built: with expiry 15000 and now at
				// 1000000, only messages stamped before 985000 and with HasHandler set to the
				// string 'true' match.
				String selectorString = "HasHandler = 'true' and JMSTimestamp<" + (System.currentTimeMillis() - expiryPeriod);
				if (log.isTraceEnabled()) {
					DateFormat msgExpiryDateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
					Date date = new Date(System.currentTimeMillis() - expiryPeriod);
					String fromattedDate = msgExpiryDateTimeFormatter.format(date);
					log.trace("About to apply the Tired Letter message selector [" + selectorString + "] to find messages added before [" + fromattedDate + "] on queue [" + config.getInteropConnectedQueue() + "] using expiry period [" + (expiryPeriod/1000) + "s]");
				}
				consumer = receivingSession.createConsumer(receivingDestination, selectorString);	
				Message message;
				int counter = 0;
				// The drain ends at the first receive that waits consumptionTime ms with nothing
				// arriving, so one pass takes every message that matches right now.
				while ((message = consumer.receive(consumptionTime)) != null) {
					onMessage(message);
					counter++;
				}
				log.trace("Found a total of [" + counter + "] Tired Letter messages on queue [" + config.getInteropConnectedQueue() + "]");

				consumer.close();
				receivingSession.close();
				connection.close();
				} catch (JMSException jmse) {
					log.error("Encountered an error: " + jmse);
					if (connection != null) {
						try {
							connection.close();
						} catch (JMSException ce) {}
					}
				}
				
				try {
					// An interrupt during the pause resets the flag so the while condition sees it
					// and the thread exits.
					Thread.sleep(consumptionPause);
				} catch (InterruptedException e) {
					//re-set the interrupted flag so the loop stops
					Thread.currentThread().interrupt();
				}				
			}
		} catch (JMSException jmse)	{
			log.error("Encountered an error: " + jmse);
		}
	}	

	public void onMessage(Message message) {
		try {
			String msgId = message.getJMSMessageID();
			log.info("Tired Letter found with msg id [" + msgId + "] for doc [" + message.getStringProperty("DocIndex") + "]");
			
			if (log.isDebugEnabled()) {
				//Create a string with all the property name:value pairs
				StringBuilder propertyNames = new StringBuilder();
				propertyNames.append("[");
				for (Enumeration e = message.getPropertyNames(); e.hasMoreElements();) {
					String key = (String)e.nextElement();
					propertyNames.append(key + ":" + message.getObjectProperty(key) + " ");
				}
				propertyNames.append("]");

				log.trace("Tired Letter Details - Msg Id: " + msgId + 
						",  Destination: " + message.getJMSDestination() +
						", Reply To: " + message.getJMSReplyTo() +
						", Delivery Mode" + message.getJMSDeliveryMode() +
						", Redelivered: " + message.getJMSRedelivered() +
						", Properties: " + propertyNames.toString());
			}

			removeRouteFromCache(message);
			
			// The receive is committed or acknowledged only after the resend below.

			if (discardTiredLetters) {
				log.debug("Discarding Tired Letter with msg id [" + msgId + "] for doc [" + message.getStringProperty("DocIndex") + "].");
			} else {
				// The producer is non-persistent, so a resent message does not survive a broker
				// restart.
				sendingProducer.send(message);
				// When the tired letter session is transacted, the send is not delivered until
				// this commit.
				if (config.isTiredLetterQueueTransacted()) {
					sendingSession.commit();
				}
				
				if (log.isDebugEnabled()) {
					log.debug("Resent Tired Letter with msg id [" + msgId + "] for doc [" + message.getStringProperty("DocIndex") + "] to queue [" + sendingProducer.getDestination() + "]");
				}
			}

			if (config.isInteropConnectedQueueTransacted()) {
				receivingSession.commit();
			} else 	if (config.getInteropConnectedQueueAckMode() == Session.CLIENT_ACKNOWLEDGE) {
				message.acknowledge();
			}
		} catch (JMSException jmse) {
			log.error("Encountered an error: " + jmse);
			// The receive is rolled back, so a later commit or acknowledge in this pass does not
			// take the unsent message off the source queue.
			try {
				if (config.isInteropConnectedQueueTransacted()) {
					receivingSession.rollback();
				} else if (config.getInteropConnectedQueueAckMode() == Session.CLIENT_ACKNOWLEDGE) {
					receivingSession.recover();
				}
			} catch (JMSException e) {}
		}
	}
	
	/**
	 * Flushes the whole routing table if the message has a document key and flushing is enabled.
	 */
	private void removeRouteFromCache(Message message) {
		try {
			// A DocIndex that is not a String throws ClassCastException here, which the
			// JMSException handler does not catch.
			String key = (String)message.getObjectProperty("DocIndex");
			// A missing DocIndex leaves the table untouched; otherwise the whole table is flushed,
			// not just this document's entry.
			if (key != null && flushRoutingTable) {
				log.trace("Attempting to remove all handlers from the routing table with document/handler content: " + RoutingTable.getRoutingTableEntries());
				log.debug("Removing all handlers from the hasHandler routing table after receiving tired letter message id [" + message.getJMSMessageID() + "]");
				RoutingTable.flushTable();
			}
		} catch (JMSException ex) {
			log.error("Encountered an error removing the key from the handler list: " + ex);
		}
	}
	
	/**
	 * Errors are only logged while not shutting down, as closing the connections during shutdown
	 * raises exceptions we're not interested in.
	 */
	public synchronized void onException(JMSException e) {
		if (!shuttingDown) {
			log.error("Encountered an error: " + e);
		}
	}
	
	/**
	 * One sending connection is made per run and reused by every pass; the receiving side gets a
	 * new one each pass.
	 */
	private void setupSendingSession() throws JMSException {
		sendingCF = new ActiveMQConnectionFactory(config.getBrokerUsername(), config.getBrokerPassword(), config.getBrokerUrl());
		sendingConn = sendingCF.createConnection();
		sendingConn.setExceptionListener(this);
		sendingConn.start();

		sendingSession = sendingConn.createSession(config.isTiredLetterQueueTransacted(), config.getTiredLetterQueueAckMode());
		sendingDestination = sendingSession.createQueue(config.getTiredLetterQueue());

		sendingProducer = sendingSession.createProducer(sendingDestination);
		sendingProducer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
		log.debug("Finished initialising the Tired Letter Producer - Destination [" + sendingProducer.getDestination() + "], Delivery Mode [" + sendingProducer.getDeliveryMode() + "]");
	}
	
	public RoutingConfig getConfig() {
		return config;
	}

	public void setConfig(RoutingConfig config) {
		this.config = config;
	}

	/**
	 * @return the consumptionPause
	 */
	public long getConsumptionPause() {
		return consumptionPause;
	}

	/**
	 * @param consumptionPause the consumptionPause to set
	 */
	public void setConsumptionPause(long consumptionPause) {
		this.consumptionPause = consumptionPause;
		log.info("Setting consumption pause to [" + consumptionPause + "]");
	}

	/**
	 * @return the consumptionTime
	 */
	public long getConsumptionTime() {
		return consumptionTime;
	}

	/**
	 * @param consumptionTime the consumptionTime to set
	 */
	public void setConsumptionTime(long consumptionTime) {
		this.consumptionTime = consumptionTime;
		log.info("Setting consumption time to [" + consumptionTime + "]");
	}

	/**
	 * @return the expiryPeriod
	 */
	public long getExpiryPeriod() {
		return expiryPeriod;
	}

	/**
	 * @param expiryPeriod the expiryPeriod to set
	 */
	public void setExpiryPeriod(long expiryPeriod) {
		this.expiryPeriod = expiryPeriod;
		log.info("Setting expiry period to [" + expiryPeriod + "]");
	}
	
	/**
	 * @param discardTiredLetters true to discard tired letters instead of resending them
	 */
	public void setDiscardTiredLetters(boolean discardTiredLetters) {
		this.discardTiredLetters = discardTiredLetters;
		log.info("Setting flush discard tired letters to [" + discardTiredLetters + "]");
	}
	
	/**
	 * @param flushRoutingTable true to flush the routing table when a tired letter is found
	 */
	public void setFlushRoutingTable(boolean flushRoutingTable) {
		this.flushRoutingTable = flushRoutingTable;
		log.info("Setting flush routing table to [" + flushRoutingTable + "]");
	}
	
	/**
	 * Interrupts the spotter thread when the JVM shuts down.
	 */
	class ShutdownHook extends Thread {
		public void run() {
			log.debug("Shutting down TiredLetterSpotter Thread");
			// The flag silences errors raised by connections closing during JVM exit.
			shuttingDown = true;
			t.interrupt();
		}
	}		
}
