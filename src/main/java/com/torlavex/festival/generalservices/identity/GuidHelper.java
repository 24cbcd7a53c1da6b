package com.torlavex.festival.generalservices.identity;

import com.torlavex.festival.generalservices.util.Pair;

/**
 * Helper to interpret the Guid in various ways, for example as a Module, View and so on.
 */
public interface GuidHelper {

    /**
     * @return true iff the guid references an actual Object.
     */
    public boolean isGuidAnObject(final Guid guid);

    /**
     * @return true iff the guid references an actual Link.
     */
    public boolean isGuidALink(final Guid guid);

    /**
     * @return true iff the guid references an actual Discussion.
     */
    public boolean isGuidADiscussion(final Guid guid);

    /**
     * @return true iff the guid references an actual Module.
     */
    public boolean isGuidAModule(final Guid guid);

    /**
     * @return true iff the guid references an actual View.
     */
    public boolean isGuidAView(final Guid guid);

    /**
     * @return true iff the guid references an actual Folder.
     */
    public boolean isGuidAFolder(final Guid guid);

    /**
     * @return true iff the guid references an actual Database root.
     */
    public boolean isGuidADatabaseRoot(final Guid guid);

    /**
     * @return true iff the guid references an actual Container.
     */
    public boolean isGuidAContainer(final Guid guid);

    /**
     * @return true iff the guid references an actual Link Module.
     */
    public boolean isGuidALinkModule(final Guid guid);

    /**
     * @return true iff the guid references an actual Filter.
     */
    public boolean isGuidAFilter(final Guid guid);

    /**
     * See whether these two guids are guaranteed contained within the same module, without external services.
     * @return true iff they can determine that the two guids are within the same module
     */
    public boolean areBothInSameModule(final Guid one, final Guid two);

    /**
     * Create a version amended guid of the given guid.
     * @param guid to modify.
     * @param version the version of the guid to create.
     * @return a new version of this guid.
     */
    public Guid deriveVersionAmendedGuidImpl(final Guid guid, final long version);

    /**
     * @return the guid of the module in which the resource to which the link points resides.
     */
    public Guid getLinkTargetModuleGuid(final Guid linkGuid);
    /**
     * Returns the absolute number of the link target object, as opposed to the module guid given
     * by getLinkTargetModuleGuid.
     */
    public int getLinkTargetAbsoluteNumber(final Guid linkGuid);
    public Guid getLinkTarget(final Guid guid);
    /**
     * Pairs the module guids at both ends of the link.
     */
    public Pair<Guid, Guid> getLinkedModuleGuids(final Guid guid);
    public boolean isLinkInLinkModule(final Guid linkGuid, final Guid moduleGuid);
    public Guid getLinkSourceModuleGuid(final Guid guid);
    /**
     * Source counterpart of getLinkTargetAbsoluteNumber.
     */
    public int getLinkSourceAbsoluteNumber(final Guid linkGuid);
    public Guid getLinkSource(final Guid guid);
    /**
     * Gives the database id that makeModuleGuid and makeViewGuid take from a prototype guid.
     */
    public String getDatabaseId(final Guid guid);
    public String getViewId(final Guid guid);
    public Guid getViewGuid(final Guid guid);

    /**
     * @return true iff the guid references an actual Baseline.
     */
	public boolean isGuidABaseline(Guid created);
}
