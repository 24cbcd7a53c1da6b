/*
 * Answers a request for a linked pair with a JSON object of two entries: the source object id and
 * the target object id. Both are taken from the Guid pair stored in the model under
 * SOURCE_TARGET_PAIR, first element as source and second as target.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.util.Pair;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class LinkedObjectsView 
    extends JSONView 
    implements WebConstants.LinkedObjectsViewDefinition
{
    
    public LinkedObjectsView ( MessageSource messageSource, JSONWriter.Mode viewMode )
    {
        super ( messageSource, viewMode );
    }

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
        // The pair is required: a missing entry, or a null element, throws at the first
        // getObjectId chain, after the writer has already opened the object.
        final Pair<Guid,Guid> sourceTarget = (Pair<Guid,Guid>) model.get( "SOURCE_TARGET_PAIR" );
        
        jsonWriter.object();
        
        jsonWriter.key(DwaProtocolVocabulary.SOURCE);
        jsonWriter.value ( sourceTarget.getFirst().getObjectId() );
        
        jsonWriter.key(DwaProtocolVocabulary.TARGET);
        jsonWriter.value ( sourceTarget.getSecond().getObjectId() );
        
        jsonWriter.endObject();
    }

}
