package com.torlavex.dwa.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torlavex.festival.datamodel.api.exception.ServerException;

/**
 * Create, create-and-initialise, move, copy, soft-delete and undelete objects (DocumentNodeController,
 * RmCoreImpl, HierarchyObjectImp, the operations, DataObjectManagerImp.writeAllChanges, the stand-in's CreateObject,
 * RequirementCreateAndInitialise, MoveObject, CopyPasteObject, DeleteObject and UndeleteObject). Works only on
 * objects it creates after the last object of module 4 ("System Requirements"); the page is read back in view order.
 */
public class ObjectStructureJobTest extends JobTestSupport
{
	private static final String DOC = "/json/doors/documentnode/";
	static final String MODULE_4 = "AB:00000000000000a1:21:2100000004:28ffffffff";
	static final String TICKETING = "AB:00000000000000a1:23:2100000004:2800000001";

	private static MockHttpSession session;

	/** Logs in with the Edit package (the login's own "package" parameter); the harness login takes the default. */
	static MockHttpSession editor(String user, String password) throws Exception
	{
		return login(user, password, "package", "EDITOR");
	}

	@BeforeClass
	public static void logIn() throws Exception
	{
		session = editor("alice", "alice-pw");
	}

	static JsonNode call(MockHttpSession s, String path, String... nameValuePairs) throws Exception
	{
		return new ObjectMapper().readTree(post(s, path, nameValuePairs).getContentAsString());
	}

	/** The module's page: "absno level" of each row, in view order. */
	static List<String> page(MockHttpSession s) throws Exception
	{
		JsonNode page = call(s, DOC + "getPage", "documentGuid", MODULE_4, "startIndex", "0", "fetchCount", "100");
		List<String> rows = new ArrayList<String>();
		for (JsonNode item : page.path("items")) {
			rows.add(item.path("absoluteNumber").asText() + " " + item.path("level").asText());
		}
		return rows;
	}

	static String abs(String guid)
	{
		return "" + Integer.parseInt(guid.substring(guid.lastIndexOf(":28") + 3), 16);
	}

	/** A new top-level object after the module's last top-level object, to work under. */
	static String newTopLevelObject(MockHttpSession s) throws Exception
	{
		List<String> rows = page(s);
		String last = TICKETING;
		for (String row : rows) {
			if (row.endsWith(" 1")) {
				last = object(4, Integer.parseInt(row.split(" ")[0]));
			}
		}
		return create(s, last, "AFTER");
	}

	static String create(MockHttpSession s, String reference, String placement) throws Exception
	{
		JsonNode created = call(s, DOC + "createObject", "objectGuid", reference, "placement", placement);
		assertEquals(created.toString(), "true", created.path("success").asText());
		return created.path("guid").asText();
	}

	/** The GUIDs of an object's children, as the tree lists them. */
	private static List<String> childGuids(MockHttpSession s, String parentGuid) throws Exception
	{
		List<String> guids = new ArrayList<String>();
		for (JsonNode child : BrowseRepositoryJobTest.children(s, parentGuid)) {
			guids.add(child.path("guid").asText());
		}
		return guids;
	}

	/** The rows of the page from a row "absno level" on, as many as asked for. */
	private static List<String> rowsFrom(List<String> rows, String guid, int count)
	{
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).startsWith(abs(guid) + " ")) {
				return rows.subList(i, Math.min(rows.size(), i + count));
			}
		}
		fail(abs(guid) + " not on the page " + rows);
		return null;
	}

	private static String row(String guid, int level)
	{
		return abs(guid) + " " + level;
	}

	/** Objects created, moved, copied with and without descendants, soft-deleted and undeleted, each seen on the page. */
	@Test
	public void structureChangesShowOnThePageInTheirPlace() throws Exception
	{
		String a = newTopLevelObject(session);
		String b = create(session, a, "BELOW");
		String c = create(session, b, "AFTER");
		assertEquals(List.of(row(a, 1), row(b, 2), row(c, 2)), rowsFrom(page(session), a, 3));

		JsonNode moved = call(session, DOC + "moveObject", "objectGuid", c, "targetGuid", b, "placement", "BELOW");
		assertEquals(moved.toString(), c, moved.path("guid").asText());
		assertEquals(List.of(row(a, 1), row(b, 2), row(c, 3)), rowsFrom(page(session), a, 3));

		// a copy of a with its descendants right after a, then one of a alone before a
		JsonNode tree = call(session, DOC + "copyObject", "objectGuid", a, "targetGuid", a, "placement", "AFTER",
				"includeDescendants", "true");
		String a2 = tree.path("copiedGuid").asText();
		List<String> after = rowsFrom(page(session), a, 6);
		assertEquals(row(a2, 1), after.get(3));
		assertEquals(List.of("2", "3"), List.of(after.get(4).split(" ")[1], after.get(5).split(" ")[1]));
		String single = call(session, DOC + "copyObject", "objectGuid", a, "targetGuid", a, "placement", "BEFORE",
				"includeDescendants", "false").path("copiedGuid").asText();
		assertEquals(List.of(row(single, 1), row(a, 1), row(b, 2)), rowsFrom(page(session), single, 3));

		// soft delete b (with c below it): both leave the page; undelete brings them back under a
		JsonNode deleted = call(session, DOC + "softDeleteObject", "objectGuid", b);
		assertEquals(deleted.toString(), b, deleted.path("deletedObjectGuid").asText());
		assertEquals(List.of(row(a, 1), row(a2, 1)), rowsFrom(page(session), a, 2));
		JsonNode undeleted = call(session, DOC + "undeleteObject", "objectGuid", b);
		assertEquals(undeleted.toString(), b, undeleted.path("deletedObjectGuid").asText());
		MockHttpSession other = editor("admin", "admin");
		assertEquals(List.of(row(a, 1), row(b, 2), row(c, 3), row(a2, 1)), rowsFrom(page(other), a, 4));
	}

	/** A copy placed under another object leaves the original among its own parent's children. */
	@Test
	public void copyLeavesTheOriginalUnderItsParent() throws Exception
	{
		String x = newTopLevelObject(session);
		String a = newTopLevelObject(session);
		String b = create(session, a, "BELOW");
		assertEquals(List.of(b), childGuids(session, a));
		String copy = call(session, DOC + "copyObject", "objectGuid", b, "targetGuid", x, "placement", "BELOW",
				"includeDescendants", "false").path("copiedGuid").asText();
		assertEquals(List.of(row(x, 1), row(copy, 2), row(a, 1), row(b, 2)), rowsFrom(page(session), x, 4));
		assertEquals(List.of(b), childGuids(session, a));
	}

	/**
	 * Create-and-initialise places a new object with the attribute values given, below an object that already has
	 * a child: first under it, read on the creating session's next page read as on a fresh session's.
	 */
	@Test
	public void createAndInitialiseSetsTheValues() throws Exception
	{
		String a = newTopLevelObject(session);
		String b = create(session, a, "BELOW");
		assertEquals(List.of(row(a, 1), row(b, 2)), rowsFrom(page(session), a, 2));
		JsonNode created = call(session, DOC + "createAndInitialiseObject", "objectGuid", a, "placement", "BELOW",
				"commandJSON", "{\"Priority\":\"Low\",\"Object Text\":\"Made by createAndInitialise\"}");
		// the new object's address: .../rm/urn:rational:ers-REPO:1-DB-O-<absno>-<module>
		String urn = created.path("URN").asText();
		assertTrue(created.toString(), urn.matches(".*/rm/urn:rational:ers-00000000000000a1:1-00000000000000a1-O-[0-9]+-00000004"));
		String guid = object(4, Integer.parseInt(urn.split("-O-")[1].split("-")[0]));
		for (MockHttpSession s : new MockHttpSession[] { session, editor("admin", "admin") }) {
			assertEquals(List.of(row(a, 1), row(guid, 2), row(b, 2)), rowsFrom(page(s), a, 3));
			JsonNode attributes = call(s, "/json/doors/node/getAttributes", "objectGuid", guid);
			assertTrue(attributes.toString(), attributes.toString().contains("\"attributeId\":\"Priority\"") && attributes.toString().contains("\"value\":\"Low\""));
			assertTrue(attributes.toString(), attributes.toString().contains("Made by createAndInitialise"));
		}
	}

	/** Moving an object below itself or below its own descendant is refused, and nothing moves. */
	@Test
	public void moveIntoItselfIsRefused() throws Exception
	{
		String a = newTopLevelObject(session);
		String b = create(session, a, "BELOW");
		for (String target : new String[] { a, b }) {
			try {
				post(session, DOC + "moveObject", "objectGuid", a, "targetGuid", target, "placement", "BELOW");
				fail("moved below " + target);
			} catch (Exception e) {
				Throwable cause = e;
				while (!(cause instanceof ServerException) && cause.getCause() != null) {
					cause = cause.getCause();
				}
				assertEquals(ServerException.Reason.CANNOT_MOVE_INTO_SELF, ((ServerException)cause).getReason());
			}
		}
		assertEquals(List.of(row(a, 1), row(b, 2)), rowsFrom(page(editor("admin", "admin")), a, 2));
	}

	/** A missing or unknown placement creates nothing and answers the MVC error view; undeleting a live object is refused. */
	@Test
	public void badRequestsChangeNothing() throws Exception
	{
		String a = newTopLevelObject(session);
		int size = page(session).size();
		for (String placement : new String[] { null, "SIDEWAYS" }) {
			JsonNode answer = placement == null ? call(session, DOC + "createObject", "objectGuid", a)
					: call(session, DOC + "createObject", "objectGuid", a, "placement", placement);
			assertEquals("false", answer.path("success").asText());
			assertEquals("MVC_ERROR", answer.path("failureReason").path("msgKey").asText());
		}
		assertEquals(size, page(session).size());
		try {
			post(session, DOC + "undeleteObject", "objectGuid", a);
			fail("undeleted a live object");
		} catch (Exception e) {
			assertTrue(String.valueOf(e.getCause()), String.valueOf(e.getCause()).contains("'" + a + "' was not soft deleted"));
		}
	}
}
