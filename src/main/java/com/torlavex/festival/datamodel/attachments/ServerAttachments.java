package com.torlavex.festival.datamodel.attachments;

import com.torlavex.festival.generalservices.drml.AttachmentVariant;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.io.TypedOutputStream;

/**
 * Reads attachments (pictures, OLE objects) of one repository.
 */
public interface ServerAttachments
{
    /**
     * Writes the attachment of the given object to the output stream.
     *
     * @param sourceUrn            the attachment within the object
     * @param encodedStateVerifier identifies the version of the attachment
     * @param variant              the form wanted
     * @throws com.torlavex.festival.datamodel.api.exception.ServerException when the server cannot
     *                                                                       supply it
     */
    void readAttachment(TypedOutputStream outputStream, Guid objectId, String sourceUrn, String encodedStateVerifier,
                        AttachmentVariant variant);
}
