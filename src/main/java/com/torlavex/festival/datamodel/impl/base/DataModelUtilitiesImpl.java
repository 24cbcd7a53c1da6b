package com.torlavex.festival.datamodel.impl.base;

import com.torlavex.festival.datamodel.api.DataModelUtilities;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.ServerInterface;
import com.torlavex.festival.datamodel.impl.data.UserRecord;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.RelativePlacement;
import com.torlavex.festival.generalservices.identity.Urn;

import java.util.Collection;

/**
 * Implementation of the utility API set that delegates to a server interface 
 */
public class DataModelUtilitiesImpl 
implements 
DataModelUtilities {

    /**
     * Every method of this class forwards unchanged to this interface, so behaviour and exceptions
     * are those of the server interface.
     */
    private ServerInterface serverInterface;

    /**
     * Constructor
     * @param serverInterface the server interface all calls are delegated to
     */
    public DataModelUtilitiesImpl(ServerInterface serverInterface) {
        // Not checked for null; a null interface fails only on the first delegated call.
        this.serverInterface = serverInterface;
    }
    
    @Override
    public Guid getContainingDocument(Guid object) {
        return serverInterface.getContainingDocument(object);
    }

    @Override
    public void pingException() {
        serverInterface.pingException();
    }
    
    @Override
    public Guid getGuid(Urn urn) {
        return serverInterface.getGuid(urn);
    }

    @Override
    public Urn getUrn(Guid guid) {
        return serverInterface.getUrn(guid);
    }
   
    @Override
    public Collection<HierarchyObject> getProjects() { 
        return serverInterface.getProjects();
    }

    @Override
    public String createRequirement(Guid guid, RelativePlacement placement, String commandXML) {
        // The returned string is passed through unchanged from the server interface.
        return serverInterface.createRequirement(guid, placement, commandXML);
    }
 
    @Override
    public void editRequirement(Guid guid, String commandXML) {
        serverInterface.editRequirement(guid, commandXML);
    }

     /**
     * Edit requirement in a requirement collection
     * @param guid The guid of the requirement
     * @param viewGuid The guid of the view
     * @param commandXML The edit command XML
     */
    @Override
    public void editRequirementCollection(Guid guid, Guid viewGuid, String commandXML) {
        // Both the requirement guid and the view guid are forwarded unchanged.
        serverInterface.editRequirementCollection(guid, viewGuid, commandXML);
    }
    
    /**
     * Run a specific service
     * @param serviceName The name of the service
     * @param argList Argument list for the service
     * @return String The response.
     */
    @Override
    public String runOSCLDXLService(String serviceName, String argList) {
        // The argument list is one string, forwarded unparsed.
        return serverInterface.runOSCLDXLService(serviceName, argList);
    }
 
   
    @Override
    public void filterResources(Collection<String> uris, String filter) {
        // Any changes to the collection are made by the server interface, not here.
        serverInterface.filterResources(uris, filter);
    }

    @Override
    public Collection<String> getAllRequirements(String resourceUri) {
        return serverInterface.getAllRequirements(resourceUri);
    }  

    @Override
    public boolean checkAccess(String resourceUri) {
        return serverInterface.checkAccess(resourceUri);
    }

    @Override
    public Collection<String> getAclInheritingResources(String resourceUri) {
        return serverInterface.getAclInheritingResources(resourceUri);
    }

    @Override
    public Collection<String> getAttributeInheritingRequirements(String resourceUri, String attrdefId) {
        return serverInterface.getAttributeInheritingRequirements(resourceUri, attrdefId);
    }


    @Override
    public UserRecord getUserRecord(String userName) {
        return serverInterface.getUserRecord(userName);
    }
 }
