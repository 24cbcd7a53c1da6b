/*
 * Serves POST endpoints under /json/doors/discussions that read, create, delete and change the
 * status of discussions and their comments on objects. Reads get discussion and comment data from
 * RmDiscussions, and get permissions and the baseline metadata of the document containing the
 * object from RmCore. Handlers that take text convert it to a DrmlValue first, then call
 * RmDiscussions with the baseline index, data timestamp and guid carried by the UndecoratedGuid.
 * Exceptions from writes are caught and rendered through the discussions error view with the
 * exception attached; on success each operation picks its own view.
 */
package com.torlavex.dwa.web.mvc.controller;

import com.torlavex.dwa.web.mvc.framework.WebArgumentHandler;
import com.torlavex.festival.datamodel.api.BaselineMetadata;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.drml.DrmlTransformations;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.GuidHelper;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmDiscussions;
import com.torlavex.festival.rmservices.RmSession;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.rmservices.impl.vo.discussions.DiscussionPermissions;
import com.torlavex.festival.rmservices.vo.discussions.Comment;
import com.torlavex.festival.rmservices.vo.discussions.Discussion;
import com.torlavex.festival.widget.WebConstants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Discussions controller
 */
@Controller
@RequestMapping({
        "/json/doors/discussions",
        "/json/doors/discussions/*"   
})
public class DiscussionsController extends BaseController {

    // This is the only state beyond what BaseController holds; it is set once in the constructor.
    private final RmDiscussions rmDiscussions;

    public DiscussionsController(MessageSource messageSource, RmCore rmCore, RmView rmView, RmDiscussions rmDiscussions,
            RmSession rmSession) {
        super(messageSource, rmCore, rmView, rmSession);
        this.rmDiscussions = rmDiscussions;
    }

    // Two lookups build the result. The discussion supplies its comment ids in order, then each
    // comment is fetched by its own getComment call. COMMENTS_ORDER keeps that list so the view
    // can render in sequence, because the HashMap in COMMENTS_DATA has no order. A repeated id in
    // the list yields a single map entry.
    @SuppressWarnings("unchecked")
    @RequestMapping(value = "/getComments", method = RequestMethod.POST)
    public ModelAndView getComments(Guid discussionId, WebArgumentHandler.UndecoratedGuid objectId) {
        // get the discussion
        Discussion d = rmDiscussions.getDiscussion(discussionId);
        // get the baseline metadata
        Guid documentGuid = getRmCore().getContainingDocument(objectId.guid);
        // Metadata belongs to the document that contains objectId, not to the discussion itself.
        Map<BaselineIndexType, BaselineMetadata> baselineMetadata = getRmCore().getBaselineMetadata(documentGuid);

        // get the comments
        List<Guid> comments = d.getComments();
        Map<Guid, Comment> commentsData = new HashMap<Guid, Comment>();
        for (Guid commentGuid : comments) {
            Comment c = rmDiscussions.getComment(commentGuid);
            commentsData.put(commentGuid, c);
        }

        ModelAndView mv = new ModelAndView(WebConstants.CommentsViewDefinition.VIEW_NAME);
        mv.addObject("BASELINE_METADATA", baselineMetadata);
        mv.addObject("DOCUMENT_GUID", discussionId);
        mv.addObject("COMMENTS_ORDER", comments);
        mv.addObject("COMMENTS_DATA", commentsData);
        return mv;
    }

    // Permissions are always fetched and CREATABLE is always set, even when reading is refused.
    // When READABLE is false, the discussion data, baseline metadata, baseline index and
    // BEFORE_ONLY keys are all absent from the model, so the view must cope without them.
    @SuppressWarnings("unchecked")
    @RequestMapping(value = "/getDiscussions", method = RequestMethod.POST)
    public ModelAndView getDiscussions(WebArgumentHandler.UndecoratedGuid objectId, Boolean beforeOnly) {
        // check the read and create permissions on the object. 
        DiscussionPermissions discussionsAccess = getRmCore().getDiscussionPermissions(objectId.guid);
        boolean creatable = discussionsAccess.isCreatable();
        boolean readable = discussionsAccess.isReadable();
        // Test for databaseRoot or Folders as these kinds of elements cannot have
        // discussions.
        GuidHelper guidTypeHelper = GuidFactory.getGuidTypeHelper(objectId.guid);
        // The helper is picked per guid by GuidFactory. A database root or a folder counts as
        // unable to hold discussions, whatever its permissions say.
        boolean cannotHaveDiscussions = guidTypeHelper.isGuidADatabaseRoot(objectId.guid) || guidTypeHelper.isGuidAFolder(objectId.guid);

        // create the modelAndView and add the objectGuid
        ModelAndView mv = new ModelAndView(WebConstants.DiscussionsViewDefinition.VIEW_NAME);
        mv.addObject("OBJECT_GUID", objectId);
        mv.addObject("CREATABLE", creatable);

        // For example, a folder whose permissions report readable still gets READABLE false, and
        // the discussion service is never queried for it.
        if (!readable || cannotHaveDiscussions) {
            mv.addObject("READABLE", false);
        } else {
            // only set discussion data if readable
            List<Discussion> discs = rmDiscussions.getDiscussionsOnObject(objectId.guid);
            // extract the baseline metadata
            Guid documentGuid = getRmCore().getContainingDocument(objectId.guid);
            Map<BaselineIndexType, BaselineMetadata> baselineMetadata = getRmCore().getBaselineMetadata(documentGuid);
            mv.addObject("READABLE", true);
            mv.addObject("DISCUSSION_DATA", discs);
            mv.addObject("BASELINE_METADATA", baselineMetadata);
            mv.addObject("BASELINE_INDEX", objectId.baselineIndex);
            // beforeOnly is a Boolean passed through as received, so it may be null if the request
            // omits it.
            mv.addObject("BEFORE_ONLY", beforeOnly);
        }
        return mv;
    }

    // Any Exception from the delete, checked or unchecked, becomes the error view instead of
    // propagating. The success view only echoes the guid.
    @SuppressWarnings("unchecked")
    @RequestMapping(value = "/deleteDiscussion", method = RequestMethod.POST)
    public ModelAndView deleteDiscussion(Guid discussionGuid) {
        try {
            rmDiscussions.deleteDiscussion(discussionGuid);
        }
        catch (Exception e) {
            ModelAndView mv = new ModelAndView(WebConstants.DiscussionsErrorViewDefinition.VIEW_NAME);
            mv.addObject("DISCUSSION_GUID", discussionGuid);
            mv.addObject("EXCEPTION", e);
            return mv;
        }
        ModelAndView mv = new ModelAndView(WebConstants.DiscussionsSuccessViewDefinition.VIEW_NAME);
        mv.addObject("DISCUSSION_GUID", discussionGuid);
        return mv;
    }

    // status must equal "open" or "closed" exactly. A null status throws NullPointerException
    // inside the try, and that exception is rendered as the error view.
    @SuppressWarnings("unchecked")
    @RequestMapping(value = "/changeDiscussionStatus", method = RequestMethod.POST)
    public ModelAndView changeDiscussionStatus(WebArgumentHandler.UndecoratedGuid objectGuid, Guid discussionGuid, String status, String comment) {
        DrmlValue drmlValue = DrmlTransformations.transformPlainTextToDrmlValue(comment);
        // Here a data timestamp of zero passes the check, whereas addDiscussion requires it to be
        // strictly positive.
        assert objectGuid.baselineIndex != null : "A baseline index could not be found for this operation";
        assert objectGuid.dataTimestamp >= 0 : "An objectDataTimestamp could not be found for this operation";
        try {
            if (status.equals("open"))
                rmDiscussions.openDiscussion(discussionGuid, drmlValue, objectGuid.baselineIndex, objectGuid.dataTimestamp, objectGuid.guid);
            else if (status.equals("closed"))
                rmDiscussions.closeDiscussion(discussionGuid, drmlValue, objectGuid.baselineIndex, objectGuid.dataTimestamp, objectGuid.guid);
            else {
                // With assertions enabled, the AssertionError is an Error, not an Exception, so it
                // escapes the catch below. With assertions off, no service call is made and the
                // success view returns the unknown status.
                LogSystem.error(getClass(), "Unknown Status Type: {0}", new Object[] { status });
                assert (false) : status;
            }
        }
        catch (Exception e) {
            ModelAndView mv = new ModelAndView(WebConstants.DiscussionsErrorViewDefinition.VIEW_NAME);
            mv.addObject("DISCUSSION_GUID", discussionGuid);
            mv.addObject("EXCEPTION", e);
            return mv;
        }
        ModelAndView mv = new ModelAndView(WebConstants.ChangeDiscussionStatusViewDefinition.VIEW_NAME);
        mv.addObject("DISCUSSION_GUID", discussionGuid);
        mv.addObject("STATUS", status);
        return mv;
    }

    // Readability is checked again at creation time. If reading is refused, the error view carries
    // DWA_ERROR_MESSAGE instead of EXCEPTION. Its DISCUSSION_GUID holds the object guid, since no
    // discussion exists yet.
    @SuppressWarnings("unchecked")
    @RequestMapping(value = "/addDiscussion", method = RequestMethod.POST)
    public ModelAndView addDiscussion(WebArgumentHandler.UndecoratedGuid objectGuid, Guid documentGuid, String summary, String comment) {
        DrmlValue summaryDrml = DrmlTransformations.transformPlainTextToDrmlValue(summary);
        DrmlValue commentDrml = DrmlTransformations.transformPlainTextToDrmlValue(comment);
        // assert the object carries a baseline index and a data timestamp
        assert objectGuid.baselineIndex != null : "A baseline index could not be found for this operation";
        // Requires a strictly positive timestamp, unlike the checks in changeDiscussionStatus and
        // addComment.
        assert objectGuid.dataTimestamp > 0 : "An objectDataTimestamp could not be found for this operation";
        String permissions;
        Guid discussionGuid;

        try {
            DiscussionPermissions discussionPermissions = getRmCore().getDiscussionPermissions(objectGuid.guid);
            if (!discussionPermissions.isReadable()) {
                ModelAndView mv = new ModelAndView(WebConstants.DiscussionsErrorViewDefinition.VIEW_NAME);
                mv.addObject("DISCUSSION_GUID", objectGuid.guid);
                mv.addObject("DWA_ERROR_MESSAGE", WebConstants.DwaErrorMessage.OBJECT_NO_LONGER_READABLE);
                return mv;
            }
            discussionGuid = rmDiscussions.addDiscussionOnObject(objectGuid.guid, summaryDrml, commentDrml, objectGuid.baselineIndex,
                    objectGuid.dataTimestamp);
            // The fixed permissions string is assigned only after the add succeeds. Because every
            // other path inside the try returns, both locals are definitely assigned when the
            // success view is built.
            permissions = "mc-";
        }
        catch (Exception e) {
            ModelAndView mv = new ModelAndView(WebConstants.DiscussionsErrorViewDefinition.VIEW_NAME);
            mv.addObject("DISCUSSION_GUID", objectGuid.guid);
            mv.addObject("EXCEPTION", e);
            return mv;
        }
        ModelAndView mv = new ModelAndView(WebConstants.DiscussionAddViewDefinition.VIEW_NAME);
        mv.addObject("DISCUSSION_GUID", discussionGuid);
        // documentGuid is echoed from the request; nothing here checks it against the object.
        mv.addObject("DOCUMENT_GUID", documentGuid);
        mv.addObject("PERMISSIONS", permissions);
        return mv;
    }

    @SuppressWarnings("unchecked")
    @RequestMapping(value = "/addComment", method = RequestMethod.POST)
    public ModelAndView addComment(WebArgumentHandler.UndecoratedGuid objectGuid, Guid discussionGuid, String comment) {
        // The same pattern as the status change: the text becomes DRML and the write is attempted.
        // Any Exception becomes the error view, keyed by the discussion guid.
        DrmlValue drmlValue = DrmlTransformations.transformPlainTextToDrmlValue(comment);
        assert objectGuid.baselineIndex != null : "A baseline index could not be found for this operation";
        assert objectGuid.dataTimestamp >= 0 : "An objectDataTimestamp could not be found for this operation";
        try {
            rmDiscussions.addCommentToDiscussion(discussionGuid, drmlValue, objectGuid.baselineIndex, objectGuid.dataTimestamp, objectGuid.guid);
        }
        catch (Exception e) {
            ModelAndView mv = new ModelAndView(WebConstants.DiscussionsErrorViewDefinition.VIEW_NAME);
            mv.addObject("DISCUSSION_GUID", discussionGuid);
            mv.addObject("EXCEPTION", e);
            return mv;
        }
        ModelAndView mv = new ModelAndView(WebConstants.DiscussionsSuccessViewDefinition.VIEW_NAME);
        mv.addObject("DISCUSSION_GUID", discussionGuid);
        return mv;
    }

    // Exposes the injected service to subclasses.
    protected RmDiscussions getRmDiscussions() {
        return rmDiscussions;
    }
}
