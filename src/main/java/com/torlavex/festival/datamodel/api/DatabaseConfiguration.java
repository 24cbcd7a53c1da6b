package com.torlavex.festival.datamodel.api;

/**
 * Repository settings. clear resets them to defaults, and init or reload reads them again.
 */
public interface DatabaseConfiguration {

    /**
     * Remove all settings loaded, reverting all settings to default values immediately before an {@link #init()} call.
     */
    public void clear();

    /**
     * Read the settings.
     * @return true unless there was an error.
     */
    public boolean init();

    /**
     * Reload the settings.
     * @return true unless there was an error.
     */
    boolean reload();

    String getRepositoryId();

    String getDwaUri();

    String getRootUri();

    PredicateMapping getPredicateMapping();

    GlobalTypeAccessor getGlobalTypeAccessor();

    SSOProperties getSSOProperties();

    /**
     * Specify whether or not TDS is being used.
     * @param usingTds the value to use
     */
    void setUsingTds(Boolean usingTds);

    /**
     * Returns a primitive, while setUsingTds takes a boxed Boolean that may be null.
     */
    boolean getUsingTds();

    Boolean getSupportLinkDiscoveryViaOSLCQueries();

    boolean generateProjectAreasForProjects();

    /**
     * @return whether or not GC information in DCNs should be processed.
     */
    boolean processGcInfoInDcns();

    /**
     * Password policy settings, used when passwords are enabled.
     */
    boolean getUsePasswords();
    
    int getMinPasswordLen();

    boolean getRequireAlpha();

    boolean getRequireNumeral();

    boolean getRequireSymbol();

}
