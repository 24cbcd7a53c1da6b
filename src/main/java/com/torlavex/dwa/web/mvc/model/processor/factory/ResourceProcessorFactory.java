/*
 * Chooses the ResourceProcessor that should serve an RM resource request, in two steps. First it
 * classifies the request into a ResourceType. The Accept header must name at least one MIME type
 * supported by the requirement, requirement-collection or project processors. The type then comes
 * from the OSLC V1 MIME type, else from the request URL, else from substrings of the request URN.
 * Second, it builds a fresh, ordered set of candidate processors for that type and lets
 * OslcProcessorFactoryUtils pick one using the request details and headers, handing the
 * collaborators given to this factory to the processors it creates.
 */
package com.torlavex.dwa.web.mvc.model.processor.factory;

import com.torlavex.dwa.web.mvc.model.processor.factory.util.OslcProcessorFactoryUtils;
import com.torlavex.dwa.web.mvc.model.processor.oslc.ResourceProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.v1.OslcV1RequirementCollectionProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.v1.OslcV1RequirementProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.v2.OslcV2ProjectAreaProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.v2.OslcV2ProjectProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.v2.OslcV2RequirementCollectionProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.v2.OslcV2RequirementProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.v2.OslcV2UserProcessor;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.datalayer.trs.TrackedResourceSetBuilder;
import com.torlavex.festival.datalayer.workingset.WorkingSetBuilder;
import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.exception.AddressingException;
import com.torlavex.festival.generalservices.exception.HttpException;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.OslcVersion;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.oslcservices.oslc.exception.OslcException;
import com.torlavex.festival.rmservices.RmAddressing;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmOSLC;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.widget.WebConstants;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds no per-request state beyond its collaborators; every lookup constructs new processor
 * instances rather than reusing earlier ones.
 */
public class ResourceProcessorFactory {

    /**
     * Only Requirement and RequirementCollection can come from the MIME-type step; User is reached
     * only through the URI fallback, and Project and Database only through the URN fallback.
     * Database requests are served by the project-area processor.
     */
    public enum ResourceType {
	Requirement,
	RequirementCollection,
	Project,
	User,
    Database,
    }
    
    private WorkingSetBuilder workingSetBuilder;
    private RmREST rmRest;
    private RmCore rmCore;
    private RmOSLC rmOslc;
    private RmView rmView; 
    private RmAddressing rmAddressing;
    /**
     * Not checked by the constructor and set only through setTrackedResourceSetBuilder, so it
     * stays null until that is called; it is read each time V2 requirement or collection
     * processors are built.
     */
    private TrackedResourceSetBuilder trackedResourceSetBuilder;
    
    
   /**
    * Fails fast: the six collaborators are checked in turn, and the first null one is logged and
    * reported as an InternalException, so no factory is created with a missing dependency.
    */
   public ResourceProcessorFactory(RmREST rmRest, RmCore rmCore, RmOSLC rmOslc, RmView rmView, RmAddressing rmAddressing, WorkingSetBuilder workingSetBuilder) {
	if(rmRest == null) {
	    LogSystem.error(ResourceProcessorFactory.class, "Unable to create the factory because RmREST is null.");
	    throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "RmREST is invalid");
	}
	
	if(rmCore == null) {
	    LogSystem.error(ResourceProcessorFactory.class, "Unable to create the factory because RmCore is null.");
	    throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "RmCore is invalid");
	}
	
	if(rmOslc == null) {
		LogSystem.error(ResourceProcessorFactory.class, "Unable to create the factory because rmOslc is null.");
		throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "rmOslc is invalid");
	}
	
	if(rmView == null) {
		LogSystem.error(ResourceProcessorFactory.class, "Unable to create the factory because rmView is null.");
		throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "rmView is invalid");
	}
	
	if(rmAddressing == null) {
		LogSystem.error(ResourceProcessorFactory.class, "Unable to create the factory because rmAddressing is null.");
		throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "rmAddressing is invalid");
	}
	
	if(workingSetBuilder == null) {
		LogSystem.error(ResourceProcessorFactory.class, "Unable to create the factory because workingSetBuilder is null.");
		throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "workingSetBuilder is invalid");
	}
	
	this.rmRest = rmRest;
	this.rmCore = rmCore;
	this.rmOslc = rmOslc;
	this.rmView = rmView;
	this.rmAddressing = rmAddressing;
    this.workingSetBuilder = workingSetBuilder;
}

   /**
    * Resolving the type may throw an HttpException, with NOT_ACCEPTABLE_MEDIA_TYPE when no
    * accepted MIME type is known and BAD_REQUEST_PART or NOT_FOUND_PART-style errors from URN
    * classification. Only then is the choice among that type's candidates delegated.
    */
   public ResourceProcessor getProcessor(KeyValueStore<String, String> details, KeyValueStore<String, String> headers, KeyValueStore<String, String> params) {
	ResourceProcessor processor = null;
	// A new utility instance per call, so nothing is cached between requests.
	OslcProcessorFactoryUtils<ResourceProcessor> factoryUtils = new OslcProcessorFactoryUtils<ResourceProcessor>();
	
	ResourceType resourceType = getResourceType(details, headers, params);
	switch(resourceType) {
    	    	case RequirementCollection:
    		    processor = factoryUtils.getProcessor(details, headers, getRequirementCollectionProcessors());
    		    break;
    		    
    		case Requirement:
    		    processor = factoryUtils.getProcessor(details, headers, getRequirementProcessors());
    		    break;
    
    		case Project:
    		    processor = factoryUtils.getProcessor(details, headers, getProjectProcessors());
    		    break;	    
    		    
    		case User:
        		processor = factoryUtils.getProcessor(details, headers, getUserProcessors());
        		break;	    
    		
            case Database:
                processor = factoryUtils.getProcessor(details, headers, getProjectAreaProcessors());
                break;   		
    		
    		// Reached only if a ResourceType constant is added without a case here, because
    		// getResourceType never returns null.
    		default:
    		    LogSystem.error(ResourceProcessorFactory.class, "Unable to create a request processor for resource type <{0}>", resourceType);
    		    throw new OslcException(OslcException.Reason.UNEXPECTED_EXCEPTION, new Object[]{"Unable to create a request processor for resource type <" + resourceType + ">"});
	}
	return processor;
   }
   
   /**
    * Skips type detection entirely and always chooses among the project-area processors, so no
    * ResourceType is derived from the request here.
    */
   public ResourceProcessor getProcessResourceProcessor(KeyValueStore<String, String> details, KeyValueStore<String, String> headers, KeyValueStore<String, String> params) {
     OslcProcessorFactoryUtils<ResourceProcessor> factoryUtils = new OslcProcessorFactoryUtils<ResourceProcessor>();
     ResourceProcessor processor = factoryUtils.getProcessor(details, headers, getProjectAreaProcessors());
	
	 return processor;
	}
   
   private Set<ResourceProcessor> getRequirementProcessors() {
	// LinkedHashSet keeps insertion order, so the V2 processor is offered before the V1 one.
	Set<ResourceProcessor> processors = new LinkedHashSet<ResourceProcessor>();
	processors.add(new OslcV2RequirementProcessor(rmRest, rmOslc, rmView, rmCore, workingSetBuilder, trackedResourceSetBuilder));
	processors.add(new OslcV1RequirementProcessor(rmRest, rmCore, rmOslc));
	return processors;
   }

   private Set<ResourceProcessor> getRequirementCollectionProcessors() {
	Set<ResourceProcessor> processors = new LinkedHashSet<ResourceProcessor>();
	processors.add(new OslcV2RequirementCollectionProcessor(rmRest, rmOslc, rmView, rmCore, trackedResourceSetBuilder));
	processors.add(new OslcV1RequirementCollectionProcessor(rmRest, rmOslc, rmView, rmCore));
	return processors;
   }   
   
   private Set<ResourceProcessor> getProjectProcessors() {
	Set<ResourceProcessor> processors = new LinkedHashSet<ResourceProcessor>();
	processors.add(new OslcV2ProjectProcessor(rmRest, rmView, rmCore));
	return processors;
   }
   
   private Set<ResourceProcessor> getUserProcessors() {
	Set<ResourceProcessor> processors = new LinkedHashSet<ResourceProcessor>();
	processors.add(new OslcV2UserProcessor(rmRest, rmView, rmCore));
	return processors;
   }
   
   /**
    * Used both by the Database branch of getProcessor and by getProcessResourceProcessor.
    */
   private Set<ResourceProcessor> getProjectAreaProcessors() {
       Set<ResourceProcessor> processors = new LinkedHashSet<ResourceProcessor>();
       processors.add(new OslcV2ProjectAreaProcessor(rmRest, rmView, rmCore));
       return processors;
   }
   

   private ResourceType getResourceType(KeyValueStore<String, String> details, KeyValueStore<String, String> headers, KeyValueStore<String, String> params) {
	// The TreeSet drops duplicate MIME types across processors and keeps them sorted for the error
	// message. Only requirement, requirement-collection and project processors contribute, so a
	// request must accept one of their types even when it is later classified as User or Database.
	Set<String> allSupportedResourceMimeTypes = new TreeSet<String>();
	for(ResourceProcessor processor: getRequirementProcessors()) {
	    allSupportedResourceMimeTypes.addAll(processor.getSupportedMimeTypes());
	}
	for(ResourceProcessor processor: getRequirementCollectionProcessors()) {
	    allSupportedResourceMimeTypes.addAll(processor.getSupportedMimeTypes());
    	}
	for(ResourceProcessor processor: getProjectProcessors()) {
	    allSupportedResourceMimeTypes.addAll(processor.getSupportedMimeTypes());
    	}
	
	ResourceType resourceType = null;

	//Get all the mime types from the request header
	String acceptHeader = headers.getValue("accept");
	Set<String> mimeTypes = RequestUtils.getMediaTypes(acceptHeader);
	
	// Only the first accepted type that is in the known set is used; the break means later
	// accepted types are never examined, whatever the result.
	for(String mimeType: mimeTypes) {
	    if(allSupportedResourceMimeTypes.contains(mimeType)) {
		//Get the resource type based on the mime type
		resourceType = getResourceTypeByOslcMimeType(headers, mimeType);
		
		//If the resource type is null, try to figure out the resource type based on the URI
		if(resourceType == null) {
		    resourceType = getResourceTypeByUri(details);
		}
		
		//If the resource type is still null, get the resource by determining the address type of the URN
		if(resourceType == null) {
		    // This last fallback never returns null: it throws a BAD_REQUEST_PART HttpException
		    // for an unrecognised URN, so once this block runs resourceType is set.
		    resourceType = getResourceTypeByAddressType(params);
		}
		break;
	    }
	}
	
	//Still can't find the resource type
	if(resourceType == null) {
	    LogSystem.error(ResourceProcessorFactory.class, "Unable to determine resource type with request mime types <{0}> in known mime type list <{1}>", mimeTypes, allSupportedResourceMimeTypes);
	    throw new HttpException(HttpException.Reason.NOT_ACCEPTABLE_MEDIA_TYPE, mimeTypes, allSupportedResourceMimeTypes);
	}
	
	return resourceType;
	
   }
   
   /**
    * Resolves the URN's address with a null second argument and an empty third argument. A
    * CONTAINER_ID_NOT_FOUND failure becomes a NOT_FOUND_PART error on the urn part, and any other
    * addressing failure becomes a BAD_REQUEST_PART error.
    */
   private Address.DestinationType getDestinationType(TorlavexUrn urn) {
	Address.DestinationType destinationType = null;
	try {
	    Address address = rmAddressing.getAddress(urn, null, "");
	    destinationType = address.getDestinationType();
	} catch(AddressingException ex) {
	   if(LogSystem.isDebugEnabled(ResourceProcessorFactory.class)) {
		LogSystem.debug(ResourceProcessorFactory.class, "Unable to get address type for resource <{1}>", urn.toUrnString());
	   }
	   switch(ex.getReason()) {
	       case CONTAINER_ID_NOT_FOUND:
		   throw new HttpException(HttpException.Reason.NOT_FOUND_PART, "urn");
	       default:
		   throw new HttpException(HttpException.Reason.BAD_REQUEST_PART, "urn");
	   }
	} 
	return destinationType;
   }

   private ResourceType getResourceTypeByOslcMimeType(KeyValueStore<String, String> headers, String requestMimeType) {
	ResourceType resourceType = null;
	OslcVersion oslcVersion = RequestUtils.getOslcVersion(headers);
	// A null version is treated like V1; under any other version this returns null, which pushes
	// the decision to the URI and URN fallbacks.
	if((oslcVersion == null || oslcVersion == OslcVersion.V1) && requestMimeType != null) {
	    if(requestMimeType.equals(WebConstants.MimeType.XML_OSLC_1_REQUIREMENT.getIdentifier())) {
		resourceType = ResourceType.Requirement;
	    } else if(requestMimeType.equals(WebConstants.MimeType.XML_OSLC_1_REQUIREMENT_COLLECTION.getIdentifier())) {
		resourceType = ResourceType.RequirementCollection;
	    }
	}
	return resourceType;
   }

   private ResourceType getResourceTypeByUri(KeyValueStore<String, String> details) {
	ResourceType resourceType = null;
	String uri = details.getValue(WebConstants.HttpParameter.requestUrl.name());
	// Plain substring match on the request URL. For example, a URL containing /rm/users/abc gives
	// User wherever that segment appears in it.
	if(uri != null && uri.contains("/rm/users/")) {
	    resourceType = ResourceType.User;
	}
	return resourceType;
   }
   
   private ResourceType getResourceTypeByAddressType(KeyValueStore<String, String> params) {
	ResourceType resourceType = null;
	//Get the urn from the parameters
    TorlavexUrn urn = RequestUtils.getRequestUrn(params);
    // Checks run in this order and the first hit wins, so a URN string containing both -M- and -P-
    // is a RequirementCollection. The final test is -A without a trailing hyphen, so it also
    // matches any longer segment starting with -A.
    if (urn.toUrnString().contains("-M-") || urn.toUrnString().contains("-B-")) {
        resourceType = ResourceType.RequirementCollection;
	} else if (urn.toUrnString().contains("-O-") || urn.toUrnString().contains("-V-")) {
		resourceType = ResourceType.Requirement;
	} else if (urn.toUrnString().contains("-P-")) {
		resourceType = ResourceType.Project;
    } else if (urn.toUrnString().contains("-A")) {
        resourceType = ResourceType.Database; 
	} else {
	    LogSystem.error(ResourceProcessorFactory.class, "Unable to find a valid resource type for urn <{0}>.", urn.toUrnString());
	    throw new HttpException(HttpException.Reason.BAD_REQUEST_PART, "urn");
	}
	return resourceType;
   }
   
   /**
    * Affects only processors built after the call, since each lookup constructs new V2 requirement
    * and collection processors from the current value.
    */
   public void setTrackedResourceSetBuilder(TrackedResourceSetBuilder trackedResourceSetBuilder){
    	this.trackedResourceSetBuilder = trackedResourceSetBuilder;
   }
}
