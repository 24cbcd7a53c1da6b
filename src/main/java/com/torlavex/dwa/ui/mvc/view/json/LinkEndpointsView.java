/*
 * Turns an object's internal and external links into a JSON tree for the client. The top-level
 * object holds a flag for disabling OSLC links, a label entry and an items array. Internal links
 * are sorted and grouped under document nodes. External links follow as type groups, then provider
 * groups, then single links. Every write method shares one JSONWriter, and several of them leave
 * structures open or expect the caller to have opened them, so opens and closes must stay balanced
 * across methods. The allowLinkOps flag is passed down to each link entry and decides whether the
 * link's own permissions are written.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.ui.DWAGlobalisationKey;
import com.torlavex.dwa.web.mvc.util.PlainTextToXmlConverter;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.json.JSONException;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.impl.ExternalLinkProviderGroup;
import com.torlavex.festival.rmservices.impl.ExternalLinkTypeGroup;
import com.torlavex.festival.rmservices.impl.OperationPermissionsManager;
import com.torlavex.festival.rmservices.impl.vo.view.ExternalLinkProviderGroupComparator;
import com.torlavex.festival.rmservices.impl.vo.view.ExternalLinkTypeGroupComparator;
import com.torlavex.festival.rmservices.impl.vo.view.LinkContentComparator;
import com.torlavex.festival.rmservices.vo.core.ExternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.InternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.LinkContent;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class LinkEndpointsView 
    extends DWAJSONView 
    implements WebConstants.LinkEndpointsViewDefinition
{
    public LinkEndpointsView 
        ( 
            MessageSource messageSource,
            JSONWriter.Mode viewMode 
        )
    {
        super ( messageSource, viewMode );
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void renderMergedOutputModel 
    ( 
        JSONWriter jsonWriter, 
        Map model, 
        HttpServletRequest request, 
        HttpServletResponse response 
    )
        throws Exception 
    {
        // Each value is cast straight from the model, so the controller must store these keys with
        // these types or a ClassCastException is raised here.
        final List<InternalLinkContent> viewPartLinks = (List<InternalLinkContent>) model.get ( "INTERNAL_LINKS" );
        final Locale locale = (Locale) model.get ( "LOCALE" );
        final List<ExternalLinkTypeGroup> externalLinks = (List<ExternalLinkTypeGroup>) model.get ( "EXTERNAL_LINKS" );
        final Guid moduleGuid = (Guid) model.get ( "MODULE_GUID" );
        final Guid objectGuid = (Guid) model.get ( "OBJECT_GUID" );
        // A null list and an empty list are treated the same, as having no links of that kind.
        final boolean hasInternalLinks = ( null == viewPartLinks || viewPartLinks.isEmpty() ) ? false : true;
        final boolean hasExternalLinks = ( null == externalLinks || externalLinks.isEmpty() ) ? false : true;
        // Both Boolean entries are unboxed, so a missing ALLOW_LINK_OPS or disableOslcLinks entry
        // throws a NullPointerException before anything is written.
        final boolean allowLinkOps = (Boolean) model.get ( "ALLOW_LINK_OPS" );
        // The comparators use the request locale, so sort order can differ between locales; they
        // are built once and passed down to every sorting level.
        final LinkContentComparator linkCompare = new LinkContentComparator ( locale );
        final ExternalLinkTypeGroupComparator externalLinkTypeGroupComparator = new ExternalLinkTypeGroupComparator ( locale );
        final ExternalLinkProviderGroupComparator externalLinkProviderGroupComparator = new ExternalLinkProviderGroupComparator ( locale );
                
        final boolean disableOslcLinks = (Boolean) model.get( "disableOslcLinks");
        		
        jsonWriter.object();

        // Handle no links
        if ( !hasExternalLinks & !hasInternalLinks )
        {
        	// When there are no links of either kind, the response carries only the flag, with no
        	// label or items entries.
        	jsonWriter.keyValue ( DwaProtocolVocabulary.DISABLE_OSLC_LINKS, disableOslcLinks );
            jsonWriter.endObject();
            return;
        }
        
        jsonWriter.keyValue ( DwaProtocolVocabulary.DISABLE_OSLC_LINKS, disableOslcLinks );

        
        // The label is written only when at least one link exists, just before the items array.
        jsonWriter.key(DwaProtocolVocabulary.LABEL);
        jsonWriter.value("name");
        

        //////////////////////////////////////
        // Build the links tree             //
        //////////////////////////////////////
        jsonWriter.key(DwaProtocolVocabulary.ITEMS);
        // The items array holds the internal document nodes first, then one node per external type
        // group, and is closed just before the top-level object.
        jsonWriter.array();

        if (hasInternalLinks) 
        {
            // Sort the links
            Collections.sort ( viewPartLinks, linkCompare );

            // Holds the document of the previous link; null means no document node has been opened
            // yet. For sorted links A1, A2, B1, node A opens at A1, A2 joins it, and at B1 node
            // A's children array and object are closed before node B opens.
            Guid currentDocumentGuid = null;
            for ( InternalLinkContent linkContent : viewPartLinks ) 
            {
                if ( null == currentDocumentGuid )
                {
                    writeLinkedDocumentDetails(jsonWriter, linkContent);
                }

                // Grouping works only on neighbouring links, so the sort must place links to the
                // same document, or to its versions, next to each other; otherwise a document
                // would show up as several nodes.
                if ( null != currentDocumentGuid && !currentDocumentGuid.isVersionOf ( linkContent.getDocumentGuid() ) )
                {
                    jsonWriter.endArray();
                    jsonWriter.endObject();
                    writeLinkedDocumentDetails(jsonWriter, linkContent);
                }

                // Write the entry for this link
                writeSingularInternalLink(jsonWriter, linkContent, allowLinkOps);          

                // Updated after the entry is written so the next link is compared with this one's
                // document.
                currentDocumentGuid = linkContent.getDocumentGuid();
            }
            // Closes the children array and object of the last document node, which
            // writeLinkedDocumentDetails left open. The list is non-empty here, so such a node is
            // always open.
            jsonWriter.endArray();
            jsonWriter.endObject();
        }
        
        // Process external links here ...
        if ( hasExternalLinks )
        {
        	// Adds its type-group nodes to the same items array, after any document nodes.
        	writeExternalLinkTypeGroupDetails(jsonWriter, moduleGuid, objectGuid, externalLinks, allowLinkOps, externalLinkTypeGroupComparator, externalLinkProviderGroupComparator, linkCompare);
        }
        
        //////////////////////////////////////
        // End of links tree                //
        ////////////////////////////////////////////////////////////////
        jsonWriter.endArray();
        
        jsonWriter.endObject();
    }
    
    /**
     * Opens a document node and leaves it open, ending inside its children array; the caller must
     * write the link entries and then close both the array and the object. A visible document in a
     * baseline shows as "Name [Baseline]". A document that is not visible shows a localised
     * read-locked message instead of its name.
     */
    protected void writeLinkedDocumentDetails(JSONWriter jsonWriter, InternalLinkContent linkContent) 
        throws JSONException 
    {
        jsonWriter.object();
        jsonWriter.key(DwaProtocolVocabulary.NAME);
        if ( linkContent.isDocumentVisible() )
        {
            if( linkContent.getBaselineName() == null ){
                jsonWriter.value ( linkContent.getDocumentName() );
            } else {
                jsonWriter.value(String.format("%1$s [%2$s]", linkContent.getDocumentName(), linkContent.getBaselineName()));
            }
        }
        else
        {
            jsonWriter.value ( getMessageSource().getMessage ( DWAGlobalisationKey.READ_LOCKED_DOCUMENT ) );
        }
        
        jsonWriter.key(DwaProtocolVocabulary.TYPE);
        jsonWriter.value ( "document" );
        
        jsonWriter.key(DwaProtocolVocabulary.GUID);
        // The node's GUID is the linked document's object id, the same value the caller compares
        // when grouping.
        jsonWriter.value ( linkContent.getDocumentGuid().getObjectId() );
        
        jsonWriter.key(DwaProtocolVocabulary.CHILDREN);
        jsonWriter.array();
    }

    /**
     * Sorts the caller's list in place and writes one complete object per type group. Each group's
     * GUID is the module's object id, not an id of the group.
     */
    protected void writeExternalLinkTypeGroupDetails(JSONWriter jsonWriter, Guid moduleGuid, Guid objectGuid, List<ExternalLinkTypeGroup> externalLinksGroups, boolean allowLinkOps, ExternalLinkTypeGroupComparator externalLinkTypeGroupComparator, ExternalLinkProviderGroupComparator externalLinkProviderGroupComparator, LinkContentComparator linkCompare) 
        throws JSONException 
    {
        String type = null;
        Collections.sort(externalLinksGroups, externalLinkTypeGroupComparator);
        for (ExternalLinkTypeGroup elGroup : externalLinksGroups) 
        {             	
            jsonWriter.object();
            jsonWriter.key(DwaProtocolVocabulary.NAME);
            jsonWriter.value ( elGroup.getName() );
            
            jsonWriter.key(DwaProtocolVocabulary.TYPE);
            type = elGroup.getType();
            
            // An empty type falls back to the localised message for the external-links key. A null
            // type would throw here.
            if ( type.equalsIgnoreCase("") )
            	type = getMessageSource().getMessage("LinkNavigator.js.external");
            
            jsonWriter.value( type );
            
            jsonWriter.key(DwaProtocolVocabulary.GUID);
            jsonWriter.value ( moduleGuid.getObjectId() );
            
            jsonWriter.key(DwaProtocolVocabulary.CHILDREN);
            // The children key is written here, but its array value is opened and closed by
            // writeExternalLinkDetails, so the key and the call must stay together.
            writeExternalLinkDetails(jsonWriter, objectGuid, elGroup, allowLinkOps, externalLinkProviderGroupComparator, linkCompare);
            jsonWriter.endObject();
            
            type = null;
        }
        
    }

    /**
     * Writes a complete array. The type group is itself sorted in place as a list of provider
     * groups, and each provider group becomes an object holding its name and its links.
     */
    protected void writeExternalLinkDetails(JSONWriter jsonWriter, Guid objectGuid, ExternalLinkTypeGroup externalLinks, boolean allowLinkOps, ExternalLinkProviderGroupComparator externalLinkProviderGroupComparator, LinkContentComparator linkCompare) 
        throws JSONException 
    {
    	jsonWriter.array();
    	Collections.sort(externalLinks, externalLinkProviderGroupComparator);
        for (ExternalLinkProviderGroup elpGroup : externalLinks) 
        {
            jsonWriter.object();
            jsonWriter.key(DwaProtocolVocabulary.NAME);
            jsonWriter.value ( elpGroup.getName() );
            
            jsonWriter.key(DwaProtocolVocabulary.CHILDREN);
            writeExternalLinkProviderGroup(jsonWriter, objectGuid, elpGroup, allowLinkOps, linkCompare);
            jsonWriter.endObject();
        }
        
        jsonWriter.endArray();
        
    }

    /**
     * Writes a complete array of the provider group's links, sorted in place with the same
     * comparator used for internal links. An empty group gives an empty array.
     */
    protected void writeExternalLinkProviderGroup(JSONWriter jsonWriter, Guid objectGuid, ExternalLinkProviderGroup externalLinks, boolean allowLinkOps, LinkContentComparator linkCompare) 
        throws JSONException 
    {
        jsonWriter.array();
        Collections.sort ( externalLinks, linkCompare );
    	for (ExternalLinkContent linkContent : externalLinks ) 
        {
            // Write the entry for this link
            writeSingularExternalLink(jsonWriter, objectGuid, linkContent, allowLinkOps);
        }
    	
    	jsonWriter.endArray();
    }
    
    /**
     * Writes one closed internal-link object. Its name is the absolute number, and echo is written
     * as the TRUE or FALSE parameter string rather than a boolean.
     */
    protected void writeSingularInternalLink ( JSONWriter jsonWriter, InternalLinkContent linkContent, boolean allowLinkOps ) throws JSONException
    {
        jsonWriter.object();
        jsonWriter.key(DwaProtocolVocabulary.NAME);
        jsonWriter.value ( linkContent.getAbsoluteNumber()  );
        
        jsonWriter.key(DwaProtocolVocabulary.DIRECTION);
        jsonWriter.value ( linkContent.getDirection() );
        
        jsonWriter.key(DwaProtocolVocabulary.ECHO);
        jsonWriter.value ( linkContent.isEcho() ? WebConstants.HttpParameterValue.TRUE.toString() : WebConstants.HttpParameterValue.FALSE.toString() );
        
        jsonWriter.key(DwaProtocolVocabulary.TYPE);
        jsonWriter.value ( LinkContent.Type.INTERNAL );
        
        jsonWriter.key(DwaProtocolVocabulary.GUID);
        jsonWriter.value ( linkContent.getLinkGuid().getObjectId() );
        
        jsonWriter.key(DwaProtocolVocabulary.ENDPOINT_GUID);
        jsonWriter.value ( linkContent.getLinkEndPointGuid().getObjectId() );
        
        jsonWriter.key("linkRenderingUrl");
        jsonWriter.value ( linkContent.getLinkEndPointLinkRenderingUrl() );
        
        jsonWriter.key(DwaProtocolVocabulary.PERMISSIONS);
        // When link operations are not allowed, every entry gets the no-operations permissions,
        // whatever the link itself permits.
        if ( allowLinkOps )
        {
            jsonWriter.value ( linkContent.getOperationPermissions().getCompactRepresentation() );
        }
        else
        {
            jsonWriter.value ( OperationPermissionsManager.NO_LINK_OPERATIONS.getCompactRepresentation() );
        }
        
        jsonWriter.endObject();
    }
    
    /**
     * Writes one closed external-link object. The description and the path go through
     * PlainTextToXmlConverter, and the converted path is written under the GUID key. OBJECT_GUID
     * holds the owning object's id, the same for every entry, and echo is always FALSE.
     */
    protected void writeSingularExternalLink(JSONWriter jsonWriter, Guid object, ExternalLinkContent linkContent, boolean allowLinkOps) 
    	throws JSONException 
    {
    	jsonWriter.object();
        jsonWriter.key(DwaProtocolVocabulary.EXTERNAL_LINK_ID);
        jsonWriter.value ( linkContent.getExternalId() );
        
        jsonWriter.key(DwaProtocolVocabulary.NAME);
        jsonWriter.value ( PlainTextToXmlConverter.transform( linkContent.getDescription() ) );

        jsonWriter.key(DwaProtocolVocabulary.DIRECTION);
        jsonWriter.value ( linkContent.getDirection() );
        
        jsonWriter.key(DwaProtocolVocabulary.OBJECT_GUID); 
        jsonWriter.value ( object.getObjectId() );
        
        jsonWriter.key(DwaProtocolVocabulary.TYPE);
        jsonWriter.value ( ExternalLinkContent.TYPE );
        
        jsonWriter.key(DwaProtocolVocabulary.ECHO);
        jsonWriter.value ( WebConstants.HttpParameterValue.FALSE.toString() );
        
        jsonWriter.key(DwaProtocolVocabulary.GUID);
        jsonWriter.value ( PlainTextToXmlConverter.transform( linkContent.getPath()) );
        
        jsonWriter.key(DwaProtocolVocabulary.IS_URL); 
        jsonWriter.value ( linkContent.isURL() );
        
        jsonWriter.key(DwaProtocolVocabulary.PERMISSIONS);
        if ( allowLinkOps )
        {
            jsonWriter.value ( linkContent.getOperationPermissions().getCompactRepresentation() );
        }
        else
        {
            jsonWriter.value ( OperationPermissionsManager.NO_LINK_OPERATIONS.getCompactRepresentation() );
        }
        
        jsonWriter.endObject();
    }
}
