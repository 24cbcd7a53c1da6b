package com.torlavex.dwa.web.mvc.util;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.exception.AddressingException;
import com.torlavex.festival.generalservices.exception.HttpException;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.OslcVersion;
import com.torlavex.festival.generalservices.util.KeyValueFloatStore;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.generalservices.util.RdfUtils;
import com.torlavex.festival.generalservices.util.UriUtils;
import com.torlavex.festival.rmservices.RmAddressing;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.vo.view.OslcV2Resource;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.StringUtils;

/**
 * Utilities for the request.
 * 
 */
public class RequestUtils
{
  /*
   * Defines the types when testing for contents
   * ExactlyOne is used when content is required
   * Zero is used to expect optional content which is not verified
   * ZeroOrOne is used for content which is optional, but if present must be formatted correctly
   * ZeroOrMany is used for content which is optional, but if present must be formatted correctly
   */
  public enum ContentVerifyType
  {
    ExactlyOne,
    Zero,
    ZeroOrOne,
    ZeroOrMany,
  }
  
  public final static int EMPTY = 0;
  
  public final static String DEFAULT_PREFIX = "/";
  public final static String URN_PATTERN_PREFIX = "urn:";
  public final static String VIEW_PATTERN_PREFIX = "view:";
  
  /**
   * The default version to return for the OSLC version if there is no OSLC request header
   */
  public final static OslcVersion DEFAULT_OSLC_VERSION = OslcVersion.V1;

  /**
   * Gets the query string associated with a request
   * @param request the request
   * @return the query string
   */
  public static String getRequestQueryString(HttpServletRequest request)
  {
    StringBuilder params = new StringBuilder();
    final String NEXT_PARAM_TOKEN = "&";
    final String KEY_VALUE_TOKEN = "=";
    String name = "";
    String value = "";
    
    boolean isStart = true;
    @SuppressWarnings("unchecked")
    Enumeration<String> en = request.getParameterNames();
    
    while (en.hasMoreElements())
    {
      name = en.nextElement();
      value = request.getParameter(name);
      
      // Parameters with empty names are skipped; only the first value of each parameter is used
      // and nothing is URL-encoded.
      if (name.length() > 0)
      {
        if (!isStart)
        {
          params.append(NEXT_PARAM_TOKEN);
        }
        else
        {
          isStart = false;
        }
        params.append(name + KEY_VALUE_TOKEN + value);
      }
    }
    
    return params.toString();
  }

  /**
   * Builds an HTTP URL parameter query string from the passed parameter fragments.
   * 
   * @param paramFragments the parameter fragments
   * @return the parameter query string
   * 
   * <p>for example if there are two parameters passed:</p>
   * 
   * <p>param1=value1&param2=value2 returns "?param1=value1&param2=value2"</p>
   * 
   * <p>No empty params are added, so if the third parameter is empty (ie an empty String ""):</p>
   * 
   * <p>param1=value1&param2=value2&""&param4=value4&""&param6=value6 returns:</p>
   * 
   * <p>"?param1=value1&param2=value2&param4=value4&param6=value6"</p>
   * 
   * <p>If all parameters are empty:</p>
   * 
   * <p>createQueryString("") returns ""</p>
   * 
   */
  public static String createQueryString(String ...paramFragments)
  {
    final String START_OF_PARAM_TOKEN = "?";
    final String NEXT_PARAM_TOKEN = "&";
    StringBuilder params = new StringBuilder();
    boolean isFirst = true;
    
    for (String fragment : paramFragments)
    {
      // Empty fragments add no separator, so ("", "a=1", "", "b=2") gives "?a=1&b=2"; a null
      // fragment throws.
      if (fragment.length() > 0)
      {
        if (isFirst)
        {
          isFirst = false;
          params.append(START_OF_PARAM_TOKEN);
        }
        else
        {
          params.append(NEXT_PARAM_TOKEN);
        }

        params.append(fragment);
      }
    }

    return params.toString();
  }
  
  /**
   * Extract the mime type used to process a request and set an attribute
   * @param request The request
   * @param requestMimeTypeSet The mime type set of the request
   * @param knownMimeTypes the known mime types
   */
  public static void setRequestTypeDetails(HttpServletRequest request, Set<String> requestMimeTypeSet, Set<String> knownMimeTypes)
  {
    String mimeType = getMimeTypeUsedForRequest(requestMimeTypeSet, knownMimeTypes);
    // The attribute is set only when a requested type is known, so a previous value is left
    // untouched otherwise.
    if (mimeType != null)
    {
      if (LogSystem.isTraceEnabled(RequestUtils.class))
      {
        LogSystem.trace(RequestUtils.class, "The mime type used to process the request is <{0}>", new Object[] { mimeType });
      }
      request.setAttribute(WebConstants.HttpParameter.mimeType.name(), mimeType);
    }
  }
  
  /**
   * Returns the url mapping for the first mime type found, note there could be several mime type mappings,
   * The first one has the highest preference
   * @param requestMimeTypeSet the request mime type set
   * @param mimeTypeUrlMapping the supported mime types and their url mappings
   * @return the url which best fits the supported mime types
   */
  public static String getUrlForMimeType(Set<String> requestMimeTypeSet, Map<String, String> mimeTypeUrlMapping)
  {
    String url = null;
    if (mimeTypeUrlMapping == null)
    {
      return url;
    }
    
    Set<String> mediaTypes = getMediaTypes(requestMimeTypeSet);
    for (String mediaType : mediaTypes)
    {
      // Media types are tried in q-value order, so the highest-preference type with a mapping
      // wins.
      if (mimeTypeUrlMapping.containsKey(mediaType))
      {
        url = mimeTypeUrlMapping.get(mediaType);
        break;
      }
    }
    
    return url;
  }

  /**
   * Return the url mapping for the first mimetype found and uri prefix found
   * @param requestMimeTypeSet the request mime type set
   * @param uri the uri
   * @param mimeTypeToUriPrefixMapping the mime types to uri prefix mappings
   * @return the value mapping associated with the media type and uri or null if there is no match
   */
  public static String getUrlForMimeTypeAndPrefix(Set<String> requestMimeTypeSet, String uri, Map<String, Map<String, String>> mimeTypeToUriPrefixMapping)
  {
    String urlMapping = null;
    if (mimeTypeToUriPrefixMapping == null)
    {
      return urlMapping;
    }
    
    Set<String> mediaTypes = getMediaTypes(requestMimeTypeSet);
    mediaTypeLoop:
    for (String mediaType : mediaTypes)
    {
      Map<String, String> uriPrefixesForMimeType = mimeTypeToUriPrefixMapping.get(mediaType);
      if (uriPrefixesForMimeType == null)
      {
        continue;
      }
      
      for (Map.Entry<String, String> entry : uriPrefixesForMimeType.entrySet())
      {
        String uriPrefixForMimeType = entry.getKey();
        String uriForMimeType = entry.getValue();
        // The first prefix in map iteration order wins, so overlapping prefixes depend on the
        // map's ordering.
        if (uri.startsWith(uriPrefixForMimeType))
        {
          urlMapping = uriForMimeType;
          break mediaTypeLoop;
        }        
      }
    }
    
    /* A mapping value of "null" means there is no special mapping for this url space,
     * so other rules are left to apply.
     */
    if (urlMapping != null && urlMapping.equals("null"))
    {
      urlMapping = null;
    }
    
    return urlMapping;
  }

  /**
   * Return the mimetypes for the mapping of a url
   * @param urlStartsWithToMimeTypeMapping the valid url prefixes to the mimetypes
   * @param urlPrefix the url to match
   * @return the valid mime types for the url
   */
  public static Set<String> getMimeTypesIfUrlStartsWith(Map<String, Set<String>> urlStartsWithToMimeTypeMapping, String urlPrefix)
  {
    Set<String> mimeTypesIfUrlStartsWith = null;
    if (urlStartsWithToMimeTypeMapping == null)
    {
      return mimeTypesIfUrlStartsWith;
    }    
    if (urlPrefix == null)
    {
      return mimeTypesIfUrlStartsWith;
    }
    
    for (Map.Entry<String, Set<String>> entry : urlStartsWithToMimeTypeMapping.entrySet())
    {
      // The first entry whose key is a prefix of the url wins, which depends on the map's
      // iteration order.
      if (urlPrefix.startsWith(entry.getKey()))
      {
        mimeTypesIfUrlStartsWith = entry.getValue();
        break;
      }
    }
    
    return mimeTypesIfUrlStartsWith;
  }  

  /**
   * Gets the request context url (protocol, host and port and context root)
   * @param request the request
   * @return the url without any query string
   */
  public static String getContextUrl(HttpServletRequest request)
  {
    if (request == null)
    {
      return null;
    }
    
    String scheme = request.getScheme();
    int port = request.getServerPort();
    String host = request.getServerName();
    String contextPath = request.getContextPath();
    
    String contextUrl = scheme + "://" + host + ":" + port + contextPath;
    
    return contextUrl;
  }

  /**
   * Verifies the mime type is known
   * @param requestMimeType the mime type to verify
   * @param knownMimeTypes the known mime types
   * @return true if known, false otherwise
   */
  public static boolean isMimeTypeKnown(String requestMimeType, Set<String> knownMimeTypes)
  {
    Set<String> requestMimeTypeSet = new HashSet<String>();
    requestMimeTypeSet.add(requestMimeType);
    
    return isMimeTypeKnown(requestMimeTypeSet, knownMimeTypes);
  }
  
  /**
   * Verifies the mime types are known
   * @param requestMimeTypeSet the mime types to verify
   * @param knownMimeTypes the known mime types
   * @return true if known, false otherwise
   */
  public static boolean isMimeTypeKnown(Set<String> requestMimeTypeSet, Set<String> knownMimeTypes)
  {
    if (requestMimeTypeSet == null)
    {
      // A missing or empty request type set is known only when the empty string is listed as a
      // known type.
      if ((knownMimeTypes != null) && (knownMimeTypes.contains("")))
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    else if (requestMimeTypeSet.size() == 0)
    {
      if ((knownMimeTypes != null) && (knownMimeTypes.contains("")))
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    
    if (knownMimeTypes == null)
    {
      return false;
    }
    
    Set<String> mediaTypes = getMediaTypes(requestMimeTypeSet);
    for (String mediaType : mediaTypes)
    {
      if (knownMimeTypes.contains(mediaType))
      {
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * Checks whether the mimetype to url mapping is known
   * @param request the request
   * @param mimeTypeUrlMapping the known mime type to url mapping
   * @return true if known, false otherwise
   */
  public static boolean isKnownMimeTypeToUrlMapping(HttpServletRequest request, Map<String, String> mimeTypeUrlMapping)
  {
    boolean isKnown = false;
    
    String acceptHeader = request.getHeader("accept");
    Set<String> requestMimeTypes = getMediaTypes(acceptHeader);
    String mimeTypeUriPrefix = getUrlForMimeType(requestMimeTypes, mimeTypeUrlMapping);
    
    if (mimeTypeUriPrefix == null)
    {
      return isKnown;
    }
    
    String requestUriPrefix = UriUtils.getUriPrefix(request.getContextPath(), request.getRequestURI());
    // Known only when the url mapped from the best accepted type equals the request uri prefix.
    if (mimeTypeUriPrefix.equals(requestUriPrefix))
    {
      isKnown = true;
    }
    
    return isKnown;
  }
  
  /**
   * Extracts the mime type used for the request from the requested mime types.
   * This only handles simple cases and does not do any content negotiation with a server.
   * @param requestMimeTypeSet the requested mime types
   * @param mimeTypes the supported mime types
   * @return the mime type used or null if not found
   */
  private static String getMimeTypeUsedForRequest(Set<String> requestMimeTypeSet, Set<String> mimeTypes)
  {
    if (requestMimeTypeSet == null)
    {
      return null;
    }
    else if (requestMimeTypeSet.size() == 0)
    {
      return null;
    }
    
    if (mimeTypes == null)
    {
      return null;
    }
    
    Set<String> mediaTypes = getMediaTypes(requestMimeTypeSet);
    for (String mediaType : mediaTypes)
    {
      if (mimeTypes.contains(mediaType))
      {
        return mediaType;
      }
    }
    
    return null;
  }

  /**
   * Gets the media types from the comma separated text of mime types.
   * @param mimeTypes the mime types
   * @return the media types ordered by q-value from high to low
   */
  public static Set<String> getMediaTypes(String mimeTypes)
  {
    Set<String> mimeTypeSet = splitText(mimeTypes);
    return getMediaTypes(mimeTypeSet);
  }

  /**
   * Gets the media types from the set of text of mime types.
   * Media types with a q-value of 0 are left out.
   * @param mimeTypes the mime types
   * @return the media types ordered by q-value from high to low
   */
  public static Set<String> getMediaTypes(Set<String> mimeTypes)
  {
    //Note that a LinkedHashSet is required here for predictable ordered iteration (TreeSet would certainly be wrong).
    Set<String> orderedMediaTypes = new LinkedHashSet<String>();
    KeyValueFloatStore<String> store = new KeyValueFloatStore<String>();
    
    if (mimeTypes != null)
    {
      String mediaType = null;
      
      for (String mimeType : mimeTypes)
      {
        Float qualityValue = extractMimeTypeQualityValue(mimeType);
        mediaType = getMediaType(mimeType);
        
        // Types with q=0 are dropped, so "text/html;q=0" never appears in the result; a failed q
        // parse keeps the default of 1 and the type stays.
        if (mediaType != null && qualityValue > 0)
        {
          store.addValue(qualityValue, mediaType);
        }
      }
    }

    //Now get the proper iteration for the quality values in high to low sort order
    Comparator<Float> qualityValueComparator = Collections.<Float>reverseOrder();    
    // Quality keys are sorted high to low, so "a;q=0.5, b, c;q=0.8" iterates b, c, a; types
    // sharing a q value keep the order the store returns them in.
    SortedSet<Float> sortedKeys = new TreeSet<Float>(qualityValueComparator);
    sortedKeys.addAll(store.getKeys());
    
    for (Float qualityValue : sortedKeys)
    {
      Collection<String> mediaTypesPerQualityValue = store.getValues(qualityValue);
      for (String mediaType : mediaTypesPerQualityValue)
      {
        // The LinkedHashSet drops a type seen twice at different q values after its first,
        // highest-ranked insertion.
        orderedMediaTypes.add(mediaType);
      }
    }

    return orderedMediaTypes;
  }

  /**
   * Extracts the quality value from a mime type string.  If a valid value could not be found, then 1 is returned.
   * @param mimeType the mime type using the HTTP syntax for specifying quality parameter q=
   * @return the quality value or 1 if q= is not found
   */
  private static Float extractMimeTypeQualityValue(String mimeType)
  {
    final String FRAGMENT_TOKEN = ";";
    final String QUALITY_VALUE_TOKEN = "q=";
    final int HIGHEST = 1;

    // Defaults to 1 when there is no q parameter or its value does not parse, so unweighted types
    // rank with the highest preference.
    float qualityValue = HIGHEST; //Default value when missing
    
    Set<String> splitText = splitText(mimeType, FRAGMENT_TOKEN);
    
    for (String text : splitText)
    {
      if (text == null)
      {
        continue;
      }

      text = StringUtils.trimLeadingWhitespace(text);
      
      if (!text.startsWith(QUALITY_VALUE_TOKEN))
      {
        continue;
      }
      
      // Splitting on "q=" also splits any later "q=" in the same fragment; only the text between
      // the first and second occurrence is parsed.
      String[] fragments = text.split(QUALITY_VALUE_TOKEN);
      
      if (fragments.length > 0)
      {
        // The q= split leaves an empty first element, so the number is always at index 1; a bare
        // "q=" yields a one-element array and this index throws.
        String qualityValueText = fragments[1];
        try
        {
          qualityValue = Float.valueOf(qualityValueText.trim());
        }
        catch (NumberFormatException ex)
        {
          LogSystem.warn(RequestUtils.class, "Unable to extract quality value from fragment <{0}> in mime type <{1}>, using default value 1", new Object[] { text, mimeType });
        }
      }
      //Skip rest
      break;
    }
    
    if (LogSystem.isTraceEnabled(RequestUtils.class))
    {
      LogSystem.trace(RequestUtils.class, "Extracting quality value <{0}> from mime type <{1}>", new Object[] { qualityValue, mimeType });
    }
    return qualityValue;
  }
  
  /**
   * Gets the Media Type from the mimeType by using only the first fragment separated by ;
   * @param mimeType the mime type
   * @return the media type part of the mime type
   */
  public static String getMediaType(String mimeType)
  {
    final String FRAGMENT_TOKEN = ";";

    String mediaType = null;
    
    if (mimeType != null)
    {
      // For non-null input split always returns at least one element, so index 0 is present;
      // "text/xml; charset=utf-8" gives "text/xml".
      String[] mimeTypeValues = mimeType.split(FRAGMENT_TOKEN);
      
      if (mimeTypeValues != null)
      {
        mediaType = mimeTypeValues[0].trim();
        
        if (LogSystem.isTraceEnabled(RequestUtils.class))
        {
          LogSystem.trace(RequestUtils.class, "Extracting media type <{0}> from mime type <{1}>", new Object[] { mediaType, mimeType });
        }
      }
    }
    
    return mediaType;
  }

  /**
   * Gets the mime type that matches a media type to match
   * @param mediaTypesToMatch the media type to match (with possible q values)
   * @param supportedMimeTypes the supported mime types
   * @return the supported mime type or null if not found
   */
  public static String getMatchingMediaType(String mediaTypesToMatch, Set<String> supportedMimeTypes)
  {
    String matchingMimeType = null;
    
    Set<String> mimeTypes = getMediaTypes(mediaTypesToMatch);
    for (String mimeType : mimeTypes)
    {
      // Returns the first supported type in q-value order; supportedMimeTypes must not be null.
      if (supportedMimeTypes.contains(mimeType))
      {
        matchingMimeType = mimeType;
        break;
      }
    }
    
    return matchingMimeType;
  }

  /**
   * Checks whether a url matches either an exact url or one more urls that start with a prefix
   * @param url the url
   * @param exactUrls optional urls to match exactly
   * @param startsWithUrls optional urls to match as starts with
   * @return true if there is a match, false otherwise
   */
  public static boolean isMatchingUrl(String url, Set<String> exactUrls, Set<String> startsWithUrls)
  {
    // A null or blank url never matches, and exact matches are checked before prefix matches.
    if (!StringUtils.hasText(url))
    {
      return false;
    }
    if (exactUrls != null)
    {
      for (String exactUrl : exactUrls)
      {
        if (url.equals(exactUrl))
        {
          if (LogSystem.isTraceEnabled(RequestUtils.class))
          {
            LogSystem.trace(RequestUtils.class, "Found an exact match for url <{0}>", new Object[] { url });
          }
          return true;
        }
      }
    }

    if (startsWithUrls != null)
    {
      for (String urlStartsWith : startsWithUrls)
      {
        if (url.startsWith(urlStartsWith))
        {
          if (LogSystem.isTraceEnabled(RequestUtils.class))
          {
            LogSystem.trace(RequestUtils.class, "Found a starts with match for <{0}> in url <{1}>", new Object[] { urlStartsWith, url });
          }
          return true;
        }
      }
    }

    return false;
  }
  
  /**
   * Extracts the request urn param value as a TorlavexUrn from the arguments.  The parameters and request details are the default named "urn".
   * @param requestParams the request arguments
   * @return the urn
   * @throws HttpException if the urn is missing or invalid
   */
  public static TorlavexUrn getRequestUrn(KeyValueStore<String, String> requestParams)
  {
    return getRequestUrn(null, requestParams, "urn", false);
  }

  /**
   * Extracts the request urn param value as a TorlavexUrn from the arguments.  The parameters and request details are the default named "urn".
   * @param requestDetails the request details
   * @param requestParams the request arguments
   * @return the urn
   * @throws HttpException if the urn is missing or invalid
   */
  public static TorlavexUrn getRequestUrn(KeyValueStore<String, String> requestDetails, KeyValueStore<String, String> requestParams)
  {
    return getRequestUrn(requestDetails, requestParams, "urn", false);
  }

  /**
   * Extracts the request urn param value as a TorlavexUrn from the arguments using the default named "urn".
   * @param requestParams the request arguments
   * @param isOptional whether optional or not.  If optional and the parameter is not found, returns null for URN, otherwise throws exception.
   * @return the urn or null if not found
   */
  public static TorlavexUrn getRequestUrn(KeyValueStore<String, String> requestParams, boolean isOptional)
  {
    return getRequestUrn(null, requestParams, "urn", isOptional);
  }
  
  /**
   * Extracts the request urn param value as a TorlavexUrn from the arguments using the default named "urn".
   * @param requestDetails the request details
   * @param requestParams the request arguments
   * @param isOptional whether optional or not.  If optional and the parameter is not found, returns null for URN, otherwise throws exception.
   * @return the urn or null if not found
   */
  public static TorlavexUrn getRequestUrn(KeyValueStore<String, String> requestDetails, KeyValueStore<String, String> requestParams, boolean isOptional)
  {
    return getRequestUrn(requestDetails, requestParams, "urn", isOptional);
  }
  
  /**
   * Extracts the request urn param value as a TorlavexUrn from the arguments
   * @param requestParams the request arguments
   * @param paramName the parameter name
   * @return the urn
   * @throws HttpException if the urn is missing or invalid
   */
  public static TorlavexUrn getRequestUrn(KeyValueStore<String, String> requestParams, String paramName)
  {
    return getRequestUrn(null, requestParams, paramName, false);
  }

  /**
   * Extracts the request urn param value as a TorlavexUrn from the arguments
   * @param requestParams the request arguments
   * @param paramName the parameter name
   * @param isOptional whether optional or not.  If optional and the parameter is not found, returns null for URN, otherwise throws exception.
   * @return the urn or null if not found
   */
  public static TorlavexUrn getRequestUrn(KeyValueStore<String, String> requestParams, String paramName, boolean isOptional)
  {
    return getRequestUrn(null, requestParams, paramName, isOptional);
  }  

  /**
   * Extracts the request urn param value as a TorlavexUrn from the arguments
   * @param requestDetails the request details
   * @param requestParams the request arguments
   * @param paramName the parameter name
   * @param isOptional whether optional or not.  If optional and the parameter is not found, returns null for URN, otherwise throws exception.
   * @return the urn or null if not found
   */
  public static TorlavexUrn getRequestUrn(KeyValueStore<String, String> requestDetails, KeyValueStore<String, String> requestParams, String paramName, boolean isOptional)
  {
    TorlavexUrn urn = null;
    
    // Explicit parameters take precedence; the request URL is only consulted when the parameter is
    // absent and request details were given.
    String urnParam = requestParams.getValue(paramName);
    if (urnParam == null && requestDetails != null)
    {
      String uri = requestDetails.getValue(WebConstants.HttpParameter.requestUrl.name());
      if (uri != null)
      {
        TorlavexUrn extractedUrn = UriUtils.extractUrn(uri);
        if (extractedUrn != null)
        {
          urnParam = extractedUrn.toUrnString();
        }
      }
    }
    
    // An empty string is treated the same as a missing value, returning null when optional and
    // failing otherwise.
    if (isOptional && (urnParam == null || urnParam.length() == 0))
    {
      return null;
    }
    
    if (urnParam == null || urnParam.length() == 0)
    {
      throw new HttpException(HttpException.Reason.BAD_REQUEST_PART, new Object[] { paramName });
    }
    
    // Text that is present but not a valid urn fails as a bad request even when the parameter is
    // optional.
    try
    {
      urn = new TorlavexUrn(urnParam);
    }
    catch (InternalException ex)
    {
      if (LogSystem.isDebugEnabled(RequestUtils.class))
      {
        LogSystem.debug(RequestUtils.class, "Unable to extract the urn <{0}> because <{1}>.", new Object[] { urnParam, ex });
      }
      throw new HttpException(HttpException.Reason.BAD_REQUEST_PART, new Object[] { paramName });
    }
    
    return urn;
  }
  
  /**
   * Extracts the request parameter value in string form from the arguments
   * @param requestDetails the request details
   * @param requestParams the request arguments
   * @param paramName the parameter name to extract the value
   * @return the parameter value
   * @throws HttpException if the parameter is not found
   */
  public static String getRequestValue(KeyValueStore<String, String> requestDetails, KeyValueStore<String, String> requestParams, String paramName)
  {
    return getRequestValue(requestDetails, requestParams, paramName, false);
  }

  /**
   * Extracts the request parameter value in string form from the arguments
   * @param requestDetails the request details
   * @param requestParams the request arguments
   * @param paramName the parameter name to extract the value
   * @param isOptional whether optional or not.  If optional and the parameter is not found, returns null for String, otherwise throws exception.
   * @return the parameter value or null if optional and not found
   */
  public static String getRequestValue(KeyValueStore<String, String> requestDetails, KeyValueStore<String, String> requestParams, String paramName, boolean isOptional)
  {
    String paramValue = requestParams.getValue(paramName);
    if (paramValue == null && requestDetails != null)
    {
      String uri = requestDetails.getValue(WebConstants.HttpParameter.requestUrl.name());
      if (uri != null)
      {
        // The URI form is tried before the URL form, so a value found in both is taken from the
        // URI form.
        paramValue = UriUtils.extractParamFromUri(uri, paramName);
        if (paramValue == null)
        {
          paramValue = UriUtils.extractParamFromUrl(uri, paramName);
        }
      }
    }
    
    // Empty values count as missing, so an optional parameter given as "name=" returns null.
    if (isOptional && (paramValue == null || paramValue.length() == 0))
    {
      return null;
    }
   
    if (paramValue == null || paramValue.length() == 0)
    {
      throw new HttpException(HttpException.Reason.BAD_REQUEST_PART, new Object[] { paramName });
    }
    
    return paramValue;
  }

  /**
   * Get the contents of a request body
   * @param requestDetails the details about the request
   * @param baseUri the base uri used to parse the content
   * @param expectedResource the resource name that is expected to be in the content
   * @return the content
   * @throws HttpException if the content is missing or does not have the expected resource in the RDF
   */
  public static String getRequestContent(KeyValueStore<String, String> requestDetails, String baseUri, Resource expectedResource)
  {
    return getRequestContent(requestDetails, baseUri, expectedResource, ContentVerifyType.ExactlyOne);
  }
  
  /**
   * Get the contents of a request body
   * @param requestDetails the details about the request
   * @param baseUri the base uri used to parse the content
   * @param expectedResource the resource name that is expected to be in the content
   * @param contentVerifyType the type of content that is expected.  If content is present but the resource is not, an exception is thrown; for optional types an empty string may be returned if nothing is present.
   * @return the content, or an empty string if optional content is missing
   */
  public static String getRequestContent(KeyValueStore<String, String> requestDetails, String baseUri, Resource expectedResource, ContentVerifyType contentVerifyType)
  {
    return getRequestContent(requestDetails, baseUri, expectedResource, null, contentVerifyType);
  }
  
  /**
   * Get the contents of a request body
   * @param requestDetails the details about the request
   * @param baseUri the base uri used to parse the content
   * @param expectedResource the resource name that is expected to be in the content
   * @param property the property
   * @param contentVerifyType the type of content that is expected.  If content is present but the resource is not, an exception is thrown; for optional types an empty string may be returned if nothing is present.
   * @return the content, or an empty string if optional content is missing
   */
  public static String getRequestContent(KeyValueStore<String, String> requestDetails, String baseUri, Resource expectedResource, Property property, ContentVerifyType contentVerifyType)
  {
    // Request content comes from the request details under "requestContent"; requestDetails must
    // not be null.
    String requestContent = requestDetails.getValue("requestContent");
    
    // Zero skips all checks on empty content; non-empty content falls to the final branch and must
    // be non-blank, but the RDF check there applies only to ExactlyOne.
    if (contentVerifyType == ContentVerifyType.Zero && (requestContent == null || requestContent.length() == 0))
    {
      requestContent = "";
    }
    else if (contentVerifyType == ContentVerifyType.ZeroOrOne)
    {
      // Blank content counts as absent here and returns "", while Zero above treats
      // whitespace-only content as present.
      if ((requestContent == null) || (requestContent.trim().length() == 0))
      {
        requestContent = "";
      }
      else
      {
        if (!RdfUtils.hasResourceWithProperty(requestContent, baseUri, expectedResource, property))
        {
          if (LogSystem.isDebugEnabled(RequestUtils.class))
          {
            LogSystem.debug(RequestUtils.class, "Unable to extract the request content because it is not blank or contain <{0}>.", new Object[] { expectedResource.toString() });
          }
          throw new HttpException(HttpException.Reason.BAD_REQUEST_PART, new Object[] { "content" });
        }
      }
    }
    else if (contentVerifyType == ContentVerifyType.ZeroOrMany)
    {
      if ((requestContent == null) || (requestContent.trim().length() == 0))
      {
        requestContent = "";
      }
      else
      {
        if (!RdfUtils.hasResourceWithProperty(requestContent, baseUri, expectedResource, property))
        {
          if (LogSystem.isDebugEnabled(RequestUtils.class))
          {
            LogSystem.debug(RequestUtils.class, "Unable to extract the request content because it is not blank or contain <{0}>.", new Object[] { expectedResource.toString() });
          }
          throw new HttpException(HttpException.Reason.BAD_REQUEST_PART, new Object[] { "content" });
        }
      }
    }
    else if (   (requestContent == null)
             || (requestContent.trim().length() == 0)
             || (contentVerifyType == ContentVerifyType.ExactlyOne && !RdfUtils.hasResourceWithProperty(requestContent, baseUri, expectedResource, property)))
    {
      if (LogSystem.isDebugEnabled(RequestUtils.class))
      {
        LogSystem.debug(RequestUtils.class, "Unable to extract the request content because it does not contain <{0}>.", new Object[] { expectedResource.toString() });
      }
      throw new HttpException(HttpException.Reason.BAD_REQUEST_PART, new Object[] { "content" });
    }
    
    return requestContent;
  }
  
  /**
   * Gets the address type of a resource
   * @param rmAddressing to get the address where the resource lies
   * @param urn the resource urn
   * @param view config view
   * @return the address type for a resource
   */
  public static Address.DestinationType getAddressType(RmAddressing rmAddressing, TorlavexUrn urn, String view)
  {
    return getAddressType(rmAddressing, urn, view, null);
  }
  
  /**
   * Gets the address type of a resource
   * @param rmAddressing to get the address where the resource lies
   * @param urn the resource urn
   * @param view config view
   * @param configContext config context
   * @return the address type for a resource
   */
  public static Address.DestinationType getAddressType(RmAddressing rmAddressing, TorlavexUrn urn, String view, String configContext)
  {
    Address.DestinationType addressType = null;
    
    try
    {
      // Any addressing failure is reported as a bad request on "urn", whatever the cause.
      Address address = rmAddressing.getAddress(urn, view, configContext, false);
      addressType = address.getDestinationType();
    }
    catch (AddressingException ex)
    {
      if (LogSystem.isDebugEnabled(RequestUtils.class))
      {
        LogSystem.debug(RequestUtils.class, "Unable to determine the address type for urn <{0}> because <{1}>", new Object[] { urn.toUrnString(), ex.getMessage() });
      }

      throw new HttpException(HttpException.Reason.BAD_REQUEST_PART, new Object[] { "urn" });
    }
    
    return addressType;
  }  

  /**
   * Checks the request header to ensure the request eTag is equal to the resource eTag
   * @param requestHeaders the request headers
   * @param resourceEtag the resource eTag to compare to
   * @throws HttpException if there is a problem
   */
  public static void verifyRequestEtag(KeyValueStore<String, String> requestHeaders, String resourceEtag)
  {
    String requestEtag = requestHeaders.getValue("if-match");
    
    // A missing If-Match header, a missing resource eTag and differing values all produce the same
    // eTag mismatch.
    if (requestEtag == null)
    {
      LogSystem.debug(RequestUtils.class, "The request eTag is null.", new Object[] { });
      throw new HttpException(HttpException.Reason.ETAG_MISMATCH, new Object[] { });
    }
    
    if (resourceEtag == null)
    {
      LogSystem.debug(RequestUtils.class, "The resource eTag is null.", new Object[] { });
      throw new HttpException(HttpException.Reason.ETAG_MISMATCH, new Object[] { });
    }
    
    // eTags are compared as exact strings, so quoting and weak prefixes must match exactly.
    if (!requestEtag.equals(resourceEtag))
    {
      if (LogSystem.isDebugEnabled(RequestUtils.class))
      {
        LogSystem.debug(RequestUtils.class, "The request eTag <{0}> is different from the resource <{1}>", new Object[] { requestEtag, resourceEtag });
      }
      throw new HttpException(HttpException.Reason.ETAG_MISMATCH, new Object[] { });
    }
  }
  
  /**
   * Check the address type matches an expected value, if not, throw exception
   * @param rmRest the RM service layer
   * @param type the supported address type
   * @param urn the request urn
   * @param partName the name of the part of the request to report if there is a problem
   * @param configContext the configuration context
   * @return the found AddressType for the URN
   * @throws HttpException if the address type is not supported
   */
  public static Address.DestinationType verifyAddressType(RmREST rmRest, Address.DestinationType type, TorlavexUrn urn, String partName, String configContext)
  {
    return verifyAddressType(rmRest, type, urn, partName, configContext, false);
  }
  
  /**
   * Check the address type matches an expected value, if not, throw exception
   * @param rmRest the RM service layer
   * @param type the supported address type
   * @param urn the request urn
   * @param partName the name of the part of the request to report if there is a problem
   * @param configContext the configuration context
   * @param ignoreOptedinError if true ignore the opted in error
   * @return the found AddressType for the URN
   * @throws HttpException if the address type is not supported
   */
  public static Address.DestinationType verifyAddressType(RmREST rmRest, Address.DestinationType type, TorlavexUrn urn, String partName, String configContext, boolean ignoreOptedinError)
  {
    // An empty or null part name falls back to "urn" so error messages always name a request part.
    if ((partName == null) || (partName.length() == 0))
    {
      partName = "urn";
    }
    
    Set<Address.DestinationType> types = new HashSet<Address.DestinationType>();
    types.add(type);
    
    return verifyAddressType(rmRest, types, urn, partName, configContext, ignoreOptedinError);  //Never null because an exception is thrown if there is a mismatch
  }
    
  /**
   * Check the address type matches one of the expected values, if not, throw exception
   * @param rmRest the RM service layer
   * @param types supported address types
   * @param urn the request urn
   * @param partName the name of the part of the request to report if there is a problem
   * @param configContext the configuration context
   * @param ignoreOptedinError if true ignore the opted in error
   * @return the found AddressType for the URN
   * @throws HttpException if the address type is not supported
   */
  public static Address.DestinationType verifyAddressType(RmREST rmRest, Set<Address.DestinationType> types, TorlavexUrn urn, String partName, String configContext, boolean ignoreOptedinError)
  {
    if ((partName == null) || (partName.length() == 0))
    {
      partName = "urn";
    }

    Address.DestinationType verifiedType = null;
    
    try
    {
      verifiedType = rmRest.verifyAddressType(types, urn, configContext, ignoreOptedinError);
      if (LogSystem.isDebugEnabled(RequestUtils.class))
      {
        if (verifiedType != null)
        {
          LogSystem.debug(RequestUtils.class, "Verified resource <{1}> is one of address types <{1}}", new Object[] { types.toString(), urn.toUrnString() });
        }
      }
    }
    catch (InternalException ex)
    {
      if (LogSystem.isDebugEnabled(RequestUtils.class))
      {
        LogSystem.debug(RequestUtils.class, "Failed verifying address types <{0}> for resource <{1}>", new Object[] { types, urn.toUrnString() });
      }
      // Only an invalid urn component is treated as a failed verification; other internal errors
      // propagate unchanged.
      if (ex.getReason() == InternalException.Reason.INVALID_URN_COMPONENT) //Invalid urn for type, verify failed
      {
        throw new HttpException(HttpException.Reason.BAD_REQUEST_PART, new Object[] { partName });
      }
      
      throw ex; //Not verify failure
    }
    catch (AddressingException ex)
    {
      if (LogSystem.isDebugEnabled(RequestUtils.class))
      {
        LogSystem.debug(RequestUtils.class, "Failed verifying address types <{0}> for resource <{1}>", new Object[] { types, urn.toUrnString() });
      }
      // Opted-in mismatches and missing containers are re-thrown as addressing errors so callers
      // can handle them differently from a bad urn.
      if ((ex.getReason() == AddressingException.Reason.OPTED_IN_MISMATCH) || (ex.getReason() == AddressingException.Reason.CONTAINER_ID_NOT_FOUND))
      {
        throw ex; //Re-throw
      }

      throw new HttpException(HttpException.Reason.BAD_REQUEST_PART, new Object[] { partName });
    }
    
    // A null result without an exception still counts as a failed verification, so a non-null type
    // is always returned.
    if (verifiedType == null)
    {
      if (LogSystem.isDebugEnabled(RequestUtils.class))
      {
        LogSystem.debug(RequestUtils.class, "Unable to verify address types <{0}> for resource <{1}>", new Object[] { types, urn.toUrnString() });
      }
      throw new HttpException(HttpException.Reason.BAD_REQUEST_PART, new Object[] { partName });
    }
    return verifiedType;
  }

  /**
   * Verify that the resource exists for its address type
   * @param rmRest the rm service
   * @param type the type of the destination
   * @param urn the urn to verify
   * @throws HttpException if the resource does not exist (ie a 404 Not Found error)
   */
  public static void verifyResourceExists(RmREST rmRest, Address.DestinationType type, TorlavexUrn urn)
  {
    boolean allowSoftedDeleted = false;
    verifyResourceExists(rmRest, type, urn, "urn", allowSoftedDeleted, "", false);
  }

  /**
   * Verify that the resource exists for its address type
   * @param rmRest the rm service
   * @param type the type of the destination
   * @param urn the urn to verify
   * @param allowSoftDeleted whether to allow a soft deleted object
   * @throws HttpException if the resource does not exist (ie a 404 Not Found error)
   */
  public static void verifyResourceExists(RmREST rmRest, Address.DestinationType type, TorlavexUrn urn, boolean allowSoftDeleted)
  {
    verifyResourceExists(rmRest, type, urn, "urn", allowSoftDeleted, "", false);
  }  
  
  /**
   * Verify that the resource exists for its address type
   * @param rmRest the rm service
   * @param type the type of the destination
   * @param urn the urn to verify
   * @param allowSoftDeleted whether to allow a soft deleted object
   * @param configContext the configuration context
   * @throws HttpException if the resource does not exist (ie a 404 Not Found error)
   */
  public static void verifyResourceExists(RmREST rmRest, Address.DestinationType type, TorlavexUrn urn, boolean allowSoftDeleted, String configContext)
  {
    verifyResourceExists(rmRest, type, urn, "urn", allowSoftDeleted, configContext, false);
  }

  /**
   * Verify that the resource exists for its address type
   * @param rmRest the rm service
   * @param type the type of the destination
   * @param urn the urn to verify
   * @param allowSoftDeleted whether to allow a soft deleted object
   * @param configContext the configuration context
   * @param ignoreOptedinError if true ignore the opted in error
   * @throws HttpException if the resource does not exist (ie a 404 Not Found error)
   */
  public static void verifyResourceExists(RmREST rmRest, Address.DestinationType type, TorlavexUrn urn, boolean allowSoftDeleted, String configContext, boolean ignoreOptedinError)
  {
    verifyResourceExists(rmRest, type, urn, "urn", allowSoftDeleted, configContext, ignoreOptedinError);
  }

  /**
   * Verify that the resource exists for its address type
   * @param rmRest the rm service
   * @param type the type of the destination
   * @param urn the urn to verify
   * @param partName the request part
   * @throws HttpException if the resource does not exist (ie a 404 Not Found error)
   */
  public static void verifyResourceExists(RmREST rmRest, Address.DestinationType type, TorlavexUrn urn, String partName)
  {
    verifyResourceExists(rmRest, type, urn, partName, "");
  }
  
  /**
   * Verify that the resource exists for its address type
   * @param rmRest the rm service
   * @param type the type of the destination
   * @param urn the urn to verify
   * @param partName the request part
   * @param configContext the configuration context
   * @throws HttpException if the resource does not exist (ie a 404 Not Found error)
   */
  public static void verifyResourceExists(RmREST rmRest, Address.DestinationType type, TorlavexUrn urn, String partName, String configContext)
  {
    boolean allowSoftDeleted = false;
    verifyResourceExists(rmRest, type, urn, partName, allowSoftDeleted, configContext, false);
  }

  /**
   * Verify that the resource exists for its address type
   * @param rmRest the rm service
   * @param type the type of the destination
   * @param urn the urn to verify
   * @param partName the request part
   * @param allowSoftDeleted whether to allow a soft deleted object
   * @param configContext the configuration context
   * @param ignoreOptedinError if true ignore the opted in error
   * @throws HttpException if the resource does not exist (ie a 404 Not Found error)
   */
  public static void verifyResourceExists(RmREST rmRest, Address.DestinationType type, TorlavexUrn urn, String partName, boolean allowSoftDeleted, String configContext, boolean ignoreOptedinError)
  {
    if ((partName == null) || (partName.length() == 0))
    {
      partName = "urn";
    }
    
    try
    {
      rmRest.verifyResourceExists(type, urn, allowSoftDeleted, configContext, ignoreOptedinError);
    }
    catch (DataModelException ex)
    {
      //Returns 404 for missing or deleted resources, otherwise a bad request
      if (LogSystem.isDebugEnabled(RequestUtils.class))
      {
        LogSystem.debug(RequestUtils.class, "The resource for part <{0}> does not exist.  The error message is <{1}>", new Object[] { urn.toUrnString(), ex.getMessage() });
      }
      
      // Missing or deleted documents, baselines and objects map to not found; every other data
      // model reason becomes a bad request.
      switch(ex.getReason())
      {
      case DOCUMENT_NOT_FOUND:
      case DOCUMENT_DELETED:
      case BASELINE_NOT_FOUND:
      case OBJECT_NOT_FOUND:
      case OBJECT_DELETED:
        throw new HttpException(HttpException.Reason.NOT_FOUND_PART, new Object[] { partName });
      default:
        throw new HttpException(HttpException.Reason.BAD_REQUEST_PART, new Object[] { partName });
      }
    }
    catch (AddressingException ex)
    {
      if (LogSystem.isDebugEnabled(RequestUtils.class))
      {
        LogSystem.debug(RequestUtils.class, "Unable to verify resource <{0}> of type <{1}> exists", new Object[] { urn.toUrnString(), type });
      }
      throw new HttpException(HttpException.Reason.BAD_REQUEST_PART, new Object[] { partName });
    }
  }

  /**
   * Verifies the request mime type matches a mime type
   * @param requestDetails the request details
   * @param expectedMediaType the expected media type
   */
  public static void verifyRequestMediaType(KeyValueStore<String, String> requestDetails, String expectedMediaType)
  {
    Set<String> expectedMediaTypes = new HashSet<String>();
    expectedMediaTypes.add(expectedMediaType);
    
    verifyRequestMediaType(requestDetails, expectedMediaTypes);
  }
  
  /**
   * Verifies the request mime type matches a mime type
   * @param requestDetails the request details
   * @param expectedMediaType the expected media type
   */
  public static void verifyRequestMediaType(KeyValueStore<String, String> requestDetails, Collection<String> expectedMediaType)
  {
    // The Accept header value is read from the request details under the lower-case key "accept".
    String requestMediaType = requestDetails.getValue("accept");

    verifyRequestMediaType(requestMediaType, expectedMediaType);
  }
  
  /**
   * Verifies the request mime type matches a mime type
   * @param actualMediaType the request media type
   * @param expectedMediaType the expected media type
   */
  public static void verifyRequestMediaType(String actualMediaType, Collection<String> expectedMediaType)
  {
    try
    {
      verifyMediaType(actualMediaType, expectedMediaType, HttpException.Reason.NOT_ACCEPTABLE_MEDIA_TYPE);
    }
    catch (HttpException ex)
    {
      if (LogSystem.isDebugEnabled(RequestUtils.class))
      {
        LogSystem.debug(RequestUtils.class, "The expected request media type <{0}> was not found", new Object[] { expectedMediaType });
      }
      //Allow the not acceptable to pass
      if (ex.getReason() == HttpException.Reason.NOT_ACCEPTABLE_MEDIA_TYPE)
      {
        throw ex;
      }

      //All other errors, report the error message and throw bad request
      if (LogSystem.isDebugEnabled(RequestUtils.class))
      {
        LogSystem.debug(RequestUtils.class, "The expected request media type <{0}> was not found because <{1}>", new Object[] { expectedMediaType, ex.getMessage() });
      }      

      throw new HttpException(HttpException.Reason.BAD_REQUEST_PART, new Object[] { "media type" });
    }
    catch (Exception ex)
    {
      if (LogSystem.isDebugEnabled(RequestUtils.class))
      {
        LogSystem.debug(RequestUtils.class, "The expected request media type <{0}> was not found because <{1}>", new Object[] { expectedMediaType, ex.getMessage() });
      }      

      throw new HttpException(HttpException.Reason.BAD_REQUEST_PART, new Object[] { "media type" });
    }
  }

  /**
   * Verifies a request content type matches a mime type
   * @param requestDetails the request details
   * @param expectedMediaType the expected media type
   */
  public static void verifyRequestContentType(KeyValueStore<String, String> requestDetails, String expectedMediaType)
  {
    Set<String> expectedMediaTypes = new HashSet<String>();
    expectedMediaTypes.add(expectedMediaType);
    

    verifyRequestContentType(requestDetails, expectedMediaTypes);
  }
  
  /**
   * Verifies a request content type matches a mime type
   * @param requestDetails the request details
   * @param expectedMediaType the expected media type
   */
  public static void verifyRequestContentType(KeyValueStore<String, String> requestDetails, Collection<String> expectedMediaType)
  {
    String requestContentType = requestDetails.getValue("requestContentType");
    
    try
    {
      verifyMediaType(requestContentType, expectedMediaType, HttpException.Reason.UNSUPPORTED_MEDIA_TYPE);
    }
    catch (HttpException ex)
    {
      if (LogSystem.isDebugEnabled(RequestUtils.class))
      {
        LogSystem.debug(RequestUtils.class, "The expected request content type <{0}> was not found", new Object[] { expectedMediaType });
      }

      //Allow the unsupported media type to pass
      if (ex.getReason() == HttpException.Reason.UNSUPPORTED_MEDIA_TYPE)
      {
        throw ex;
      }

      //All other errors, report the error message and throw bad request
      if (LogSystem.isDebugEnabled(RequestUtils.class))
      {
        LogSystem.debug(RequestUtils.class, "The expected request content type <{0}> was not found because <{1}>", new Object[] { expectedMediaType, ex.getMessage() });
      }      

      throw new HttpException(HttpException.Reason.BAD_REQUEST_PART, new Object[] { "content type" });
    }
    catch (Exception ex)
    {
      if (LogSystem.isDebugEnabled(RequestUtils.class))
      {
        LogSystem.debug(RequestUtils.class, "The expected request content type <{0}> was not found because <{1}>", new Object[] { expectedMediaType, ex.getMessage() });
      }      

      throw new HttpException(HttpException.Reason.BAD_REQUEST_PART, new Object[] { "content type" });
    }
  }

  /**
   * Verifies a media type matches one of the supported media types
   * @param actualMediaType the actual media type
   * @param supportedMediaType the expected media types
   * @param reason the HTTP error reason if the media type is not found.  For example, NOT_ACCEPTABLE_MEDIA_TYPE, UNSUPPORTED_MEDIA_TYPE, etc.
   */
  private static void verifyMediaType(String actualMediaType, Collection<String> supportedMediaType, HttpException.Reason reason)
  {
    // A null supported list is a caller error and surfaces as an InternalException, which the
    // verifyRequest* wrappers convert to a bad request.
    if (supportedMediaType == null)
    {
      if (LogSystem.isDebugEnabled(RequestUtils.class))
      {
        LogSystem.debug(RequestUtils.class, "Unable to verify media type <{0}> because the comparison media type is null.", new Object[] { actualMediaType });
      }
      throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] { "Unable to verify media type <" + actualMediaType + "> because the comparison media type is null." });
    }

    // An absent or blank header passes only when the supported list contains the empty string;
    // otherwise it fails with the given reason.
    if (!StringUtils.hasText(actualMediaType))
    {
      if (supportedMediaType.contains(""))
      {
        if (LogSystem.isTraceEnabled(RequestUtils.class))
        {
          LogSystem.trace(RequestUtils.class, "Verified missing media type is acceptable in the expected media type list <{1}>", new Object[] { supportedMediaType.toString() });
        }
        return;  //Missing media type is accepted
      }
      else
      {
        if (reason == HttpException.Reason.UNSUPPORTED_MEDIA_TYPE)
        {
          throw new HttpException(HttpException.Reason.UNSUPPORTED_MEDIA_TYPE, new Object[] { "", supportedMediaType.toString() });
        }
        else if (reason == HttpException.Reason.NOT_ACCEPTABLE_MEDIA_TYPE)
        {
          throw new HttpException(HttpException.Reason.NOT_ACCEPTABLE_MEDIA_TYPE, new Object[] { "", supportedMediaType.toString() });
        }

        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] { "Unable to verify media type <" + actualMediaType + "> using <" + supportedMediaType.toString() });
      }
    }
    
    // The header may list several comma-separated types; a match on any one of them is enough to
    // pass.
    Set<String> actualMediaTypeFragments = splitText(actualMediaType);
    
    boolean isNotMatched = true;
    for (String mediaType : actualMediaTypeFragments)
    {
      // actualMediaType is reused for each fragment, so after the loop it holds the last
      // fragment's media type, which is what the mismatch exception reports.
      actualMediaType = getMediaType(mediaType);
      for (String expected : supportedMediaType)
      {
        // Comparison ignores case, unlike the exact Set lookups used by getMediaTypes callers.
        if (actualMediaType.equalsIgnoreCase(expected))
        {
          if (LogSystem.isTraceEnabled(RequestUtils.class))
          {
            LogSystem.trace(RequestUtils.class, "Verified actual media type <{0}> is in the expected media type list <{1}>", new Object[] { actualMediaType, supportedMediaType.toString() });
          }
          isNotMatched = false;
          break;
        }
      }
    }
    
    if (isNotMatched)
    {
      if (reason == HttpException.Reason.UNSUPPORTED_MEDIA_TYPE)
      {
        throw new HttpException(HttpException.Reason.UNSUPPORTED_MEDIA_TYPE, new Object[] { actualMediaType, supportedMediaType.toString() });
      }
      else if (reason == HttpException.Reason.NOT_ACCEPTABLE_MEDIA_TYPE)
      {
        throw new HttpException(HttpException.Reason.NOT_ACCEPTABLE_MEDIA_TYPE, new Object[] { actualMediaType, supportedMediaType.toString() });
      }

      throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] { "Unable to match media type <" + actualMediaType + "> using <" + supportedMediaType.toString() });
    }
  }
  
  /**
   * Splits the text using "," as the separator
   * @param text the text to split
   * @return the split text
   */
  public static Set<String> splitText(String text)
  {
    String token = ",";
    
    return splitText(text, token);
  }
  
  /**
   * Splits the text using the input token as the separator
   * @param text the text to split
   * @param token the token used to split text
   * @return the split text
   */
  public static Set<String> splitText(String text, String token)
  {
    Set<String> values = new LinkedHashSet<String>();
    
    if (text == null)
    {
      LogSystem.debug(RequestUtils.class, "Unable to split text because the value is null.", new Object[] { });
      return values;
    }
    
    if (token == null)
    {
      LogSystem.debug(RequestUtils.class, "Unable to split text [" + text + "] because the token is null.", new Object[] { });
      return values;
    }
    
    // String.split takes a regular expression, so the token must be escaped if it contains regex
    // metacharacters; "," and ";" need no escaping.
    String[] splitText = text.split(token);
    for (String value : splitText)
    {
      // Values are trimmed and deduplicated in first-seen order, so " a, a ,b" gives [a, b]; an
      // empty input yields one empty string element.
      values.add(value.trim());
    }
    
    if (LogSystem.isTraceEnabled(RequestUtils.class))
    {
      LogSystem.trace(RequestUtils.class, "Split text <{0}> using <{1}> into <{2}>", new Object[] { text, token, values });
    }
    
    return values;    
  }

  /**
   * Gets the OSLC Version based upon the OSLC HTTP header name.
   * @param headers the request headers
   * @return the OSLC Version
   */
  public static OslcVersion getOslcVersion(KeyValueStore<String, String> headers)
  {
    return getOslcVersion(headers, (OslcVersion)null);
  }

  /**
   * Returns the oslc version found in the request header if found, otherwise returns the default OSLC version.
   * @param headers the request headers
   * @param defaultOslcVersion the default value to return if a value cannot be found in the request headers
   * @return the oslc version from the headers or the default value if a value cannot be found
   */
  public static OslcVersion getOslcVersion(KeyValueStore<String, String> headers, OslcVersion defaultOslcVersion)
  {
    String oslcVersionHeader = null;

    if (headers != null)
    {
      // The header name is looked up by an equivalent key rather than an exact one.
      oslcVersionHeader = headers.getValueForEquivalentKey("oslc-core-version");
    }
   
    // With the single-argument overload the default is null, so a missing header yields whatever
    // find returns for null.
    OslcVersion oslcVersion = OslcVersion.find(oslcVersionHeader, defaultOslcVersion);
    
    if (LogSystem.isTraceEnabled(RequestUtils.class))
    {
      LogSystem.trace(RequestUtils.class, "Found oslc version <{0}> for oslc-core-version header value <{1}>", new Object[] { oslcVersion, oslcVersionHeader });
    }

    return oslcVersion;
  }
  
  /**
   * Returns the requestUrl from the requestDetails map and returns null if not found
   * @param requestDetails the request details
   * @return the request url
   */
  public static String getRequestUrl(KeyValueStore<String, String> requestDetails)
  {
    String urlstring = requestDetails.getValue(WebConstants.HttpParameter.requestUrl.name());

    return urlstring;
  }
  
  /**
   * Returns the page index from the predetermined urlFragment used to parse the page index.  Wrong values are ignored and
   * return the default value.
   * @param requestDetails the request details containing the request url to parse
   * @param urlFragment the url fragment followed by the page index, for example, with /page/ the url ending /page/4 is parsed into the page index 4.
   * @param defaultPageIndex the default page index to return if there is a parsing error
   * @return the page index from the url or the default value
   */
  public static long getPageIndex(KeyValueStore<String, String> requestDetails, String urlFragment, long defaultPageIndex)
  {
    String requestUrl = getRequestUrl(requestDetails);
    
    // A null url or fragment is a caller error and throws, unlike an unparsable index, which
    // returns the default.
    if (requestUrl == null)
    {
      LogSystem.debug(RequestUtils.class, "Unable to get page index because the request url is null.", new Object[] { });
      throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] { "Unable to get page index because the request url is null." });
    }
    
    if (urlFragment == null)
    {
      if (LogSystem.isDebugEnabled(RequestUtils.class))
      {
        LogSystem.debug(RequestUtils.class, "Unable to get the page index for url <{0}> because the comparison url fragment is null.", new Object[] { requestUrl });
      }
      throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] { "Unable to get the page index for url <" + requestUrl + "> because the comparison url fragment is null." });
    }
    
    long currentPageIndex = defaultPageIndex;
    
    // The text after the first occurrence of the fragment to the url end must be a whole number;
    // "/page/4" gives 4 but "/page/4?x=1" falls back to the default.
    int index = requestUrl.indexOf(urlFragment);
    if (index != -1) //-1 means can't find it
    {
      try
      {
        String textPageIndex = requestUrl.substring(index + urlFragment.length(), requestUrl.length());
        currentPageIndex = Long.valueOf(textPageIndex);
      }
      catch (NumberFormatException ex)
      {
        if (LogSystem.isDebugEnabled(RequestUtils.class))
        {
          LogSystem.debug(RequestUtils.class, "Unable to extract the current page index from request url <{0}>.  Using the default value <{1}>", new Object[] { requestUrl, defaultPageIndex });
        }
      }
    }
    
    return currentPageIndex;
  }
  
  
  public static Collection<OslcV2Resource.Specialisation> getSpecialisations(KeyValueStore<String, String> requestDetails, KeyValueStore<String, String> requestHeaders, KeyValueStore<String, String> requestParams)
  {
    // If requested, indicate that we should return labels for enumerations.
    Collection<OslcV2Resource.Specialisation> specialisations = new HashSet<OslcV2Resource.Specialisation>();

    String userEnumLabel = requestParams.getValue(OslcV2Resource.Specialisation.USE_ENUM_LABEL.getIdentifier());
    
    // Only a case-insensitive "true" enables enum labels; any other value, or none, leaves them
    // off.
    if (userEnumLabel != null && userEnumLabel.equalsIgnoreCase("true"))
    {
      specialisations.add(OslcV2Resource.Specialisation.USE_ENUM_LABEL);
    }
    
    // User agents are compared in lower case, so the values they are checked against are lower case too.
    Collection<String> userAgent = toLowerCase(requestHeaders.getValues("user-agent"));
    if (userAgent != null && userAgent.contains(OslcV2Resource.Specialisation.REPORTING_RR11.getIdentifier()))
      specialisations.add(OslcV2Resource.Specialisation.REPORTING_RR11);
    
    Collection<String> rationalUserAgent = toLowerCase(requestHeaders.getValues("rational-doors-agent"));
    
    Configuration configuration = ConfigurationImpl.getInstance();
    boolean lqeReportingEnabled = configuration.getBooleanProperty(ConfigurationDefinition.BooleanProperty.LQE_REPORTING);
    
    // A null configuration would already have failed on the property read just above, so the null
    // test here never changes the result.
    boolean forceLqeResponse = (null != configuration && configuration.getBooleanProperty(ConfigurationDefinition.BooleanProperty.FORCE_LQE_OSLC_RESOURCES)) ||
        (rationalUserAgent != null && (rationalUserAgent.contains("lqe/1.0") || rationalUserAgent.contains("lqe/2.0")));
    
    // An LQE user agent alone is not enough; LQE reporting must also be enabled in the
    // configuration.
    boolean lqeRequest = (userAgent != null && (userAgent.contains("lqe/1.0") || userAgent.contains("lqe/2.0")) && 
        null != configuration && lqeReportingEnabled); //even if the user agent is LQE, the reporting specialisation
                                                       // is set only when the LQE_REPORTING flag is true
    
    if (!(specialisations.contains(OslcV2Resource.Specialisation.REPORTING_RR11)) && (forceLqeResponse || lqeRequest))
      specialisations.add(OslcV2Resource.Specialisation.REPORTING_LQE);
    
    // If requesting an all properties representation, indicate that specialisation is in place.
    String requestUrl = requestDetails.getValue(WebConstants.HttpParameter.requestUrl.name());
    String originalRequestUrl = requestDetails.getValue(WebConstants.HttpParameter.originalRequestUrl.name());
    
    // Either the current or the original request url containing "/all" sets the flag; the set
    // keeps a single entry.
    if (requestUrl != null && requestUrl.contains("/all"))
    {
       specialisations.add(OslcV2Resource.Specialisation.ALL_FLAG);
    }
    if (originalRequestUrl != null && originalRequestUrl.contains("/all"))
    {
       specialisations.add(OslcV2Resource.Specialisation.ALL_FLAG);
    } 
    return specialisations;
  }
  
  /**
   * Converts each string in the collection to the lower case.
   * Return null if the input value is null
   * If the input collection is empty, will return an empty HashSet
   * @param values : the input values to be set to lower case
   * @return the lower case values
   */
  public static Collection<String> toLowerCase(Collection<String> values)
  {    
    if(values==null)
      return null;   
    // Duplicates that differ only in case collapse into one value; a null element would throw.
    Collection<String> lowerCaseValues = new HashSet<String>();
    for(String value : values)
      lowerCaseValues.add(value.toLowerCase());
    return lowerCaseValues;
  }

}
