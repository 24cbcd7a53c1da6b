package com.torlavex.festival.generalservices.io;

import java.io.IOException;

/**
 * An output stream that can be told the content type of what is written to it, as long as no
 * data has been written yet.
 */
public interface TypedOutputStream {

	/**
	 * A content type, given by its MIME type.
	 */
	interface ContentType {

		String getMimeType();
	}

	/**
	 * Sets the content type; only allowed while {@link #canSetContentType()} is true.
	 */
	void setContentType(ContentType contentType);

	/**
	 * @return whether the content type can still be set.
	 */
	boolean canSetContentType();

	/**
	 * Writing any data ends the time when the content type may be set; canSetContentType is false
	 * from then on.
	 */
	void write(int dataByte) throws IOException;

	void write(byte[] buf) throws IOException;

	void write(byte[] buf, int offset, int length) throws IOException;

	void flush() throws IOException;

	void close() throws IOException;
}
