/*
 * Read-only prefill request: module and object identifiers, placement relative to that object, and
 * string attribute values keyed by string.
 */
package com.torlavex.festival.rmservices.vo.oslc;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.RelativePlacement;

import java.util.Map;

/**
 * OSLC v2 Internal prefill resource - translates to /prefill
 */
public interface RmPrefill {

    public Guid getModuleGuid();

    public Guid getObjectGuid();

    public RelativePlacement getPlacement();

    public Map<String, String> getAttributes();
}
