package com.torlavex.festival.generalservices.dc;

import com.torlavex.festival.generalservices.PublicContextHolder;
import com.torlavex.festival.generalservices.configuration.BrokerName;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.logging.LogContext;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.messaging.BrokerConnectionLostEvent;
import com.torlavex.festival.generalservices.messaging.BrokerConnectionStartedEvent;
import com.torlavex.festival.generalservices.messaging.ManagedMessaging;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.util.DWAShutdownAware;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;

public class DataChangeHandler implements ApplicationListener<ApplicationEvent>, DWAShutdownAware {

	protected final Logger logger = LogManager.getLogger(getClass());

	/**
	 * Static, so every instance shares one handler list; each constructor replaces its contents.
	 */
	private final static List<NotificationHandler> notificationHandlers = new ArrayList<NotificationHandler>();

	private final ManagedMessaging managedMessaging;
	private final DcMessageParser parser;

	/**
	 * Volatile, because shutdown sets it from another thread while the agent loop reads it.
	 */
	private volatile boolean instructedToStop = false;

	private volatile String repositoryId;

	/** The topic to listen to for DCNs. */
	private static final String TOPIC_NAME = "dcn";

	/** the actual queue */
	private BlockingQueue<String> messages = null;

	/** log context for DCN processor requests. */
	private static final LogContext DCN_LOG_CONTEXT = new LogContext("DCN_LOG_CONTEXT", "DCN_LOG_CONTEXT");

	/**
	 * Also bounds how long the agent takes to notice instructedToStop, and how long onMessage
	 * blocks on a full queue.
	 */
	private static final long messageWaitPause = 5; //Value in seconds.

	/**
	 * Start thread which listens or the event queue, once it finds an
	 * Message it loops through the list of handlers and
	 * executes those which have registered. The way this
	 * is designed all handlers will be called and each handler is responsible for
	 * filtering out the unrelated changes.
	 */
	private final Runnable notificationAgent = new Runnable() {

		@Override
		public void run() {
			PublicContextHolder.setLogContext(DCN_LOG_CONTEXT);
			LogSystem.info(DataChangeHandler.class, "Starting to wait on queue...");

			boolean disableErrorDcnPersistance = ConfigurationImpl.getInstance().getBooleanProperty(
					ConfigurationDefinition.BooleanProperty.DISABLE_DCN_ERROR_PERSISTANCE);
			DcnErrorFileWriter dcnFileWriter = new DcnErrorFileWriter();

			// Every message goes to every handler, even after one fails; a single failure marks
			// the whole message for the error file.
			while(!instructedToStop) {

				try{
					// Timed poll, so the loop checks the stop flag at least every messageWaitPause
					// seconds.
					String message = messages.poll(messageWaitPause, TimeUnit.SECONDS);
					if(message != null) {
						LogSystem.debug(DataChangeHandler.class, "DCN Message: {0}", message);

						// Parse or handler exceptions are caught below; the message is then
						// dropped without being written to the error file.
						List<BaseDataChange> changes = parser.parse(message);

						boolean hasProcessedAllChanges = true;
						for (NotificationHandler handler : notificationHandlers) {
							LogSystem.trace(DataChangeHandler.class, System.identityHashCode(this) + ":Processing a set of changes with {0}",
									handler.getClass());
							boolean hasCurrentHandlerProcessedAllChanges = handler.performDataChanges(changes);
							hasProcessedAllChanges = !hasCurrentHandlerProcessedAllChanges ? false : hasProcessedAllChanges;
						}

						if(!hasProcessedAllChanges && !disableErrorDcnPersistance){
							//there was an error so write the message to the file system
							try {
								dcnFileWriter.write(message + "\n");
							} catch (IOException e) {
								LogSystem.error(DataChangeHandler.class, "Unable to record processing faluire for DCN <{0}>", message);
							}
						}

					}
				}catch(InterruptedException ie){
					LogSystem.error(DataChangeHandler.class, "Unexpected InterruptedException when listening on Queue");
				}catch(Exception eAllTheRest){
					LogSystem.error(DataChangeHandler.class, "Unexpected Exception when listening on Queue");
				}


			}

			LogSystem.info(DataChangeHandler.class, "Ceased waiting on queue...");

		}

	};


	private final MessageListener messageListener = new MessageListener() {
		@Override
		public void onMessage(Message message) {
			try{
				PublicContextHolder.setLogContext(DCN_LOG_CONTEXT);
				LogSystem.trace(DataChangeHandler.class, "Received a message...");
				if(message instanceof TextMessage) {
					TextMessage t = (TextMessage)message;

					int queueSize = messages.size();
					if (LogSystem.isTraceEnabled(DataChangeHandler.class)) {
						LogSystem.trace(DataChangeHandler.class, "Adding to messages queue (size {0}, text {1}), ",
							queueSize, t.getText());
					}

					// Waits up to messageWaitPause seconds for room. If the queue stays full the
					// text is lost, so sessions are invalidated below, because cached state may
					// now be stale.
					boolean accepted = messages.offer(t.getText(), messageWaitPause, TimeUnit.SECONDS);
					if(!accepted){
						if(LogSystem.isDebugEnabled(DataChangeHandler.class)){
							int failQueueSize = messages.size();
							LogSystem.debug(DataChangeHandler.class, "Unable to add to Bounded Queue. Approx size at start {0}, size at fail {1}, message text {2}", queueSize,failQueueSize, t.getText());
						}

						boolean disableDroppedDcnPersistance = ConfigurationImpl.getInstance().getBooleanProperty(
								ConfigurationDefinition.BooleanProperty.DISABLE_DCN_DROPPED_PERSISTANCE);
						if (!disableDroppedDcnPersistance) {
							// Record the dropped message
							FileLockWriter.getInstance().write(t.getText() + "\n");
						}

						// Invalidate all sessions if the messages queue
						// blocks, as is done when the broker connection is lost.
						UserSession.invalidateAllSessions();
					}
				} else {
					//non text message
					LogSystem.warn(DataChangeHandler.class, "Non-Text Message found in DataChangeHandler onMessage - ignored class: {0}; message:{1}", message.getClass(), message);
				}
			}catch(Exception e){
				LogSystem.error(DataChangeHandler.class, "Unexpected Exception when handling onMessage in DataChangeHandler: {0}", e);
			}
		}
	};

	@Override
	public synchronized void onApplicationEvent(ApplicationEvent applicationEvent) {
		// The queue and repository id are set up for every broker, including the ones skipped
		// next, so messages is not null when a lost event arrives.
		if(applicationEvent instanceof BrokerConnectionStartedEvent){

			setRepositoryId();
			createMessageQueue();

			String brokerName = (String)applicationEvent.getSource();
			// These brokers do not start the agent thread or the topic subscription.
			if(BrokerName.DCSERVICES.name().equals(brokerName) || BrokerName.GENERALSERVICES.name().equals(brokerName)) {
				return;
			}

			try{

				// A daemon thread, so it does not keep the JVM alive. Each qualifying start event
				// starts one more agent thread, and all of them read the same queue.
				Thread t = new Thread(notificationAgent, "DataChangeHandler");
				t.setDaemon(true);
				t.start();

				LogSystem.info(DataChangeHandler.class, "Registered DataChangeHandler with ManagedMessaging");
				managedMessaging.addOnMessageCallback(repositoryId, TOPIC_NAME, messageListener);

			}catch(Exception e){
				e.printStackTrace();
				LogSystem.error(DataChangeHandler.class, "Failure initialising Data Change Handler {0}", e);
			}
		}else if (applicationEvent instanceof BrokerConnectionLostEvent){

			String brokerName = (String)applicationEvent.getSource();
			if(BrokerName.DCSERVICES.name().equals(brokerName) || BrokerName.GENERALSERVICES.name().equals(brokerName)) {
				return;
			}

			/**
			 * If the connection to the broker is gone all of the current messages will be lost, but we still want to expire all current sessions.
			 */
			messages.clear();
			UserSession.invalidateAllSessions();

		}else if(applicationEvent instanceof ContextClosedEvent){
			shutdown();
		}
	}

	/**
	 * Set repositoryId, by looking for the first visible repository.
	 * If no repository exists, we do not set the repositoryId.
	 */
	private void setRepositoryId() {

		// Set only once; later start events keep the first id found. It stays null if every
		// visible repository id starts with "xt-".
		if (repositoryId == null) {
			List<Urn> repositoryUrns = ConfigurationImpl.getInstance().visibleRepositoryUrns();

			for (Urn repositoryUrn : repositoryUrns) {
				//Skip repositories whose id starts with "xt-".
				if (!repositoryUrn.getRepositoryId().startsWith("xt-")) {
					repositoryId = repositoryUrn.getRepositoryId();
					break;
				}
			}

		}
	}

	/**
	 * Create message queue with known max queue size
	 */
	private void createMessageQueue() {
		// Created only once, with its capacity fixed by the configured size; ArrayBlockingQueue
		// throws if that size is below 1.
		if(messages == null){
			Configuration configuration = ConfigurationImpl.getInstance();
			int maxQueueCapacity = configuration.getIntegerProperty(ConfigurationDefinition.IntegerProperty.BROKER_MAX_MESSAGE_QUEUE_SIZE);

			LogSystem.debug(DataChangeHandler.class, "Setting the broker max message queue size to " + maxQueueCapacity);
			messages = new ArrayBlockingQueue<String>(maxQueueCapacity);
		}
	}

	@Override
	public void shutdown() {
		// Only sets the flag; the agent stops after its current poll, within messageWaitPause
		// seconds.
		instructedToStop = true;
	}

	/**
	 * Replaces the shared static handler list, so constructing another instance changes the
	 * handlers seen by all instances.
	 */
	public DataChangeHandler(ManagedMessaging managedMessaging, List<NotificationHandler> notificationHandlerList, DcMessageParser parser){
		this.managedMessaging = managedMessaging;
		DataChangeHandler.notificationHandlers.clear();
		DataChangeHandler.notificationHandlers.addAll(notificationHandlerList);
		this.parser = parser;
	}

	/**
	 * Return a COPY of current notification handlers list.
	 * @return a COPY of current notification handlers list.
	 */
	public static List<NotificationHandler> getNotificationHandlers() {
		return new ArrayList<NotificationHandler>(notificationHandlers);
	}

}
