package com.torlavex.festival.rmservices;

import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.identity.Urn;

import java.net.URI;
import java.util.List;

/**
 * An interface which gives access to the generation and processing of addresses
 *
 */
public interface RmAddressing
{
	/**
	 * Provides access to a resource based on its Guid
	 * @param guid The Guid representing which object is required
	 * This can also be a ApiConstants.ROOT_GUID in order to return the service root
	 * @param documentGuid The Guid representing the document (baseline or live) in question
	 * @param type This can a value from {@link com.torlavex.festival.generalservices.addressing.AddressSuffix}
	 * representing which particular type of object is required - these will be the same as the REST URL suffixes
	 * @return An Address representing the object in question. This can be interrogated to return the Url
	 */
	public Address getAddress(Guid guid, Guid documentGuid, String type);
	

    
    /**
     * Provides access to a resource based on its Url
     * @param url
     * @return
     */
    public Address getAddress(URI url);
    
    /**
     * Like getAddress(URI), but the flag chooses whether the address resolves against the live
     * document rather than a baseline.
     */
    public Address getAddress(URI url, boolean live);
    
    /**
     * Provides access to a resource based on its Urn 
     * @param urn
     * @return
     */
    public Address getAddress(TorlavexUrn urn);
    
    /**
     * Provides access to a resource based on its Urn and the type of representation required
     * @param urn
     * @param type
     * @return
     */
    public Address getAddress(TorlavexUrn urn, String type);
    /**
     * Resolves a URN relative to the given base URL instead of the service's own root; the flag
     * picks live or baseline addressing.
     */
    public Address getAddress(URI baseUrl, Urn urn, boolean live);
	/**
	 * Adds a representations string to the type-based lookup; the flag picks live or baseline
	 * addressing.
	 */
	public Address getAddress(TorlavexUrn urn, String type, String representations, boolean live);
	/**
	 * Same as the four-argument form without choosing live or baseline explicitly.
	 */
	public Address getAddress(TorlavexUrn urn, String type, String representations);
	
	/**
	 * Maps each baseline Guid to its live counterpart.
	 */
	public List<Guid> getLiveFromBaseline(List<Guid> baselineGuids);
	/**
	 * Finds the object in the given baseline that corresponds to the live Guid.
	 */
	public Guid getBaselineEquivalentFromLive(Guid liveGuid, Guid baselineGuid);
	/**
	 * Single-Guid form of the baseline-to-live mapping above.
	 */
	public Guid getLiveFromBaseline(Guid baselineGuid);
	
	/**
	 * Builds a resource URI string for a Guid under a parent; resultsOnly narrows what the URI
	 * addresses.
	 */
	public String makeDoorsResourceUri(Guid guid, Guid parent, boolean resultsOnly);
	/**
	 * Builds the URI used to render a link between two Guids for the given type.
	 */
	public String makeLinkRenderingResourceUri(Guid guid, Guid otherGuid, String type);
	
	/**
	 * Address variant used when rendering links rather than fetching the resource itself.
	 */
	public Address getAddressForLinkRender(TorlavexUrn urn, String type);

}
