/*
 * Builds the response to a move: success as the string "true", the moved object's id, one summary
 * object for the source view fragment and one for the target, and an estimated view size. Each
 * summary gives the first and last object ids, the count, and whether those first and last objects
 * sit at the start and end of the view. All three model values must be present, or a
 * NullPointerException stops output partway.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.vo.view.ViewFragment;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * The JSON View that handles the Move Object Ajax Response
 */
public class MoveObjectView 
    extends JSONView 
    implements WebConstants.MoveObjectViewDefinition
{

    public MoveObjectView
    (
        MessageSource messageSource,
        JSONWriter.Mode mode
    )
    {
        super ( messageSource, mode );
    }

    @Override
    protected void renderMergedOutputModel
    ( 
        JSONWriter jsonWriter, 
        Map map, 
        HttpServletRequest request,
        HttpServletResponse response 
    )
        throws Exception
    {
        Guid moved = (Guid) map.get( "MOVED_OBJECT_GUID" );
        ViewFragment targetFragment = (ViewFragment) map.get( "TARGET_VIEW_FRAGMENT" );
        ViewFragment sourceFragment = (ViewFragment) map.get( "SOURCE_VIEW_FRAGMENT" );
        
        jsonWriter.object();
        jsonWriter.key( DwaProtocolVocabulary.SUCCESS ).value( "true" );
        jsonWriter.keyValue( DwaProtocolVocabulary.GUID, moved.getObjectId() );
        
        // Write the Source View Fragment:
        jsonWriter.key( DwaProtocolVocabulary.SOURCE_VIEW_FRAGMENT );
        jsonWriter.object();
        // Each fragment must have a first and a last object; an empty fragment whose getFirst or
        // getLast returns null would throw here.
        jsonWriter.keyValue( DwaProtocolVocabulary.FIRST, sourceFragment.getFirst().getObjectGuid().getObjectId() );
        jsonWriter.keyValue( DwaProtocolVocabulary.LAST, sourceFragment.getLast().getObjectGuid().getObjectId() );
        jsonWriter.keyValue( DwaProtocolVocabulary.COUNT, sourceFragment.getCount() );
        // The edge checks are made on the fragment's own first and last objects, telling the
        // client whether it can page further before or after the fragment.
        jsonWriter.keyValue( DwaProtocolVocabulary.FIRST_IN_VIEW, sourceFragment.isFirstInView( sourceFragment.getFirst().getObjectGuid() ) );
        jsonWriter.keyValue( DwaProtocolVocabulary.LAST_IN_VIEW, sourceFragment.isLastInView( sourceFragment.getLast().getObjectGuid() ) );
        jsonWriter.endObject();
        
        // Write the Target View Fragment:
        jsonWriter.key( DwaProtocolVocabulary.TARGET_VIEW_FRAGMENT );
        jsonWriter.object();
        jsonWriter.keyValue( DwaProtocolVocabulary.FIRST, targetFragment.getFirst().getObjectGuid().getObjectId() );
        jsonWriter.keyValue( DwaProtocolVocabulary.LAST, targetFragment.getLast().getObjectGuid().getObjectId() );
        jsonWriter.keyValue( DwaProtocolVocabulary.COUNT, targetFragment.getCount() );
        jsonWriter.keyValue( DwaProtocolVocabulary.FIRST_IN_VIEW, targetFragment.isFirstInView( targetFragment.getFirst().getObjectGuid() ) );
        jsonWriter.keyValue( DwaProtocolVocabulary.LAST_IN_VIEW, targetFragment.isLastInView( targetFragment.getLast().getObjectGuid() ) );
        jsonWriter.endObject();
        
        // The estimated size comes only from the target fragment, written after both fragment
        // summaries and just before the top-level object closes.
        jsonWriter.keyValue( DwaProtocolVocabulary.ESTIMATED_VIEW_SIZE, targetFragment.getNumberOfObjects() );
        jsonWriter.endObject();
    }
}
