/*
 * Holds the four prefill values given to the constructor, returns each from its getter exactly as
 * stored, and renders them as one bracketed text line.
 */
package com.torlavex.festival.rmservices.vo.oslc.impl;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.RelativePlacement;
import com.torlavex.festival.rmservices.vo.oslc.RmPrefill;

import java.util.HashMap;
import java.util.Map;

public class RmPrefillImpl implements RmPrefill {

    private Guid moduleGuid = null;
    private Guid objectGuid = null;
    /**
     * The constructor assigns every field, so these initial values, including AFTER, never
     * survive; passing null leaves the field null.
     */
    private RelativePlacement placement = RelativePlacement.AFTER;
    private Map<String, String> attributes = new HashMap<String, String>();

    public RmPrefillImpl(final Guid moduleGuid, final Guid objectGuid, final RelativePlacement placement, final Map<String, String> attributes) {
        this.moduleGuid = moduleGuid;
        this.objectGuid = objectGuid;
        this.placement = placement;
        // The caller's map is kept by reference, so changes made through it or through
        // getAttributes are seen here.
        this.attributes = attributes;
    }

    @Override
    public Guid getModuleGuid() {
        return this.moduleGuid;
    }

    @Override
    public Guid getObjectGuid() {
        return this.objectGuid;
    }

    @Override
    public RelativePlacement getPlacement() {
        return this.placement;

    }

    @Override
    public Map<String, String> getAttributes() {
        return this.attributes;
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        // A null objectGuid prints as empty brackets, whereas a null moduleGuid prints as the word
        // null through string concatenation.
        final String objectGuidValue = objectGuid != null ? objectGuid.toString() : "";
        buf.append("moduleGuid=[" + moduleGuid + "], ");
        buf.append("objectGuid=[" + objectGuidValue + "], ");
        buf.append("placement=[" + placement + "], ");
        buf.append("attributes=[" + attributes + "], ");
        return buf.toString();
    }

}
