package com.torlavex.festival.rmservices.vo.view;

import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;

import java.util.Collection;

/**
 * Core data transfer object for requirements. This class is populated from Platform object data. Its purpose is to provide a convenient data
 * structure to map between Platform data and DRMLv2 resources (via OslcResourceMapperV2).
 */
public interface OslcV2Requirement extends OslcV2Resource {

    /**
     * Returns the value of the object prefix attribute (document.number for RequisitePro or attribute chosen for the prefix), if this exists.
     * Otherwise returns {@code null}.
     */
    public AttributeValue getPrefix();

    /**
     * @return A collection of all internal OSLC link groups of this requirement.
     */
    public Collection<OslcLinkTypeGroup> getInternalLinks();

    /**
     * @return The etag to be used for the update permissions to create or update this requirement via a PUT request
     */
    public String getEtag();

    /**
     * @return {@code true} if this object has been soft deleted by the configuration from a user, {@code false} for the regular object
     */
    public boolean isSoftDeleted();

    /**
     * @return {@link DrmlValue} resource object containing binary picture data from the underlying object
     */
    public DrmlValue getPictureDrmlValue();

}
