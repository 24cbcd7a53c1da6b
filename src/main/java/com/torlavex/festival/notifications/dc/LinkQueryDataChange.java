package com.torlavex.festival.notifications.dc;

import com.torlavex.festival.datalayer.linkquery.command.LinkQueryCommand;

import java.util.Set;

/**
 * LinkQueryDataChange -- Defines the generalised Link Query behaviour of DCs
 */
public interface LinkQueryDataChange {

   /**
    * Data Change GUID (URN)
    * 
    * @return The data change GUID as an URN
    */
   public String getId();

   /**
    * Whether the DC supports this change type.
    * 
    * @param name
    *           The name of the change type
    * @return TRUE if this DC supports the change type
    */
   public boolean isSupported(String name);

   /**
    * Is the change an unsupported client DCN?
    * 
    * @return TRUE if the change is unsupported
    */
   public boolean isUnsupportedClientDcn();

   /**
    * Generate a set of commands that are to be executed to determine things link
    * relationships (Trace & Coverage) that are to be updated.
    * 
    * @return The set of commands for this data change
    */
   public Set<LinkQueryCommand> createLinkQueryCommands();

}
