package com.torlavex.festival.datamodel.impl.base;

/**
 * The status a server returned with a failed request.
 */
public interface ServerStatus
{
    /**
     * A named value the server sent with the status, or null.
     */
    Object getContextValue(String key);

    String getExceptionName();

    /**
     * The server's status identifier; ServerException.Reason.getReason maps it to a reason.
     */
    String getStatId();

    /**
     * The user-presentable status message.
     */
    String getStatMsg();

    String getStatus();
}
