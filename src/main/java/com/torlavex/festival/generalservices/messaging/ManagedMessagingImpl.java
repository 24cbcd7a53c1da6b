/*
 * Routes JMS sends and request/response exchanges to per-broker connections, choosing the broker
 * from a repository id. On a PreConfigurationEvent it registers itself as an MBean, records the
 * singleton and rebuilds every configured broker connection under the write lock. Each broker is
 * then initialised and configured through BrokerConnectionManager, which fills the
 * repository-to-broker map and the reply-queue consumers. Asynchronous sends submit a
 * SendAndReceiveWorker to a pool; the worker registers a transaction with the broker's
 * DestinationMultiplexor, sends the message and waits there for the reply. JMS connection failures
 * publish BrokerConnectionLostEvent, and onApplicationEvent answers it by re-initialising that
 * broker.
 */
package com.torlavex.festival.generalservices.messaging;

import com.torlavex.festival.concurrency.FestivalExecutors;
import com.torlavex.festival.concurrency.ReadWriteLockManager;
import com.torlavex.festival.generalservices.PublicContextHolder;
import com.torlavex.festival.generalservices.configuration.BrokerConfigurationEvent;
import com.torlavex.festival.generalservices.configuration.BrokerName;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.configuration.PreConfigurationEvent;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.io.TypedOutputStream;
import com.torlavex.festival.generalservices.logging.LogContext;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.management.JmxUtils;
import com.torlavex.festival.generalservices.util.DWAShutdownAware;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.context.SecurityContext;
import org.springframework.security.context.SecurityContextHolder;

/**
 * This class is the sole point of entry to the messaging sub-system
 * all communication via the broker is dispatched via this singleton
 * <p/>
 * This class implements a broker agnostic pattern when interfacing
 * with any broker configuration i.e. DestinationMultiplexor must be a broker agnostic
 * construction, representative of any JMS compliant broker
 */
@ManagedResource(objectName = "Festival:name=ManagedMessaging", description = "ManagedMessaging")
public class ManagedMessagingImpl implements ApplicationContextAware, ApplicationListener<ApplicationEvent>, ManagedMessaging,
    ReadWriteLockManager.ReadWriteLockManageable, DWAShutdownAware {
    /**
     * Inner helper that initialises or shuts down broker connections; it reads and writes the
     * connection map of this instance.
     */
    private final BrokerConnectionManager brokerConnectionManager;
    /**
     * Holds one multiplexor per broker name, created lazily in configureBroker. Nothing in this
     * class removes entries, so after a reload or reconnect the existing multiplexor is reused and
     * the repository setup block in configureBroker is skipped.
     */
    private final Map<String, DestinationMultiplexor> brokerNameMapToDestinationMultiplexor = new ConcurrentHashMap<String, DestinationMultiplexor>();
    /**
     * Static and set by Spring through setApplicationContext; it is used to publish broker events,
     * and getInstance asserts it is non-null.
     */
    private static ApplicationContext applicationContext;
    /**
     * Every managed send targets this queue, and the node-unique reply and lost-message queue
     * names are built from it.
     */
    private static final String INTEROP_REQUEST_QUEUE_NAME = "TLOGIC.REQUEST";
    private static final String nodeUniqueLostMessageQueueNameTemplate = "lost-{0}@{1}";
    private static final String nodeUniqueReplyQueueNameTemplate = "reply-{0}@{1}";
    /**
     * Keyed by broker name and filled in initialise from the resource factory; looking up a name
     * that is not here trips the assertion in getManagedBrokerConnectionForBroker.
     */
    private final Map<String, ManagedBrokerConnection> managedBrokerConnections = new ConcurrentHashMap<String, ManagedBrokerConnection>();
    /**
     * Cached, context-aware pool that runs SendAndReceiveWorker tasks; shutdown stops it after the
     * broker connections close.
     */
    private ExecutorService executorPool;
    /**
     * Stays null until a PreConfigurationEvent stores whatever JmxUtils returns for the
     * ManagedMessaging interface; the queue-name builders read the client id through it.
     */
    private static ManagedMessaging instance = null;
    private ReadWriteLockManager readWriteLockManager = new ReadWriteLockManager();
    /**
     * Filled only by configureBroker; every send and consumer method resolves its broker here, so
     * an unmapped repository id yields a null broker name.
     */
    private Map<String, String> repositoryIdToBrokerNameMap = new ConcurrentHashMap<String, String>();
    /**
     * Random per-instance id that makes the reply and lost-message queue names unique to this
     * node.
     */
    private String brokerClientId = "dwa-id-" + UUID.randomUUID().toString();
    private ManagedMessagingResourceFactory managedMessagingResourceFactory;

    /**
     * Creates the worker pool and the connection manager; no broker is touched until initialise
     * runs.
     */
    protected ManagedMessagingImpl(ManagedMessagingResourceFactory managedMessagingResourceFactory) {
        this.managedMessagingResourceFactory = managedMessagingResourceFactory;
        this.executorPool = FestivalExecutors.newCachedContextAwareThreadPool("SendAndReceiveWorker");
        brokerConnectionManager = new BrokerConnectionManager();
    }

    /**
     * The assert raises AssertionError, not the IllegalStateException built as its message, and
     * only when assertions are enabled; otherwise this returns null before the first
     * PreConfigurationEvent.
     */
    public static ManagedMessaging getInstance() {
        assert applicationContext != null : new IllegalStateException(ConfigurationImpl.class + " must be loaded by Spring");
        return instance;
    }

    /**
     * Rebuilds every broker connection through initialise; unlike the startup path, it does not
     * publish a BrokerConfigurationEvent.
     */
    @ManagedOperation(description = "Reload the messaging subsystem.")
    @SuppressWarnings("unused")
    public synchronized void reloadMessagingSubsystem() {
        // close existing broker connections
        initialise();
        LogSystem.debug(getClass(), "successfully reloaded the messaging subsystem.");
    }

    /**
     * Runs under the write lock so no other write-locked initialise or reconnect runs alongside
     * it; a MessagingException passes through unchanged, and any other Throwable is wrapped.
     */
    public synchronized void shutdown() {
        try {
            class ShutdownBrokersCommand implements ReadWriteLockManager.WriteLockOperation<Boolean> {

                public Boolean doOperation() {
                    // Each connection is shut down and then destroyed, but its entry stays in the
                    // map.
                    for (String brokerName : managedBrokerConnections.keySet()) {
                        ManagedBrokerConnection managedBrokerConnection = managedBrokerConnections.get(brokerName);
                        managedBrokerConnection.shutdown();
                        managedBrokerConnection.destroyBrokerConnection();
                    }
                    // The pool is stopped only after every connection has been closed, still
                    // inside the write lock.
                    FestivalExecutors.shutdownExecutorService(executorPool, 10);
                    return true;
                }
            }

            getReadWriteLockManager().doOperationUnderWriteLock(new ShutdownBrokersCommand());
        } catch (MessagingException me) {
            throw me;
        } catch (Throwable t) {
            throw new MessagingException(t);
        }
    }

    @SuppressWarnings({"unused"})
    private void destroyInstance() {
        applicationContext = null;
        instance = null;
    }

    /**
     * The three checks are independent ifs, so one event type cannot trigger another's branch.
     */
    public void onApplicationEvent(ApplicationEvent applicationEvent) {
        if (applicationEvent instanceof BrokerConnectionLostEvent) {
            // The source of this event is the broker name string, as published by
            // internalSendToDestination.
            String brokerName = (String) applicationEvent.getSource();
            LogSystem.warn(getClass(), "The connection to broker <{0}> has been lost.  Attempting to reconnect...", brokerName);
            brokerConnectionManager.onBrokerInitialiseMessage(brokerName);
        }

        if (applicationEvent instanceof PreConfigurationEvent) {
            // The MBean object name is read from this class's own @ManagedResource annotation.
            ManagedResource managedResource = this.getClass().getAnnotation(ManagedResource.class);
            JmxUtils.createMBean(this, managedResource.objectName());
            instance = (ManagedMessaging) JmxUtils.getBeanForClass(ManagedMessaging.class);
            // This must follow the instance assignment: configureBroker builds queue names through
            // getInstance().getBrokerClientId(), which would fail on a null instance.
            initialise();

            // announce that the brokers have been initialised
            applicationContext.publishEvent(new BrokerConfigurationEvent("broker initialisation complete"));
        }
        // Only shuts down the connections; they are neither destroyed nor removed, and the worker
        // pool is left running.
        if (applicationEvent instanceof ContextClosedEvent) {
            brokerConnectionManager.onBrokerDestroyMessage();
        }
    }

    /**
     * Tears down and recreates all broker connections under the write lock; a MessagingException
     * propagates as-is and any other Throwable is wrapped.
     */
    private void initialise() {
        try {
            class InitialiseBrokersCommand implements ReadWriteLockManager.WriteLockOperation<Boolean> {

                public Boolean doOperation() {
                    //clear out any existing broker connections
                    Iterator<Map.Entry<String, ManagedBrokerConnection>> entries = managedBrokerConnections.entrySet().iterator();
                    // ConcurrentHashMap's entry-set iterator supports remove, so the map is empty
                    // when the loop ends and every broker gets a fresh connection below.
                    while (entries.hasNext()) {
                        Map.Entry<String, ManagedBrokerConnection> entry = entries.next();
                        ManagedBrokerConnection brokerConnection = entry.getValue();
                        brokerConnection.destroyBrokerConnection();
                        entries.remove();
                    }


                    // Brokers are set up in list order. Because onBrokerInitialiseMessage wraps
                    // any failure in MessagingException, the first failing broker stops the loop
                    // and the brokers after it stay uninitialised.
                    List<String> brokerNames = ConfigurationImpl.getInstance().getAllBrokerNames();

                    for (String brokerName : brokerNames) {
                        ManagedBrokerConnection brokerConnection = managedBrokerConnections.get(brokerName);

                        // Matters only for a name repeated in the list: its second occurrence
                        // reuses the connection made by the first and is only re-initialised.
                        if (null == managedBrokerConnections.get(brokerName)) {
                            brokerConnection = managedMessagingResourceFactory.getManagedBrokerConnection(brokerName);
                            managedBrokerConnections.put(brokerName, brokerConnection);
                        }

                        brokerConnectionManager.onBrokerInitialiseMessage(brokerName);
                    }
                    return true;
                }
            }
            this.getReadWriteLockManager().doOperationUnderWriteLock(new InitialiseBrokersCommand());
        }
        catch (MessagingException me) {
            throw me;
        }
        catch (Throwable t) {
            throw new MessagingException(t);
        }
    }

    /**
     * Sets up reply handling for a broker: it creates its multiplexor, maps each configured
     * repository id to the broker and adds the shared reply-queue consumer.
     */
    private void configureBroker(String brokerNameStr) {
        BrokerName brokerName = new BrokerName(brokerNameStr);

        // Static well-known brokers get no multiplexor and no repository mapping, so no repository
        // id resolves to them through this method.
        if (!brokerName.isStaticWellKnown()) {
            // Connect to queues corresponding to repositories
            DestinationMultiplexor destinationMultiplexor = brokerNameMapToDestinationMultiplexor.get(brokerNameStr);
            // This runs only the first time a broker name is seen; later calls for that name do
            // nothing.
            if (null == destinationMultiplexor) {
                destinationMultiplexor = managedMessagingResourceFactory.getDestinationMultiplexor();
                brokerNameMapToDestinationMultiplexor.put(brokerNameStr, destinationMultiplexor);

                // For each repository associate with this broker
                // get all repository ids and add consumers to replyToQueueNames for each
                List<Map<String, String>> repositories = ConfigurationImpl.getInstance().getRepositoryDetailsForEndpointName(brokerNameStr);
                // The reply and lost-message names are derived from the interop queue and not the
                // repository. With two repositories A and B on one broker, both ids are mapped,
                // but only A's pass creates the consumer; B finds the receiver already there.
                for (Map<String, String> repositoryDetails : repositories) {
                    String repositoryUrnStr = repositoryDetails.get("repositoryUrn");
                    Urn urn = new TorlavexUrn(repositoryUrnStr);
                    // queue name is node unique for all repository types
                    String replyToQueueName = getReplyToQueueNameFor(INTEROP_REQUEST_QUEUE_NAME);
                    String lostMessageQueueName = getLostMessageQueueNameFor(INTEROP_REQUEST_QUEUE_NAME);

                    MessageListener messageListener = brokerNameMapToDestinationMultiplexor.get(brokerNameStr).getMessageListener(
                        replyToQueueName, lostMessageQueueName);
                    // The mapping must be stored before addQueueConsumer, which resolves the
                    // broker from this map by repository id.
                    repositoryIdToBrokerNameMap.put(urn.getRepositoryId(), brokerNameStr);
                    // This check keeps addQueueConsumer from throwing CONSUMER_ALREADY_EXISTS for
                    // the second and later repositories.
                    if (!getManagedBrokerConnectionForBroker(brokerNameStr).doesQueueReceiverExist(replyToQueueName)) {
                        this.addQueueConsumer(urn.getRepositoryId(), replyToQueueName, messageListener,
                            ConfigurationImpl.getInstance().getIntegerProperty(
                                ConfigurationDefinition.IntegerProperty.MANAGED_MESSAGING_RESPONSE_CONSUMER_POOL_SIZE));
                    }
                }
            }
        }
    }

    /**
     * Non-durable subscription by delegation; it fails if this broker already has a subscription
     * to the topic.
     */
    public void addOnMessageCallback(String repositoryId, String destinationName, MessageListener messageListener) {
        addSubscription(repositoryId, destinationName, messageListener);
    }

    /**
     * Resolves the broker through the repository map, rejects a queue that already has a receiver
     * on that broker, then creates numberOfConsumers receivers with the one listener.
     */
    public void addQueueConsumer(String repositoryId, String queueName, MessageListener messageListener, int numberOfConsumers) {
        String mappedToBrokerName = repositoryIdToBrokerNameMap.get(repositoryId);

        ManagedBrokerConnection managedBrokerConnection = getManagedBrokerConnectionForBroker(mappedToBrokerName);
        if (managedBrokerConnection.doesQueueReceiverExist(queueName)) {
            throw new MessagingException(MessagingException.Reason.CONSUMER_ALREADY_EXISTS, null, queueName);
        }

        managedBrokerConnection.createQueueReceiver(queueName, messageListener, numberOfConsumers);
        LogSystem.debug(getClass(), "Added <{0}> consumers for queue <{1}> on broker <{2}>", numberOfConsumers, queueName, mappedToBrokerName);
    }

    /**
     * Same resolve-check-create sequence as addQueueConsumer, but for a non-durable topic
     * subscriber.
     */
    public void addSubscription(String repositoryId, String topicName, MessageListener messageListener) {
        String mappedToBrokerName = repositoryIdToBrokerNameMap.get(repositoryId);
        ManagedBrokerConnection managedBrokerConnection = getManagedBrokerConnectionForBroker(mappedToBrokerName);
        if (managedBrokerConnection.doesSubscriptionExist(topicName)) {
            throw new MessagingException(MessagingException.Reason.SUBSCRIBER_ALREADY_EXISTS, null, topicName);
        }
        managedBrokerConnection.createSubscriber(topicName, messageListener);
        LogSystem.debug(getClass(), "Added durable subscription to queue <{0}> on broker <{1}>", topicName, mappedToBrokerName);
    }

    /**
     * Used for TOPIC reply destinations; the subscription name passed is the string form of a
     * fresh Math.random() value on each call.
     */
    private void addDurableSubscription(String repositoryId, String topicName, MessageListener messageListener) {
        String mappedToBrokerName = repositoryIdToBrokerNameMap.get(repositoryId);
        ManagedBrokerConnection managedBrokerConnection = getManagedBrokerConnectionForBroker(mappedToBrokerName);
        if (managedBrokerConnection.doesDurableSubscriptionExist(topicName)) {
            throw new MessagingException(MessagingException.Reason.DURABLE_SUBSCRIBER_ALREADY_EXISTS, null, topicName);
        }
        managedBrokerConnection.createDurableSubscriber(topicName, messageListener, "" + Math.random());

        LogSystem.debug(getClass(), "Added durable subscription to queue <{0}> on broker <{1}>", topicName, mappedToBrokerName);
    }

    /**
     * Without -ea the assertion is skipped and null is returned, so callers fail on first use of
     * the connection instead.
     */
    private ManagedBrokerConnection getManagedBrokerConnectionForBroker(String brokerName) {
        ManagedBrokerConnection managedBrokerConnection = managedBrokerConnections.get(brokerName);
        assert null != managedBrokerConnection : "Broker: " + brokerName + " not initialised";
        return managedBrokerConnection;
    }

    /**
     * Reads the client id through the static instance, so this only works after a
     * PreConfigurationEvent.
     */
    public String getLostMessageQueueNameFor(String queueName) {
        String nodeUniqueLostMessageQueueName = MessageFormat.format(nodeUniqueLostMessageQueueNameTemplate,
            ManagedMessagingImpl.getInstance().getBrokerClientId(),
            queueName);
        return nodeUniqueLostMessageQueueName;
    }

    /**
     * Same static-instance dependency as getLostMessageQueueNameFor.
     */
    public String getReplyToQueueNameFor(String queueName) {
        String nodeUniqueReplyQueueName = MessageFormat.format(nodeUniqueReplyQueueNameTemplate,
            ManagedMessagingImpl.getInstance().getBrokerClientId(),
            queueName);
        return nodeUniqueReplyQueueName;
    }

    public Future<Message> sendAndReceive(String repositoryId, ManagedMessageSend threadConfinedMessageSend) {
        return managedSendAndReceive(repositoryId, threadConfinedMessageSend);
    }

    /**
     * Forces the destination to the interop queue; the cast selects the AbstractMessageSend
     * overload instead of this same method.
     */
    private Future<Message> managedSendAndReceive(String repositoryId,
                                                  ManagedMessageSend threadConfinedMessageSend) {
        threadConfinedMessageSend.setDestinationName(INTEROP_REQUEST_QUEUE_NAME);
        threadConfinedMessageSend.setDestinationType(AbstractMessageSend.DestinationType.QUEUE);
        return sendAndReceive(repositoryId, (AbstractMessageSend) threadConfinedMessageSend);
    }

    /**
     * The security and log contexts are captured here on the caller's thread because the worker
     * runs on a pool thread. Failures inside the worker reach the caller through Future.get as an
     * ExecutionException.
     */
    public Future<Message> sendAndReceive(String repositoryId, AbstractMessageSend threadConfinedMessageSend) {
        SecurityContext securityContext = SecurityContextHolder.getContext();
        LogContext logContext = PublicContextHolder.getLogContext();

        String mappedToBrokerName = repositoryIdToBrokerNameMap.get(repositoryId);

        SendAndReceiveOperation sendAndReceiveOperation = new SendAndReceiveOperation() {
            @Override
            DestinationMultiplexor.ResponseType getResponseType() {
                // SINGLE tells the multiplexor to expect one response for the transaction.
                return DestinationMultiplexor.ResponseType.SINGLE;
            }

            @Override
            Message doSendAndReceive(DestinationMultiplexor multiplexor, Message message) {
                Message response = multiplexor.getResponse(message);
                return response;
            }
        };

        // The broker name is resolved now, on the caller's thread, and the worker wraps it in a
        // BrokerName.
        SendAndReceiveWorker sendAndReceiveWorker = new SendAndReceiveWorker(securityContext, logContext, sendAndReceiveOperation, mappedToBrokerName,
            repositoryId,
            threadConfinedMessageSend);

        Future<Message> message = executorPool.submit(sendAndReceiveWorker);

        return message;
    }


    /**
     * Synchronous send with no reply handling; it returns the message as sent.
     */
    public Message sendToDestination(String repositoryId, AbstractMessageSend operation) {
        String mappedToBrokerName = repositoryIdToBrokerNameMap.get(repositoryId);
        return internalSendToDestination(mappedToBrokerName, operation);
    }

    /**
     * Picks a pooled producer for the destination type, attaches an optional reply-to destination,
     * sends the message and returns the producer set. JMS failures become CONNECTION_FAILED, and
     * some of them also trigger a reconnect event.
     */
    Message internalSendToDestination(String brokerName, AbstractMessageSend operation) {
        ManagedBrokerConnection managedBrokerConnection = getManagedBrokerConnectionForBroker(brokerName);
        try {
            ManagedBrokerConnection.MessageProducingJmsArtifacts messageProducerArtifactSet = null;

            switch (operation.getDestinationType()) {

                case QUEUE:
                    messageProducerArtifactSet = managedBrokerConnection.getQueueSenderArtifactSet(operation.getDestinationName());
                    break;
                case TOPIC:
                    messageProducerArtifactSet = managedBrokerConnection.getTopicPublisherArtifactSet(operation.getDestinationName());
                    break;
                default:
                    // Being inside the try, this exception is caught by the generic handler below
                    // and rethrown wrapped as UNEXPECTED_MESSAGING_EXCEPTION.
                    throw new MessagingException(MessagingException.Reason.UNEXPECTED_MESSAGING_EXCEPTION, brokerName);
            }

            Destination replyToDestination = null;
            // A null or empty reply name means no reply-to is attached; a reply type other than
            // QUEUE or TOPIC also leaves it null.
            if ((null != operation.getReplyToDestinationName()) && (!"".equals(operation.getReplyToDestinationName()))) {
                switch (operation.getReplyToDestinationType()) {
                    case QUEUE:
                        replyToDestination = managedBrokerConnection.createConsumerQueue(operation.getReplyToDestinationName());
                        break;
                    case TOPIC:
                        replyToDestination = managedBrokerConnection.createConsumerTopic(operation.getReplyToDestinationName());
                        break;
                }
            }

            Message sentMessage = operation.executeOperation(messageProducerArtifactSet.getSession(), messageProducerArtifactSet.getMessageProducer(),
                replyToDestination);
            // The session/producer pair is handed back to the connection once the send has
            // completed.
            managedBrokerConnection.returnMessageProducerArtifactSet(messageProducerArtifactSet);
            return sentMessage;
        }
        catch (javax.jms.IllegalStateException jmse) {
            applicationContext.publishEvent(new BrokerConnectionLostEvent(brokerName));
            throw new MessagingException(MessagingException.Reason.CONNECTION_FAILED, jmse, brokerName);
        }
        catch (JMSException jmsE) {
            // For other JMS errors a reconnect is requested only when the connection classifies
            // the error as a connection failure; the caller gets CONNECTION_FAILED either way.
            if (managedBrokerConnection.isConnectionError(jmsE)) {
                applicationContext.publishEvent(new BrokerConnectionLostEvent(brokerName));
            }
            throw new MessagingException(MessagingException.Reason.CONNECTION_FAILED, jmsE, brokerName);
        }
        catch (Exception e) {
            throw new MessagingException(MessagingException.Reason.UNEXPECTED_MESSAGING_EXCEPTION, e);
        }
    }

    /**
     * Stored statically, so every instance shares the last context Spring supplied.
     */
    public void setApplicationContext(ApplicationContext context) {
        applicationContext = context;
    }

    public ReadWriteLockManager getReadWriteLockManager() {
        return this.readWriteLockManager;
    }

    /**
     * Stream variant of managedSendAndReceive: it fixes the interop queue and picks the
     * AbstractMessageSend overload.
     */
    public Future<Message> sendAndWriteToStream(String repositoryId, TypedOutputStream typedOutputStream,
                                                ManagedMessageSend threadConfinedMessageSend) {
        threadConfinedMessageSend.setDestinationName(INTEROP_REQUEST_QUEUE_NAME);
        threadConfinedMessageSend.setDestinationType(AbstractMessageSend.DestinationType.QUEUE);
        return sendAndWriteToStream(repositoryId, typedOutputStream, (AbstractMessageSend) threadConfinedMessageSend);
    }

    /**
     * The stream is final so the anonymous operation below can capture it; otherwise this follows
     * the same capture-and-submit steps as sendAndReceive.
     */
    public Future<Message> sendAndWriteToStream(String repositoryId, final TypedOutputStream typedOutputStream,
                                                AbstractMessageSend threadConfinedMessageSend) {

        SecurityContext securityContext = SecurityContextHolder.getContext();
        LogContext logContext = PublicContextHolder.getLogContext();

        String mappedToBrokerName = repositoryIdToBrokerNameMap.get(repositoryId);

        SendAndReceiveOperation sendAndReceiveOperation = new SendAndReceiveOperation() {
            @Override
            DestinationMultiplexor.ResponseType getResponseType() {
                // MULTIPLE lets the multiplexor handle several responses for one transaction,
                // which are written to the stream.
                return DestinationMultiplexor.ResponseType.MULTIPLE;
            }

            @Override
            Message doSendAndReceive(DestinationMultiplexor multiplexor, Message message) {
                Message response = multiplexor.getAndWriteResponseToStream(message, typedOutputStream);
                return response;
            }
        };

        SendAndReceiveWorker sendAndReceiveWorker = new SendAndReceiveWorker(securityContext, logContext, sendAndReceiveOperation, mappedToBrokerName,
            repositoryId,
            threadConfinedMessageSend);

        Future<Message> message = executorPool.submit(sendAndReceiveWorker);

        return message;
    }

    /**
     * Template for the worker: initialise registers the transaction with the broker's multiplexor
     * before the request goes out, and execute then obtains the response through the subclass
     * hook.
     */
    abstract class SendAndReceiveOperation {

        abstract Message doSendAndReceive(DestinationMultiplexor multiplexor, Message message);

        abstract DestinationMultiplexor.ResponseType getResponseType();

        void initialise(BrokerName brokerName, String transactionId) {
            // A static well-known broker has no multiplexor, so this lookup would return null for
            // it.
            DestinationMultiplexor multiplexor = brokerNameMapToDestinationMultiplexor.get(brokerName.name());
            multiplexor.startTransaction(transactionId, getResponseType());
        }

        Message execute(BrokerName brokerName, Message message) {
            DestinationMultiplexor multiplexor = brokerNameMapToDestinationMultiplexor.get(brokerName.name());
            Message response = doSendAndReceive(multiplexor, message);
            return response;
        }
    }

    /**
     * Pool task that carries the caller's contexts and performs one full exchange: prepare the
     * reply destination, register the transaction, send, then await the response.
     */
    class SendAndReceiveWorker implements Callable<Message> {
        private final SecurityContext securityContext;
        private final LogContext logContext;
        private final SendAndReceiveOperation sendAndReceiveOperation;
        private final AbstractMessageSend threadConfinedMessageSend;
        private final BrokerName brokerName;
        private final String repositoryId;

        SendAndReceiveWorker(SecurityContext securityContext, LogContext logContext, SendAndReceiveOperation sendAndReceiveOperation,
                             String brokerName, String repositoryId, AbstractMessageSend threadConfinedMessageSend) {
            this.securityContext = securityContext;
            this.logContext = logContext;
            this.sendAndReceiveOperation = sendAndReceiveOperation;
            this.brokerName = new BrokerName(brokerName);
            this.repositoryId = repositoryId;
            this.threadConfinedMessageSend = threadConfinedMessageSend;
        }

        private Message sendMessage(String repositoryId, AbstractMessageSend threadConfinedMessageSend) {
            Message message = ManagedMessagingImpl.this.sendToDestination(repositoryId, threadConfinedMessageSend);
            return message;
        }

        /**
         * Checks for a durable subscription on TOPIC replies and a queue receiver otherwise, and
         * creates the missing consumer. For managed sends the reply queue is the one
         * configureBroker already listens on, so this normally finds it present.
         */
        private void verifyOrCreateManagedConsumer(String repositoryId, AbstractMessageSend threadConfinedMessageSend) {
            ManagedBrokerConnection managedBrokerConnection = getManagedBrokerConnectionForBroker(this.brokerName.name());

            if (!(threadConfinedMessageSend.getReplyToDestinationType() == AbstractMessageSend.DestinationType.TOPIC
                ? managedBrokerConnection.doesDurableSubscriptionExist(threadConfinedMessageSend.getReplyToDestinationName())
                : managedBrokerConnection.doesQueueReceiverExist(threadConfinedMessageSend.getReplyToDestinationName()))) {
                // The lost-message name is derived from the request destination, matching how
                // configureBroker names it.
                String lostMessageQueueName = getLostMessageQueueNameFor(threadConfinedMessageSend.getDestinationName());

                MessageListener messageListener = brokerNameMapToDestinationMultiplexor.get(brokerName.name()).getMessageListener(
                    threadConfinedMessageSend.getReplyToDestinationName(), lostMessageQueueName);

                switch (threadConfinedMessageSend.getReplyToDestinationType()) {
                    case QUEUE:
                        addQueueConsumer(repositoryId, threadConfinedMessageSend.getReplyToDestinationName(), messageListener,
                            ConfigurationImpl.getInstance().getIntegerProperty(
                                ConfigurationDefinition.IntegerProperty.MANAGED_MESSAGING_RESPONSE_CONSUMER_POOL_SIZE));
                        break;
                    case TOPIC:
                        addDurableSubscription(repositoryId, threadConfinedMessageSend.getReplyToDestinationName(), messageListener);
                        break;
                }

            }
        }

        public Message call() {
            // These contexts are installed on the pool thread so the send runs with the caller's
            // security and log context.
            SecurityContextHolder.setContext(securityContext);
            PublicContextHolder.setLogContext(logContext);
            try {
                // ensure response queue is unique to this node
                String replyToDestinationName = getReplyToQueueNameFor(threadConfinedMessageSend.getDestinationName());
                threadConfinedMessageSend.setReplyToDestinationInfo(replyToDestinationName, threadConfinedMessageSend.getDestinationType());
                verifyOrCreateManagedConsumer(repositoryId, threadConfinedMessageSend);

                // The correlation id serves as the multiplexor transaction id and is registered
                // before sending.
                sendAndReceiveOperation.initialise(brokerName, threadConfinedMessageSend.getDwaCorrelationID());
                Message message = sendMessage(repositoryId, threadConfinedMessageSend);
                // Timing starts after the send returns, so the trace covers only the wait for the
                // response.
                long brokerSendTime = System.currentTimeMillis();
                Message response = sendAndReceiveOperation.execute(brokerName, message);
                if (LogSystem.isTraceEnabled(ManagedMessagingImpl.class)) {
                    long timeToWaitOnMessage = System.currentTimeMillis() - brokerSendTime;
                    // This read can throw JMSException, which the catch below wraps.
                    String dwaCorrelationId = message.getStringProperty("dwaCorrelationID");
                    LogSystem.trace(ManagedMessagingImpl.class, "Broker send and receive time is <{0}ms> for message <{1}> on broker name <{2}>",
                        timeToWaitOnMessage, (dwaCorrelationId == null) ? "" : dwaCorrelationId,
                        brokerName);
                }
                return response;
            }
            catch (Exception e) {
                // Only a consumption timeout is rethrown unchanged; any other exception, including
                // other MessagingExceptions, becomes UNEXPECTED_EXCEPTION with the original as its
                // cause.
                if (e instanceof MessagingException) {
                    MessagingException me = (MessagingException) e;
                    if (me.getReason() == MessagingException.Reason.MESSAGE_TIMEOUT_AWAITING_CONSUMPTION) throw me;
                }
                throw new MessagingException(MessagingException.Reason.UNEXPECTED_EXCEPTION, e);
            }
        }
    }

    private class BrokerConnectionManager {

        /**
         * Under the write lock this initialises one broker's connection, configures its
         * multiplexor and consumers, then publishes BrokerConnectionStartedEvent. A name not in
         * the map fails on the null connection, and every Throwable, even a MessagingException, is
         * wrapped once more.
         */
        public void onBrokerInitialiseMessage(final String brokerName) {
            try {
                class InitialiseBrokerCommand implements ReadWriteLockManager.WriteLockOperation<Boolean> {

                    public Boolean doOperation() {
                        ManagedBrokerConnection brokerConnection = managedBrokerConnections.get(brokerName);
                        brokerConnection.initialiseBrokerConnection();
                        configureBroker(brokerName);
                        applicationContext.publishEvent(new BrokerConnectionStartedEvent(brokerName));
                        return true;
                    }
                }
                getReadWriteLockManager().doOperationUnderWriteLock(new InitialiseBrokerCommand());
            }
            catch (Throwable t) {
                throw new MessagingException(t);
            }
        }

        /**
         * Shuts down each connection without taking the lock; the entries remain, so a later
         * initialise destroys and replaces them.
         */
        public void onBrokerDestroyMessage() {
            Iterator<Map.Entry<String, ManagedBrokerConnection>> entries = managedBrokerConnections.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, ManagedBrokerConnection> entry = entries.next();
                ManagedBrokerConnection brokerConnection = entry.getValue();
                brokerConnection.shutdown();
            }
        }
    }

    public String getBrokerClientId() {
        return this.brokerClientId;
    }

    /**
     * Changes only names computed afterwards; consumers already created under the old id stay, and
     * configureBroker will not rerun for brokers that already have a multiplexor.
     */
    public void refreshBrokerClientId() {
        String oldBrokerClientId = this.brokerClientId;
        this.brokerClientId = "dwa-id-" + UUID.randomUUID().toString();
        LogSystem.info(getClass(), "Updating the broker jms client id from <{0}> to <{1}>", oldBrokerClientId, brokerClientId);
    }

}
