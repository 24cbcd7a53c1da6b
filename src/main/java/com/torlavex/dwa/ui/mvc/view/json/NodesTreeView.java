/*
 * Renders a list of tree nodes from the model as a flat JSON array, with one object per node. When
 * a document node reports baselines, a baseline summary object follows it. renderMergedOutputModel
 * reads three optional Boolean flags from the model, each false unless present, and passes them to
 * writeDatabaseContents for every node. Document tree nodes get extra fields: a decorated guid
 * built from the baseline index and last-modified timestamp, an OSLC links flag, a uri, and a
 * baseline name for baseline entries. Other nodes carry their plain object id and an empty uri.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.ui.DWAGlobalisationKey;
import com.torlavex.dwa.web.mvc.util.DWAUtils;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidList;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.vo.core.DocumentTreeNode;
import com.torlavex.festival.rmservices.vo.core.Node;
import com.torlavex.festival.rmservices.vo.core.TreeNode;
import com.torlavex.festival.widget.WebConstants;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class NodesTreeView extends DWAJSONView implements WebConstants.NodesTreeViewDefinition
{
	public NodesTreeView(MessageSource messageSource, JSONWriter.Mode viewMode)
	{
		super(messageSource, viewMode);
	}

	@Override
	protected void renderMergedOutputModel(JSONWriter jsonWriter, Map modelMap, HttpServletRequest request, HttpServletResponse response)
			throws Exception
	{
		// The list under TREE_NODES is iterated directly, so the model is expected to hold one
		// here.
		List<TreeNode> treeNodes = (List<TreeNode>)modelMap.get("TREE_NODES");
		boolean isDelegatedUI = false;
		boolean isConfigurationContextSet = false;
		boolean showBaselineInfoWithGC = false;

		// Each flag is tested for presence before it is cast, so a missing entry leaves the flag
		// at false instead of being unboxed.
		if (modelMap.get("IS_CONFIGURATION_CONTEXT_SET")!=null) {
			isConfigurationContextSet = (Boolean)modelMap.get("IS_CONFIGURATION_CONTEXT_SET");
		}
		
		if (modelMap.get("IS_DELEGATEDUI")!=null) {
			isDelegatedUI = (Boolean)modelMap.get("IS_DELEGATEDUI");
		}

		if (modelMap.get("SHOW_BASELINE_INFO_WITH_GC")!=null) {
			showBaselineInfoWithGC = (Boolean)modelMap.get("SHOW_BASELINE_INFO_WITH_GC");
		}
		// Each node adds one element to the array, plus a second one right after it when it has
		// baselines. For example, two nodes where the first has 3 baselines give three elements:
		// node, summary, node.
		jsonWriter.array();
		for(TreeNode treeNode : treeNodes )
		{
			writeDatabaseContents(treeNode, jsonWriter, isDelegatedUI, isConfigurationContextSet, showBaselineInfoWithGC);
		}
		jsonWriter.endArray();
	}

	/**
	 * Writes the JSON entry for the given tree node, followed by a baseline
	 * summary entry when the node has baselines.
	 *
	 * @throws Exception
	 */
	protected void writeDatabaseContents(TreeNode treeNode, JSONWriter writer, boolean isDelegatedUI, boolean isConfigurationContextSet, boolean showBaselineInfoWithGC) throws Exception
	{
		// Only document nodes set these two values. For any other node the count stays 0, so no
		// summary object is written.
		int baselineCount = 0;
		String baselineGuid = null;

		writer.object();

		writer.key("mainAttribute");
		if (treeNode instanceof DocumentTreeNode) {
			// The baseline name is appended in parentheses only when the configuration context
			// flag, the show-baseline flag and isActiveResourceAsPerCurrentGC all hold and the
			// node is a BASELINE_ENTRY. For example, "Spec" with baseline "B1" becomes "Spec(B1)".
			// Every other case writes the primary attribute value unchanged.
			if (isConfigurationContextSet && showBaselineInfoWithGC && treeNode.isActiveResourceAsPerCurrentGC()) {
				if (treeNode.getType() == Node.Type.BASELINE_ENTRY) {
					DocumentTreeNode documentTreeNode = (DocumentTreeNode) treeNode;
					writer.value(treeNode.getPrimaryAttributeValue()+ "(" +documentTreeNode.getBaselineName()+")");
				}  else {
					writer.value(treeNode.getPrimaryAttributeValue());
				}
			} else {
				writer.value(treeNode.getPrimaryAttributeValue());
			}
		} else {
			writer.value(treeNode.getPrimaryAttributeValue());
		}
		
		writer.key("moduleType");
		// A BASELINE_ENTRY is reported as the DOCUMENT type whenever the delegated UI flag or the
		// configuration context flag is set. It keeps its own type name only when both flags are
		// false. Every other type is written as its string form.
		if (!isDelegatedUI) {
			if (isConfigurationContextSet) {
				if (treeNode.getType() == Node.Type.BASELINE_ENTRY) {
					writer.value(Node.Type.DOCUMENT);
				} else {
					writer.value(treeNode.getType().toString());
				}
			} else {
				writer.value(treeNode.getType().toString());
			}
		} else {
			if (treeNode.getType() == Node.Type.BASELINE_ENTRY) {
				writer.value(Node.Type.DOCUMENT);
			} else {
				writer.value(treeNode.getType().toString());
			}			
		}
		
		writer.key("isResorceActiveAsPerCurrentGC");
		writer.value(treeNode.isActiveResourceAsPerCurrentGC());

		writer.key("deleted");
		writer.value(treeNode.isDeleted());
		
		// A node without a parent gets no parent key at all, rather than a null value.
		if(null != treeNode.getParent()) {
			writer.key("parent");
			writer.value(treeNode.getParent().getObjectId());
		}
		
		GuidList ancestors = treeNode.getAncestors();
		// The ancestorList key is omitted when the list is null or empty. Otherwise each ancestor
		// becomes an object with a single guid key, in the list's iteration order.
		if(null != ancestors && ancestors.size() > 0) {
			writer.key("ancestorList");
			writer.array();
			for(Guid guid : ancestors){
				writer.object();
				writer.key("guid");
				writer.value(guid.getObjectId());
				writer.endObject();
			}
			writer.endArray();
		}
		
		writer.key("pathToRoot");
		writer.value(treeNode.getPathToRoot());
		// The guid key is written here and its value is chosen by the branch below, so each branch
		// must write exactly one value.
		writer.key("guid");

		if (treeNode instanceof DocumentTreeNode) {
			DocumentTreeNode documentTreeNode = (DocumentTreeNode) treeNode;
			BaselineIndexType baselineIndex = documentTreeNode.getBaselineIndex();
			long lastModifiedTimestamp = documentTreeNode.getLastModifiedTimestamp();
			// The decorated string combines the document guid, the baseline index and the
			// last-modified timestamp. It is kept in baselineGuid so the summary entry refers to
			// the same decorated identity.
			String decoratedDocumentGuid = DWAUtils.decorateGuid(documentTreeNode.getGuid(), baselineIndex, lastModifiedTimestamp);
				
			writer.value(decoratedDocumentGuid);
			baselineCount = documentTreeNode.getBaselineCount();
			baselineGuid = decoratedDocumentGuid;
			// The baselineName key is added only for baseline entries, right after their guid.
			if (treeNode.getType() == Node.Type.BASELINE_ENTRY) {
				writer.key("baselineName");
				writer.value(documentTreeNode.getBaselineName());	
			}
		} else {
			writer.value(treeNode.getGuid().getObjectId());
		}
				
		if (treeNode instanceof DocumentTreeNode) {
			DocumentTreeNode documentTreeNode = (DocumentTreeNode) treeNode;
			writer.key("disableOslcLinks");
			writer.value(documentTreeNode.isDisableOslcLinks());
		}
		
		writer.key("uri");
		// Non-document nodes get an empty uri. Document baseline entries also get an empty uri
		// unless the delegated UI flag is set.
		if (treeNode instanceof DocumentTreeNode) {
			DocumentTreeNode documentTreeNode = (DocumentTreeNode) treeNode;
			if (treeNode.getType() == Node.Type.BASELINE_ENTRY) {
				if (!isDelegatedUI) {
					writer.value("");
				} else {					
					writer.value(documentTreeNode.getUri());					
				}
			} else {
				writer.value(documentTreeNode.getUri());
			}
		} else {
			writer.value("");
		}
		
		writer.endObject();

		// This will return as json object representing the indicator for baslines present on an object
		if (baselineCount > 0) {
			writer.object();
			writer.key("baselineSummaryTitle");
			// The localised title receives the count as its single argument. For example, a count
			// of 3 is passed as Integer 3.
			writer.value(getMessageSource().getMessage(DWAGlobalisationKey.EXPLORER_PANE_BASELINE_INDICATOR_LABEL, new Object[] { Integer.valueOf(baselineCount) }));

			writer.key("moduleType");
			writer.value("BASELINE_SUMMARY");
			
			writer.key("guid");
			writer.value(baselineGuid);
			
			writer.key("mainAttribute");
			// This is the bare primary attribute value, even when the node's own mainAttribute had
			// the baseline name appended.
			writer.value(treeNode.getPrimaryAttributeValue());
			writer.endObject();
		}
	}
}
