package com.torlavex.dwa.ui;

/**
 * Defines DWA globalisation types
 *
 *
 */
public enum DwaGlobalisationNlsType {
    ROOT(""),
    EXCEPTION("Exceptions.js."),
    DOORS_RESOURCE("DoorsResource.js.");

    // NLS resource name prefix
    private String nlsMapping;

    /**
     * Construct the selection of DWA resource globalisation types
     * 
     * @param nlsMapping the NLS resource name prefix
     */
    private DwaGlobalisationNlsType(String nlsMapping) {
        this.nlsMapping = nlsMapping;
    }

    /**
     * Returns the resource name prefix, such as "Exceptions.js.", not the constant name.
     */
    @Override
    public String toString() {
        return nlsMapping;
    }
}
