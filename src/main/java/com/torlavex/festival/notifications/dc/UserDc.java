/*
 * Turns a user-resource notification into at most one TRS change-log event. It accepts only the
 * TRS working set and only UNNAMED, CREATE, MODIFY and DELETE change types. Building commands
 * first authenticates the functional user. Then it records one event holding the primary change
 * type, the user URI and the ERS sequence. performUpdate does nothing, so the notification only
 * feeds the USER_RESOURCE_CACHE handler and the change log.
 */
package com.torlavex.festival.notifications.dc;

import com.torlavex.festival.datalayer.trs.TrackedResourceSetBuilder;
import com.torlavex.festival.datalayer.trs.command.TRSCommand;
import com.torlavex.festival.datalayer.trs.command.impl.AddChangeLogEventCommand;
import com.torlavex.festival.datalayer.trs.impl.TRSChangeLogEventData;
import com.torlavex.festival.datamodel.api.Database;
import com.torlavex.festival.datamodel.api.Mapping;
import com.torlavex.festival.generalservices.authentication.FunctionalUserAuthenticationUtils;
import com.torlavex.festival.generalservices.dc.BaseDataChange;
import com.torlavex.festival.generalservices.dc.DataChangeAttributes;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

public class UserDc extends ResourceDc implements TrsDataChange {
    private TrackedResourceSetBuilder trackedResourceSetBuilder;

    public UserDc(DataChangeAttributes dataChangeAttributes, TrackedResourceSetBuilder trackedResourceSetBuilder,
            FunctionalUserAuthenticationUtils functionalUserAuthenticationUtils) {
        super(dataChangeAttributes, functionalUserAuthenticationUtils);
        this.trackedResourceSetBuilder = trackedResourceSetBuilder;
    }

    /**
     * Uses the URI as the id, or an empty string when it is null.
     */
    public String getId() {
        return getUri() == null ? "" : getUri();
    }

    @Override
    public void performUpdate(Database database) {
        // do nothing
    }

    @Override
    public CacheHandlerEnum getCacheHandler() {
        return CacheHandlerEnum.USER_RESOURCE_CACHE;
    }

    /**
     * Any working set other than TRS returns false without running the inherited checks.
     */
    @Override
    public boolean isSupported(String workingSetId) {
        boolean isSupported = false;
        if (Mapping.WorkingSet.TRS.is(workingSetId)) {
            isSupported = isSupported(workingSetId, getTrsSupportedChangeTypes());
        }
        return isSupported;
    }

    /**
     * Builds a new set on each call and wraps it read-only. The TreeSet orders entries by
     * ChangeType's natural ordering.
     */
    private Set<ChangeType> getTrsSupportedChangeTypes() {
        Set<ChangeType> supportedChangeTypeTypes = new TreeSet<ChangeType>();

        supportedChangeTypeTypes.add(ChangeType.UNNAMED);
        supportedChangeTypeTypes.add(ChangeType.CREATE);
        supportedChangeTypeTypes.add(ChangeType.MODIFY);
        supportedChangeTypeTypes.add(ChangeType.DELETE);

        final Set<ChangeType> unmodifiedTypes = Collections.unmodifiableSet(supportedChangeTypeTypes);
        return unmodifiedTypes;
    }

    @Override
    public Set<TRSCommand> createTrsChangeLogEventCommands() {
        // Runs first, so a login failure throws InternalException before any event is built.
        ensureAuthenticated();
        final Set<TRSCommand> commands = new LinkedHashSet<TRSCommand>();
        Set<TRSChangeLogEventData> changeLogEventData = new LinkedHashSet<TRSChangeLogEventData>();
        createTrsResourceEvents(changeLogEventData, getUri());
        // Returns an empty set when the change type holds none of the create, modify or delete
        // ids, rather than a command with no events.
        if (changeLogEventData.size() > 0) {
            commands.add(new AddChangeLogEventCommand(this.trackedResourceSetBuilder, changeLogEventData));
        }
        return commands;
    }

    private void createTrsResourceEvents(Set<TRSChangeLogEventData> changeLogEventData, String resourceUri) {
        // Substring matching lets compound change types qualify. getPrimaryChangeTypeId then picks
        // the single type recorded in the event.
        if (changeType.contains(ChangeType.CREATE.getId()) || changeType.contains(ChangeType.MODIFY.getId()) || changeType.contains(ChangeType.DELETE.getId())) {
            final TRSChangeLogEventData data = new TRSChangeLogEventData(getPrimaryChangeTypeId(this.getChangeType()), resourceUri, getErsSequence());
            changeLogEventData.add(data);
            // The guard keeps the argument array from being built when trace logging is off.
            if (LogSystem.isTraceEnabled(getClass())) {
                LogSystem.trace(getClass(), "Adding resource change log event data <{0}> for change type <{1}>", new Object[] { data, changeType });
            }
        }
    }
}
