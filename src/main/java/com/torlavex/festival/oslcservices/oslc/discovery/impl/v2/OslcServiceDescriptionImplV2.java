/*
 * Holds an OSLC version 2 service description: it inherits the version 1 fields and adds a list of
 * query capabilities, which a parser fills through the setter after it builds the other lists. The
 * list starts empty, so a new object returns an empty list, not null, until the setter replaces
 * it.
 */
package com.torlavex.festival.oslcservices.oslc.discovery.impl.v2;

import com.torlavex.festival.oslcservices.oslc.discovery.OslcServiceDescriptionV2;
import com.torlavex.festival.oslcservices.oslc.discovery.impl.v1.OslcServiceDescriptionImpl;
import com.torlavex.festival.oslcservices.oslc.discovery.resource.impl.OslcServiceResource;

import java.util.ArrayList;
import java.util.List;

public class OslcServiceDescriptionImplV2 extends OslcServiceDescriptionImpl implements OslcServiceDescriptionV2
{
	/*
	 * New version 2 properties
	 */
	private List<OslcServiceResource>	queryCapabilities	= new ArrayList<OslcServiceResource>();

	// ////////////////////////////////////////////////////////////////////////
	//
	// Constructor
	//
	// ////////////////////////////////////////////////////////////////////////

	public OslcServiceDescriptionImplV2() 
	{
		
	}
	
	// ////////////////////////////////////////////////////////////////////////
	//
	// Accessors
	//
	// ////////////////////////////////////////////////////////////////////////

	@Override
	public List<OslcServiceResource> getQueryCapabilities()
	{
		// Returns the stored list itself, so a caller that adds to it changes this description.
		return queryCapabilities;
	}
	
	// ////////////////////////////////////////////////////////////////////////
	//
	// Mutators
	//
	// ////////////////////////////////////////////////////////////////////////

	@Override
	public void setQueryCapabilities(List<OslcServiceResource> queryCapabilities)
	{
		// Keeps the given reference as it is, so passing null makes both the getter and toString
		// see null.
		this.queryCapabilities = queryCapabilities;
	}

	// ////////////////////////////////////////////////////////////////////////
	//
	// Overrides
	//
	// ////////////////////////////////////////////////////////////////////////

	@Override
	public String toString()
	{
		/*
		 * Variables
		 */
		StringBuilder buf;

		/*
		 * Initialize Variables
		 */
		buf = new StringBuilder();
		// The parent's text comes first, so the query capability list is appended after the
		// inherited fields.
		buf.append(super.toString());
		buf.append(", " + "Creation Dialogs" + " {" + queryCapabilities + "}");

		/*
		 * Return
		 */
		return buf.toString();
	}
}
