/*
 * Presents a discussion as a Discussion whose reads and writes take two routes. The closed flag
 * and the summary come from the cached discussion record. Adding comments, opening, closing and
 * listing comments all go through the DiscussionsAccessObject, keyed by this object's guid. The
 * class declares no fields, so everything it knows sits in the superclass and the cached record.
 */
package com.torlavex.festival.datamodel.impl.discussions;

import com.torlavex.festival.dataaccess.DiscussionsAccessObject;
import com.torlavex.festival.dataaccess.manager.cacheobjects.CacheableDiscussion;
import com.torlavex.festival.datamodel.api.Comment;
import com.torlavex.festival.datamodel.api.Discussion;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.ArrayList;
import java.util.List;

public class DiscussionImpl extends AbstractDiscussionsObject implements Discussion
{
  /**
   * Backs the discussion with a loaded cache record whose guid becomes this object's guid;
   * isClosed and getSummary cast and read that record.
   */
  public DiscussionImpl (CacheableDiscussion cacheableDiscussion, DiscussionsAccessObject discussionsAccessObject)
  {
    super(cacheableDiscussion.getGuid(), discussionsAccessObject);
    this.abstractCacheableObject = cacheableDiscussion;
  }

  public DiscussionImpl(Guid guid, DiscussionsAccessObject discussionsAccessObject)
  {
    super(guid, discussionsAccessObject);
  }

  /**
   * Only the guid of the Comment created by the access object is returned, not the Comment itself.
   */
  public Guid addComment (DrmlValue commentBody, BaselineIndexType baselineIndex, long objectDataTimestamp, boolean isCurrent)
  {
    Comment comment = this.discussionsAccessObject.addCommentToDiscussion(this.getGuid(), commentBody, baselineIndex, objectDataTimestamp, isCurrent);
    return comment.getGuid();
  }

  /**
   * Same as the four-argument form, but openIfRequired is passed through to the access object;
   * setOpen uses this same path with the flag forced to true.
   */
  public Guid addComment (DrmlValue commentBody, BaselineIndexType baselineIndex, long objectDataTimestamp, boolean openIfRequired, boolean isCurrent)
  {
    Comment comment = this.discussionsAccessObject.addCommentToDiscussion(this.getGuid(), commentBody, baselineIndex, objectDataTimestamp, openIfRequired, isCurrent);
    return comment.getGuid();
  }

  public boolean isClosed ()
  {
    return ((CacheableDiscussion) this.abstractCacheableObject).isClosed();
  }

  public void setClosed (DrmlValue closingCommentBody, BaselineIndexType baselineIndex, long objectDataTimestamp, boolean isCurrent)
  {
    // Closing always carries a comment body, which is passed with this guid to the access object's
    // closeDiscussion.
    this.discussionsAccessObject.closeDiscussion(this.getGuid(), closingCommentBody, baselineIndex, objectDataTimestamp, isCurrent);
  }

  public void setOpen (DrmlValue openingCommentBody, BaselineIndexType baselineIndex, long objectDataTimestamp, boolean isCurrent)
  {
    // Reopening is done by adding the opening comment with openIfRequired set to true, and the
    // Comment that comes back is discarded.
    this.discussionsAccessObject.addCommentToDiscussion(this.getGuid(), openingCommentBody, baselineIndex, objectDataTimestamp, true/*openIfRequired*/, isCurrent);
  }

  /**
   * Asks the access object for the comments on every call and maps them to guids in the order they
   * come back; the result is a new ArrayList.
   */
  public List<Guid> getComments ()
  {
    List<Comment> comments = this.discussionsAccessObject.getCommentsForDiscussion(this.getGuid());
    List<Guid> commentGuids = new ArrayList<Guid>();
    for(Comment comment : comments)
    {
      commentGuids.add(comment.getGuid());
    }
    return commentGuids;
  }

  public DrmlValue getSummary ()
  {
    return ((CacheableDiscussion) this.abstractCacheableObject).getSummary();
  }
}
