package com.torlavex.festival.generalservices.identity;

/**
 * Where an object is placed relative to a reference object: as its previous sibling, as its next
 * sibling, or as a child below it. The name is the literal used by requests and by the repository
 * protocol.
 */
public enum RelativePlacement {
    BEFORE,
    AFTER,
    BELOW;

    /**
     * Parses a placement literal; case and surrounding white space are ignored.
     *
     * @param literal the literal, e.g. "after"
     * @return the placement, or null if the literal is null or names no placement
     */
    public static RelativePlacement fromLiteral(String literal) {
        if (null == literal) {
            return null;
        }
        // Trimming lets " After " match AFTER. The constant names are themselves the literals, so
        // renaming a constant changes the protocol literal.
        String trimmed = literal.trim();
        for (RelativePlacement placement : values()) {
            if (placement.name().equalsIgnoreCase(trimmed)) {
                return placement;
            }
        }
        return null;
    }
}
