package com.torlavex.dwa.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.web.util.NestedServletException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torlavex.dwa.ui.mvc.view.json.GetHierarchyView;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.impl.vo.view.HeadingDefinitionImpl;
import com.torlavex.festival.rmservices.vo.view.HeadingDefinition;
import com.torlavex.festival.rmservices.vo.view.Requirement;
import com.torlavex.festival.rmservices.vo.view.ViewResults;

/**
 * Open a module and read it through its views (DocumentNodeController, RmViewImpl, DocumentImp, the
 * stand-in's GetViewContent and Find), the page and hierarchy views, filters, and an object's attributes
 * (NodeController). Reads module 3 ("Stakeholder Requirements") only; its filters live in this test's session.
 */
public class ModuleViewJobTest extends JobTestSupport
{
	/**
	 * Every request of this class goes through this prefix, so DOC + "getPage" is the page
	 * operation of the module-view controller.
	 */
	private static final String DOC = "/json/doors/documentnode/";
	private static final String MODULE_3 = "AB:00000000000000a1:21:2100000003:28ffffffff";
	private static final String STANDARD_VIEW = "AB:00000000000000a1:1a:1a00000000:2100000003";
	/** Seeded view "Priorities" of module 3: objects with Priority "High", columns Priority, Risk, Owner. */
	private static final String PRIORITIES_VIEW = "AB:00000000000000a1:1a:1a00000001:2100000003";
	private static final String HIGH = "<Filter><Condition attribute=\"Priority\" value=\"High\"/></Filter>";

	/**
	 * One session shared by all tests of this class, created once in logIn. Filters defined by one
	 * test stay defined in it for the tests that follow.
	 */
	private static MockHttpSession session;

	@BeforeClass
	public static void logIn() throws Exception
	{
		// A plain login without the EDITOR package; this class only reads module 3.
		session = login("alice", "alice-pw");
	}

	private static JsonNode call(String path, String... nameValuePairs) throws Exception
	{
		// Reuses ObjectStructureJobTest's JSON post with this class's session, so both classes
		// parse answers the same way.
		return ObjectStructureJobTest.call(session, path, nameValuePairs);
	}

	private static JsonNode page(String view, int start, int count) throws Exception
	{
		// A null view leaves viewGuid out of the request entirely, so the server picks the
		// module's default view.
		return view == null ? call(DOC + "getPage", "documentGuid", MODULE_3, "startIndex", "" + start, "fetchCount", "" + count)
				: call(DOC + "getPage", "documentGuid", MODULE_3, "viewGuid", view, "startIndex", "" + start, "fetchCount", "" + count);
	}

	private static List<String> field(JsonNode items, String key)
	{
		List<String> values = new ArrayList<String>();
		for (JsonNode item : items) {
			values.add(item.path(key).asText());
		}
		return values;
	}

	private static JsonNode find(String operation, String view, int start, String term, boolean regExp, boolean matchCase)
			throws Exception
	{
		return find(operation, view, null, start, term, regExp, matchCase);
	}

	/** A new search from an object; in a filtered view the client sends the filter's definition along. */
	private static JsonNode find(String operation, String view, String filter, int start, String term, boolean regExp,
			boolean matchCase) throws Exception
	{
		// Every find is a new search (isNewSearch "true") that starts at object "start" of module
		// 3.
		List<String> parameters = new ArrayList<String>(List.of("documentGuid", MODULE_3, "viewGuid", view, "startGuid",
				object(3, start), "searchTerm", term, "isRegExp", "" + regExp, "matchCase", "" + matchCase, "isNewSearch", "true"));
		if (filter != null) {
			// The filter's XML is sent only for a filtered view; for a named view the parameter is
			// left out.
			parameters.addAll(List.of("filterDefinitionXml", filter));
		}
		return call(DOC + operation, parameters.toArray(new String[0]));
	}

	/** The module's objects in view order with paragraph numbers, headings and text, and a later page. */
	@Test
	public void getPageListsTheObjectsInViewOrder() throws Exception
	{
		JsonNode page = page(null, 0, 50);
		JsonNode items = page.path("items");
		assertEquals("Stakeholder Requirements", page.path("documentName").asText());
		// estimatedViewSize equals the number of items only while the whole module fits in the 50
		// rows fetched.
		assertEquals(items.size(), page.path("estimatedViewSize").asInt());
		assertEquals(object(3, 1), items.get(0).path("objectId").asText());
		assertEquals(List.of("1", "1.1", "1.2", "2", "2.1"), field(items, "paragraphNumber").subList(0, 5));
		// Levels follow the paragraph numbers: "1.1" and "1.2" sit one level below "1".
		assertEquals(List.of("1", "2", "2", "1", "2"), field(items, "level").subList(0, 5));
		// the main column: heading number and heading, then the object text
		String main = items.get(0).path("columns").get(page.path("mainAttribute").asInt()).asText();
		assertTrue(main, main.contains(">1 </span>Introduction</div>"));
		assertTrue(main, main.contains("This module collects the needs of the festival's stakeholders."));
		assertTrue(items.get(4).path("columns").get(1).asText().contains("no more than 20000 visitors"));

		// Start 2 with count 2 must give items 2 and 3 of the full page, so paging keeps view
		// order.
		JsonNode later = page(null, 2, 2);
		assertEquals(2, later.path("startIndex").asInt());
		assertEquals(field(items, "objectId").subList(2, 4), field(later.path("items"), "objectId"));
	}

	/** Views of the module: list, header, a named view's rows and columns, hierarchy, metadata, row headings. */
	@Test
	public void viewsHeaderHierarchyAndMetadata() throws Exception
	{
		assertEquals(List.of("Priorities", "Standard View"), field(call(DOC + "getViewList", "moduleGuid", MODULE_3),
				"viewName"));
		JsonNode header = call(DOC + "getViewHeader", "moduleGuid", MODULE_3, "viewGuid", PRIORITIES_VIEW);
		// Columns 0 to 3 are left unchecked; the named view's own columns follow the ID and main
		// columns from index 4 on.
		assertEquals(List.of("ID", "Stakeholder Requirements", "Priority", "Risk", "Owner"),
				field(header.path("columns"), "columnName").subList(4, 9));

		// the view's own filter keeps the objects whose Priority is High; its Priority column shows it
		JsonNode priorities = page(PRIORITIES_VIEW, 0, 50);
		assertEquals("Priorities", priorities.path("viewName").asText());
		assertEquals(List.of(object(3, 2), object(3, 5)), field(priorities.path("items"), "objectId"));
		assertTrue(priorities.path("items").get(0).path("columns").get(2).asText().contains(">High<"));

		JsonNode hierarchy = call(DOC + "getHierarchy", "moduleGuid", MODULE_3);
		assertEquals(List.of("Introduction", "Safety"), field(hierarchy.path("items"), "title").subList(0, 2));
		// The outline begins with the number of headings followed by a comma, e.g. "2," when there
		// are two headings.
		assertTrue(hierarchy.path("outline").asText().startsWith(hierarchy.path("items").size() + ","));

		JsonNode metadata = call(DOC + "getViewElementMetadata", "moduleGuid", MODULE_3, "objectGuids",
				object(3, 2) + "," + object(3, 5));
		assertEquals("1.1", metadata.path(object(3, 2)).asText());
		assertEquals("2.1", metadata.path(object(3, 5)).asText());
		assertEquals(object(3, 4), call(DOC + "getRowHeadingGuid", "moduleGuid", MODULE_3, "rowGuid", object(3, 5))
				.path("headingGuid").asText());
		// Only the status is checked; recalculating answers nothing the test reads.
		assertEquals(200, post(session, DOC + "recalculateView", "documentGuid", MODULE_3).getStatus());
	}

	/**
	 * The hierarchy view writes the headings down to the deepest reported level; in a sorted view every heading
	 * counts as top level; a model the controller left empty (reading the headings failed) gives no headings.
	 */
	@Test
	public void hierarchyViewReportsHeadingsDownToTheReportedLevel() throws Exception
	{
		List<HeadingDefinition> headings = List.of(
				new HeadingDefinitionImpl("Introduction", 1, "1", GuidFactory.makeGuid(object(3, 1))),
				new HeadingDefinitionImpl("Scope", 2, "1.1", GuidFactory.makeGuid(object(3, 2))),
				new HeadingDefinitionImpl("Safety", 1, "2", GuidFactory.makeGuid(object(3, 4))));
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("VIEW_HEADINGS", headings);
		// The outline is passed through unchanged, as the next assert shows.
		model.put("VIEW_OUTLINE", "2,1");
		// With the deepest reported level set to 1 and the view unsorted, "Scope" (level 2) is
		// left out.
		model.put("MAX_REPORTED_LEVEL", Integer.valueOf(1));
		model.put("SHOW_SORTED", Boolean.FALSE);
		assertEquals(List.of("Introduction", "Safety"), field(renderHierarchy(model).path("items"), "title"));
		assertEquals("2,1", renderHierarchy(model).path("outline").asText());

		// A sorted view treats every heading as top level, so "Scope" comes back even though the
		// level limit is still 1.
		model.put("SHOW_SORTED", Boolean.TRUE);
		assertEquals(List.of("Introduction", "Scope", "Safety"), field(renderHierarchy(model).path("items"), "title"));

		// An empty model, with no VIEW_HEADINGS key, must still render, as a list with no items.
		assertEquals(0, renderHierarchy(new HashMap<String, Object>()).path("items").size());
	}

	private static JsonNode renderHierarchy(Map<String, Object> model) throws Exception
	{
		MockHttpServletResponse response = new MockHttpServletResponse();
		// The view is rendered directly, outside any controller, so each case can shape the model
		// by hand. Each call writes into a fresh response.
		new GetHierarchyView(null, JSONWriter.Mode.MODEL).render(model, new MockHttpServletRequest(), response);
		return new ObjectMapper().readTree(response.getContentAsString());
	}

	/** Metadata asked for without objectGuids: the controller's metadata error, and the guids are still read afterwards. */
	@Test
	public void viewElementMetadataWithoutObjectGuidsFails() throws Exception
	{
		JsonNode error = call(DOC + "getViewElementMetadata", "moduleGuid", MODULE_3);
		assertEquals("METADATA_RETRIEVAL_ERROR", error.path("failureReason").path("msgKey").asText());
		// The failed call leaves the session usable: the same operation with objectGuids answers
		// normally.
		assertEquals("1.1", call(DOC + "getViewElementMetadata", "moduleGuid", MODULE_3, "objectGuids", object(3, 2))
				.path(object(3, 2)).asText());
	}

	/** A module that does not exist: the page error names it. */
	@Test
	public void getPageOfAnUnknownModuleFails() throws Exception
	{
		JsonNode error = call(DOC + "getPage", "documentGuid", "AB:00000000000000a1:21:2100000077:28ffffffff",
				"startIndex", "0", "fetchCount", "10");
		assertEquals("false", error.path("success").asText());
		assertEquals("DOCUMENT_NOT_FOUND", error.path("failureReason").path("msgKey").asText());
	}

	/** The module page as HTML (/html/doors/documentnode/getPage): the page's JSP, over the model the JSON views read. */
	private static MockHttpServletRequest htmlPage(String module, String jsp) throws Exception
	{
		MockHttpServletRequest request = request("POST", "/html/doors/documentnode/getPage");
		request.addParameter("documentGuid", module);
		request.addParameter("startIndex", "0");
		request.addParameter("fetchCount", "10");
		// The controller forwards to the JSP rather than writing the page. The next line also
		// checks that the JSP is in the web content, so a renamed JSP fails here.
		assertEquals("/WEB-INF/jsp/doors/" + jsp, send(request, session).getForwardedUrl());
		assertNotNull(request.getServletContext().getResource("/WEB-INF/jsp/doors/" + jsp));
		return request;
	}

	@Test
	public void getPageAsHtmlShowsTheRowsOrTheReason() throws Exception
	{
		ViewResults rows = (ViewResults)htmlPage(MODULE_3, "pageView.jsp").getAttribute("VIEW_RESULTS");
		assertEquals("1.1", ((Requirement)rows.getViewPartList().get(1)).getParagraphNumber());
		UncheckedException error = (UncheckedException)htmlPage("AB:00000000000000a1:21:2100000077:28ffffffff",
				"pageErrorView.jsp").getAttribute("UNCHECKED_EXCEPTION");
		assertEquals("DOCUMENT_NOT_FOUND", error.getGlobalisationKey().name());
	}

	/** Find: plain text ignoring case, a regular expression, case matching, and backwards. */
	@Test
	public void findNextAndPrevious() throws Exception
	{
		// Plain text ignoring case: "VISITORS" finds object 2's "Visitors".
		assertEquals(object(3, 2), find("findNext", STANDARD_VIEW, 1, "VISITORS", false, false).path("guid").asText());
		assertEquals(object(3, 3), find("findNext", STANDARD_VIEW, 1, "programme.*stage", true, false).path("guid").asText());
		assertEquals(object(3, 5), find("findNext", STANDARD_VIEW, 1, "\\d{5}", true, false).path("guid").asText());
		// The same term with case matching finds no object, and the answer says so through
		// "matched".
		assertFalse(find("findNext", STANDARD_VIEW, 1, "VISITORS", false, true).path("matched").asBoolean());
		// Searching backwards from object 4 reaches object 3 before object 2.
		assertEquals(object(3, 3), find("findPrevious", STANDARD_VIEW, 4, "visitors", false, false).path("guid").asText());
	}

	/** Filters: defined on a view, applied by the repository to pages and finds, undefined back to the view. */
	@Test
	public void defineApplyAndUndefineFilters() throws Exception
	{
		List<String> names = field(call(DOC + "getFilterAttributes", "sampleObjectGuid", object(3, 2)), "name");
		assertTrue(names.toString(), names.containsAll(List.of("Priority", "Object Text", "Risk")));

		// defineFilter is called without a viewGuid. The filterGuid it answers is then used as a
		// view guid for pages and finds.
		String high = call(DOC + "defineFilter", "documentGuid", MODULE_3, "filterDefinition", HIGH).path("filterGuid").asText();
		assertEquals(List.of(object(3, 2), object(3, 5)), field(page(high, 0, 50).path("items"), "objectId"));
		assertEquals(high, page(high, 0, 50).path("filterGuid").asText());
		// object 3 holds "stage" but is filtered out; without the filter it is found
		JsonNode notFound = find("findPrevious", high, HIGH, 5, "stage", false, false);
		assertEquals(notFound.toString(), "false", notFound.path("matched").asText());
		assertEquals(object(3, 3), find("findPrevious", STANDARD_VIEW, 5, "stage", false, false).path("guid").asText());

		String contains = call(DOC + "defineFilter", "documentGuid", MODULE_3, "filterDefinition",
				"<Filter><Condition attribute=\"Object Text\" contains=\"TICKETS\"/></Filter>").path("filterGuid").asText();
		assertEquals(List.of(object(3, 2)), field(page(contains, 0, 50).path("items"), "objectId"));

		// Undefining answers the view the filter sat on, here the Standard View.
		assertEquals(STANDARD_VIEW, call(DOC + "undefineFilter", "documentGuid", MODULE_3, "filterGuid", high)
				.path("viewGuid").asText());

		// a condition on an attribute the module does not have is refused by the repository
		try {
			call(DOC + "defineFilter", "documentGuid", MODULE_3, "filterDefinition",
					"<Filter><Condition attribute=\"Colour\" value=\"red\"/></Filter>");
			fail("a filter on an unknown attribute was accepted");
		} catch (NestedServletException refused) {
			assertTrue(refused.getMessage(), refused.getMessage().contains("Unsupported filter condition: Colour"));
		}
	}

	/** An object's attribute values with their definitions, grouped into user and system attributes. */
	@Test
	public void getAttributesOfAnObject() throws Exception
	{
		JsonNode attributes = call("/json/doors/node/getAttributes", "objectGuid", object(3, 2));
		assertEquals(object(3, 2), attributes.path("objectId").asText());
		List<String> values = new ArrayList<String>();
		// Values from every group are flattened into "id=value" strings, so the assert does not
		// depend on which group an attribute falls into.
		attributes.path("Attributes").forEach(group -> group.path("values").forEach(
				value -> values.add(value.path("attributeId").asText() + "=" + value.path("value").asText())));
		assertTrue(values.toString(), values.containsAll(List.of("Priority=High", "Risk=2", "Owner=alice", "Created By=admin",
				"Object Text=Visitors shall be able to buy tickets online.")));
	}
}
