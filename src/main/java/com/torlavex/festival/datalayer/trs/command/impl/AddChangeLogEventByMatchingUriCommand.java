/*
 * Applies a set of change log entries by matching URI. run passes each entry in turn to the
 * builder's matching-URI insert, which may add several events for one entry, and traces the count
 * it returns. The set is stored as given rather than copied, so changes made to it before run show
 * up when run iterates.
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
 * Add change event by matching uri.
 *
 */
public class AddChangeLogEventByMatchingUriCommand extends AbstractTrsCommand {

    private Set<TRSChangeLogEventData> trsChangeLogEventData = null;

    public AddChangeLogEventByMatchingUriCommand(TrackedResourceSetBuilder trackedResourceSetBuilder, Set<TRSChangeLogEventData> trsChangeLogEventData) {

        super(trackedResourceSetBuilder);

        // Null is refused so that run and toString can iterate and size the set without checks; an
        // empty set is allowed and makes run do nothing.
        if (trsChangeLogEventData == null) {
            // Should never happen
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] {"The change log data can not be null"});
        }

        this.trsChangeLogEventData = trsChangeLogEventData;

    }

    @Override
    public void run() {
        // No group id is available here, so the empty string is passed and appears as empty in the
        // trace output.
        run("");
    }

    @Override
    public void run(String loggingGroupId) {

        // Entries go one at a time in the set's own iteration order; an exception from the builder
        // ends the loop, leaving the earlier entries already applied.
        for (TRSChangeLogEventData data : trsChangeLogEventData) {

            int totalInserts = getTrackedResourceSetBuilder().addChangeLogEventByMatchingUri(data);

            // The level check uses the TRSCommand logger, while the message itself is written
            // under the concrete class.
            if (LogSystem.isTraceEnabled(TRSCommand.class)) {
                LogSystem.trace(getClass(),
                        "Adding <{0}> TRS change log event by container uri for change type <{1}>, state component flags <{2}>, uri <{3}>, matching uri condition <{4}> and logging group id <{5}>",
                        new Object[] {
                        totalInserts,
                        data.getChangeTypeId(),
                        data.getChangeTypeId(),
                        data.getResourceUri(),
                        data.getMatchingCondition(),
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
