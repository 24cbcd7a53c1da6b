/*
 * Lets a notification decide whether it applies to a working set and build TRS change-log
 * commands. The single-letter TrsChangeType ids are matched by substring against change-type
 * strings.
 */
package com.torlavex.festival.notifications.dc;

import com.torlavex.festival.datalayer.trs.command.TRSCommand;

import java.util.Set;

public interface TrsDataChange {

    enum TrsChangeType {
        CREATE("C"), MODIFICATION("M"), DELETE("D");

        private String id;

        private TrsChangeType(String id) {
            this.id = id;
        }

        public String getId() {
            return this.id;
        }
    }

    String getId();

    boolean isSupported(String workingSetId);

    boolean isUnsupportedClientDcn();

    Set<TRSCommand> createTrsChangeLogEventCommands();
}
