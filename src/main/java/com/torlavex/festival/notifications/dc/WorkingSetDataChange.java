package com.torlavex.festival.notifications.dc;

import com.torlavex.festival.datalayer.workingset.command.WorkingSetCommand;

import java.util.Set;

/**
 * Implemented by DCN classes so they can determine if DCNs should be supported or not.
 */
public interface WorkingSetDataChange {
    /**
     * Identifier of the DCN this object represents.
     */
    public String getId();

    /**
     * Decides whether this DCN applies to the given working set.
     */
    public boolean isSupported(String workingSet);

    public boolean isUnsupportedClientDcn();

    public Set<WorkingSetCommand> createWorkingSetCommands();
}
