/*
 * Renders the result of a requirement collection update with the same RDF/XML output as the
 * collection GET view, adding no behaviour.
 */
package com.torlavex.dwa.ui.mvc.view.xml.oslc.v2;

import org.springframework.context.MessageSource;

public class OslcV2PutRequirementCollectionView extends OslcV2GetRequirementCollectionView
{

    public OslcV2PutRequirementCollectionView(MessageSource messageSource)
    {
        super(messageSource);
    }
}
