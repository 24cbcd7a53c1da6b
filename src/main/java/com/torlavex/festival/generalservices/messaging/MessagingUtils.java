package com.torlavex.festival.generalservices.messaging;

import javax.jms.BytesMessage;

/**
 * Utility functions for the messaging module.
 * 
 *
 */
public class MessagingUtils {
	
	/**
	 * Retrieve a string from a message.<br/>
	 * <br/>
	 * This relies on the message having a String body and the body being UTF-8 encoded
	 * @param bytesMessage The message to retrieve the string from
	 * @return The body of the message as a string
	 */
	public static String getStringFromMessage(final BytesMessage bytesMessage) {
		// Reading consumes the body, so a second call on the same message without a reset returns
		// nothing left to read.
		try {
			final byte[] bodyBytes = getBytesFromMessage(bytesMessage);
			// The charset is fixed to UTF-8 to match the encoding used when writing, as in the
			// admin command.
			final String response = new String(bodyBytes, "UTF-8");
			return response;
		} catch(Exception e) {
			throw new MessagingException(MessagingException.Reason.UNEXPECTED_EXCEPTION, e);
		}
	}
	
	/**
	 * Retrieves the bytes contained within a {@link BytesMessage}.<br/>
	 * <br/>
	 * The {@link BytesMessage} must be a valid JMS message, and the read
	 * pointer for the message must be positioned at the beginning of
	 * the array. 
	 * 
	 * @param bytesMessage The message to retrieve the bytes from
	 * @return An array of the bytes in the {@link BytesMessage}.
	 */
	public static byte[] getBytesFromMessage(final BytesMessage bytesMessage) {
		// The (int) cast truncates bodies over 2 GB. readBytes fills at most the array length,
		// starting from the current read position.
		try {
			// Get the length of the message body
			final long bodyLength = bytesMessage.getBodyLength();
			
			// Allocate a buffer for the body
			final byte[] bodyBytes = new byte[(int)bodyLength];
			
			// Read the bytes directly
			bytesMessage.readBytes(bodyBytes);
			
			return bodyBytes;
		} catch(Exception e) {
			throw new MessagingException(MessagingException.Reason.UNEXPECTED_EXCEPTION, e);
		}
	}
}
