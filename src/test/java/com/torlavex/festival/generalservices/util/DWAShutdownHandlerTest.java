package com.torlavex.festival.generalservices.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.support.GenericApplicationContext;

public class DWAShutdownHandlerTest
{
	private final List<String> closed = new ArrayList<String>();

	/**
	 * The name is recorded before any throw, so a failing bean still shows as called.
	 */
	private DWAShutdownAware bean(final String name, final boolean fails)
	{
		return new DWAShutdownAware() {
			@Override
			public void shutdown()
			{
				closed.add(name);
				if (fails) {
					throw new IllegalStateException(name + " cannot close");
				}
			}
		};
	}

	/** Only its own context's close shuts the beans down, each once, in order, past one that fails. */
	@Test
	public void ownContextCloseShutsEveryBeanDownOnce()
	{
		GenericApplicationContext own = new GenericApplicationContext();
		GenericApplicationContext child = new GenericApplicationContext(own);
		DWAShutdownHandler handler = new DWAShutdownHandler(
				Arrays.asList(bean("messages", false), bean("sessions", true), bean("broker", false)));
		handler.setApplicationContext(own);

		// Closing a child context must shut nothing down.
		handler.onApplicationEvent(new ContextClosedEvent(child));
		assertEquals(Arrays.asList(), closed);

		handler.onApplicationEvent(new ContextClosedEvent(own));
		// The exception from "sessions" does not stop "broker"; beans are shut down in list order.
		assertEquals(Arrays.asList("messages", "sessions", "broker"), closed);

		// A second close of the same context calls no bean again.
		handler.onApplicationEvent(new ContextClosedEvent(own));
		assertEquals(3, closed.size());
	}
}
