/*
 * A Document that is a baseline: it adds baseline metadata, records a signature, and gives the
 * Guid of its live document.
 */
package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.generalservices.identity.Guid;

public interface BaselineDocument extends Document {

    BaselineMetadata getBaselineMetadata();

    public Signature signBaseline(String signer, String signature, String reason, String signee);

    public Guid getLiveDocument();

}
