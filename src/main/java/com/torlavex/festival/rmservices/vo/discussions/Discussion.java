package com.torlavex.festival.rmservices.vo.discussions;

import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.List;

/**
 * A discussion on an object.
 */
public interface Discussion extends DiscussionsObject
{
    /**
     * @return the guids of the comments of the discussion
     */
    public List<Guid> getComments();

    /**
     * @return the summary of the discussion
     */
    public DrmlValue getSummary();

    /**
     * @return true if the discussion is closed
     */
    public boolean isClosed();

    /**
     * @return true if the current user may open or close the discussion
     */
    public boolean canChangeStatus();
}
