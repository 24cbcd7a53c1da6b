package com.torlavex.festival.generalservices.messaging;

import com.torlavex.festival.generalservices.logging.LogSystem;

import java.util.Map;
import java.util.UUID;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * An abstract send implementation that:
 * 
 * <ol>
 * <li>Provides methods for setting the destination</li>
 * <li>Provides methods for setting the reply to destination</li>
 * <li>Defines abstract methods for execution of the send operation</li>
 * <li>Provides a method for setting the dwa correlation id on the {@link Message}</li>
 * </ol>
 * 
 */
public abstract class AbstractMessageSend {
	
	/**
	 * The type of destination.
	 */
	public enum DestinationType {
		/** The destination is a queue */
		QUEUE,
		/** The destination is a topic */
		TOPIC
	}
	
	/** The destination name to reply to */
	private String replyToDestinationName;
	
	/** The type of destination to reply to */
	private DestinationType replyToDestinationType;
	
	/** The name of the destination - either queue or topic */
	private String destinationName;
	
	/** The type of the destination - either queue or topic */
	private DestinationType destinationType;
	
	/** The dwa correlation ID */
	private final String dwaCorrelationID;
	
	/**
	 * The default constructor for the abstract send implementation.
	 * 
	 * @param destinationName The name of the {@link Destination} to send the message to
	 * @param destinationType Either {@link DestinationType#QUEUE} or {@link DestinationType#TOPIC} 
	 */
	public AbstractMessageSend(final String destinationName, final DestinationType destinationType) {
		this.destinationName = destinationName;
		this.destinationType = destinationType;
		// The correlation ID is generated once, during construction. Every execution of this
		// instance therefore stamps the same ID unless the message already carries one. An
		// overriding generateDwaCorrelationID runs before the subclass fields are initialised, so
		// it must not read them.
		this.dwaCorrelationID = generateDwaCorrelationID();
	}

	/**
	 * This method executes the send operation. Do not extend.<br/>
	 * 
	 * 
	 * @param threadSafeSessionProducerPair The producer to use to send the {@link Message}.
	 * @param reply The {@link Destination} to reply to.
	 * @return The message for re-use if required.
	 * @throws Exception Any unexpected exceptions
	 */
	final Message executeOperation(final Map<Session, MessageProducer> threadSafeSessionProducerPair, final Destination reply) throws Exception {
		// Only the first entry of the map is used. An empty map throws NoSuchElementException, so
		// callers must pass exactly one session/producer pair.
		final Session _session = threadSafeSessionProducerPair.keySet().iterator().next();
		
		return executeOperation(_session, threadSafeSessionProducerPair.get(_session), reply);
		
	}
	
	/**
	 * This method executes the send operation. Do not extend.<br/>
	 * 
	 * 
	 * @param session The session to create the message on.
	 * @param messageProducer The producer to use to send the {@link Message}.
	 * @param reply The {@link Destination} to reply to.
	 * @return The message for re-use if required.
	 * @throws Exception Any unexpected exceptions
	 */
	final Message executeOperation(final Session session, final MessageProducer messageProducer, final Destination reply) throws Exception {
		// Create a base message that implementations can decorate as necessary
		final Message message = constructMessage(session);
		
		// Log an error if there is no reply-to destination available at all
		if (null == message.getJMSReplyTo() && null==reply) {
			// This only logs and does not throw. The message is still sent without a reply-to
			// destination.
			LogSystem.error(AbstractMessageSend.class, "The JMS 'reply to' destination is missing for destination name <{0}>, type <{1}> and dwa correlation id <{2}>", 
					this.destinationName, this.destinationType, this.dwaCorrelationID);
		}
		
		// Use the supplied reply destination if the message has none
		if (null == message.getJMSReplyTo() && null != reply) {
			// A reply-to destination set by constructMessage wins over the supplied reply, which
			// only fills a gap.
			message.setJMSReplyTo(reply);
			LogSystem.trace(AbstractMessageSend.class, "The JMS 'reply to' destination is invalid, updating to <{0}>", reply);
		}
		
		// If a dwa correlation ID has not been set, set it to this send's correlation ID
		if (null==message.getStringProperty(ManagedMessaging.DWA_CORRELATION_ID_PROPERTY_NAME)) {
			// A correlation ID already present on the message is kept, so a message resent through
			// a new send, as the deferred deliverer does, keeps its original ID.
			message.setStringProperty(ManagedMessaging.DWA_CORRELATION_ID_PROPERTY_NAME, this.getDwaCorrelationID());
		}
		
		// Log message information
		LogSystem.trace(AbstractMessageSend.class, "Sending message using destination <{0}>, type <{1}> and dwa correlation id <{2}>", 
				this.destinationName, this.destinationType, this.dwaCorrelationID);
		
		// Send the message to the specified consumer on the specified destination
		doSendMessage(messageProducer, message);
		
		// Execute the postSend callback call
		postSend(session, message); 
		
		// The message is returned after postSend, so any changes or reads made in postSend are
		// visible to the caller.
		return message;
	}
	
	/**
	 * The message must be created on the given session, because it is sent on the producer paired
	 * with that session. A returned null causes a NullPointerException at the reply-to check.
	 */
	public abstract Message constructMessage(final Session session) throws JMSException;

	/**
	 * This method sends the message to the specified consumer and
	 * on the specified destination.<br/>
	 * <br/>
	 * 
	 * @param messageProducer The producer to send on to send the {@link Message} on.
	 * @param message - The message to send.
	 * @throws Exception - The checked exception throw by the send operation.
	 */
	private final void doSendMessage(final MessageProducer messageProducer, final Message message) throws Exception {

		// Send the message on the specified producer
		messageProducer.send(message);
	}

   /**
	 * This method is called after the message has been sent.<br/>
	 * <br/>
	 * This method handles any synchronous postSend processing required.<br/>
	 * <br/>
	 * By default this method does nothing. It should be specialised to
	 * handle template-specific postSend processing.
	 * 
	 * @param session The session the message was sent on.
	 * @param message The message to perform the postSend actions on.
	 */
	public void postSend(final Session session, final Message message) {
		//DO NOTHING
	}
	
	 /**
   * This method generates a unique ID to use to identify the conversation
   * for later message matching.<br/>
   * <br/>
   * Override this to allow the use of custom implementations for correlation
   * ID generation.
   * 
   * @return A dwa correlation ID.
   */
  public String generateDwaCorrelationID() {
    // The random UUID has the canonical 36-character form, for example 8-4-4-4-12 hex digits.
    final UUID uuid = UUID.randomUUID();
    return uuid.toString();
  }
	/**
	 * Set the destination to reply to and the type of the destination.
	 * 
	 * @param replyToDestinationName The destination to reply to.
	 * @param replyToDestinationType The type of the destination.
	 */
	public final void setReplyToDestinationInfo(final String replyToDestinationName, final DestinationType replyToDestinationType) {
		this.replyToDestinationName = replyToDestinationName;
		this.replyToDestinationType = replyToDestinationType;
	}
	
	/**
	 * Get the destination name to send the message to.
	 * 
	 * @return The destination name.
	 */
	public String getDestinationName() {
		return this.destinationName;
	}
	
	/**
	 * Get the destination type to send the message to.
	 * 
	 * @return The destination type.
	 */
	public DestinationType getDestinationType() {
		return this.destinationType;
	}
	
	/**
	 * Get the destination name to reply to.
	 * 
	 * @return The destination name to reply to.
	 */
	public final String getReplyToDestinationName() {
		return this.replyToDestinationName;
	}
	
	/**
	 * Get the destination type to reply to.
	 * 
	 * @return The destination type to reply to.
	 */
	public DestinationType getReplyToDestinationType() {
		return this.replyToDestinationType;
	}
	
	/* Package protected destination setter methods */
	
	/**
	 * Set the destination to send the message to. <br/>
	 * <b>In some cases the destination name has to change.</b>   
	 * 
	 * @param destinationName The destination name to send the message to.
	 */
	void _setDestinationName(final String destinationName) {
		// This setter is package-private, so only messaging classes can redirect a send after
		// construction.
		this.destinationName = destinationName;
	}
	
   /**
	 * Set the type for the destination to send the message to. <br/>
	 * 
	 * @param destinationType The destination type to send the message to.
	 */
	void _setDestinationType(final DestinationType destinationType) {
	  this.destinationType = destinationType;
	}
   
  /**
   * Get the dwa correlation id for the current outstanding message send.
   * 
   * @return The dwa correlation id for the current outstanding message send.
   */
  public String getDwaCorrelationID() {
    return this.dwaCorrelationID;
  }
}
