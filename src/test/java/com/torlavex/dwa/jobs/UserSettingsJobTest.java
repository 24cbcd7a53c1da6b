package com.torlavex.dwa.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * The browser client's user settings, kept by the repository per user.
 */
public class UserSettingsJobTest extends JobTestSupport
{
	private static String read(MockHttpSession s) throws Exception
	{
		MockHttpServletResponse response = post(s, "/json/doors/repository/getUserSettings");
		assertEquals(200, response.getStatus());
		return response.getContentAsString();
	}

	@Test
	public void aValueSetIsReadBack() throws Exception
	{
		MockHttpSession s = login("bob", "bob-pw");
		// nanoTime makes the value vary between runs, so the read-back cannot pass on settings
		// stored earlier.
		String settings = "{\"explorerWidth\":" + (System.nanoTime() % 1000) + ",\"lastModule\":\"System Requirements\"}";
		// A successful set answers with an empty JSON array.
		assertEquals("[]", post(s, "/json/doors/repository/setUserSettings", "userSettings", settings).getContentAsString());
		assertEquals(settings, read(s));
		// kept by the repository, not the web session
		assertEquals(settings, read(login("bob", "bob-pw")));
	}

	@Test
	public void settingsBelongToTheirUserAndAreChangedOnlyByAPostWithAValue() throws Exception
	{
		MockHttpSession alice = login("alice", "alice-pw");
		MockHttpSession bob = login("bob", "bob-pw");
		String aliceSettings = "{\"owner\":\"alice\",\"at\":" + System.nanoTime() + "}";
		post(alice, "/json/doors/repository/setUserSettings", "userSettings", aliceSettings);
		// Bob's write must not change alice's settings.
		post(bob, "/json/doors/repository/setUserSettings", "userSettings", "{\"owner\":\"bob\"}");
		assertEquals(aliceSettings, read(alice));

		// A GET to the setter gets 405, and a POST without userSettings throws. Neither may change
		// alice's stored settings.
		MockHttpServletResponse get = get(alice, "/json/doors/repository/setUserSettings", null, "userSettings", "{}");
		assertEquals(405, get.getStatus());
		assertThrows(Exception.class, () -> post(alice, "/json/doors/repository/setUserSettings"));
		assertEquals(aliceSettings, read(alice));
	}
}
