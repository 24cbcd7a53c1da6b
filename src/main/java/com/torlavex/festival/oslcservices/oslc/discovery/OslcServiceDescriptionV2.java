/*
 * Extends the service description model with a list of query capability resources, which the base
 * description does not carry.
 */
package com.torlavex.festival.oslcservices.oslc.discovery;

import com.torlavex.festival.oslcservices.oslc.discovery.resource.impl.OslcServiceResource;

import java.util.List;

public interface OslcServiceDescriptionV2 extends OslcServiceDescription {

	List<OslcServiceResource> getQueryCapabilities();

	void setQueryCapabilities(List<OslcServiceResource> queryCapabilities);
	
}
