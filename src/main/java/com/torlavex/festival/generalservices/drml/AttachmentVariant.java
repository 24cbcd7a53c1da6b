package com.torlavex.festival.generalservices.drml;

/**
 * The form in which an attachment of a DRML value is requested, as named by the "variant"
 * parameter of attachment URLs and requests. {@link #toString()} gives the literal and
 * {@link #fromString(String)} reads it back.
 */
public enum AttachmentVariant {
	/** The picture shown for the attachment. */
	IMAGE("image");

	private final String literal;

	AttachmentVariant(String literal) {
		this.literal = literal;
	}

	@Override
	public String toString() {
		// URLs carry the literal, not the constant name, and fromString reads back exactly this
		// text.
		return literal;
	}

	/**
	 * @param literal the literal, compared ignoring case.
	 * @return the variant named by the literal.
	 * @throws IllegalArgumentException if the literal names no variant
	 */
	public static AttachmentVariant fromString(String literal) {
		for (AttachmentVariant variant : values()) {
			// A null literal never matches, so fromString(null) throws IllegalArgumentException
			// and not NullPointerException.
			if (variant.literal.equalsIgnoreCase(literal)) {
				return variant;
			}
		}
		throw new IllegalArgumentException("Unknown attachment variant <" + literal + ">");
	}
}
