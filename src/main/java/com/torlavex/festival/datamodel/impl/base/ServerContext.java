package com.torlavex.festival.datamodel.impl.base;

import java.io.Serializable;

/**
 * Connection details of one repository server, kept with the data session.
 */
public interface ServerContext extends Serializable
{
    /**
     * The server's URL; its repository part names the repository.
     */
    String getUrl();
}
