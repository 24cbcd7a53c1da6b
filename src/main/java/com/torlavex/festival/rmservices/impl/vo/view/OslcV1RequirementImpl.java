package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;
import com.torlavex.festival.rmservices.vo.view.OslcV1Requirement;

import java.util.List;
import java.util.Map;

/**
 * Implementation for a OSLC Version 1 Requirement
 */
public class OslcV1RequirementImpl extends OslcV1ResourceImpl implements OslcV1Requirement{
    
    /**
     * Requirement view that adds nothing to the base resource. Its eTag, equals and hashCode all
     * come from OslcV1ResourceImpl.
     */
    public static final long serialVersionUID = 1L;
    
    /**
     * Call through to the super constructor.
     * @param rdfAboutUrl
     * @param guid
     * @param avl
     * @param calmLinkTypeGroups
     */
    public OslcV1RequirementImpl(String rdfAboutUrl, Guid guid, AttributeValueList avl
            , Map<String, List<String>> calmLinkTypeGroups) {
        // Use this form when the resource has a Calm GUID to reference.
        super(rdfAboutUrl, guid, avl, calmLinkTypeGroups);
    }

    /**
     * Call through to the super constructor.
     * <p/>
     * Leaves the Calm GUID of the object <code>null</code>
     * @param rdfAboutUrl
     * @param avl
     * @param calmLinkTypeGroups
     */
    public OslcV1RequirementImpl(String rdfAboutUrl, AttributeValueList avl
                                , Map<String, List<String>> calmLinkTypeGroups) {
        // Use this form for a resource known only by its URI. getGuid() then returns null.
        super(rdfAboutUrl, avl, calmLinkTypeGroups);
    }
      

}
