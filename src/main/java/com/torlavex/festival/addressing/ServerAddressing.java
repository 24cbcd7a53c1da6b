package com.torlavex.festival.addressing;

import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;

import java.net.URI;
import java.util.List;

/**
 * Maps artifacts, product profiles and versions to Address objects and back, and converts between
 * live and baseline identifiers. Implementations report which URI schemes they handle through
 * supportsScheme.
 */
public interface ServerAddressing
{
    /**
     * Returns true if this service knows how to handle a particular scheme
     * @param scheme the scheme to examine
     * @return a boolean indicating whether the scheme is supported by this service
     */
    boolean supportsScheme(String scheme);

    /**
     * Get the Address representation of an object
     * @param productProfileGuid the guid of the product profile
     * @param objectGuid the guid of the artifact for which an address is to be constructed
     * @param versionGuid the version of the object for which an Address is being constructed
     * @return the Address created
     */
    Address getAddress(Guid productProfileGuid, Guid objectGuid, String versionGuid);

    /**
     * Construct an Address object from a URI
     * @param uri the uri of an Address
     * @return the new Address object
     */
    Address getAddress(URI uri);


    /**
     * Construct an Address object from a URI
     * @param uri the uri of an Address
     * @param fetchLive whether the resultant Address object is to be fetched live
     * @return the new Address object
     */
    Address getAddress(URI uri, boolean fetchLive);

    /**
     * Construct an Address object from URN components
     * @param productProfileUrn the Urn of the ProductProfile
     * @param objectUrn the Urn of the object
     * @return the new Address object
     */
    Address getAddress(TorlavexUrn productProfileUrn, String objectUrn);

	/**
	 * Construct an Address object from URN components
	 * @param productProfileUrn the Urn of the ProductProfile
	 * @param objectUrn the Urn of the object
	 * @param forceLive whether to force the returned object to live or not
	 * @return Address object for the given URNs
	 */
	public Address getAddress(TorlavexUrn productProfileUrn, String objectUrn, boolean forceLive);
    

    /**
     * Construct an Address object from URN components
     * @param productProfileUrn the Urn of the ProductProfile
     * @param objectUrn the Urn of the object
     * @param objectVersionUrn the Urn of the object version (optional) - can be full URL - or null
     * @return the new Address object
     */
    Address getAddress(TorlavexUrn productProfileUrn, String objectUrn, String objectVersionUrn);

    /**
     * Construct an Address object from URN components
     * @param productProfileUrn the Urn of the ProductProfile
     * @param objectUrn the Urn of the object
     * @param objectVersionUrn - can be full URL - or null
     * @param bLive whether to force the returned object to live or not
     * @return the new Address object
     */
    public Address getAddress(TorlavexUrn productProfileUrn, String objectUrn, String objectVersionUrn, boolean bLive);

    /**
     * Bulk form of getLiveFromBaseline(Guid), taking a list of identifiers and returning a list.
     */
    List<Guid> getLiveFromBaseline(List<Guid> input);

    /**
     * Get the baseline equivalent of a live object
     * @param productProfileGuid the guid of the product profile
     * @param baselineObjectGuid the guid of the artifact
     * @return the equivalent Guid
     */
    Guid getBaselineEquivalentFromLive(Guid productProfileGuid, Guid baselineObjectGuid);

    /**
     * Remove the baseline identifier from an object's identifier
     * @param baselineObjectGuid the object's identifier
     * @return the object's live identifier
     */
    Guid getLiveFromBaseline(Guid baselineObjectGuid);
    
    /**
     * this method converts the input guid into a URI query string, with the query parameter set to true or false
     */
    String makeUriQueryString(Guid queryString, UriType encodeFormat, boolean  value);
    
    /**
     * this method converts the input guid into a versioned URI query string
     */
    String makeVersionedUriQueryString(Guid queryString, UriType encodeFormat);
    
    /**
     * this method converts the input guid into a URI query string, with the query parameter set to true or false
     */
    String makeUriQueryString(Guid queryString, Guid vaultGuid, UriType encodeFormat, boolean  value);
    
    /**
     * this encapsulates an enum for managing RDM Uri Types.  There are two types:
     * legacy (with an encoded URI Query String), and "consolidated".  Both encode the
     * QueryString differently.
     */
    enum UriType
    {
        /**
         * Matched when the URL holds the percent-encoded query form under /rdm/.
         */
        LEGACY_ENCODED_URI,
        /**
         * Matched when the URL holds a urn:rational: path under /rm/.
         */
        CONSOLIDATED_URI;

        /**
         * Classifies a URL by substring match and returns null for a null URL or for one that
         * matches neither marker. The legacy marker is tested first, so a URL that holds both
         * markers is treated as LEGACY_ENCODED_URI. Callers must handle a null result.
         */
        static public UriType getUriType(String url)
        {
            UriType type = null;
            if(url == null)
                return null;

            // The match is case-sensitive and uses the literal encoded text, so a URL whose query
            // is decoded or written with lowercase hex escapes does not match.
            if(url.contains("/rdm/%3Fversion%3D2%26prodID%3D0%26"))
            {
                type = LEGACY_ENCODED_URI;
            }
            else if(url.contains("/rm/urn:rational:"))
            {
                type = CONSOLIDATED_URI;
            }
            return type;
        }
    }

}
