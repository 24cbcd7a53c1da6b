package com.torlavex.dwa.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.web.util.NestedServletException;

import com.fasterxml.jackson.databind.JsonNode;
import com.torlavex.festival.datamodel.api.exception.DataModelException;

/**
 * Links: LinkController's create/delete of internal and external links and DocumentNodeController's
 * getLinkEndpoints, through RmCoreImpl, RmLinkUtils and the link operations to the stand-in's CreateLink,
 * DeleteLink, CreateExternalLink and DeleteExternalLink. Uses objects 4/3, 3/5 and 4/1, which no other job
 * test reads links of.
 */
public class LinksJobTest extends JobTestSupport
{
	/** The link of an endpoints answer whose other end is the given object, or null. */
	static JsonNode linkTo(JsonNode endpoints, String otherEnd)
	{
		// Internal links are nested module, then link. The first match wins; null lets callers
		// assert that a link is gone.
		for (JsonNode module : endpoints.path("items")) {
			for (JsonNode link : module.path("children")) {
				if (otherEnd.equals(link.path("endPointGuid").asText())) {
					return link;
				}
			}
		}
		return null;
	}

	private static JsonNode externalLink(JsonNode endpoints, String url)
	{
		// External links sit one level deeper (type group, provider, link), and a link's guid is
		// matched against its URL.
		for (JsonNode typeGroup : endpoints.path("items")) {
			for (JsonNode provider : typeGroup.path("children")) {
				for (JsonNode link : provider.path("children")) {
					if (url.equals(link.path("guid").asText())) {
						return link;
					}
				}
			}
		}
		return null;
	}

	@Test
	public void linkShowsAtBothEndsAndIsGoneAfterDelete() throws Exception
	{
		MockHttpSession alice = login("alice", "alice-pw");
		String source = object(4, 3), target = object(3, 5);
		// The answer is not checked; the link is checked through the endpoints at both ends.
		json(post(alice, "/json/doors/link/createLink", "sourceGuid", source, "targetGuid", target));

		JsonNode out = linkTo(json(post(alice, "/json/doors/documentnode/getLinkEndpoints", "objectGuid", source)), target);
		JsonNode in = linkTo(json(post(alice, "/json/doors/documentnode/getLinkEndpoints", "objectGuid", target)), source);
		assertEquals("OUT", out.path("direction").asText());
		assertEquals("IN", in.path("direction").asText());
		assertEquals(5, out.path("name").asInt()); // the absolute number of the other end
		// Both ends report the same link guid, which is why deleting by that guid removes it from
		// both.
		assertEquals(out.path("guid").asText(), in.path("guid").asText());

		JsonNode deleted = json(post(alice, "/json/doors/link/deleteLink", "linkGuid", out.path("guid").asText()));
		// The delete answer holds two entries.
		assertEquals(deleted.toString(), 2, deleted.size());
		assertNull(linkTo(json(post(alice, "/json/doors/documentnode/getLinkEndpoints", "objectGuid", source)), target));
		assertNull(linkTo(json(post(alice, "/json/doors/documentnode/getLinkEndpoints", "objectGuid", target)), source));
	}

	@Test
	public void seededLinkShowsAtItsTarget() throws Exception
	{
		// A link present in the seed data, read from its target 3/2 by another user.
		JsonNode in = linkTo(json(post(login("bob", "bob-pw"), "/json/doors/documentnode/getLinkEndpoints", "objectGuid",
				object(3, 2))), object(4, 2));
		assertEquals("IN", in.path("direction").asText());
	}

	@Test
	public void externalLinksAreGroupedByTypeAndDeletedById() throws Exception
	{
		MockHttpSession alice = login("alice", "alice-pw");
		String o = object(4, 1);
		// This covers the three ways to create an external link: plain, with a type, and with a
		// type and an empty view guid.
		json(post(alice, "/json/doors/link/createExternalLink", "objectGuid", o, "name", "Spec", "description",
				"Festival spec", "path", "http://example.org/spec", "url", "true", "outgoing", "true"));
		json(post(alice, "/json/doors/link/createExternalLinkWithType", "objectGuid", o, "name", "CR 7", "description",
				"Card payments", "path", "http://example.org/cr/7", "url", "true", "outgoing", "false", "linkType",
				"http://open-services.net/ns/rm#implementedBy"));
		json(post(alice, "/json/doors/link/createExternalLinkWithTypeAndView", "objectGuid", o, "name", "CR 8",
				"description", "Refunds", "path", "http://example.org/cr/8", "url", "true", "outgoing", "true",
				"linkType", "http://open-services.net/ns/rm#trackedBy", "viewGuid", ""));

		JsonNode endpoints = json(post(alice, "/json/doors/documentnode/getLinkEndpoints", "objectGuid", o));
		JsonNode plain = externalLink(endpoints, "http://example.org/spec");
		JsonNode typed = externalLink(endpoints, "http://example.org/cr/7");
		assertEquals("OUT", plain.path("direction").asText());
		// outgoing=false gives IN.
		assertEquals("IN", typed.path("direction").asText());
		assertNotNull(externalLink(endpoints, "http://example.org/cr/8"));
		String types = "";
		for (JsonNode group : endpoints.path("items")) {
			types += group.path("type").asText() + ";";
		}
		// The exact string fixes the group order: the untyped group "External" first, then the
		// type URIs in the order shown.
		assertEquals("External;http://open-services.net/ns/rm#implementedBy;http://open-services.net/ns/rm#trackedBy;",
				types);

		// Each id is read from a fresh endpoints answer just before its delete.
		for (String url : new String[] { "http://example.org/spec", "http://example.org/cr/7", "http://example.org/cr/8" }) {
			json(post(alice, "/json/doors/link/deleteExternalLink", "objectGuid", o, "externalLinkId",
					externalLink(json(post(alice, "/json/doors/documentnode/getLinkEndpoints", "objectGuid", o)), url)
							.path("externalLinkId").asText()));
		}
		endpoints = json(post(alice, "/json/doors/documentnode/getLinkEndpoints", "objectGuid", o));
		// After the last delete no group is left, not even an empty one.
		assertEquals(endpoints.toString(), 0, endpoints.path("items").size());
		// an id no link has any more
		JsonNode again = json(post(alice, "/json/doors/link/deleteExternalLink", "objectGuid", o, "externalLinkId",
				plain.path("externalLinkId").asText()));
		// Unlike an unknown object in createLink, this failure comes back in the answer body
		// rather than as an exception.
		assertEquals("EXTERNAL_LINK_NOT_FOUND", again.path("failureReason").path("msgKey").asText());
	}

	@Test
	public void linkToAnUnknownObjectIsRefused() throws Exception
	{
		try {
			// Object 3/99 does not exist.
			post(login("alice", "alice-pw"), "/json/doors/link/createLink", "sourceGuid", object(4, 3), "targetGuid",
					object(3, 99));
			fail("link to an unknown object made");
		} catch (NestedServletException e) {
			assertEquals(DataModelException.Reason.OBJECT_NOT_FOUND, ((DataModelException)e.getCause()).getReason());
		}
	}
}
