/*
 * Spring MVC controller for the JSON node endpoints, answering tree and attribute requests from
 * the web UI. Each handler asks the RmCore, RmView and RmSession services held by BaseController
 * for data. It stores the results under fixed key names in a ModelAndView for a named view.
 * getAttributes combines attribute values, baseline metadata, an edit permission, an optional
 * redirector URL and module view details. getChildren sorts child nodes for the session locale and
 * reports a missing or soft-deleted container through the error view instead of an empty tree.
 */
package com.torlavex.dwa.web.mvc.controller;

import com.torlavex.dwa.web.mvc.framework.WebArgumentHandler.UndecoratedGuid;
import com.torlavex.festival.datamodel.api.BaselineMetadata;
import com.torlavex.festival.datamodel.impl.data.DatabaseConfigurationImpl;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.GuidHelper;
import com.torlavex.festival.generalservices.licensing.PackageManager;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.rmservices.RmAddressing;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmSession;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.rmservices.impl.vo.core.TreeNodeComparator;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;
import com.torlavex.festival.rmservices.vo.core.NodeResults;
import com.torlavex.festival.rmservices.vo.core.TreeNode;
import com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collections;
import java.util.List;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Jsp based UI controller
 * 
 */
@Controller
@RequestMapping(value =
{
	"/json/doors/node",
	"/json/doors/node/*",
	"/json/doors/documentnode",
	"/json/doors/documentnode/"
})
public class NodeController extends BaseController
{
	// Read once in the constructor, so the setting is fixed for the life of this controller
	// instance.
	private final boolean redirectorUrlEnabled;
		
	/**
	 * Dependency injection constructor
	 */
	public NodeController(MessageSource messageSource, RmCore rmCore, RmView rmView, RmSession rmSession,
			RmAddressing rmAddressing)
	{
		super(messageSource, rmCore, rmView, rmSession);
		
		this.redirectorUrlEnabled = ConfigurationImpl.getInstance().getBooleanProperty(ConfigurationDefinition.BooleanProperty.DISPLAY_REDIRECTOR_URLS);
	}
	
	/**
	 * Returns the attributes of a node.
	 * 
	 * @param objectGuid
	 *            The node guid (e.g. module or artifact guid).
	 * @param viewGuid
	 *            The view guid set on the request (can be null for default view).
	 * @return ModelAndView
	 */
	@RequestMapping(value = "/getAttributes", method =  RequestMethod.POST)
	public ModelAndView getAttributes(UndecoratedGuid objectGuid,UndecoratedGuid viewGuid)
	{
		// The attribute list is fetched first because both the baseline lookup and the edit flag
		// depend on whether the node is a baselined document.
		AttributeValueList avl = getRmCore().getAllAttributeValues(objectGuid.guid);		
		BaselineMetadata baselineMetaData = null;
		if (avl != null ) {
			if( avl.isBaselinedDocument()) {
				// Only baselined documents get metadata; for any other node the view receives a
				// null BASELINE_METADATA.
				baselineMetaData = getRmCore().getBaselineMetaDataForBaseline(objectGuid.guid);
			}
		}
		// The selected node can be a container
		GuidHelper guidHelper = GuidFactory.getGuidTypeHelper(objectGuid.guid);
		// Containers are never editable here, so this feeds the edit flag below.
		boolean isContainer = guidHelper.isGuidAContainer(objectGuid.guid);
		
		PackageManager.UserPackage userPackage = getRmSession().getUserPackage();
		// All three conditions must hold: an editor user looking at a baselined module gets false,
		// and so does an editor looking at a folder.
		boolean overallEditFlag = userPackage.allowsOperationsFor(PackageManager.UserPackage.EDITOR) && !avl.isBaselinedDocument() && !isContainer ;
		
		// Configuration counts as enabled only when the database root URI contains non-whitespace
		// text.
		boolean isConfigurationEnabled = StringUtils.hasText(DatabaseConfigurationImpl.getInstance().getRootUri()); 
		
		// The URL is computed only when both switches are on; otherwise the view gets an empty
		// string rather than null.
		String nodeUrl = (isConfigurationEnabled && redirectorUrlEnabled) ? getUrl(objectGuid, viewGuid) : "";

		String viewName = null;
		String viewDescription = null;
		// View name and description are filled only for a module guid paired with a guid that
		// really is a view; in every other case both stay null.
		if (guidHelper.isGuidAModule(objectGuid.guid) && viewGuid != null && guidHelper.isGuidAView(viewGuid.guid))
		{
			// The cast requires that a module's view definition be a DocumentViewDefinition,
			// otherwise a ClassCastException is thrown.
			DocumentViewDefinition viewDefinition =
					(DocumentViewDefinition) getRmView().getViewDefinition(objectGuid.guid, viewGuid.guid);
			viewName = viewDefinition.getViewName();
			viewDescription = viewDefinition.getViewDescription();
		}
		ModelAndView modelAndView = new ModelAndView(WebConstants.AttributesViewDefinition.VIEW_NAME);
		modelAndView.addObject("OVERALL_EDIT_FLAG", overallEditFlag);
		modelAndView.addObject("ATTRIBUTE_VALUE_LIST", avl);
		modelAndView.addObject("DECORATED_NODE_GUID", objectGuid);
		modelAndView.addObject("NODE_URL", nodeUrl);
		modelAndView.addObject("BASELINE_METADATA", baselineMetaData);
		modelAndView.addObject("MODULE_VIEW_NAME", viewName);
		modelAndView.addObject("MODULE_VIEW_DESCRIPTION", viewDescription);
		return modelAndView;
	}

	private String getUrl(UndecoratedGuid objectGuid,UndecoratedGuid viewGuid) 
	{
		RmCore core=getRmCore();
		// A missing view guid is forwarded as null rather than dereferenced.
		String url=core.getUrl(objectGuid.guid, (null==viewGuid)? null : viewGuid.guid);
		return url;
	}

	
	
	/**
	 * Returns immediate children of a container (either module or folder)
	 * 
	 * @param parentGuid
	 *            The container guid
	 * @param configurationContext
	 *            The configuration context
	 * @param isDelegatedUI
	 *            If the request is made by a delegated UI
	 * @param showBaselineInfoWithGC
	 *            If show baseline info with gc
	 * @param basicInfo
	 *            on children tree - i.e. icon, name only
	 * @return ModelAndView
	 */
	@RequestMapping(value = "/getChildren", method =  RequestMethod.POST)
	public ModelAndView getChildren(Guid parentGuid, String configurationContext, boolean isDelegatedUI, boolean showBaselineInfoWithGC, boolean basicInfo)
	{
		NodeResults<TreeNode> childrenTree=null;
		try
		{
			// basicInfo and isDelegatedUI are passed straight through to the core service, which
			// decides how much detail each child carries.
			childrenTree = getRmCore().getChildren(null, parentGuid, configurationContext, basicInfo,
					isDelegatedUI);
			List<TreeNode> treeNodes = childrenTree.getNodes();
			TreeNodeComparator treeNodeComp = new TreeNodeComparator(UserSession.getUserSessionContext().getLocale());
			// Sorts the node list in place, using the locale of the current user session, so the
			// view receives the nodes already ordered.
			Collections.sort(treeNodes, treeNodeComp);
			// Only on an empty result check whether the container is soft deleted.
			if (0 == treeNodes.size())
			{				
				// The extra server round trip happens only for an empty child list, so a populated
				// container costs a single call.
				boolean softDeleted = isSoftDeleted(parentGuid);
				if (softDeleted)
				{					
					ModelAndView modelAndView = new ModelAndView(WebConstants.ErrorViewDefinition.VIEW_NAME);
					modelAndView.addObject("REASON", WebConstants.DwaErrorMessage.CONTAINER_SOFT_DELETED);
					return modelAndView;
				}
			}
			
			// Uses isEmpty rather than hasText, so a context of a single space still counts as
			// set.
			boolean isConfigurationContextSet = (configurationContext != null && ! configurationContext.isEmpty());
			
			ModelAndView modelAndView = new ModelAndView(WebConstants.NodesTreeViewDefinition.VIEW_NAME);
			modelAndView.addObject("TREE_NODES", treeNodes);
			modelAndView.addObject("IS_DELEGATEDUI", isDelegatedUI);
			modelAndView.addObject("IS_CONFIGURATION_CONTEXT_SET", isConfigurationContextSet);
			modelAndView.addObject("SHOW_BASELINE_INFO_WITH_GC", showBaselineInfoWithGC);
			return modelAndView;
		}
		catch (UncheckedException ue)
		{
			// A container that cannot be found is reported as soft deleted
			if (ue.getGlobalisationKey().name().equals("OBJECT_NOT_FOUND") &&
					(parentGuid != null))
			{
				// Only container guids are turned into the soft-deleted error view; other guid
				// types and other error keys fall through to the rethrow.
				GuidHelper guidHelper = GuidFactory.getGuidTypeHelper(parentGuid);
				if (guidHelper.isGuidAContainer(parentGuid))
				{
					ModelAndView modelAndView = new ModelAndView(WebConstants.ErrorViewDefinition.VIEW_NAME);
					modelAndView.addObject("REASON", WebConstants.DwaErrorMessage.CONTAINER_SOFT_DELETED);
					return modelAndView;
				}
			}
			
			// Any unhandled exception propagates to the framework's error handling.
			throw ue;
		}
	}
	
	/**
	 * Returns if a module has any baseline.
	 * 
	 * @param parentGuid
	 *            The module guid
	 * @param basicInfo
	 * @return ModelAndView
	 */
	@RequestMapping(method =  RequestMethod.POST, value = "/isBaselinePresent")
	public ModelAndView isBaselinePresent(Guid parentGuid, boolean basicInfo)
	{
		boolean isBaselinePresent = false;
		// The initial false is always overwritten by the service result.
		isBaselinePresent = getRmCore().isBaselinePresent(parentGuid, basicInfo);
		ModelAndView modelAndView = new ModelAndView(WebConstants.BaselinePresentInAModuleViewDefinition.VIEW_NAME);
		modelAndView.addObject("IS_BASELINE_PRESENT", isBaselinePresent);
		return modelAndView;
	}

	
	/**
	 * Retrieves container soft deleted status from server.
	 * 
	 * @param guid
	 * @return boolean
	 * 
	 */
	private boolean isSoftDeleted(Guid guid)
	{
		// Fetches the whole attribute list just to read its deleted flag.
		AttributeValueList avl = getRmCore().getAllAttributeValues(guid);
		return avl.isDeleted();
	}
	
	
	/**
	 * Gets the path to node.
	 * 
	 * @return ModelAndView
	 */
	@RequestMapping(value = "/getPath", method =  RequestMethod.POST)
	public ModelAndView getObjectPath(UndecoratedGuid guid)
	{
		String objectPath = "";
		try
		{
			// If the lookup throws, objectPath keeps its empty-string value and the view is still
			// rendered.
			objectPath = getRmCore().getPathToRoot(guid.guid);
		}
		catch (UncheckedException e)
		{
		}
		
		ModelAndView modelAndView = new ModelAndView(WebConstants.ObjectPathViewDefinition.VIEW_NAME);
		modelAndView.addObject("OBJECT_PATH", objectPath);
		// The raw guid is stored, not the UndecoratedGuid wrapper.
		modelAndView.addObject("GUID", guid.guid);
		return modelAndView;
	}
}
