package com.torlavex.festival.datamodel.discussions;

import com.torlavex.festival.dataaccess.manager.cacheobjects.AbstractCacheableObject;
import com.torlavex.festival.dataaccess.manager.cacheobjects.CacheableComment;
import com.torlavex.festival.dataaccess.manager.cacheobjects.CacheableDiscussion;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.ArrayList;
import java.util.List;

/**
 * The discussions requests a repository's DiscussionsOperationManager sends. Action operations
 * change discussions; they are queued on the IdentifiableObjectManager and sent when the
 * transaction is written, after which applyResult brings the cached objects in line. Query
 * operations are executed at once, and the manager stores what the server returned in them.
 */
public abstract class AbstractDiscussionsOperation
{
    /**
     * @return the guid the operation is about; it also selects the repository.
     */
    public abstract Guid getPrimaryIdentifier();

    /**
     * A change, made on the cached primary object (a discussion).
     */
    public abstract static class AbstractDiscussionsActionOperation extends AbstractDiscussionsOperation
    {
        /**
         * Null until set; getPrimaryIdentifier then returns null, so the operation has no guid to
         * select a repository by.
         */
        private AbstractCacheableObject primaryObject;
        private BaselineIndexType baselineIndex;
        private long objectDataTimestamp;

        public AbstractCacheableObject getPrimaryObject()
        {
            return primaryObject;
        }

        public void setPrimaryObject(AbstractCacheableObject primaryObject)
        {
            this.primaryObject = primaryObject;
        }

        @Override
        public Guid getPrimaryIdentifier()
        {
            // The guid is read from the cached object on each call, not stored.
            return primaryObject == null ? null : primaryObject.getGuid();
        }

        /**
         * The version of the module the discussed object is in.
         */
        public BaselineIndexType getBaselineIndex()
        {
            return baselineIndex;
        }

        public void setBaselineIndex(BaselineIndexType baselineIndex)
        {
            this.baselineIndex = baselineIndex;
        }

        /**
         * The data timestamp of the discussed object as the user saw it.
         */
        public long getObjectDataTimestamp()
        {
            return objectDataTimestamp;
        }

        /**
         * Zero until set; nothing here checks that it was set.
         */
        public void setObjectDataTimestamp(long objectDataTimestamp)
        {
            this.objectDataTimestamp = objectDataTimestamp;
        }

        /**
         * Called once the server has accepted the operation; brings the cached objects in line with
         * it. Nothing to do by default.
         */
        public void applyResult()
        {
        }
    }

    /**
     * A read of the object with the primary identifier.
     */
    public abstract static class AbstractDiscussionsQueryOperation extends AbstractDiscussionsOperation
    {
        private Guid primaryIdentifier;

        @Override
        public Guid getPrimaryIdentifier()
        {
            return primaryIdentifier;
        }

        public void setPrimaryIdentifier(Guid primaryIdentifier)
        {
            this.primaryIdentifier = primaryIdentifier;
        }
    }

    /**
     * Creates the primary object (the new discussion) on an object, with its first comment.
     */
    public static class CreateDiscussionOperation extends AbstractDiscussionsActionOperation
    {
        private Guid objectToAddDiscussionTo;
        private CacheableComment initialComment;

        public Guid getObjectToAddDiscussionTo()
        {
            return objectToAddDiscussionTo;
        }

        public void setObjectToAddDiscussionTo(Guid objectToAddDiscussionTo)
        {
            this.objectToAddDiscussionTo = objectToAddDiscussionTo;
        }

        public CacheableComment getInitialComment()
        {
            return initialComment;
        }

        public void setInitialComment(CacheableComment initialComment)
        {
            this.initialComment = initialComment;
        }
    }

    /**
     * Adds a comment to the primary object (a discussion) and leaves the discussion open or
     * closed, or as it was.
     */
    public static class AddCommentToDiscussionOperation extends AbstractDiscussionsActionOperation
    {
        /**
         * UNCHANGED is the default, so a comment alone never opens or closes the discussion.
         */
        public enum ResultingState { UNCHANGED, OPEN, CLOSED }

        private CacheableComment commentToAdd;
        private ResultingState resultingState = ResultingState.UNCHANGED;

        public CacheableComment getCommentToAdd()
        {
            return commentToAdd;
        }

        public void setCommentToAdd(CacheableComment commentToAdd)
        {
            this.commentToAdd = commentToAdd;
        }

        public ResultingState getResultingState()
        {
            return resultingState;
        }

        public void setResultingStateUnchanged()
        {
            resultingState = ResultingState.UNCHANGED;
        }

        public void setResultingStateOpen()
        {
            resultingState = ResultingState.OPEN;
        }

        public void setResultingStateClosed()
        {
            resultingState = ResultingState.CLOSED;
        }

        /**
         * Opens or closes the cached discussion as the operation asked.
         */
        @Override
        public void applyResult()
        {
            // Only a cached CacheableDiscussion can be updated; any other primary object is left
            // as it is. OPEN gives setClosed(false), CLOSED gives setClosed(true).
            if (resultingState != ResultingState.UNCHANGED && getPrimaryObject() instanceof CacheableDiscussion)
            {
                ((CacheableDiscussion)getPrimaryObject()).setClosed(resultingState == ResultingState.CLOSED);
            }
        }
    }

    /**
     * Reads one discussion; the retrieved discussion is null when the server has none.
     */
    public static class GetDiscussionOperation extends AbstractDiscussionsQueryOperation
    {
        /**
         * Stays null until the manager stores the server's answer, and stays null when there is
         * none.
         */
        private CacheableDiscussion retrievedDiscussion;

        public CacheableDiscussion getRetrievedDiscussion()
        {
            return retrievedDiscussion;
        }

        public void setRetrievedDiscussion(CacheableDiscussion retrievedDiscussion)
        {
            this.retrievedDiscussion = retrievedDiscussion;
        }
    }

    /**
     * Reads the discussions of the object with the primary identifier.
     */
    public static class GetDiscussionSetOperation extends AbstractDiscussionsQueryOperation
    {
        /**
         * Never null: starts empty, and the setter replaces null with an empty list.
         */
        private List<CacheableDiscussion> retrievedDiscussions = new ArrayList<CacheableDiscussion>();

        public List<CacheableDiscussion> getRetrievedDiscussions()
        {
            return retrievedDiscussions;
        }

        public void setRetrievedDiscussions(List<CacheableDiscussion> retrievedDiscussions)
        {
            // A non-null list is kept as given, not copied, so later changes by the caller show
            // here.
            this.retrievedDiscussions = retrievedDiscussions != null ? retrievedDiscussions : new ArrayList<CacheableDiscussion>();
        }
    }

    /**
     * Reads one comment; the retrieved comment is null when the server has none.
     */
    public static class GetCommentOperation extends AbstractDiscussionsQueryOperation
    {
        private CacheableComment retrievedComment;

        public CacheableComment getRetrievedComment()
        {
            return retrievedComment;
        }

        public void setRetrievedComment(CacheableComment retrievedComment)
        {
            this.retrievedComment = retrievedComment;
        }
    }

    /**
     * Reads the comments of the discussion with the primary identifier; the result is the guid of
     * the comment set, which the manager introduces.
     */
    public static class GetCommentSetOperation extends AbstractDiscussionsQueryOperation
    {
        /**
         * Null until the manager stores the result.
         */
        private Guid commentSetGuid;

        public Guid getCommentSetGuid()
        {
            return commentSetGuid;
        }

        public void setCommentSetGuid(Guid commentSetGuid)
        {
            this.commentSetGuid = commentSetGuid;
        }
    }

    /**
     * Reads which objects of the module containing the primary identifier have discussions; the
     * manager introduces the resulting map under the module's discussion indicator map guid.
     */
    public static class GetModuleDiscussionIndicatorOperation extends AbstractDiscussionsQueryOperation
    {
        /**
         * Separate from the action operations' baseline index, since query operations do not
         * extend that class.
         */
        private BaselineIndexType baselineIndex;

        public BaselineIndexType getBaselineIndex()
        {
            return baselineIndex;
        }

        public void setBaselineIndex(BaselineIndexType baselineIndex)
        {
            this.baselineIndex = baselineIndex;
        }
    }
}
