/*
 * Immutable record of a signature: who signed, when, a label, details and comments. All of them
 * are kept as strings exactly as passed to the constructor and returned unchanged by the getters.
 * No value is checked, so any of them may be null.
 */
package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.Signature;

public class SignatureImpl implements Signature {
    private final String signatory;

    private final String signedOn;

    private final String label;

    private final String details;

    private final String comments;

    /**
     * signedOn is kept as plain text; no date parsing or format check happens here.
     */
    public SignatureImpl(String signatory,String signedOn,String label,String details,String comments){
        this.signatory=signatory;
        this.signedOn=signedOn;
        this.label=label;
        this.details=details;
        this.comments=comments;
    }
    
    /**
     * @return the comments
     */
    @Override
    public String getComments() {
        return comments;
    }

    /**
     * @return the signatory
     */
    @Override
    public String getSignatory() {
        return signatory;
    }

    /**
     * @return the signedOn
     */
    @Override
    public String getSignedOn() {
        return signedOn;
    }

    /**
     * @return the label
     */
    @Override
    public String getLabel() {
        return label;
    }   

    /**
     * @return the details
     */
    @Override
    public String getDetails() {
        return details;
    }
}
