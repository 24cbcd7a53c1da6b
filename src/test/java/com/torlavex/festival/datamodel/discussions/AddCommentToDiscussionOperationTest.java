package com.torlavex.festival.datamodel.discussions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torlavex.festival.dataaccess.manager.cacheobjects.CacheableDiscussion;
import com.torlavex.festival.datamodel.TestGuid;

import org.junit.Test;

/**
 * Once sent, an added comment opens or closes the cached discussion as asked, or leaves it.
 */
public class AddCommentToDiscussionOperationTest
{
    @Test
    public void appliedResultSetsTheDiscussionStateAsAsked()
    {
        CacheableDiscussion discussion = new CacheableDiscussion(new TestGuid("d"));
        AbstractDiscussionsOperation.AddCommentToDiscussionOperation operation =
                new AbstractDiscussionsOperation.AddCommentToDiscussionOperation();
        operation.setPrimaryObject(discussion);
        // The primary identifier is taken from the discussion set as the primary object.
        assertEquals("d", operation.getPrimaryIdentifier().getObjectId());

        operation.setResultingStateClosed();
        operation.applyResult();
        assertTrue(discussion.isClosed());

        // Applying "unchanged" after "closed" must leave the discussion closed.
        operation.setResultingStateUnchanged();
        operation.applyResult();
        assertTrue(discussion.isClosed());

        operation.setResultingStateOpen();
        operation.applyResult();
        // The same operation can be applied again with a new resulting state.
        assertFalse(discussion.isClosed());
    }
}
