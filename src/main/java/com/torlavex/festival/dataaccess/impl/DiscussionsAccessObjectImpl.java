/*
 * Gives the discussion and comment data layer a read-through cache and a write queue on top of the
 * IdentifiableObjectManager. Reads look in the manager first and, on a miss, run a query operation
 * from the ServerDiscussions operation manager for the guid involved. Writes build cacheable
 * objects, attach them to an action operation and queue that operation with addOperation, then
 * hand back a DiscussionImpl or CommentImpl wrapper that holds this object. Discussion and comment
 * guids are derived from their parent guids through GuidFactory, and each discussion's comment set
 * is kept in the cache as a set of comment guids.
 */
package com.torlavex.festival.dataaccess.impl;

import com.torlavex.festival.dataaccess.DiscussionsAccessObject;
import com.torlavex.festival.dataaccess.manager.IdentifiableObjectManager;
import com.torlavex.festival.dataaccess.manager.cacheobjects.CacheableComment;
import com.torlavex.festival.dataaccess.manager.cacheobjects.CacheableDiscussion;
import com.torlavex.festival.dataaccess.manager.cacheobjects.CacheableDiscussionsObjectSet;
import com.torlavex.festival.dataaccess.manager.cacheobjects.CacheableDiscussionsObjectSetLocator;
import com.torlavex.festival.dataaccess.manager.cacheobjects.CacheableHashMap;
import com.torlavex.festival.datamodel.api.Comment;
import com.torlavex.festival.datamodel.api.Discussion;
import com.torlavex.festival.datamodel.discussions.AbstractDiscussionsOperation;
import com.torlavex.festival.datamodel.discussions.DiscussionsException;
import com.torlavex.festival.datamodel.discussions.ServerDiscussions;
import com.torlavex.festival.datamodel.impl.discussions.CommentImpl;
import com.torlavex.festival.datamodel.impl.discussions.DiscussionImpl;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiscussionsAccessObjectImpl implements DiscussionsAccessObject
{
    /**
     * Shared by every method, both as the cache that find and findPending read and as the queue
     * that receives each write operation.
     */
    private final IdentifiableObjectManager identifiableObjectManager;

    public DiscussionsAccessObjectImpl(IdentifiableObjectManager identifiableObjectManager)
    {
        this.identifiableObjectManager = identifiableObjectManager;
    }

    @Override
    public Discussion addDiscussionToObject(Guid objectGuid, DrmlValue synopsis,
                                            DrmlValue commentBody, BaselineIndexType baselineIndex,
                                            long objectDataTimestamp, boolean isCurrent)
    {
        // The new discussion's guid is derived from the object it belongs to, so the object guid
        // must be the real parent.
        Guid newDiscussionGuid = GuidFactory.createDiscussionGuid(objectGuid);
        // Preload the cache with the full set of existing discussions on the object.
        getDiscussionsForObject(objectGuid);

        // The discussion is not introduced into the cache here; it reaches the server only as the
        // primary object of the queued create operation.
        CacheableDiscussion cacheableDiscussion = identifiableObjectManager.newInstance(CacheableDiscussion.class,
                                                                                        newDiscussionGuid);
        cacheableDiscussion.setSummary(synopsis);

        AbstractDiscussionsOperation.CreateDiscussionOperation createDiscussionOperation =
                (AbstractDiscussionsOperation.CreateDiscussionOperation)ServerDiscussions.getDiscussionsOperationManager(objectGuid).getActionOperation(AbstractDiscussionsOperation.CreateDiscussionOperation.class);
        createDiscussionOperation.setPrimaryObject(cacheableDiscussion);
        createDiscussionOperation.setObjectToAddDiscussionTo(objectGuid);
        createDiscussionOperation.setBaselineIndex(baselineIndex);
        createDiscussionOperation.setObjectDataTimestamp(objectDataTimestamp);

        // The initial comment's guid is derived from the new discussion guid, so the discussion
        // guid must be created first.
        Guid newCommentGuid = GuidFactory.createCommentGuid(newDiscussionGuid);
        CacheableComment initialComment = identifiableObjectManager.newInstance(CacheableComment.class, newCommentGuid);
        initialComment.setCommentBody(commentBody);
        initialComment.setContainingModuleVersionCurrentAtCreation(isCurrent);

        createDiscussionOperation.setInitialComment(initialComment);

        // Nothing is sent until the operation is queued here; the returned wrapper is built from
        // the local cacheable discussion, not from a server reply.
        identifiableObjectManager.addOperation(createDiscussionOperation);
        Discussion discussion = makeDiscussionObject(cacheableDiscussion);
        return discussion;
    }

    @Override
    public Comment addCommentToDiscussion(Guid discussionGuid, DrmlValue commentBody,
                                          BaselineIndexType baselineIndex, long objectDataTimestamp,
                                          boolean isCurrent)
    {
        // The helper has already appended the new comment guid to the discussion's cached comment
        // set before the operation is queued.
        AbstractDiscussionsOperation.AddCommentToDiscussionOperation addCommentToDiscussionOperation =
                getAddCommentToDiscussionOperation(discussionGuid, commentBody, baselineIndex,
                                                   objectDataTimestamp, isCurrent);
        identifiableObjectManager.addOperation(addCommentToDiscussionOperation);
        // This overload marks the resulting state as unchanged, so the comment neither opens nor
        // closes the discussion; the call is made on the operation object after it has been
        // queued.
        addCommentToDiscussionOperation.setResultingStateUnchanged();
        Comment comment = makeCommentObject(addCommentToDiscussionOperation.getCommentToAdd());
        return comment;
    }

    @Override
    public Comment addCommentToDiscussion(Guid discussionGuid, DrmlValue commentBody,
                                          BaselineIndexType baselineIndex, long objectDataTimestamp,
                                          boolean toOpenDiscussion, boolean isCurrent)
    {
        AbstractDiscussionsOperation.AddCommentToDiscussionOperation addCommentToDiscussionOperation =
                getAddCommentToDiscussionOperation(discussionGuid, commentBody, baselineIndex,
                                                   objectDataTimestamp, isCurrent);
        // true marks the operation open, false marks it closed; closeDiscussion relies on the
        // false branch.
        if(toOpenDiscussion)
        {
            addCommentToDiscussionOperation.setResultingStateOpen();
        }
        else
        {
            addCommentToDiscussionOperation.setResultingStateClosed();
        }
        identifiableObjectManager.addOperation(addCommentToDiscussionOperation);
        Comment comment = makeCommentObject(addCommentToDiscussionOperation.getCommentToAdd());
        return comment;
    }

    /**
     * Builds an add-comment operation but does not queue it; every caller must pass the result to
     * addOperation. The discussion comes from the cache or the server, its comment set is found or
     * created empty, and the new comment guid is added to that set at once, so
     * getCommentsForDiscussion lists the comment before the server has seen it. The asserts run
     * only when assertions are enabled.
     */
    public AbstractDiscussionsOperation.AddCommentToDiscussionOperation getAddCommentToDiscussionOperation(Guid discussionGuid,
                                                                              DrmlValue commentBody,
                                                                              BaselineIndexType baselineIndex,
                                                                              long objectDataTimestamp,
                                                                              boolean isCurrent)
    {
        CacheableDiscussion cacheableDiscussion = getCacheableDiscussion(discussionGuid);
        assert (cacheableDiscussion != null) : "Big problem!" + cacheableDiscussion;
        final Guid commentSetGuid = cacheableDiscussion.getCommentSet();
        assert(commentSetGuid != null) : "CommentSet Guids be added to the CacheableDiscussion prior to cache introduction";
        CacheableDiscussionsObjectSet commentSetObject = getCacheableCommentSet(commentSetGuid);
        assert commentSetObject != null : "CommentSets should be added to the CacheableDiscussion prior to cache introduction";
        // The comment guid is derived from the discussion guid, as in addDiscussionToObject.
        Guid newCommentGuid = GuidFactory.createCommentGuid(cacheableDiscussion.getGuid());
        CacheableComment cacheableComment = identifiableObjectManager.newInstance(CacheableComment.class, newCommentGuid);
        cacheableComment.setCommentBody(commentBody);
        cacheableComment.setContainingModuleVersionCurrentAtCreation(isCurrent);

        commentSetObject.add(cacheableComment.getGuid());

        // The operation comes from the operation manager keyed by the discussion guid, not by the
        // parent object guid.
        AbstractDiscussionsOperation.AddCommentToDiscussionOperation addCommentToDiscussionOperation =
            (AbstractDiscussionsOperation.AddCommentToDiscussionOperation)ServerDiscussions.getDiscussionsOperationManager(cacheableDiscussion.getGuid()).
                    getActionOperation(AbstractDiscussionsOperation.AddCommentToDiscussionOperation.class);
        addCommentToDiscussionOperation.setPrimaryObject(cacheableDiscussion);
        addCommentToDiscussionOperation.setCommentToAdd(cacheableComment);
        addCommentToDiscussionOperation.setBaselineIndex(baselineIndex);
        addCommentToDiscussionOperation.setObjectDataTimestamp(objectDataTimestamp);
        return addCommentToDiscussionOperation;
    }

    /**
     * Same steps as the six-argument addCommentToDiscussion with toOpenDiscussion set to true.
     */
    public Comment openDiscussion(Guid discussionGuid, DrmlValue openingCommentBody,
                                  BaselineIndexType baselineIndex, long objectDataTimestamp,
                                  boolean isCurrent)
    {
        AbstractDiscussionsOperation.AddCommentToDiscussionOperation addCommentToDiscussionOperation =
                getAddCommentToDiscussionOperation(discussionGuid, openingCommentBody, baselineIndex,
                                                   objectDataTimestamp, isCurrent);
        addCommentToDiscussionOperation.setResultingStateOpen();
        identifiableObjectManager.addOperation(addCommentToDiscussionOperation);
        Comment comment = makeCommentObject(addCommentToDiscussionOperation.getCommentToAdd());
        return comment;
    }

    @Override
    public Comment closeDiscussion(Guid discussionGuid, DrmlValue closingCommentBody,
                                   BaselineIndexType baselineIndex, long objectDataTimestamp,
                                   boolean isCurrent)
    {
        // Closing is adding a comment with the resulting state set to closed.
        Comment comment = addCommentToDiscussion(discussionGuid, closingCommentBody, baselineIndex,
                                                 objectDataTimestamp, false, isCurrent);
        return comment;
    }

    @Override
    public List<Comment> getCommentsForDiscussion(Guid discussionGuid)
    {
        // Fetches the discussion from the server on a cache miss and throws DiscussionsException
        // if it does not exist there.
        CacheableDiscussion cacheableDiscussion = getCacheableDiscussion(discussionGuid);
        final Guid commentSetGuid = cacheableDiscussion.getCommentSet();
        assert commentSetGuid != null : "A CommentSet cannot exist independently of a discussion.";
        return findCommentObjectsFromCommentSet(commentSetGuid);
    }

    /**
     * Builds one Comment wrapper per guid in the set's iteration order; each guid goes through
     * getComment, so every uncached comment costs its own server query.
     */
    private List<Comment> findCommentObjectsFromCommentSet(Guid commentSetGuid)
    {
        // getCacheableCommentSet creates and introduces an empty set when none is cached, so an
        // unknown set guid yields an empty list.
        CacheableDiscussionsObjectSet commentSetObject = getCacheableCommentSet(commentSetGuid);
        if(commentSetObject != null)
        {
            List<Comment> fetched = new ArrayList<Comment>();
            for(Guid commentGuid : commentSetObject)
            {
                Comment comment = getComment(commentGuid);
                fetched.add(comment);
            }
            return fetched;
        }
        throw new IllegalStateException();
    }

    @Override
    public List<Discussion> getDiscussionsForObject(Guid objectGuid)
    {
        // The locator guid is derived only from the object guid; the locator then maps that object
        // guid to the guid of its discussion set.
        Guid derivedDiscussionLocatorGuid = GuidFactory.deriveDiscussionsObjectSetLocatorGuid(objectGuid);
        final CacheableDiscussionsObjectSetLocator discussionsObjectSetLocator =
                identifiableObjectManager.find(CacheableDiscussionsObjectSetLocator.class,
                                               derivedDiscussionLocatorGuid);
        List<Discussion> fetched = new ArrayList<Discussion>();
        // A missing locator short-circuits to null so that get is never called on a null locator.
        final CacheableDiscussionsObjectSet discussionSet = (null == discussionsObjectSetLocator) ? null :
                identifiableObjectManager.find(CacheableDiscussionsObjectSet.class,
                                               discussionsObjectSetLocator.get(objectGuid));
        // Without a locator or its discussion set in the cache, the whole discussion set is fetched
        // from the server.
        if(null == discussionSet)
        {
            AbstractDiscussionsOperation.GetDiscussionSetOperation getDiscussionSetOperation =
                    (AbstractDiscussionsOperation.GetDiscussionSetOperation)ServerDiscussions.getDiscussionsOperationManager(objectGuid).getQueryOperation(AbstractDiscussionsOperation.GetDiscussionSetOperation.class);
            getDiscussionSetOperation.setPrimaryIdentifier(objectGuid);
            ServerDiscussions.getDiscussionsOperationManager(objectGuid).executeDiscussionQueryOperation(getDiscussionSetOperation);
            // Discussions fetched this way are wrapped straight from the query result; this branch
            // does not look each one up in the cache.
            List<CacheableDiscussion> retrievedDiscussions = getDiscussionSetOperation.getRetrievedDiscussions();
            for(CacheableDiscussion retrievedDiscussion : retrievedDiscussions)
            {
                Discussion discussion = makeDiscussionObject(retrievedDiscussion);
                fetched.add(discussion);
            }
        }
        else
        {
            // On the cached path each discussion guid goes through getCacheableDiscussion, which
            // can still hit the server per discussion.
            for(Guid discussionGuid : discussionSet)
            {
                CacheableDiscussion cacheableDiscussion = getCacheableDiscussion(discussionGuid);
                Discussion discussion = makeDiscussionObject(cacheableDiscussion);
                fetched.add(discussion);
            }
        }
        return fetched;
    }

    @Override
    public Comment getComment(Guid commentGuid)
    {
        // Unlike getCacheableDiscussion, no not-found exception is raised here; whatever the cache
        // or the query yields is wrapped.
        CacheableComment cacheableComment = getCacheableComment(commentGuid);
        Comment comment = makeCommentObject(cacheableComment);
        return comment;
    }

    @Override
    public Discussion getDiscussion(Guid discussionGuid)
    {
        // Any failure while loading or wrapping the discussion reaches the caller as a
        // DiscussionsException.
        try
        {
            CacheableDiscussion cacheableDiscussion = getCacheableDiscussion(discussionGuid);
            Discussion discussion = makeDiscussionObject(cacheableDiscussion);
            return discussion;
        }
        catch (DiscussionsException e)
        {
            // pass through the well-formed exceptions.
            throw e;
        }
        catch (RuntimeException re)
        {
            // Wrap any other runtime exception.
            throw new DiscussionsException(DiscussionsException.Reason.UNEXPECTED_EXCEPTION,
                                           re,
                                           new Object[]{});
        }
    }

    /**
     * Never returns null: a cache miss runs a server query and an empty result throws
     * DISCUSSION_NOT_FOUND with the guid as its argument. A cached discussion is returned as it
     * stands, with no further query.
     */
    private CacheableDiscussion getCacheableDiscussion(Guid discussionGuid)
    {
        CacheableDiscussion cacheableDiscussion = identifiableObjectManager.find(CacheableDiscussion.class,
                                                                                 discussionGuid);
        if(null == cacheableDiscussion)
        {
            AbstractDiscussionsOperation.GetDiscussionOperation getDiscussionOperation =
                    (AbstractDiscussionsOperation.GetDiscussionOperation)ServerDiscussions.getDiscussionsOperationManager(discussionGuid).getQueryOperation(AbstractDiscussionsOperation.GetDiscussionOperation.class);
            getDiscussionOperation.setPrimaryIdentifier(discussionGuid);
            ServerDiscussions.getDiscussionsOperationManager(discussionGuid).executeDiscussionQueryOperation(getDiscussionOperation);
            cacheableDiscussion = getDiscussionOperation.getRetrievedDiscussion();
            if(null == cacheableDiscussion)
            {
                throw new DiscussionsException(DiscussionsException.Reason.DISCUSSION_NOT_FOUND,
                                               null,
                                               new Object[]{discussionGuid});
            }

            // The discussion returned by the server query is not relied on to carry its comment
            // set guid, so a second query fetches it. Callers such as
            // getAddCommentToDiscussionOperation assert that getCommentSet is non-null.
            AbstractDiscussionsOperation.GetCommentSetOperation getCommentSetOperation =
                    (AbstractDiscussionsOperation.GetCommentSetOperation)ServerDiscussions.getDiscussionsOperationManager(discussionGuid).getQueryOperation(AbstractDiscussionsOperation.GetCommentSetOperation.class);
            getCommentSetOperation.setPrimaryIdentifier(discussionGuid);
            ServerDiscussions.getDiscussionsOperationManager(discussionGuid).executeDiscussionQueryOperation(getCommentSetOperation);

            // Now patch the discussion for the commentSet Guid.
            cacheableDiscussion.setCommentSet(getCommentSetOperation.getCommentSetGuid());
        }
        return cacheableDiscussion;
    }

    private CacheableComment getCacheableComment(Guid commentGuid)
    {
        CacheableComment cacheableComment = identifiableObjectManager.find(CacheableComment.class,
                                                                           commentGuid);
        if(null == cacheableComment)
        {
            AbstractDiscussionsOperation.GetCommentOperation getCommentOperation =
                    (AbstractDiscussionsOperation.GetCommentOperation)ServerDiscussions.getDiscussionsOperationManager(commentGuid).getQueryOperation(AbstractDiscussionsOperation.GetCommentOperation.class);
            getCommentOperation.setPrimaryIdentifier(commentGuid);
            ServerDiscussions.getDiscussionsOperationManager(commentGuid).executeDiscussionQueryOperation(getCommentOperation);
            cacheableComment = getCommentOperation.getRetrievedComment();
        }
        return cacheableComment;
    }

    /**
     * Find-or-create: a missing set is made empty and introduced into the cache, so repeated calls
     * for the same guid return the same object and the result is never null.
     */
    private CacheableDiscussionsObjectSet getCacheableCommentSet(Guid commentSetGuid)
    {
        CacheableDiscussionsObjectSet commentSetObject = identifiableObjectManager.find(
            CacheableDiscussionsObjectSet.class, commentSetGuid);
        if(null == commentSetObject)
        {
            commentSetObject =
                    identifiableObjectManager.newInstance(CacheableDiscussionsObjectSet.class, commentSetGuid);
            identifiableObjectManager.introduce(commentSetObject);
        }
        return commentSetObject;
    }

    /**
     * Find-or-create for a locator, in the same way as getCacheableCommentSet.
     */
    private
    CacheableDiscussionsObjectSetLocator getCacheableDiscussionsObjectSetLocator(Guid discussionsObjectSetLocatorGuid)
    {
        CacheableDiscussionsObjectSetLocator discussionsObjectSetLocator =
                identifiableObjectManager.find(CacheableDiscussionsObjectSetLocator.class,
                                               discussionsObjectSetLocatorGuid);
        if(null == discussionsObjectSetLocator)
        {
            discussionsObjectSetLocator =
                    identifiableObjectManager.newInstance(CacheableDiscussionsObjectSetLocator.class,
                                                          discussionsObjectSetLocatorGuid);
            identifiableObjectManager.introduce(discussionsObjectSetLocator);
        }
        return discussionsObjectSetLocator;
    }


    /**
     * A new wrapper is built on each call; it receives this so that it can load further data
     * through this object.
     */
    private Discussion makeDiscussionObject(CacheableDiscussion cacheableDiscussion)
    {
        return new DiscussionImpl(cacheableDiscussion, this);
    }

    private Comment makeCommentObject(CacheableComment cacheableComment)
    {
        return new CommentImpl(cacheableComment, this);
    }

    @Override
    public Comment getCommentObject(Guid commentGuid)
    {
        Comment comment = getComment(commentGuid);
        return comment;
    }

    @Override
    public Discussion getDiscussionObject(Guid discussionGuid)
    {
        Discussion discussion = getDiscussion(discussionGuid);
        return discussion;
    }

    /**
     * Returns false when the indicator map cannot be found or has no entry for the object. For
     * example, with a map of {A: true}, asking about A gives true and asking about B gives false.
     */
    @Override
    public boolean doDiscussionsExist(Guid documentGuid, Guid objectGuid, BaselineIndexType baselineIndex)
    {
        Map<Guid, Boolean> allDiscussionsExistsIndicator =
                getDiscussionIndicatorCacheableHashMap(documentGuid, objectGuid, baselineIndex);
        if(null != allDiscussionsExistsIndicator)
        {
            Boolean result = allDiscussionsExistsIndicator.get(objectGuid);
            if(null == result)
            {
                return false;
            }
            return result;
        }
        return false;
    }

    /**
     * An empty list returns an empty map without any server query. Objects missing from the
     * indicator map are still added, with a null value rather than false: for [A, B] and a map of
     * {A: true}, the result is {A: true, B: null}. If no map is found, the result is empty. The
     * returned map cannot be modified.
     */
    @Override
    public Map<Guid, Boolean> doDiscussionsExist(Guid documentGuid,
                                                 List<Guid> objectGuids,
                                                 BaselineIndexType baselineIndex)
    {
        Map<Guid, Boolean> discussionsExistsIndicator = new HashMap<Guid, Boolean>();
        if(objectGuids.size() > 0)
        {
            // The map is keyed by document, so one lookup serves every object; the first object's
            // guid only chooses which operation manager runs the query on a miss.
            Map<Guid, Boolean> allDiscussionsExistsIndicator =
                    getDiscussionIndicatorCacheableHashMap(documentGuid, objectGuids.get(0), baselineIndex);
            for(Guid objectGuid : objectGuids)
            {
                if(null != allDiscussionsExistsIndicator)
                {
                    discussionsExistsIndicator.put(objectGuid, allDiscussionsExistsIndicator.get(objectGuid));
                }
            }
        }
        return Collections.unmodifiableMap(discussionsExistsIndicator);
    }

    /**
     * The map's guid is derived from the document guid alone, so once a map is cached it is
     * returned for every later call on that document, whatever baseline index is passed.
     */
    private Map<Guid, Boolean> getDiscussionIndicatorCacheableHashMap(Guid documentGuid, Guid objectGuid,
                                                                      BaselineIndexType baselineIndex)
    {
        Guid hashMapGuid = GuidFactory.deriveDiscussionIndicatorMapGuid(documentGuid);
        CacheableHashMap<Guid, Boolean> cacheableHashMap =
                (CacheableHashMap)identifiableObjectManager.find(CacheableDiscussionsObjectSetLocator.class, hashMapGuid);
        if(null == cacheableHashMap)
        {
            // On a miss the indicator query is run for the object guid and baseline index. The
            // query leaves its result pending in the manager, so it is read back with findPending
            // rather than find, and it can still be null.
            AbstractDiscussionsOperation.GetModuleDiscussionIndicatorOperation getModuleDiscussionIndicatorOperation =
                    (AbstractDiscussionsOperation.GetModuleDiscussionIndicatorOperation)ServerDiscussions.getDiscussionsOperationManager(objectGuid).getQueryOperation(AbstractDiscussionsOperation.GetModuleDiscussionIndicatorOperation.class);
            getModuleDiscussionIndicatorOperation.setPrimaryIdentifier(objectGuid);
            getModuleDiscussionIndicatorOperation.setBaselineIndex(baselineIndex);

            ServerDiscussions.getDiscussionsOperationManager(objectGuid).executeDiscussionQueryOperation(getModuleDiscussionIndicatorOperation);
            cacheableHashMap =
                    (CacheableHashMap)identifiableObjectManager.findPending(CacheableDiscussionsObjectSetLocator.class, hashMapGuid);

        }
        return cacheableHashMap;
    }
}
