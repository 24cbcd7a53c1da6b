package com.torlavex.dwa.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;

import com.torlavex.festival.attachments.AttachmentsServlet;

/**
 * Attachments: web.xml's /doorsattachment (AttachmentsServlet) through RmAttachmentsImpl and ErsAttachments, the
 * stand-in answering GetAttachment with a multi-part reply.
 */
public class AttachmentsJobTest extends JobTestSupport
{
	/** Object 4/3 of the seed carries the picture "qr-sample". */
	private static final String OBJECT = "AB:00000000000000a1:23:2100000004:2800000003";

	/**
	 * Created once and shared across tests; init needs the servlet context of the first request.
	 */
	private static AttachmentsServlet servlet;

	/** Runs a GET of /doorsattachment through web.xml's filters and the security chain to the servlet. */
	private static MockHttpServletResponse download(MockHttpSession session, String... nameValuePairs) throws Exception
	{
		MockHttpServletRequest request = request("GET", "/doorsattachment");
		if (servlet == null) {
			servlet = new AttachmentsServlet();
			servlet.init(new MockServletConfig(request.getServletContext(), "attachments"));
		}
		// A trailing name without a value is ignored.
		for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
			request.addParameter(nameValuePairs[i], nameValuePairs[i + 1]);
		}
		return send(request, session, servlet);
	}

	private static byte[] seededPicture() throws Exception
	{
		// The expected bytes come from the first attachment element of the seed file, MIME-decoded
		// because the Base64 text may hold line breaks.
		String text = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("stubs/ers/seed.xml"))
				.getElementsByTagName("attachment").item(0).getTextContent();
		return Base64.getMimeDecoder().decode(text.trim());
	}

	@Test
	public void pictureOfAnObjectIsStreamedWhole() throws Exception
	{
		MockHttpSession alice = login("alice", "alice-pw");
		MockHttpServletResponse response = download(alice, "obj", OBJECT, "src", "qr-sample", "sv", "1", "variant", "image");
		assertEquals(200, response.getStatus());
		byte[] picture = seededPicture();
		// The picture must exceed 4096 bytes, so the download goes through a reply of more than
		// one part.
		assertTrue("sent in more than one part", picture.length > 4096);
		assertArrayEquals(picture, response.getContentAsByteArray());
		assertEquals("the seeded type", "image/png", response.getContentType());
	}

	@Test
	public void unknownObjectSourceOrMissingParameterIsNotFound() throws Exception
	{
		MockHttpSession alice = login("alice", "alice-pw");
		assertEquals(404, download(alice, "obj", "AB:00000000000000a1:23:2100000004:2800000063", "src", "qr-sample",
				"sv", "1", "variant", "image").getStatus());
		assertEquals(404, download(alice, "obj", "AB:00000000000000a1:23:2100000004:2800000002", "src", "qr-sample",
				"sv", "1", "variant", "image").getStatus());
		// With sv left out the reply is 404 and names the missing parameter.
		MockHttpServletResponse missing = download(alice, "obj", OBJECT, "src", "qr-sample", "variant", "image");
		assertEquals(404, missing.getStatus());
		assertEquals("missing request parameter: sv", missing.getErrorMessage());
	}
}
