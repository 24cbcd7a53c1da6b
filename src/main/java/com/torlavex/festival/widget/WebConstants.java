/*
 * Collects the shared names of the web layer. These are HTTP header names, date-format patterns
 * and URL paths, plus small enums for status codes, output formats, request methods, media types,
 * request parameters and error keys. A long run of nested interfaces each pairs a view name with
 * the model-entry keys that view uses. The only real logic is in MimeType, which maps a media-type
 * string to a MimeType or a ViewType through RequestUtils.getMediaTypes, in
 * ViewSupport.isViewSupported, and in the private makeViewName, which most interfaces call to
 * derive VIEW_NAME from their own simple name. Sub-interfaces inherit their parents' keys and
 * redeclare VIEW_NAME, which hides the parent's value.
 */
package com.torlavex.festival.widget;

import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.globalisation.GlobalisationKey;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Set;

/**
 * Class that stores all the constants that are used throughout the DWA
 */
public class WebConstants
{
    /**
     * The user-agent being used to access the DWA
     */
    public static final String USER_AGENT = "User-Agent";
    
    /**
     * The language selected by the user
     */
    public static final String ACCEPT_LANGUAGE = "accept-language";

    /**
     * The MVC_Model key used to hold an uncaught exception.
     */
    @ModelItemKey
    public static final String EXCEPTION = "EXCEPTION";

    /**
     * An absolute path with the logout=1 query parameter already appended, so any further
     * parameter must be joined with '&' rather than '?'.
     */
    public static final String REAUTHENTICATE_URL = "/dwa/welcome/welcome.jsp?logout=1";

    /**
     * RMServices definitions.
     */
    public static final String RMSERVICES_ATTR_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Uses the same pattern letters as the format above: d is the day without padding, MMMM is the
     * full month name in the formatter's locale and HH is the 24-hour hour. Unlike the pattern
     * above, it has no literal T and no zone.
     */
    public static final String RMSERVICES_ICU_ATTR_DATETIME_FORMAT = "d MMMM yyyy HH:mm:ss";
    /**
     * The date part alone of RMSERVICES_ATTR_DATETIME_FORMAT, with no time fields and no literal
     * T.
     */
    public static final String RMSERVICES_ATTR_DATE_FORMAT = "yyyy-MM-dd";

    public static final String ATTACHMENT_SERVLET_PATH = "/doorsattachment";
    public static final String ISO8601_DATE_FORMAT = "yyyy-MM-dd'T'Z";
    /**
     * The same layout as RMSERVICES_ATTR_DATETIME_FORMAT with Z appended, which formats the zone
     * offset as a sign and four digits, for example +0100, with no colon.
     */
    public static final String ISO8601_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    public static final String EDIT_PLACEHOLDER_IMAGE_PATH = "/festival/resources/images/editimageplaceholder.gif";
    public static final String HYPERLINK_PLACEHOLDER_IMAGE_PATH = "/festival/resources/images/hyperlinkplaceholder.gif";

    public static final String OSLC_CORE_VERSION = "OSLC-Core-Version";

    public static final String LICENSE_REQUIRED_ATTRIBUTE = "LICENSE_REQUIRED_ATTRIBUTE";
    public static final String LICENSE_KEY = "LICENSE_KEY";

    /**
     * Ends with a slash, so a path segment can be appended directly without adding another
     * separator.
     */
    public static final String REDIRECTOR_PATH = "/doors/redirector/";

    public static final String X_LQE_Ignore_Resource = "X-LQE-Ignore-Resource";

    /**
     * Discussions-related constants.
     */
    public static final String DISC_DENIED_PERM = "-";
    /**
     * The three discussion permission codes are distinct single characters, so an equals or
     * contains test for one code can never match another.
     */
    public static final String DISC_ALLOW_CREATE_COMMENT_PERM = "c";
    public static final String DISC_ALLOW_CHANGE_STATUS_PERM = "m";

    /**
     * Lower-case status words; String.equals is case-sensitive, so "Open" would not match
     * DISCUSSION_OPEN.
     */
    public static final String DISCUSSION_OPEN = "open";
    public static final String DISCUSSION_CLOSED = "closed";

    /**
     * Capitalised package names; comparisons against them with equals must use the same
     * capitalisation.
     */
    public static final String REVIEWER_PACKAGE = "Review";
    public static final String EDITOR_PACKAGE = "Edit";
    
    public static final String SUCCESS = "success";
    
    //Suffix for view definition interface names.
    private static final String VIEW_DEFINITION_SUFFIX = "Definition";

    /**
     * The HTTP response codes that are used in the DWA
     */
    public enum HttpStatusCode 
    {
        
        /**
         * Each constant wraps the standard HTTP status number. Send the code, not ordinal():
         * NOT_FOUND has ordinal 7 but code 404.
         */
        OK(200),
        CREATED(201),
        MOVED_PERMANENTLY(301),
        REDIRECT(302),
        BAD_REQUEST(400),
        UNAUTHORIZED(401),
        FORBIDDEN(403),
        NOT_FOUND(404),
        METHOD_NOT_ALLOWED(405),
        NOT_ACCEPTABLE(406),
        CONFLICT(409),
        PRECONDITION_FAILED(412),
        UNSUPPORTED_MEDIA_TYPE(415),
        INTERNAL_SERVER_ERROR(500);
        
        /**
         * Assigned once by the constructor and only read afterwards through getHttpStatusCode.
         */
        private int httpStatusCode;
        
        private HttpStatusCode(int httpStatusCode)
        {
        	
            this.httpStatusCode = httpStatusCode;
        
        }
        
        /**
         * Returns the number the constant was declared with, for example 412 for
         * PRECONDITION_FAILED or 302 for REDIRECT.
         */
        public int getHttpStatusCode()
        {
        	
            return httpStatusCode;
        
        }
    
    }
    
    /**
     * Enumeration of the types of views supported by dwa
     */
    public enum ViewType 
    {
        /**
         * Output formats chosen by MimeType.getViewTypeForMimeType; each of the five can be
         * reached from at least one MimeType identifier.
         */
        JSON,
        XML,
        TEXT,
        TURTLE,
        HTML
        
    }
    
    /**
     * <p>Enumeration of supported views</p>
     */
    public enum ViewSupport
    {
        /**
         * Only two of ViewType's five names appear here. isViewSupported checks a string against
         * these two names, so TEXT, TURTLE and XML count as unsupported.
         */
        HTML,
        JSON;
        
        /**
         * Checks if the view-type is supported by the dwa
         * @param viewType
         * @return
         */
        public static boolean isViewSupported(String viewType)
        {
            // Starts false and turns true only when some constant's name matches, so an empty
            // viewType falls through to false.
            boolean passed = false;
            for (ViewSupport type : ViewSupport.values())
            {
                // Both sides are lower-cased, so "Json", "JSON" and "json" all match JSON, while
                // "xml" returns false. A null viewType throws NullPointerException here, because
                // toLowerCase is called on it.
                if (type.name().toLowerCase().equals(viewType.toLowerCase()))
                {
                    passed = true;
                    break;
                }
            }
            return passed;
        }
        
    }
    
    /**
     * The request methods supported by the DWA
     */
    public enum HttpRequestMethod 
    {
        /**
         * The names are exactly the upper-case HTTP method tokens, so valueOf on a request's
         * method string returns the constant. OPTIONS, PATCH and other methods have no constant,
         * and valueOf throws IllegalArgumentException for them.
         */
        HEAD,
        GET,
        PUT,
        POST,
        DELETE
        
    }
    
    /**
     * Mime types supported by the DWA
     */
    public enum MimeType
    {
    	
        /**
         * Each constant wraps one media-type string. find and getViewTypeForMimeType compare
         * request strings with these identifiers using exact, case-sensitive String.equals, while
         * isRdfXml uses contains.
         */
        TEXT_PLAIN("text/plain"),
        TEXT_HTML("text/html"),
        TEXT_JSON("text/json"),
        APPLICATION_JSON("application/json"),
        APPLICATION_LD_JSON("application/ld+json"),
        APPLICATION_XHTML("application/xhtml+xml"),
        TEXT_TURTLE("text/turtle"),
        APPLICATION_TURTLE("application/x-turtle"),
        XML("application/xml"),
        XML_RDF("application/rdf+xml"),
        XML_OSLC_1_REQUIREMENT("application/x-oslc-rm-requirement-1.0+xml"),
        XML_OSLC_1_REQUIREMENT_COLLECTION("application/x-oslc-rm-requirement-collection-1.0+xml"),
        JAZZ_COMPACT_RENDERING("application/x-jazz-compact-rendering"),
        XML_SERVICE_PROVIDER_CATALOG("application/x-oslc-disc-service-provider-catalog+xml"),
        XML_OSLC_1_SERVICE_DESCRIPTION("application/x-oslc-rm-service-description-1.0+xml"),
        XML_OSLC_COMPACT_RENDERING("application/x-oslc-compact+xml"),
        WILDCARD("*/*"),
        DOORS_INTERNAL_LINK("application/doors-internal-link+html");
    	
        /**
         * Set once in the constructor and final, so each constant's identifier is fixed for the
         * life of the class.
         */
        private final String identifier;

        /**
         * Constructor for {@link MimeType}
         * @param identifier
         */
        MimeType(String identifier)
        {
        	
            this.identifier = identifier;
            
        }
        
        /**
         * Get the identifier of the {@link MimeType}
         * @return
         */
        public String getIdentifier()
        {
        	
            return identifier;
            
        }
        
        /**
         * Finds a {@link MimeType} by its identifier, defaulting to text/plain if a match cannot be found
         * @param mimeTypeToFind
         * @return
         */
        public static MimeType find(String mimeTypeToFind)
        {
        	
            // Delegates with TEXT_PLAIN as the fallback. For example, find(null), find("") and
            // find("image/png") all return TEXT_PLAIN.
            return find(mimeTypeToFind, TEXT_PLAIN);
     
        }

        /**
         * Finds a {@link MimeType} by its identifier
         * @param mimeTypesToFind
         * @param defaultMimeType
         * @return
         */
        public static MimeType find(String mimeTypesToFind, MimeType defaultMimeType)
        {
        	
            // Null or empty input never reaches RequestUtils.getMediaTypes. The caller's default
            // is returned unchanged, even if that default is null.
            if (mimeTypesToFind == null || mimeTypesToFind.length() == 0)
            {
            	
                return defaultMimeType;
            
            }

            // The input may name several media types; getMediaTypes turns it into a Set, so
            // duplicates collapse and the loop below follows the set's iteration order.
            Set<String> mimeTypesToFindSet = RequestUtils.getMediaTypes(mimeTypesToFind);
            
            // For each requested entry, in set order, the inner loop scans every constant. The
            // first entry that equals some identifier decides the result, and later entries are
            // not examined even if they would also match.
            for (String mimeTypeToFind : mimeTypesToFindSet)
            {
            	
                 for (MimeType mimeType : MimeType.values())
                 {
                	 
                	 // Exact equality is required, so "Application/JSON" or an entry still
                	 // carrying extra text after the type matches nothing here.
                	 if (mimeType.getIdentifier().equals(mimeTypeToFind))
                	 {
                		 
                		 return mimeType;
                		 
                	 }
                	 
                 }
                
            }

            // Reached only when no entry equals any identifier, for example when the set holds
            // just "image/png".
            return defaultMimeType;
            	
        }
        
        /**
         * Whether the provided type represents an rdf xml view
         * @param type
         * @return
         */
        public static boolean isRdfXml(String type)
        {
        	
             // Null or empty input gives false before any identifier is checked.
             if (type == null || type.length() == 0) 
             {
            	 
            	 return false;
            	 
             }
             
             // Tests substrings of the raw string rather than parsed entries. A whole header such
             // as "text/html, application/rdf+xml;q=0.9" therefore yields true, as does any value
             // with one of these seven identifiers embedded in it. Plain "application/xml" is not
             // among them and yields false.
             return (type.contains(MimeType.XML_RDF.getIdentifier()) || type.contains(MimeType.XML_OSLC_1_REQUIREMENT.getIdentifier()) || type.contains(MimeType.XML_OSLC_1_REQUIREMENT_COLLECTION.getIdentifier()) || type.contains(MimeType.XML_SERVICE_PROVIDER_CATALOG.getIdentifier()) || type.contains(MimeType.XML_OSLC_1_SERVICE_DESCRIPTION.getIdentifier()) || type.contains(MimeType.JAZZ_COMPACT_RENDERING.getIdentifier()) || type.contains(MimeType.XML_OSLC_COMPACT_RENDERING.getIdentifier()));
             
        }
        
        /**
         * Find the associated {@link ViewType} of the provided mime type
         * @param mimeType mime type
         * @return {@link ViewType} - defaulting to JSON if no match is found
         */
        public static ViewType getViewTypeForMimeType(String mimeType)
        {
        	
            return getViewTypeForMimeType(mimeType, ViewType.JSON);
                
        }
        
        /**
         * Find the associated {@link ViewType} of the provided mime type
         * @param mimeTypes mime types
         * @param defaultViewType the default {@link ViewType} to be returned if no match is found
         * @return {@link ViewType} - defaulting to defaultViewType if no match is found
         */
        public static ViewType getViewTypeForMimeType(String mimeTypes, ViewType defaultViewType)
        {
        	
            // The same guard as in find: null or empty input returns the supplied default without
            // parsing.
            if (mimeTypes == null || mimeTypes.length() == 0)
            {
            	
                return defaultViewType;
            
            }

            // The same parsing as in find; the result's iteration order decides which entry is
            // tried first.
            Set<String> mimeTypesSet = RequestUtils.getMediaTypes(mimeTypes);
            
            for (String mimeType : mimeTypesSet)
            {
	            // Only text/plain maps to TEXT.
	            if (mimeType.equals(TEXT_PLAIN.getIdentifier())) 
	            {
	            	
	                return ViewType.TEXT;
	            
	            } 
	            else if (mimeType.equals(TEXT_HTML.getIdentifier())) 
	            {
	            	
	                // Only text/html maps to HTML; application/xhtml+xml has no branch.
	                return ViewType.HTML;
	            
	            } 
	            else if (mimeType.equals(TEXT_JSON.getIdentifier()) || mimeType.equals(APPLICATION_JSON.getIdentifier())) 
	            {
	            	
	                // Both the text/json and application/json identifiers give JSON;
	                // application/ld+json does not.
	                return ViewType.JSON;
	            
	            } 
	            else if (mimeType.equals(MimeType.XML.getIdentifier()) || mimeType.equals(MimeType.XML_RDF.getIdentifier()) || mimeType.equals(MimeType.XML_OSLC_1_REQUIREMENT.getIdentifier()) || mimeType.equals(MimeType.XML_OSLC_1_REQUIREMENT_COLLECTION.getIdentifier()) || mimeType.equals(MimeType.XML_SERVICE_PROVIDER_CATALOG.getIdentifier()) || mimeType.equals(MimeType.XML_OSLC_1_SERVICE_DESCRIPTION.getIdentifier()) || mimeType.equals(MimeType.JAZZ_COMPACT_RENDERING.getIdentifier()) || mimeType.equals(MimeType.XML_OSLC_COMPACT_RENDERING.getIdentifier())) 
	            {
	            	
	                // Maps plain application/xml together with the seven identifiers isRdfXml
	                // tests, using exact equality here rather than contains.
	                return ViewType.XML;
	            
	            } 
	            else if (mimeType.equals(TEXT_TURTLE.getIdentifier()) || mimeType.equals(APPLICATION_TURTLE.getIdentifier()))
	            {

	                // Both turtle spellings, text/turtle and application/x-turtle, map to TURTLE.
	                return ViewType.TURTLE;
	                
	            }
            }

            // Reached when the set has no mappable entry at all, and when it is empty.
            return defaultViewType;
            	
        }
        
    }
    
	/*
	 * Enumerator list of request parameters
	 */
	public enum HttpParameter 
	{
	
	    /**
	     * The constant names are lower camel case, so name() gives the parameter string directly:
	     * objectGuid.name() is "objectGuid". Renaming a constant therefore renames the parameter
	     * it stands for.
	     */
	    objectId,
	    objectGuid,
	    documentGuid,
	    parentGuid,
	    discussionGuid,
	    baselineIndex,
	    objectDataTimestamp,
	    startGuid,
	    targetGuid,
	    viewGuid,
	    view,
	    guid,
	    exception,
	    mimeType,
	    originalQueryString,
	    originalRequestUrl,
	    queryString,
	    requestDetails,
	    requestMethod,
	    requestHeaders,
	    requestParameters,
	    requestUrl,
	    name,
	    secret,
	    authority,
	    requestContent,
	    requestContentType,
	    eTag,
	    location;
	    
	}
    
    /**
     * Overrides toString with lower-case text, so string concatenation yields "true" or "false",
     * while name() still yields "TRUE" or "FALSE".
     */
    public enum HttpParameterValue
    {
        
        TRUE("true"),
        FALSE("false");
        
        /**
         * Holds the lower-case text passed to the constructor; it is the only value toString
         * returns.
         */
        private String strValue;
        
        private HttpParameterValue(String strval)
        {
            
            strValue = strval;
            
        }
        
        /**
         * Returns the stored text, for example TRUE gives "true", where Enum's default toString
         * would give "TRUE".
         */
        @Override
        public String toString()
        {
            
            return strValue;
            
        }
        
    }
    
    /*
     * Globalisation keys for DWA error messages
     */
    public enum DwaErrorMessage implements GlobalisationKey
    {
    	
        /**
         * Each constant is a globalisation key through the GlobalisationKey interface. Its string
         * form is its name, as fixed by toString below.
         */
        MODULE_NOT_FOUND,
        OBJECT_NOT_FOUND,
        CONTAINER_NOT_FOUND,
        EXTERNAL_LINK_NOT_FOUND,
        CONTAINER_SOFT_DELETED,
        MODULE_SOFT_DELETED, 
        OBJECT_SOFT_DELETED,
        TARGET_OBJECT_SOFT_DELETED, 
        OBJECT_NO_LONGER_READABLE, 
        DOCUMENT_SOFT_DELETED,
        REQUIRED_LOCK_FAILURE,
        CANNOT_WRITE_LINK_MODULE,
        LINKSET_PAIRING_RESTRICTION,
        LINK_MOD_CREATE_DISALLOWED,
        LOCK_FAILED,
        LOCK_FAILED_EXISTING_MODULE_LOCK_HELD,
        LOCK_FAILED_EXISTING_OBJECT_LOCK_HELD,
        UNEXPECTED_ERROR,
        MVC_ERROR, 
        CONTROLLER_TYPE_ERROR, 
        EDIT_DATA_ERROR,
        METADATA_RETRIEVAL_ERROR;

        /**
         * Returns name(), the same text Enum's default toString would give. The string form is
         * therefore exactly the constant name (LOCK_FAILED gives "LOCK_FAILED"), and renaming a
         * constant changes that string.
         */
        @Override
        public String toString()
        {
            return this.name();
        }
    }
    
    /**
     * Derives a view name from a view definition interface: the "Definition" suffix
     * is dropped and the first letter is lower-cased.
     */
    private static String makeViewName(Class<?> viewDefinitionClass)
    {
    	
    	// For a nested interface, getSimpleName gives its own name without the WebConstants
    	// prefix, for example "CreateObjectViewDefinition".
    	String name = viewDefinitionClass.getSimpleName();
    	
    	// Only a trailing "Definition" is removed, so "CreateObjectViewDefinition" becomes
    	// "CreateObjectView". A name without that suffix is kept whole.
    	if (name.endsWith(VIEW_DEFINITION_SUFFIX))
    	{
    		
    		// Cuts exactly the suffix length, ten characters, from the end, leaving the
    		// suffix-free prefix.
    		name = name.substring(0, name.length() - VIEW_DEFINITION_SUFFIX.length());
    	
    	}
    	
    	// Lower-cases only the first character: "CreateObjectView" becomes "createObjectView",
    	// while "HTTP404View" becomes "hTTP404View". A name made up of the suffix alone would be
    	// empty here, and charAt(0) would throw IndexOutOfBoundsException.
    	StringBuffer nameBuf = new StringBuffer(name);
        nameBuf.replace(0, 1, Character.toString(Character.toLowerCase(nameBuf.charAt(0))));
        name = nameBuf.toString();
        
    	return name;
    
    }
    
    public interface CreateObjectViewDefinition
    {
    	
        /**
         * Gives "createObjectView". Because the value comes from a method call, it is not a
         * compile-time constant: it cannot label a switch case or fill an annotation value, and
         * reading it initialises this interface and WebConstants.
         */
        String VIEW_NAME = makeViewName(CreateObjectViewDefinition.class);

        @ModelItemKey
        String NEW_OBJECT_GUID = "NEW_OBJECT_GUID";
        /**
         * The key string is identical to DeleteObjectViewDefinition.VIEW_FRAGMENT, so both views
         * name the same model entry.
         */
        @ModelItemKey
        String VIEW_FRAGMENT = "VIEW_FRAGMENT";
    }

    public interface CreateAndInitialiseObjectViewDefinition
    {
    	
        /**
         * Gives "createAndInitialiseObjectView".
         */
        String VIEW_NAME = makeViewName(CreateAndInitialiseObjectViewDefinition.class);

        @ModelItemKey
        String NEW_OBJECT_URN = "NEW_OBJECT_URN";
    }

    public interface DeleteObjectViewDefinition
    {
    	
        /**
         * Gives "deleteObjectView"; its VIEW_FRAGMENT key repeats the one in
         * CreateObjectViewDefinition.
         */
        String VIEW_NAME = makeViewName(DeleteObjectViewDefinition.class);

        @ModelItemKey
        String DELETED_OBJECT_GUID = "DELETED_OBJECT_GUID";
        @ModelItemKey
        String VIEW_FRAGMENT = "VIEW_FRAGMENT";
        
    }

    public interface MoveObjectViewDefinition
    {
    	
        /**
         * Gives "moveObjectView". Unlike copy, it carries both a source and a target fragment key.
         */
        String VIEW_NAME = makeViewName(MoveObjectViewDefinition.class);

        @ModelItemKey
        String MOVED_OBJECT_GUID = "MOVED_OBJECT_GUID";
        /**
         * The same string as CopyObjectViewDefinition.TARGET_VIEW_FRAGMENT.
         */
        @ModelItemKey
        String TARGET_VIEW_FRAGMENT = "TARGET_VIEW_FRAGMENT";
        @ModelItemKey
        String SOURCE_VIEW_FRAGMENT = "SOURCE_VIEW_FRAGMENT";
        
    }
    
    public interface CopyObjectViewDefinition
    {
    	
        /**
         * Gives "copyObjectView"; it has only a target fragment key, with no source fragment.
         */
        String VIEW_NAME = makeViewName(CopyObjectViewDefinition.class);

        @ModelItemKey
        String COPIED_OBJECT_GUID = "COPIED_OBJECT_GUID";
        @ModelItemKey
        String TARGET_VIEW_FRAGMENT = "TARGET_VIEW_FRAGMENT";
    
    }

    public interface GetHierarchyViewDefinition
    {
    	
        /**
         * Gives "getHierarchyView".
         */
        String VIEW_NAME = makeViewName(GetHierarchyViewDefinition.class);

        /**
         * The same LOCALE string as in LinkEndpointsViewDefinition.
         */
        @ModelItemKey
        String LOCALE = "LOCALE";
        /**
         * Holds "CONVERSION_CONTEXT", which is a distinct key from TableRequest's
         * "conversionContext" because string keys are case-sensitive.
         */
        @ModelItemKey
        String CONVERSION_CONTEXT = "CONVERSION_CONTEXT";
        @ModelItemKey
        String SHOW_SORTED = "SHOW_SORTED";
        @ModelItemKey
        String VIEW_HEADINGS = "VIEW_HEADINGS";
        @ModelItemKey
        String VIEW_OUTLINE = "VIEW_OUTLINE";
        @ModelItemKey
        String MAX_REPORTED_LEVEL = "MAX_REPORTED_LEVEL";
    }

    /**
     * The PageError view.
     */
    public interface PageErrorViewDefinition
    {
    	
        /**
         * Gives "pageErrorView".
         */
        String VIEW_NAME = makeViewName(PageErrorViewDefinition.class);

        /**
         * Upper-case "UNCHECKED_EXCEPTION", which differs from ViewHeaderViewDefinition's
         * "UncheckedException"; the two name different model entries.
         */
        @ModelItemKey
        String UNCHECKED_EXCEPTION = "UNCHECKED_EXCEPTION";
        @ModelItemKey
        String TARGET_GUID = "TARGET_GUID";
        @ModelItemKey
        String GLOBALISATION_KEY = "GLOBALISATION_KEY";
    }
    
    public interface FindResultViewDefinition
    {
    	
        /**
         * Gives "findResultView".
         */
        String VIEW_NAME = makeViewName(FindResultViewDefinition.class);

        @ModelItemKey
        String FIND_RESULT = "FIND_RESULT";
        
    }
    
    /*
     * Keys for the comments view.
     */
    public interface CommentsViewDefinition
    {
    	
        /**
         * Gives "commentsView".
         */
        String VIEW_NAME = makeViewName(CommentsViewDefinition.class);
    
        @ModelItemKey
        String DISCUSSION_GUID = "DOCUMENT_GUID";
        /**
         * The same BASELINE_METADATA string appears in CommentsViewDefinition,
         * DiscussionsViewDefinition, AttributesViewDefinition and
         * OslcLinkRenderingRequirementViewDefinition.
         */
        @ModelItemKey
        String BASELINE_METADATA = "BASELINE_METADATA";
        @ModelItemKey
        String COMMENTS_ORDER = "COMMENTS_ORDER";
        @ModelItemKey
        String COMMENTS_DATA = "COMMENTS_DATA";

    }

    /**
     * Keys for the discussions view.
     */
    public interface DiscussionsViewDefinition
    {
    	
        /**
         * Gives "discussionsView".
         */
        String VIEW_NAME = makeViewName(DiscussionsViewDefinition.class);
    
        @ModelItemKey
        String BASELINE_METADATA = "BASELINE_METADATA";
        /**
         * The same string as PageViewDefinition.BASELINE_INDEX, and it matches the name of
         * HttpParameter.baselineIndex only apart from case.
         */
        @ModelItemKey
        String BASELINE_INDEX = "BASELINE_INDEX";
        @ModelItemKey
        String READABLE = "READABLE";
        @ModelItemKey
        String CREATABLE = "CREATABLE";
        @ModelItemKey
        String BEFORE_ONLY = "BEFORE_ONLY";
        @ModelItemKey
        String DISCUSSIONS_DATA = "DISCUSSION_DATA";
        @ModelItemKey
        String OBJECT_GUID = "OBJECT_GUID";
    }

    public interface DiscussionsSuccessViewDefinition
    {
    	
        /**
         * Gives "discussionsSuccessView".
         */
        String VIEW_NAME = makeViewName(DiscussionsSuccessViewDefinition.class);
    
        @ModelItemKey
        String DISCUSSION_GUID = "DISCUSSION_GUID";

    }


    public interface DiscussionAddViewDefinition
    {
    
        /**
         * Gives "discussionAddView".
         */
        String VIEW_NAME = makeViewName(DiscussionAddViewDefinition.class);

        @ModelItemKey
        String DISCUSSION_GUID = "DISCUSSION_GUID";
        @ModelItemKey
        String DOCUMENT_GUID = "DOCUMENT_GUID";
        @ModelItemKey
        String PERMISSIONS = "PERMISSIONS";

    }

    public interface ChangeDiscussionStatusViewDefinition
    {
    
        /**
         * Gives "changeDiscussionStatusView".
         */
        String VIEW_NAME = makeViewName(ChangeDiscussionStatusViewDefinition.class);

        @ModelItemKey
        String DISCUSSION_GUID = "DISCUSSION_GUID";
        @ModelItemKey
        String STATUS = "STATUS";

    }

    public interface DiscussionsErrorViewDefinition
    {
    	
        /**
         * Gives "discussionsErrorView".
         */
        String VIEW_NAME = makeViewName(DiscussionsErrorViewDefinition.class);
        
        /**
         * The field is named GUID but holds "DISCUSSION_GUID", the same string the other
         * discussion views expose as DISCUSSION_GUID.
         */
        @ModelItemKey
        String GUID = "DISCUSSION_GUID";
        /**
         * Inside this interface the simple name EXCEPTION refers to this field, hiding
         * WebConstants.EXCEPTION; both hold "EXCEPTION".
         */
        @ModelItemKey
        String EXCEPTION = "EXCEPTION";
        @ModelItemKey
        String DWA_ERROR_MESSAGE = "DWA_ERROR_MESSAGE";
        @ModelItemKey
        String DWA_ERROR_DESCRIPTION = "DWA_ERROR_DESCRIPTION";

    }

    public interface AddressViewDefinition
    {
    	
        /**
         * Gives "addressView".
         */
        String VIEW_NAME = makeViewName(AddressViewDefinition.class);

        @ModelItemKey
        String GUID = "GUID";
        @ModelItemKey
        String URN = "URN";
        @ModelItemKey
        String ADDRESS = "ADDRESS";

    }

    public interface DocumentAddressViewDefinition
    {
    	
        /**
         * Gives "documentAddressView".
         */
        String VIEW_NAME = makeViewName(DocumentAddressViewDefinition.class);

        @ModelItemKey
        String DOCUMENT_ADDRESS = "DOCUMENT_ADDRESS";

    }

    public interface ObjectAddressViewDefinition
    {
    	
        /**
         * Gives "objectAddressView".
         */
        String VIEW_NAME = makeViewName(ObjectAddressViewDefinition.class);

        @ModelItemKey
        String OBJECT_ADDRESS = "OBJECT_ADDRESS";

    }

    public interface ObjectPathViewDefinition
    {
    	
        /**
         * Gives "objectPathView".
         */
        String VIEW_NAME = makeViewName(ObjectPathViewDefinition.class);

        @ModelItemKey
        String OBJECT_PATH = "OBJECT_PATH";
        @ModelItemKey
        String GUID = "GUID";

    }

    public interface ConfigurationViewDefinition
    {
    	
        /**
         * Gives "configurationView".
         */
        String VIEW_NAME = makeViewName(ConfigurationViewDefinition.class);

        @ModelItemKey
        String CONFIGURATION = "CONFIGURATION";

    }

    public interface GlobalConfigurationServersViewDefinition
    {
    	
        /**
         * Gives "globalConfigurationServersView".
         */
        String VIEW_NAME = makeViewName(GlobalConfigurationServersViewDefinition.class);

        @ModelItemKey
        String GLOBAL_CONFIGURATION_SERVERS = "GLOBAL_CONFIGURATION_SERVERS";

    }

    public interface NodesTreeViewDefinition
    {
    	
        /**
         * Gives "nodesTreeView".
         */
        String VIEW_NAME = makeViewName(NodesTreeViewDefinition.class);

        @ModelItemKey
        String TREE_NODES = "TREE_NODES";
        @ModelItemKey
        String IS_DELEGATEDUI = "IS_DELEGATEDUI";
        @ModelItemKey
        String IS_CONFIGURATION_CONTEXT_SET = "IS_CONFIGURATION_CONTEXT_SET";
        @ModelItemKey
        String SHOW_BASELINE_INFO_WITH_GC = "SHOW_BASELINE_INFO_WITH_GC";

    }

    public interface BaselinePresentInAModuleViewDefinition
    {
    	
        /**
         * Gives "baselinePresentInAModuleView"; the lower-case "In" and "A" in the interface name
         * carry through unchanged.
         */
        String VIEW_NAME = makeViewName(BaselinePresentInAModuleViewDefinition.class);

        @ModelItemKey
        String IS_BASELINE_PRESENT = "IS_BASELINE_PRESENT";

    }

    public interface ErrorViewDefinition extends HttpViewDefinition
    {
    	
        /**
         * Gives "errorView". Extending HttpViewDefinition adds STATUS_CODE, CONTENT_TYPE,
         * ADDITIONAL_HEADERS and ETAG to the three keys declared here.
         */
        String VIEW_NAME = makeViewName(ErrorViewDefinition.class);

        @ModelItemKey
        String REASON = "REASON";
        @ModelItemKey
        String MSG_CONTEXT_PARAMS = "MSG_CONTEXT_PARAMS";
        @ModelItemKey
        String EXTENDED_MSG_CONTEXT_PARAMS = "EXTENDED_MSG_CONTEXT_PARAMS";

    }

    public interface RecoveryFromOptedInMismatchViewDefinition extends ErrorViewDefinition
    {
    	
        /**
         * Hides ErrorViewDefinition.VIEW_NAME with "recoveryFromOptedInMismatchView". It inherits
         * REASON, the two message-parameter keys and the four HTTP keys, and adds three GUID keys.
         */
        String VIEW_NAME = makeViewName(RecoveryFromOptedInMismatchViewDefinition.class);

        @ModelItemKey
        String DOCUMENT_GUID = "DOCUMENT_GUID";
        @ModelItemKey
        String OBJECT_GUID = "OBJECT_GUID";
        @ModelItemKey
        String VIEW_GUID = "VIEW_GUID";

    }

    public interface EmptyViewDefinition
    {
    	
        /**
         * Declares no model keys, so "emptyView" is the only constant reachable through it.
         */
        String VIEW_NAME = makeViewName(EmptyViewDefinition.class);

    }

    public interface AttributesViewDefinition
    {
    	
        /**
         * Gives "attributesView". MODULE_VIEW_NAME below is a model key, not this view's name.
         */
        String VIEW_NAME = makeViewName(AttributesViewDefinition.class);

        @ModelItemKey
        String BASELINE_METADATA = "BASELINE_METADATA";
        @ModelItemKey
        String UNDECORATED_NODE_GUID = "DECORATED_NODE_GUID";
        @ModelItemKey
        String NODE_URL = "NODE_URL";
        @ModelItemKey
        String ATTRIBUTE_VALUE_LIST = "ATTRIBUTE_VALUE_LIST";
        @ModelItemKey
        String OVERALL_EDIT_FLAG = "OVERALL_EDIT_FLAG";
        @ModelItemKey
        String MODULE_VIEW_NAME = "MODULE_VIEW_NAME";
        @ModelItemKey
        String MODULE_VIEW_DESCRIPTION = "MODULE_VIEW_DESCRIPTION";

    }

    public interface SignaturesViewDefinition
    {
    	
        /**
         * Gives "signaturesView".
         */
        String VIEW_NAME = makeViewName(SignaturesViewDefinition.class);

        /**
         * The same BASELINE_GUID string appears in SignaturesViewDefinition,
         * SignBaselineViewDefinition and SignatureLabelsViewDefinition.
         */
        @ModelItemKey
        String BASELINE_GUID = "BASELINE_GUID";
        @ModelItemKey
        String SIGNATURES = "SIGNATURES";

    }

    public interface SignBaselineViewDefinition
    {
    	
        /**
         * Gives "signBaselineView".
         */
        String VIEW_NAME = makeViewName(SignBaselineViewDefinition.class);

        @ModelItemKey
        String BASELINE_GUID = "BASELINE_GUID";
        @ModelItemKey
        String SIGNATURE = "SIGNATURE";

    }

    public interface SignatureLabelsViewDefinition
    {
    	
        /**
         * Gives "signatureLabelsView".
         */
        String VIEW_NAME = makeViewName(SignatureLabelsViewDefinition.class);

        @ModelItemKey
        String BASELINE_GUID = "BASELINE_GUID";
        @ModelItemKey
        String LABELS = "LABELS";

    }

    public interface LinkEndpointsViewDefinition
    {
    	
        /**
         * Gives "linkEndpointsView".
         */
        String VIEW_NAME = makeViewName(LinkEndpointsViewDefinition.class);

        @ModelItemKey
        String ALLOW_LINK_OPS = "ALLOW_LINK_OPS";
        @ModelItemKey
        String LOCALE = "LOCALE";
        @ModelItemKey
        String INTERNAL_LINKS = "INTERNAL_LINKS";
        @ModelItemKey
        String EXTERNAL_LINKS = "EXTERNAL_LINKS";
        @ModelItemKey
        String OBJECT_GUID = "OBJECT_GUID";
        @ModelItemKey
        String MODULE_GUID = "MODULE_GUID";
        /**
         * A lower camel "disableOslcLinks" rather than the upper-case style of the other keys;
         * ViewListViewDefinition uses the same string.
         */
        @ModelItemKey
        String DISABLE_OSLC_LINKS = "disableOslcLinks";
        
    }

    public interface LinkedObjectsViewDefinition
    {
        /**
         * Gives "linkedObjectsView".
         */
        String VIEW_NAME = makeViewName(LinkedObjectsViewDefinition.class);

        @ModelItemKey
        String SOURCE_TARGET_PAIR = "SOURCE_TARGET_PAIR";
    }
    
    public interface PageViewDefinition
    {
    	
        /**
         * Gives "pageView".
         */
        String VIEW_NAME = makeViewName(PageViewDefinition.class);

        @ModelItemKey
        String BASELINE_INDEX = "BASELINE_INDEX";
        @ModelItemKey
        String PRIMARY_INDEX = "PRIMARY_INDEX";
        @ModelItemKey
        String DOCUMENT_NODE = "DOCUMENT_NODE";
        @ModelItemKey
        String VIEW_RESULTS = "VIEW_RESULTS";
        @ModelItemKey
        String DOCUMENT_GUID = "DOCUMENT_GUID";
        @ModelItemKey
        String RELOAD_VIEWS = "RELOAD_VIEWS";
        @ModelItemKey
        String STANDARD_VIEW = "STANDARD_VIEW";
        /**
         * Holds "VIEW_DEFINITIONS", which is distinct from ViewListViewDefinition's
         * "VIEW_DEF_LIST".
         */
        @ModelItemKey
        String VIEW_DEFINITIONS = "VIEW_DEFINITIONS";
        @ModelItemKey
        String USER_PACKAGE = "USER_PACKAGE";
        @ModelItemKey
        String DOCUMENT_NAME = "DOCUMENT_NAME";
        @ModelItemKey
        String DOCUMENT_URN = "DOCUMENT_URN";
        @ModelItemKey
        String DOCUMENT_PERMISSIONS = "DOCUMENT_PERMISSIONS";
        
    }
    
    /**
     * Declares no VIEW_NAME, so it only supplies the two editing keys. Each sub-interface below
     * adds its own name.
     */
    public interface EditableValueViewDefinition
    {
    	
        @ModelItemKey
        String LOCK_STATUS = "LOCK_STATUS";
        @ModelItemKey
        String EDITABLE_VALUE = "EDITABLE_VALUE";

    }
    
    public interface IntegerEditEditableValueViewDefinition extends EditableValueViewDefinition
    {
    	
        /**
         * Gives "integerEditEditableValueView" and inherits LOCK_STATUS and EDITABLE_VALUE.
         */
        String VIEW_NAME = makeViewName(IntegerEditEditableValueViewDefinition.class);

    }
    
    public interface TextEditEditableValueViewDefinition extends EditableValueViewDefinition
    {
    	
        /**
         * Gives "textEditEditableValueView".
         */
        String VIEW_NAME = makeViewName(TextEditEditableValueViewDefinition.class);
        
    }
    

    public interface StringEditEditableValueViewDefinition extends EditableValueViewDefinition
    {
    	
        /**
         * Gives "stringEditEditableValueView".
         */
        String VIEW_NAME = makeViewName(StringEditEditableValueViewDefinition.class);
        
    }

    public interface RealEditEditableValueViewDefinition extends EditableValueViewDefinition
    {
    	
        /**
         * Gives "realEditEditableValueView".
         */
        String VIEW_NAME = makeViewName(RealEditEditableValueViewDefinition.class);
        
    }

    public interface DateTimeEditEditableValueViewDefinition extends EditableValueViewDefinition
    {
    	
        /**
         * Gives "dateTimeEditEditableValueView".
         */
        String VIEW_NAME = makeViewName(DateTimeEditEditableValueViewDefinition.class);
        
    }

    public interface MultiValueEnumEditEditableValueViewDefinition extends EditableValueViewDefinition
    {
        /**
         * Gives "multiValueEnumEditEditableValueView".
         */
        String VIEW_NAME = makeViewName(MultiValueEnumEditEditableValueViewDefinition.class);
    }
    
    public interface SingleValueEnumEditEditableValueViewDefinition extends EditableValueViewDefinition
    {
        /**
         * Gives "singleValueEnumEditEditableValueView".
         */
        String VIEW_NAME = makeViewName(SingleValueEnumEditEditableValueViewDefinition.class);
    }
    
    public interface UsernameEditEditableValueViewDefinition extends EditableValueViewDefinition
    {
    	
        /**
         * Gives "usernameEditEditableValueView".
         */
        String VIEW_NAME = makeViewName(UsernameEditEditableValueViewDefinition.class);
        
    }
    
    public interface EditLockFailedViewDefinition
    {
    	
        /**
         * Gives "editLockFailedView". Its LOCK_STATUS is declared here rather than inherited, but
         * it holds the same string as EditableValueViewDefinition's.
         */
        String VIEW_NAME = makeViewName(EditLockFailedViewDefinition.class);

        @ModelItemKey
        String LOCK_STATUS = "LOCK_STATUS";

    }
    
    public interface EditLockStatusViewDefinition
    {
    	
        /**
         * Gives "editLockStatusView".
         */
        String VIEW_NAME = makeViewName(EditLockStatusViewDefinition.class);
        
        @ModelItemKey
        String LOCK_STATUS = "LOCK_STATUS";

    }
    
    public interface EditOperationFailedViewDefinition extends EditLockStatusViewDefinition
    {
    	
        /**
         * Hides the parent name with "editOperationFailedView", inherits LOCK_STATUS, and adds the
         * error and log message keys.
         */
        String VIEW_NAME = makeViewName(EditOperationFailedViewDefinition.class);

        @ModelItemKey
        String ERROR_MESSAGE = "ERROR_MESSAGE";
        @ModelItemKey
        String LOG_MESSAGE = "LOG_MESSAGE";

    }

    public interface ModifyOperationFailedViewDefinition
    {
        /**
         * Gives "modifyOperationFailedView". It shares the error and log key strings with
         * EditOperationFailedViewDefinition but does not extend it, so it has no LOCK_STATUS.
         */
        String VIEW_NAME = makeViewName(ModifyOperationFailedViewDefinition.class);

        @ModelItemKey
        String ERROR_MESSAGE = "ERROR_MESSAGE";
        @ModelItemKey
        String LOG_MESSAGE = "LOG_MESSAGE";

    }

    public interface FilterAttributesViewDefinition
    {
        /**
         * Gives "filterAttributesView".
         */
        String VIEW_NAME = makeViewName(FilterAttributesViewDefinition.class);

        @ModelItemKey
        String ATTRIBUTES = "ATTRIBUTES";
    }

    public interface DefineFilterViewDefinition
    {
    	
        /**
         * Gives "defineFilterView".
         */
        String VIEW_NAME = makeViewName(DefineFilterViewDefinition.class);
        
        @ModelItemKey
        String FILTER_GUID = "FILTER_GUID";
        
    }
    
    public interface UndefineFilterViewDefinition
    {
    	
        /**
         * Gives "undefineFilterView".
         */
        String VIEW_NAME = makeViewName(UndefineFilterViewDefinition.class);
        
        @ModelItemKey
        String VIEW_GUID = "VIEW_GUID";

    }

    public interface DoorsResourceUrlViewDefinition
    {
    	
        /**
         * Gives "doorsResourceUrlView".
         */
        String VIEW_NAME = makeViewName(DoorsResourceUrlViewDefinition.class);
        
        @ModelItemKey
        String URL = "URL";

    }
    
    public interface CalmLinkTypeProjectsViewDefinition
    {
    	
        /**
         * Gives "calmLinkTypeProjectsView".
         */
        String VIEW_NAME = makeViewName(CalmLinkTypeProjectsViewDefinition.class);
        
        @ModelItemKey
        String CALM_LINK_TYPE_PROJECTS = "CALM_LINK_TYPE_PROJECTS";
        @ModelItemKey
        String CALM_LINK_TYPE_DESCRIPTIONS = "CALM_LINK_TYPE_DESCRIPTIONS";

    }

    public interface CalmLinkTypeProjectServiceDialogViewDefinition
    {
    	
        /**
         * Gives "calmLinkTypeProjectServiceDialogView".
         */
        String VIEW_NAME = makeViewName(CalmLinkTypeProjectServiceDialogViewDefinition.class);
        
        @ModelItemKey
        String SERVICE = "SERVICE";
        
    }

    public interface GetBackLinkResourceUriViewDefinition
    {
    	
        /**
         * Gives "getBackLinkResourceUriView".
         */
        String VIEW_NAME = makeViewName(GetBackLinkResourceUriViewDefinition.class);
        
        @ModelItemKey
        String URI = "URI";

    }

    public interface CreateBackLinkViewDefinition
    {

        /**
         * Gives "createBackLinkView"; its DOCUMENT key is the same string as
         * DeleteBackLinkViewDefinition's.
         */
        String VIEW_NAME = makeViewName(CreateBackLinkViewDefinition.class);

        @ModelItemKey
        String DOCUMENT = "DOCUMENT";

    }
    
    public interface DeleteBackLinkViewDefinition
    {

        /**
         * Gives "deleteBackLinkView".
         */
        String VIEW_NAME = makeViewName(DeleteBackLinkViewDefinition.class);

        @ModelItemKey
        String DOCUMENT = "DOCUMENT";

    }
    
    public interface HTTP404ViewDefinition
    {
    	
        /**
         * Only the first character is lower-cased, so this gives "hTTP404View".
         */
        String VIEW_NAME = makeViewName(HTTP404ViewDefinition.class);
        
    }
    
    public interface ViewHeaderViewDefinition
    {
    	
        /**
         * Gives "viewHeaderView".
         */
        String VIEW_NAME = makeViewName(ViewHeaderViewDefinition.class);

        /**
         * The field name and its key string differ: VIEW_DEFINITION holds "VIEW_DEF".
         */
        @ModelItemKey
        String VIEW_DEFINITION = "VIEW_DEF";
        @ModelItemKey
        String MODULE_NAME = "MODULE_NAME";
        @ModelItemKey
        String HAS_UNSUPPORTED_VIEW_OPTIONS = "UNSUPPORTED_VIEW_OPTIONS";
        
        /**
         * Mixed-case "UncheckedException", a different key from
         * PageErrorViewDefinition.UNCHECKED_EXCEPTION.
         */
        @ModelItemKey
        String UNCHECKED_EXCEPTION = "UncheckedException";
        
    }

    public interface ViewElementMetadataViewDefinition
    {
    	
        /**
         * Gives "viewElementMetadataView".
         */
        String VIEW_NAME = makeViewName(ViewElementMetadataViewDefinition.class);
        
        @ModelItemKey
        String VIEW_ELEMENTS = "VIEW_ELEMENTS";

    }
    
    public interface GetRowHeadingGuidViewDefinition
    {
    	
        /**
         * Gives "getRowHeadingGuidView".
         */
        String VIEW_NAME = makeViewName(GetRowHeadingGuidViewDefinition.class);
        
        @ModelItemKey
        String HEADING_GUID = "HEADING_GUID";

    }
        
    public interface ViewListViewDefinition
    {
    	
        /**
         * Gives "viewListView".
         */
        String VIEW_NAME = makeViewName(ViewListViewDefinition.class);

        public final String STANDARD_VIEW_GUID_STR = "";

        /**
         * Holds "VIEW_DEF_LIST", while OslcLinkRenderingRequirementViewDefinition's field of the
         * same name holds "VIEW_DEFINITIONS_LIST"; the two name different model entries.
         */
        @ModelItemKey
        String VIEW_DEFINITIONS_LIST = "VIEW_DEF_LIST";
        @ModelItemKey 
        String DISABLE_OSLC_LINKS = "disableOslcLinks";
        /**
         * Lower camel like DISABLE_OSLC_LINKS, unlike most keys in this class.
         */
        @ModelItemKey 
        String IS_BASELINE_VIEW = "isBaselineView";

    }
    
    public interface SetPackageViewDefinition
    {
    	
        /**
         * Gives "setPackageView"; the PACK string is shared with the error and user-info views
         * below.
         */
        String VIEW_NAME = makeViewName(SetPackageViewDefinition.class);
        
        @ModelItemKey
        String PACK = "PACK";

    }

    public interface SetPackageErrorViewDefinition
    {

        /**
         * Gives "setPackageErrorView".
         */
        String VIEW_NAME = makeViewName(SetPackageErrorViewDefinition.class);

        @ModelItemKey
        String PACK = "PACK";
        @ModelItemKey
        String REASON = "REASON";

    }

    public interface UserInfoViewDefinition
    {
    	
        /**
         * Gives "userInfoView".
         */
        String VIEW_NAME = makeViewName(UserInfoViewDefinition.class);
        
        @ModelItemKey
        String SESSION_CREDENTIALS = "SESSION_CREDENTIALS";
        @ModelItemKey
        String PACK = "PACK";

    }

    public interface ResourceBundleViewDefinition
    {
    	
        /**
         * Gives "resourceBundleView".
         */
        String VIEW_NAME = makeViewName(ResourceBundleViewDefinition.class);
        
        @ModelItemKey
        String RESOURCE_BUNDLE_DATA = "RESOURCE_BUNDLE_DATA";

    }
    
    public interface TableRequest
    {
	    /**
	     * Not a view definition: there is no VIEW_NAME and no ModelItemKey annotation, and both
	     * strings are lower camel.
	     */
	    public static final String TABLE_KEY = "table";
	    public static final String CONVERSION_CONTEXT_KEY = "conversionContext";
    }

	//OSLC Version 1 definition
    public interface OslcV1SelectRequirementViewDefinition extends HttpViewDefinition
    {
    	
    	/**
    	 * A literal, path-like name rather than a makeViewName result. It is a compile-time
    	 * constant and does not change if the interface is renamed.
    	 */
    	String VIEW_NAME = "rm/calm/v1/selectRequirement";
        
        @ModelItemKey
        String PREFILL = "PREFILL";
        
    }
    
    public interface OslcV1CreateRequirementViewDefinition extends HttpViewDefinition
    {
    	
    	/**
    	 * Another literal path; version 1 create and select each carry only the PREFILL key of
    	 * their own.
    	 */
    	String VIEW_NAME = "rm/calm/v1/createRequirement";
        
        @ModelItemKey
        String PREFILL = "PREFILL";
        
    }
    
    public interface OslcV1SelectRequirementCollectionViewDefinition extends HttpViewDefinition
    {
    	
    	/**
    	 * Declares no model key of its own, so only the four inherited HTTP keys apply.
    	 */
    	String VIEW_NAME = "rm/calm/v1/selectRequirementCollection";
        
    }
    
    public interface OslcV2CreateRequirementViewDefinition extends HttpViewDefinition
    {
    	
    	/**
    	 * The same path shape as the version 1 create view, with v2 in place of v1.
    	 */
    	String VIEW_NAME = "rm/calm/v2/createRequirement";
        
        @ModelItemKey
        String PREFILL = "PREFILL";
    }
    
    public interface OslcV2SelectRequirementViewDefinition extends HttpViewDefinition
    {
    	
    	/**
    	 * The version 2 select view adds configuration context, URN and VIEW keys beyond PREFILL.
    	 */
    	String VIEW_NAME = "rm/calm/v2/selectRequirement";
        
        @ModelItemKey
        String PREFILL = "PREFILL";
        @ModelItemKey
        String CONFIGURATION_CONTEXT = "CONFIGURATION_CONTEXT";
        @ModelItemKey
        String URN = "URN";
        @ModelItemKey
        String VIEW = "VIEW";
    }
    
    public interface OslcV2SelectRequirementCollectionViewDefinition extends HttpViewDefinition
    {
    	
    	/**
    	 * Like the version 1 collection view, it has only the inherited HTTP keys.
    	 */
    	String VIEW_NAME = "rm/calm/v2/selectRequirementCollection";
        
    }
    
    //delegated login calm
    public interface OAuthLoginViewDefinition extends HttpViewDefinition
    {
    	
    	/**
    	 * A literal name in a directory other than rm/calm.
    	 */
    	String VIEW_NAME = "oauth/oauth_login";
        
    }
    
    public interface DelegatedLoginViewDefinition extends HttpViewDefinition
    {
    	
    	/**
    	 * A literal name directly under rm/calm, with no version segment.
    	 */
    	String VIEW_NAME = "rm/calm/login";
        
    }    
    

    public interface HttpViewDefinition
    {
    	
    	/**
    	 * These four keys reach every interface that extends HttpViewDefinition directly or
    	 * through RdfViewDefinition, TextViewDefinition, ErrorViewDefinition,
    	 * UncheckedExceptionResolverViewDefinition or UnsupportedRequestMethodViewDefinition.
    	 */
    	@ModelItemKey
        String STATUS_CODE = "STATUS_CODE";
        @ModelItemKey
        String CONTENT_TYPE = "CONTENT_TYPE";
        @ModelItemKey
        String ADDITIONAL_HEADERS = "ADDITIONAL_HEADERS";
        /**
         * Holds "ETAG", a different string from HttpParameter.eTag's name "eTag".
         */
        @ModelItemKey
        String ETAG = "ETAG";
    }

	/*
	 * View names for OSLC-LQE support
	 */

	public interface OslcLinkRenderingLevel1ViewDefinition extends RdfViewDefinition
	{
		/**
		 * Declares no VIEW_NAME, so VIEW_NAME named through this interface resolves to
		 * RdfViewDefinition's "rdfView"; the version 1 and 2 sub-interfaces declare their own.
		 * These two type strings carry no ModelItemKey annotation.
		 */
		String OBJECT_TYPE_REQUIREMENT = "Requirement";
		
		String OBJECT_TYPE_MODULE = "Module";
		
		// the preferred width and height for a 'small' preview
		final int SMALL_PREVIEW_PREF_WIDTH = 600;
		/**
		 * Interface fields are implicitly public static final, so the explicit final changes
		 * nothing. Small previews are 600 by 350.
		 */
		final int SMALL_PREVIEW_PREF_HEIGHT = 350;

		// the preferred width and height for a 'large' preview
		final int LARGE_PREVIEW_PREF_HEIGHT = 500;
		/**
		 * Declared height first; the large preview is 600 wide like the small one but 150 taller,
		 * at 500.
		 */
		final int LARGE_PREVIEW_PREF_WIDTH = 600;

		/**
		 * The key strings below are separate from the plain int constants above; only these fields
		 * are annotated as model keys.
		 */
		@ModelItemKey
		String TITLE = "TITLE";

		@ModelItemKey
		String ICON_URL = "ICON_URL";
		@ModelItemKey
		String SMALL_PREVIEW_URL = "SMALL_PREVIEW_URL";
		@ModelItemKey
		String LARGE_PREVIEW_URL = "LARGE_PREVIEW_URL";
		
		@ModelItemKey
		String SMALL_PREVIEW_HEIGHT = "SMALL_PREVIEW_HEIGHT";
		@ModelItemKey
		String SMALL_PREVIEW_WIDTH = "SMALL_PREVIEW_WIDTH";

		@ModelItemKey
		String LARGE_PREVIEW_HEIGHT = "LARGE_PREVIEW_HEIGHT";
		@ModelItemKey
		String LARGE_PREVIEW_WIDTH = "LARGE_PREVIEW_WIDTH";

		// the location of the default preview image
		String PREVIEW_ICON = "/images/doc-doors.gif";
	}
	
	public interface OslcLinkRenderingContentViewDefinition extends HttpViewDefinition 
	{

		/**
		 * Declares no VIEW_NAME, and neither does HttpViewDefinition, so VIEW_NAME cannot be named
		 * through this interface.
		 */
		@ModelItemKey
		String GUID = "GUID";
		@ModelItemKey
		String CREATED_BY = "CREATED_BY";
		@ModelItemKey
		String CREATED_ON = "CREATED_ON";
		@ModelItemKey
		String LAST_MODIFIED_BY = "LAST_MODIFIED_BY";
		@ModelItemKey
		String LAST_MODIFIED_ON = "LAST_MODIFIED_ON";
		@ModelItemKey
		String MODULE_NAME = "MODULE_NAME";
		@ModelItemKey
		String NUM_IN_LINKS = "NUM_IN_LINKS";
		@ModelItemKey
		String NUM_OUT_LINKS = "NUM_OUT_LINKS";
		@ModelItemKey
		String EXTERNAL_LINK_GROUPS = "EXTERNAL_LINK_GROUPS";
		@ModelItemKey
		String CALM_LINK_GROUP_TITLES = "CALM_LINK_GROUP_TITLES";
		@ModelItemKey
		String EXTERNAL_LINK_NAMES = "EXTERNAL_LINK_NAMES";
		@ModelItemKey
		String DESCRIPTION = "DESCRIPTION";
		@ModelItemKey
		String VIEW = "VIEW";
		
	}

	public interface OslcLinkRenderingRequirementViewDefinition extends OslcLinkRenderingContentViewDefinition
	{

		/**
		 * This interface also declares no VIEW_NAME; only its version 1 and 2 sub-interfaces do.
		 */
		@ModelItemKey
		String USER_ATTRIBUTES = "USER_ATTRIBUTES";
		@ModelItemKey
		String SYSTEM_ATTRIBUTES = "SYSTEM_ATTRIBUTES";
		@ModelItemKey
		String BASELINE_METADATA = "BASELINE_METADATA";

		@ModelItemKey
		String OBJECT_ABS_NO = "OBJECT_ABS_NO";
		@ModelItemKey
		String PREFIX = "PREFIX";
		/**
		 * Redeclares GUID with the same string, hiding the parent's field; either reference yields
		 * "GUID".
		 */
		@ModelItemKey
		String GUID = "GUID";
		@ModelItemKey
		String IS_READABLE = "IS_READABLE";
		@ModelItemKey
		String IS_SOFT_DELETED = "IS_SOFT_DELETED";

		@ModelItemKey
		String VIEW_DEFINITIONS_LIST = "VIEW_DEFINITIONS_LIST";
	}

	
	/*
	 * OSLC Version 1 definition
	 */

	public interface OslcV1LinkRenderingLevel1ViewDefinition extends OslcLinkRenderingLevel1ViewDefinition
	{
		/**
		 * Gives "oslcV1LinkRenderingLevel1View", hiding the inherited "rdfView".
		 */
		String VIEW_NAME = makeViewName(OslcV1LinkRenderingLevel1ViewDefinition.class);
	}

	public interface OslcV1LinkRenderingRequirementViewDefinition extends OslcLinkRenderingRequirementViewDefinition
	{
		/**
		 * Gives "oslcV1LinkRenderingRequirementView".
		 */
		String VIEW_NAME = makeViewName(OslcV1LinkRenderingRequirementViewDefinition.class);
	}

	public interface OslcV1LinkRenderingRequirementCollectionViewDefinition extends OslcLinkRenderingRequirementViewDefinition
	{
		/**
		 * Gives "oslcV1LinkRenderingRequirementCollectionView". It has exactly the same keys as
		 * the requirement view, because both extend the same interface.
		 */
		String VIEW_NAME = makeViewName(OslcV1LinkRenderingRequirementCollectionViewDefinition.class);
	}

	
	/*
	 * OSLC Version 2 definition
	 */

	public interface OslcV2LinkRenderingLevel1ViewDefinition extends OslcLinkRenderingLevel1ViewDefinition
	{
		/**
		 * Gives "oslcV2LinkRenderingLevel1View" and adds LABEL and SHORT_TITLE, which version 1
		 * lacks.
		 */
		String VIEW_NAME = makeViewName(OslcV2LinkRenderingLevel1ViewDefinition.class);

		@ModelItemKey
		String LABEL = "LABEL";

		@ModelItemKey
		String SHORT_TITLE = "SHORT_TITLE";
	}

	public interface OslcV2LinkRenderingRequirementViewDefinition extends OslcLinkRenderingRequirementViewDefinition
	{
		/**
		 * Gives "oslcV2LinkRenderingRequirementView".
		 */
		String VIEW_NAME = makeViewName(OslcV2LinkRenderingRequirementViewDefinition.class);
	}

	public interface OslcV2LinkRenderingRequirementCollectionViewDefinition extends OslcLinkRenderingRequirementViewDefinition
	{
		/**
		 * Gives "oslcV2LinkRenderingRequirementCollectionView".
		 */
		String VIEW_NAME = makeViewName(OslcV2LinkRenderingRequirementCollectionViewDefinition.class);
	}


	/*
	 * RDF view definitions.
	 */
	public interface RdfViewDefinition extends HttpViewDefinition
	{
		
	    /**
	     * Gives "rdfView". Sub-interfaces that declare no name of their own,
	     * OslcLinkRenderingLevel1ViewDefinition and GetOslcRootServicesViewDefinition, expose this
	     * value.
	     */
	    String VIEW_NAME = makeViewName(RdfViewDefinition.class);
		
	    /**
	     * Inherited by every RDF view below along with the four HTTP keys.
	     */
	    @ModelItemKey
        String RDF_ABOUT_URL = "RDF_ABOUT_URL";
		
	}
	
	public interface GetJazzScrViewDefinition extends RdfViewDefinition
	{
		/**
		 * Gives "getJazzScrView".
		 */
		String VIEW_NAME = makeViewName(GetJazzScrViewDefinition.class);
		
		@ModelItemKey
        String TITLE = "TITLE";
		@ModelItemKey
        String CONTEXT_ROOT_URL = "CONTEXT_ROOT_URL";
		@ModelItemKey
        String JAZZ_REGISTRATION_URL = "JAZZ_REGISTRATION_URL";
		@ModelItemKey
        String ROOTSERVICES_URL = "ROOTSERVICES_URL";
		@ModelItemKey
        String SERVICE_PROVIDER_URL = "SERVICE_PROVIDER_URL";
		@ModelItemKey
        String APPLICATION_ABOUT_URL = "APPLICATION_ABOUT_URL";
		@ModelItemKey
        String TRACKED_RESOURCE_SET_URL = "TRACKED_RESOURCE_SET_URL";
		/**
		 * The same string as GetOslcRootServicesViewDefinition.TRACKED_RESOURCE_SET_V2_URL.
		 */
		@ModelItemKey
        String TRACKED_RESOURCE_SET_V2_URL = "TRACKED_RESOURCE_SET_V2_URL";
	}

	public interface GetJazzPublisherViewDefinition extends RdfViewDefinition
	{
		/**
		 * Gives "getJazzPublisherView".
		 */
		String VIEW_NAME = makeViewName(GetJazzPublisherViewDefinition.class);

		@ModelItemKey
        String TITLE = "TITLE";
		@ModelItemKey
        String DESCRIPTION = "DESCRIPTION";
		@ModelItemKey
        String IDENTIFIER = "IDENTIFIER";
		@ModelItemKey
        String ICON = "ICON";
		@ModelItemKey
        String VERSION = "VERSION";
	}

	public interface GetJazzRegistrationViewDefinition extends RdfViewDefinition
	{
		/**
		 * Gives "getJazzRegistrationView".
		 */
		String VIEW_NAME = makeViewName(GetJazzRegistrationViewDefinition.class);

		@ModelItemKey
        String TITLE = "TITLE";
		@ModelItemKey
        String ROOT_URL = "ROOT_URL";
		@ModelItemKey
        String STATUS = "STATUS";
	}

	public interface GetOslcRootServicesViewDefinition extends RdfViewDefinition
	{
		
		/**
		 * This interface declares no VIEW_NAME; its version 1 and 2 sub-interfaces supply one.
		 */
		@ModelItemKey
        String OAUTH_CONFIGURATION_DETAILS = "OAUTH_CONFIGURATION_DETAILS";
		@ModelItemKey
        String TITLE = "TITLE";
		@ModelItemKey
        String SERVICE_PROVIDER_CATALOG_URL = "SERVICE_PROVIDER_CATALOG_URL";
		@ModelItemKey
        String TRACKED_RESOURCE_SET_URL = "TRACKED_RESOURCE_SET_URL";
		@ModelItemKey
        String TRACKED_RESOURCE_SET_V2_URL = "TRACKED_RESOURCE_SET_V2_URL";
		@ModelItemKey
        String JAZZ_REGISTRATION_URL = "JAZZ_REGISTRATION_URL";
		
	}
	
	public interface GetUserSettingsViewDefinition
	{
		/**
		 * Unlike most view definitions it extends nothing, so none of the HTTP keys apply.
		 */
		String VIEW_NAME = makeViewName(GetUserSettingsViewDefinition.class);
		
		String USER_SETTINGS = "USER_SETTINGS";
	}
	
	public interface GetXmlRdfsVocabularyViewDefinition extends TextViewDefinition
	{
		/**
		 * Gives "getXmlRdfsVocabularyView". It inherits BODY from TextViewDefinition, which is
		 * declared later in the file; declaration order does not matter in Java.
		 */
		String VIEW_NAME = makeViewName(GetXmlRdfsVocabularyViewDefinition.class);
	}
    
    public interface GetAcpV1ViewDefinition extends TextViewDefinition
	{
		/**
		 * Gives "getAcpV1View".
		 */
		String VIEW_NAME = makeViewName(GetAcpV1ViewDefinition.class);

		@ModelItemKey
        String ACCESS_GRANTED_FLAG = "ACCESS_GRANTED_FLAG";
		@ModelItemKey
        String CACHE_MAX_AGE_IN_SECONDS = "CACHE_MAX_AGE_IN_SECONDS";
	}

	public interface GetOslcV1RootServicesViewDefinition extends GetOslcRootServicesViewDefinition
	{
		/**
		 * Gives "getOslcV1RootServicesView", hiding the inherited "rdfView".
		 */
		String VIEW_NAME = makeViewName(GetOslcV1RootServicesViewDefinition.class);
	}

	public interface GetOslcV2RootServicesViewDefinition extends GetOslcRootServicesViewDefinition
	{
		/**
		 * Gives "getOslcV2RootServicesView".
		 */
		String VIEW_NAME = makeViewName(GetOslcV2RootServicesViewDefinition.class);
	}
	
    public interface GetOslcV1ServiceProviderCatalogViewDefinition extends RdfViewDefinition
    {
        /**
         * Gives "getOslcV1ServiceProviderCatalogView".
         */
        String VIEW_NAME = makeViewName(GetOslcV1ServiceProviderCatalogViewDefinition.class);

        @ModelItemKey
        String TITLE = "TITLE";
        @ModelItemKey
        String DETAILS_URI = "DETAILS_URI";
        @ModelItemKey
        String SERVICE_PROVIDER_CATALOGS = "SERVICE_PROVIDER_CATALOGS";
        @ModelItemKey
        String SERVICE_PROVIDERS = "SERVICE_PROVIDERS";
    }
	
    public interface GetOslcV2ServiceProviderCatalogViewDefinition extends RdfViewDefinition
    {
		/**
		 * Gives "getOslcV2ServiceProviderCatalogView"; unlike version 1, it adds description,
		 * domain, OAuth and base URI keys.
		 */
		String VIEW_NAME = makeViewName(GetOslcV2ServiceProviderCatalogViewDefinition.class);

		@ModelItemKey
        String TITLE = "TITLE";
		@ModelItemKey
        String DESCRIPTION = "DESCRIPTION";
		@ModelItemKey
        String DOMAIN = "DOMAIN";
		@ModelItemKey
        String SERVICE_PROVIDER_CATALOGS = "SERVICE_PROVIDER_CATALOGS";
		@ModelItemKey
        String SERVICE_PROVIDERS = "SERVICE_PROVIDERS";
		@ModelItemKey
        String OAUTH_CONFIGURATION_DETAILS = "OAUTH_CONFIGURATION_DETAILS";
		@ModelItemKey
        String BASE_URI = "BASE_URI";
    }
	
	public interface GetOslcV1ServiceDescriptorViewDefinition extends RdfViewDefinition
	{
		/**
		 * Gives "getOslcV1ServiceDescriptorView".
		 */
		String VIEW_NAME = makeViewName(GetOslcV1ServiceDescriptorViewDefinition.class);

		@ModelItemKey
        String TITLE = "TITLE";
		@ModelItemKey
        String SELECT_REQUIREMENT_URI = "SELECT_REQUIREMENT_URI";
		@ModelItemKey
        String CREATE_REQUIREMENT_URI = "CREATE_REQUIREMENT_URI";
		@ModelItemKey
        String SELECT_REQUIREMENT_COLLECTION_URI = "SELECT_REQUIREMENT_COLLECTION_URI";
		@ModelItemKey
        String REQUIREMENT_FACTORY_URI = "REQUIREMENT_FACTORY_URI";
		@ModelItemKey
        String WIDTH = "WIDTH";
		@ModelItemKey
        String HEIGHT = "HEIGHT";
	}
	
	public interface GetOslcV2ServiceDescriptorViewDefinition extends RdfViewDefinition
	{
		/**
		 * Gives "getOslcV2ServiceDescriptorView".
		 */
		String VIEW_NAME = makeViewName(GetOslcV2ServiceDescriptorViewDefinition.class);
		
		@ModelItemKey
        String OAUTH_CONFIGURATION_DETAILS = "OAUTH_CONFIGURATION_DETAILS";
		@ModelItemKey
        String PREFIX_DEFINITIONS = "PREFIX_DEFINITIONS";
		@ModelItemKey
        String LABEL = "LABEL";
		@ModelItemKey
        String SELECT_REQUIREMENT_URI = "SELECT_REQUIREMENT_URI";
		@ModelItemKey
        String CREATE_REQUIREMENT_URI = "CREATE_REQUIREMENT_URI";
		@ModelItemKey
        String SELECT_REQUIREMENT_COLLECTION_URI = "SELECT_REQUIREMENT_COLLECTION_URI";
		@ModelItemKey
        String QUERY_RESOURCE_URI = "QUERY_RESOURCE_URI";
		@ModelItemKey
        String QUERY_DATABASE_REQUIREMENT_URI = "QUERY_DATABASE_REQUIREMENT_URI";
		@ModelItemKey
        String QUERY_DATABASE_REQUIREMENT_COLLECTION_URI = "QUERY_DATABASE_REQUIREMENT_COLLECTION_URI";
		@ModelItemKey
        String QUERY_REPORTING_REQUIREMENT_COLLECTION_BASE_URI = "QUERY_REPORTING_REQUIREMENT_COLLECTION_BASE_URI" ;
		@ModelItemKey
        String QUERY_REPORTING_REQUIREMENT_BASE_URI = "QUERY_REPORTING_REQUIREMENT_BASE_URI";
		@ModelItemKey
        String REQUIREMENT_FACTORY_URI = "REQUIREMENT_FACTORY_URI";
		@ModelItemKey
        String RESOURCE_SHAPE_REQUIREMENT_URI = "RESOURCE_SHAPE_REQUIREMENT_URI";
		@ModelItemKey
        String RESOURCE_SHAPE_REQUIREMENT_COLLECTION_URI = "RESOURCE_SHAPE_REQUIREMENT_COLLECTION_URI";
		@ModelItemKey
        String RESOURCE_SHAPE_DATABASE_REQUIREMENT_URI = "RESOURCE_SHAPE_QUERY_DATABASE_REQUIREMENT_URI";
		@ModelItemKey
        String RESOURCE_SHAPE_DATABASE_REQUIREMENT_COLLECTION_URI = "RESOURCE_SHAPE_QUERY_DATABASE_REQUIREMENT_COLLECTION_URI";
		@ModelItemKey
        String RESOURCE_SHAPE_REPORTING_REQUIREMENT_URI = "RESOURCE_SHAPE_REPORTING_REQUIREMENT_URI";
		@ModelItemKey
        String RESOURCE_SHAPE_REPORTING_REQUIREMENT_COLLECTION_URI = "RESOURCE_SHAPE_REPORTING_REQUIREMENT_COLLECTION_URI";
		@ModelItemKey
        String SERVICE_PROVIDER_URI = "SERVICE_PROVIDER_URI";
		@ModelItemKey
        String DXL_SERVICES_COLLECTION = "DXL_SERVICES_COLLECTION";
		@ModelItemKey
        String WIDTH = "WIDTH";
		@ModelItemKey
        String HEIGHT = "HEIGHT";
		@ModelItemKey
        String SPECIALISATIONS = "SPECIALISATIONS";
		@ModelItemKey
        String OPTEDIN = "OPTEDIN";
		@ModelItemKey
        String PROJECT_AREA_URI = "PROJECT_AREA_URI";
	}
	
	public interface GetOslcV2DxlServiceViewDefinition extends RdfViewDefinition
	{
		/**
		 * Gives "getOslcV2DxlServiceView".
		 */
		String VIEW_NAME = makeViewName(GetOslcV2DxlServiceViewDefinition.class);
		
		@ModelItemKey
		String HELP = "HELP";
	}
	
	public interface PutOslcV2DxlServiceViewDefinition extends RdfViewDefinition
	{
		/**
		 * Gives "putOslcV2DxlServiceView".
		 */
		String VIEW_NAME = makeViewName(PutOslcV2DxlServiceViewDefinition.class);
		
		@ModelItemKey
		String RETURN_VALUE = "RETURN_VALUE";
	}	
	
	public interface OslcV1GetRequirementViewDefinition extends RdfViewDefinition
	{
		/**
		 * Gives "oslcV1GetRequirementView".
		 */
		String VIEW_NAME = makeViewName(OslcV1GetRequirementViewDefinition.class);
		
		@ModelItemKey
		String ATTRIBUTE_VALUE_LIST = "ATTRIBUTE_VALUE_LIST";
		@ModelItemKey
		String CALM_LINK_TYPE_GROUPS = "CALM_LINK_TYPE_GROUPS";
	}

	public interface OslcV2GetRequirementViewDefinition extends RdfViewDefinition
	{
		/**
		 * Gives "oslcV2GetRequirementView".
		 */
		String VIEW_NAME = makeViewName(OslcV2GetRequirementViewDefinition.class);
		
		@ModelItemKey
		String REQUIREMENT = "REQUIREMENT";
		@ModelItemKey
		String SHAPE = "SHAPE";
		@ModelItemKey
	    String ACCESS_CONTEXT = "ACCESS_CONTEXT";
		@ModelItemKey
	    String PROJECT_AREA = "PROJECT_AREA";
	}
	
	public interface OslcV1GetRequirementCollectionViewDefinition extends RdfViewDefinition
	{
		/**
		 * Gives "oslcV1GetRequirementCollectionView".
		 */
		String VIEW_NAME = makeViewName(OslcV1GetRequirementCollectionViewDefinition.class);
		
		@ModelItemKey
        String VIEW_DISPLAY_NAME = "VIEW_DISPLAY_NAME";
		@ModelItemKey
		String ATTRIBUTE_VALUE_LIST = "ATTRIBUTE_VALUE_LIST";
		@ModelItemKey
		String CALM_LINK_TYPE_GROUPS = "CALM_LINK_TYPE_GROUPS";
		@ModelItemKey
        String REQUIREMENT_LINKS_LIST = "REQUIREMENT_LINKS_LIST";
	}

	public interface OslcV2GetRequirementCollectionViewDefinition extends RdfViewDefinition
	{
		/**
		 * Gives "oslcV2GetRequirementCollectionView".
		 */
		String VIEW_NAME = makeViewName(OslcV2GetRequirementCollectionViewDefinition.class);
		
		@ModelItemKey
		String REQUIREMENT_COLLECTION = "REQUIREMENT_COLLECTION";
		@ModelItemKey
        String VIEW_DISPLAY_NAME = "VIEW_DISPLAY_NAME";
		@ModelItemKey
        String VIEW_DESCRIPTION = "VIEW_DESCRIPTION";
		@ModelItemKey
		String ATTRIBUTE_VALUE_LIST = "ATTRIBUTE_VALUE_LIST";
		@ModelItemKey
		String EXTERNAL_LINKS = "EXTERNAL_LINKS";
		@ModelItemKey
        String REQUIREMENT_LINKS_LIST = "REQUIREMENT_LINKS_LIST";
		@ModelItemKey
        String MODULE_URI = "MODULE_URI";
		@ModelItemKey
		String SERVICE_PROVIDER_URI = "SERVICE_PROVIDER_URI";
		@ModelItemKey
		String RESOURCE_SHAPE_URI = "RESOURCE_SHAPE_URI";
		@ModelItemKey
	    String ACP_URI = "ACP_URI";
		@ModelItemKey
	    String MODULE_GUID = "MODULE_GUID";
		@ModelItemKey
	    String VIEW_GUID = "VIEW_GUID";
		@ModelItemKey
	    String PROPERTY_BY_NAME_MODEL = "PROPERTY_BY_NAME_MODEL";
		@ModelItemKey
	    String KIND = "KIND";
		@ModelItemKey
	    String LAST_MODIFIED_BY_USER_RECORD = "LAST_MODIFIED_BY_USER_RECORD";
		@ModelItemKey
	    String CREATED_BY_USER_RECORD = "CREATED_BY_USER_RECORD";
		@ModelItemKey
	    String RESOURCE_PROPERTIES = "RESOURCE_PROPERTIES";
		@ModelItemKey
	    String SPECIALISATIONS = "SPECIALISATIONS";
		@ModelItemKey
	    String SHAPE = "SHAPE";
		@ModelItemKey
	    String RM_APPLIED_TYPE_URI = "RM_APPLIED_TYPE_URI";
		@ModelItemKey
	    String MEMBERS = "MEMBERS";
		@ModelItemKey
	    String QUERY_DEFINITION = "QUERY_DEFINITION";
		@ModelItemKey
	    String ACCESS_CONTEXT = "ACCESS_CONTEXT";
		@ModelItemKey
	    String PROJECT_AREA = "PROJECT_AREA";
	}

	public interface OslcV2GetQueryViewDefinition extends RdfViewDefinition
	{
		/**
		 * Gives "oslcV2GetQueryView".
		 */
		String VIEW_NAME = makeViewName(OslcV2GetQueryViewDefinition.class);
		
		@ModelItemKey
	    String QUERY_DEFINITION = "QUERY_DEFINITION";
		@ModelItemKey
	    String MEMBERS = "MEMBERS";
		@ModelItemKey
	    String MODULE_URI = "MODULE_URI";
		@ModelItemKey
	    String RESPONSE_TITLE = "RESPONSE_TITLE";
		@ModelItemKey
	    String QUERY_BASE_URI = "QUERY_BASE_URI";
	}

	public interface OslcV2GetQueryOptimisedViewDefinition extends RdfViewDefinition
	{
		/**
		 * Gives "oslcV2GetQueryOptimisedView". Its five keys are the same strings as the plain
		 * query view's; only the name differs.
		 */
		String VIEW_NAME = makeViewName(OslcV2GetQueryOptimisedViewDefinition.class);

		@ModelItemKey
		String QUERY_DEFINITION = "QUERY_DEFINITION";
		@ModelItemKey
		String MEMBERS = "MEMBERS";
		@ModelItemKey
		String MODULE_URI = "MODULE_URI";
		@ModelItemKey
		String RESPONSE_TITLE = "RESPONSE_TITLE";
		@ModelItemKey
		String QUERY_BASE_URI = "QUERY_BASE_URI";
	}
	
	public interface OslcV2GetResourceShapeViewDefinition extends RdfViewDefinition
	{
		/**
		 * Gives "oslcV2GetResourceShapeView".
		 */
		String VIEW_NAME = makeViewName(OslcV2GetResourceShapeViewDefinition.class);
		
		@ModelItemKey
	    String TITLE = "TITLE";
		@ModelItemKey
		String DESCRIBES = "DESCRIBES";
		@ModelItemKey
	    String PROPERTIES = "PROPERTIES";
		@ModelItemKey
	    String SPECIALISATIONS = "SPECIALISATIONS";
		@ModelItemKey
	    String PROJECT_AREA_URI = "PROJECT_AREA_URI";
		@ModelItemKey
	    String SERVICE_PROVIDER_URI = "SERVICE_PROVIDER_URI";
	}

	public interface OslcV1PutRequirementCollectionViewDefinition extends OslcV1GetRequirementCollectionViewDefinition
	{
		/**
		 * Gives "oslcV1PutRequirementCollectionView" and inherits all four keys of the version 1
		 * get view.
		 */
		String VIEW_NAME = makeViewName(OslcV1PutRequirementCollectionViewDefinition.class);
	}
	
	public interface OslcV2PutRequirementCollectionViewDefinition extends OslcV2GetRequirementCollectionViewDefinition
	{
		/**
		 * Gives "oslcV2PutRequirementCollectionView" and inherits every key of the version 2 get
		 * view.
		 */
		String VIEW_NAME = makeViewName(OslcV2PutRequirementCollectionViewDefinition.class);
	}
	
	public interface OslcV1PutRequirementViewDefinition extends OslcV1GetRequirementViewDefinition
	{
		/**
		 * Gives "oslcV1PutRequirementView".
		 */
		String VIEW_NAME = makeViewName(OslcV1PutRequirementViewDefinition.class);
	}

	public interface OslcV2PutRequirementViewDefinition extends OslcV2GetRequirementViewDefinition
	{
	    /**
	     * Gives "oslcV2PutRequirementView".
	     */
	    String VIEW_NAME = makeViewName(OslcV2PutRequirementViewDefinition.class);
	}	
	
	public interface OslcV1PostRequirementFactoryViewDefinition extends OslcV1GetRequirementViewDefinition
	{
		/**
		 * Gives "oslcV1PostRequirementFactoryView". It reuses the version 1 get-requirement keys
		 * rather than declaring its own.
		 */
		String VIEW_NAME = makeViewName(OslcV1PostRequirementFactoryViewDefinition.class);
	}
	
	public interface OslcV2PostRequirementFactoryViewDefinition extends OslcV2GetRequirementViewDefinition
	{
		/**
		 * Gives "oslcV2PostRequirementFactoryView".
		 */
		String VIEW_NAME = makeViewName(OslcV2PostRequirementFactoryViewDefinition.class);
	}
	
	public interface OslcV2GetProjectViewDefinition extends RdfViewDefinition
	{
		/**
		 * Gives "oslcV2GetProjectView".
		 */
		String VIEW_NAME = makeViewName(OslcV2GetProjectViewDefinition.class);
		
		@ModelItemKey
	    String SHAPE = "SHAPE";
		@ModelItemKey
	    String TITLE = "TITLE";
		@ModelItemKey
	    String DESCRIPTION = "DESCRIPTION";
		@ModelItemKey
	    String RESOURCE_SHAPE_URI = "RESOURCE_SHAPE_URI";
		@ModelItemKey
	    String ACP_URI = "ACP_URI";
	}
	
	public interface OslcV2GetProjectAreaViewDefinition extends RdfViewDefinition
	{
		/**
		 * Gives "oslcV2GetProjectAreaView".
		 */
		String VIEW_NAME = makeViewName(OslcV2GetProjectAreaViewDefinition.class);
		
		@ModelItemKey
	    String SHAPE = "SHAPE";
		@ModelItemKey
	    String TITLE = "TITLE";
		@ModelItemKey
	    String DESCRIPTION = "DESCRIPTION";
		@ModelItemKey
	    String RESOURCE_SHAPE_URI = "RESOURCE_SHAPE_URI";
		@ModelItemKey
	    String ACCESS_CONTEXT = "ACCESS_CONTEXT";
		@ModelItemKey
	    String SERVICE_PROVIDER_URI = "SERVICE_PROVIDER_URI";
	}

	public interface OslcV2GetUserViewDefinition extends RdfViewDefinition
	{
		/**
		 * Gives "oslcV2GetUserView".
		 */
		String VIEW_NAME = makeViewName(OslcV2GetUserViewDefinition.class);
		
		@ModelItemKey
	    String USER_RECORD = "USER_RECORD";
		@ModelItemKey
	    String FRAGMENT_VALUE = "FRAGMENT_VALUE";
	}
	
	public interface OslcV2ChangeLogViewDefinition extends RdfViewDefinition
	{
		/**
		 * Gives "oslcV2ChangeLogView".
		 */
		String VIEW_NAME = makeViewName(OslcV2ChangeLogViewDefinition.class);
		
		@ModelItemKey
	    String CHANGE_LOG = "CHANGE_LOG";
	}
		
	//HTTP UNSUPPORTED METHOD
	public interface UnsupportedRequestMethodViewDefinition extends HttpViewDefinition
	{
	
		/**
		 * Gives "unsupportedRequestMethodView". The text and RDF/XML sub-interfaces below inherit
		 * both keys and only change the name.
		 */
		String VIEW_NAME = makeViewName(UnsupportedRequestMethodViewDefinition.class);
		
	    @ModelItemKey
        String UNSUPPORTED_REQUEST_METHOD = "UNSUPPORTED_REQUEST_METHOD";
		@ModelItemKey
        String SUPPORTED_REQUEST_METHODS = "SUPPORTED_REQUEST_METHODS";
	
	}

	public interface TextUnsupportedRequestMethodViewDefinition extends UnsupportedRequestMethodViewDefinition
	{
		
		/**
		 * Gives "textUnsupportedRequestMethodView".
		 */
		String VIEW_NAME = makeViewName(TextUnsupportedRequestMethodViewDefinition.class);
	
	}

	public interface OslcV1RdfXmlUnsupportedRequestMethodViewDefinition extends UnsupportedRequestMethodViewDefinition
	{
		
		/**
		 * Gives "oslcV1RdfXmlUnsupportedRequestMethodView".
		 */
		String VIEW_NAME = makeViewName(OslcV1RdfXmlUnsupportedRequestMethodViewDefinition.class);
	
	}
	
	public interface OslcV2RdfXmlUnsupportedRequestMethodViewDefinition extends UnsupportedRequestMethodViewDefinition
	{

		/**
		 * Gives "oslcV2RdfXmlUnsupportedRequestMethodView".
		 */
		String VIEW_NAME = makeViewName(OslcV2RdfXmlUnsupportedRequestMethodViewDefinition.class);
	
	}	

	public interface OAuthRequestTokenViewDefinition extends HttpViewDefinition
	{

		/**
		 * Gives "oAuthRequestTokenView". The three OAuth token views declare the same six key
		 * strings independently.
		 */
		String VIEW_NAME = makeViewName(OAuthRequestTokenViewDefinition.class);

		@ModelItemKey
		String BODY = "BODY";
		/**
		 * The field name ends in _KEY, but the string is "OAUTH_TOKEN".
		 */
		@ModelItemKey
		String OAUTH_TOKEN_KEY = "OAUTH_TOKEN";
		@ModelItemKey
		String OAUTH_TOKEN_SECRET = "OAUTH_TOKEN_SECRET";
		@ModelItemKey
		String OAUTH_CONSUMER_KEY = "OAUTH_CONSUMER_KEY";
		@ModelItemKey
		String OAUTH_CONSUMER_SECRET = "OAUTH_CONSUMER_SECRET";
		@ModelItemKey
		String OAUTH_CALLBACK_URL = "OAUTH_CALLBACK_URL";

	}

	public interface OAuthAuthorizeTokenViewDefinition extends HttpViewDefinition
	{

		/**
		 * Gives "oAuthAuthorizeTokenView".
		 */
		String VIEW_NAME = makeViewName(OAuthAuthorizeTokenViewDefinition.class);

		@ModelItemKey
		String BODY = "BODY";
		@ModelItemKey
		String OAUTH_TOKEN_KEY = "OAUTH_TOKEN";
		@ModelItemKey
		String OAUTH_TOKEN_SECRET = "OAUTH_TOKEN_SECRET";
		@ModelItemKey
		String OAUTH_CONSUMER_KEY = "OAUTH_CONSUMER_KEY";
		@ModelItemKey
		String OAUTH_CONSUMER_SECRET = "OAUTH_CONSUMER_SECRET";
		@ModelItemKey
		String OAUTH_CALLBACK_URL = "OAUTH_CALLBACK_URL";

	}

	public interface OAuthAccessTokenViewDefinition extends HttpViewDefinition
	{

		/**
		 * Gives "oAuthAccessTokenView".
		 */
		String VIEW_NAME = makeViewName(OAuthAccessTokenViewDefinition.class);

		@ModelItemKey
		String BODY = "BODY";
		@ModelItemKey
		String OAUTH_TOKEN_KEY = "OAUTH_TOKEN";
		@ModelItemKey
		String OAUTH_TOKEN_SECRET = "OAUTH_TOKEN_SECRET";
		@ModelItemKey
		String OAUTH_CONSUMER_KEY = "OAUTH_CONSUMER_KEY";
		@ModelItemKey
		String OAUTH_CONSUMER_SECRET = "OAUTH_CONSUMER_SECRET";
		@ModelItemKey
		String OAUTH_CALLBACK_URL = "OAUTH_CALLBACK_URL";

	}

	public interface OAuthRequestConsumerKeyViewDefinition extends HttpViewDefinition
	{

		/**
		 * Gives "oAuthRequestConsumerKeyView".
		 */
		String VIEW_NAME = makeViewName(OAuthRequestConsumerKeyViewDefinition.class);

		@ModelItemKey
		String KEY = "KEY";

	}

	public interface OslcV1CreateRequirementPrefillViewDefinition extends HttpViewDefinition
	{

		/**
		 * Gives "oslcV1CreateRequirementPrefillView".
		 */
		String VIEW_NAME = makeViewName(OslcV1CreateRequirementPrefillViewDefinition.class);

		@ModelItemKey
		String PREFILL_URL = "PREFILL_URL";

	}

	public interface OslcV2CreateRequirementPrefillViewDefinition extends HttpViewDefinition
	{

		/**
		 * Gives "oslcV2CreateRequirementPrefillView".
		 */
		String VIEW_NAME = makeViewName(OslcV2CreateRequirementPrefillViewDefinition.class);

		@ModelItemKey
		String PREFILL_URL = "PREFILL_URL";

	}


	/*
	 * HTML Redirect view definitions.
	 */
	public interface HttpRedirectViewDefinition extends HttpViewDefinition
	{
		
		/**
		 * Gives "httpRedirectView".
		 */
		String VIEW_NAME = makeViewName(HttpRedirectViewDefinition.class);

	    @ModelItemKey
	    String REDIRECT_URL = "REDIRECT_URL";
		
	}

	/*
	 * HTML Error view definitions.
	 */
	public interface HttpErrorViewDefinition extends HttpViewDefinition
	{
		
		/**
		 * Gives "httpErrorView".
		 */
		String VIEW_NAME = makeViewName(HttpErrorViewDefinition.class);

	    @ModelItemKey
	    String MSG = "MSG";
		
	}
	
	/*
	 * Unchecked Exception resolver view definitions.
	 */
	public interface UncheckedExceptionResolverViewDefinition extends HttpViewDefinition
	{
		
		/**
		 * Gives "uncheckedExceptionResolverView". EXCEPTION here holds the same string as
		 * WebConstants.EXCEPTION.
		 */
		String VIEW_NAME = makeViewName(UncheckedExceptionResolverViewDefinition.class);

	    @ModelItemKey
	    String EXCEPTION = "EXCEPTION";
		
	}
	
	/*
	 * Unchecked Exception resolver view definitions.
	 */
	public interface ExternalTextUncheckedExceptionViewDefinition extends HttpViewDefinition
	{
		
		/**
		 * Gives "externalTextUncheckedExceptionView". It extends HttpViewDefinition directly, not
		 * the resolver interface, so it declares EXCEPTION itself.
		 */
		String VIEW_NAME = makeViewName(ExternalTextUncheckedExceptionViewDefinition.class);

	    @ModelItemKey
	    String EXCEPTION = "EXCEPTION";
		
	}
	
	public interface OslcV1RdfXmlUncheckedExceptionViewDefinition extends UncheckedExceptionResolverViewDefinition
	{
		/**
		 * Gives "oslcV1RdfXmlUncheckedExceptionView" and inherits the resolver's EXCEPTION key.
		 */
		String VIEW_NAME = makeViewName(OslcV1RdfXmlUncheckedExceptionViewDefinition.class);
	}

	public interface OslcV2RdfXmlUncheckedExceptionViewDefinition extends UncheckedExceptionResolverViewDefinition
	{
		/**
		 * Gives "oslcV2RdfXmlUncheckedExceptionView".
		 */
		String VIEW_NAME = makeViewName(OslcV2RdfXmlUncheckedExceptionViewDefinition.class);
	}

	public interface OslcV2TurtleUncheckedExceptionViewDefinition extends UncheckedExceptionResolverViewDefinition
	{
		/**
		 * Gives "oslcV2TurtleUncheckedExceptionView".
		 */
		String VIEW_NAME = makeViewName(OslcV2TurtleUncheckedExceptionViewDefinition.class);
	}

	/*
	 * Generic view definition for returning plain text bodies.
	 */
	public interface TextViewDefinition extends HttpViewDefinition
	{
		
		/**
		 * Gives "textView"; BODY is inherited by the plain-text views that extend this interface.
		 */
		String VIEW_NAME = makeViewName(TextViewDefinition.class);
		
		@ModelItemKey
	    String BODY = "BODY";
		
	}
	
	/*
	 * HTTP 301 Redirect view definitions.
	 */
	public interface MovedPermanentlyViewDefinition extends HttpViewDefinition
	{
		
		/**
		 * Gives "movedPermanentlyView"; its LOCATION key is upper case, unlike the name of
		 * HttpParameter.location.
		 */
		String VIEW_NAME = makeViewName(MovedPermanentlyViewDefinition.class);

	    @ModelItemKey
	    String LOCATION = "LOCATION";
		
	}
	
	/*
	 * Views returning plain text bodies.
	 */

	public interface GetReportingRR11ConfigurationViewDefinition extends TextViewDefinition
	{
		
		/**
		 * Gives "getReportingRR11ConfigurationView".
		 */
		String VIEW_NAME = makeViewName(GetReportingRR11ConfigurationViewDefinition.class);

		/**
		 * Set from the enum constant's name(), so the key is "RRTL_FAIL_ON_ERROR" and it follows
		 * any rename of that constant. Because it comes from a method call, it is not a
		 * compile-time constant.
		 */
		@ModelItemKey
		String RRTL_FAIL_ON_ERROR = ConfigurationDefinition.BooleanProperty.RRTL_FAIL_ON_ERROR.name();
		
	}

	public interface GetReportingRR11QueryBaseViewDefinition extends TextViewDefinition
	{
		
		/**
		 * Gives "getReportingRR11QueryBaseView".
		 */
		String VIEW_NAME = makeViewName(GetReportingRR11QueryBaseViewDefinition.class);

		@ModelItemKey
		String REQUIREMENT_QUERY_BASE_URI_PREFIX = "REQUIREMENT_QUERY_BASE_URI_PREFIX";
		@ModelItemKey
		String REQUIREMENT_COLLECTION_QUERY_BASE_URI_PREFIX = "REQUIREMENT_COLLECTION_QUERY_BASE_URI_PREFIX";
		@ModelItemKey
		String MODULE_INDEXES = "MODULE_INDEXES";

	}

	public interface GetReportingRR11DeletedViewDefinition extends TextViewDefinition
	{
		
		/**
		 * Gives "getReportingRR11DeletedView".
		 */
		String VIEW_NAME = makeViewName(GetReportingRR11DeletedViewDefinition.class);

		@ModelItemKey
		String URIS = "URIS";
		
	}

	public interface GetAccessContextListViewDefinition extends TextViewDefinition
	{
		/**
		 * Gives "getAccessContextListView".
		 */
		String VIEW_NAME = makeViewName(GetAccessContextListViewDefinition.class);

		@ModelItemKey
		String ID = "ID";
		@ModelItemKey
		String TITLE = "TITLE";
		@ModelItemKey
		String DESCRIPTION = "DESCRIPTION";
		@ModelItemKey
		String ACCESS_CONTEXT_ID = "ACCESS_CONTEXT_ID";
		@ModelItemKey
		String ACCESS_LIST_TITLE = "ACCESS_LIST_TITLE";
		@ModelItemKey
		String ACCESS_CONTEXT_TITLE = "ACCESS_CONTEXT_TITLE";
		@ModelItemKey
		String ACCESS_CONTEXT_DESCRIPTION = "ACCESS_CONTEXT_DESCRIPTION";
		@ModelItemKey
		String PROJECT_AREAS = "PROJECT_AREAS";
	}

	
    public interface HeadTrsV1ResourceSetViewDefinition extends RdfViewDefinition
    {
        /**
         * Gives "headTrsV1ResourceSetView". The head views declare only a name and carry just the
         * inherited RDF and HTTP keys.
         */
        String VIEW_NAME = makeViewName(HeadTrsV1ResourceSetViewDefinition.class);
    }
    
    public interface GetTrsV1ResourceSetViewDefinition extends RdfViewDefinition
    {
        /**
         * Gives "getTrsV1ResourceSetView".
         */
        String VIEW_NAME = makeViewName(GetTrsV1ResourceSetViewDefinition.class);

        @ModelItemKey
        String BASE_URI = "BASE_URI";
        @ModelItemKey
        String CHANGE_LOG_ENTRY_LIST = "CHANGE_LOG_ENTRY_LIST";
        @ModelItemKey
        String PREVIOUS_PAGE_URI = "PREVIOUS_PAGE_URI";
    }

    public interface HeadTrsV1BaseViewDefinition extends RdfViewDefinition
    {
        /**
         * Gives "headTrsV1BaseView".
         */
        String VIEW_NAME = makeViewName(HeadTrsV1BaseViewDefinition.class);
    }
    
    public interface GetTrsV1BaseViewDefinition extends RdfViewDefinition
    {
        /**
         * Gives "getTrsV1BaseView"; it pages forward with NEXT_PAGE_URI, where the change-log
         * views page back with PREVIOUS_PAGE_URI.
         */
        String VIEW_NAME = makeViewName(GetTrsV1BaseViewDefinition.class);

        @ModelItemKey
        String BASE_PAGE_URI = "BASE_PAGE_URI";
        @ModelItemKey
        String BASE_MEMBER_LIST = "CHANGE_LOG_ENTRY_LIST";
        @ModelItemKey
        String CUTOFF_EVENT_URN = "CUTOFF_EVENT_URN";
        @ModelItemKey
        String NEXT_PAGE_URI = "NEXT_PAGE_URI";
    }
    
    
    public interface HeadTrsV1ChangeLogViewDefinition extends RdfViewDefinition
    {
        /**
         * Gives "headTrsV1ChangeLogView".
         */
        String VIEW_NAME = makeViewName(HeadTrsV1ChangeLogViewDefinition.class);
    }
    
    public interface GetTrsV1ChangeLogViewDefinition extends RdfViewDefinition
    {
        /**
         * Gives "getTrsV1ChangeLogView".
         */
        String VIEW_NAME = makeViewName(GetTrsV1ChangeLogViewDefinition.class);

        @ModelItemKey
        String CHANGE_LOG_ENTRY_LIST = "CHANGE_LOG_ENTRY_LIST";
        @ModelItemKey
        String PREVIOUS_PAGE_URI = "PREVIOUS_PAGE_URI";
    }
    
    
    public interface HeadTrsV2ResourceSetViewDefinition extends RdfViewDefinition
    {
        /**
         * Gives "headTrsV2ResourceSetView"; the version 2 views below repeat the version 1 key
         * strings exactly.
         */
        String VIEW_NAME = makeViewName(HeadTrsV2ResourceSetViewDefinition.class);
    }
    
    public interface GetTrsV2ResourceSetViewDefinition extends RdfViewDefinition
    {
        /**
         * Gives "getTrsV2ResourceSetView".
         */
        String VIEW_NAME = makeViewName(GetTrsV2ResourceSetViewDefinition.class);

        @ModelItemKey
        String BASE_URI = "BASE_URI";
        @ModelItemKey
        String CHANGE_LOG_ENTRY_LIST = "CHANGE_LOG_ENTRY_LIST";
        @ModelItemKey
        String PREVIOUS_PAGE_URI = "PREVIOUS_PAGE_URI";
    }

    public interface HeadTrsV2BaseViewDefinition extends RdfViewDefinition
    {
        /**
         * Gives "headTrsV2BaseView".
         */
        String VIEW_NAME = makeViewName(HeadTrsV2BaseViewDefinition.class);
    }
    
    public interface GetTrsV2BaseViewDefinition extends RdfViewDefinition
    {
        /**
         * Gives "getTrsV2BaseView".
         */
        String VIEW_NAME = makeViewName(GetTrsV2BaseViewDefinition.class);

        @ModelItemKey
        String BASE_PAGE_URI = "BASE_PAGE_URI";
        @ModelItemKey
        String BASE_MEMBER_LIST = "CHANGE_LOG_ENTRY_LIST";
        @ModelItemKey
        String CUTOFF_EVENT_URN = "CUTOFF_EVENT_URN";
        @ModelItemKey
        String NEXT_PAGE_URI = "NEXT_PAGE_URI";
    }
    
    
    public interface HeadTrsV2ChangeLogViewDefinition extends RdfViewDefinition
    {
        /**
         * Gives "headTrsV2ChangeLogView".
         */
        String VIEW_NAME = makeViewName(HeadTrsV2ChangeLogViewDefinition.class);
    }
    
    public interface GetTrsV2ChangeLogViewDefinition extends RdfViewDefinition
    {
        /**
         * Gives "getTrsV2ChangeLogView".
         */
        String VIEW_NAME = makeViewName(GetTrsV2ChangeLogViewDefinition.class);

        @ModelItemKey
        String CHANGE_LOG_ENTRY_LIST = "CHANGE_LOG_ENTRY_LIST";
        @ModelItemKey
        String PREVIOUS_PAGE_URI = "PREVIOUS_PAGE_URI";
    }

    /**
     * Marks a field whose value is a key in the MVC model.
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    private @interface ModelItemKey
    {
    }
	
}
