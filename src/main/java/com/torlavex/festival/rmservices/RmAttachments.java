package com.torlavex.festival.rmservices;

import com.torlavex.festival.generalservices.drml.AttachmentVariant;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.io.TypedOutputStream;

/**
 * An interface for reading the attachments (pictures, OLE objects) of RM objects.
 */
public interface RmAttachments
{
	/**
	 * Writes the content of an attachment of an object to the stream.
	 * @param outStream the stream to write to; it is told the content type
	 * @param objectId the object holding the attachment
	 * @param sourceUrn the urn naming the attachment
	 * @param encodedStateVerifier verifier of the object state the attachment was requested for
	 * @param variant which form of the attachment to read
	 */
	public void readAttachment(TypedOutputStream outStream, Guid objectId, String sourceUrn, String encodedStateVerifier, AttachmentVariant variant);
}
