/*
 * Base for TRS commands: it holds the tracked resource set builder that each subclass's run
 * methods call, and refuses to be constructed without one. Subclasses reach the builder only
 * through the protected getter.
 */
package com.torlavex.festival.datalayer.trs.command.impl;

import com.torlavex.festival.datalayer.trs.TrackedResourceSetBuilder;
import com.torlavex.festival.datalayer.trs.command.TRSCommand;
import com.torlavex.festival.generalservices.exception.InternalException;

/**
 * Abstract TRS command.
 */
public abstract class AbstractTrsCommand implements TRSCommand {

    private TrackedResourceSetBuilder trackedResourceSetBuilder;

    public AbstractTrsCommand(TrackedResourceSetBuilder trackedResourceSetBuilder) {

        // A null builder is rejected here, so the getter never hands null to a subclass.
        if (trackedResourceSetBuilder == null) {
            // Should never happen
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] {"The tracked resource set builder can not be null"});
        }

        this.trackedResourceSetBuilder = trackedResourceSetBuilder;

    }

    protected TrackedResourceSetBuilder getTrackedResourceSetBuilder() {
        return trackedResourceSetBuilder;
    }

}
