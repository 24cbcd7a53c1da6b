package com.torlavex.dwa.jobs;

import static com.torlavex.dwa.jobs.BrowseRepositoryJobTest.guidOf;
import static com.torlavex.dwa.jobs.BrowseRepositoryJobTest.plain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Addresses. GUIDs to URNs and back, opening a module or object from a URN or URL, absolute and heading
 * numbers, and the module opened for a baseline or a global configuration.
 */
public class AddressesJobTest extends JobTestSupport
{
	private static final String REPOSITORY = "/json/doors/repository/";

	/**
	 * Posts a repository operation with name/value pairs and parses the JSON reply.
	 */
	private static JsonNode call(MockHttpSession s, String operation, String... nameValuePairs) throws Exception
	{
		return json(post(s, REPOSITORY + operation, nameValuePairs));
	}

	private static String urn(MockHttpSession s, String guid) throws Exception
	{
		return call(s, "getUrnFromGuid", "guid", guid).get("URN").asText();
	}

	private static String module(MockHttpSession s) throws Exception
	{
		return guidOf(s, "Festival Demo", "Requirements", "Stakeholder Requirements");
	}

	/** The GUID of a module view, as the client's view list gives it. */
	private static String view(MockHttpSession s, String module, String name) throws Exception
	{
		for (JsonNode view : json(post(s, "/json/doors/documentnode/getViewList", "moduleGuid", module))) {
			if (name.equals(view.get("viewName").asText())) {
				return view.get("viewGuid").asText();
			}
		}
		// Fails the test rather than returning null when the module has no view of that name.
		throw new AssertionError("no view " + name);
	}

	/**
	 * Refusals come back as success "false" with a message key in the body, so the test checks the
	 * body.
	 */
	private static void assertFailure(String msgKey, JsonNode reply)
	{
		assertEquals(reply.toString(), "false", reply.path("success").asText());
		assertEquals(msgKey, reply.get("failureReason").get("msgKey").asText());
	}

	@Test
	public void aGuidTurnedIntoAUrnAndBackGivesTheSameObject() throws Exception
	{
		MockHttpSession s = login("alice", "alice-pw");
		String module = module(s);
		String moduleUrn = urn(s, module);
		// A module URN ends in -M- and eight hex digits.
		assertTrue(moduleUrn, moduleUrn.matches("urn:rational:ers-[0-9a-f]+:1-[0-9a-f]+-M-[0-9a-f]{8}"));
		assertEquals(plain(module), plain(call(s, "getGuidFromUrn", "urn", moduleUrn).get("guid").asText()));

		String object = call(s, "interpretAbsoluteNumber", "absNo", "2", "documentGuid", module).get("objectGuid").asText();
		String objectUrn = urn(s, object);
		// An object URN is the module's with -O- and the absolute number before the last segment;
		// absolute number 2 gives ...-O-2-<the module's eight digits>.
		assertTrue(objectUrn, objectUrn.endsWith("-O-2" + moduleUrn.substring(moduleUrn.lastIndexOf('-'))));
		assertEquals(plain(object), plain(call(s, "getGuidFromUrn", "urn", objectUrn).get("guid").asText()));

		JsonNode opened = call(s, "openDocFromUrn", "urn", objectUrn);
		assertEquals(plain(object), plain(opened.get("objGuid").asText()));
		assertEquals(plain(module), plain(opened.get("docGuid").asText()));

		// a folder comes back as the container address the repository resolves to the same folder
		String folderUrn = urn(s, guidOf(s, "Festival Demo", "Requirements"));
		String folder = call(s, "getGuidFromUrn", "urn", folderUrn).get("guid").asText();
		// A folder has no document to open, so its resolution is checked through its path.
		assertEquals("/Festival Demo/Requirements", json(post(s, "/json/doors/node/getPath", "guid", folder)).get("path").asText());
	}

	@Test
	public void urlsAndUrnsOpenTheObjectOrModuleTheyName() throws Exception
	{
		MockHttpSession s = login("alice", "alice-pw");
		String module = module(s);
		String objectUrn = urn(s, call(s, "interpretAbsoluteNumber", "absNo", "3", "documentGuid", module).get("objectGuid").asText());

		JsonNode byUrl = call(s, "interpretURL", "url", "http://localhost:8080/dwa/rm/" + objectUrn);
		assertEquals(plain(module), byUrl.get("documentGuid").asText());
		// the older doors: form names database, module and absolute number
		String[] parts = objectUrn.substring(objectUrn.lastIndexOf(':') + 1).split("-");
		JsonNode byDoorsUrl = call(s, "interpretURL", "url", "doors://localhost:36677/?version=2,prodID=0,dbid=" + parts[1]
				+ ",container=" + parts[4] + ",object=" + parts[3]);
		assertEquals(byUrl.get("objectGuid").asText(), byDoorsUrl.get("objectGuid").asText());

		// An empty view parameter still resolves to the module.
		assertEquals(plain(module), call(s, "interpretURN", "urn", urn(s, module), "view", "").get("documentGuid").asText());
	}

	@Test
	public void addressesThatCannotBeOpenedAreRefused() throws Exception
	{
		MockHttpSession s = login("alice", "alice-pw");
		String module = module(s);
		String moduleUrn = urn(s, module);

		assertFailure("SCHEME_NOT_SUPPORTED", call(s, "interpretURL", "url", "ftp://localhost/" + moduleUrn));
		assertFailure("FOLDER_URL_NOT_SUPPORTED",
				call(s, "interpretURN", "urn", urn(s, guidOf(s, "Festival Demo", "Requirements")), "view", ""));
		assertFailure("CONTAINER_ID_NOT_FOUND",
				call(s, "interpretURN", "urn", moduleUrn.replaceFirst("-M-[0-9a-f]{8}$", "-M-00000077"), "view", ""));

		// the seeded modules are not opted in to a global configuration: the client gets what it needs to recover
		String context = "http://127.0.0.1:9443/gc/configuration/1";
		JsonNode mismatch = call(s, "interpretURN", "urn", moduleUrn, "view", "", "configurationContext", context);
		assertFailure("OPTED_IN_MISMATCH", mismatch);
		// Even on a mismatch the reply still names the document.
		assertEquals(plain(module), mismatch.get("documentGuid").asText());
		assertFailure("OPTED_IN_MISMATCH",
				call(s, "getVersionedGuidForOpenModuleAsPerGC", "guid", module, "viewId", view(s, module, "Priorities"),
						"configurationContext", context));
	}

	@Test
	public void absoluteAndHeadingNumbersResolveWithinTheModule() throws Exception
	{
		MockHttpSession s = login("alice", "alice-pw");
		String module = module(s);
		// The heading number "1." names object 1 in the seed; the trailing dot marks it as a
		// heading number.
		String introduction = call(s, "interpretAbsoluteNumber", "absNo", "1.", "documentGuid", module).get("objectGuid").asText();
		assertTrue(urn(s, introduction).contains("-O-1-"));
		assertTrue(urn(s, call(s, "interpretAbsoluteNumber", "absNo", "4", "documentGuid", module).get("objectGuid").asText())
				.contains("-O-4-"));

		assertFailure("OBJECT_NOT_FOUND", call(s, "interpretAbsoluteNumber", "absNo", "99", "documentGuid", module));
		// "9." is a well-formed heading number with no object behind it, so it is not found rather
		// than invalid.
		assertFailure("OBJECT_NOT_FOUND", call(s, "interpretAbsoluteNumber", "absNo", "9.", "documentGuid", module));
		// Text that is neither an absolute nor a heading number is refused as invalid.
		assertFailure("INVALID_ABSOLUTE_NO", call(s, "interpretAbsoluteNumber", "absNo", "REQ2", "documentGuid", module));
	}

	@Test
	public void theResourceUrlOfAModuleOrObjectCarriesItsUrn() throws Exception
	{
		MockHttpSession s = login("alice", "alice-pw");
		String module = module(s);
		String view = view(s, module, "Priorities");
		String moduleUrl = json(post(s, "/json/doors/documentnode/getDoorsResourceUrl", "guid", module, "viewGuid", view))
				.get("URL").asText();
		// With a view given the module URL contains the URN but need not end with it; the object
		// URL below does end with it.
		assertTrue(moduleUrl, moduleUrl.contains("/rm/" + urn(s, module)));
		assertEquals(plain(module), call(s, "interpretURL", "url", moduleUrl).get("documentGuid").asText());

		String object = call(s, "interpretAbsoluteNumber", "absNo", "2", "documentGuid", module).get("objectGuid").asText();
		String objectUrl = json(post(s, "/json/doors/documentnode/getDoorsResourceUrl", "guid", object)).get("URL").asText();
		assertTrue(objectUrl, objectUrl.endsWith("/rm/" + urn(s, object)));
	}

	@Test
	public void aBaselineOpensItsModule() throws Exception
	{
		MockHttpSession s = login("alice", "alice-pw");
		String module = module(s);
		// The module's first child in the browse tree is taken as its baseline.
		String baseline = BrowseRepositoryJobTest.children(s, module).get(0).get("guid").asText();
		String view = view(s, module, "Priorities");
		JsonNode address = call(s, "getVersionedGuidForOpenModuleAsPerGC", "guid", baseline, "viewId", view);
		assertEquals(plain(module), address.get("documentGuid").asText());
		// The view passed in is carried back unchanged in the answer.
		assertEquals(plain(view), address.get("viewGuid").asText());
	}
}
