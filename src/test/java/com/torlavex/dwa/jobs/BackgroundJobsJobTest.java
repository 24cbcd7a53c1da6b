package com.torlavex.dwa.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import org.springframework.context.ApplicationEvent;
import org.springframework.security.ui.session.HttpSessionDestroyedEvent;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

import com.torlavex.festival.datalayer.linkquery.LinkQueryBuilder;
import com.torlavex.festival.datalayer.linkquery.impl.LinkQueryData;
import com.torlavex.festival.datalayer.workingset.WorkingSetBuilder;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.configuration.ReloadConfigurationEvent;
import com.torlavex.festival.generalservices.messaging.BrokerConnectionLostEvent;
import com.torlavex.festival.generalservices.messaging.BrokerConnectionStartedEvent;
import com.torlavex.festival.generalservices.oslc.constants.OslcResource;

import standin.ers.StandInServer;

/**
 * Background jobs started by the program itself.
 */
public class BackgroundJobsJobTest extends JobTestSupport
{
	/** Publishes a text message on the data-change topic, as the repository server does. */
	private static void publishDcn(String text) throws Exception
	{
		// Never started: sending needs no start(), which only governs delivery to consumers.
		Connection connection = new ActiveMQConnectionFactory(System.getProperty("ers.broker.url")).createConnection();
		try {
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageProducer producer = session.createProducer(session.createTopic("dcn"));
			producer.send(session.createTextMessage(text));
		} finally {
			connection.close();
		}
	}

	/**
	 * A configuration notification on topic dcn reaches ConfigurationHandler through DataChangeHandler, which
	 * reloads the database configuration; a malformed notification before it changes nothing.
	 */
	@Test
	public void configurationNotificationReloadsTheDatabaseConfiguration() throws Exception
	{
		login("bob", "bob-pw");
		BlockingQueue<ApplicationEvent> reloads = new LinkedBlockingQueue<ApplicationEvent>();
		root().addApplicationListener(new ApplicationListener<ReloadConfigurationEvent>() {
			@Override
			public void onApplicationEvent(ReloadConfigurationEvent event)
			{
				reloads.add(event);
			}
		});
		// Truncated XML goes first; it must cause no reload of its own.
		publishDcn("<dcmessage><configuration><type id=\"dwaSettings\"");
		publishDcn("<dcmessage><configuration><type id=\"dwaSettings\" ersSequence=\"7\"/></configuration></dcmessage>");
		assertTrue("no reload within 20 s", reloads.poll(20, TimeUnit.SECONDS) != null);
		// One more second for a late second reload before checking that none arrived.
		Thread.sleep(1000);
		assertEquals("the malformed notification reloaded too", 0, reloads.size());
	}

	private static String attributes(MockHttpSession s, String objectGuid) throws Exception
	{
		return post(s, "/json/doors/node/getAttributes", "objectGuid", objectGuid).getContentAsString();
	}

	/**
	 * HierarchyCacheHandler: bob's session caches an object; a change of its Priority made by another session
	 * through the program, then one made by another client of the repository (the stand-in publishes its
	 * notification), show up in bob's next read.
	 */
	@Test
	public void changesByOthersReachACachedSessionRead() throws Exception
	{
		String object = object(4, 3);
		MockHttpSession bob = login("bob", "bob-pw");
		String before = attributes(bob, object);
		assertTrue(before, before.contains("\"attributeId\":\"Priority\"") && before.contains("\"value\":\"Low\""));
		// admin edits from its own session, so bob's cached read is the one under test.
		MockHttpSession admin = ObjectStructureJobTest.editor("admin", "admin");
		lock(admin, object);
		post(admin, "/json/doors/stringedit/writeValueAndReleaseLock", "objectGuid", object, "attrDefGuid", PRIORITY,
				"value", "<div>Urgent</div>", "valueBlank", "false");
		String after = awaitRead(() -> attributes(bob, object), read -> read.contains("Urgent"));
		assertTrue(after, after.contains("Urgent"));

		// another client of the repository puts the seeded value back: only the stand-in's notification tells bob
		String lock = ersRequest("RequestLock", "objectGuid", object, "sessionId", "other-client", "instanceId", "other");
		ersRequest("EditObjectAttribute", "objectGuid", object, "attrdefGuid", PRIORITY, "newVal", "Low", "releaseLock", "true",
				"lockId", lock.replaceAll("(?s).*lockId=\"([^\"]+)\".*", "$1"));
		after = awaitRead(() -> attributes(bob, object), read -> read.contains("\"value\":\"Low\""));
		assertTrue(after, after.contains("\"value\":\"Low\""));
	}

	/** Sends a request to the repository's queue as another client of the repository (logged in as admin) does; returns the reply. */
	private static String ersRequest(String transaction, String... params) throws Exception
	{
		// The body is the transaction name, a colon, then a Command element with admin credentials
		// followed by one Param per name/value pair.
		StringBuilder body = new StringBuilder(transaction).append(":<Command><AuthenticationInformation>"
				+ "<Param name=\"name\" value=\"admin\"/><Param name=\"password\" value=\"admin\"/></AuthenticationInformation>");
		for (int i = 0; i + 1 < params.length; i += 2) {
			// Values are appended as they are, so callers pass values free of quotes and angle
			// brackets.
			body.append("<Param name=\"").append(params[i]).append("\" value=\"").append(params[i + 1]).append("\"/>");
		}
		Connection connection = new ActiveMQConnectionFactory(System.getProperty("ers.broker.url")).createConnection();
		try {
			// start() is needed here, unlike in publishDcn, for the consumer to receive the reply.
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// A temporary queue as JMSReplyTo keeps the reply to this connection.
			TemporaryQueue replies = session.createTemporaryQueue();
			TextMessage request = session.createTextMessage(body.append("</Command>").toString());
			request.setJMSReplyTo(replies);
			session.createProducer(session.createQueue("DWA.INTEROP")).send(request);
			// receive returns null after 10 s without a reply, and the test then fails at
			// getBodyLength.
			BytesMessage reply = (BytesMessage)session.createConsumer(replies).receive(10000);
			byte[] data = new byte[(int)reply.getBodyLength()];
			reply.readBytes(data);
			// The reply arrives as bytes and is read as UTF-8 text.
			return new String(data, StandardCharsets.UTF_8);
		} finally {
			connection.close();
		}
	}

	private static ConfigurableApplicationContext root() throws Exception
	{
		// The parent of the web application context is the root context, where these events are
		// published and heard.
		return (ConfigurableApplicationContext)WebApplicationContextUtils
				.getWebApplicationContext(request("GET", "/").getServletContext()).getParent();
	}

	private static boolean lock(MockHttpSession s, String objectGuid) throws Exception
	{
		// True only when the reply reports the lock as held.
		return post(s, "/json/doors/stringedit/lockForEdit", "objectGuid", objectGuid, "attrDefGuid", PRIORITY)
				.getContentAsString().contains("\"held\":\"true\"");
	}

	/**
	 * ActiveSessionAgent registers the live sessions at each login; the stand-in then releases the locks of
	 * sessions no longer listed, and keeps those of live ones.
	 */
	@Test
	public void locksOfEndedSessionsAreReleasedAtTheNextRegistration() throws Exception
	{
		String object = object(3, 3);
		MockHttpSession alice = ObjectStructureJobTest.editor("alice", "alice-pw");
		assertTrue(lock(alice, object));
		MockHttpSession admin = ObjectStructureJobTest.editor("admin", "admin");
		assertFalse("alice's live session lost its lock", lock(admin, object));
		// the container ends alice's session (as its HttpSessionEventPublisher reports it), then someone logs in
		root().publishEvent(new HttpSessionDestroyedEvent(alice));
		login("bob", "bob-pw");
		// Only the login, through the session registration it triggers, lets admin take the lock.
		assertTrue("the ended session's lock was kept", lock(admin, object));
		// Releases the lock so later tests can lock the same object.
		post(admin, "/json/doors/stringedit/releaseLock", "objectGuid", object);
	}

	/**
	 * LinkQueryHandler and WorkingSetHandler: a link created through the program enters the link-query store;
	 * an object created and then deleted is listed among the reporting working set's deleted requirements.
	 */
	@Test
	public void linkAndObjectChangesReachTheQueryStores() throws Exception
	{
		String rm = "http://localhost:8080/dwa/rm/urn:rational:ers-00000000000000a1:1-00000000000000a1-O-";
		MockHttpSession alice = ObjectStructureJobTest.editor("alice", "alice-pw");
		LinkQueryBuilder links = bean("linkQueryBuilder", LinkQueryBuilder.class);
		// Wildcard query for links at the target of the link created below; the source must not be
		// listed yet.
		String sql = links.getSelectLinksWildcardSql(OslcResource.ResourceType.Requirement, rm + "1-00000004", null);
		assertFalse(links.getLinks(sql).contains(rm + "3-00000003"));
		post(alice, "/json/doors/link/createLink", "sourceGuid", object(3, 3), "targetGuid", object(4, 1));
		// The store is updated apart from the request, hence the polling.
		String found = awaitRead(() -> links.getLinks(sql).toString(), read -> read.contains(rm + "3-00000003"));
		assertTrue(found, found.contains(rm + "3-00000003"));
		JsonNode endpoints = json(post(alice, "/json/doors/documentnode/getLinkEndpoints", "objectGuid", object(3, 3)));
		post(alice, "/json/doors/link/deleteLink", "linkGuid", LinksJobTest.linkTo(endpoints, object(4, 1)).path("guid").asText());
		found = awaitRead(() -> links.getLinks(sql).toString(), read -> !read.contains(rm + "3-00000003"));
		assertFalse("the deleted link stayed in the link-query store", found.contains(rm + "3-00000003"));

		WorkingSetBuilder workingSet = bean("workingSetBuilder", WorkingSetBuilder.class);
		String created = ObjectStructureJobTest.create(alice, object(4, 3), "AFTER");
		// Absolute number of the new object, used to find it in the deleted list by URN.
		String absno = ObjectStructureJobTest.abs(created);
		post(alice, "/json/doors/documentnode/softDeleteObject", "objectGuid", created);
		// An early cutoff, so every deletion made during the run is listed.
		String deleted = awaitRead(() -> workingSet.getDeletedRequirements("2000-01-01T00:00:00Z").toString(),
				read -> read.contains(rm + absno + "-"));
		// The new object was created next to an object of module 4, so its URN ends in -00000004.
		assertTrue(deleted, deleted.contains(rm + absno + "-00000004"));
	}

	/** The link-query store deletes a link only in the configuration named, not the same link of another configuration. */
	@Test
	public void deletingALinkInOneConfigurationKeepsItInAnother() throws Exception
	{
		LinkQueryBuilder links = bean("linkQueryBuilder", LinkQueryBuilder.class);
		String type = "http://example.com/types/satisfies", target = "http://example.com/rm/target";
		// Each resource type gets its own source, so the types do not interfere.
		for (OslcResource.ResourceType kind : OslcResource.ResourceType.values()) {
			String source = "http://example.com/rm/source-" + kind, kept = "http://example.com/gc/kept", gone = "http://example.com/gc/gone";
			links.addLink(new LinkQueryData(type, source, target, kind, kept));
			links.addLink(new LinkQueryData(type, source, target, kind, gone));
			// Same type, source, target and kind as the kept link; only the configuration differs.
			links.deleteLink(new LinkQueryData(type, source, target, kind, gone));
			assertEquals(kind.toString(), Collections.singletonList(source), links.getLinks(links.getSelectLinksEqualSql(kind, type, target, kept)));
			assertTrue(kind.toString(), links.getLinks(links.getSelectLinksEqualSql(kind, type, target, gone)).isEmpty());
		}
	}

	private static final String PRIORITY = "AB:00000000000000a1:19:190000000b:ff00000000";

	/** The TRS compact-base-set scheduler runs on festival.xml's weekly schedule (two events there). */
	@Test
	public void compactBaseSetSchedulerFollowsTheConfiguredSchedule() throws Exception
	{
		// Read through toString, so the check relies on its text: "enabled=[true]" first, then a
		// "schedule=[...]" part.
		String builder = bean("trackedResourceSetBuilder", Object.class).toString();
		assertTrue(builder, builder.startsWith("enabled=[true]"));
		String schedule = builder.substring(builder.indexOf("schedule=["));
		assertTrue(schedule, schedule.contains(" 02:00") && schedule.contains(" 02:30"));
		// Exactly one comma after "schedule=[" means two entries, e.g. one at 02:00 and one at
		// 02:30.
		assertEquals(schedule, 1, schedule.split(",").length - 1);
	}

	/** The licence heartbeat timer is started with the program, against the refusing licence client stand-in. */
	@Test
	public void licenceHeartbeatTimerRunsFromTheStart() throws Exception
	{
		login("bob", "bob-pw");
		// The timer is found by its thread name.
		assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> "LicenceHeartBeat".equals(t.getName())));
	}

	/** The requests waiting on the repository's queue. */
	private static int waiting(String queue) throws Exception
	{
		Connection connection = new ActiveMQConnectionFactory(System.getProperty("ers.broker.url")).createConnection();
		try {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// Counts the waiting messages by browsing, which does not consume them.
			return Collections.list(session.createBrowser(session.createQueue(queue)).getEnumeration()).size();
		} finally {
			connection.close();
		}
	}

	/**
	 * AdminChannelManager: a request the repository does not take up within repository.processing.timeout is
	 * taken back off its queue through the router's admin queue, and the user is told so; the repository never
	 * answers it. Once the repository consumes again, the same request is answered.
	 */
	@Test
	public void aRequestNotConsumedInTimeIsWithdrawnThroughTheAdminQueue() throws Exception
	{
		MockHttpSession bob = login("bob", "bob-pw");
		String answered = post(bob, "/json/doors/repository/getUserSettings").getContentAsString();
		// A one-second timeout so the held request is withdrawn quickly.
		ConfigurationImpl.getInstance().setIntegerProperty("repository.processing.timeout", "1");
		// hold(true) keeps the repository from taking up its queue.
		StandInServer.hold(true);
		String refused;
		try {
			refused = post(bob, "/json/doors/repository/getUserSettings").getContentAsString();
			// An empty queue shows the request was withdrawn, not left waiting.
			assertEquals("the request stayed on the repository's queue", 0, waiting("DWA.INTEROP"));
		} finally {
			// Restored in finally so later tests get 60 s and a consuming repository again.
			StandInServer.hold(false);
			ConfigurationImpl.getInstance().setIntegerProperty("repository.processing.timeout", "60");
		}
		assertTrue(refused, refused.contains("MESSAGE_TIMEOUT_AWAITING_CONSUMPTION"));
		// The same answer as before shows the repository consumes again.
		assertEquals(answered, post(bob, "/json/doors/repository/getUserSettings").getContentAsString());
	}

	/**
	 * Broker reconnection: when the broker stops, each broker connection announces its loss and is set up
	 * again every broker.connection.retry.interval.seconds until the broker is back; then requests are
	 * answered and data-change notifications arrive again, once each.
	 */
	@Test(timeout = 180000)
	public void connectionsComeBackWhenTheBrokerIsStartedAgain() throws Exception
	{
		MockHttpSession bob = login("bob", "bob-pw");
		String answered = post(bob, "/json/doors/repository/getUserSettings").getContentAsString();
		BlockingQueue<ApplicationEvent> events = new LinkedBlockingQueue<ApplicationEvent>();
		root().addApplicationListener(event -> {
			if (event instanceof BrokerConnectionLostEvent || event instanceof BrokerConnectionStartedEvent) {
				events.add(event);
			}
		});
		BrokerService broker = router.getBean("broker", BrokerService.class);
		broker.stop();
		broker.waitUntilStopped();
		Thread.sleep(2000); // the connections notice; their loss is announced once they are set up again
		// the same broker as router.xml's, started again (the router finds it by name, the program by address)
		BrokerService again = new BrokerService();
		again.setBrokerName(broker.getBrokerName());
		again.setPersistent(false);
		again.setUseJmx(false);
		again.setUseShutdownHook(false);
		again.setDataDirectoryFile(broker.getDataDirectoryFile());
		// Same port as before, since the program's connections find the broker by address.
		again.addConnector("tcp://127.0.0.1:" + System.getProperty("ers.broker.port"));
		again.start();
		again.waitUntilStarted();
		Set<Object> lost = new HashSet<Object>();
		Set<Object> started = new HashSet<Object>();
		// Stops at six sources, three connections each lost and each started, or after 60 s.
		for (long end = System.currentTimeMillis() + 60000; lost.size() + started.size() < 6 && System.currentTimeMillis() < end;) {
			ApplicationEvent event = events.poll(1, TimeUnit.SECONDS);
			// Sources go into sets, so repeated announcements by one connection count once.
			if (event != null) {
				(event instanceof BrokerConnectionLostEvent ? lost : started).add(event.getSource());
			}
		}
		assertEquals(new HashSet<Object>(Arrays.asList("RMSERVICES", "GENERALSERVICES", "DCSERVICES")), lost);
		assertEquals(new HashSet<Object>(Arrays.asList("RMSERVICES", "GENERALSERVICES", "DCSERVICES")), started);

		// requests are answered again (the router takes up its queues once more)
		bob = null;
		// Retries for up to 30 s, then rethrows the last failure.
		for (long end = System.currentTimeMillis() + 30000; bob == null;) {
			try {
				bob = login("bob", "bob-pw");
			} catch (AssertionError notYet) {
				if (System.currentTimeMillis() > end) {
					throw notYet;
				}
			}
		}
		assertEquals(answered, post(bob, "/json/doors/repository/getUserSettings").getContentAsString());
		// and DataChangeHandler listens on the new connection
		BlockingQueue<ApplicationEvent> reloads = new LinkedBlockingQueue<ApplicationEvent>();
		// A fresh listener after the reconnect, so earlier reloads are not counted.
		root().addApplicationListener((ApplicationListener<ReloadConfigurationEvent>)reloads::add);
		publishDcn("<dcmessage><configuration><type id=\"dwaSettings\" ersSequence=\"8\"/></configuration></dcmessage>");
		assertTrue("no notification after the broker came back", reloads.poll(20, TimeUnit.SECONDS) != null);
		// One more second to catch a duplicate from a second subscription.
		Thread.sleep(1000);
		assertEquals("the notification was handled twice (subscribed again)", 0, reloads.size());
	}
}
