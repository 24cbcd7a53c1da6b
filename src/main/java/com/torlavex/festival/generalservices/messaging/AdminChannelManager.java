package com.torlavex.festival.generalservices.messaging;

import com.torlavex.festival.generalservices.configuration.BrokerName;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.configuration.PreConfigurationEvent;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.io.UnsupportedEncodingException;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.springframework.aop.framework.Advised;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;

/**
 * A manager for retrieval of interop channel messages.
 * 
 * 
 * 
 */
public class AdminChannelManager implements ApplicationListener<PreConfigurationEvent>, ApplicationContextAware  {
	
	/**
	 * The field is volatile because it is written by the event thread and read by callers of
	 * retrieveInteropBoundMessage. It stays null until the PreConfigurationEvent arrives.
	 */
	private volatile String adminChannelQueueName;
	
	private ApplicationContext applicationContext;
	
	/**
	 * This is the per-receive wait in milliseconds, which is 20 s. The total wait is at least this
	 * long, because receiving stops only after one timeout with no message.
	 */
	private int messageRetrievalTimeout = 20000;
	
	ManagedMessagingImpl managedMessagingImpl;
	
	/**
	 * Interface method implementation to map to receipt of PreConfigurationEvent.
	 * 
	 * This method reads the admin channel name from the configuration and then retrieves the {@link ManagedMessagingImpl}
	 * target behind the "managedMessaging" bean, which is used to send to the admin channel.
	 */
	@Override
	public void onApplicationEvent(PreConfigurationEvent applicationEvent) {
		
		//Read the configuration property 
		this.adminChannelQueueName = ConfigurationImpl.getInstance().getStringProperty(ConfigurationDefinition.StringProperty.ADMIN_CHANNEL_QUEUE_NAME);
		
		//get hold of the impl class
		try {
			// The bean is a Spring proxy. Unwrapping it to the target gives access to
			// internalSendToDestination, which the interface does not expose. This fails with
			// ClassCastException if the bean is not an Advised proxy.
			final ManagedMessaging springManagedMessagingImpl = (ManagedMessaging)this.applicationContext.getBean("managedMessaging");
			
			//Get Hold of the target
			this.managedMessagingImpl  = (ManagedMessagingImpl)((Advised)springManagedMessagingImpl).getTargetSource().getTarget();
		}
		catch(Exception e) {
			throw new MessagingException(MessagingException.Reason.UNEXPECTED_EXCEPTION, e);
		}
	}
	
	/**
	 * Retrieves the interop bound message file via the admin queue
	 * @param dwaCorrelationID The dwa correlation ID of the message to retrieve
	 * @return Message instance of the interop bound message
	 */
	public Message retrieveInteropBoundMessage(final String dwaCorrelationID) {
		// The local holder lets the anonymous send hand its response back out, since captured
		// locals must be effectively final.
		class MessageHolder {
			Message message = null;
			void setMessage(final Message message) {
				this.message = message;
			}
		};
		final MessageHolder messageHolder = new MessageHolder();
		
		// This call throws NullPointerException if no PreConfigurationEvent has arrived yet,
		// because managedMessagingImpl is unset.
		managedMessagingImpl.internalSendToDestination(BrokerName.GENERALSERVICES.name(), new AbstractMessageSend(this.adminChannelQueueName, AbstractMessageSend.DestinationType.QUEUE){

			@Override
			public Message constructMessage(Session session) throws JMSException {

				try {
					final BytesMessage bytesMessage = session.createBytesMessage();
					
					final StringBuffer commandBuffer = new StringBuffer();
					// The command body is newline-separated key=value lines. For example:
					// command=retrievemessage, dwaCorrelationID=<id>, destination=interop.
					commandBuffer.append("command=retrievemessage\n");
					commandBuffer.append(ManagedMessaging.DWA_CORRELATION_ID_PROPERTY_NAME).append("=").append(dwaCorrelationID);
					commandBuffer.append("\ndestination=interop\n");
					
					bytesMessage.writeBytes(commandBuffer.toString().getBytes("UTF-8"));
					
					// A temporary queue is set as reply-to here, so the caller's reply destination
					// is ignored by executeOperation.
					final Destination replyToQueue = session.createTemporaryQueue();
					bytesMessage.setJMSReplyTo(replyToQueue);

					return bytesMessage;
				} catch (UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}   
			}
			
			@Override
			public void postSend(final Session session, final Message message) {

				Destination replyToDestination = null;
				MessageConsumer messageConsumer = null;

				try {
					replyToDestination = message.getJMSReplyTo();
					messageConsumer = session.createConsumer(replyToDestination);	
			
					//Consume it! 
					Message responseMessage = null;
					// The loop drains every reply until one timeout passes with nothing, and only
					// the last message is kept. One reply costs one extra timeout, about 20 s.
					while ((responseMessage = messageConsumer.receive(messageRetrievalTimeout)) != null) {
						messageHolder.setMessage(responseMessage);
					}

				} catch (JMSException e) {
					throw new MessagingException(MessagingException.Reason.UNEXPECTED_EXCEPTION, e);
				} finally {
					if (null != messageConsumer) {
						try {
							messageConsumer.close();
						} catch (JMSException e) {
							LogSystem.warn(AdminChannelManager.class, "Error closing consumer: {0}", e.getMessage());
						}
					}
				}
			}
		});

		// This is null if no reply arrived within the timeout.
		return messageHolder.message;
	}
	

	//Spring managed setters and getters
	
	/**
	 * Sets the application context from which the managed messaging bean is retrieved.
	 */
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}	
}
