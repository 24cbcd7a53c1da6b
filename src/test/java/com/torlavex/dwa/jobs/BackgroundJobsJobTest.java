package com.torlavex.dwa.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Test;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

import com.torlavex.festival.generalservices.configuration.ReloadConfigurationEvent;

/**
 * Background jobs started by the program itself.
 */
public class BackgroundJobsJobTest extends JobTestSupport
{
	/** Publishes a text message on the data-change topic, as the repository server does. */
	private static void publishDcn(String text) throws Exception
	{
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
		ConfigurableApplicationContext root = (ConfigurableApplicationContext)WebApplicationContextUtils
				.getWebApplicationContext(request("GET", "/").getServletContext()).getParent();
		BlockingQueue<ApplicationEvent> reloads = new LinkedBlockingQueue<ApplicationEvent>();
		root.addApplicationListener(new ApplicationListener<ReloadConfigurationEvent>() {
			@Override
			public void onApplicationEvent(ReloadConfigurationEvent event)
			{
				reloads.add(event);
			}
		});
		publishDcn("<dcmessage><configuration><type id=\"dwaSettings\"");
		publishDcn("<dcmessage><configuration><type id=\"dwaSettings\" ersSequence=\"7\"/></configuration></dcmessage>");
		assertTrue("no reload within 20 s", reloads.poll(20, TimeUnit.SECONDS) != null);
		Thread.sleep(1000);
		assertEquals("the malformed notification reloaded too", 0, reloads.size());
	}

	/** The TRS compact-base-set scheduler runs on festival.xml's weekly schedule (two events there). */
	@Test
	public void compactBaseSetSchedulerFollowsTheConfiguredSchedule() throws Exception
	{
		String builder = bean("trackedResourceSetBuilder", Object.class).toString();
		assertTrue(builder, builder.startsWith("enabled=[true]"));
		String schedule = builder.substring(builder.indexOf("schedule=["));
		assertTrue(schedule, schedule.contains(" 02:00") && schedule.contains(" 02:30"));
		assertEquals(schedule, 1, schedule.split(",").length - 1);
	}
}
