package com.torlavex.festival.rmservices.vo.discussions;

import com.torlavex.festival.generalservices.drml.DrmlValue;

/**
 * A comment of a discussion.
 */
public interface Comment extends DiscussionsObject
{
    /**
     * @return the body of the comment
     */
    public DrmlValue getCommentBody();
}
