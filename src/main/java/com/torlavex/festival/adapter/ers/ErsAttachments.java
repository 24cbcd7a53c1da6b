package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.adapter.ers.identity.ErsGuid;
import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.datamodel.attachments.ServerAttachments;
import com.torlavex.festival.generalservices.drml.AttachmentVariant;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.io.TypedOutputStream;

/**
 * Reads attachments (OLE objects and pictures) from an ERS repository with the GetAttachment
 * request. The content comes back as a multi-part reply that the messaging layer writes to the
 * caller's stream; a reply in a single message is a status, and a failure status raises
 * ServerException.
 */
public class ErsAttachments implements ServerAttachments {

	private final String repositoryId;
	/**
	 * Each instance has its own connection, set up for the repository in the constructor.
	 */
	private final ErsConnection connection = new ErsConnection();

	public ErsAttachments(String repositoryId) {
		this.repositoryId = repositoryId;
		connection.init(repositoryId);
	}

	/**
	 * Sends GetAttachment:&lt;Command&gt;[auth]&lt;Param name="obj"/"src"/"sv"/"variant" .../&gt;&lt;/Command&gt;,
	 * routed to the module of the object.
	 */
	@Override
	public void readAttachment(TypedOutputStream outStream, Guid objectId, String sourceUrn,
			String encodedStateVerifier, AttachmentVariant variant) {
		ErsStream writer = new ErsStream(ErsConstants.Element.COMMAND);
		// The authentication goes into the Command element ahead of the parameters.
		ErsCommsUtils.addSecurityInformation(writer, repositoryId);
		writeParam(writer, "obj", objectId.toString());
		writeParam(writer, "src", sourceUrn);
		writeParam(writer, "sv", encodedStateVerifier);
		writeParam(writer, "variant", variant.toString());
		// The element is closed and flushed before toString, so the request holds the whole
		// Command.
		writer.closeElement();
		writer.flush();

		// Only an ErsGuid gives a module identifier; for any other GUID none is sent.
		String docIndex = objectId instanceof ErsGuid ? ((ErsGuid) objectId).getModuleDataIdentifier() : null;
		String response = connection.sendAndReceive(ErsConstants.Transaction.GET_ATTACHMENT + ":" + writer.toString(),
				outStream, docIndex, ErsConstants.ComputationalWeightEstimate.HEAVY_WEIGHT);

		// null means the content arrived in parts and has been written to outStream
		if (null != response) {
			ErsServerResult result = new ErsServerResult(response);
			try {
				if (result.isFailure()) {
					throw new ServerException(result.getServerStatus());
				}
			} finally {
				// Closed in finally, so the result is released even when a failure status raises.
				result.close();
			}
		}
	}

	private static void writeParam(ErsStream writer, String name, String value) {
		writer.openElement(ErsConstants.Element.PARAM);
		writer.writeAttribute(ErsConstants.Attribute.NAME, name);
		writer.writeAttribute(ErsConstants.Attribute.TYPE, "string");
		writer.writeAttribute(ErsConstants.Attribute.VALUE, value);
		writer.closeElement();
	}
}
