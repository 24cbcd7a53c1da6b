package com.torlavex.festival.generalservices.messaging;

import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.io.TypedOutputStream;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

/**
 * Matches the replies arriving on a node's reply destination to the requests waiting for them.
 * <p>
 * Replies are matched by the {@link ManagedMessaging#DWA_CORRELATION_ID_PROPERTY_NAME} string
 * property that {@link AbstractMessageSend} stamps on every request and that the repository copies
 * to its replies. A request must be registered with {@link #startTransaction} before it is sent,
 * so that a fast reply is not missed; the sending thread then waits in {@link #getResponse} or
 * {@link #getAndWriteResponseToStream}, and the transaction ends when that call returns. A reply
 * for which no request is waiting (for instance one that arrives after its request timed out) is
 * logged and dropped.
 * <p>
 * A reply may be split into parts: each part carries the int properties
 * {@value #TOTAL_MESSAGES_PROPERTY_NAME} (the number of parts) and
 * {@value #MESSAGE_NUMBER_PROPERTY_NAME} (its position, counted from 1). The parts are bytes
 * messages whose bodies are written to the request's stream in part order, whatever order they
 * arrive in. A reply without {@value #TOTAL_MESSAGES_PROPERTY_NAME} is a single message. A part may carry the
 * string property {@value #CONTENT_TYPE_PROPERTY_NAME} (a MIME type), which is set on the stream before its
 * first byte is written, while the stream allows it.
 * <p>
 * Time-outs come from the configuration. If no reply has arrived after
 * {@code repository.processing.timeout}, the request is asked back from the repository's queue
 * through the admin channel: if it was still there (never consumed), the wait ends with
 * MESSAGE_TIMEOUT_AWAITING_CONSUMPTION, and the caller may safely send it again; otherwise the
 * repository is working on it and the wait goes on until
 * {@code multiplexor.default.response.wait.time} has passed since the send
 * (TIMEOUT_WAITING_FOR_RESPONSE). Each further part of a multi-part reply is awaited for up to
 * {@code multiplexor.default.response.wait.time} (TIMEOUT_WAITING_FOR_MULTIPLE_MESSAGE).
 * <p>
 * The multiplexor uses only the JMS API, so it works with any JMS broker.
 */
public class DestinationMultiplexor {

	/**
	 * How many reply messages the request expects.
	 */
	public enum ResponseType {
		/** One reply message. */
		SINGLE,
		/** A reply that may be split into several parts that are written to a stream. */
		MULTIPLE
	}

	/** The int property of a reply part that gives the number of parts. */
	public static final String TOTAL_MESSAGES_PROPERTY_NAME = "totalMessages";

	/** The int property of a reply part that gives its position, from 1 to totalMessages. */
	public static final String MESSAGE_NUMBER_PROPERTY_NAME = "messageNum";

	/** The string property of a reply part that gives the MIME type of the content. */
	public static final String CONTENT_TYPE_PROPERTY_NAME = "contentType";

	/** The requests waiting for replies, by dwa correlation id. */
	private final Map<String, PendingResponse> pendingResponses = new ConcurrentHashMap<String, PendingResponse>();

	/** Used to withdraw requests that were never consumed; may be null. */
	private final AdminChannelManager adminChannelManager;

	/**
	 * @param adminChannelManager the admin channel used to withdraw a request that has not been
	 *            consumed in time; if null, unconsumed requests are not detected and the wait
	 *            continues up to the response wait time.
	 */
	public DestinationMultiplexor(AdminChannelManager adminChannelManager) {
		// May be null. withdrawUnconsumedRequest then answers false, so every wait runs up to the
		// response wait time.
		this.adminChannelManager = adminChannelManager;
	}

	/**
	 * Registers a request that is about to be sent, so that its replies are kept for it.
	 *
	 * @param dwaCorrelationID the dwa correlation id of the request.
	 * @param responseType whether one reply or a multi-part reply is expected.
	 */
	public void startTransaction(String dwaCorrelationID, ResponseType responseType) {
		// Registration must come before the send, because dispatch drops any reply whose id is not
		// in the map yet. Registering an id again replaces the earlier entry.
		pendingResponses.put(dwaCorrelationID, new PendingResponse(dwaCorrelationID, responseType));
	}

	/**
	 * Returns the listener to register on the reply destination. It hands every reply to the
	 * request waiting for it.
	 *
	 * @param replyToDestinationName the reply destination the listener consumes.
	 * @param lostMessageDestinationName the node's lost-message destination, named when a reply
	 *            nobody waits for is dropped.
	 */
	public MessageListener getMessageListener(final String replyToDestinationName, final String lostMessageDestinationName) {
		return new MessageListener() {
			@Override
			public void onMessage(Message message) {
				// Runs on the consumer's thread. dispatch only queues the message, so the listener
				// never waits for the requesting thread.
				dispatch(message, replyToDestinationName, lostMessageDestinationName);
			}
		};
	}

	/**
	 * Waits for the single reply to the given request.
	 *
	 * @param request the sent request; its dwa correlation id must have been registered with
	 *            {@link #startTransaction}.
	 * @return the reply.
	 * @throws MessagingException on a time-out (see the class description)
	 */
	public Message getResponse(Message request) {
		PendingResponse pendingResponse = getPendingResponse(request);
		try {
			return awaitFirstReply(pendingResponse);
		} finally {
			// Removing in finally ends the transaction on success, time-out or interrupt alike.
			// Replies arriving later for this id are dropped by dispatch.
			pendingResponses.remove(pendingResponse.dwaCorrelationID);
		}
	}

	/**
	 * Waits for the reply to the given request. A multi-part reply is written to the stream, part
	 * by part in part order, and its last part is returned. A single reply is returned without
	 * being written: it is a status rather than content.
	 *
	 * @param request the sent request; its dwa correlation id must have been registered with
	 *            {@link #startTransaction}.
	 * @param typedOutputStream the stream the parts are written to.
	 * @return the single reply, or the last part received of a multi-part reply.
	 * @throws MessagingException on a time-out (see the class description), if a part is not a
	 *             bytes message or carries no valid part number, or if the stream fails
	 */
	public Message getAndWriteResponseToStream(Message request, TypedOutputStream typedOutputStream) {
		PendingResponse pendingResponse = getPendingResponse(request);
		try {
			Message reply = awaitFirstReply(pendingResponse);
			// Without a part count the reply is a single status message, so it is returned without
			// touching the stream.
			if (!reply.propertyExists(TOTAL_MESSAGES_PROPERTY_NAME)) {
				return reply;
			}
			// The count is read from whichever part arrives first, and every later part is checked
			// against it. A count below 1 makes getMessageNumber reject every part.
			int totalMessages = reply.getIntProperty(TOTAL_MESSAGES_PROPERTY_NAME);

			// Parts that arrive ahead of their turn wait here until the parts before them are written.
			Map<Integer, Message> heldParts = new HashMap<Integer, Message>();
			// Example with totalMessages 3 and arrival order 2, 3, 1: parts 2 and 3 are held, then
			// part 1 arrives and 1, 2, 3 are written, and nextPartToWrite becomes 4.
			int nextPartToWrite = 1;
			Message lastReply = null;
			while (true) {
				int messageNum = getMessageNumber(reply, totalMessages);
				// A part already written, or already held, is a duplicate. It is skipped and the
				// loop keeps waiting for the parts still missing.
				if (messageNum < nextPartToWrite || heldParts.containsKey(messageNum)) {
					LogSystem.warn(DestinationMultiplexor.class, "Ignoring repeated part <{0}> of the reply to <{1}>", messageNum,
							pendingResponse.dwaCorrelationID);
				} else {
					// This is the last accepted part to arrive, which need not be part
					// totalMessages.
					lastReply = reply;
					heldParts.put(messageNum, reply);
					Message part;
					// Writes every consecutive part from nextPartToWrite onwards, so the stream
					// only ever sees parts in order.
					while (null != (part = heldParts.remove(nextPartToWrite))) {
						writePart(part, typedOutputStream);
						nextPartToWrite++;
					}
				}
				// Returns only once every part has been written, never while parts are still held.
				if (nextPartToWrite > totalMessages) {
					return lastReply;
				}
				// Each part gets a fresh full wait, so a reply of n parts may take up to n times
				// the response wait time after the first part.
				reply = awaitNextPart(pendingResponse, totalMessages, nextPartToWrite, heldParts);
			}
		} catch (JMSException e) {
			// JMSException can only come from reading part properties or bodies here.
			throw new MessagingException(MessagingException.Reason.UNEXPECTED_MESSAGING_EXCEPTION, e);
		} finally {
			pendingResponses.remove(pendingResponse.dwaCorrelationID);
		}
	}

	/**
	 * Hands a reply to the request waiting for it, or logs and drops it if there is none.
	 */
	void dispatch(Message message, String replyToDestinationName, String lostMessageDestinationName) {
		try {
			String dwaCorrelationID = message.getStringProperty(ManagedMessaging.DWA_CORRELATION_ID_PROPERTY_NAME);
			// ConcurrentHashMap.get throws NullPointerException on a null key, so a reply without
			// an id is treated as unmatched instead.
			PendingResponse pendingResponse = (null == dwaCorrelationID) ? null : pendingResponses.get(dwaCorrelationID);
			if (null == pendingResponse) {
				LogSystem.warn(DestinationMultiplexor.class,
						"Dropping a message received on <{0}> with dwa correlation id <{1}>: no request is waiting for it (lost message destination <{2}>)",
						replyToDestinationName, dwaCorrelationID, lostMessageDestinationName);
				return;
			}
			// The queue is unbounded, so add never blocks the listener thread.
			pendingResponse.replies.add(message);
		} catch (JMSException e) {
			LogSystem.error(DestinationMultiplexor.class, "Cannot read a message received on <{0}>: {1}", replyToDestinationName,
					e.getMessage());
		}
	}

	/**
	 * @return the time, in milliseconds, within which a request must be answered before it is
	 *         checked whether the repository consumed it.
	 */
	protected long getRepositoryProcessingTimeoutMillis() {
		// The configuration holds seconds; for example 30 gives 30000. Multiplying by 1000L keeps
		// the arithmetic in long, so large values do not overflow int.
		return 1000L * ConfigurationImpl.getInstance().getIntegerProperty(
				ConfigurationDefinition.IntegerProperty.REPOSITORY_PROCESSING_TIMEOUT_SECONDS);
	}

	/**
	 * @return the time, in milliseconds, to wait for a reply (or for the next part of a reply).
	 */
	protected long getResponseWaitTimeMillis() {
		return 1000L * ConfigurationImpl.getInstance().getIntegerProperty(
				ConfigurationDefinition.IntegerProperty.MULTIPLEXOR_DEFAULT_RESPONSE_WAIT_TIME_SECONDS);
	}

	/**
	 * Asks the repository's queue to give back a request that has not been consumed.
	 *
	 * @return true if the request was still on the queue and has been taken off it.
	 */
	protected boolean withdrawUnconsumedRequest(String dwaCorrelationID) {
		if (null == adminChannelManager) {
			return false;
		}
		try {
			// A non-null result means the request was still on the queue and has now been taken
			// off, so it was never consumed.
			return null != adminChannelManager.retrieveInteropBoundMessage(dwaCorrelationID);
		} catch (RuntimeException e) {
			LogSystem.warn(DestinationMultiplexor.class, "Cannot check whether request <{0}> was consumed: {1}", dwaCorrelationID,
					e.getMessage());
			return false;
		}
	}

	private PendingResponse getPendingResponse(Message request) {
		String dwaCorrelationID;
		try {
			dwaCorrelationID = request.getStringProperty(ManagedMessaging.DWA_CORRELATION_ID_PROPERTY_NAME);
		} catch (JMSException e) {
			throw new MessagingException(MessagingException.Reason.UNEXPECTED_MESSAGING_EXCEPTION, e);
		}
		// A null id is checked first, because ConcurrentHashMap rejects null keys.
		PendingResponse pendingResponse = (null == dwaCorrelationID) ? null : pendingResponses.get(dwaCorrelationID);
		if (null == pendingResponse) {
			throw new MessagingException(MessagingException.Reason.UNEXPECTED_MESSAGING_EXCEPTION,
					new IllegalStateException("No transaction was started for dwa correlation id <" + dwaCorrelationID + ">"));
		}
		return pendingResponse;
	}

	private Message awaitFirstReply(PendingResponse pendingResponse) {
		long processingTimeout = getRepositoryProcessingTimeoutMillis();
		long responseWaitTime = getResponseWaitTimeMillis();

		Message reply = poll(pendingResponse, processingTimeout);
		if (null != reply) {
			return reply;
		}
		// The request has been taken off the queue, so sending it again cannot make the repository
		// process it twice.
		if (withdrawUnconsumedRequest(pendingResponse.dwaCorrelationID)) {
			throw new MessagingException(MessagingException.Reason.MESSAGE_TIMEOUT_AWAITING_CONSUMPTION, processingTimeout / 1000,
					pendingResponse.dwaCorrelationID);
		}
		// Example: a wait time of 60 s and a processing timeout of 20 s give a second poll of 40
		// s, about 60 s since the send. When the processing timeout is the larger value, the poll
		// is 0 and only checks once.
		reply = poll(pendingResponse, Math.max(0L, responseWaitTime - processingTimeout));
		if (null != reply) {
			return reply;
		}
		throw new MessagingException(MessagingException.Reason.TIMEOUT_WAITING_FOR_RESPONSE, responseWaitTime / 1000);
	}

	private Message awaitNextPart(PendingResponse pendingResponse, int totalMessages, int nextPartToWrite,
			Map<Integer, Message> heldParts) {
		long responseWaitTime = getResponseWaitTimeMillis();
		Message reply = poll(pendingResponse, responseWaitTime);
		if (null != reply) {
			return reply;
		}
		// Name the parts still missing, to show where the reply broke off.
		List<Integer> missingParts = new ArrayList<Integer>();
		for (int part = nextPartToWrite; part <= totalMessages; part++) {
			if (!heldParts.containsKey(part)) {
				missingParts.add(part);
			}
		}
		throw new MessagingException(MessagingException.Reason.TIMEOUT_WAITING_FOR_MULTIPLE_MESSAGE, responseWaitTime / 1000,
				nextPartToWrite - 1 + heldParts.size(), totalMessages, "missing parts " + missingParts);
	}

	private Message poll(PendingResponse pendingResponse, long timeoutMillis) {
		try {
			// Returns null when the time-out elapses with no reply.
			return pendingResponse.replies.poll(timeoutMillis, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so that callers further up can still see the interrupt.
			Thread.currentThread().interrupt();
			throw new MessagingException(MessagingException.Reason.UNEXPECTED_EXCEPTION, e);
		}
	}

	private static int getMessageNumber(Message part, int totalMessages) throws JMSException {
		if (!part.propertyExists(MESSAGE_NUMBER_PROPERTY_NAME)) {
			throw new MessagingException(MessagingException.Reason.INVALID_MESSAGE_RECEIVED,
					"reply part without " + MESSAGE_NUMBER_PROPERTY_NAME);
		}
		int messageNum = part.getIntProperty(MESSAGE_NUMBER_PROPERTY_NAME);
		// Any part number outside 1..totalMessages is refused before it can be held or counted.
		if (messageNum < 1 || messageNum > totalMessages) {
			throw new MessagingException(MessagingException.Reason.INVALID_MESSAGE_RECEIVED,
					"reply part " + messageNum + " of " + totalMessages);
		}
		return messageNum;
	}

	private static void writePart(Message part, TypedOutputStream typedOutputStream) throws JMSException {
		if (!(part instanceof BytesMessage)) {
			throw new MessagingException(MessagingException.Reason.INVALID_MESSAGE_RECEIVED, "reply part is not a bytes message");
		}
		final String mimeType = part.getStringProperty(CONTENT_TYPE_PROPERTY_NAME);
		// The type is set only while the stream allows it. A part arriving after the first byte is
		// written cannot change the type.
		if (null != mimeType && typedOutputStream.canSetContentType()) {
			typedOutputStream.setContentType(() -> mimeType);
		}
		byte[] body = MessagingUtils.getBytesFromMessage((BytesMessage) part);
		try {
			typedOutputStream.write(body);
		} catch (IOException e) {
			throw new MessagingException(MessagingException.Reason.UNEXPECTED_EXCEPTION, e);
		}
	}

	/**
	 * A request waiting for its reply, and the reply messages received for it.
	 */
	private static final class PendingResponse {
		private final String dwaCorrelationID;
		private final ResponseType responseType;
		/**
		 * Filled by the listener thread and drained by the waiting thread.
		 */
		private final BlockingQueue<Message> replies = new LinkedBlockingQueue<Message>();

		PendingResponse(String dwaCorrelationID, ResponseType responseType) {
			this.dwaCorrelationID = dwaCorrelationID;
			this.responseType = responseType;
		}

		@Override
		public String toString() {
			return dwaCorrelationID + " (" + responseType + ")";
		}
	}
}
