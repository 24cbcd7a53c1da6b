// Stand-in for the repository server (ERS): consumes the interop queue, answers each request and publishes data-change notifications.
package standin.ers;

import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;

/** The stand-in server process: one connection, one request thread. */
public final class StandInServer {

	/** While set (only by a test's own call), requests stay on the queue unconsumed, as when the server is busy. */
	private static volatile boolean held;
	private static volatile boolean consuming;

	private StandInServer() {
	}

	/** Holds (true) or resumes (false) the consumption of requests; returns once the server has done so. */
	public static void hold(boolean on) throws InterruptedException {
		held = on;
		while (consuming == on) {
			Thread.sleep(50);
		}
	}

	public static void main(String[] args) throws Exception {
		Settings settings = new Settings();
		Repo repo = new Repo(settings.databaseId);
		repo.load(new File(settings.seed));
		Handlers handlers = new Handlers(repo, settings);

		// failover: the broker may still be starting (tried for about a minute), and the server reconnects by
		// itself when the broker is stopped and started again
		ActiveMQConnectionFactory cf = new ActiveMQConnectionFactory(
				"failover:(" + settings.brokerUrl + ")?startupMaxReconnectAttempts=60&maxReconnectDelay=1000");
		Connection connection = cf.createConnection();
		connection.setClientID("ers-standin-" + repo.repositoryId);
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageConsumer consumer = null;
		MessageProducer replies = session.createProducer(null);
		replies.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
		MessageProducer dcn = session.createProducer(session.createTopic(settings.dcnTopic));
		dcn.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				session.close();
			} catch (Exception ignored) {
				// closing anyway
			}
		}));
		connection.start();
		System.out.println("stand-in ERS " + repo.repositoryId + " consuming " + settings.queue + " on "
				+ settings.brokerUrl + " (" + repo.containers.size() + " containers, " + repo.users.size() + " users)");

		while (true) {
			if (held && consumer != null) {
				consumer.close(); // the requests it has been handed go back on the queue
				consumer = null;
			} else if (!held && consumer == null) {
				consumer = session.createConsumer(session.createQueue(settings.queue));
			}
			consuming = consumer != null;
			Message m;
			try {
				m = consumer == null ? null : consumer.receive(100);
			} catch (javax.jms.IllegalStateException closed) {
				return; // the session was closed: the process is ending
			}
			if (m == null) {
				if (held) {
					Thread.sleep(100);
				}
				continue;
			}
			long start = System.currentTimeMillis();
			String text = body(m);
			Handlers.Reply reply;
			synchronized (repo) {
				reply = handlers.handle(text == null ? "" : text);
			}
			Destination to = m.getJMSReplyTo();
			String tx = text == null ? "?" : text.substring(0, Math.max(0, text.indexOf(':')));
			System.out.println(Repo.now() + " " + tx + " -> " + (reply.raw.contains("statID=") ? "failure" : "ok")
					+ (to == null ? " (no reply-to, dropped)" : ""));
			try {
				send(session, replies, dcn, m, to, reply, start);
			} catch (javax.jms.JMSException e) {
				// e.g. the requester's reply queue is gone: the request is answered no further
				System.out.println(Repo.now() + " could not deliver the reply: " + e);
			}
		}
	}

	private static void send(Session session, MessageProducer replies, MessageProducer dcn, Message m, Destination to,
			Handlers.Reply reply, long start) throws javax.jms.JMSException {
		for (int i = 0; to != null && i < reply.parts.size(); i++) {
			BytesMessage out = session.createBytesMessage();
			out.writeBytes(reply.parts.get(i));
			out.setStringProperty("dwaCorrelationID", m.getStringProperty("dwaCorrelationID"));
			out.setJMSCorrelationID(m.getStringProperty("dwaCorrelationID"));
			out.setIntProperty("totalMessages", reply.parts.size());
			out.setIntProperty("messageNum", i + 1);
			out.setStringProperty("contentType", reply.contentType);
			replies.send(to, out);
		}
		if (to != null && reply.parts.isEmpty()) {
			BytesMessage out = session.createBytesMessage();
			out.writeBytes(reply.raw.getBytes(StandardCharsets.UTF_8));
			String correlation = m.getStringProperty("dwaCorrelationID");
			if (correlation != null) {
				out.setStringProperty("dwaCorrelationID", correlation);
				out.setJMSCorrelationID(correlation);
			}
			out.setLongProperty("interopProcessStartTime", start);
			out.setLongProperty("interopProcessEndTime", System.currentTimeMillis());
			replies.send(to, out);
		}
		for (String d : reply.dcns) {
			TextMessage tm = session.createTextMessage(d);
			dcn.send(tm);
		}
	}

	private static String body(Message m) throws javax.jms.JMSException {
		if (m instanceof BytesMessage) {
			BytesMessage b = (BytesMessage) m;
			byte[] data = new byte[(int) b.getBodyLength()];
			b.readBytes(data);
			return new String(data, StandardCharsets.UTF_8);
		}
		if (m instanceof TextMessage) {
			return ((TextMessage) m).getText();
		}
		return null;
	}
}
