/*
 * Applies configuration-level data changes in three ways: it clears user session caches, reloads
 * the shared schema configuration, and emits tracked resource set change log events for
 * resource-shape changes. The change type string stored by the constructor drives every decision.
 * The user and system updates compare it with equals against single ids. The TRS path tests it
 * with contains, so one string carrying several shape ids yields several events.
 * createTrsChangeLogEventCommands authenticates the functional user before building shape URIs,
 * then wraps all events in one command for the stored builder.
 */
package com.torlavex.festival.notifications.dc;

import com.torlavex.festival.datalayer.trs.TrackedResourceSetBuilder;
import com.torlavex.festival.datalayer.trs.command.TRSCommand;
import com.torlavex.festival.datalayer.trs.command.impl.AddChangeLogEventCommand;
import com.torlavex.festival.datalayer.trs.impl.TRSChangeLogEventData;
import com.torlavex.festival.datalayer.util.OslcUriBuilder;
import com.torlavex.festival.datamodel.api.Database;
import com.torlavex.festival.datamodel.api.DatabaseConfiguration;
import com.torlavex.festival.datamodel.impl.data.DatabaseConfigurationImpl;
import com.torlavex.festival.generalservices.authentication.FunctionalUserAuthenticationUtils;
import com.torlavex.festival.generalservices.dc.BaseDataChange;
import com.torlavex.festival.generalservices.dc.DataChangeAttributes;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.OslcVersion;

import java.util.LinkedHashSet;
import java.util.Set;

public class ConfigurationDc extends ResourceDc implements ConfigurationDataChange, TrsDataChange {

    /**
     * Target of the AddChangeLogEventCommand built in createTrsChangeLogEventCommands; it is
     * supplied once by the constructor.
     */
    private TrackedResourceSetBuilder trackedResourceSetBuilder;

    /**
     * Creates a configuration data change.
     * 
     * @param dataChangeAttributes
     *            the attributes for the data change
     * @param trackedResourceSetBuilder
     *            the trackedResourceSetBuilder
     * @param functionalUserAuthenticationUtils
     *            the authentication utility for functional users
     */
    public ConfigurationDc(DataChangeAttributes dataChangeAttributes,
                           TrackedResourceSetBuilder trackedResourceSetBuilder, FunctionalUserAuthenticationUtils functionalUserAuthenticationUtils) {
        super(dataChangeAttributes, functionalUserAuthenticationUtils);
        this.trackedResourceSetBuilder = trackedResourceSetBuilder;
        // Every method below branches on this value. The update methods call equals or contains on
        // it directly, so they expect it to be non-null; only toString tolerates null.
        this.changeType = dataChangeAttributes.getChangeType();
    }

    /**
     * @return the cache handler to be used when executing <code>execute</code>.
     */
    public BaseDataChange.CacheHandlerEnum getCacheHandler() {
        return BaseDataChange.CacheHandlerEnum.CONFIGURATION_CACHE;
    }

    /**
     * Manipulate an application session by performing the update specified with the data change.
     */
    @Override
    public void performUpdateToUsers(final String userSessionId, final Database userSession) {
        // Only a publish change reaches the session cache. Every other type, including the
        // settings changes handled in performUpdateToSystem, leaves the session untouched and is
        // only traced.
        if (changeType.equals(BaseDataChange.ChangeType.CONFIGURATION_PUBLISH.getId())) {
            if (LogSystem.isTraceEnabled(getClass())) {
                LogSystem.trace(getClass(), "Invalidating the cached objects in user session <{0}> for change type <{1}>", new Object[] { userSessionId, changeType });
            }
            // Invalidates every cached object of this session, stamped with the ERS sequence of
            // this change.
            userSession.invalidateAll(getErsSequence());
        } else {
            if (LogSystem.isTraceEnabled(getClass())) {
                LogSystem.trace(getClass(), "Skipping unknown user configuration change type in user session id <{0}> and change type <{1}> for the user session update", new Object[] { userSessionId, changeType });
            }
        }
    }

    /**
     * @see com.torlavex.festival.notifications.dc.ConfigurationDataChange#performUpdateToSystem()
     */
    public void performUpdateToSystem() {
        // Exact matches on three ids: publish, DWA settings and DOORS settings. Any other change
        // type only produces a trace.
        if (changeType.equals(BaseDataChange.ChangeType.CONFIGURATION_PUBLISH.getId()) || changeType.equals(BaseDataChange.ChangeType.CONFIGURATION_DWA_SETTINGS.getId()) || changeType.equals(BaseDataChange.ChangeType.CONFIGURATION_DOORS_SETTINGS.getId())) {
            DatabaseConfiguration dbConfig = DatabaseConfigurationImpl.getInstance();
            // The order matters: clear empties the configuration object returned by getInstance
            // before reload fills it again.
            dbConfig.clear(); // clear out the entire schema
            dbConfig.reload();
        } else {
            if (LogSystem.isTraceEnabled(getClass())) {
                LogSystem.trace(getClass(), "Skipping unknown configuration change type <{0}> for the system update.", new Object[] { changeType });
            }
        }
    }

    public void performUpdate(Database db) {

    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();

        buf.append(super.toString());

        // Appended straight after the superclass text with no separator; a null change type prints
        // as empty brackets.
        buf.append("change type=[" + ((changeType == null) ? "" : changeType) + "]");

        return buf.toString();
    }

    /**
     * @return the id of the datachange itself
     */
    public String getId() {
        return "";
    }

    /**
     * @return true if the data change supports the input working set type, false otherwise.
     */
    @Override
    public boolean isSupported(String workingSetType) {
        // Accepts any working set type, including null, because the argument is never read.
        return true;
    }

    /**
     * @return true if the client can be notified of the data change, false otherwise.
     */
    @Override
    public boolean isUnsupportedClientDcn() {
        // Constant false for every configuration change type.
        return false;
    }

    /**
     * Returns an empty set when the change type holds none of the five shape ids. Otherwise it
     * returns one AddChangeLogEventCommand carrying one event per matched shape group, in the
     * order collection, requirement, project. Example: a change type string containing both the
     * collection create id and the requirement modify id yields two events, which share the
     * inherited primary change type id and the ERS sequence of this change.
     */
    public Set<TRSCommand> createTrsChangeLogEventCommands() {
        Set<TRSCommand> commands = new LinkedHashSet<TRSCommand>();

        if (changeType.contains(BaseDataChange.ChangeType.CONFIGURATION_COLL_SHAPE_MODIFY.getId()) ||
                        changeType.contains(BaseDataChange.ChangeType.CONFIGURATION_REQ_SHAPE_MODIFY.getId()) ||
                        changeType.contains(BaseDataChange.ChangeType.CONFIGURATION_COLL_SHAPE_CREATE.getId()) ||
                        changeType.contains(BaseDataChange.ChangeType.CONFIGURATION_REQ_SHAPE_CREATE.getId()) ||
                        changeType.contains(BaseDataChange.ChangeType.CONFIGURATION_PROJECT_SHAPE_CREATE.getId())) {
            // Authentication runs only when a shape id matched, and it runs before the URI builder
            // is used.
            ensureAuthenticated();

            OslcUriBuilder uriBuilder = new OslcUriBuilder();
            // All three OSLC version 2 shape URIs are built up front with a null third argument;
            // only the matching ones are used.
            String requirementShapeUri = uriBuilder.getResourceShapeUri(OslcVersion.V2.getVersion(), OslcUriBuilder.ResourceShapeType.LqeReportingRequirement, null);
            String requirementCollectionShapeUri = uriBuilder.getResourceShapeUri(OslcVersion.V2.getVersion(), OslcUriBuilder.ResourceShapeType.LqeReportingRequirementCollection, null);
            String projectShapeUri = uriBuilder.getResourceShapeUri(OslcVersion.V2.getVersion(), OslcUriBuilder.ResourceShapeType.Project, null);
            // Insertion-ordered, so the events reach the command in the order the three checks
            // below add them.
            Set<TRSChangeLogEventData> changeLogEventData = new LinkedHashSet<TRSChangeLogEventData>();

            if (changeType.contains(BaseDataChange.ChangeType.CONFIGURATION_COLL_SHAPE_CREATE.getId()) ||
                            changeType.contains(BaseDataChange.ChangeType.CONFIGURATION_COLL_SHAPE_MODIFY.getId())) {
                // Create and modify share one branch; only the inherited getPrimaryChangeTypeId
                // tells them apart in the event.
                TRSChangeLogEventData requirementCollectionData = new TRSChangeLogEventData(getPrimaryChangeTypeId(changeType), requirementCollectionShapeUri, getErsSequence());
                changeLogEventData.add(requirementCollectionData);
            }

            if (changeType.contains(BaseDataChange.ChangeType.CONFIGURATION_REQ_SHAPE_CREATE.getId()) ||
                            changeType.contains(BaseDataChange.ChangeType.CONFIGURATION_REQ_SHAPE_MODIFY.getId())) {
                TRSChangeLogEventData requirementData = new TRSChangeLogEventData(getPrimaryChangeTypeId(changeType), requirementShapeUri, getErsSequence());
                changeLogEventData.add(requirementData);
            }

            // Project shapes are tested only for the create id; no project shape modify id is
            // checked.
            if (changeType.contains(BaseDataChange.ChangeType.CONFIGURATION_PROJECT_SHAPE_CREATE.getId())) {
                TRSChangeLogEventData projectData = new TRSChangeLogEventData(getPrimaryChangeTypeId(changeType), projectShapeUri, getErsSequence());
                changeLogEventData.add(projectData);
            }

            // Prevents wrapping an empty event set in a command.
            if (changeLogEventData.size() > 0) {
                commands.add(new AddChangeLogEventCommand(trackedResourceSetBuilder, changeLogEventData));
            }
        }
        return commands;
    }
}
