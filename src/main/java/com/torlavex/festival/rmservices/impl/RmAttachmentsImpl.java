/*
 * Reads an attachment by passing the request to the attachments backend of the repository that
 * owns the object's guid. Backends are made once per repository id by that repository's factory
 * and cached.
 */
package com.torlavex.festival.rmservices.impl;

import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.datamodel.attachments.ServerAttachments;
import com.torlavex.festival.datamodel.impl.base.ServerInterfaceFactory;
import com.torlavex.festival.generalservices.drml.AttachmentVariant;
import com.torlavex.festival.generalservices.exception.InvalidMethodException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.io.TypedOutputStream;
import com.torlavex.festival.generalservices.util.UrnUtils;
import com.torlavex.festival.rmservices.RmAttachments;

import java.util.concurrent.ConcurrentHashMap;

public class RmAttachmentsImpl implements RmAttachments {
	
	/**
	 * Static, so one cache keyed by repository id is shared by every instance.
	 */
	private static final ConcurrentHashMap<String,ServerAttachments> attachmentsInterfaces = new ConcurrentHashMap<String, ServerAttachments>();

	@Override
	public void readAttachment(TypedOutputStream outStream, Guid objectId,String sourceUrn, String encodedStateVerifier, AttachmentVariant variant) {
		ServerAttachments attachmentsInterface = this.getAttachmentsInterface(objectId);
		try {
			attachmentsInterface.readAttachment(outStream, objectId, sourceUrn, encodedStateVerifier, variant);
		} catch (ServerException se){
			// Only ServerException is converted; its message becomes the error detail.
			throw new InvalidMethodException(InvalidMethodException.Reason.ATTACHMENT_NOT_FOUND, se.getMessage());
		}
	}
	
	private ServerAttachments getAttachmentsInterface(Guid guid) {
		String repositoryId = UrnUtils.getRepositoryIdFromGuid(guid);
		
		ServerAttachments saImplementation = attachmentsInterfaces.get(repositoryId);
		if (null == saImplementation) {
			ServerInterfaceFactory factory = ServerInterfaceFactory.getFactory(repositoryId);
			
			saImplementation = factory.makeAttachmentsInterface(repositoryId);
			// putIfAbsent keeps whichever backend reached the map first, so concurrent first calls
			// for one repository end up using one instance and the losing one is dropped.
			Object outcome = attachmentsInterfaces.putIfAbsent(repositoryId, saImplementation);
			if( outcome != null ) {
				// There was a race and another thread was faster - use their value
				saImplementation = (ServerAttachments)outcome;
			}
		}
		return saImplementation;
	}

}
