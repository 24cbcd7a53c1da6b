package com.torlavex.dwa.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.context.HttpSessionContextIntegrationFilter;
import org.springframework.security.context.SecurityContext;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.rmservices.RmDiscussions;

/**
 * Discussions and comments: DiscussionsController through RmDiscussionsImpl, the discussions data access and
 * ErsDiscussionsOperationManager to the stand-in's ExecuteCommand. Each test uses objects no other test uses.
 */
public class DiscussionsJobTest extends JobTestSupport
{
	private static final String PATH = "/json/doors/discussions/";
	private static final String MODULE_3 = "AB:00000000000000a1:21:2100000003:28ffffffff";
	private static final String MODULE_4 = "AB:00000000000000a1:21:2100000004:28ffffffff";

	/** The object GUID as the client sends it for a change: decorated with {baseline index, data timestamp}. */
	private static String current(String guid)
	{
		return guid + ":{null,1}";
	}

	private static JsonNode call(MockHttpSession session, String operation, String... nameValuePairs) throws Exception
	{
		return ObjectStructureJobTest.call(session, PATH + operation, nameValuePairs);
	}

	/** Runs a service call directly, as the logged-in user of the session. */
	private static <T> T asUser(MockHttpSession session, Callable<T> call) throws Exception
	{
		SecurityContextHolder.setContext((SecurityContext)session.getAttribute(
				HttpSessionContextIntegrationFilter.SPRING_SECURITY_CONTEXT_KEY));
		try {
			return call.call();
		} finally {
			SecurityContextHolder.clearContext();
		}
	}

	private static String addDiscussion(MockHttpSession session, String on, String summary, String comment) throws Exception
	{
		JsonNode added = call(session, "addDiscussion", "objectGuid", current(on), "documentGuid",
				on.contains(":21:2100000003") ? MODULE_3 : MODULE_4, "summary", summary, "comment", comment);
		assertEquals(added.toString(), "true", added.path("success").asText());
		return added.path("discussionId").asText();
	}

	@Test
	public void discussionOnAnObjectWithCommentsIsClosedByItsAuthor() throws Exception
	{
		MockHttpSession alice = login("alice", "alice-pw");
		String object = object(3, 3);
		assertEquals(0, call(alice, "getDiscussions", "objectId", object, "beforeOnly", "false").get("discs").size());

		String discussion = addDiscussion(alice, object, "Times <too> small", "Stage times need a bigger font.");
		assertEquals("true", call(alice, "addComment", "objectGuid", current(object), "discussionGuid", discussion,
				"comment", "Use 14pt & bold").path("success").asText());

		JsonNode discussions = call(alice, "getDiscussions", "objectId", object, "beforeOnly", "false").get("discs");
		assertEquals(1, discussions.size());
		JsonNode read = discussions.get(0);
		assertEquals(discussion, read.path("discussionId").asText());
		assertEquals("Times <too> small", read.path("summary").asText());
		assertEquals("Alice Smith", read.path("author").asText());
		assertEquals("open", read.path("status").asText());
		assertEquals(2, read.path("commentsCount").asInt());

		JsonNode comments = call(alice, "getComments", "discussionId", discussion, "objectId", object).get("commentsArray");
		assertEquals(2, comments.size());
		assertTrue(comments.get(0).path("comment").asText().contains("Stage times need a bigger font."));
		assertTrue(comments.get(1).path("comment").asText().contains("Use 14pt &amp; bold"));

		assertEquals("true", call(alice, "changeDiscussionStatus", "objectGuid", current(object), "discussionGuid", discussion,
				"status", "closed", "comment", "Done in the new layout").path("success").asText());
		read = call(alice, "getDiscussions", "objectId", object, "beforeOnly", "false").get("discs").get(0);
		assertEquals("closed", read.path("status").asText());
		assertEquals(3, read.path("commentsCount").asInt());
	}

	@Test
	public void discussionOnAModuleIsNotOneOfItsObjects() throws Exception
	{
		MockHttpSession alice = login("alice", "alice-pw");
		String discussion = addDiscussion(alice, MODULE_3, "Numbering", "Please number the safety section.");
		JsonNode onModule = call(alice, "getDiscussions", "objectId", MODULE_3, "beforeOnly", "false").get("discs");
		boolean found = false;
		for (int i = 0; i < onModule.size(); i++) {
			found |= discussion.equals(onModule.get(i).path("discussionId").asText());
		}
		assertTrue(onModule.toString(), found);
		assertEquals(0, call(alice, "getDiscussions", "objectId", object(3, 4), "beforeOnly", "false").get("discs").size());
	}

	@Test
	public void mistakesAreAnsweredWithTheErrorView() throws Exception
	{
		MockHttpSession alice = login("alice", "alice-pw");
		MockHttpSession bob = login("bob", "bob-pw");
		String object = object(3, 5);
		String discussion = addDiscussion(alice, object, "Capacity", "Is 20000 right?");

		// only the author may close a discussion
		JsonNode refused = call(bob, "changeDiscussionStatus", "objectGuid", current(object), "discussionGuid", discussion,
				"status", "closed", "comment", "closing it");
		assertEquals("false", refused.path("success").asText());
		assertEquals("NOT_OWNER_OF_DISCUSSION", refused.get("failureReason").path("msgKey").asText());
		assertEquals("open", call(bob, "getDiscussions", "objectId", object, "beforeOnly", "false").get("discs")
				.get(0).path("status").asText());

		// a comment on a discussion the repository does not know
		JsonNode unknown = call(alice, "addComment", "objectGuid", current(object), "discussionGuid",
				"AB:00000000000000a1:30:2100000003:30no-such-discussion", "comment", "lost");
		assertEquals("false", unknown.path("success").asText());
		assertEquals("DISCUSSION_NOT_FOUND", unknown.get("failureReason").path("msgKey").asText());
	}

	/** The module page's indicator query: objects with discussions read true, an object with none does not. */
	@Test
	public void moduleIndicatorsMarkTheObjectsWithDiscussions() throws Exception
	{
		MockHttpSession alice = login("alice", "alice-pw");
		addDiscussion(alice, object(4, 1), "Scope", "Does ticketing include refunds?");

		WebApplicationContext behind = WebApplicationContextUtils.getWebApplicationContext(
				request("GET", "/").getServletContext());
		RmDiscussions rmDiscussions = behind.getBean("rmdiscussions", RmDiscussions.class);
		Guid withDiscussion = GuidFactory.makeGuid(object(4, 1));
		Guid without = GuidFactory.makeGuid(object(4, 3));
		Map<Guid, Boolean> indicators = asUser(alice, () -> rmDiscussions.getDiscussionsExistsIndicator(
				GuidFactory.makeGuid(MODULE_4), Arrays.asList(withDiscussion, without), new BaselineIndexType(null)));
		assertEquals(Boolean.TRUE, indicators.get(withDiscussion));
		assertNotEquals(Boolean.TRUE, indicators.get(without));
	}
}
