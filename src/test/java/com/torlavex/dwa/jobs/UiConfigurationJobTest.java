package com.torlavex.dwa.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationException;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;

/**
 * The configuration values the browser client reads after login (the JSON request timeout).
 */
public class UiConfigurationJobTest extends JobTestSupport
{
	/**
	 * Reads the timeout the way the client sees it, through the JSON endpoint, not from the
	 * configuration object.
	 */
	private static String timeout(MockHttpSession s) throws Exception
	{
		return json(post(s, "/json/doors/configuration/getConfiguration")).get("HTTP_JSON_TIMEOUT").asText();
	}

	@Test
	public void theClientGetsTheConfiguredJsonTimeout() throws Exception
	{
		MockHttpSession s = login("alice", "alice-pw");
		ConfigurationImpl configuration = ConfigurationImpl.getInstance();
		int before = configuration.getIntegerProperty(ConfigurationDefinition.IntegerProperty.HTTP_JSON_TIMEOUT);
		assertEquals(Integer.toString(before), timeout(s));
		// The configuration is one shared instance, so the old value is restored even when an
		// assertion fails.
		try {
			configuration.setIntegerProperty("http.json.timeout", Integer.toString(before + 15));
			assertEquals(Integer.toString(before + 15), timeout(s));
		} finally {
			configuration.setIntegerProperty("http.json.timeout", Integer.toString(before));
		}
	}

	@Test
	public void aTimeoutOutsideItsRangeIsRefusedAndTheClientKeepsTheOldOne() throws Exception
	{
		MockHttpSession s = login("alice", "alice-pw");
		String before = timeout(s);
		// 0 and 3601 are both outside the accepted range. Each must throw and leave the value the
		// client reads unchanged.
		assertThrows(ConfigurationException.class, () -> ConfigurationImpl.getInstance().setIntegerProperty("http.json.timeout", "0"));
		assertThrows(ConfigurationException.class, () -> ConfigurationImpl.getInstance().setIntegerProperty("http.json.timeout", "3601"));
		assertEquals(before, timeout(s));
	}
}
