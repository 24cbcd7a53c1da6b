/*
 * Handles data changes on a container node, a project or folder identified by a GUID.
 * performUpdate drops that node from a database's cache if it is loaded. isSupported admits only
 * the TRS working set with a fixed list of project change types. createTrsChangeLogEventCommands
 * authenticates, builds the node's resource URI, and fills one ordered event set: a database root
 * gets at most an ACL event, while any other container gets project resource events followed by
 * resource shape events. Derived URIs come from string rewriting (-F- and -P- in the URN, /rm/
 * path segments), and the event kind comes from getPrimaryChangeTypeId.
 */
package com.torlavex.festival.notifications.dc;

import com.torlavex.festival.datalayer.trs.TrackedResourceSetBuilder;
import com.torlavex.festival.datalayer.trs.command.TRSCommand;
import com.torlavex.festival.datalayer.trs.command.impl.AddChangeLogEventCommand;
import com.torlavex.festival.datalayer.trs.impl.TRSChangeLogEventData;
import com.torlavex.festival.datalayer.util.OslcUriBuilder;
import com.torlavex.festival.datamodel.api.Database;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Mapping;
import com.torlavex.festival.datamodel.impl.base.InterfaceBroker;
import com.torlavex.festival.datamodel.impl.base.RemoteObject;
import com.torlavex.festival.datamodel.impl.data.DatabaseConfigurationImpl;
import com.torlavex.festival.generalservices.authentication.FunctionalUserAuthenticationUtils;
import com.torlavex.festival.generalservices.dc.BaseDataChange;
import com.torlavex.festival.generalservices.dc.DataChangeAttributes;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.UriUtils;
import com.torlavex.festival.rmservices.RmCore;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

public class ContainerDc extends HierarchicalCacheDc implements HierarchicalCacheUpdate, TrsDataChange {

    /**
     * Receives the single change log command, and for modify-project changes also answers whether
     * a project area is already in the feed.
     */
    private TrackedResourceSetBuilder trackedResourceSetBuilder;
    private RmCore rmCore;

    /**
     * Class to represent data change nodes of the type project/folder i.e. container.
     * 
     * @param dcGuid
     *            the guid of the hierarchy object
     * @param dataChangeAttributes
     *            the attributes for the data change
     * @param trackedResourceSetBuilder
     *            the trackedResourceSetBuilder
     * @param functionalUserAuthenticationUtils
     *            the authentication utility for functional users
     */
    public ContainerDc(Guid dcGuid, DataChangeAttributes dataChangeAttributes,
                       TrackedResourceSetBuilder trackedResourceSetBuilder, FunctionalUserAuthenticationUtils functionalUserAuthenticationUtils, RmCore rmCore) {
        super(dcGuid, dataChangeAttributes, functionalUserAuthenticationUtils);
        this.trackedResourceSetBuilder = trackedResourceSetBuilder;
        this.rmCore = rmCore;
    }

    public void performUpdate(Database db) {
        // Looks only in the cache. An object that is not already loaded has nothing stale to
        // invalidate, so a null result simply ends the update.
        HierarchyObject ho = db.findHierarchyObjectIfCached(getGuid());
        if (ho != null) {
            RemoteObject ro = InterfaceBroker.getRemoteObject(ho);
            // The invalidation is stamped with the ERS sequence of this change.
            ro.invalidate(ersSequence);
        }
    }

    /**
     * Builds a fresh sorted set of the seven change types on each call and wraps it read-only, so
     * callers cannot alter the list that decides TRS support.
     */
    private Set<BaseDataChange.ChangeType> getTrsSupportedChangeTypes() {
        Set<BaseDataChange.ChangeType> supportedChangeTypeTypes = new TreeSet<BaseDataChange.ChangeType>();
        supportedChangeTypeTypes.add(BaseDataChange.ChangeType.UNNAMED);
        supportedChangeTypeTypes.add(BaseDataChange.ChangeType.CREATE_PROJECT);
        supportedChangeTypeTypes.add(BaseDataChange.ChangeType.CONVERT_FOLDER_TO_PROJECT);
        supportedChangeTypeTypes.add(BaseDataChange.ChangeType.CONVERT_PROJECT_TO_FOLDER);
        supportedChangeTypeTypes.add(BaseDataChange.ChangeType.MODIFY_PROJECT);
        supportedChangeTypeTypes.add(BaseDataChange.ChangeType.DELETE_PROJECT);
        supportedChangeTypeTypes.add(BaseDataChange.ChangeType.ACL_PROJECT);
        Set<BaseDataChange.ChangeType> unmodifiedTypes = Collections.unmodifiableSet(supportedChangeTypeTypes);
        return unmodifiedTypes;
    }

    @Override
    public boolean isSupported(String workingSetId) {
        boolean isSupported = false;

        // Every working set other than TRS is rejected outright; for TRS, the inherited
        // two-argument check decides using the list above.
        if (Mapping.WorkingSet.TRS.is(workingSetId)) {
            isSupported = isSupported(workingSetId, getTrsSupportedChangeTypes());
        }

        return isSupported;
    }

    /**
     * Maps a change type string to the coarse event kind by substring tests, and the first match
     * wins. Deletion is tested first, so a string holding both a delete id and a create id maps to
     * delete. Converting a project to a folder counts as a deletion, and converting a folder to a
     * project counts as a creation; both are tested before the plain create check. Anything left
     * unmatched becomes modify.
     */
    @Override
    protected String getPrimaryChangeTypeId(String changeTypeId) {
        String primaryChangeTypeId = super.getPrimaryChangeTypeId(changeTypeId);

        if (changeTypeId.contains(BaseDataChange.ChangeType.DELETE.getId())) {
            primaryChangeTypeId = BaseDataChange.ChangeType.DELETE.getId();
        } else if (changeTypeId.contains(BaseDataChange.ChangeType.CONVERT_PROJECT_TO_FOLDER.getId())) {
            primaryChangeTypeId = BaseDataChange.ChangeType.DELETE.getId();
        } else if (changeTypeId.contains(BaseDataChange.ChangeType.CONVERT_FOLDER_TO_PROJECT.getId())) {
            primaryChangeTypeId = BaseDataChange.ChangeType.CREATE.getId();
        } else if (changeTypeId.contains(BaseDataChange.ChangeType.CREATE.getId())) {
            primaryChangeTypeId = BaseDataChange.ChangeType.CREATE.getId();
        } else {
            primaryChangeTypeId = BaseDataChange.ChangeType.MODIFY.getId();
        }

        return primaryChangeTypeId;
    }

    @Override
    public Set<TRSCommand> createTrsChangeLogEventCommands() {
        // Authenticates on every call, before any URI is built, even if no event ends up being
        // added.
        ensureAuthenticated();

        Set<TRSCommand> commands = new LinkedHashSet<TRSCommand>();

        // The URN and resource URI are computed once and shared by the helpers: the shape helper
        // takes the URN, and the other two take the URI.
        String urnString = getUrnString(dcGuid);
        OslcUriBuilder uriBuilder = new OslcUriBuilder();
        String resourceUri = uriBuilder.getResourceUri(urnString);
        Set<TRSChangeLogEventData> changeLogEventData = new LinkedHashSet<TRSChangeLogEventData>();

        // A database root never gets shape events, and it gets its single event only when project
        // areas are generated.
        if (!GuidFactory.getGuidTypeHelper(dcGuid).isGuidADatabaseRoot(dcGuid)) {
            createTrsResourceEventsForProject(changeLogEventData, resourceUri);
            createTrsResourceShapeEventsForProject(changeLogEventData, urnString);
        } else {
            createTrsResourceEventsForDatabase(changeLogEventData, resourceUri);
        }

        // Returns an empty set rather than a command with no events, for example when the change
        // type holds none of the project ids.
        if (changeLogEventData.size() > 0) {
            commands.add(new AddChangeLogEventCommand(trackedResourceSetBuilder, changeLogEventData));
        }

        return commands;
    }

    /**
     * String.replace rewrites every /rm/ occurrence, not just the first: a path .../rm/X becomes
     * .../process/project-areas/X.
     */
    private String projectAreaUriFromProjectUri(String projectUri) {
        return projectUri.replace("/rm/", "/process/project-areas/");
    }

    /**
     * Adds the project resource event. With project area generation on, it adds three more: the
     * project area, the project's discovery service URI and the access context list. The kind
     * comes from getPrimaryChangeTypeId, so deleting a project yields delete events for the first
     * three, while the access context list event is always M.
     */
    private void createTrsResourceEventsForProject(Set<TRSChangeLogEventData> changeLogEventData, String resourceUri) {
        if (changeType.contains(BaseDataChange.ChangeType.CREATE_PROJECT.getId()) ||
                        changeType.contains(BaseDataChange.ChangeType.CONVERT_FOLDER_TO_PROJECT.getId()) ||
                        changeType.contains(BaseDataChange.ChangeType.CONVERT_PROJECT_TO_FOLDER.getId()) ||
                        changeType.contains(BaseDataChange.ChangeType.MODIFY_PROJECT.getId()) ||
                        changeType.contains(BaseDataChange.ChangeType.DELETE_PROJECT.getId()) ||
                        changeType.contains(BaseDataChange.ChangeType.ACL_PROJECT.getId())) {
            // The event URI is the resource URI passed through replaceUrnValueInUri with -F- and
            // -P-; the same projectUri seeds the project-area URIs below.
            String projectUri = UriUtils.replaceUrnValueInUri(resourceUri, "-F-", "-P-");
            TRSChangeLogEventData data = new TRSChangeLogEventData(getPrimaryChangeTypeId(getChangeType()), projectUri, getErsSequence());
            changeLogEventData.add(data);

            if (DatabaseConfigurationImpl.getInstance().generateProjectAreasForProjects()) {
                boolean addProjectAreaEvents = true;
                // This uses equals, not contains: only a change type that is exactly the
                // modify-project id consults the feed, and the extra events are then added only if
                // the project area is already in it. Any other matching type always adds them.
                if (changeType.equals(BaseDataChange.ChangeType.MODIFY_PROJECT.getId())) {
                    addProjectAreaEvents = null != projectUri && trackedResourceSetBuilder.projectAreaExistsInFeed(projectAreaUriFromProjectUri(projectUri));
                }

                if (addProjectAreaEvents) {
                    data = new TRSChangeLogEventData(getPrimaryChangeTypeId(getChangeType()), projectAreaUriFromProjectUri(projectUri), getErsSequence());
                    changeLogEventData.add(data);

                    // Each /rm/ in the project URI becomes /rm/discovery/service/.
                    data = new TRSChangeLogEventData(getPrimaryChangeTypeId(getChangeType()), projectUri.replace("/rm/", "/rm/discovery/service/"), getErsSequence());
                    changeLogEventData.add(data);

                    OslcUriBuilder oslcUriBuilder = new OslcUriBuilder();
                    // The kind is fixed at M whatever change type matched, and the event points at
                    // the access context list URI rather than at the project.
                    data = new TRSChangeLogEventData("M",
                                    oslcUriBuilder.getAccessContextList(), getErsSequence());
                    changeLogEventData.add(data);
                }
            }

            // Logs only the last event assigned to data: the access context list event when
            // project area events were added, otherwise the project event.
            if (LogSystem.isTraceEnabled(getClass())) {
                LogSystem.trace(getClass(), "Adding resource change log event data <{0}> for change type <{1}>", new Object[] { data, changeType });
            }
        }
    }

    /**
     * For a database root, adds a single M event, and only when the change type holds a project id
     * and project areas are generated. The regex /rm/.* is greedy, so everything from the first
     * /rm/ to the end is replaced: .../rm/a/b becomes .../rm/acl.
     */
    private void createTrsResourceEventsForDatabase(Set<TRSChangeLogEventData> changeLogEventData, String resourceUri) {
        if ((changeType.contains(BaseDataChange.ChangeType.CREATE_PROJECT.getId()) ||
                        changeType.contains(BaseDataChange.ChangeType.CONVERT_FOLDER_TO_PROJECT.getId()) ||
                        changeType.contains(BaseDataChange.ChangeType.CONVERT_PROJECT_TO_FOLDER.getId()) ||
                        changeType.contains(BaseDataChange.ChangeType.MODIFY_PROJECT.getId()) ||
                        changeType.contains(BaseDataChange.ChangeType.DELETE_PROJECT.getId()) ||
                        changeType.contains(BaseDataChange.ChangeType.ACL_PROJECT.getId())) &&
                        DatabaseConfigurationImpl.getInstance().generateProjectAreasForProjects()) {
            TRSChangeLogEventData data = new TRSChangeLogEventData("M", resourceUri.replaceAll("/rm/.*", "/rm/acl"), getErsSequence());
            changeLogEventData.add(data);

            if (LogSystem.isTraceEnabled(getClass())) {
                LogSystem.trace(getClass(), "Adding resource change log event data <{0}> for change type <{1}>", new Object[] { data, changeType });
            }
        }
    }

    /**
     * Only creation, deletion and the two conversions add shape events; a change type holding only
     * the modify or ACL project id adds none. The project shape is always added. Requirement and
     * requirement collection shapes follow only with project area generation on, and all three are
     * built from the container URN passed through replaceUrnValueInUri with -F- and -P-.
     */
    private void createTrsResourceShapeEventsForProject(Set<TRSChangeLogEventData> changeLogEventData, String containerUrn) {
        if (changeType.contains(BaseDataChange.ChangeType.CREATE_PROJECT.getId()) ||
                        changeType.contains(BaseDataChange.ChangeType.CONVERT_FOLDER_TO_PROJECT.getId()) ||
                        changeType.contains(BaseDataChange.ChangeType.CONVERT_PROJECT_TO_FOLDER.getId()) ||
                        changeType.contains(BaseDataChange.ChangeType.DELETE_PROJECT.getId())) {
            OslcUriBuilder uriBuilder = new OslcUriBuilder();

            String resourceShapeUri = uriBuilder.getResourceShapeUri(OslcUriBuilder.ResourceShapeType.Project, containerUrn);
            String projectResourceShapeUri = UriUtils.replaceUrnValueInUri(resourceShapeUri, "-F-", "-P-");
            TRSChangeLogEventData data = new TRSChangeLogEventData(getPrimaryChangeTypeId(getChangeType()), projectResourceShapeUri, getErsSequence());
            changeLogEventData.add(data);

            if (DatabaseConfigurationImpl.getInstance().generateProjectAreasForProjects()) {
                resourceShapeUri = uriBuilder.getResourceShapeUri(OslcUriBuilder.ResourceShapeType.LqeReportingRequirement, containerUrn);
                data = new TRSChangeLogEventData(getPrimaryChangeTypeId(changeType), UriUtils.replaceUrnValueInUri(resourceShapeUri, "-F-", "-P-"), getErsSequence());
                changeLogEventData.add(data);

                resourceShapeUri = uriBuilder.getResourceShapeUri(OslcUriBuilder.ResourceShapeType.LqeReportingRequirementCollection, containerUrn);
                data = new TRSChangeLogEventData(getPrimaryChangeTypeId(changeType), UriUtils.replaceUrnValueInUri(resourceShapeUri, "-F-", "-P-"), getErsSequence());
                changeLogEventData.add(data);
            }

            // As in the resource helper, only the last event built is logged.
            if (LogSystem.isTraceEnabled(getClass())) {
                LogSystem.trace(getClass(), "Adding project resource shape change log event data <{0}> for change type <{1}>", new Object[] { data, changeType });
            }
        }
    }
}
