package com.torlavex.dwa.web.mvc.model.processor.factory;

import com.torlavex.dwa.web.mvc.model.processor.factory.util.OslcProcessorFactoryUtils;
import com.torlavex.dwa.web.mvc.model.processor.oslc.DxlServiceProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.v2.OslcV2DxlServiceProcessor;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.generalservices.exception.HttpException;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.oslcservices.oslc.exception.OslcException;
import com.torlavex.festival.rmservices.RmOSLC;
import com.torlavex.festival.widget.WebConstants;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The <code>DxlServiceProcessorFactory</code> class creates an DXL service request processor to process the request.
 */
public class DxlServiceProcessorFactory {
	
	/**
	 * Enumerates the types of resources that this factory can create a processor for.
	 */
	public enum ResourceType {
		
		DxlService;
	}

	// Private attributes
	private RmOSLC rmOslc = null;
	
	/**
	 * Constructs a new <code>DxlServiceProcessorFactory</code>.
	 * 
	 * @param rmOslc	An instance of the <code>RmOSLC</code> interface.
	 */
	public DxlServiceProcessorFactory(RmOSLC rmOslc) {
		
		// The log entry is written under ResourceProcessorFactory, not this class.
		if (rmOslc == null) {
			LogSystem.error(ResourceProcessorFactory.class,
					"Unable to create the factory because rmOslc is null.");
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "rmOslc is invalid");
		}

		this.rmOslc = rmOslc;
	}
	
	/**
	 * Creates a DXL service processor of the correct type and returns it.
	 * 
	 * <p>
	 * The request processor is expected to be used only to service the request for which it was created. A subsequent
	 * request should have its own request processor.
	 * 
	 * @param details	A key-value store with information about the request.
	 * 
	 * @param headers	A key-value store of the request headers. The keys must be unique.
	 * 
	 * @param params	A key-value store of the URI query parameters. The keys must be unique.
	 * 
	 * @return	The correct type of request processor, or <code>null</code> if no request processor can be determined.
	 */
	public DxlServiceProcessor getProcessor(KeyValueStore<String, String> details,
			KeyValueStore<String, String> headers, KeyValueStore<String, String> params) {
		DxlServiceProcessor processor = null;
		
		// Create the OSLC processor factory utils
		OslcProcessorFactoryUtils<DxlServiceProcessor> factoryUtils = new OslcProcessorFactoryUtils<DxlServiceProcessor>();
		
		// Get the resource type
		ResourceType resourceType = getResourceType(details, headers, params);
		
		// Determine the correct processor based on the resource type
		switch (resourceType) {
		
			case DxlService:
				processor = factoryUtils.getProcessor(details, headers, getDxlServiceProcessors());
				break;

			default:
				// Default case - unknown
				LogSystem.error(ResourceProcessorFactory.class,
						"Unable to create a request processor for resource type <{0}>", resourceType);
				throw new OslcException(OslcException.Reason.UNEXPECTED_EXCEPTION,
						"Unable to create a request processor for resource type <" + resourceType + ">");
		}
		
		return processor;
	}		

	/**
	 * Returns the processors that can create DXL service requests.
	 * 
	 * @return A collection of processors that can create DXL service request processors.
	 */
	private Set<DxlServiceProcessor> getDxlServiceProcessors() {
		Set<DxlServiceProcessor> processors = new LinkedHashSet<DxlServiceProcessor>();
		
		processors.add(new OslcV2DxlServiceProcessor(rmOslc));
		
		return processors;
	}
	
	/**
	 * Returns the type of resource refered to by this request.
	 * 
	 * @param details	A key-value store with information about the request.
	 * 
	 * @param headers	A key-value store of the request headers. The keys must be unique.
	 * 
	 * @param params	A key-value store of the URI query parameters. The keys must be unique.
	 * 
	 * @return	The type of resource refered to by this request.
	 */
	private ResourceType getResourceType(KeyValueStore<String, String> details, KeyValueStore<String, String> headers,
			KeyValueStore<String, String> params) {
		// Stays null when the accept header allows XML RDF but the URL lacks the DXL path.
		ResourceType resourceType = null;
		
		// Get the mime type(s) from the request headers
		String mimeType = headers.getValue("accept");
		Set<String> mimeTypes = RequestUtils.getMediaTypes(mimeType);
		
		// Validate that the request expects an XML RDF response
		if (mimeTypes.contains(WebConstants.MimeType.XML_RDF.getIdentifier())) {
			
			// Get the request URL
			String requestUrl = RequestUtils.getRequestUrl(details);
						
			// Does the request URl include the DXL service context root?
			if (-1 != requestUrl.indexOf("dwa/rm/dxl")) {
				resourceType = ResourceType.DxlService;
			} 
		}
		else {
			// Unknown or unexpected mime types in the request
			LogSystem.error(ResourceProcessorFactory.class,
					"Unexpected mime types in request: <{0}; expected <{1}>>", mimeTypes, WebConstants.MimeType.XML_RDF
							.getIdentifier());
			throw new HttpException(HttpException.Reason.NOT_ACCEPTABLE_MEDIA_TYPE, mimeTypes, WebConstants.MimeType.XML_RDF
					.getIdentifier());
		}
		
		return resourceType;
	}

}
