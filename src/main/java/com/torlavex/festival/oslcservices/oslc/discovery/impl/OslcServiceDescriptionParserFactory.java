/*
 * Maps OSLC service type strings and mime types to parsers and to each other through three static
 * lookups. getParser picks a dedicated parser class for each 1.0 type. It picks a shared version 2
 * parser for each 2.0 type and tells that parser which type it handles. getMimeTypeForUri gives
 * each 1.0 type its own mime type and folds all four 2.0 types into one. getServiceTypeForMimeType
 * maps back only the three 1.0 mime types. Empty or unknown input throws instead of returning
 * null: the first two lookups raise OslcException and the last raises HttpException.
 */
package com.torlavex.festival.oslcservices.oslc.discovery.impl;

import com.torlavex.festival.generalservices.exception.HttpException;
import com.torlavex.festival.generalservices.oslc.constants.OslcServiceConstants.OslcServiceMimeType;
import com.torlavex.festival.generalservices.oslc.constants.OslcServiceConstants.OslcServiceType;
import com.torlavex.festival.oslcservices.oslc.discovery.OslcServiceDescriptionParser;
import com.torlavex.festival.oslcservices.oslc.discovery.impl.v1.OslcCmServiceDescriptionParserV1Impl;
import com.torlavex.festival.oslcservices.oslc.discovery.impl.v1.OslcQmServiceDescriptionParserV1Impl;
import com.torlavex.festival.oslcservices.oslc.discovery.impl.v1.OslcRmServiceDescriptionParserV1Impl;
import com.torlavex.festival.oslcservices.oslc.discovery.impl.v2.OslcServiceDescriptionParserV2Impl;
import com.torlavex.festival.oslcservices.oslc.exception.OslcException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.StringUtils;

public class OslcServiceDescriptionParserFactory {

	protected static final Logger logger = LogManager.getLogger(OslcServiceDescriptionParserFactory.class);
			
	/**
	 * Compares type by exact, case-sensitive equality with each OslcServiceType's getType value,
	 * and creates a new parser instance on every call.
	 */
	public static OslcServiceDescriptionParser getParser(String type) {
		
		OslcServiceDescriptionParser parser = null;
		
		// hasText rejects null, empty and whitespace-only strings, so a value such as "  " fails
		// here and never reaches the unknown-type branch.
		if(!StringUtils.hasText(type)) {
			logger.debug("Error getting parser because the serivce descriptor type is empty");
			throw new OslcException(OslcException.Reason.INVALID_OSLC_SERVICE_DESCRIPTION_TYPE);
		}
				
		if(type.equals(OslcServiceType.OSLC_CM_1_0.getType())) {
			parser = new OslcCmServiceDescriptionParserV1Impl();		
		}
		else if(type.equals(OslcServiceType.OSLC_QM_1_0.getType())) {
			parser = new OslcQmServiceDescriptionParserV1Impl();
		}
		else if(type.equals(OslcServiceType.OSLC_RM_1_0.getType())) {
			parser = new OslcRmServiceDescriptionParserV1Impl();
		} 
		else if(type.equals(OslcServiceType.OSLC_CM_2_0.getType())) {
			// The four 2.0 branches build the same class; the OslcServiceType passed to the
			// constructor is the only thing that differs between them.
			parser = new OslcServiceDescriptionParserV2Impl(OslcServiceType.OSLC_CM_2_0);	
		} 
		else if(type.equals(OslcServiceType.OSLC_QM_2_0.getType())) {
			parser = new OslcServiceDescriptionParserV2Impl(OslcServiceType.OSLC_QM_2_0);	
		}
		else if(type.equals(OslcServiceType.OSLC_RM_2_0.getType())) {
			parser = new OslcServiceDescriptionParserV2Impl(OslcServiceType.OSLC_RM_2_0);	
		}
		else if(type.equals(OslcServiceType.OSLC_AM_2_0.getType())) {
			parser = new OslcServiceDescriptionParserV2Impl(OslcServiceType.OSLC_AM_2_0);	
		}		
		else {
			logger.debug("Error getting parser because the serivce descriptor type is unknown: " + type);
			throw new OslcException(OslcException.Reason.UNKNOWN_OSLC_SERVICE_DESCRIPTION_TYPE, type);			
		}
		
		return parser;
	}	
	
	/**
	 * Compares the uri against the same seven OslcServiceType strings that getParser accepts, so
	 * any value valid for getParser also yields a mime type here.
	 */
	public static OslcServiceMimeType getMimeTypeForUri(String uri) {
		
		OslcServiceMimeType mimeType = null;
		
		if(!StringUtils.hasText(uri)) {
			logger.debug("Error getting service descriptor mime type because the serivce type uri is empty");
			throw new OslcException(OslcException.Reason.INVALID_OSLC_SERVICE_TYPE_URI);
		}
		
		if(uri.equals(OslcServiceType.OSLC_CM_1_0.getType())) {
			mimeType = OslcServiceMimeType.OSLC_CM_1_0;
		}
		else if(uri.equals(OslcServiceType.OSLC_QM_1_0.getType())) {
			mimeType = OslcServiceMimeType.OSLC_QM_1_0;
		}
		else if(uri.equals(OslcServiceType.OSLC_RM_1_0.getType())) {
			mimeType = OslcServiceMimeType.OSLC_RM_1_0;
		} 
		else if(uri.equals(OslcServiceType.OSLC_CM_2_0.getType())
				|| uri.equals(OslcServiceType.OSLC_QM_2_0.getType())
				|| uri.equals(OslcServiceType.OSLC_AM_2_0.getType())
				|| uri.equals(OslcServiceType.OSLC_RM_2_0.getType())) {
			mimeType = OslcServiceMimeType.OSLC_V_2_0;
		}
		else {
			logger.debug("Error getting parser because the serivce descriptor type is unknown: " + uri);
			throw new OslcException(OslcException.Reason.UNKNOWN_OSLC_SERVICE_TYPE_URI, uri);			
		}
		
		return mimeType;		
				
	}	
	
	/**
	 * Only the three 1.0 mime types map back to a service type, and there is no branch for
	 * OSLC_V_2_0. A round trip through getMimeTypeForUri and back therefore works only for 1.0
	 * types.
	 */
	public static OslcServiceType getServiceTypeForMimeType(String mimeType) {
		
		OslcServiceType serviceType = null;
			
		// Empty input raises HttpException with INVALID_MIME_TYPE, unlike the OslcException used
		// by the other two lookups, so callers of all three need to handle both exception types.
		if(!StringUtils.hasText(mimeType)) {
			logger.debug("Error getting service type because the mimeType is empty");
			throw new HttpException(HttpException.Reason.INVALID_MIME_TYPE);
		}
		
		if(mimeType.equals(OslcServiceMimeType.OSLC_CM_1_0.getMimeType())) {
			serviceType = OslcServiceType.OSLC_CM_1_0;
		}
		else if(mimeType.equals(OslcServiceMimeType.OSLC_QM_1_0.getMimeType())) {
			serviceType = OslcServiceType.OSLC_QM_1_0;
		}
		else if(mimeType.equals(OslcServiceMimeType.OSLC_RM_1_0.getMimeType())) {
			serviceType = OslcServiceType.OSLC_RM_1_0;
		} 
		else {
			logger.debug("Error getting parser because the mimeType is unknown: " + mimeType);
			throw new HttpException(HttpException.Reason.UNKNOWN_MIME_TYPE, mimeType);			
		}
		
		return serviceType;		
				
	}
	
}
