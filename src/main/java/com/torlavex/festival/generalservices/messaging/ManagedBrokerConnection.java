/*
 * Wraps one JMS connection to a broker, together with the destinations, sessions, producers and
 * consumers built on it, so that all of them can be torn down and rebuilt when the link fails.
 * initialiseBrokerConnection runs establishBrokerConnection, which repeats initialiseBroker and
 * initialise until one attempt succeeds, a non-retryable error escapes, or shutdown is flagged.
 * initialise opens the connection, installs an exception listener, starts delivery and re-creates
 * the consumers recorded by an earlier teardown. When that listener sees a connection-type
 * failure, it calls destroyBrokerConnection and then publishes a BrokerConnectionLostEvent through
 * the Spring context. Producer artifacts are lent from per-destination idle queues and handed back
 * through returnMessageProducerArtifactSet, while consumer artifacts live in
 * destinationConsumerMap until teardown. The connection factory must be set before initialising,
 * and the JMX show and view operations read the same maps and flags.
 */
package com.torlavex.festival.generalservices.messaging;

import com.torlavex.festival.concurrency.FestivalExecutors;
import com.torlavex.festival.generalservices.PublicContextHolder;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.logging.LogContext;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.DWAShutdownAware;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.apache.activemq.ConnectionFailedException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Encapsulates a single Connection to a given broker,
 * retains information about its activities and
 * exposes a publicly accessible monitoring interface
 */
@ManagedResource(objectName = "Festival:type=ManagedBrokerConnection",
        description = "Encapsulates a single Connection to a given broker, retains general information about its activities and exposes a monitoring interface to query it")
public class ManagedBrokerConnection implements ApplicationContextAware, DWAShutdownAware {

    /**
     * Values returned by showConnectionStatus, mapped directly from the started flag.
     */
    public enum ConnectionStatus {

        STARTED, STOPPED
    }
    /**
     * Monitor held during initialisation and during the close phase of destroyBrokerConnection, so
     * the two never interleave on the connection and session fields.
     */
    private final Object busyInitialising = new Object();
    /**
     * Set by the one thread that wins getAndSet in destroyBrokerConnection and reset in its
     * finally block; other threads return at once while it is true.
     */
    private final AtomicBoolean busyDestroying = new AtomicBoolean(false);
    private final String connectionName;
    /**
     * Replaced on every initialise call; createSession and the start and stop operations always
     * use whichever instance is current, and teardown does not null it.
     */
    private Connection connection;
    private ConnectionFactory connectionFactory;
    /**
     * Connection-level session used only by createQueue and createTopic to obtain destination
     * objects; consumers and producers each get a session of their own.
     */
    private Session session;
    private static final int EXCEPTION_HISTORY_MAX_COUNT = 20;
    /**
     * Newest message at index 0, capped at EXCEPTION_HISTORY_MAX_COUNT by the exception listener,
     * and cleared when the connection is destroyed.
     */
    private Vector<String> exceptionHistory = new Vector<String>(EXCEPTION_HISTORY_MAX_COUNT);
    /**
     * Cache of Queue objects by name; teardown does not remove entries, so a name looked up once
     * is served from here after reconnecting.
     */
    private Map<String, Queue> queueMap = new ConcurrentHashMap<String, Queue>();
    /**
     * Same caching for Topic objects, also kept across teardown.
     */
    private Map<String, Topic> topicMap = new ConcurrentHashMap<String, Topic>();
    /**
     * True from a successful initialise until destroyBrokerConnection or a failed consumer rebuild
     * clears it; initialise refuses to run while it is true.
     */
    private final AtomicBoolean initialised = new AtomicBoolean(false);
    /**
     * Tracks whether connection.start succeeded since the last stop or teardown; startConnection
     * refuses to run while it is true.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * One-way flag set by shutdown; it stops initialisation and the retry loop and keeps the
     * exception listener from restoring the thread's log context.
     */
    private final AtomicBoolean isShutdown = new AtomicBoolean(false);
    private ApplicationContext applicationContext;
    private String fullManagementName;
    private static final int DEFAULT_JMS_ACKNOWLEDGE_MODE = Session.AUTO_ACKNOWLEDGE;
    private static final int DEFAULT_JMS_PRODUCER_ACKNOWLEDGE_MODE = Session.AUTO_ACKNOWLEDGE;
    private static final int DEFAULT_JMS_CONSUMER_ACKNOWLEDGE_MODE = Session.AUTO_ACKNOWLEDGE;
    private static final boolean DEFAULT_JMS_TRANSACTIONAL = false;
    private static final boolean DEFAULT_JMS_PRODUCER_TRANSACTIONAL = false;
    private static final boolean DEFAULT_JMS_CONSUMER_TRANSACTIONAL = false;
    private static final int DEFAULT_JMS_PRODUCER_DELIVERY_MODE = DeliveryMode.NON_PERSISTENT;
    /**
     * One consumer thread pool per queue name; teardown only shuts a pool down and leaves it in
     * the map, so resetMessageConsumers can still read its core size.
     */
    private final Map<String, ExecutorService> messageConsumerExecutors = new HashMap<String, ExecutorService>();
    /**
     * Consumer artifacts per destination name; an entry must be registered through
     * createConsumerQueue or createConsumerTopic before the subscriber and receiver factories add
     * to it.
     */
    private final Map<String, ConcurrentLinkedQueue<MessageConsumingJmsArtifacts>> destinationConsumerMap =
            new ConcurrentHashMap<String, ConcurrentLinkedQueue<MessageConsumingJmsArtifacts>>();
    /**
     * Idle producer artifacts per destination; getMessageProducerArtifactSet polls from these
     * queues and returnMessageProducerArtifactSet adds back to them.
     */
    private final Map<String, ConcurrentLinkedQueue<MessageProducingJmsArtifacts>> destinationProducerPoolMap =
            new ConcurrentHashMap<String, ConcurrentLinkedQueue<MessageProducingJmsArtifacts>>();
    /**
     * Filled by clearConnectionBoundJmsArtifacts and read by resetMessageConsumers; its contains
     * check uses the artifact's equals, so one entry stands for each destination and listener
     * pair.
     */
    private final List<MessageConsumingJmsArtifacts> messageConsumersToRecreate = new CopyOnWriteArrayList<MessageConsumingJmsArtifacts>(); // consumers to re-create when the connection is re-initialised
    /**
     * Installed as the thread's log context while the exception listener handles an exception.
     */
    private static final LogContext MANAGED_BROKER_CONNECTION_LOG_CONTEXT =
            new LogContext("MANAGED_BROKER_CONNECTION_LOG_CONTEXT", "MANAGED_BROKER_CONNECTION_LOG_CONTEXT");

    /**
     * connectionName is appended to the shared broker client id to form this connection's JMS
     * client id, and it tags every log line.
     */
    public ManagedBrokerConnection(String connectionName) {
        this.connectionName = connectionName;
    }

    /**
     * Concurrent callers queue on busyInitialising; when the first succeeded, the next caller
     * finds initialised true and only logs. Errors from establishBrokerConnection propagate to the
     * caller.
     */
    public void initialiseBrokerConnection() {
        synchronized (busyInitialising) {
            // Nothing is initialised while a shutdown is in progress.
            if (isShutdown.get()) {
                LogSystem.info(ManagedMessagingImpl.class, "Skipping initialising broker " +
                        "connection <{0}> because DWA is shutting down", connectionName);

            } else if (isInitialised()) {
                LogSystem.info(ManagedMessagingImpl.class, "Broker connection already initialised <{0}>", connectionName);

            } else {
                establishBrokerConnection();
                LogSystem.info(ManagedMessagingImpl.class, "Re-initialised broker connection <{0}>", connectionName);
            }
        }
    }

    /**
     * Only sets the flag and does not close anything; a running retry loop ends before its next
     * attempt, and later initialisation calls are skipped.
     */
    public void shutdown() {
        isShutdown.set(true);
    }

    private void establishBrokerConnection() {

        // If shutdown is flagged, the loop stops quietly and leaves the connection uninitialised,
        // without throwing.
        boolean established = false;
        // Keeps retrying until the broker is initialised or a shutdown is requested:
        while (!established && !isShutdown.get()) {
            try {
                if (LogSystem.isDebugEnabled(this.getClass())) {
                    LogSystem.debug(this.getClass(), "Attempting to establish the broker connection <{0}> ",
                            connectionName);
                }
                initialiseBroker();
                established = true; // Able to connect and initialise the broker, flag that and continue
            } catch (MessagingException e) {
                // Only a failure with reason ERROR_INITIALISING_BROKER is retryable; configuration
                // and other reasons leave the loop at once.
                if (!MessagingException.Reason.ERROR_INITIALISING_BROKER.equals(e.getReason())) {
                    throw e;
                }

                // If this connection is not in retry-mode, re-throw the exception that occurred above:
                if (!ConfigurationImpl.getInstance().getBooleanProperty(ConfigurationDefinition.BooleanProperty.BROKER_CONNECTION_RETRY)) {
                    throw e;
                }
            }
            if (!established) {
                try {

                    // Wait for the configured retry interval before the next attempt:
                    Thread.sleep(1000 * ConfigurationImpl.getInstance().getIntegerProperty(ConfigurationDefinition.IntegerProperty.BROKER_CONNECTION_RETRY_INTERVAL_SECONDS));
                } catch (InterruptedException e) {
                    // An interrupt during the wait ends the retry loop at once, with reason
                    // UNEXPECTED_EXCEPTION.
                    throw new MessagingException(MessagingException.Reason.UNEXPECTED_EXCEPTION, e);
                }
            }
        }
    }

    /**
     * Builds the client id by plain concatenation, e.g. broker id "node1-" and connection name
     * "orders" give "node1-orders". A MessagingException caused by a JMSException is rewrapped as
     * ERROR_INITIALISING_BROKER, the reason the retry loop accepts; other MessagingExceptions pass
     * through, and any other exception becomes CONFIGURATION_ERROR.
     */
    private void initialiseBroker() {
        Exception exception = null;

        // On an invalid client id the broker client id is refreshed, so that a later attempt uses a new one.
        try {
            initialise(ManagedMessagingImpl.getInstance().getBrokerClientId() + connectionName);

        } catch (MessagingException e) {
            if (e.getCause() != null && e.getCause() instanceof InvalidClientIDException) {
                ManagedMessagingImpl.getInstance().refreshBrokerClientId();
            }
            LogSystem.warn(this.getClass(), "Unable to initialise broker connection <{0}> because <{1}>", connectionName, e.getMessage());
            exception = e;
            // initialise reports JMS failures as CONNECTION_INITIALISATION_ERROR; rewrapping the
            // cause here turns them into the reason establishBrokerConnection retries on.
            if (e.getCause() instanceof JMSException) {
                throw new MessagingException(MessagingException.Reason.ERROR_INITIALISING_BROKER, e.getCause(), connectionName);
            } else {
                throw e;
            }
        } catch (Exception e) {
            exception = e;
            throw new MessagingException(MessagingException.Reason.CONFIGURATION_ERROR, e);
        } finally {
            // exception is only set on the failure paths, so a successful initialise never reaches
            // the close below.
            if (null != exception) {
                LogSystem.debug(this.getClass(), "Cannot initialise broker connection <{0}> because: {1}",
                        connectionName, exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage());
                if (null != connection) {
                    try {

                        connection.close();
                    } catch (JMSException je) {
                        // An error on close is tolerated here, since while refreshing the clientId
                        // 'closed socket' exceptions can occur.
                        if (je.getCause() != null && je.getCause() instanceof SocketException) {
                            LogSystem.debug(this.getClass(),
                                    "Unable to close connection <{0}> after initialisation error because <{1}>",
                                    connectionName, je.getMessage());
                        } else {
                            LogSystem.error(
                                    this.getClass(),
                                    "Error shutting down connection after previous initialisation error for connection <{0}> because: {1}",
                                    connectionName, je.getMessage());
                        }
                    }
                }
            }
        }
        LogSystem.debug(this.getClass(),
                "Messaging subsystem successfully initialised for connection <{0}>.", connectionName);
    }

    // Closes the connection and its JMS artifacts, e.g. when the connection failed:
    public void destroyBrokerConnection() {
        // The first checks skip the work when nothing is initialised or a teardown is already
        // running; getAndSet then covers two threads passing those checks together, so only the
        // first one proceeds.
        if (isInitialised() && !isBusyDestroying()) {
            // Allow one thread only to enter this.
            boolean amDestroying = busyDestroying.getAndSet(true);
            if (amDestroying) {
                return;
            }

            try {
                // Waiting on busyInitialising keeps this teardown from running in the middle of an
                // initialisation on another thread.
                synchronized (busyInitialising) {
                    try {
                        // Runs before the session and connection close, so that consumers are
                        // recorded for re-creation and producer pools are emptied while their
                        // artifacts can still be closed.
                        clearConnectionBoundJmsArtifacts();
                    } catch (RuntimeException e) {
                        LogSystem.warn(
                                ManagedBrokerConnection.class,
                                "Unexpected exception occurred in connection <{0}>, shutting down JMS objects: <{1}>",
                                connectionName, e.getMessage());
                    }
                    try {
                        if (null != connection) {
                            try {
                                started.set(false);
                                // The old connection's history is dropped, so viewExceptionHistory
                                // starts empty for the next connection.
                                exceptionHistory.clear();
                                LogSystem.debug(this.getClass(),
                                        "Connection <{0}> and associated state destroyed.", connection);
                                // Failures closing the session or the connection are only logged
                                // at debug level, so one failure neither skips the other close nor
                                // leaves initialised set.
                                if(session != null) {
                                    try {
                                        session.close();
                                    } catch (Exception e) {
                                        LogSystem.debug(ManagedBrokerConnection.class, "Failed to shutdown session in connection <{0}> because: {1}",
                                                connectionName, e.getMessage());
                                    }
                                }
                                if(connection != null) {
                                    try {
                                        connection.close();
                                    } catch (Exception e) {
                                        LogSystem.debug(ManagedBrokerConnection.class, "Failed to shutdown connection <{0}> because: {1}",
                                                connectionName, e.getMessage());
                                    }
                                }
                            } catch (Exception e) {
                                LogSystem.warn(this.getClass(),
                                        "Error shutting down connection <{0}> because: {1} ", connectionName, e);
                            }
                        }
                    } finally {
                        // Cleared even if closing threw, so a later initialiseBrokerConnection
                        // builds a new connection instead of logging that one already exists.
                        initialised.set(false);
                    }
                }
            } finally {
                // Released last so that a later failure on the next connection can be torn down in
                // turn.
                busyDestroying.set(false);
            }
        }
    }

    /**
     * Empties both pools: producers are closed and discarded, while each consumer is first copied
     * into messageConsumersToRecreate and then closed, so that initialise can rebuild it. Queue
     * receivers also have their queue's thread pool shut down. Runtime errors become assertion
     * failures, so with assertions disabled they are ignored and the clean-up goes on.
     */
    private synchronized void clearConnectionBoundJmsArtifacts() {

        // remove destinations as producer, dispose all resources associated:
        try {
            // Removing keys while iterating a ConcurrentHashMap key set is allowed, because the
            // view is weakly consistent. The try encloses the whole loop, so an error here also
            // ends the producer clean-up.
            for (String destinationName : destinationProducerPoolMap.keySet()) {
                if (LogSystem.isTraceEnabled(this.getClass())) {
                    LogSystem.trace(this.getClass(), "Clearing connection bound jms " +
                            "artifact <{0}> in connection <{1}>", destinationName, connectionName);
                }
                ConcurrentLinkedQueue<MessageProducingJmsArtifacts> messageProducerArtifactSetPool = destinationProducerPoolMap.remove(destinationName);
                try {
                    for (MessageProducingJmsArtifacts messageProducerArtifactSet : messageProducerArtifactSetPool) {
                        messageProducerArtifactSet.destroy();
                    }
                } finally {
                    messageProducerArtifactSetPool.clear();
                }
            }
        } catch (RuntimeException e) {
            assert false : new MessagingException(MessagingException.Reason.UNEXPECTED_EXCEPTION, e);
        }

        // remove destinations as consumers, dispose all resources associated:
        for (String destinationName : destinationConsumerMap.keySet()) {
            // Checked because another thread may have removed the entry after the key set was
            // read.
            if (null != destinationConsumerMap.get(destinationName)) {
                ConcurrentLinkedQueue<MessageConsumingJmsArtifacts> messageConsumerArtifactSetPool =
                        destinationConsumerMap.remove(destinationName);
                try {
                    for (MessageConsumingJmsArtifacts consumer : messageConsumerArtifactSetPool) {
                        try {
                            // contains relies on equals by destination and listener, so several
                            // receivers sharing one queue and listener leave a single entry, and
                            // resetMessageConsumers recreates the whole group from it.
                            if (!messageConsumersToRecreate.contains(consumer)) {
                                if (LogSystem.isTraceEnabled(this.getClass())) {
                                    LogSystem.trace(this.getClass(), "Adding jms artifact consumer id <{0}> to the recreation " +
                                            "pool for destinationName <{1}> and connection <{2}>",
                                            consumer, destinationName, connectionName);
                                }
                                messageConsumersToRecreate.add(consumer);
                            }
                            // The artifact stays in the recreation list after its consumer and
                            // session are closed; only its destination, listener and options are
                            // read later.
                            consumer.destroy();
                        } catch (RuntimeException e) {
                            assert false : new MessagingException(MessagingException.Reason.UNEXPECTED_EXCEPTION, e);
                        }
                        // The pool is looked up by destination name, so every receiver of one
                        // queue shuts down the same pool.
                        if (consumer.messageConsumer instanceof QueueReceiver) { // shut down the queue's consumer thread pool
                            try {
                                ExecutorService executorService = messageConsumerExecutors.get(consumer.destinationName);
                                FestivalExecutors.shutdownExecutorService(executorService, 10);
                            } catch (RuntimeException e) {
                                assert false : new MessagingException(MessagingException.Reason.UNEXPECTED_EXCEPTION, e);
                            }
                        }
                    }
                } finally {
                    messageConsumerArtifactSetPool.clear();
                }
            }
        }
    }

    /**
     * Rebuilds each remembered consumer on the current connection: topic subscribers as durable or
     * non-durable according to their options, and queue receivers as a new group sized from the
     * old pool. initialise calls it after delivery has started, so rebuilt consumers receive at
     * once, and any failure here aborts initialise.
     */
    private synchronized void resetMessageConsumers() throws JMSException {

        if (null != messageConsumersToRecreate) {
            for (MessageConsumingJmsArtifacts consumer : messageConsumersToRecreate) {
                if (LogSystem.isTraceEnabled(this.getClass())) {
                    LogSystem.trace(this.getClass(), "Resetting jms artifact message consumer id <{0}> to the recreation " +
                            "pool for destinationName <{1}> and connection <{2}>",
                            consumer, consumer.getDestinationName(), connectionName);
                }
                if (consumer.getMessageConsumer() instanceof TopicSubscriber) {
                    Map<String, Object> subscriberOptions = consumer.artifactOptions;
                    // Non-durable subscribers carry an empty options map, so a missing "durable"
                    // key selects the non-durable path; the null check avoids unboxing a missing
                    // value.
                    if (subscriberOptions != null &&
                            null != subscriberOptions.get("durable") &&
                            (Boolean) subscriberOptions.get("durable")) {
                        // Passes the stored subscriptionName, so the new subscriber uses the same
                        // durable subscription name as the one it replaces.
                        createDurableSubscriber(consumer.getDestinationName(), consumer.getMessageListener(), (String) subscriberOptions.get("subscriptionName"));
                    } else {
                        createSubscriber(consumer.getDestinationName(), consumer.getMessageListener());
                    }
                } else if (consumer.getMessageConsumer() instanceof QueueReceiver) {

                    // Re-registers the queue in destinationConsumerMap, since teardown removed its
                    // entry there.
                    createConsumerQueue(consumer.destinationName);

                    // The previous pool's core size gives the number of receivers to recreate.
                    ExecutorService executorService = messageConsumerExecutors.get(consumer.destinationName);
                    createQueueReceiver(consumer.getDestinationName(), consumer.getMessageListener(),
                            ((ThreadPoolExecutor) executorService).getCorePoolSize());
                }

                // not adding the 'recreated' consumers to the pool, this is done
                // by the 'create consumer' methods anyway
            }

            // NOTE: the 'messageConsumersToRecreate' list is not cleared here.
        }
    }

    /**
     * Creates the empty idle pool for a destination on first use and keeps an existing one. The
     * check and put are not atomic by themselves, but both callers are synchronized on this.
     */
    private void createMessageProducerPoolForDestination(String destinationName) {
        ConcurrentLinkedQueue<MessageProducingJmsArtifacts> threadConfinedMessageSendingArtifactsPool =
                destinationProducerPoolMap.get(destinationName);
        if (null == threadConfinedMessageSendingArtifactsPool) {
            threadConfinedMessageSendingArtifactsPool = new ConcurrentLinkedQueue<MessageProducingJmsArtifacts>();
            destinationProducerPoolMap.put(destinationName, threadConfinedMessageSendingArtifactsPool);
            if (LogSystem.isTraceEnabled(this.getClass())) {
                LogSystem.trace(this.getClass(), "Added destinationName <{0}> for connection <{1}> to the message producer pool",
                        destinationName, connectionName);
            }
        }
    }

    /**
     * Consumer-side counterpart of createMessageProducerPoolForDestination; its callers,
     * createConsumerQueue and createConsumerTopic, are also synchronized on this.
     */
    private void registerDestinationAsConsumable(String destinationName) {
        ConcurrentLinkedQueue<MessageConsumingJmsArtifacts> messageConsumingArtifacts =
                destinationConsumerMap.get(destinationName);

        if (null == messageConsumingArtifacts) {
            messageConsumingArtifacts = new ConcurrentLinkedQueue<MessageConsumingJmsArtifacts>();
            destinationConsumerMap.put(destinationName, messageConsumingArtifacts);
            if (LogSystem.isTraceEnabled(this.getClass())) {
                LogSystem.trace(this.getClass(), "Added destinationName <{0}> for connection <{1}> to the message consumer pool",
                        destinationName, connectionName);
            }
        }
    }

    /**
     * Returns true if any topic subscriber on the named topic is not durable.
     */
    public boolean doesSubscriptionExist(String topicName) {
        // Scans every destination's consumers, not just the entry for topicName; a subscriber
        // counts as non-durable when its options are null or lack "durable" set to TRUE.
        for (String destinationName : destinationConsumerMap.keySet()) {
            for (MessageConsumingJmsArtifacts consumer : destinationConsumerMap.get(destinationName)) {
                if (consumer.getMessageConsumer() instanceof TopicSubscriber) {
                    Map<String, Object> subscriberOptions = consumer.artifactOptions;
                    if (topicName.equals(consumer.getDestinationName()) &&
                            (subscriberOptions == null || !Boolean.TRUE.equals(subscriberOptions.get("durable")))) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Counterpart of doesSubscriptionExist: true only for a TopicSubscriber on topicName whose
     * options hold "durable" TRUE, as createDurableSubscriber stores them.
     */
    public boolean doesDurableSubscriptionExist(String topicName) {
        for (String destinationName : destinationConsumerMap.keySet()) {
            for (MessageConsumingJmsArtifacts consumer : destinationConsumerMap.get(destinationName)) {
                if (consumer.getMessageConsumer() instanceof TopicSubscriber) {
                    Map<String, Object> subscriberOptions = consumer.artifactOptions;
                    if (topicName.equals(consumer.getDestinationName()) &&
                            subscriberOptions != null && Boolean.TRUE.equals(subscriberOptions.get("durable"))) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * True when any QueueReceiver is registered for queueName; createQueueReceiver uses this to
     * refuse a second group, and teardown removes the entries, so a rebuild is allowed afterwards.
     */
    public boolean doesQueueReceiverExist(String queueName) {
        for (String destinationName : destinationConsumerMap.keySet()) {
            for (MessageConsumingJmsArtifacts consumer : destinationConsumerMap.get(destinationName)) {
                if (consumer.getMessageConsumer() instanceof QueueReceiver &&
                        queueName.equals(consumer.getDestinationName())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Opens a fresh connection with the given client id, installs the exception listener, creates
     * the lookup session and starts delivery before flagging the connection initialised, then
     * rebuilds remembered consumers. If that rebuild fails, the flags are rolled back and
     * artifacts cleared, and initialiseBroker closes the connection. Being already initialised
     * throws IllegalStateException, which initialiseBroker reports as CONFIGURATION_ERROR.
     */
    private void initialise(final String clientId) {
        assert clientId != null : "ClientId is null";
        if (isInitialised()) {
            if (LogSystem.isDebugEnabled(this.getClass())) {
                LogSystem.debug(this.getClass(),
                        "The initialisation attempt failed for clientId <{0}> and connection <{1}> because the connection is already initialised",
                        clientId, connectionName);
            }
            throw new IllegalStateException("this connection has already been initialised.");
        }
        try {
            connection = connectionFactory.createConnection();
            // JMS requires the client id to be set right after creation, before the connection is
            // used; a clash raises InvalidClientIDException, which initialiseBroker answers by
            // refreshing the broker client id.
            connection.setClientID(clientId);

            // Called by the JMS provider on its own thread rather than the caller's; the thread's
            // log context is swapped for the handling and then restored.
            connection.setExceptionListener(new ExceptionListener() {

                public void onException(JMSException jmsException) {

                    // Log under this connection's own log context while handling the exception:
                    LogContext currentLogContext = PublicContextHolder.getLogContext();
                    try {
                        PublicContextHolder.setLogContext(MANAGED_BROKER_CONNECTION_LOG_CONTEXT);
                        LogSystem.info(ManagedBrokerConnection.class,
                                "jms exception for connection <" + connectionName + "> is: " + jmsException.getErrorCode());

                        // Keeps the newest 20 messages: with 20 stored, the last and oldest is
                        // removed before the new one goes in at index 0. The lock makes the size
                        // check, removal and insert one step.
                        synchronized (exceptionHistory) {
                            if (exceptionHistory.size() == EXCEPTION_HISTORY_MAX_COUNT) {
                                exceptionHistory.remove(exceptionHistory.size() - 1);
                            }
                            exceptionHistory.add(0, jmsException.getMessage());
                        }

                        // Only connection-type failures trigger teardown; other exceptions are
                        // just recorded in the history.
                        if (isConnectionError(jmsException)) {
                            // prevent this connection from being used again, clean up:
                            if (LogSystem.isDebugEnabled(this.getClass())) {
                                LogSystem.debug(this.getClass(), "Broker connection <{0}> failed because <{1}>",
                                        connectionName, jmsException.getMessage());
                            }
                            // Teardown runs before the event is published; if another thread is
                            // already tearing down, this call returns at once and the event is
                            // still published.
                            destroyBrokerConnection();

                            // announce the lost connection so it can be re-established:
                            applicationContext.publishEvent(new BrokerConnectionLostEvent(connectionName));
                        }

                    } finally {
                        // do not restore the thread local log context during a shutdown
                        if (!isShutdown.get()) {
                            PublicContextHolder.setLogContext(currentLogContext);
                        }
                    }
                }
            });

            // Sessions of this connection use AUTO_ACKNOWLEDGE.
            session = createSession(false, Session.AUTO_ACKNOWLEDGE);

        } catch (JMSException e) {
            // Any JMS failure before delivery starts is reported as
            // CONNECTION_INITIALISATION_ERROR, which initialiseBroker converts for the retry loop.
            throw new MessagingException(MessagingException.Reason.CONNECTION_INITIALISATION_ERROR, e, connectionName);
        }
        // Cleared so that startConnection, which refuses to run while the flag is set, can start
        // the new connection.
        started.set(false);
        startConnection();
        initialised.getAndSet(true);
        LogSystem.debug(ManagedBrokerConnection.class,
                "Initialised broker connection: connection is: " + connection);
        // consumersReset tells the finally block whether the rebuild completed; a
        // MessagingException from a create method also leaves it false, so any failure rolls back.
        boolean consumersReset = false;
        try {
            resetMessageConsumers();
            consumersReset = true;
        } catch (JMSException e) {
            throw new MessagingException(MessagingException.Reason.UNEXPECTED_EXCEPTION, e);
        } finally {
            if (!consumersReset) {
                // The caller closes this connection, so it must not stay flagged as usable.
                clearConnectionBoundJmsArtifacts();
                started.set(false);
                initialised.set(false);
            }
        }
    }

    /**
     * True when the exception is an ActiveMQ ConnectionFailedException or its cause is an
     * IOException, which includes EOFException; a null cause fails every instanceof test, and the
     * order of the checks does not matter.
     */
    public boolean isConnectionError(JMSException jmsException) {
        boolean connectionFailed = false;
        if (jmsException.getCause() instanceof EOFException) {
            connectionFailed = true;
        }
        if (jmsException instanceof ConnectionFailedException) {
            connectionFailed = true;
        }
        // An I/O cause is treated as a failed connection as well
        if (jmsException.getCause() instanceof IOException) {
            connectionFailed = true;
        }

        return connectionFailed;
    }

    /**
     * Creates a non-durable subscriber on its own session and records it with an empty options
     * map, which later readers treat as non-durable. The listener is attached by the
     * MessageConsumingJmsArtifacts constructor, and the cast needs the provider's session to
     * implement TopicSession.
     */
    synchronized TopicSubscriber createSubscriber(String topicName, MessageListener messageListener) {
        try {
            if (LogSystem.isTraceEnabled(this.getClass())) {
                LogSystem.trace(this.getClass(), "About to create non-durable subscriber topic <{0}> for connection <{1}>",
                        topicName, connectionName);
            }
            // Also registers the topic in destinationConsumerMap, which the assertion below
            // checks.
            Topic topic = createConsumerTopic(topicName);
            Session session = createSession(false, Session.AUTO_ACKNOWLEDGE);
            TopicSubscriber topicSubscriber = ((TopicSession) session).createSubscriber(topic);

            // The subscriber is registered together with the session it was created on.

            assert destinationConsumerMap.get(topicName) != null : "The given topic " + topicName + " has not been properly integrated into ManagedBrokerConnection";
            destinationConsumerMap.get(topicName).add(new MessageConsumingJmsArtifacts(topicName, session, messageListener,
                    topicSubscriber, new HashMap<String, Object>()));
            LogSystem.debug(ManagedBrokerConnection.class,
                    "Created subscription to <{0}> in connection <{1}>", topicName, connectionName);
            return topicSubscriber;
        } catch (JMSException e) {
            throw new MessagingException(MessagingException.Reason.ERROR_CREATING_SUBSCRIBER, e, topicName);
        }
    }

    /**
     * Durable variant: it stores "durable" true and the subscription name in the options, so that
     * resetMessageConsumers and doesDurableSubscriptionExist can recognise it. The listener is set
     * here and again by the MessageConsumingJmsArtifacts constructor.
     */
    synchronized TopicSubscriber createDurableSubscriber(String topicName, MessageListener messageListener,
                                                         String subscriptionName) {
        try {
            if (LogSystem.isTraceEnabled(this.getClass())) {
                LogSystem.trace(this.getClass(), "About to create durable subscriber topic <{0}> for connection <{1}>",
                        topicName, connectionName);
            }
            Topic topic = createConsumerTopic(topicName);
            Session session = createSession(false, Session.AUTO_ACKNOWLEDGE);
            TopicSubscriber topicSubscriber = session.createDurableSubscriber(topic, subscriptionName);
            topicSubscriber.setMessageListener(messageListener);

            // The subscriber is registered together with the session it was created on.

            assert destinationConsumerMap.get(topicName) != null : "The given topic " + topicName + " has not been properly integrated into ManagedBrokerConnection";
            Map<String, Object> durableSubscriberOptions = new HashMap<String, Object>();
            durableSubscriberOptions.put("durable", true);
            durableSubscriberOptions.put("subscriptionName", subscriptionName);
            destinationConsumerMap.get(topicName).add(new MessageConsumingJmsArtifacts(topicName, session, messageListener,
                    topicSubscriber, durableSubscriberOptions));
            LogSystem.debug(ManagedBrokerConnection.class,
                    "Created durable subscription to for <{0}> in connection <{1}>", topicName, connectionName);
            return topicSubscriber;
        } catch (JMSException e) {
            throw new MessagingException(MessagingException.Reason.ERROR_CREATING_SUBSCRIBER, e, topicName);
        }
    }

    /**
     * Creates numberOfConsumers competing receivers on one queue, each on its own session, built
     * one at a time on the queue's consumer pool; each Future is awaited before the next task is
     * submitted. For example, 3 returns three receivers and adds three artifacts to the queue's
     * entry. The tasks do not take this monitor, so holding it while waiting does not block them.
     */
    synchronized List<QueueReceiver> createQueueReceiver(final String queueName, final MessageListener messageListener,
                                                         int numberOfConsumers) {
        if (LogSystem.isTraceEnabled(this.getClass())) {
            LogSystem.trace(this.getClass(), "About to create queue receiver <{0}> for connection <{1}>",
                    queueName, connectionName);
        }
        assert queueName != null : "Cannot create a Consumer for a null queueName";
        if (doesQueueReceiverExist(queueName)) {
            throw new MessagingException(MessagingException.Reason.CONSUMER_ALREADY_EXISTS, null, queueName);
        }
        ExecutorService competingConsumersExecutorService = messageConsumerExecutors.get(queueName);
        // A pool is made only when the queue has none; an existing, running pool is reused
        // whatever numberOfConsumers is.
        if (null == competingConsumersExecutorService) {
            competingConsumersExecutorService = FestivalExecutors.newMessageConsumersThreadPool(numberOfConsumers, "MessagingConsumers " + queueName);
            messageConsumerExecutors.put(queueName, competingConsumersExecutorService);
        }
        // A pool shut down by clearConnectionBoundJmsArtifacts is replaced here once it has
        // terminated, using the requested size.
        if (competingConsumersExecutorService.isTerminated()) {
            LogSystem.info(ManagedBrokerConnection.class,
                    "Creating a new message consumer thread pool while processing queue name <{0}> after the previous pool was terminated.",
                    queueName + "@" + connectionName);
            competingConsumersExecutorService = FestivalExecutors.newMessageConsumersThreadPool(numberOfConsumers, "MessagingConsumers " + queueName);
            messageConsumerExecutors.put(queueName, competingConsumersExecutorService);
        }

        final Queue queue = createConsumerQueue(queueName);
        assert destinationConsumerMap.get(queueName) != null : "The given queue " + queueName + " has not been properly integrated into ManagedBrokerConnection";
        List<QueueReceiver> queueReceivers = new ArrayList<QueueReceiver>();
        for (int i = 0; i < numberOfConsumers; i++) {
            Future<QueueReceiver> queueReceiver = competingConsumersExecutorService.submit(new Callable<QueueReceiver>() {

                public QueueReceiver call() {
                    try {
                        QueueSession session = (QueueSession) createSession(false, Session.AUTO_ACKNOWLEDGE);
                        QueueReceiver queueReceiver = session.createReceiver(queue);

                        // The receiver is registered together with the session it was created on.
                        destinationConsumerMap.get(queueName).add(new MessageConsumingJmsArtifacts(queueName, session, messageListener, queueReceiver,
                                new HashMap<String, Object>()));
                        LogSystem.debug(ManagedBrokerConnection.class,
                                "Created message consumer for: {0}", queueName + "@" + connectionName);

                        return queueReceiver;
                    } catch (JMSException e) {
                        throw new MessagingException(MessagingException.Reason.ERROR_CREATING_CONSUMER, e, queueName);
                    }
                }
            });
            try {
                // get blocks until the task finishes; a MessagingException thrown inside the task
                // arrives wrapped in ExecutionException and is rewrapped again. Receivers created
                // before a failure stay registered.
                queueReceivers.add(queueReceiver.get());
            } catch (InterruptedException e) {
                throw new MessagingException(MessagingException.Reason.ERROR_CREATING_CONSUMER, e, queueName);
            } catch (ExecutionException e) {
                throw new MessagingException(MessagingException.Reason.ERROR_CREATING_CONSUMER, e, queueName);
            } 
        }

        return queueReceivers;
    }

    /**
     * Looks up the queue and makes sure an idle producer pool exists for it;
     * getMessageProducerArtifactSet relies on that pool being present.
     */
    synchronized Queue createProducerQueue(String queueName) {
        if (LogSystem.isTraceEnabled(this.getClass())) {
            LogSystem.trace(this.getClass(), "About to use Producer queue <{0}> for connection <{1}>",
                    queueName, connectionName);
        }
        Queue queue = createQueue(queueName);
        createMessageProducerPoolForDestination(queueName);
        return queue;
    }

    /**
     * Consumer-side counterpart: looks up the queue and registers it in destinationConsumerMap,
     * which the receiver creation code asserts.
     */
    synchronized Queue createConsumerQueue(String queueName) {
        if (LogSystem.isTraceEnabled(this.getClass())) {
            LogSystem.trace(this.getClass(), "About to use Consumer queue <{0}> for connection <{1}>",
                    queueName, connectionName);
        }
        Queue queue = createQueue(queueName);
        registerDestinationAsConsumable(queueName);
        return queue;
    }

    /**
     * Topic variant of createProducerQueue, used by getTopicPublisherArtifactSet.
     */
    synchronized Topic createProducerTopic(String topicName) {
        if (LogSystem.isTraceEnabled(this.getClass())) {
            LogSystem.trace(this.getClass(), "About to use Producer topic <{0}> for connection <{1}>",
                    topicName, connectionName);
        }
        Topic topic = createTopic(topicName);
        createMessageProducerPoolForDestination(topicName);
        return topic;
    }

    /**
     * Topic variant of createConsumerQueue, used by both subscriber factories.
     */
    synchronized Topic createConsumerTopic(String topicName) {
        if (LogSystem.isTraceEnabled(this.getClass())) {
            LogSystem.trace(this.getClass(), "About to use Consumer topic <{0}> for connection <{1}>",
                    topicName, connectionName);
        }
        Topic topic = createTopic(topicName);
        registerDestinationAsConsumable(topicName);
        return topic;

    }

    /**
     * Returns the cached Queue or creates one on the connection-level session, so it needs a
     * connection from initialise. Its callers hold this monitor already, so the nested
     * synchronized block re-enters the same lock.
     */
    private Queue createQueue(String queueName) {
        assert queueName != null : "Cannot create a Queue with a null queueName";
        Queue queue = queueMap.get(queueName);
        if (null == queue) {
            synchronized (this) {
                try {
                    queue = session.createQueue(queueName);
                    queueMap.put(queueName, queue);
                    LogSystem.debug(ManagedBrokerConnection.class,
                            "Created queue <{0}> in connection <{1}>", queueName, connectionName);
                } catch (JMSException e) {
                    throw new MessagingException(MessagingException.Reason.ERROR_OBTAINING_DESTINATION, e, queueName, "QUEUE");
                }
            }
        }
        return queue;
    }

    /**
     * Topic counterpart of createQueue, cached in topicMap.
     */
    private Topic createTopic(String topicName) {
        assert topicName != null : "Cannot create a Topic with a null topicName";
        Topic topic = topicMap.get(topicName);
        if (null == topic) {
            synchronized (this) {
                try {
                    topic = session.createTopic(topicName);
                    topicMap.put(topicName, topic);
                    LogSystem.debug(ManagedBrokerConnection.class,
                            "Created topic <{0}> in connection <{1}>", topicName, connectionName);
                } catch (JMSException e) {
                    throw new MessagingException(MessagingException.Reason.ERROR_OBTAINING_DESTINATION, e, topicName, "TOPIC");
                }
            }
        }
        return topic;
    }

    /**
     * Opens a new session on the current connection; every consumer, every producer and the lookup
     * session come from here. Before the first initialise, connection is still null.
     */
    public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
        Session session = connection.createSession(transacted, acknowledgeMode);
        return session;
    }

    /**
     * Returns the connection created last, which may already be closed after a teardown.
     */
    Connection getConnection() {
        return connection;
    }

    /**
     * Read by every initialise attempt, so it must be set before the first one.
     */
    void setConnectionFactory(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    /**
     * Spring calls this for ApplicationContextAware; the exception listener publishes the
     * lost-connection event through this context.
     */
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    void setFullManagementName(String fullManagementName) {
        this.fullManagementName = fullManagementName;
    }

    /**
     * Reports only the started flag, so STOPPED covers both a manual stopConnection and a
     * torn-down connection.
     */
    @ManagedOperation(description = "Show the managed connection's status: Started/Stopped")
    public synchronized ConnectionStatus showConnectionStatus() {
        return started.get() ? ConnectionStatus.STARTED : ConnectionStatus.STOPPED;
    }

    @ManagedOperation(description = "Show queues created on this connection.")
    public synchronized Set<String> showQueueNames() {
        // The view is read-only but live over the concurrent map, and its entries stay after
        // teardown.
        return Collections.unmodifiableSet(queueMap.keySet());
    }

    @ManagedOperation(description = "Show topics created on this connection.")
    public synchronized Set<String> showTopicNames() {
        return Collections.unmodifiableSet(topicMap.keySet());
    }

    @ManagedOperation(description = "View recent log of exceptions on this connection.")
    public synchronized String viewExceptionHistory() {
        // Joins the messages newest first with no separator: "a" stored before "b" gives "ba".
        StringBuffer stringBuffer = new StringBuffer();
        for (String line : exceptionHistory) {
            stringBuffer.append(line);
        }
        return stringBuffer.toString();
    }

    @ManagedOperation(description = "Stops the delivery of messsages to consumers created on this connection.")
    public synchronized void stopConnection() {
        try {
            connection.stop();
            started.set(false);
        } catch (JMSException e) {
            throw new MessagingException(MessagingException.Reason.UNEXPECTED_MESSAGING_EXCEPTION, e);
        }
    }

    @ManagedOperation(description = "Starts the delivery of messsages to consumers created on this connection.")
    public synchronized void startConnection() {
        if (started.get()) {
            throw new IllegalStateException("connection has already been started");
        }
        try {
            connection.start();
            started.set(true);
        } catch (JMSException e) {
            throw new MessagingException(MessagingException.Reason.UNEXPECTED_MESSAGING_EXCEPTION, e);
        }
    }

    /**
     * Puts a borrowed producer artifact back into its destination's idle pool; if teardown removed
     * that pool, get returns null and the resulting exception makes it close the artifact instead.
     */
    public void returnMessageProducerArtifactSet(MessageProducingJmsArtifacts messageProducerArtifactSet) {
        try {
            destinationProducerPoolMap.get(messageProducerArtifactSet.getDestinationName()).
                    add(messageProducerArtifactSet);
        } catch (Exception e) {
            messageProducerArtifactSet.destroy();
        }
    }

    /**
     * Borrow path: makes sure the queue and its pool exist, then reuses an idle artifact or builds
     * a new one; the caller must hand it back through returnMessageProducerArtifactSet for it to
     * be pooled.
     */
    public MessageProducingJmsArtifacts getQueueSenderArtifactSet(String queueName) {
        Destination destination = createProducerQueue(queueName);
        return getMessageProducerArtifactSet(queueName, destination);
    }

    /**
     * Topic version of the borrow path, through createProducerTopic.
     */
    public MessageProducingJmsArtifacts getTopicPublisherArtifactSet(String topicName) {
        Destination destination = createProducerTopic(topicName);
        return getMessageProducerArtifactSet(topicName, destination);
    }

    /**
     * Polls an idle artifact first; on an empty pool, a new session and non-persistent producer
     * are made for this caller alone. New artifacts enter the pool only when they are returned.
     */
    private MessageProducingJmsArtifacts getMessageProducerArtifactSet(String destinationName, Destination destination) {
        MessageProducingJmsArtifacts sessionProducerPair = destinationProducerPoolMap.
                get(destinationName).poll();
        if (null == sessionProducerPair) {
            try {
                Session producerSession = createSession(false, Session.AUTO_ACKNOWLEDGE);
                MessageProducer messageProducer = producerSession.createProducer(destination);
                messageProducer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
                sessionProducerPair = new MessageProducingJmsArtifacts(
                        destinationName, producerSession, messageProducer);
            } catch (JMSException e) {
                throw new MessagingException(e);
            }
        }
        return sessionProducerPair;
    }

    private boolean isBusyDestroying() {
        return busyDestroying.get();
    }

    private boolean isInitialised() {
        return initialised.get();
    }

    /**
     * Pairs a destination name with the session that owns one producer or consumer; destroy closes
     * both.
     */
    static abstract class JmsArtifactSet {
        protected final String destinationName;
        protected final Session session;

        public JmsArtifactSet(String destinationName, Session session) {
            this.destinationName = destinationName;
            this.session = session;
        }

        public String getDestinationName() {
            return destinationName;
        }

        public Session getSession() {
            return session;
        }

        public abstract void destroy();
    }

    /**
     * A producer and its session, lent to one caller at a time through the destination's idle
     * pool.
     */
    public static class MessageProducingJmsArtifacts extends JmsArtifactSet {
        private final MessageProducer messageProducer;

        public MessageProducingJmsArtifacts(String destinationName, Session session, MessageProducer messageProducer) {
            super(destinationName, session);
            this.messageProducer = messageProducer;
        }

        public MessageProducer getMessageProducer() {
            return messageProducer;
        }

        /**
         * Closes the producer before its session; with assertions disabled each close failure is
         * ignored and the next step still runs.
         */
        public void destroy() {
            try {
                getMessageProducer().close();
            } catch (JMSException e) {
                assert false : new MessagingException(MessagingException.Reason.UNEXPECTED_EXCEPTION, e);
            }
            try {
                session.close();
            } catch (JMSException e) {
                assert false : new MessagingException(MessagingException.Reason.UNEXPECTED_EXCEPTION, e);
            }
        }
    }

    /**
     * A consumer with its session, listener and options; the constructor wires the listener into
     * the consumer, so creating the artifact is what starts delivery to that listener.
     */
    public static class MessageConsumingJmsArtifacts extends JmsArtifactSet {
        private final MessageConsumer messageConsumer;
        private final MessageListener messageListener;
        /**
         * Holds "durable" and "subscriptionName" for durable subscribers and is empty for other
         * consumers.
         */
        private final Map<String, Object> artifactOptions;

        public MessageConsumingJmsArtifacts(String destinationName, Session session, MessageListener messageListener,
                                            MessageConsumer messageConsumer, Map<String, Object> artifactOptions) {
            super(destinationName, session);
            this.messageConsumer = messageConsumer;
            this.messageListener = messageListener;
            this.artifactOptions = artifactOptions;
            try {
                messageConsumer.setMessageListener(messageListener);
            } catch (JMSException e) {
                throw new MessagingException(MessagingException.Reason.UNEXPECTED_EXCEPTION, e);
            }
        }

        public MessageConsumer getMessageConsumer() {
            return messageConsumer;
        }

        public MessageListener getMessageListener() {
            return messageListener;
        }

        /**
         * Identity is the destination name plus the listener; consumer, session and options are
         * ignored, so receivers sharing one queue and listener compare equal.
         */
        public boolean equals(Object object) {
            if (object != null && object instanceof MessageConsumingJmsArtifacts) {
                MessageConsumingJmsArtifacts messageConsumingJmsArtifacts =
                        (MessageConsumingJmsArtifacts) object;
                return messageConsumingJmsArtifacts.destinationName.equals(destinationName) &&
                        messageConsumingJmsArtifacts.messageListener.equals(messageListener);
            } else {
                return false;
            }
        }

        /**
         * Built from the same two fields as equals, so equal artifacts hash alike in the
         * recreation list.
         */
        public int hashCode() {
            return destinationName.hashCode() + messageListener.hashCode();
        }

        /**
         * Same close order and failure handling as the producer variant: consumer first, then its
         * session.
         */
        public void destroy() {
            try {
                getMessageConsumer().close();
            } catch (JMSException e) {
                assert false : new MessagingException(MessagingException.Reason.UNEXPECTED_EXCEPTION, e);
            }
            try {
                session.close();
            } catch (JMSException e) {
                assert false : new MessagingException(MessagingException.Reason.UNEXPECTED_EXCEPTION, e);
            }
        }
    }
}
