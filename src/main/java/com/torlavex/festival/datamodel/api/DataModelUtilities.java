/*
 * Declares services for data-model objects addressed by Guid, URN or URI string. They cover
 * finding a containing document, converting between Urn and Guid, listing projects, creating and
 * editing requirements from DRML content, running a DXL service with JSON parameters, access
 * checks, inheritance queries and user lookup.
 */
package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.datamodel.impl.data.UserRecord;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.RelativePlacement;
import com.torlavex.festival.generalservices.identity.Urn;

import java.util.Collection;

public interface DataModelUtilities {

    /**
     * Get the immediate containing document.
     * @param guid
     * @return a Guid object identifying the specified object's immediate containing document.
     */
    Guid getContainingDocument(Guid guid);

    /**
     * getUrn and getGuid convert between the two identity forms, one in each direction.
     */
    Urn getUrn(Guid guid);

    Guid getGuid(Urn urn);

    void pingException();

    Collection<HierarchyObject> getProjects();

    /**
     * Places the new requirement in the given document at the given RelativePlacement and returns
     * its result as a String.
     */
    String createRequirement(Guid documentGuid, RelativePlacement placement, String drmlContent);

    void editRequirement(Guid objectGuid, String drmlContent);

    void editRequirementCollection(Guid collectinoGuid, Guid objectGuid, String drmlContent);

    String runOSCLDXLService(String dxlService, String paramAsJsonString);

    void filterResources(Collection<String> resources, String aclResponse);

    public Collection<String> getAllRequirements(String documentUri);

    public boolean checkAccess(String objectUri);

    public Collection<String> getAclInheritingResources(String objectUri);

    public Collection<String> getAttributeInheritingRequirements(String documentUri, String attributeName);

    public UserRecord getUserRecord(String loginName);

}
