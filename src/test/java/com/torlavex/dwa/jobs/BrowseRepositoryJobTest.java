package com.torlavex.dwa.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Browsing the repository tree (database root, projects, folders, modules, baselines), a node's path,
 * whether a module has baselines, and the global configuration servers.
 */
public class BrowseRepositoryJobTest extends JobTestSupport
{
	/** The node of this name among a tree reply (the baseline summary entry that follows a module is skipped). */
	static JsonNode node(JsonNode nodes, String name)
	{
		for (JsonNode n : nodes) {
			if (name.equals(n.path("mainAttribute").asText()) && !"BASELINE_SUMMARY".equals(n.path("moduleType").asText())) {
				return n;
			}
		}
		fail(name + " not among " + nodes);
		return null;
	}

	static JsonNode children(MockHttpSession s, String parentGuid) throws Exception
	{
		return json(post(s, "/json/doors/node/getChildren", "parentGuid", parentGuid));
	}

	static String rootGuid(MockHttpSession s) throws Exception
	{
		return json(post(s, "/json/doors/repository/database")).get(0).get("guid").asText();
	}

	/** The GUID of a seeded item, reached by names from the database root as the browser client does. */
	static String guidOf(MockHttpSession s, String... names) throws Exception
	{
		String guid = rootGuid(s);
		for (String name : names) {
			guid = node(children(s, guid), name).get("guid").asText();
		}
		return guid;
	}

	/** A GUID without its client decoration ({baseline,timestamp}) and version field. */
	static String plain(String guid)
	{
		return guid.replaceAll(":\\{[^}]*\\}$", "").replaceAll(":ff[0-9a-f]{8}$", "");
	}

	@Test
	public void theSeededProjectFolderModulesAndBaselineComeBackWithNamesAndGuids() throws Exception
	{
		MockHttpSession s = login("alice", "alice-pw");
		JsonNode root = json(post(s, "/json/doors/repository/database"));
		assertEquals(1, root.size());
		assertEquals("Stand-in Database", root.get(0).get("mainAttribute").asText());
		assertEquals("DATABASE", root.get(0).get("moduleType").asText());

		JsonNode project = node(json(post(s, "/json/doors/repository/getProjects", "rootGuid", rootGuid(s))), "Festival Demo");
		assertEquals("PROJECT", project.get("moduleType").asText());
		JsonNode folder = node(children(s, project.get("guid").asText()), "Requirements");
		assertEquals("FOLDER", folder.get("moduleType").asText());
		assertEquals(plain(project.get("guid").asText()), folder.get("parent").asText());

		JsonNode modules = children(s, folder.get("guid").asText());
		JsonNode stakeholder = node(modules, "Stakeholder Requirements");
		JsonNode system = node(modules, "System Requirements");
		assertEquals("DOCUMENT", stakeholder.get("moduleType").asText());
		assertEquals("/Festival Demo/Requirements/System Requirements", system.get("pathToRoot").asText());
		assertNotEquals(plain(stakeholder.get("guid").asText()), plain(system.get("guid").asText()));

		JsonNode baselines = children(s, stakeholder.get("guid").asText());
		assertEquals(1, baselines.size());
		assertEquals("BASELINE_ENTRY", baselines.get(0).get("moduleType").asText());
		assertEquals("Release 1", baselines.get(0).get("baselineName").asText());
		assertEquals(0, children(s, system.get("guid").asText()).size());
	}

	@Test
	public void pathAndBaselinePresenceFollowTheModule() throws Exception
	{
		MockHttpSession s = login("alice", "alice-pw");
		String stakeholder = guidOf(s, "Festival Demo", "Requirements", "Stakeholder Requirements");
		String system = guidOf(s, "Festival Demo", "Requirements", "System Requirements");

		assertEquals("/Festival Demo/Requirements/Stakeholder Requirements",
				json(post(s, "/json/doors/node/getPath", "guid", stakeholder)).get("path").asText());
		assertTrue(json(post(s, "/json/doors/node/isBaselinePresent", "parentGuid", stakeholder)).get("isBaselinePresent").asBoolean());
		assertFalse(json(post(s, "/json/doors/node/isBaselinePresent", "parentGuid", system)).get("isBaselinePresent").asBoolean());
	}

	@Test
	public void anUnknownContainerIsReportedAsGoneAndHasNoPath() throws Exception
	{
		MockHttpSession s = login("alice", "alice-pw");
		String folder = plain(guidOf(s, "Festival Demo", "Requirements"));
		String unknown = folder.replaceFirst(":1f[0-9a-f]{8}:", ":1f00000077:");

		JsonNode reply = children(s, unknown);
		assertEquals("false", reply.get("success").asText());
		assertEquals("CONTAINER_SOFT_DELETED", reply.get("failureReason").get("msgKey").asText());
		assertEquals("", json(post(s, "/json/doors/node/getPath", "guid", unknown)).get("path").asText());
	}

	/** The servers come with the repository's OSLC configuration, read even when this is the session's first call. */
	@Test
	public void globalConfigurationServersAnswerAsTheFirstCallAfterLogin() throws Exception
	{
		MockHttpSession s = login("bob", "bob-pw");
		Map<String, String> servers = new TreeMap<String, String>();
		for (JsonNode server : json(post(s, "/json/doors/repository/getAllGCServers"))) {
			servers.put(server.get("title").asText(), server.get("configurationPickerURL").asText());
		}
		Map<String, String> seeded = new TreeMap<String, String>();
		seeded.put("Festival Configurations", "http://127.0.0.1:9443/gc/picker");
		seeded.put("Partner Configurations", "http://127.0.0.1:9444/gcm/picker");
		assertEquals(seeded, servers);
	}
}
