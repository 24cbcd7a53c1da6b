package com.torlavex.dwa.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * The OSLC services of RmController and PublicController on the seeded
 * repository (project "Festival Demo", module 3 "Stakeholder Requirements", module 4 "System Requirements").
 */
public class OslcServicesJobTest extends JobTestSupport
{
	private static final String BASE = "http://localhost:8080/dwa";
	private static final String URN = "urn:rational:ers-00000000000000a1:1-00000000000000a1-";
	private static final String RDF = "application/rdf+xml";

	private static MockHttpSession alice;

	@BeforeClass
	public static void logIn() throws Exception
	{
		alice = login("alice", "alice-pw");
	}

	private static MockHttpServletResponse oslc(String method, String path, String body, String... params)
			throws Exception
	{
		return send(oslcRequest(method, path, body, params), alice);
	}

	private static MockHttpServletRequest oslcRequest(String method, String path, String body, String... params)
	{
		MockHttpServletRequest request = request(method, path);
		request.addHeader("Accept", RDF);
		request.addHeader("OSLC-Core-Version", "2.0");
		for (int i = 0; i + 1 < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		if (body != null) {
			request.setContentType(RDF);
			request.setContent(body.getBytes(StandardCharsets.UTF_8));
		}
		return request;
	}

	private static String dxlArguments(String service, String arguments)
	{
		return "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
				+ " xmlns:doors=\"http://jazz.net/doors/xmlns/prod/jazz/doors/2.0/\"><rdf:Description rdf:about=\""
				+ BASE + "/rm/dxl/" + service + "\"><doors:arguments>" + arguments
				+ "</doors:arguments></rdf:Description></rdf:RDF>";
	}

	/** The rootservices document (no login) points at the catalog, which lists the project, whose descriptor lists its services. */
	@Test
	public void discoveryLeadsFromRootServicesToTheProjectsServices() throws Exception
	{
		String root = get(null, "/public/rootservices", RDF).getContentAsString();
		assertTrue(root, root.contains("<oslc_rm:rmServiceProviders rdf:resource=\"" + BASE + "/rm/discovery/catalog\"/>"));

		String catalog = oslc("GET", "/rm/discovery/catalog", null).getContentAsString();
		assertTrue(catalog, catalog.contains("<oslc:ServiceProvider rdf:about=\"" + BASE + "/rm/discovery/service/"
				+ URN + "P-00000001\">"));
		assertTrue(catalog, catalog.contains("<dcterms:title>Festival Demo</dcterms:title>"));

		String service = oslc("GET", "/rm/discovery/service/" + URN + "P-00000001", null).getContentAsString();
		assertTrue(service, service.contains("<doors:run rdf:resource=\"" + BASE + "/rm/dxl/countObjects\"/>"));
		assertTrue(service, service.contains("<oslc:queryBase rdf:resource=\"" + BASE + "/rm/oslc/query/requirement\"/>"));
		assertTrue(service, service.contains("/rm/calm/v2/createRequirement/" + URN + "P-00000001\"/>"));
	}

	@Test
	public void discoveryAnswersOtherMethodsAndTheJazzDocuments() throws Exception
	{
		MockHttpServletRequest put = request("PUT", "/public/rootservices");
		put.addHeader("Accept", RDF);
		MockHttpServletResponse notAllowed = send(put, null);
		assertEquals(405, notAllowed.getStatus());
		assertEquals("GET", notAllowed.getHeader("Allow"));
		String about = get(null, "/public/application-about", RDF).getContentAsString();
		assertTrue(about, about.contains("<oslc:Publisher rdf:about=\"" + BASE + "/public/application-about\">"));
	}

	/** OSLC v1: the catalog leads to the project's folders; a module's descriptor offers the v1 dialogs, which are their pages. */
	@Test
	public void v1DiscoveryLeadsToTheModulesDialogs() throws Exception
	{
		String catalogType = "application/x-oslc-disc-service-provider-catalog+xml";
		String catalog = get(alice, "/rm/discovery/catalog", catalogType).getContentAsString();
		assertTrue(catalog, catalog.contains("<oslc_disc:ServiceProviderCatalog rdf:about=\"" + BASE
				+ "/rm/discovery/catalog/" + URN + "F-00000001\">"));
		String project = get(alice, "/rm/discovery/catalog/" + URN + "F-00000001", catalogType).getContentAsString();
		assertTrue(project, project.contains("<dc:title>Requirements</dc:title>"));
		String module = get(alice, "/rm/discovery/service/" + URN + "M-00000003",
				"application/x-oslc-rm-service-description-1.0+xml").getContentAsString();
		assertTrue(module, module.contains("<oslc_rm:widget rdf:resource=\"" + BASE + "/rm/calm/v1/createRequirement?urn="
				+ URN + "M-00000003\"/>"));
		assertEquals("/WEB-INF/jsp/rm/calm/v1/createRequirement.jsp", get(alice, "/rm/calm/v1/createRequirement",
				"text/html", "urn", URN + "M-00000003").getForwardedUrl());
	}

	/** A requirement read as RDF/XML carries its text and attribute values; its module uses it by its full URN. */
	@Test
	public void requirementIsReadWithItsValues() throws Exception
	{
		MockHttpServletResponse response = oslc("GET", "/rm/rest/resource", null, "urn", URN + "O-2-00000003");
		String requirement = response.getContentAsString();
		assertEquals(requirement, 200, response.getStatus());
		assertTrue(requirement, requirement.contains("<oslc_rm:Requirement rdf:about=\"" + BASE + "/rm/" + URN
				+ "O-2-00000003\">"));
		assertTrue(requirement, requirement.contains(">Visitors shall be able to buy tickets online.<"));
		assertTrue(requirement, requirement.contains(">High<"));

		String module = oslc("GET", "/rm/rest/resource", null, "urn", URN + "M-00000003").getContentAsString();
		assertTrue(module, module.contains("<oslc_rm:uses rdf:resource=\"" + BASE + "/rm/" + URN + "O-2-00000003\"/>"));
	}

	@Test
	public void unknownRequirementAndUserAreAnsweredAndAUserIsRead() throws Exception
	{
		MockHttpServletResponse missing = oslc("GET", "/rm/rest/resource", null, "urn", URN + "O-99-00000003");
		assertEquals(404, missing.getStatus());
		assertTrue(missing.getContentAsString().contains("<oslc:Error>"));
		String user = oslc("GET", "/rm/users/alice", null).getContentAsString();
		assertTrue(user, user.contains("<foaf:name>Alice Smith</foaf:name>"));
	}

	/** An oslc.where over a module's requirements selects by identifier; a malformed query is an OSLC error. */
	@Test
	public void queryOverAModuleSelectsItsRequirements() throws Exception
	{
		String prefix = "dcterms=<http://purl.org/dc/terms/>";
		String above = oslc("GET", "/rm/oslc/query/" + URN + "M-00000003", null, "oslc.where", "dcterms:identifier>2",
				"oslc.prefix", prefix).getContentAsString();
		for (String abs : new String[] { "3", "4", "5" }) {
			assertTrue(above, above.contains("rdf:about=\"" + BASE + "/rm/" + URN + "O-" + abs + "-00000003\""));
		}
		assertFalse(above, above.contains(URN + "O-2-00000003"));
		assertTrue(above, above.contains(": Safety<"));

		String one = oslc("GET", "/rm/oslc/query/" + URN + "M-00000003", null, "oslc.where", "dcterms:identifier=2",
				"oslc.prefix", prefix).getContentAsString();
		assertEquals(one, 1, one.split("<rdfs:member>", -1).length - 1);

		MockHttpServletResponse malformed = oslc("GET", "/rm/oslc/query/" + URN + "M-00000003", null, "oslc.where",
				"dcterms:identifier=((", "oslc.prefix", prefix);
		assertEquals(400, malformed.getStatus());
		assertTrue(malformed.getContentAsString().contains("<oslc:Error>"));
	}

	/** A nested oslc.select with a space between its names is answered instead of hanging the request. */
	@Test(timeout = 60000)
	public void queryWithASpaceInANestedSelectIsAnswered() throws Exception
	{
		MockHttpServletResponse response = oslc("GET", "/rm/oslc/query/requirement", null, "oslc.where",
				"dcterms:identifier=2", "oslc.prefix", "dcterms=<http://purl.org/dc/terms/>", "oslc.select",
				"dcterms:creator{dcterms:title dcterms:identifier}");
		assertEquals(response.getContentAsString(), 200, response.getStatus());
	}

	/** A new requirement with this title, as an OSLC client posts it. */
	private static String newRequirement(String title)
	{
		return "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
				+ " xmlns:dcterms=\"http://purl.org/dc/terms/\" xmlns:oslc_rm=\"http://open-services.net/ns/rm#\">"
				+ "<oslc_rm:Requirement rdf:about=\"" + BASE + "/rm/new\"><dcterms:title>" + title + "</dcterms:title>"
				+ "</oslc_rm:Requirement></rdf:RDF>";
	}

	/** A requirement posted to the factory of module 4 is created there and reads back. */
	@Test
	public void creationFactoryCreatesARequirementThatReadsBack() throws Exception
	{
		String body = newRequirement("Refunds");
		MockHttpServletResponse created = oslc("POST", "/rm/rest/requirementFactory", body, "urn", URN + "M-00000004");
		String requirement = created.getContentAsString();
		assertEquals(requirement, 201, created.getStatus());
		Matcher about = Pattern.compile("<oslc_rm:Requirement rdf:about=\"" + BASE + "/rm/(" + URN
				+ "O-(\\d+)-00000004)\">").matcher(requirement);
		assertTrue(requirement, about.find());
		assertTrue(requirement, Integer.parseInt(about.group(2)) > 3);

		MockHttpServletResponse read = oslc("GET", "/rm/rest/resource", null, "urn", about.group(1));
		assertEquals(read.getContentAsString(), 200, read.getStatus());
		assertTrue(read.getContentAsString(), read.getContentAsString().contains(">Refunds</dcterms:title>"));
		assertTrue(read.getContentAsString(), read.getContentAsString().contains(">" + about.group(2) + "</dcterms:identifier>")
				&& read.getContentAsString().contains(">" + about.group(2) + "</oslc:shortTitle>"));
	}

	/** A requirement is changed by PUT only with the ETag it was read with; the change gives a new ETag. */
	@Test
	public void requirementPutNeedsTheCurrentEtag() throws Exception
	{
		String about = BASE + "/rm/" + URN + "O-2-00000004";
		MockHttpServletResponse read = oslc("GET", "/rm/rest/resource", null, "urn", URN + "O-2-00000004");
		String etag = read.getHeader("ETag");
		assertTrue(read.getContentAsString(), etag != null && !etag.isEmpty());
		String body = "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
				+ " xmlns:dcterms=\"http://purl.org/dc/terms/\" xmlns:oslc_rm=\"http://open-services.net/ns/rm#\">"
				+ "<oslc_rm:Requirement rdf:about=\"" + about + "\"><dcterms:title>Renamed</dcterms:title>"
				+ "</oslc_rm:Requirement></rdf:RDF>";
		assertEquals(412, put(URN + "O-2-00000004", body, null).getStatus());
		MockHttpServletResponse changed = put(URN + "O-2-00000004", body, etag);
		assertEquals(changed.getContentAsString(), 200, changed.getStatus());
		assertTrue(changed.getContentAsString(), changed.getContentAsString().contains(">Renamed</dcterms:title>"));
		assertFalse(etag.equals(changed.getHeader("ETag")));
		assertEquals(412, put(URN + "O-2-00000004", body, etag).getStatus());
	}

	/** A link marked title="true" in an XHTML attribute value is written as a link. */
	@Test
	public void requirementPutKeepsALinkMarkedAsTitle() throws Exception
	{
		MockHttpServletResponse created = oslc("POST", "/rm/rest/requirementFactory", newRequirement("Linked"), "urn",
				URN + "M-00000004");
		Matcher about = Pattern.compile("rdf:about=\"" + BASE + "/rm/(" + URN + "O-\\d+-00000004)\"")
				.matcher(created.getContentAsString());
		assertTrue(created.getContentAsString(), about.find());
		String etag = oslc("GET", "/rm/rest/resource", null, "urn", about.group(1)).getHeader("ETag");
		String body = "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
				+ " xmlns:rm_property=\"" + BASE + "/rm/" + URN + "M-00000004/types/\""
				+ " xmlns:oslc_rm=\"http://open-services.net/ns/rm#\"><oslc_rm:Requirement rdf:about=\"" + BASE + "/rm/"
				+ about.group(1) + "\"><rm_property:attrDef-11 rdf:parseType=\"Literal\"><div>See <a"
				+ " href=\"http://example.com/spec?rev=2\" title=\"true\">the spec</a></div></rm_property:attrDef-11>"
				+ "</oslc_rm:Requirement></rdf:RDF>";
		MockHttpServletResponse changed = put(about.group(1), body, etag);
		assertEquals(changed.getContentAsString(), 200, changed.getStatus());
		assertTrue(changed.getContentAsString(), changed.getContentAsString().contains("See <a href=\"http://example.com/spec?rev=2\""));
		assertTrue(changed.getContentAsString(), changed.getContentAsString().contains(">the spec</a>"));
	}

	private static MockHttpServletResponse put(String urn, String body, String ifMatch) throws Exception
	{
		MockHttpServletRequest request = oslcRequest("PUT", "/rm/rest/resource", body, "urn", urn);
		if (ifMatch != null) {
			request.addHeader("If-Match", ifMatch);
		}
		return send(request, alice);
	}

	/** A project area is read by its URN (the path form is forwarded to this one); without one the answer is an OSLC error. */
	@Test
	public void projectAreaIsReadByItsUrn() throws Exception
	{
		assertEquals("/process/project-areas?urn=" + URN + "P-00000001",
				oslc("GET", "/process/project-areas/" + URN + "P-00000001", null).getForwardedUrl());
		MockHttpServletResponse area = oslc("GET", "/process/project-areas", null, "urn", URN + "P-00000001");
		assertEquals(area.getContentAsString(), 200, area.getStatus());
		assertTrue(area.getContentAsString(), area.getContentAsString().contains("Festival Demo"));
		MockHttpServletResponse none = oslc("GET", "/process/project-areas", null);
		assertEquals(400, none.getStatus());
		assertTrue(none.getContentAsString().contains("<oslc:Error>"));
	}

	/** The requirement shape describes the requirement's properties. */
	@Test
	public void requirementShapeDescribesItsProperties() throws Exception
	{
		String shape = oslc("GET", "/rm/oslc/shape/requirement", null).getContentAsString();
		assertTrue(shape, shape.contains("<oslc:ResourceShape rdf:about=\"" + BASE + "/rm/oslc/shape/requirement\">"));
		assertTrue(shape, shape.contains("<oslc:propertyDefinition rdf:resource=\"http://purl.org/dc/terms/identifier\"/>"));
	}

	/** A DXL service's help is its description; running it computes from the module named in its arguments. */
	@Test
	public void dxlServicesGiveHelpAndRunOnTheNamedModule() throws Exception
	{
		String help = oslc("GET", "/rm/dxl/countObjects", null).getContentAsString();
		assertTrue(help, help.contains("Counts the objects of a module."));

		String found = oslc("PUT", "/rm/dxl/findObjects", dxlArguments("findObjects", "Stakeholder Requirements, tickets"))
				.getContentAsString();
		assertTrue(found, found.contains("<doors:result rdf:parseType=\"Literal\">2</doors:result>"));
		String byId = oslc("PUT", "/rm/dxl/countObjects", dxlArguments("countObjects", "3")).getContentAsString();
		String byName = oslc("PUT", "/rm/dxl/countObjects", dxlArguments("countObjects", "Stakeholder Requirements"))
				.getContentAsString();
		Matcher count = Pattern.compile("<doors:result rdf:parseType=\"Literal\">(\\d+)</doors:result>").matcher(byId);
		assertTrue(byId, count.find());
		assertTrue(byId, Integer.parseInt(count.group(1)) >= 5);
		assertTrue(byName, byName.contains(">" + count.group(1) + "</doors:result>"));
	}

	@Test
	public void dxlServiceErrorsAreOslcErrors() throws Exception
	{
		MockHttpServletResponse unknown = oslc("PUT", "/rm/dxl/noSuchService", dxlArguments("noSuchService", "3"));
		assertEquals(404, unknown.getStatus());
		MockHttpServletResponse noModule = oslc("PUT", "/rm/dxl/countObjects", dxlArguments("countObjects", "99"));
		assertEquals(500, noModule.getStatus());
		assertTrue(noModule.getContentAsString().contains("<oslc:Error>"));
		MockHttpServletResponse noPhrase = oslc("PUT", "/rm/dxl/findObjects", dxlArguments("findObjects", "3"));
		assertEquals(500, noPhrase.getStatus());
		assertTrue(noPhrase.getContentAsString().contains("<oslc:message>Missing parameter</oslc:message>"));
	}

	/** The delegated selection and creation dialogs are the v2 pages, with the project or module asked for. */
	@Test
	public void delegatedDialogsAreTheirPages() throws Exception
	{
		assertEquals("/WEB-INF/jsp/rm/calm/v2/selectRequirement.jsp", get(alice, "/rm/calm/v2/selectRequirement",
				"text/html", "projectURI", URN + "P-00000001").getForwardedUrl());
		assertEquals("/WEB-INF/jsp/rm/calm/v2/createRequirement.jsp", get(alice, "/rm/calm/v2/createRequirement",
				"text/html", "urn", URN + "M-00000003").getForwardedUrl());
	}

	/** A prefill posted for a module is kept in the session and offered to the creation dialog by its id. */
	@Test
	public void creationDialogPrefillIsKeptForTheDialog() throws Exception
	{
		String body = newRequirement("Prefilled");
		MockHttpServletResponse posted = oslc("POST", "/rm/calm/v2/createRequirement", body, "moduleUrn", URN + "M-00000003");
		assertEquals(posted.getContentAsString(), 201, posted.getStatus());
		Matcher id = Pattern.compile("/rm/calm/v2/createRequirement\\?prefillId=([-0-9a-f]+)").matcher(posted.getContentAsString()
				+ posted.getHeader("Location"));
		assertTrue(posted.getContentAsString(), id.find());
		MockHttpServletRequest dialog = request("GET", "/rm/calm/v2/createRequirement");
		dialog.addHeader("Accept", "text/html");
		dialog.addParameter("prefillId", id.group(1));
		send(dialog, alice);
		assertTrue(String.valueOf(dialog.getAttribute("PREFILL")), String.valueOf(dialog.getAttribute("PREFILL")).contains("Prefilled"));
		assertEquals(400, oslc("POST", "/rm/calm/v2/createRequirement", body).getStatus());
	}

	/** The compact rendering of a requirement names its module and links its previews; a preview shows its values. */
	@Test
	public void compactAndHoverPreviewOfARequirement() throws Exception
	{
		MockHttpServletRequest compact = request("GET", "/rm/rest/linkrendering");
		compact.addHeader("Accept", "application/x-oslc-compact+xml");
		compact.addHeader("OSLC-Core-Version", "2.0");
		compact.addParameter("urn", URN + "O-2-00000003");
		String rendering = send(compact, alice).getContentAsString();
		assertTrue(rendering, rendering.contains("<oslc:Compact rdf:about=\"" + BASE + "/rm/" + URN + "O-2-00000003\">"));
		assertTrue(rendering, rendering.contains(">Stakeholder Requirements (2)</oslc:label>"));
		assertTrue(rendering, rendering.contains("/rm/calm/linkrenderingcontent?urn=" + URN + "O-2-00000003&amp;hover=small"));

		MockHttpServletRequest hover = request("GET", "/rm/calm/linkrenderingcontent");
		hover.addParameter("urn", URN + "O-2-00000003");
		hover.addParameter("hover", "small");
		MockHttpServletResponse preview = send(hover, alice);
		assertEquals("/WEB-INF/jsp/rm/ui/preview/v2/oslcV2LinkRenderingRequirementView.jsp", preview.getForwardedUrl());
		assertTrue(String.valueOf(hover.getAttribute("MODULE_NAME")).contains("Value=[Stakeholder Requirements]"));
		assertTrue(String.valueOf(hover.getAttribute("USER_ATTRIBUTES")).contains("Value=[High]"));
	}
}
