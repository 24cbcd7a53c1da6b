package com.torlavex.festival.notifications.dc;

import com.torlavex.festival.datalayer.linkquery.LinkQueryBuilder;
import com.torlavex.festival.datalayer.linkquery.command.LinkQueryCommand;
import com.torlavex.festival.datalayer.linkquery.command.impl.AddLinkQueryCommand;
import com.torlavex.festival.datalayer.linkquery.command.impl.DeleteLinkQueryByLinkCommand;
import com.torlavex.festival.datalayer.linkquery.command.impl.DeleteLinkQueryLinkByMatchingUriCommand;
import com.torlavex.festival.datalayer.linkquery.impl.LinkQueryData;
import com.torlavex.festival.datalayer.trs.TrackedResourceSetBuilder;
import com.torlavex.festival.datalayer.trs.command.TRSCommand;
import com.torlavex.festival.datalayer.trs.command.impl.AddChangeLogEventCommand;
import com.torlavex.festival.datalayer.trs.impl.TRSChangeLogEventData;
import com.torlavex.festival.datalayer.util.OslcUriBuilder;
import com.torlavex.festival.datalayer.workingset.WorkingSetBuilder;
import com.torlavex.festival.datalayer.workingset.command.WorkingSetCommand;
import com.torlavex.festival.datalayer.workingset.command.impl.AddWorkingSetChangeCommand;
import com.torlavex.festival.datalayer.workingset.impl.WorkingSetData;
import com.torlavex.festival.datamodel.api.Database;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Mapping;
import com.torlavex.festival.datamodel.impl.base.InterfaceBroker;
import com.torlavex.festival.datamodel.impl.base.RemoteObject;
import com.torlavex.festival.datamodel.impl.data.DatabaseConfigurationImpl;
import com.torlavex.festival.generalservices.authentication.FunctionalUserAuthenticationUtils;
import com.torlavex.festival.generalservices.dc.BaseDataChange.ChangeType;
import com.torlavex.festival.generalservices.dc.ConfigContextChangeAttributes;
import com.torlavex.festival.generalservices.dc.DataChangeAttributes;
import com.torlavex.festival.generalservices.dc.LinkChangeAttributes;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.OslcResource;
import com.torlavex.festival.rmservices.RmCore;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Internal data change object used to represent data changes of objects.
 * Provides hierarchy cache, TRS, link query and working set updates for the change.
 */
@SuppressWarnings("nls")
public class ObjectDc extends HierarchicalCacheDc implements
    HierarchicalCacheUpdate, TrsDataChange, LinkQueryDataChange, WorkingSetDataChange
{

    private TrackedResourceSetBuilder trackedResourceSetBuilder;
    private LinkQueryBuilder          linkQueryBuilder;
    private WorkingSetBuilder         workingSetBuilder;
    private RmCore                    rmCore;

    private Set<LinkChangeAttributes>        linkChanges;
    private Set<ConfigContextChangeAttributes>   configContextChanges;

    /**
     * The factor used for converting ER timestamps to milliseconds since the epoch.
     * In other words: UTC milliseconds timestamp = ER timestamp * factor.
     */
    private static final long ERS_TIMESTAMP_OFFSET = 1000;

    /**
     * Constructor
     * @param guid The Resource Guid for the Resource whose state has changed.
     * @param dataChangeAttributes Contains the other attributes of the change.
     */
    public ObjectDc(Guid guid, DataChangeAttributes dataChangeAttributes,
        TrackedResourceSetBuilder trackedResourceSetBuilder,
        LinkQueryBuilder linkQueryBuilder,
        WorkingSetBuilder workingSetBuilder,
        RmCore rmCore,
        FunctionalUserAuthenticationUtils functionalUserAuthenticationUtils
)
    {
        super(guid, dataChangeAttributes, functionalUserAuthenticationUtils);

        // The link and config context sets are kept as given; the link query methods handle them
        // being null.
        linkChanges = dataChangeAttributes.getLinkChanges();
        configContextChanges = dataChangeAttributes.getConfigContextChanges();

        this.rmCore = rmCore;
        this.trackedResourceSetBuilder = trackedResourceSetBuilder;
        this.linkQueryBuilder = linkQueryBuilder;
        this.workingSetBuilder = workingSetBuilder;
    }

    /**
     * Performs the update in the hierarchy object cache.
     */
    @Override
    public void performUpdate(Database database)
    {

        HierarchyObject ho = database.findHierarchyObjectIfCached(getGuid());
        if (ho != null)
        {
            RemoteObject ro = InterfaceBroker.getRemoteObject(ho);
            // The cached object is invalidated up to this change's ERS sequence; objects not in
            // the cache are left alone, since they will be loaded fresh anyway.
            ro.invalidate(ersSequence);

            // Generate moduleGuid based on the guid and change the guid prefix from 'O' to 'M'.
            Guid moduleGuid = GuidFactory.makeModuleGuid(getGuid());

            // The module cache entry is checked only when the object itself is cached, so a cached
            // module whose object is not cached is not invalidated here.
            HierarchyObject moduleHo = database.findHierarchyObjectIfCached(moduleGuid);
            if (moduleHo != null)
            {
                RemoteObject moduleRo = InterfaceBroker.getRemoteObject(moduleHo);
                moduleRo.invalidate(ersSequence);
            }
        }
    }

    /**
     * @return - the set of supported attributes change type for the "Reporting" working set
     */
    private Set<ChangeType> getWorkingSetSupportedChangeTypes()
    {
        // Each call builds a new read-only set; TreeSet keeps the change types in their natural
        // order.
        Set<ChangeType> supportedChangeTypeTypes = new TreeSet<ChangeType>();
        supportedChangeTypeTypes.add(ChangeType.CREATE);
        supportedChangeTypeTypes.add(ChangeType.DELETE);
        Set<ChangeType> unmodifiedTypes = Collections.unmodifiableSet(supportedChangeTypeTypes);

        return unmodifiedTypes;
    }

    /**
     * @return - the set of supported change types used by the TRS service
     */
    private Set<ChangeType> getTrsSupportedChangeTypes()
    {
        // Unlike the Reporting set, TRS also accepts ACL and attribute changes, which feed the
        // inheriting-resource events.
        Set<ChangeType> supportedChangeTypeTypes = new TreeSet<ChangeType>();
        supportedChangeTypeTypes.add(ChangeType.UNNAMED);
        supportedChangeTypeTypes.add(ChangeType.CREATE);
        supportedChangeTypeTypes.add(ChangeType.MODIFY);
        supportedChangeTypeTypes.add(ChangeType.DELETE);
        supportedChangeTypeTypes.add(ChangeType.ACL);
        supportedChangeTypeTypes.add(ChangeType.ATTRIBUTE_TYPE);
        supportedChangeTypeTypes.add(ChangeType.ATTRIBUTE_DEFINITION);
        supportedChangeTypeTypes.add(ChangeType.LINK_OPERATION);
        Set<ChangeType> unmodifiedTypes = Collections.unmodifiableSet(supportedChangeTypeTypes);

        return unmodifiedTypes;
    }

    /**
     * @return - the set of supported change types used by the LinkQuery service
     */
    private Set<ChangeType> getLinkQuerySupportedChangeTypes()
    {
        // DESCENDANTS_ONLY is accepted only for LinkQuery among the three working sets.
        Set<ChangeType> supportedChangeTypeTypes = new TreeSet<ChangeType>();
        supportedChangeTypeTypes.add(ChangeType.UNNAMED);
        supportedChangeTypeTypes.add(ChangeType.CREATE);
        supportedChangeTypeTypes.add(ChangeType.MODIFY);
        supportedChangeTypeTypes.add(ChangeType.DELETE);
        supportedChangeTypeTypes.add(ChangeType.LINK_OPERATION);
        supportedChangeTypeTypes.add(ChangeType.DESCENDANTS_ONLY);
        Set<ChangeType> unmodifiedTypes = Collections.unmodifiableSet(supportedChangeTypeTypes);

        return unmodifiedTypes;
    }

    @Override
    public boolean isSupported(String workingSetId)
    {
        // Unknown working set ids are reported as unsupported.
        boolean isSupported = false;
        // Each known working set has its own set of supported change types.
        if (Mapping.WorkingSet.Reporting.is(workingSetId))
        {
            isSupported = isSupported(workingSetId, getWorkingSetSupportedChangeTypes());
        }
        else if (Mapping.WorkingSet.TRS.is(workingSetId))
        {
            isSupported = isSupported(workingSetId, getTrsSupportedChangeTypes());
        }
        else if (Mapping.WorkingSet.LinkQuery.is(workingSetId))
        {
            isSupported = isSupported(workingSetId, getLinkQuerySupportedChangeTypes());
        }

        return isSupported;
    }

    /**
     * Gets the module URI for a given requirement.
     * @param requirementUri the requirement URI used to find the module
     * @return the module URI or null if no module URI could be derived from the requirement URI
     */
    private String getModuleUri(String requirementUri)
    {
        final String OBJECT_ID_PATTERN = "-O-([0-9]+)-";
        final String MODULE_ID_FLAG = "-M-";

        // Every "-O-<digits>-" segment is replaced by "-M-" and its digits are dropped, so
        // "x-O-42-y" becomes "x-M-y"; the object number does not carry over into the module URI.
        String moduleUri = requirementUri.replaceAll(OBJECT_ID_PATTERN, MODULE_ID_FLAG);

        // A URI with no object segment but already containing "-M-" passes this check unchanged,
        // so a non-null result does not prove that a replacement happened.
        int index = moduleUri.indexOf(MODULE_ID_FLAG);

        // If the module ID couldn't be found in the requirement uri specified, return null.
        if (index < 0)
        {
            moduleUri = null;
        }

        if (LogSystem.isTraceEnabled(getClass()))
        {
            LogSystem.trace(getClass(), "Created module uri <{0}> from requirement uri <{1}>",
                            new Object[] { moduleUri, requirementUri });
        }

        return moduleUri;
    }

    /**
     * Creates a set of zero or more TRS ChangeLogEvent creation commands, using data from this
     * data change.
     *
     * @return zero or one command that adds change log event data to the tracked resource set
     */
    @Override
    public Set<TRSCommand> createTrsChangeLogEventCommands()
    {
        // Authentication happens before anything else, because the ACL branch below asks rmCore
        // for inheriting resources.
        ensureAuthenticated();

        Set<TRSCommand> commands = new LinkedHashSet<TRSCommand>();

        // Using a set will ensure that a single resource doesn't have multiple identical events.
        Set<TRSChangeLogEventData> changeLogEventData = new LinkedHashSet<TRSChangeLogEventData>();

        String objectUrnString = getUrnString(dcGuid);

        // Create the base URI from a URI builder that helps ensure uniform style.
        OslcUriBuilder uriBuilder = new OslcUriBuilder();
        String resourceUri = uriBuilder.getResourceUri(objectUrnString);

        // Add the primary TRS Change Log Event Data value.
        createTrsResourceEvents(changeLogEventData, resourceUri);

        // Some change types require that additional resources be added to the TRS change log.
        createTrsAclInheritedResourceEvents(changeLogEventData, resourceUri);

        // The set of commands only contains one item: a command to add the set of change log
        // events for the tracked resource set. This command will only be added if there are
        // change log events that are going to be added to the set.
        if (changeLogEventData.size() > 0)
        {
            // All events go into one command, so the builder receives the whole batch in a single
            // call; an empty batch produces no command at all.
            commands.add(new AddChangeLogEventCommand(trackedResourceSetBuilder,
                                                      changeLogEventData));
        }

        return commands;
    }

    /**
     * Adds TRS Change Event Data values for resources that were changed as part of the event.
     *
     * @param changeLogEventData the change log event data being modified
     * @param resourceUri the required URI for the resource that was changed
     */
    private void createTrsResourceEvents(Set<TRSChangeLogEventData> changeLogEventData,
                                         String resourceUri)
    {

        // These are the change types that should have TRS change events created for them
        if (changeType.contains(ChangeType.CREATE.getId())
            || changeType.contains(ChangeType.MODIFY.getId())
            || changeType.contains(ChangeType.DELETE.getId())
            || changeType.contains(ChangeType.ATTRIBUTE_TYPE.getId())
            || changeType.contains(ChangeType.ATTRIBUTE_DEFINITION.getId())
            || changeType.contains(ChangeType.LINK_OPERATION.getId()))
        {
            // A single event is created even when several of the listed types are present, using
            // the primary change type chosen from the full change type.
            TRSChangeLogEventData data = new TRSChangeLogEventData(
                getPrimaryChangeTypeId(changeType), resourceUri, getErsSequence());
            changeLogEventData.add(data);

            if (LogSystem.isTraceEnabled(getClass()))
            {
                LogSystem.trace(getClass(),
                                "Adding resource change log event data <{0}> for change type <{1}>",
                                new Object[] { data, changeType });
            }
        }
    }

    /**
     * Adds events for requirements that inherit ACLs from the changed item.
     *
     * @param changeLogEventData the change log event data being modified
     * @param resourceUri the required URI for the resource that was changed
     */
    private void createTrsAclInheritedResourceEvents(Set<TRSChangeLogEventData> changeLogEventData,
                                                     String resourceUri)
    {
        // ACL is not among the primary event types, so an ACL-only change produces events only for
        // the inheriting resources and none for the changed resource itself.
        if (changeType.contains(ChangeType.ACL.getId()))
        {
            // Get all of the requirements that inherit their ACL from the changed resource.
            Collection<String> inheritingResourceUris =
                rmCore.getAclInheritingResources(resourceUri);

            // Each inheriting URI gets an event with the same primary change type and ERS sequence
            // as the changed resource.
            for (String uri : inheritingResourceUris)
            {
                TRSChangeLogEventData data = new TRSChangeLogEventData(
                    getPrimaryChangeTypeId(changeType), uri, getErsSequence());
                changeLogEventData.add(data);

                if (LogSystem.isTraceEnabled(getClass()))
                {
                    LogSystem.trace(getClass(),
                                    "Adding inherited resource requirement change log event data <{0}> for change type <{1}>",
                                    new Object[] { data, changeType });
                }
            }
        }
    }

    /**
     * Adds events for resources that inherit an attribute definition from the changed item.
     *
     * @param changeLogEventData the change log event data being modified
     * @param resourceUri the required URI for the resource that was changed
     */
    private void createTrsAttributeInheritedResourceEvents(Set<TRSChangeLogEventData> changeLogEventData,
                                                           String resourceUri)
    {
        if (changeType.contains(ChangeType.ATTRIBUTE_DEFINITION.getId()))
        {
            Collection<String> inheritingResourceUris = null;

            for (String uri : inheritingResourceUris)
            {
                TRSChangeLogEventData data = new TRSChangeLogEventData(
                    getPrimaryChangeTypeId(changeType), uri, getErsSequence());
                changeLogEventData.add(data);

                if (LogSystem.isTraceEnabled(getClass()))
                {
                    LogSystem.trace(getClass(),
                                    "Adding inherited attribute def change log event data <{0}> for change type <{1}>",
                                    new Object[] { data, changeType });
                }
            }
        }
    }

    /**
     * Creates a set of zero or more LinkQuery commands, using data from this data change. More
     * than one is created since the LinkQueryBuilder expects a separate method call for each
     * operation, while this format allows for multiple link changes to be created in a single
     * call.
     *
     * @return a set of link query commands using the data in this object
     */
    @Override
    public Set<LinkQueryCommand> createLinkQueryCommands()
    {
        Set<LinkQueryCommand> commands = new LinkedHashSet<LinkQueryCommand>();

        String urnString = getUrnString(dcGuid);

        // Create the base URI from a URI builder that helps ensure uniform style.
        OslcUriBuilder uriBuilder = new OslcUriBuilder();
        String resourceUri = uriBuilder.getResourceUri(urnString);

        Set<LinkQueryData> addLinkQueryData = new LinkedHashSet<LinkQueryData>();
        Set<LinkQueryData> deleteLinkQueryData = new LinkedHashSet<LinkQueryData>();
        Set<LinkQueryData> deleteByMatchingUriLinkQueryData = new LinkedHashSet<LinkQueryData>();

        // The three groups are built separately and added to the command set in the order add,
        // delete-by-link, delete-by-matching-URI, which is the order in which the commands come
        // back.
        createLinkQueryAddLinks(addLinkQueryData, resourceUri);
        createLinkQueryDeleteLinks(deleteLinkQueryData, resourceUri);
        createLinkQueryDeleteByMatchingUriLinks(deleteByMatchingUriLinkQueryData, resourceUri);

        // An empty group produces no command, so a change with no link changes that is not a
        // delete yields an empty set.
        if (addLinkQueryData.size() > 0)
        {
            commands.add(new AddLinkQueryCommand(linkQueryBuilder, addLinkQueryData));
        }

        if (deleteLinkQueryData.size() > 0)
        {
            commands.add(new DeleteLinkQueryByLinkCommand(linkQueryBuilder, deleteLinkQueryData));
        }

        if (deleteByMatchingUriLinkQueryData.size() > 0)
        {
            commands.add(new DeleteLinkQueryLinkByMatchingUriCommand(linkQueryBuilder,
                                                                     deleteByMatchingUriLinkQueryData));
        }

        return commands;
    }

    /**
     * If any of the supported links are being added, then add new entries to the link query cache
     *
     * @param linkQueryData the set of linkQueryData being modified
     * @param resourceUri the resource URI used in linksQueryData
     */
    private void createLinkQueryAddLinks(Set<LinkQueryData> linkQueryData, String resourceUri)
    {
        // Returns early without creating anything when there are no link changes; null and empty
        // are handled the same way.
        if (linkChanges == null || linkChanges.size() == 0)
        {
            return;
        }

        String configContext = null;
        // The config context stays null unless there are config context changes and DCN global
        // configuration processing is enabled, so links are recorded without a context otherwise.
        if (null != configContextChanges &&
            !configContextChanges.isEmpty() &&
            DatabaseConfigurationImpl.getInstance().processGcInfoInDcns())
        {
            //Only one configContextChange should exist in the set. It is read once
            //here rather than for every link in the loop below.
                assert 1 == configContextChanges.size();
            // When assertions are disabled and several contexts are present, the last one iterated
            // is the one used.
            for(ConfigContextChangeAttributes configContextAttrs : configContextChanges)
            {
                configContext = configContextAttrs.getConfigContextUri();
            }
        }

        for (LinkChangeAttributes linkChange : linkChanges)
        {
            // Link changes are matched on their own change type ids, not on the change type of the
            // whole data change.
            if (linkChange.getChangeTypeId().contains(ChangeType.CREATE.getId()))
            {
                LinkQueryData data =
                    new LinkQueryData(linkChange.getLinkType(), resourceUri,
                                      linkChange.getLinkTarget(),
                                      OslcResource.ResourceType.Requirement, configContext);
                linkQueryData.add(data);

                if (LogSystem.isTraceEnabled(getClass()))
                {
                    LogSystem.trace(getClass(),
                                    "Creating 'add' link query data <{0}> for change type <{1}>",
                                    new Object[] { data, changeType });
                }
            }
        }
    }

    /**
     * If any of the supported links are being deleted, then delete the entries from the link query
     * cache.
     *
     * @param linkQueryData the set of linkQueryData being modified
     * @param resourceUri the resource URI used in linksQueryData
     */
    private void createLinkQueryDeleteLinks(Set<LinkQueryData> linkQueryData, String resourceUri)
    {

        // The same null or empty guard and context resolution as for additions; only the DELETE
        // filter on each link change differs.
        if (linkChanges == null || linkChanges.size() == 0)
        {
            return;
        }

        String configContext = null;
        if (null != configContextChanges &&
            !configContextChanges.isEmpty() &&
            DatabaseConfigurationImpl.getInstance().processGcInfoInDcns())
        {
            //Only one configContextChange should exist in the set. It is read once
            //here rather than for every link in the loop below.
            assert 1 == configContextChanges.size();
            for(ConfigContextChangeAttributes configContextAttrs : configContextChanges)
            {
                configContext = configContextAttrs.getConfigContextUri();
            }
        }
        for (LinkChangeAttributes linkChange : linkChanges)
        {
            // A link change whose type holds both CREATE and DELETE is placed in both the add and
            // delete groups.
            if (linkChange.getChangeTypeId().contains(ChangeType.DELETE.getId()))
            {
                LinkQueryData data =
                    new LinkQueryData(linkChange.getLinkType(), resourceUri,
                                      linkChange.getLinkTarget(),
                                      OslcResource.ResourceType.Requirement, configContext);
                linkQueryData.add(data);

                if (LogSystem.isTraceEnabled(getClass()))
                {
                    LogSystem.trace(getClass(),
                                    "Creating 'delete' link query data <{0}> for change type <{1}>",
                                    new Object[] { data, changeType });
                }
            }
        }
    }

    /**
     * If the change type contains 'DELETE', then remove all of the entries that contain the
     * specified resource URI within their targets.
     *
     * @param linkQueryData the set of linkQueryData being modified
     * @param resourceUri the resource URI used in linksQueryData
     */
    private void createLinkQueryDeleteByMatchingUriLinks(Set<LinkQueryData> linkQueryData,
                                                         String resourceUri)
    {
        // Checks the whole change type rather than the primary one, so any change containing
        // DELETE also removes entries that target this resource.
        if (changeType.contains(ChangeType.DELETE.getId()))
        {
            String configContext = null;
            if (null != configContextChanges &&
                !configContextChanges.isEmpty() &&
                DatabaseConfigurationImpl.getInstance().processGcInfoInDcns())
            {
                //Only one configContextChange should exist in the set.
                    assert 1 == configContextChanges.size();
                for(ConfigContextChangeAttributes configContextAttrs : configContextChanges)
                {
                    configContext = configContextAttrs.getConfigContextUri();
                }
            }
            // This constructor takes no link type or target, so the entry matches on the resource
            // URI alone.
            LinkQueryData data =
                new LinkQueryData(resourceUri, OslcResource.ResourceType.Requirement, configContext);
            linkQueryData.add(data);

            if (LogSystem.isTraceEnabled(getClass()))
            {
                LogSystem.trace(getClass(),
                                "Creating 'delete' link query data <{0}> for change type <{1}>",
                                new Object[] { data, changeType });
            }
        }
    }

    /**
     * Creates a set of zero or more WorkingSet commands, using data from this data change.
     *
     * @return a set of working set commands using the data in this object
     */
    @Override
    public Set<WorkingSetCommand> createWorkingSetCommands()
    {
        Set<WorkingSetCommand> commands = new LinkedHashSet<WorkingSetCommand>();

        String urnString = getUrnString(dcGuid);

        // Create the base URI from a URI builder that helps ensure uniform style.
        OslcUriBuilder uriBuilder = new OslcUriBuilder();
        String resourceUri = uriBuilder.getResourceUri(urnString);

        // Holds at most one entry, because only a DELETE primary change adds anything.
        Set<WorkingSetData> addWorkingSetData = new LinkedHashSet<WorkingSetData>();

        addWorkingSetDeleteByResourceUri(addWorkingSetData, resourceUri);

        if (addWorkingSetData.size() > 0)
        {
            commands.add(new AddWorkingSetChangeCommand(workingSetBuilder, addWorkingSetData));
        }

        return commands;
    }

    /**
     * If the primary change type is 'DELETE', then add an entry into the working set cache.
     *
     * @param workingSetData the set of workingSetData being modified
     * @param resourceUri the resource URI to be used in workingSetData
     */
    private void addWorkingSetDeleteByResourceUri(Set<WorkingSetData> workingSetData,
                                                  String resourceUri)
    {
        String primaryChangeTypeId = getPrimaryChangeTypeId(changeType);

        // Only deletions are added to the working set here.
        if (primaryChangeTypeId != null &&
            primaryChangeTypeId.equals(ChangeType.DELETE.getId()))
        {
            String containerUri = getModuleUri(resourceUri);

            // A deleted requirement must map to a module, because the working set entry needs a
            // container URI; when none can be derived the change is rejected with an exception
            // rather than recorded without a container.
            if (containerUri == null)
            {
                String logMsg = "Unable to add working set data for uri <" + resourceUri +
                                "> because a module uri could not be created.";
                LogSystem.warn(getClass(), logMsg);
                throw new InternalException(
                    InternalException.Reason.CODE_INVARIANT_VIOLATION, logMsg);
            }

            WorkingSetData data = new WorkingSetData(OslcResource.ResourceType.Requirement, primaryChangeTypeId,
                                                     resourceUri, containerUri,
                                                     (getErsTimestamp() * ERS_TIMESTAMP_OFFSET));
            workingSetData.add(data);

            if (LogSystem.isTraceEnabled(getClass()))
            {
                LogSystem.trace(getClass(),
                                "Adding working set create data <{0}> for change type <{1}> and uri <{2}>",
                                new Object[] { data, primaryChangeTypeId, resourceUri });
            }
        }
    }

}
