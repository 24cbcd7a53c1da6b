/*
 * Exposes one discussion comment as a Comment by reading its body from a cached comment record
 * held in the inherited abstractCacheableObject field.
 */
package com.torlavex.festival.datamodel.impl.discussions;

import com.torlavex.festival.dataaccess.DiscussionsAccessObject;
import com.torlavex.festival.dataaccess.manager.cacheobjects.CacheableComment;
import com.torlavex.festival.datamodel.api.Comment;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.identity.Guid;

public class CommentImpl extends AbstractDiscussionsObject implements Comment
{
  /**
   * Wraps an already loaded cache record: the guid given to the superclass is taken from that
   * record, and the record becomes the state that getCommentBody reads.
   */
  public CommentImpl (CacheableComment cacheableComment, DiscussionsAccessObject discussionsAccessObject)
  {
    super(cacheableComment.getGuid(), discussionsAccessObject);
    this.abstractCacheableObject = cacheableComment;
  }

  /**
   * This constructor does not set abstractCacheableObject, and getCommentBody casts that field to
   * CacheableComment, so a CacheableComment must be there before the body is read.
   */
  public CommentImpl(Guid guid, DiscussionsAccessObject discussionsAccessObject)
  {
    super(guid, discussionsAccessObject);
  }

  public DrmlValue getCommentBody ()
  {
    return ((CacheableComment) abstractCacheableObject).getCommentBody();
  }
}
