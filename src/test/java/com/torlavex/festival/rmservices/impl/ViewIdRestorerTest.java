package com.torlavex.festival.rmservices.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.rmservices.vo.view.AppliedViewId;

import org.junit.Test;

public class ViewIdRestorerTest
{
	/** A view id whose state is kept as given. */
	public static class RecordingViewId implements AppliedViewId, ViewIdRestorer
	{
		private static final long serialVersionUID = 1L;

		String state;

		public String getState()
		{
			return getClass().getName() + "@" + state;
		}

		public void setState(String serialisedState)
		{
			state = serialisedState;
		}
	}

	private final RmViewImpl rmView = new RmViewImpl(null, null, null, null, null);

	private String restoredState(String serialised)
	{
		return ((RecordingViewId)rmView.getAppliedViewId(serialised)).state;
	}

	@Test
	public void theNamedClassIsCreatedAndGivenEverythingAfterTheFirstSeparator()
	{
		RecordingViewId original = new RecordingViewId();
		original.setState("document@view");
		// The state's own "@" survives, because only the first separator splits.
		assertEquals("document@view", restoredState(original.getState()));
		// Nothing after the separator restores an empty state, not an error.
		assertEquals("", restoredState(RecordingViewId.class.getName() + "@"));
	}

	@Test
	public void statesNotNamingAViewIdClassAreRefused()
	{
		// A class that exists but is not a view id, and a class that does not exist, both give
		// ERROR_LOADING_CLASS.
		for (String state : new String[] { "java.lang.StringBuilder@x", "no.such.ViewId@x" })
		{
			try
			{
				rmView.getAppliedViewId(state);
				fail(state);
			}
			catch (InternalException expected)
			{
				assertEquals(InternalException.Reason.ERROR_LOADING_CLASS, expected.getReason());
			}
		}
		// An empty class name or no separator is INVALID_PARAMETER, raised as a DataModelException
		// rather than an InternalException.
		for (String state : new String[] { "@x", "no separator" })
		{
			try
			{
				rmView.getAppliedViewId(state);
				fail(state);
			}
			catch (DataModelException expected)
			{
				assertEquals(DataModelException.Reason.INVALID_PARAMETER, expected.getReason());
			}
		}
	}
}
