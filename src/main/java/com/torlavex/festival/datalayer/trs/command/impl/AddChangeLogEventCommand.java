/*
 * Applies a set of change log entries one by one through the builder's plain insert and traces how
 * many events each call reports. The set is checked for null at construction and stored as given,
 * not copied.
 */
package com.torlavex.festival.datalayer.trs.command.impl;

import com.torlavex.festival.datalayer.trs.TrackedResourceSetBuilder;
import com.torlavex.festival.datalayer.trs.command.TRSCommand;
import com.torlavex.festival.datalayer.trs.impl.TRSChangeLogEventData;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.util.Set;

/**
 *
 * Add change event.
 *
 */
public class AddChangeLogEventCommand extends AbstractTrsCommand {

    private Set<TRSChangeLogEventData> trsChangeLogEventData = null;

    public AddChangeLogEventCommand(TrackedResourceSetBuilder trackedResourceSetBuilder, Set<TRSChangeLogEventData> trsChangeLogEventData) {

        super(trackedResourceSetBuilder);

        // Null is refused so that run and toString need no checks; an empty set simply makes run a
        // no-op.
        if (trsChangeLogEventData == null) {
            // Should never happen
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] {"The change log data can not be null"});
        }

        this.trsChangeLogEventData = trsChangeLogEventData;

    }

    @Override
    public void run() {
        // Without a caller-supplied group id, the empty string is used and shows up as empty in
        // trace output.
        run("");
    }

    @Override
    public void run(String loggingGroupId) {

        // Order follows the set's iteration; if the builder throws, later entries are not applied
        // but earlier ones already are.
        for (TRSChangeLogEventData data : trsChangeLogEventData) {

            // The returned insert count is used only for the trace message below.
            int totalInserts = getTrackedResourceSetBuilder().addChangeLogEvent(data);

            // Formatting the argument array is skipped unless tracing is on for the TRSCommand
            // logger.
            if (LogSystem.isTraceEnabled(TRSCommand.class)) {
                LogSystem.trace(getClass(),
                        "Adding <{0}> TRS change log event for change type <{1}>, state component flags <{2}>, uri <{3}> and logging group id <{4}>",
                        new Object[] {
                        totalInserts,
                        data.getChangeTypeId(),
                        data.getChangeTypeId(),
                        data.getResourceUri(),
                        loggingGroupId
                });
            }

        }

    }

    @Override
    public String toString() {

        StringBuilder buf = new StringBuilder();

        buf.append("Size: [" + trsChangeLogEventData.size() + "]");
        buf.append(", Data [" + trsChangeLogEventData.toString() + "]");

        return buf.toString();

    }

}
