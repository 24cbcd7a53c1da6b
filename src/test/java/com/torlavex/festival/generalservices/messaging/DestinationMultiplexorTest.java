package com.torlavex.festival.generalservices.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.torlavex.festival.generalservices.io.TypedOutputStream;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.activemq.command.ActiveMQBytesMessage;
import org.junit.After;
import org.junit.Test;

public class DestinationMultiplexorTest {

	/** Short time-outs; withdrawal answers as configured and counts the calls. */
	private static class TestMultiplexor extends DestinationMultiplexor {
		boolean requestStillQueued;
		int withdrawals;

		TestMultiplexor() {
			super(null);
		}

		@Override
		protected long getRepositoryProcessingTimeoutMillis() {
			// Processing time-out 100 ms and response wait 300 ms; the 180 ms sleep below falls
			// between them.
			return 100;
		}

		@Override
		protected long getResponseWaitTimeMillis() {
			return 300;
		}

		@Override
		protected boolean withdrawUnconsumedRequest(String dwaCorrelationID) {
			// Counted so the test can see that withdrawal is tried once per request that outlasts
			// the processing time-out.
			withdrawals++;
			return requestStillQueued;
		}
	}

	/**
	 * In-memory TypedOutputStream, so the bytes written can be compared.
	 */
	private static class BufferStream implements TypedOutputStream {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		public void setContentType(ContentType contentType) {}
		public boolean canSetContentType() { return false; }
		public void write(int dataByte) { bytes.write(dataByte); }
		public void write(byte[] buf) { bytes.write(buf, 0, buf.length); }
		public void write(byte[] buf, int offset, int length) { bytes.write(buf, offset, length); }
		public void flush() {}
		public void close() {}
	}

	private final TestMultiplexor multiplexor = new TestMultiplexor();
	private final MessageListener listener = multiplexor.getMessageListener("reply-q", "lost-q");
	/**
	 * getResponse blocks, so each waiting request runs on its own pool thread; shutdownNow
	 * interrupts any still waiting.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();

	@After
	public void tearDown() {
		executor.shutdownNow();
	}

	private static ActiveMQBytesMessage message(String dwaCorrelationID, String body) throws JMSException {
		ActiveMQBytesMessage message = new ActiveMQBytesMessage();
		message.setStringProperty(ManagedMessaging.DWA_CORRELATION_ID_PROPERTY_NAME, dwaCorrelationID);
		if (null != body) {
			message.writeBytes(body.getBytes());
		}
		// JMS reset puts the bytes message into read mode at the start, so the receiver can read
		// the body.
		message.reset();
		return message;
	}

	/**
	 * One part of a multi-part reply: its number and the total travel as int properties.
	 */
	private static ActiveMQBytesMessage part(String dwaCorrelationID, int messageNum, int totalMessages, String body) throws JMSException {
		ActiveMQBytesMessage message = new ActiveMQBytesMessage();
		message.setStringProperty(ManagedMessaging.DWA_CORRELATION_ID_PROPERTY_NAME, dwaCorrelationID);
		message.setIntProperty(DestinationMultiplexor.TOTAL_MESSAGES_PROPERTY_NAME, totalMessages);
		message.setIntProperty(DestinationMultiplexor.MESSAGE_NUMBER_PROPERTY_NAME, messageNum);
		message.writeBytes(body.getBytes());
		message.reset();
		return message;
	}

	private Future<Message> awaitResponse(final String dwaCorrelationID) throws JMSException {
		// Registered on the calling thread before the wait starts, so a reply that arrives before
		// getResponse runs is kept, not dropped like one for an unknown id.
		multiplexor.startTransaction(dwaCorrelationID, DestinationMultiplexor.ResponseType.SINGLE);
		final Message request = message(dwaCorrelationID, null);
		return executor.submit(new Callable<Message>() {
			public Message call() {
				return multiplexor.getResponse(request);
			}
		});
	}

	/**
	 * Waits at most 5 s and unwraps the MessagingException; a ClassCastException here means the
	 * request failed in some other way.
	 */
	private static MessagingException.Reason failureReason(Future<Message> future) throws Exception {
		try {
			future.get(5, TimeUnit.SECONDS);
		} catch (java.util.concurrent.ExecutionException e) {
			return ((MessagingException) e.getCause()).getReason();
		}
		fail("expected a failure");
		return null;
	}

	@Test
	public void repliesGoToTheRequestWithTheirCorrelationIdAndOthersAreDropped() throws Exception {
		Future<Message> a = awaitResponse("A");
		Future<Message> b = awaitResponse("B");
		Message replyB = message("B", "for B");
		Message replyA = message("A", "for A");

		// A reply with no open transaction is dropped, and replies in reverse order still reach
		// their own requests.
		listener.onMessage(message("unknown", "nobody waits"));
		listener.onMessage(replyB);
		listener.onMessage(replyA);

		assertSame(replyA, a.get(5, TimeUnit.SECONDS));
		assertSame(replyB, b.get(5, TimeUnit.SECONDS));

		// the transaction ended with the response, so a late duplicate is not kept for a new
		// request with the same id
		listener.onMessage(message("A", "late"));
		Future<Message> again = awaitResponse("A");
		Message fresh = message("A", "fresh");
		listener.onMessage(fresh);
		assertSame(fresh, again.get(5, TimeUnit.SECONDS));
	}

	@Test
	public void timeOutsDependOnWhetherTheRequestWasConsumed() throws Exception {
		// still on the queue after the processing time-out: withdrawn, caller may resend
		multiplexor.requestStillQueued = true;
		// Fails after the 100 ms processing time-out because the request is still queued.
		assertEquals(MessagingException.Reason.MESSAGE_TIMEOUT_AWAITING_CONSUMPTION, failureReason(awaitResponse("X")));

		// consumed but unanswered: keeps waiting up to the response wait time, then fails
		multiplexor.requestStillQueued = false;
		// Withdrawal finds nothing, so the wait goes on to the 300 ms limit.
		assertEquals(MessagingException.Reason.TIMEOUT_WAITING_FOR_RESPONSE, failureReason(awaitResponse("Y")));

		// consumed and answered after the processing time-out but within the response wait time
		Future<Message> slow = awaitResponse("Z");
		// 180 ms is past the 100 ms processing time-out but inside the 300 ms response wait.
		Thread.sleep(180);
		Message reply = message("Z", "late but in time");
		listener.onMessage(reply);
		assertSame(reply, slow.get(5, TimeUnit.SECONDS));
		// One withdrawal each for X, Y and Z, including Z, which is answered after its withdrawal
		// attempt.
		assertEquals(3, multiplexor.withdrawals);
	}

	private Future<Message> awaitStream(final String dwaCorrelationID, final BufferStream stream) throws JMSException {
		multiplexor.startTransaction(dwaCorrelationID, DestinationMultiplexor.ResponseType.MULTIPLE);
		final Message request = message(dwaCorrelationID, null);
		return executor.submit(new Callable<Message>() {
			public Message call() {
				return multiplexor.getAndWriteResponseToStream(request, stream);
			}
		});
	}

	@Test
	public void multiPartRepliesAreWrittenInPartOrder() throws Exception {
		BufferStream stream = new BufferStream();
		Future<Message> future = awaitStream("M", stream);
		// Parts arrive as 3, 2, 2, 1; the message returned is the one that completed the set.
		Message last = part("M", 1, 3, "one-");
		listener.onMessage(part("M", 3, 3, "three"));
		listener.onMessage(part("M", 2, 3, "two-"));
		// A repeated part is written only once.
		listener.onMessage(part("M", 2, 3, "two-"));
		listener.onMessage(last);

		assertSame(last, future.get(5, TimeUnit.SECONDS));
		assertArrayEquals("one-two-three".getBytes(), stream.bytes.toByteArray());

		// a single reply is a status: returned, not written
		BufferStream statusStream = new BufferStream();
		Future<Message> status = awaitStream("S", statusStream);
		// Without part properties the reply counts as a single status message.
		Message reply = message("S", "<Container/>");
		listener.onMessage(reply);
		assertSame(reply, status.get(5, TimeUnit.SECONDS));
		assertEquals(0, statusStream.bytes.size());

		// a part that never comes fails the request after the parts before it were written
		BufferStream brokenStream = new BufferStream();
		Future<Message> broken = awaitStream("B", brokenStream);
		// Part 2 never comes: part 1 is written, part 3 is held back because it cannot be written
		// out of order, and the request times out.
		listener.onMessage(part("B", 1, 3, "one-"));
		listener.onMessage(part("B", 3, 3, "three"));
		assertEquals(MessagingException.Reason.TIMEOUT_WAITING_FOR_MULTIPLE_MESSAGE, failureReason(broken));
		assertArrayEquals("one-".getBytes(), brokenStream.bytes.toByteArray());
	}
}
