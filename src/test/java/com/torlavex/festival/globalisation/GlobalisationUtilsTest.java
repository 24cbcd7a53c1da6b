package com.torlavex.festival.globalisation;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.springframework.context.support.DelegatingMessageSource;
import org.springframework.context.support.StaticMessageSource;

public class GlobalisationUtilsTest
{
	@Test
	public void findsTheFestivalSourceItselfOrUpItsParentsAndRefusesOthers()
	{
		// Given the Festival source itself, the same instance comes back.
		FestivalResourceBundleMessageSource festival = new FestivalResourceBundleMessageSource(new String[0]);
		assertSame(festival, GlobalisationUtils.findFestivalMessageSource(festival));

		DelegatingMessageSource delegating = new DelegatingMessageSource();
		StaticMessageSource between = new StaticMessageSource();
		delegating.setParentMessageSource(between);
		between.setParentMessageSource(festival);
		// The search walks parent sources of any type, two levels up here.
		assertSame(festival, GlobalisationUtils.findFestivalMessageSource(delegating));

		// Once the chain ends without a Festival source, the lookup throws
		// IllegalArgumentException; a null source returns null instead.
		between.setParentMessageSource(null);
		try
		{
			GlobalisationUtils.findFestivalMessageSource(delegating);
			fail();
		}
		catch (IllegalArgumentException expected)
		{
		}
		assertNull(GlobalisationUtils.findFestivalMessageSource(null));
	}
}
