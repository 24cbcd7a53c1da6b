package com.torlavex.festival.generalservices.messaging;

import com.torlavex.festival.generalservices.configuration.BrokerName;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.configuration.InitialConfigurationEvent;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.DWAShutdownAware;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.springframework.aop.framework.Advised;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * This component handles the deferred delivering of messages. Submitted messages are
 * queued and sent later to their destination by a separate thread.
 * This thread polls at the configurable interval DEFERRED_MESSAGE_DELIVERY_INTERVAL_SECONDS.
 * 
 */
public class DeferredMessageDeliverer implements ApplicationListener<ApplicationEvent>, ApplicationContextAware, Runnable, DWAShutdownAware  {
	
	/**
	 * A concurrent queue is used because submitters and the delivery thread access it without
	 * locking.
	 */
	private final Queue<DeferredMessage> deferredMessages = new ConcurrentLinkedQueue<DeferredMessage>();
	
	private int pollingIntervalSeconds = 5;
	
	/**
	 * The flag is volatile so that stopPolling from another thread is seen by the run loop.
	 */
	private volatile boolean polling = true;
	
	private ApplicationContext applicationContext;
	
	ManagedMessagingImpl managedMessagingImpl;

	
	/**
	 * Interface method implementation to map to the receipt of ApplicationEvents.
	 * When a ContextRefreshedEvent is received the deferred message deliverer thread is started.
	 */
	@Override
	public void onApplicationEvent(final ApplicationEvent applicationEvent) {

		if(applicationEvent instanceof ContextRefreshedEvent
				&& ((ContextRefreshedEvent) applicationEvent).getApplicationContext() == this.applicationContext) {
			// Only the refresh of this bean's own context starts the delivery thread; child
			// contexts (the dispatcher's) publish their refresh to this listener too.
			new Thread(this, "Deferred Message Deliverer Thread").start();
		}
		
		if(applicationEvent instanceof InitialConfigurationEvent) {
			
			//Read the configuration property 
			this.pollingIntervalSeconds = ConfigurationImpl.getInstance().getIntegerProperty(ConfigurationDefinition.IntegerProperty.DEFERRED_MESSAGE_DELIVERY_INTERVAL_SECONDS);

			//get hold of the impl class
			try {
				// The target is resolved only on InitialConfigurationEvent. A message polled
				// before that fails with NullPointerException, is logged, and is then queued again.
				final ManagedMessaging springManagedMessagingImpl = (ManagedMessaging)this.applicationContext.getBean("managedMessaging");

				//Get Hold of the target
				this.managedMessagingImpl  = (ManagedMessagingImpl)((Advised)springManagedMessagingImpl).getTargetSource().getTarget();
			}
			catch(Exception e) {
				throw new MessagingException(MessagingException.Reason.UNEXPECTED_EXCEPTION, e);
			}
		}	
		
		if(applicationEvent instanceof ContextClosedEvent) {
			this.shutdown();
		}
	}

	
	/*
	 * (non-Javadoc)
	 * @see com.torlavex.festival.generalservices.util.DWAShutdownAware#shutdown()
	 */
	@Override
	public synchronized void shutdown() {
		stopPolling();
	}
	
	/*
	 * Runnable interface implementation.
	 * Provides the main thread logic and continues to poll whilst {@link DeferredMessageDeliverer#polling} is true
	 * 
	 */
	@Override
	public void run() {
		
		while(polling) {

			try {
				
				// At most one message is sent per polling interval. For example, with 5 s and 10
				// queued messages, draining takes about 50 s.
				final DeferredMessage deferredMessage = deferredMessages.poll();
				
				if(null != deferredMessage) {
					try {

						
						LogSystem.debug(this.getClass(), "Deferred message sending {0}", deferredMessage.message.getStringProperty(ManagedMessaging.DWA_CORRELATION_ID_PROPERTY_NAME));
						
						managedMessagingImpl.internalSendToDestination(deferredMessage.brokerName.name(), new AbstractMessageSend(deferredMessage.destinationName, deferredMessage.destinationType) {
							@Override
							public Message constructMessage(Session session) throws JMSException {
								// The stored message object is sent as-is. Its existing
								// correlation ID is kept by executeOperation.
								return deferredMessage.message;
							}
						});
					}
					catch(Exception e) {
						// A failed message is re-queued after this log and retried on a later poll.
						LogSystem.error(this.getClass(), "error sending message deferred message: {0} ",e.getMessage());
						deferredMessages.add(deferredMessage);
					}
				}
			} finally {
				try {
					// The thread sleeps even after a successful send, and also after a failure.
					// The value is in seconds and is multiplied into milliseconds, so a very large
					// interval overflows int.
					Thread.sleep(this.pollingIntervalSeconds * 1000);
				} catch(InterruptedException e) {
					// An interrupt ends the thread with an exception, which skips the
					// undelivered-count warning below.
					throw new MessagingException(MessagingException.Reason.UNEXPECTED_EXCEPTION, e);
				}
			}
		}
		
		if (deferredMessages != null && deferredMessages.size() > 0) {
			// Log information only
			LogSystem.warn(this.getClass(), "Deferred message delivery system halted with {0} undelivered messages", deferredMessages.size());
		}
	}

	/**
	 * Submit a message for deferred delivery.
	 * 
	 * @param deferredMessage The message to deliver later
	 */
	public void submitDeferredMessageForDelivery(final DeferredMessage deferredMessage) {
		// Messages are accepted even after polling has stopped, but nothing will deliver them.
		deferredMessages.add(deferredMessage);
	}
	
	//Spring managed setters and getters
	/**
	 * Set the time in seconds to poll the deferred message queue again.<br/> 
	 * 
	 * @param pollingIntervalSeconds The interval in seconds to use.
	 */
	public void setPollingIntervalSeconds(final int pollingIntervalSeconds) {
		this.pollingIntervalSeconds = pollingIntervalSeconds;
	}
	/**
	 * Stops polling the deferred message queue.
	 */
	public void stopPolling() {
		this.polling = false;
	}
	
	/**
	 * Returns the polling status of the deliverer.
	 * 
	 * @return Is this deferred message deliverer polling for messages.
	 */
	public boolean isPolling() {
		return this.polling;
	}

	/**
	 * Sets the application context from which the managed messaging bean is retrieved.
	 */
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}	

	/**
	 * Contains details of the deferred message 
	 * 
	 * 
	 */
	static class DeferredMessage {
		final BrokerName brokerName;
		final Message message;
		final String destinationName; //The destination to which this message will eventually be sent to
		final AbstractMessageSend.DestinationType destinationType;
		
		public DeferredMessage(final BrokerName brokerName, final Message message, final String destinationName, final AbstractMessageSend.DestinationType destinationType) {
			this.brokerName = brokerName;
			this.message = message;
			this.destinationName = destinationName;
			this.destinationType = destinationType;
		}
	}
}
