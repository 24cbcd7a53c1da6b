package com.torlavex.dwa.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The RDFS vocabularies under /ns, written at start from the repository's GetVocabularies reply to
 * $FESTIVAL_HOME/rdfs and served without a login.
 */
public class VocabularyJobTest extends JobTestSupport
{
	private static final String NS = "http://localhost:8080/dwa/ns/";

	@Test
	public void vocabulariesOfTheRepositoryAreServed() throws Exception
	{
		// No session is passed, because /ns is served without a login.
		String attributes = get(null, "/ns/attributes", "application/rdf+xml").getContentAsString();
		assertTrue(attributes, attributes.contains("<rdf:Property rdf:about=\"" + NS + "attributes#Due_Date\">"
				+ "<rdfs:label>Due Date</rdfs:label><rdfs:isDefinedBy rdf:resource=\"" + NS + "attributes#\"/>"
				+ "<rdfs:range rdf:resource=\"http://www.w3.org/2001/XMLSchema#dateTime\"/></rdf:Property>"));
		assertTrue(attributes, attributes.contains("rdf:about=\"" + NS + "attributes#Priority\""));
		// The links vocabulary is also served as application/xml.
		String links = get(null, "/ns/links", "application/xml").getContentAsString();
		assertTrue(links, links.contains("<rdfs:label>DOORS Links</rdfs:label>"));
	}

	@Test
	public void unknownVocabularyAndMediaTypeAreRefused() throws Exception
	{
		assertEquals(404, get(null, "/ns/nothing", "application/rdf+xml").getStatus());
		// text/html is not offered for a vocabulary, so the request gets 406.
		MockHttpServletResponse html = get(null, "/ns/attributes", "text/html");
		assertEquals(406, html.getStatus());
	}
}
