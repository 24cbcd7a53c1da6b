package com.torlavex.dwa.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Edit attribute values with each editor (lockForEdit, writeValueAndReleaseLock, releaseLock), through
 * BaseEditController, RmCoreImpl, HierarchyObjectImp, ModifyAttributeValueOperation, DataObjectManagerImp.writeAllChanges
 * and the stand-in's RequestLock, EditObjectAttribute and ReleaseLock. Edits only objects it creates in module 4; values
 * are read back in another session, so from the repository.
 */
public class EditAttributeJobTest extends JobTestSupport
{
	private static final String DEF = "AB:00000000000000a1:19:19";
	private static final String OBJECT_TEXT = DEF + "00000002", PRIORITY = DEF + "0000000b", RISK = DEF + "0000000c",
			DUE_DATE = DEF + "0000000d", OWNER = DEF + "0000000f", BUDGET = DEF + "00000010", STAGE = DEF + "00000011",
			AUDIENCE = DEF + "00000012";

	private static MockHttpSession alice;
	private static MockHttpSession admin;

	@BeforeClass
	public static void logIn() throws Exception
	{
		alice = ObjectStructureJobTest.editor("alice", "alice-pw");
		admin = ObjectStructureJobTest.editor("admin", "admin");
	}

	private static JsonNode call(MockHttpSession s, String path, String... nameValuePairs) throws Exception
	{
		return ObjectStructureJobTest.call(s, path, nameValuePairs);
	}

	private static JsonNode lock(MockHttpSession s, String editor, String object, String attrDef) throws Exception
	{
		return call(s, "/json/doors/" + editor + "/lockForEdit", "objectGuid", object, "attrDefGuid", attrDef);
	}

	/** Locks with the editor (or lockEditor), writes the value parameters and returns the answer to the write. */
	private static JsonNode edit(String editor, String lockEditor, String object, String attrDef, String... value)
			throws Exception
	{
		JsonNode locked = lock(alice, lockEditor, object, attrDef);
		assertEquals(locked.toString(), "true", locked.path("lock").path("held").asText());
		List<String> parameters = new ArrayList<String>(Arrays.asList("viewGuid", "", "objectGuid", object,
				"attrDefGuid", attrDef, "valueBlank", "false"));
		parameters.addAll(Arrays.asList(value));
		return call(alice, "/json/doors/" + editor + "/writeValueAndReleaseLock", parameters.toArray(new String[0]));
	}

	/**
	 * The object's attribute values as another session reads them: name to value; dates as year-month-day (month from
	 * 0), enumerations as the labels of the stored indexes, joined by ", ".
	 */
	private static Map<String, String> values(String object) throws Exception
	{
		Map<String, String> values = new HashMap<String, String>();
		call(admin, "/json/doors/node/getAttributes", "objectGuid", object).path("Attributes").forEach(
				group -> group.path("values").forEach(v -> values.put(v.path("attributeId").asText(), value(v))));
		return values;
	}

	private static String value(JsonNode v)
	{
		if (v.has("year")) {
			return v.path("year").asText() + "-" + v.path("month").asText() + "-" + v.path("day").asText();
		}
		if (!v.has("domain")) {
			return v.path("value").asText();
		}
		Map<String, String> labels = new HashMap<String, String>();
		v.path("domain").forEach(d -> labels.put(d.path("value").asText(), d.path("label").asText()));
		List<String> chosen = new ArrayList<String>();
		(v.path("value").isArray() ? v.path("value") : List.of(v.path("value"))).forEach(i -> chosen.add(labels.get(i.asText())));
		return String.join(", ", chosen);
	}

	/** Every editor writes a value of its kind; the repository holds it afterwards and the lock is gone. */
	@Test
	public void eachEditorWritesItsValue() throws Exception
	{
		String object = ObjectStructureJobTest.newTopLevelObject(alice);
		List<JsonNode> answers = new ArrayList<JsonNode>();
		// the string and text editors take the HTML of the browser's editor; enumerations are chosen by label
		answers.add(edit("stringedit", "stringedit", object, PRIORITY, "value", "<div>Must</div>"));
		answers.add(edit("textedit", "textedit", object, OBJECT_TEXT, "value", "<div>Written by the <b>text</b> editor</div>"));
		answers.add(edit("integeredit", "integeredit", object, RISK, "value", "4"));
		answers.add(edit("realedit", "realedit", object, BUDGET, "value", "2.5"));
		answers.add(edit("singlevalueenumedit", "singlevalueenumedit", object, STAGE, "value", "Tent"));
		answers.add(edit("multivalueenumedit", "multivalueenumedit", object, AUDIENCE, "value", "Families", "value", "Press"));
		answers.add(edit("usernameedit", "usernameedit", object, OWNER, "value", "bob"));
		answers.add(edit("datetimeedit", "datetimeedit", object, DUE_DATE, "year", "2025", "month", "5", "day", "20",
				"hours", "12", "minutes", "30", "seconds", "0"));
		for (JsonNode answer : answers) {
			assertEquals(answer.toString(), "false", answer.path("lock").path("held").asText());
		}
		Map<String, String> values = values(object);
		assertEquals("Must", values.get("Priority"));
		assertTrue(values.get("Object Text"), values.get("Object Text").matches(".*Written by the .*text.* editor.*"));
		assertEquals("4", values.get("Risk"));
		assertEquals("2.5", values.get("Budget"));
		assertEquals("Tent", values.get("Stage"));
		assertEquals("Families, Press", values.get("Audience"));
		assertEquals("bob", values.get("Owner"));
		assertEquals("2025-5-20", values.get("Due Date"));

		// the date editor locks through the date-time editor and writes the day alone
		JsonNode refused = lock(alice, "dateedit", object, DUE_DATE);
		assertEquals(refused.toString(), "false", refused.path("lock").path("held").asText());
		edit("dateedit", "datetimeedit", object, DUE_DATE, "year", "2026", "month", "0", "day", "2");
		assertEquals("2026-0-2", values(object).get("Due Date"));
	}

	/** A named anchor (no href) in the editor's HTML is written as its text. */
	@Test
	public void anchorWithoutHrefKeepsItsText() throws Exception
	{
		String object = ObjectStructureJobTest.newTopLevelObject(alice);
		JsonNode answer = edit("textedit", "textedit", object, OBJECT_TEXT, "value", "<div>See <a name=\"n1\">the note</a></div>");
		assertEquals(answer.toString(), "false", answer.path("lock").path("held").asText());
		String page = call(admin, "/json/doors/documentnode/getPage", "documentGuid", ObjectStructureJobTest.MODULE_4,
				"startIndex", "0", "fetchCount", "100").toString();
		assertTrue(page, page.contains("See the note"));
	}

	/** A lock held by another session is refused until released; releaseLock leaves no lock. */
	@Test
	public void aLockHeldElsewhereIsRefused() throws Exception
	{
		String object = ObjectStructureJobTest.newTopLevelObject(alice);
		assertEquals("true", lock(alice, "integeredit", object, RISK).path("lock").path("held").asText());
		JsonNode refused = lock(admin, "integeredit", object, RISK);
		assertEquals(refused.toString(), "false", refused.path("success").asText());
		assertEquals("false", refused.path("lock").path("held").asText());
		JsonNode released = call(alice, "/json/doors/integeredit/releaseLock", "objectGuid", object);
		assertEquals(released.toString(), "false", released.path("lock").path("held").asText());
		assertEquals("true", lock(admin, "integeredit", object, RISK).path("lock").path("held").asText());
		call(admin, "/json/doors/integeredit/releaseLock", "objectGuid", object);
	}

	/** Values of the wrong form are refused with the editor's error view, and the value stays as it was. */
	@Test
	public void valuesOfTheWrongFormAreRefused() throws Exception
	{
		String object = ObjectStructureJobTest.newTopLevelObject(alice);
		edit("integeredit", "integeredit", object, RISK, "value", "3");
		// text for the integer editor is refused when the request is bound
		lock(alice, "integeredit", object, RISK);
		assertEquals(400, post(alice, "/json/doors/integeredit/writeValueAndReleaseLock", "viewGuid", "", "objectGuid",
				object, "attrDefGuid", RISK, "value", "three", "valueBlank", "false").getStatus());
		call(alice, "/json/doors/integeredit/releaseLock", "objectGuid", object);
		// a real number or text for an integer attribute, an unknown user, a number for a user: the repository
		// refuses them; an unknown enumeration label: the editor
		for (JsonNode failed : new JsonNode[] { edit("realedit", "integeredit", object, RISK, "value", "1.5"),
				edit("stringedit", "integeredit", object, RISK, "value", "<div>three</div>"),
				edit("usernameedit", "usernameedit", object, OWNER, "value", "nobody"),
				edit("integeredit", "usernameedit", object, OWNER, "value", "7"),
				edit("singlevalueenumedit", "singlevalueenumedit", object, STAGE, "value", "No such stage") }) {
			assertEquals(failed.toString(), "false", failed.path("success").asText());
			assertTrue(failed.toString(), failed.path("failureReason").path("logMsg").asText().length() > 0);
		}
		Map<String, String> values = values(object);
		assertEquals("3", values.get("Risk"));
		assertEquals("", values.get("Owner"));
	}
}
