package com.torlavex.festival.generalservices.messaging;

import com.torlavex.festival.generalservices.io.TypedOutputStream;

import java.util.concurrent.Future;

import javax.jms.Message;
import javax.jms.MessageListener;

/**
 * Forms part of the public interface for the service provided by the 
 * Messaging Service bean.
 * 
 */
public interface ManagedMessaging {
	
	/**
	 * This is the JMS string property name that AbstractMessageSend stamps and the admin command
	 * uses as the key for message matching.
	 */
	public static final String DWA_CORRELATION_ID_PROPERTY_NAME = "dwaCorrelationID";
	
	/** The property names for the interop processing start and end times **/
	public static final String INTEROP_START_PROCESSING_TIME_PROPERTY_NAME = "interopProcessStartTime";
	/**
	 * These are the property names under which interop processing start and end times are
	 * exchanged.
	 */
	public static final String INTEROP_END_PROCESSING_TIME_PROPERTY_NAME = "interopProcessEndTime";
	
	/**
     * This method adds an on message callback to the specified topic. the callback mechanism
     * is a simple {@link MessageListener} interface.
     * 
     * @param brokerName The name of the broker to use.
     * @param topicName The topic to add the callback to.
     * @param messageListener The listener to call on receipt of a message.
     */
    void addOnMessageCallback(final String brokerName, final String topicName, final MessageListener messageListener);
	
    /**
     * Get the reply to queue to use for all sent messages.
     * 
     * @param brokerName The name of the broker to get the reply to queue for.
     * @return The name of the reply to queue to use.
     */
    String getReplyToQueueNameFor(final String brokerName);
    
    /**
     * Attempts to retrieve the lost message queue for the specified broker.
     * 
     * @param brokerName The name of the broker to get the lost message queue for.
     * @return The name of the lost message queue.
     */
    String getLostMessageQueueNameFor(final String brokerName);
    
    /**
	 * This method performs the template operation on the specified destination using the 
	 * managed JMS connection.<br/>
	 * 
	 * @param brokerName The name of the broker to use.
	 * @param messageSend The message template to use to send the request.
	 * @return A {@link Message} containing the response.
	 */
	Future<Message> sendAndReceive(final String brokerName, final ManagedMessageSend messageSend);
	
	/**
	 * This method sends a request and writes the contents of the response {@link Message}
	 * to the specified {@link TypedOutputStream}.<br/>
	 * <br/>
	 * The return value from this method is a {@link Future} containing a {@link Message} object.
	 * The {@link Message} being returned as the return value is for information.
	 * 
	 * @param brokerName The name of the broker to send the message to.
	 * @param outputStream The {@link TypedOutputStream} to write the JMS Response {@link Message} to.
	 * @param messageSend The message template to use to create the request.
	 * @return A {@link Future} {@link Message} 
	 */
	Future<Message> sendAndWriteToStream(final String brokerName, final TypedOutputStream outputStream, final ManagedMessageSend messageSend);
	
	/**
	 * Sends the specified message on the connection corresponding to the specified broker.
	 * <br/>
	 * 
	 * This method sends the message to the broker and does not register for reply.
	 * 
	 * @param brokerName The broker to use define the send operation.
	 * @param abstractMessageSend The send operation to perform.
	 * @return The message being sent.
	 */
	Message sendToDestination(final String brokerName, final AbstractMessageSend abstractMessageSend);
	
	/**
	 * This method performs the template operation on the specified destination using the 
	 * managed JMS connection.<br/>
	 * 
	 * @param brokerName The name of the broker to use create the send/receive operation.
	 * @param messageSend The message template to use to send the request.
	 * @return A {@link Message} containing the response.
	 */
	Future<Message> sendAndReceive(final String brokerName, final AbstractMessageSend messageSend);

	/**
	 * Gets the current broker client ID.
	 * 
	 * @return The client ID for the current connection to the broker.
	 */
	String getBrokerClientId();
	

	
	/**
	 * This method refreshes the broker client ID.
	 */
	void refreshBrokerClientId();
}
