package com.torlavex.festival.datalayer.util;

import com.torlavex.festival.datamodel.api.DatabaseConfiguration;
import com.torlavex.festival.datamodel.impl.data.DatabaseConfigurationImpl;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.UriUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

import org.springframework.util.StringUtils;

/**
 * This class contains method for creating uris.  It is intended to be used by the 
 * web (view) layer.
 */
public class OslcUriBuilder 
{
    public final static String URI_TOKEN = "/"; 
    public final static String URI_HASH = "#";
    
    private final static String QUERY_TOKEN_FIRST = "?";
    private final static String QUERY_TOKEN_NEXT = "&";
    
    public final static String URN_PARAM = "urn=";
    public final static String VIEW_PARAM = "view=";
    
    public final static String VIEW_URI_PATTERN_PREFIX = "view:";

	
	
	/**
	 * This is appended to the module uri when building the 
	 * module and attribute definition uris:
	 * 		<module uri>/types/
	 * 		<module uri>/types/FTR_PRIORITY
    */
    
    private final static String RDFS_TYPE_FRAGMENT = "/types/";
    
	
    
    /**
     * Use this for the boolean flag that indicates that no url filter should be used.
     */
    public final static String URI_ALL_FLAG = "all";
    
    /**
     * Some OSLC services, such as query, accept a reporting URI to request data from the reporting subsystem only.
     */
    public final static String URI_REPORTING_RR11 = "reporting-rr11";
    
    
    
    /**
     * <drn>/rm/<artifact urn>
     */
    private final static String RESOURCE_URI = "/rm";
    
    /**
     * <drn>/rm/acp/<resource path>/<hash>
     */
    private final static String ACP_URI = "/acp";
    
    /**
     * <drn>/rm/acp/noaccess
     */
    private final static String NO_ACCESS_ACP_URI = "/acp/noaccess";
    
    /**
     * The configured base uri.
     */
    private final String baseUri;
    
    private final String databaseUrn;

    
    /**
     * <drn>/rm/discovery/catalog
     */
    private final static String SERVICE_DISCOVERY_CATALOG_URI = "/rm/discovery/catalog";
    
    /**
     * <drn>/rm/discovery/service/<artifact urn>/view:<view id>
     */
    private final static String SERVICE_DISCOVERY_SERVICE_DESCRIPTOR_URI = "/rm/discovery/service";
    
    private final static String CALM_URI = "/rm/calm/v2";
    
    private final static String REST_URI = "/rm/rest";
    
    private final static String OSLC_URI = "/rm/oslc";
    
    /**
     * <drn>/rm/calm/v2/selectRequirement
     */
    private final static String SERVICE_DISCOVERY_SELECT_REQUIREMENT_DIALOG_URI = "/rm/calm/v2/selectRequirement";
    
    /**
     * <drn>/rm/calm/v2/createRequirement
     */
    private final static String SERVICE_DISCOVERY_CREATE_REQUIREMENT_DIALOG_URI = "/rm/calm/v2/createRequirement";
    
    /**
     * <drn>/rm/calm/v2/selectRequirementCollection
     */
    private final static String SERVICE_DISCOVERY_SELECT_REQUIREMENT_COLLECTION_DIALOG_URI = "/rm/calm/v2/selectRequirementCollection";
    
    /**
     * <drn>/rm/rest/requirementFactory
     */
    private final static String SERVICE_DISCOVERY_CREATE_REQUIREMENT_FACTORY_URI = "/rm/rest/requirementFactory";
    
    /**
     * <drn>/rm/oslc/query
     */
    public final static String QUERY_BASE_URI = "/rm/oslc/query";
    

    public final static String QUERY_DATABASE_REQUIREMENT_URI = QUERY_BASE_URI + "/requirement";
    
    
    public final static String QUERY_DATABASE_REQUIREMENT_COLLECTION_URI = QUERY_BASE_URI + "/requirementCollection"; 
    
    /**
     * <drn>/rm/oslc/query/reporting-rr11
     */
    public final static String QUERY_REPORTING_BASE_URI = QUERY_BASE_URI + "/" + URI_REPORTING_RR11;
    
    /**
     * <drn>/rm/oslc/query/reporting-rr11/requirementCollection
     */
    public final static String QUERY_REPORTING_REQUIREMENT_COLLECTION_BASE_URI = QUERY_REPORTING_BASE_URI + "/requirementCollection";
    
    /**
     * <drn>/rm/oslc/query/reporting-rr11/requirement
     */
    public final static String QUERY_REPORTING_REQUIREMENT_BASE_URI = QUERY_REPORTING_BASE_URI + "/requirement";
    
    /**
     * <drn>/rm/oslc/shape
     */
    public final static String RESOURCE_SHAPE_URI = "/rm/oslc/shape";

    
    /**
     * <drn>/rm/oslc/shape/reporting-rr11
     */
    public final static String RESOURCE_SHAPE_REPORTING_URI = RESOURCE_SHAPE_URI + "/" + URI_REPORTING_RR11;
    
    
    /**
     * <drn>/rm/oslc/shape/requirement
     */
    public final static String RESOURCE_SHAPE_REQUIREMENT_URI = RESOURCE_SHAPE_URI + "/requirement";

    /**
     * <drn>/rm/oslc/shape/requirementCollection
     */
    public final static String RESOURCE_SHAPE_REQUIREMENT_COLLECTION_URI = RESOURCE_SHAPE_URI + "/requirementCollection";
    
    
    public final static String RESOURCE_SHAPE_REPORTING_REQUIREMENT_URI = RESOURCE_SHAPE_REPORTING_URI + "/requirement";
    
    public final static String RESOURCE_SHAPE_REPORTING_REQUIREMENT_COLLECTION_URI = RESOURCE_SHAPE_REPORTING_URI + "/requirementCollection";

    
    
    /**
     * <drn>/rm/oslc/shape/project
     */
    public final static String RESOURCE_SHAPE_PROJECT_URI = RESOURCE_SHAPE_URI + "/project";
    
    /**
     * <drn>/rm/oslc/shape/projectArea
     */
    public final static String RESOURCE_SHAPE_PROJECT_AREA_URI = RESOURCE_SHAPE_URI + "/projectArea";
		
	/**
	 * <drn>/rm/reporting-rr11/queryBase
	 */
	public final static String REPORTING_RR11_QUERY_BASE_URI =  RESOURCE_URI + "/" + URI_REPORTING_RR11 + "/queryBase";
    
    /**
     * The base uri for the user resources.
     */
    public final static String USER_RESOURCE_URI = "/rm/users";
    
    public final static String USER_RESOURCE_USER_DETAILS_FRAGMENT = "#me";

    
    /**
     * The enumerated service descriptor types supported by this builder.
     * 
     */
    public enum ServiceDescriptorType
    {
    	/**
    	 * The service descriptor.
    	 */
        About,
        
        /**
         * A service descriptor with the all flag set to true.
         */
        AboutAll,
        
        /**
         * Service descriptor for the select requirement dialog.
         */
        SelectRequirement,
        
        /**
         * Service descriptor for the select requirement collection.
         */
        SelectRequirementCollection,
        
        /**
         * Service descriptor for the create requirement dialog.
         */
        CreateRequirement,
        
        /**
         * Service descriptor for the requirement factory.
         */
        RequirementFactory,
        
        /**
         * Service descriptor for query resource.
         */
        QueryResource,
        
        /**
         * Service descriptor for querying the resource with the all flag set.
         */
        QueryResourceAll,
        
        /**
         * Service descriptor for querying database requirements.
         */
        QueryDatabaseRequirement,
        
        /**
         * Service descriptor for querying database requirement collections.
         */
        QueryDatabaseRequirementCollection,
        
        /**
         * Service descriptor for querying reporting requirements.
         */
        QueryReportingRequirement,
        
        /**
         * Service descriptor for querying reporting requirement collections.
         */
        QueryReportingRequirementCollection,
    }
        
     
    
    /**
     * The enumerated resource shape types supported by this builder.
     *
     */
    public enum ResourceShapeType
    {
    	
    	/**
    	 * A resource shape for the Rdm_Requirement type.
    	 */
        Requirement,
        
        /**
         * A resource shape for the Rdm_RequirementCollection type.
         */
        RequirementCollection,
        
        /**
         * A resource shape for the Rm_Requirement type.
         */
        DatabaseRequirement,
        
        /**
         * A resource shape for the Rm_RequirementCollection type.
         */
        DatabaseRequirementCollection,
        
        /**
         * A resource shape for the Rm_lqe_Requirement type.
         */
        ReportingRequirement,
        
        /**
         * A resource shape for the Rm_lqe_RequirementCollection type.
         */
        ReportingRequirementCollection,
        
        /**
         * A resource shape for the Rdm_Project type.
         */
        Project,
        
        /**
         * A resource shape for the Rm_lqe_Project type.
         */
        ReportingProject,
        
        /**
         * A resource shape for the Rm_lqe_ProjectArea type.
         */
        ReportingProjectArea,
        
        /**
         * A resource shape for LQE requirements.
         */
        LqeReportingRequirement,
        
        /**
         * A resource shape for LQE requirements collections.
         */
        LqeReportingRequirementCollection,
    }
    
    /**
     * The enumerated user resource types supported by this builder.
     * 
     */
    public enum UserResourceType
    {
        /**
         * The account detail fields, such as account id.
         */
        AccountDetails,
        
        /**
         * The user details fields, such a name and email address.
         */
        UserDetails,
    }
    
    
	
    
    
    
    /**
     * Reads the base uri and database urn once, from the configuration singletons. Later
     * configuration changes are not seen by an existing builder.
     */
    public OslcUriBuilder()
    {
    	
    	final DatabaseConfiguration databaseConfiguration = DatabaseConfigurationImpl.getInstance();
		this.baseUri = databaseConfiguration.getDwaUri();
		
		final Configuration configuration = ConfigurationImpl.getInstance();


		if(null != configuration)
		{
			// The first visible repository urn is always used. The list is assumed to be non-empty.
			final Urn urn = configuration.visibleRepositoryUrns().get(0);

			final Map<String, String> repositoryUrnDetails = configuration.getRepositoryUrnDetails(urn);
			final String databaseId = repositoryUrnDetails.get("databaseID");

			// The database urn is composed as "urn:rational:<repositoryId>:1-<databaseID>-A". For
			// example, repository id "r" and database id "7" give "urn:rational:r:1-7-A".
			this.databaseUrn = "urn:rational:" + databaseConfiguration.getRepositoryId() + ":1-" + databaseId + "-A";
		}
		else
		{
			// Without a configuration, the no-argument project area and access context uris end in
			// the literal text "null".
			this.databaseUrn = null;
		}
     }
    


    
    private String appendUrnInUri(String urn)
    {
    	return appendUrnAndViewInUri(urn, null);
    }
    
    
    /**
     * Returns "/<urn>" or "/<urn>/view:<viewId>". It returns an empty string when the urn has no
     * text, and the view id is dropped whenever the urn is blank.
     */
    private String appendUrnAndViewInUri(String urn, String viewId)
    {
    	StringBuilder uri = new StringBuilder();
    	
    	if(StringUtils.hasText(urn))
		{
	    	uri.append(URI_TOKEN);
			uri.append(urn);
			
			if(StringUtils.hasText(viewId))
			{
				uri.append(URI_TOKEN);
				uri.append(VIEW_URI_PATTERN_PREFIX);
				uri.append(viewId);
			}
		}
		
		return uri.toString();
    }
    
    private String appendUrnInQueryString(String urn)
    {
    	return appendUrnAndViewInQueryString(urn, null);
    }
    
    
    /**
     * Query-string form of the same rule: "?urn=<urn>" or "?urn=<urn>&view=<viewId>". Values are
     * appended without encoding.
     */
    private String appendUrnAndViewInQueryString(String urn, String viewId)
    {
    	StringBuilder uri = new StringBuilder();
    	
    	if(StringUtils.hasText(urn))
		{
    		uri.append(QUERY_TOKEN_FIRST);
			uri.append(URN_PARAM);
			uri.append(urn);
			
			if(StringUtils.hasText(viewId))
			{
				uri.append(QUERY_TOKEN_NEXT);
				uri.append(VIEW_PARAM);
				uri.append(viewId);
			}
		}
		
		return uri.toString();
    }
        
    
    /**
     * Returns the configured base uri.
     * <br/>
     * This is the prefix to every drn resource such as: https://localhost:9443/
     * @return The base drn
     */
    public String getBaseUri()
    {
    	return this.baseUri;
    }

    
    /**
     * Creates a resource uri for the specified artifact urn.
     * <br>
     * Example: <drn>/rm/<artifact urn>
     * @param urn the artifactUrn
     * @return a resource uri
     */
    public String getResourceUri(String urn)
    {
    	final StringBuilder uri = new StringBuilder();
    	uri.append(this.baseUri);
    	uri.append(RESOURCE_URI);
    	uri.append(appendUrnInUri(urn));
    			
        return uri.toString();
    }
    
    
    
    /**
     * Creates the acp uri for the specified resource uri.
     * <br>
     * Example: <drn>/rm/acp/<artifact urn>/<encoded hash>
     * <br>
     * A missing or blank resource uri gives the 'noaccess' acp uri.
     * @param resourceUri the shared resource uri
     * @param hash the hash value of the resource uri.
     * @return an acp uri
     */
    public String getAcpUri(String resourceUri, String hash)
    {
    	//Need to check for legacy rdm uris
    	
    	//Redirector base uri: http://localhost:9080/redirector/%3F
    	//Resource uri: http://localhost:9080/redirector/%3F/urn:rational:test:RM-48-39
    	// https://localhost:9443/rdm/%3F/urn:rational:test:SI-36-103
    	
    	resourceUri = this.convertLegacyRdmUri(resourceUri);
    			
    	// The legacy conversion runs before this check, so a null input reaches here still null. A
    	// blank result gives the noaccess uri instead of an exception.
    	if(null==resourceUri || resourceUri.trim().length()==0)
    	{
    		LogSystem.debug(getClass(), "Failed to get the acp uri because the resource uri is missing or blank.  Returing the 'noaccess' acp uri.", new Object[0]);
    		
        	final StringBuilder uri = new StringBuilder();
        	uri.append(this.baseUri);
        	uri.append(RESOURCE_URI);
        	uri.append(NO_ACCESS_ACP_URI);
    		
    		return uri.toString(); 
    	}
    	
        //The resource uri has to start with our base uri and resources path.
    	
    	final String baseServerRdmUri = this.baseUri + RESOURCE_URI;
    	final String baseServerAcpUri = this.baseUri + RESOURCE_URI + ACP_URI;
    	
    	// Only uris under this server's "/rm" path can be mapped to an acp uri. Anything else,
    	// including a legacy uri that was not recognised above, fails here with an invariant
    	// violation.
    	if(!resourceUri.startsWith(baseServerRdmUri))
		{
			LogSystem.debug(getClass(), "Failed to find the base uri <{0}> in the resource uri value <{1}>.", new Object[]{this.baseUri, resourceUri});
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[]{"Failed to find the base uri in the resource uri value."});
		}
	
    	// replaceFirst treats baseServerRdmUri as a regular expression, so any regex
    	// metacharacters in the configured base uri (such as '.' or '?') are matched as patterns
    	// rather than literally. The startsWith check above guarantees a literal match exists at
    	// the start, but a pattern could in principle match elsewhere first.
    	String uri = resourceUri.replaceFirst(baseServerRdmUri, baseServerAcpUri);
    	
        String hashEscaped = null;
    	String hashEncoded = null;

    	try
    	{
    		// The hash is encoded twice: first form-encoded here, then escaped again for use
    		// within a query. A '/' in the hash thus becomes "%2F" and then has its '%' escaped
    		// again, so it can never split the path segment appended below. Callers decoding the
    		// hash must undo both layers in reverse order.
    		hashEncoded = URLEncoder.encode(hash, "UTF-8");
    	}
		catch(UnsupportedEncodingException ex)
		{
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[]{"Unable to encode <"+ hash +"> because " + ex.getMessage()});
		}

    	try
		{
			// Any failure from the second encoding pass is rethrown as an invariant violation, so
			// callers see one exception type for both encoding steps.
			hashEscaped = UriHelper.encodeWithinQuery(hashEncoded, "UTF-8");
		}
		catch(Exception ex)
		{
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[]{"Unable to encode <"+ hashEncoded +"> because " + ex.getMessage()});
		}
			
		
		// The hash always becomes the last path segment, after the rewritten resource path.
		// Example: "<drn>/rm/urn:x" with hash "a b" gives "<drn>/rm/acp/urn:x/" followed by the
		// twice-encoded hash.
		uri = uri + '/' + hashEscaped;
		
		return uri;
    }
    
    
    /**
     * Converts a legacy rdm redirector uri to the format understood by the rm resources.
     * @param resourceUri The legacy rdm redirector uri
     * @return The converted resource uri.
     */
    private String convertLegacyRdmUri(String resourceUri)
    {
    	//This handles drn's formatted like this:
    	//Redirector base uri: http://localhost:9080/redirector/%3F
    	//Resource uri: http://localhost:9080/redirector/%3F/urn:rational:test:RM-48-39
    	// https://localhost:9443/rdm/%3F/urn:rational:test:SI-36-103
    	
    	if(null==resourceUri)
    	{
    		return null;
    	}
    	
    	// Both markers must be present before the urn is extracted. The result is always rebuilt
    	// on this server's base uri, whatever host the legacy uri named.
    	if(resourceUri.contains("redirector") && resourceUri.contains("urn=urn"))
    	{
    		LogSystem.debug(getClass(), "Converting legacy rdm uri <{0}> to rm format", new Object[]{resourceUri});
    		
    		final Urn urn = UriUtils.extractUrn(resourceUri);
    		
    		resourceUri = this.baseUri + RESOURCE_URI + URI_TOKEN + urn.toUrnString();
    	}
    	
    	// This second check also runs on the output of the first branch. That output has the form
    	// "<base>/rm/<urn>", so it only matches again if the base uri itself contains "rdm/%3F".
    	if(resourceUri.contains("rdm/%3F") && resourceUri.contains("urn"))
    	{
    		LogSystem.debug(getClass(), "Converting legacy rdm uri <{0}> to rm format", new Object[]{resourceUri});
    		
    		String decodedUri = "";
    		
    		try
			{
				// If decoding fails, only an error is logged and the empty string is passed on to
				// urn extraction.
				decodedUri =  URLDecoder.decode(resourceUri, "UTF-8");
			}
			catch(UnsupportedEncodingException e)
			{
				LogSystem.error(getClass(), "Failed to decode the uri: <{0}>.", new Object[]{resourceUri});
			}
    		
    		// The urn is taken from the decoded form, so a percent-encoded urn in the legacy uri
    		// is read in its plain form.
    		final Urn urn = UriUtils.extractUrn(decodedUri);
    		resourceUri = this.baseUri + RESOURCE_URI + URI_TOKEN + urn.toUrnString();
    	}
    	
    	return resourceUri;
    }

    
    /**
     * Creates the service provider catalog uri.
     * <br><br>
     * Example:  
     * <ul>
     * 	<li>Link: https://localhost:9443/rm/discovery/catalog
     * </ul>
     * @return the service provider catalog uri
     */
    public String getServiceProviderCatalogUri()
    {
    	return getServiceProviderCatalogUri(null);
    }

    /**
     * <drn>/rm/discovery/catalog/<urn>
     * @param urn the artifact urn
     * @return the service provider catalog
     */
    public String getServiceProviderCatalogUri(final String urn)
    {
    	final StringBuilder uri = new StringBuilder();
    	uri.append(this.baseUri);
    	uri.append(SERVICE_DISCOVERY_CATALOG_URI);
    	uri.append(appendUrnInUri(urn));
     	
     	return uri.toString();
    }
    
    
    /**
     * <drn>/rm/discovery/service
     * <br/>
     * Returns the generic service uri for all services.
     * @param useAllFlag is the all descriptor flag set?
     * @return the service provider uri
     */
    public String getServiceProviderUri(boolean useAllFlag)
    {

        return getServiceProviderUri(null, null, useAllFlag);
    }
    
    
    /**
     * <drn>/rm/discovery/service/<urn>
     * <br/>
     * Returns the generic service uri for all services.
     * @param serviceUrn the service provider urn
     * @param useAllFlag is the all descriptor flag set?
     * @return the service provider uri
     */
    public String getServiceProviderUri(String serviceUrn, boolean useAllFlag)
    {
    	return getServiceProviderUri(serviceUrn, null, useAllFlag);

    }
    
    
    /**
     * <drn>/rm/discovery/service/<urn>
     * <br/>
     * Returns the generic service uri for all services.  The view id is ignored when the all flag is set.
     * @param urn the artifact urn
     * @param viewId the view id
     * @param useAllFlag is the all descriptor flag set?
     * @return the service provider uri
     */
    public String getServiceProviderUri(String urn, String viewId, boolean useAllFlag)
    {
    	final StringBuilder uri = new StringBuilder();
    	uri.append(this.baseUri);
    	uri.append(SERVICE_DISCOVERY_SERVICE_DESCRIPTOR_URI);
 	   	
    	// With the all flag set, the view id is never appended and "/all" always ends the uri. A
    	// blank urn gives "<drn>/rm/discovery/service/all".
    	if(useAllFlag)
    	{
    		uri.append(appendUrnInUri(urn));
    		uri.append(URI_TOKEN);
    		uri.append(URI_ALL_FLAG);
    	}
    	else
    	{
    		uri.append(appendUrnAndViewInUri(urn, viewId));
    	}
 	   	 	   	
 	   	return uri.toString();
    }
    
   
    
    /**
     * Returns a resource shape uri.
     * 
     * @param type the resource shape type.
     * @param urn the urn.
     * @return the resource shape uri.
     * 
     */
    public String getResourceShapeUri(ResourceShapeType type, final String urn)
    {
    	return getResourceShapeUri(null, type, urn);
    }
  
  
    
    
    /**
     * Returns a resource shape uri.
     * 
     * @param oslcVersion
     * @param type the resource shape type.
     * @param urn the urn.
     * @return the resource shape uri.
     * 
     */
    public String getResourceShapeUri(final String oslcVersion, final ResourceShapeType type, final String urn)
    {
    	String uri = "";
    	
    	final StringBuilder builder = new StringBuilder();
    	builder.append(this.baseUri);
    	
    	
    	switch(type)
		{
			
			case Requirement:
				
				builder.append(RESOURCE_SHAPE_REQUIREMENT_URI);
				builder.append(appendUrnInUri(urn));
				uri = builder.toString();
				break;

			case Project:
				
				builder.append(RESOURCE_SHAPE_PROJECT_URI);
				builder.append(appendUrnInUri(urn));
				uri = builder.toString();
				break;

			// Reporting project shapes share the project shape path but never carry a urn, so the
			// urn argument is ignored here.
			case ReportingProject:
				
				builder.append(RESOURCE_SHAPE_PROJECT_URI);
				uri = builder.toString();
				break;

			case ReportingProjectArea:
				
				builder.append(RESOURCE_SHAPE_PROJECT_AREA_URI);
				builder.append(appendUrnInUri(urn));
				uri = builder.toString();
				break;

			// The urn is ignored here, unlike the Lqe variant, which appends it to the same path.
			case ReportingRequirement:
				
				// Only a single query resource shape is used for reporting.
				builder.append(RESOURCE_SHAPE_REPORTING_REQUIREMENT_URI);
				uri = builder.toString();
				break;
						
			case LqeReportingRequirement:
				
				builder.append(RESOURCE_SHAPE_REPORTING_REQUIREMENT_URI);
				// This assertion checks the builder text before the urn is appended, so it tests
				// only the base uri and constant path, not the urn argument.
				assert -1 == builder.indexOf("-M-"); //Have to use traditional project urn's for lqe shapes.
				builder.append(appendUrnInUri(urn));
				uri = builder.toString();
				break;
				
				
			case RequirementCollection:
				
				builder.append(RESOURCE_SHAPE_REQUIREMENT_COLLECTION_URI);
				builder.append(appendUrnInUri(urn));
				uri = builder.toString();
				break;
				
			case ReportingRequirementCollection:

				// Only a single query resource shape is used for reporting.
				builder.append(RESOURCE_SHAPE_REPORTING_REQUIREMENT_COLLECTION_URI);
				uri = builder.toString();
				break;

			case LqeReportingRequirementCollection:

				builder.append(RESOURCE_SHAPE_REPORTING_REQUIREMENT_COLLECTION_URI);
				assert -1 == builder.indexOf("-M-"); //Have to use traditional project urn's for lqe shapes.
				builder.append(appendUrnInUri(urn));
				uri = builder.toString();
				break;
				
		
		    // DatabaseRequirement and DatabaseRequirementCollection have no case, so they always
		    // end up here and throw.
		    default:
		    	
		        LogSystem.debug(this.getClass(), "Failed to get resource shape uri because the type <{0}> is unknown.", new Object[]{type});
		        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[]{"Failed to get resource shape uri because the type <{0}> is unknown", type});
		}
    	
    	
    	return uri;
    	
    }
    
     
    
    /**
     * Creates a resource uri for the specified artifact urn and view.
     * <br>
     * Example: <drn>/rm/<artifact urn>/view:<view id>
     * @param urn the artifact urn
     * @param viewId the view id
     * @return a resource uri
     * 
     */
    public String getResourceUri(final String urn, final String viewId)
    {
    	final StringBuilder builder = new StringBuilder();
    	builder.append(this.baseUri);
    	builder.append(RESOURCE_URI);
    	builder.append(appendUrnAndViewInUri(urn, viewId));
    	return builder.toString();
    }
    
    
    /**
     * Returns the types uri for the specified module uri.
     * <br/><br/>
     * Example: <module uri>/types/
     * @param oslcVersion
     * @param moduleUri the module uri
     * @return the module types uri.
     * 
     */
    public String getRdfsModuleUri(String oslcVersion, String moduleUri)
    {
    	if(null==moduleUri || moduleUri.trim().length()==0)
		{
			LogSystem.debug(this.getClass(), "Failed to get the uri because the module uri is missing or blank.", new Object[0]);
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[]{"Failed get resource shape attribute definition uri because the base uri is missing or blank"});
		}
    	
    	
    	final StringBuilder uri = new StringBuilder();
    	uri.append(moduleUri);
    	// RDFS_TYPE_FRAGMENT has a leading slash, so a module uri ending in "/" gives a double
    	// slash.
    	uri.append(RDFS_TYPE_FRAGMENT);
    	
    	return uri.toString();
    }
    
    
    /**
     * Returns the attribute definition uri for the specified module uri and predicate name.
     * <br/><br/>
     * Example: <module uri>/types/FTR_PRIORITY
     * @param oslcVersion
     * @param moduleUri the module uri
     * @param predicateName the attribute definition predicate name
     * @return the attribute definition uri.
     * 
     */
    public String getRdfsAttributeDefinitionUri(String oslcVersion, String moduleUri, String predicateName)
    {
    	if(null==moduleUri || moduleUri.trim().length()==0)
		{
			LogSystem.debug(this.getClass(), "Failed to get attribute definition uri because the module uri is missing or blank.", new Object[0]);
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[]{"Failed get attribute definition uri because the base uri is missing or blank"});
		}
    	
    	if(null==predicateName || predicateName.trim().length()==0)
		{
			LogSystem.debug(this.getClass(), "Failed get attribute definition uri because the predicateNameis missing or blank.", new Object[0]);
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[]{"Failed get attribute definition uri because the predicateName is missing or blank"});
		}
    	
    	final StringBuilder uri = new StringBuilder();
    	// The module check is repeated by getRdfsModuleUri, so a blank module uri is rejected
    	// before the predicate is looked at.
    	uri.append(getRdfsModuleUri(oslcVersion, moduleUri));
    	uri.append(predicateName);
    	
    	return uri.toString();
    }
    
    
    /**
     * Returns the enumerated value uri for the specified attribute definition.
     * <br/><br/>
     * Example: <module uri>/types/FTR_PRIORITY#DIN_P1
     * @param oslcVersion
     * @param moduleUri the module uri
     * @param predicateName the attribute definition predicate name
     * @param valueId the enumerated value id.
     * @return the enumerated value uri.
     * 
     */
    public String getRdfsEnumeratedValueUri(String oslcVersion, String moduleUri, String predicateName, String valueId)
    {
    	if(null==moduleUri || moduleUri.trim().length()==0)
		{
			LogSystem.debug(this.getClass(), "Failed to get the enumerated value uri because the module uri is missing or blank.", new Object[0]);
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[]{"Failed get resource shape attribute definition uri because the base uri is missing or blank"});
		}
    	
    	if(null==predicateName || predicateName.trim().length()==0)
		{
			LogSystem.debug(this.getClass(), "Failed to get enumerated value uri because the moduleuri because the attribute defintion predicate name is missing or blank.", new Object[0]);
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[]{"Failed to get enumerated value uri because the moduleuri because the attribute defintion predicate name is missing or blank"});
		}
    	
    	if(null==valueId || valueId.trim().length()==0)
		{
			LogSystem.debug(this.getClass(), "Failed to get enumerated value uri because the module uri because the value id is missing or blank.", new Object[0]);
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[]{"Failed to get enumerated value uri because the module because the value id is missing or blank"});
		}
    	
    	
    	final StringBuilder uri = new StringBuilder();
    	uri.append(getRdfsAttributeDefinitionUri(oslcVersion, moduleUri, predicateName));
    	// The value id goes after "#", so it forms a fragment of the attribute definition uri.
    	// Example: "<module uri>/types/FTR_PRIORITY#DIN_P1".
    	uri.append(URI_HASH);
    	uri.append(valueId);
    	
    	return uri.toString();
    }
    
    
      
    
    /**
     * Returns the configured service descriptor uri.
     * <br/><br/>
     * The service descriptor uri is dependent upon the Dwa base uri: https://localhost:9443/rm/discovery/service
     * <br>
     * @param type The service descriptor type.
     * @param urn The unique resource id for the database.
     * @param viewId The id of the RPM view to apply.
     * @return the service descriptor uri
     * 
     * @throws InternalException with reason CODE_INVARIANT_VIOLATION when the service descriptor type is unknown.
     */
    public String getServiceDescriptorUri(ServiceDescriptorType type, String urn, String viewId)
    {
    	final StringBuilder uri = new StringBuilder();
    	uri.append(this.baseUri);
    	
    	
    	switch(type)
		{
			case About:
				
				uri.append(SERVICE_DISCOVERY_SERVICE_DESCRIPTOR_URI);
				uri.append(appendUrnAndViewInUri(urn, viewId));
				break;

			case AboutAll:
				
				uri.append(SERVICE_DISCOVERY_SERVICE_DESCRIPTOR_URI);
				// The all flag is appended after any view segment. Example:
				// "<drn>/rm/discovery/service/<urn>/view:<id>/all". A blank urn gives
				// ".../service/all".
				uri.append(appendUrnAndViewInUri(urn, viewId));
				
				uri.append(URI_TOKEN);
				uri.append(URI_ALL_FLAG);
				break;

			case SelectRequirement:
				
				uri.append(SERVICE_DISCOVERY_SELECT_REQUIREMENT_DIALOG_URI);
				uri.append(appendUrnAndViewInUri(urn, viewId));
				break;

			case SelectRequirementCollection:
				
				uri.append(SERVICE_DISCOVERY_SELECT_REQUIREMENT_COLLECTION_DIALOG_URI);
				uri.append(appendUrnAndViewInUri(urn, viewId));
				break;
								
			case CreateRequirement:
				
				uri.append(SERVICE_DISCOVERY_CREATE_REQUIREMENT_DIALOG_URI);
				uri.append(appendUrnAndViewInUri(urn, viewId));
				break;
				
			case RequirementFactory:
				
				uri.append(SERVICE_DISCOVERY_CREATE_REQUIREMENT_FACTORY_URI);
				// The requirement factory path never takes a view id, even when one is passed.
				uri.append(appendUrnInUri(urn));
				break;

			case QueryResource:
				
				uri.append(QUERY_BASE_URI);
				uri.append(appendUrnAndViewInUri(urn, viewId));
				break;
												
			case QueryResourceAll:
				
				uri.append(QUERY_BASE_URI);
				uri.append(appendUrnAndViewInUri(urn, viewId));
				
				uri.append(URI_TOKEN);
				uri.append(URI_ALL_FLAG);
				break;

			// The database query paths ignore both the urn and the view id.
			case QueryDatabaseRequirement:
				
				uri.append(QUERY_DATABASE_REQUIREMENT_URI);
				break;
				
			case QueryDatabaseRequirementCollection:
				
				uri.append(QUERY_DATABASE_REQUIREMENT_COLLECTION_URI);
				break;
				
			case QueryReportingRequirementCollection:

				uri.append(QUERY_REPORTING_REQUIREMENT_COLLECTION_BASE_URI);
				uri.append(appendUrnInUri(urn));
				break;

			case QueryReportingRequirement:
			
				uri.append(QUERY_REPORTING_REQUIREMENT_BASE_URI);
				uri.append(appendUrnInUri(urn));
				break;
				
		
		    // Every current ServiceDescriptorType has a case, so this branch is reached only if
		    // new constants are added without a matching case.
		    default:
		    	
		        LogSystem.debug(this.getClass(), "Failed to get service descriptor uri because the type <{0}> is unknown.", new Object[]{type});
		        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[]{"Failed to get service descriptor uri because the type <{0}> is unknown", type});
		}
    	
    	
    	return uri.toString();
    	
    }

    
    /**
     * Returns the user resource uri.
     * <br/><br/>
     * Example: https://localhost:9443/rm/users/#me
     * <br>
     * @param type The user resource type.
     * @param baseUri The user base uri: https://localhost:9443/rm/users/
     * @return the user resource uri
     * 
     * @throws InternalException with reason CODE_INVARIANT_VIOLATION when the user base uri is missing or blank
     * or the user resource type is unknown.
     */
    public String getUserResourceUri(UserResourceType type, final String baseUri)
    {

        if(null==baseUri || baseUri.trim().length()==0)
		{
			LogSystem.debug(this.getClass(), "Failed to get the user resource uri because the user base uri is missing or blank.", new Object[0]);
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[]{"Failed get user resource uri because the user base uri is missing or blank"});
		}
    	
        
    	final StringBuilder uri = new StringBuilder();
    	uri.append(baseUri);
    	
    	
    	switch(type)
		{
			case UserDetails:
				
				uri.append(USER_RESOURCE_USER_DETAILS_FRAGMENT);
				break;

			case AccountDetails:
				
				//No extra uri value.
				break;
				
		
		    default:
		    	
		        LogSystem.debug(this.getClass(), "Failed to get service descriptor uri because the type <{0}> is unknown.", new Object[]{type});
		        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[]{"Failed to get service descriptor uri because the type <{0}> is unknown", type});
		}
    	
    	
    	return uri.toString();
    	
    }

    
    /**
     * Returns the project area uri of the configured database.
     * @return the project area uri
     */
    public String getProjectAreaUri()
    {
    	return getProjectAreaUri(null);
    }

    
    /**
     * Returns the access context uri of the configured database.
     * @return the access context uri
     */
    public String getAccessContextUri()
    {
    	return getAccessContextUri(null);
    }

    
    /**
     * Returns the service provider uri (with the all flag) without a project area.
     * @return the service provider uri
     */
    public String getProjectAreaServiceProviderUri()
    {
    	return getProjectAreaServiceProviderUri(null);
    }

    
    /**
     * <drn>/process/project-areas/<project area urn>
     * @param projectAreaUrn the project area urn; the configured database urn is used when null
     * @return the project area uri
     */
    public String getProjectAreaUri(String projectAreaUrn)
    {
    	// Only null selects the configured database urn. An empty string is used as given,
    	// producing a uri that ends in "/project-areas/".
    	return this.baseUri + "/process/project-areas/" + (null == projectAreaUrn ? this.databaseUrn : projectAreaUrn);
    }

    
    /**
     * <drn>/rm/accessContext/<project area>
     * @param projectAreaUri the project area; the configured database urn is used when null
     * @return the access context uri
     */
    public String getAccessContextUri(String projectAreaUri)
    {
    	return this.baseUri + "/rm/accessContext/" + (null == projectAreaUri ? this.databaseUrn : projectAreaUri);
    }

    
    /**
     * Returns the service provider uri (with the all flag) for the specified project area.
     * @param projectAreaUri the project area
     * @return the service provider uri
     */
    public String getProjectAreaServiceProviderUri(String projectAreaUri)
    {
    	// Null is turned into an empty string, which makes the urn segment disappear. The result
    	// is then "<drn>/rm/discovery/service/all".
    	return getServiceProviderUri(null == projectAreaUri ? "" : projectAreaUri, null, true);
    }

    
    /**
     * <drn>/rm/acl
     * @return the access context list uri
     */
    public String getAccessContextList()
    {
    	return this.baseUri + "/rm/acl";
    }
}
