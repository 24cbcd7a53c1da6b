/*
 * Extends the document type with two baseline-specific values, the live document's guid and the
 * baseline metadata, both null until set. resetLocalData clears them along with the inherited
 * data, and signBaseline sends a signing request and records any returned signature in the held
 * metadata.
 */
package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.BaselineDocument;
import com.torlavex.festival.datamodel.api.BaselineMetadata;
import com.torlavex.festival.datamodel.api.Signature;
import com.torlavex.festival.generalservices.identity.Guid;

public class BaselineDocumentImpl extends DocumentImp implements BaselineDocument
{

    private Guid liveDocument = null;
    private BaselineMetadata baselineMetadata = null;

    public BaselineDocumentImpl(Guid guid)
    {
        super(guid);
    }

    /** 
     * Clear all the reflected data on this object. 
     */
    @Override
    public void resetLocalData()
    {
        // Runs the inherited reset first, then drops the baseline fields so that both getters
        // return null until they are set again.
        super.resetLocalData();
        liveDocument = null;
        baselineMetadata = null;
    }

    @Override
    public BaselineMetadata getBaselineMetadata()
    {
        return baselineMetadata;
    }
    /**
     * @param baselineMetadata the baselineMetadata to set
     */
    public void setBaselineMetadata(BaselineMetadata baselineMetadata)
    {
        this.baselineMetadata = baselineMetadata;
    }
    
    /**
     * @return the liveDocument
     */
    @Override
    public Guid getLiveDocument()
    {
        return liveDocument;
    }
    
    /**
     * @param liveDocument the liveDocument to set
     */
    public void setLiveDocument(Guid liveDocument)
    {
        this.liveDocument = liveDocument;
    }

    @Override
    public Signature signBaseline(String username, String password, String label,String comments)
    {
        // Signing goes through the manager with this document's guid; a null result means no
        // signature was made, and the metadata is left untouched.
        Signature newSignature = getManager().signBaseline(getGuid(), username, password, label, comments);
        if (newSignature != null)
        {
            baselineMetadata.getSignatures().add(newSignature);
        }
        return newSignature;
    }
}
