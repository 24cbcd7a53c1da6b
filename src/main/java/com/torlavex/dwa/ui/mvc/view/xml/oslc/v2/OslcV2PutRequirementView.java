/*
 * Renders an updated requirement with the same RDF/XML output as the single requirement GET view,
 * adding no behaviour.
 */
package com.torlavex.dwa.ui.mvc.view.xml.oslc.v2;

import org.springframework.context.MessageSource;

public class OslcV2PutRequirementView extends OslcV2GetRequirementView
{

    public OslcV2PutRequirementView(MessageSource messageSource)
    {
        super(messageSource);
    }
}
