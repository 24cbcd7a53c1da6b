package com.torlavex.festival.generalservices.messaging;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.support.GenericApplicationContext;

public class DeferredMessageDelivererTest
{
	/**
	 * Counts live threads by name across the whole JVM, so the test compares against a baseline
	 * rather than zero.
	 */
	private static int delivererThreads()
	{
		int count = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if ("Deferred Message Deliverer Thread".equals(thread.getName()) && thread.isAlive()) {
				count++;
			}
		}
		return count;
	}

	/** Only the refresh of its own context starts the delivery thread, not a child context's; shutdown ends it. */
	@Test
	public void oneDeliveryThreadForItsOwnContext() throws Exception
	{
		GenericApplicationContext own = new GenericApplicationContext();
		GenericApplicationContext dispatcher = new GenericApplicationContext(own);
		DeferredMessageDeliverer deliverer = new DeferredMessageDeliverer();
		deliverer.setApplicationContext(own);
		deliverer.setPollingIntervalSeconds(1);
		int before = delivererThreads();

		// This event comes from a child of the deliverer's context and must not start a thread.
		deliverer.onApplicationEvent(new ContextRefreshedEvent(dispatcher));
		assertEquals(before, delivererThreads());
		deliverer.onApplicationEvent(new ContextRefreshedEvent(own));
		assertEquals(before + 1, delivererThreads());

		deliverer.shutdown();
		// Shutdown does not wait for the thread to end; poll up to 30 × 100 ms = 3 s.
		for (int i = 0; i < 30 && delivererThreads() > before; i++) {
			Thread.sleep(100);
		}
		assertEquals(before, delivererThreads());
	}
}
