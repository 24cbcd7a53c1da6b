/*
 * Turns one document change notification into cache invalidation and into batches of commands for
 * three builders: a tracked resource set change log, a link query table and a reporting working
 * set. Every helper tests the inherited changeType string, mostly with contains so that one
 * notification can carry several type ids, while DESCENDANTS_ONLY is tested with equals and fires
 * only when changeType is exactly that id. Each create...Commands method derives the module
 * resource URI from the guid and runs a fixed sequence of private helpers that fill sets of
 * exact-URI data and wildcard-pattern data. Each non-empty set is then wrapped in one command. The
 * view, link and config-context sets kept from the constructor, together with the
 * processGcInfoInDcns configuration flag, decide which per-view, per-link and per-context entries
 * are added.
 */
package com.torlavex.festival.notifications.dc;

import com.torlavex.festival.datalayer.DataLayerUtils;
import com.torlavex.festival.datalayer.linkquery.LinkQueryBuilder;
import com.torlavex.festival.datalayer.linkquery.command.LinkQueryCommand;
import com.torlavex.festival.datalayer.linkquery.command.impl.AddLinkQueryCommand;
import com.torlavex.festival.datalayer.linkquery.command.impl.DeleteLinkQueryByLinkCommand;
import com.torlavex.festival.datalayer.linkquery.command.impl.DeleteLinkQueryBySourceUriCommand;
import com.torlavex.festival.datalayer.linkquery.command.impl.DeleteLinkQueryLinkByMatchingUriCommand;
import com.torlavex.festival.datalayer.linkquery.impl.LinkQueryData;
import com.torlavex.festival.datalayer.trs.TrackedResourceSetBuilder;
import com.torlavex.festival.datalayer.trs.command.TRSCommand;
import com.torlavex.festival.datalayer.trs.command.impl.AddChangeLogEventByMatchingUriCommand;
import com.torlavex.festival.datalayer.trs.command.impl.AddChangeLogEventCommand;
import com.torlavex.festival.datalayer.trs.impl.TRSChangeLogEventData;
import com.torlavex.festival.datalayer.util.OslcUriBuilder;
import com.torlavex.festival.datalayer.workingset.WorkingSetBuilder;
import com.torlavex.festival.datalayer.workingset.command.WorkingSetCommand;
import com.torlavex.festival.datalayer.workingset.command.impl.AddWorkingSetChangeByMatchingUriCommand;
import com.torlavex.festival.datalayer.workingset.command.impl.AddWorkingSetChangeCommand;
import com.torlavex.festival.datalayer.workingset.impl.WorkingSetData;
import com.torlavex.festival.datamodel.api.Database;
import com.torlavex.festival.datamodel.api.Document;
import com.torlavex.festival.datamodel.api.ExternalLink;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Mapping;
import com.torlavex.festival.datamodel.api.ViewDefinition;
import com.torlavex.festival.datamodel.impl.data.DatabaseConfigurationImpl;
import com.torlavex.festival.generalservices.addressing.DocumentAddress;
import com.torlavex.festival.generalservices.authentication.FunctionalUserAuthenticationUtils;
import com.torlavex.festival.generalservices.dc.BaseDataChange;
import com.torlavex.festival.generalservices.dc.ConfigContextChangeAttributes;
import com.torlavex.festival.generalservices.dc.DataChangeAttributes;
import com.torlavex.festival.generalservices.dc.LinkChangeAttributes;
import com.torlavex.festival.generalservices.dc.ViewChangeAttributes;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.OslcResource;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmREST;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.util.StringUtils;

/**
 * Document Dc Handles notification events for all levels including
 * GC/views/links/requirements/requirement collections/attribute type/acl
 */
public class DocumentDc extends HierarchicalCacheDc implements HierarchicalCacheUpdate, TrsDataChange, LinkQueryDataChange,
		WorkingSetDataChange {
	
	/**
	 * The three builders are only handed into the command objects created here; no method of this
	 * class calls them directly.
	 */
	private TrackedResourceSetBuilder trackedResourceSetBuilder;
	private LinkQueryBuilder linkQueryBuilder;
	private WorkingSetBuilder workingSetBuilder;
	/**
	 * rmCore supplies view definitions and the module's requirement URIs to the TRS helpers;
	 * rmRest resolves a view id to document and view guids before rmCore is asked for the view.
	 */
	private RmCore rmCore;
	private RmREST rmRest;
	/**
	 * These per-notification detail sets are read once from the change attributes and any of them
	 * may be null; every helper that iterates one checks for null first.
	 */
	private Set<ViewChangeAttributes> viewChanges;
	private Set<LinkChangeAttributes> linkChanges;
	private Set<ConfigContextChangeAttributes> configContextChanges;
	/*
	 * Factor applied to the ERS timestamp of the working set entries.
	 */
	private static final long ERS_TIMESTAMP_OFFSET = 1000L; 
	
	/**
	 * Hands the guid, attributes and authentication helper to the superclass, then keeps the view,
	 * link and config-context sets returned by dataChangeAttributes along with the collaborators.
	 */
	public DocumentDc(Guid guid, DataChangeAttributes dataChangeAttributes, 
					  TrackedResourceSetBuilder trackedResourceSetBuilder,
					  LinkQueryBuilder linkQueryBuilder, WorkingSetBuilder workingSetBuilder,
					  RmCore rmCore, RmREST rmRest,
					  FunctionalUserAuthenticationUtils functionalUserAuthenticationUtils) {
		super(guid, dataChangeAttributes, functionalUserAuthenticationUtils);
		viewChanges = dataChangeAttributes.getViewChanges();
		linkChanges = dataChangeAttributes.getLinkChanges();
		configContextChanges = dataChangeAttributes.getConfigContextChanges();
		this.trackedResourceSetBuilder = trackedResourceSetBuilder;
		this.linkQueryBuilder = linkQueryBuilder;
		this.workingSetBuilder = workingSetBuilder;
		this.rmCore = rmCore;
		this.rmRest = rmRest;
	}
	
	/**
	 * Apply to the database the ERS updates applicable to document dcns.
	 * @param database 	the database to update
	 */
	@Override
	public void performUpdate(Database database) {
		// Only an already cached object is touched; when the lookup returns null the method does
		// nothing.
		HierarchyObject hierarchyObject = database.findHierarchyObjectIfCached(getGuid());
		if (hierarchyObject != null) {
			// A cached object that is not a Document is logged as an error and left unchanged.
			if (hierarchyObject instanceof Document == false) {
				LogSystem.error(getClass(), "Non Document Guid in Unnamed Document Invalidation", new Object[]{});
			} else {
				Document doc = (Document)hierarchyObject;
				// The inherited ersSequence is passed to both the document invalidation and the
				// database type-system invalidation, so both use the same sequence value.
				doc.invalidateAllInDoc(ersSequence);
				// Views are flagged stale in addition to the content invalidation, and then the
				// document's type system is invalidated through the database by the document guid.
				doc.setStaleViews(true);
				database.invalidateTypeSystemForDoc(doc.getGuid(), ersSequence);
			}
		}
	}
	/**
	 * Change types that the Reporting working set accepts. A fresh TreeSet is built on every call
	 * and returned read-only, so callers cannot alter the list and no state is shared between
	 * calls.
	 */
	private Set<BaseDataChange.ChangeType> getWorkingSetSupportedChangeTypes() {
		Set<BaseDataChange.ChangeType> supportedChangeTypeTypes = new TreeSet<BaseDataChange.ChangeType>();
		supportedChangeTypeTypes.add(BaseDataChange.ChangeType.CREATE);
		supportedChangeTypeTypes.add(BaseDataChange.ChangeType.DELETE);
		supportedChangeTypeTypes.add(BaseDataChange.ChangeType.ATTRIBUTE_DEFINITION);
		supportedChangeTypeTypes.add(BaseDataChange.ChangeType.DESCENDANTS_ONLY);
		Set<BaseDataChange.ChangeType> unmodifiedTypes = Collections.unmodifiableSet(supportedChangeTypeTypes); 
		return unmodifiedTypes; 
	}

	/**
	 * TRS accepts the widest list, including ACL, ATTRIBUTE_TYPE, MODIFY_CONVERT and
	 * MODIFY_PROJECT, which only the TRS helpers react to.
	 */
	private Set<BaseDataChange.ChangeType> getTrsSupportedChangeTypes() {
		Set<BaseDataChange.ChangeType> supportedChangeTypeTypes = new TreeSet<BaseDataChange.ChangeType>();
		supportedChangeTypeTypes.add(BaseDataChange.ChangeType.UNNAMED);
		supportedChangeTypeTypes.add(BaseDataChange.ChangeType.CREATE);
		supportedChangeTypeTypes.add(BaseDataChange.ChangeType.MODIFY);
		supportedChangeTypeTypes.add(BaseDataChange.ChangeType.DELETE);
		supportedChangeTypeTypes.add(BaseDataChange.ChangeType.ACL);
		supportedChangeTypeTypes.add(BaseDataChange.ChangeType.ATTRIBUTE_TYPE);
		supportedChangeTypeTypes.add(BaseDataChange.ChangeType.ATTRIBUTE_DEFINITION);
		supportedChangeTypeTypes.add(BaseDataChange.ChangeType.LINK_OPERATION);
		supportedChangeTypeTypes.add(BaseDataChange.ChangeType.DESCENDANTS_ONLY);
		supportedChangeTypeTypes.add(BaseDataChange.ChangeType.MODIFY_CONVERT);
		supportedChangeTypeTypes.add(BaseDataChange.ChangeType.MODIFY_PROJECT);
		Set<BaseDataChange.ChangeType> unmodifiedTypes = Collections.unmodifiableSet(supportedChangeTypeTypes); 
		return unmodifiedTypes; 
	}
	
	/**
	 * Link query accepts BASELINE, the only type that drives the GC associate and disassociate
	 * helpers, but not ACL or attribute changes.
	 */
	private Set<BaseDataChange.ChangeType> getLinkQuerySupportedChangeTypes() {
		Set<BaseDataChange.ChangeType> supportedChangeTypeTypes = new TreeSet<BaseDataChange.ChangeType>();
		supportedChangeTypeTypes.add(BaseDataChange.ChangeType.UNNAMED);
		supportedChangeTypeTypes.add(BaseDataChange.ChangeType.CREATE);
		supportedChangeTypeTypes.add(BaseDataChange.ChangeType.MODIFY);
		supportedChangeTypeTypes.add(BaseDataChange.ChangeType.DELETE);
		supportedChangeTypeTypes.add(BaseDataChange.ChangeType.LINK_OPERATION);
		supportedChangeTypeTypes.add(BaseDataChange.ChangeType.DESCENDANTS_ONLY);
		supportedChangeTypeTypes.add(BaseDataChange.ChangeType.BASELINE);
		Set<BaseDataChange.ChangeType> unmodifiedTypes = Collections.unmodifiableSet(supportedChangeTypeTypes); 
		return unmodifiedTypes; 
	}

	
	/**
	 * @param workingSetId	specific working set id to check (e.g. TRS, Working Set or LinkQuery)
	 * @return	true if supported
	 */
	@Override
	public boolean isSupported(final String workingSetId) {
		// Picks the supported-type list that belongs to the working set kind and lets the
		// inherited two-argument isSupported decide. An id that matches none of the three kinds
		// leaves the result false.
		boolean isSupported = false;
		if (Mapping.WorkingSet.Reporting.is(workingSetId)) {
			isSupported = isSupported(workingSetId, getWorkingSetSupportedChangeTypes());
		} else if (Mapping.WorkingSet.TRS.is(workingSetId)) {
			isSupported = isSupported(workingSetId, getTrsSupportedChangeTypes());
		} else if (Mapping.WorkingSet.LinkQuery.is(workingSetId)) {
			isSupported = isSupported(workingSetId, getLinkQuerySupportedChangeTypes());
		}
		return isSupported;
	}
	
	/**
	 * Builds a wildcard pattern over the module's requirements by replacing every '-M-' with
	 * '-O-%-'. For example, 'x-M-y' becomes 'x-O-%-y', where % (as in SQL LIKE) matches any run of
	 * characters. A URI without the token comes back unchanged.
	 */
	private String getMatchingRequirementUri(String resourceUri) {
		String tokenToFind = "-M-";
		String sqlText = "-O-%-";
		String matchingUri = resourceUri.replace(tokenToFind, sqlText);
		if (LogSystem.isTraceEnabled(this.getClass())) {
			LogSystem.trace(this.getClass(), "Created matching requirement uri sql <{0}> for module uri <{1}>", new Object[]{matchingUri, resourceUri});
		}
		return matchingUri;
	}

	/**
	 * Appends '/view:%' so the pattern covers every view URI under the module: 'x' becomes
	 * 'x/view:%'. processLinks builds view sources in the same 'container/view:id' form.
	 */
	private String getMatchingViewUri(String resourceUri) {
		String sqlText = "/view:%";
		String matchingUri = resourceUri + sqlText;
		if (LogSystem.isTraceEnabled(this.getClass())) {
			LogSystem.trace(this.getClass(), "Created matching view uri sql <{0}> for module uri <{1}>", new Object[]{matchingUri, resourceUri});
		}
		return matchingUri;
	}
	
	/**
	 * This pattern is wider than the one from getMatchingRequirementUri. '-M-' becomes '-%-' and a
	 * trailing % is added, so 'x-M-y' becomes 'x-%-y%', which covers any token in that position
	 * and anything after the URI.
	 */
	private String getMatchingResourceUri(String resourceUri) {
		String tokenToFind = "-M-";
		String sqlText = "-%-";
		String matchingUri = resourceUri.replace(tokenToFind, sqlText);
		matchingUri = matchingUri + "%";
		if (LogSystem.isTraceEnabled(this.getClass())) {
			LogSystem.trace(this.getClass(), "Created matching requirement uri sql <{0}> for module uri <{1}>", new Object[]{matchingUri, resourceUri});
		}
		return matchingUri;
	}

	/**
	 * Collects exact-URI events and pattern events in two separate sets because each set is
	 * applied by a different command type. A set that stays empty yields no command, so the result
	 * can be empty.
	 */
	@Override
	public Set<TRSCommand> createTrsChangeLogEventCommands() {
		// Runs before any helper, so the rmRest and rmCore lookups made by the view and
		// requirement steps happen after it.
		ensureAuthenticated();
		Set<TRSCommand> commands = new LinkedHashSet<TRSCommand>();
		String urnString = getUrnString(dcGuid);
		OslcUriBuilder uriBuilder = new OslcUriBuilder();
		// The module resource URI is both the subject of the direct events and the base of every
		// matching pattern built below.
		String resourceUri = uriBuilder.getResourceUri(urnString);
		Set<TRSChangeLogEventData> changeLogEventData = new LinkedHashSet<TRSChangeLogEventData>();
		createTrsResourceEvents(changeLogEventData, resourceUri);
		createTrsResourceShapeEvents(changeLogEventData, urnString, resourceUri);
		createTrsViewEvents(changeLogEventData, urnString, resourceUri);
		createTrsLinkEvents(changeLogEventData, urnString, resourceUri);
		createTrsAllRequirementEvents(changeLogEventData, resourceUri);
		Set<TRSChangeLogEventData> matchingChangeLogEventData = new LinkedHashSet<TRSChangeLogEventData>();
		// Pattern events carry resourceUri plus a matching URI, built by getTrsRequirementEvent or
		// getTrsViewEvent.
		createTrsMatchingDeleteEvents(matchingChangeLogEventData, resourceUri);
		createTrsMatchingViewEvents(matchingChangeLogEventData, resourceUri);
		createTrsMatchingModifyEvents(matchingChangeLogEventData, resourceUri);
		// LinkedHashSet keeps insertion order, so the direct-event command always comes before the
		// matching-URI command when both exist.
		if (changeLogEventData.size() > 0) {
			commands.add(new AddChangeLogEventCommand(trackedResourceSetBuilder, changeLogEventData));
		}
		if (matchingChangeLogEventData.size() > 0) {
			commands.add(new AddChangeLogEventByMatchingUriCommand(trackedResourceSetBuilder, matchingChangeLogEventData));
		}
		return commands;
	}
	
	/**
	 * Emits one event for the module itself when the change types include CREATE, MODIFY or
	 * DELETE. The event uses the primary id that getPrimaryChangeTypeId derives from the combined
	 * change type string.
	 */
	private void createTrsResourceEvents(Set<TRSChangeLogEventData> changeLogEventData, String resourceUri) {
		if (changeType.contains(ChangeType.CREATE.getId()) ||
			changeType.contains(ChangeType.MODIFY.getId()) ||
			changeType.contains(ChangeType.DELETE.getId())) {
			TRSChangeLogEventData data = new TRSChangeLogEventData(getPrimaryChangeTypeId(getChangeType()), resourceUri, getErsSequence());
			changeLogEventData.add(data);
			if (LogSystem.isTraceEnabled(this.getClass())) {
	            LogSystem.trace(this.getClass(), "Adding resource change log event data <{0}> for change type <{1}>", new Object[]{data, changeType});
			}
		}
	}
	
	/**
	 * Resource shapes for both requirements and requirement collections are reported when the
	 * module is created or deleted, or when an attribute type or definition changes. Both shape
	 * URIs are scoped by the module URN.
	 */
	private void createTrsResourceShapeEvents(Set<TRSChangeLogEventData> changeLogEventData, String containerUrn, String resourceUri) {
		if (changeType.contains(ChangeType.DELETE.getId()) ||
			changeType.contains(ChangeType.CREATE.getId()) ||
			changeType.contains(ChangeType.ATTRIBUTE_TYPE.getId()) ||
			changeType.contains(ChangeType.ATTRIBUTE_DEFINITION.getId())) {
			OslcUriBuilder uriBuilder = new OslcUriBuilder();
			String requirementUri = uriBuilder.getResourceShapeUri(OslcUriBuilder.ResourceShapeType.Requirement, containerUrn);
			String requirementCollectionUri = uriBuilder.getResourceShapeUri(OslcUriBuilder.ResourceShapeType.RequirementCollection, containerUrn);
			TRSChangeLogEventData requirementData = new TRSChangeLogEventData(getPrimaryChangeTypeId(changeType), requirementUri, getErsSequence());
			TRSChangeLogEventData requirementCollectionData = new TRSChangeLogEventData(getPrimaryChangeTypeId(changeType), requirementCollectionUri, getErsSequence());
			changeLogEventData.add(requirementData);
			changeLogEventData.add(requirementCollectionData);
			if (LogSystem.isTraceEnabled(this.getClass())) {
				LogSystem.trace(this.getClass(), "Adding requirement resource shape change log event data <{0}> for change type <{1}>", new Object[]{requirementData, changeType});
				LogSystem.trace(this.getClass(), "Adding requirement collection resource shape change log event data <{0}> for change type <{1}>", new Object[]{requirementCollectionData, changeType});
			}
		}
	} 
	
	/**
	 * Per-view events are emitted only when the notification carries view changes.
	 * DESCENDANTS_ONLY triggers this branch only when changeType is exactly that id; when it is
	 * combined with other ids, one of the other listed types is needed.
	 */
	private void createTrsViewEvents(Set<TRSChangeLogEventData> changeLogEventData, String containerUrn, String resourceUri) {
		if ((changeType.contains(ChangeType.DELETE.getId()) ||
			 changeType.contains(ChangeType.CREATE.getId()) ||
			 changeType.contains(ChangeType.MODIFY.getId()) ||
			 changeType.contains(ChangeType.MODIFY_PROJECT.getId()) ||
			 changeType.contains(ChangeType.ACL.getId()) ||
			 changeType.contains(ChangeType.ATTRIBUTE_TYPE.getId()) ||
			 changeType.equals(ChangeType.DESCENDANTS_ONLY.getId())) && viewChanges != null) {
			OslcUriBuilder uriBuilder = new OslcUriBuilder();
			for (ViewChangeAttributes viewChange : viewChanges) {
				String viewUri = uriBuilder.getResourceUri(containerUrn, viewChange.getViewId());
				ViewDefinition viewDefinition = null;
				// Deleted views skip the lookup; every other view is resolved through rmRest to
				// document and view guids and then fetched through rmCore.
				if (!viewChange.getChangeTypeId().equals(ChangeType.DELETE.getId())) {
					// non-deleted views are only reported if they can still be resolved
					TorlavexUrn urn = new TorlavexUrn(containerUrn);
					DocumentAddress docAddress = rmRest.getDocumentAddress(urn, viewChange.getViewId(), "", true);
					viewDefinition = rmCore.getView(docAddress.getDocumentGuid(), docAddress.getViewGuid());
				}
				// A non-deleted view whose definition came back null is dropped. The event's type
				// comes from the view change's own id passed through getPrimaryChangeTypeId, not
				// from the notification's change type.
				if (viewDefinition != null || 
					viewChange.getChangeTypeId().equals(ChangeType.DELETE.getId())) {
					TRSChangeLogEventData data = new TRSChangeLogEventData(getPrimaryChangeTypeId(viewChange.getChangeTypeId()), viewUri, getErsSequence());
					changeLogEventData.add(data);
					if (LogSystem.isTraceEnabled(this.getClass())) {
						LogSystem.trace(this.getClass(), "Adding view change log event data <{0}> for change type <{1}>", new Object[]{data, changeType});
					}
				}
			}
		}
	}

	/**
	 * Each link change yields an event on the URI of the view that holds the link, typed with the
	 * notification's primary change type. Several link changes in one view therefore produce
	 * events with the same URI.
	 */
	private void createTrsLinkEvents(Set<TRSChangeLogEventData> changeLogEventData, String containerUrn, String resourceUri) {
		if (changeType.contains(ChangeType.LINK_OPERATION.getId())) {
			OslcUriBuilder uriBuilder = new OslcUriBuilder();
			if (linkChanges != null) {
				for (LinkChangeAttributes linkChange : linkChanges) {
					String viewUri = uriBuilder.getResourceUri(containerUrn, linkChange.getViewId());
					TRSChangeLogEventData data = new TRSChangeLogEventData(getPrimaryChangeTypeId(changeType), viewUri, getErsSequence());
					changeLogEventData.add(data);
					if (LogSystem.isTraceEnabled(this.getClass())) {
						LogSystem.trace(this.getClass(), "Adding view change log event data <{0}> for change type <{1}>", new Object[]{data, changeType});
					}
				}
			}
		}
	}
	
	/**
	 * On MODIFY_PROJECT or MODIFY_CONVERT, a requirement-pattern event is added, but only when
	 * generateProjectAreasForProjects is on. With the flag off, these change types add nothing
	 * here.
	 */
	private void createTrsMatchingModifyEvents(Set<TRSChangeLogEventData> changeLogEventData, String resourceUri) {
		if ((changeType.contains(ChangeType.MODIFY_PROJECT.getId()) || convertedProjectArea()) && DatabaseConfigurationImpl.getInstance().generateProjectAreasForProjects()) {
			TRSChangeLogEventData data = getTrsRequirementEvent(resourceUri);
			changeLogEventData.add(data);
			if (LogSystem.isTraceEnabled(this.getClass())) {
				LogSystem.trace(this.getClass(), "Adding matching delete change log event data <{0}> for change type <{1}>", new Object[]{data, changeType});
			}
		}
	}

	/**
	 * A module DELETE also logs one pattern event whose matching URI comes from
	 * getMatchingRequirementUri, rather than one event for each requirement.
	 */
	private void createTrsMatchingDeleteEvents(Set<TRSChangeLogEventData> changeLogEventData, String resourceUri) {
		if (changeType.contains(ChangeType.DELETE.getId())) {
			TRSChangeLogEventData data = getTrsRequirementEvent(resourceUri);
			changeLogEventData.add(data);
			if (LogSystem.isTraceEnabled(this.getClass())) {
				LogSystem.trace(this.getClass(), "Adding matching delete change log event data <{0}> for change type <{1}>", new Object[]{data, changeType});
			}
		}
	}
	
	/**
	 * An attribute definition or ACL change, or a MODIFY with no view list, is reported against
	 * all views through the '/view:%' pattern. A MODIFY that carries view changes is reported view
	 * by view in createTrsViewEvents instead.
	 */
	private void createTrsMatchingViewEvents(Set<TRSChangeLogEventData> changeLogEventData, String resourceUri) {
		if (changeType.contains(ChangeType.ATTRIBUTE_DEFINITION.getId()) || changeType.contains(ChangeType.ACL.getId()) || (changeType.contains(ChangeType.MODIFY.getId()) && viewChanges == null)) {
			TRSChangeLogEventData data = getTrsViewEvent(resourceUri);
			changeLogEventData.add(data);
			if (LogSystem.isTraceEnabled(this.getClass())) {
				LogSystem.trace(this.getClass(), "Adding matching view change log event data <{0}> for change type <{1}>", new Object[]{data, changeType});
			}
		}
	}
	
	/**
	 * True when the change type string contains MODIFY_CONVERT; only createTrsMatchingModifyEvents
	 * reads it.
	 */
	private boolean convertedProjectArea() {
		return changeType.contains(ChangeType.MODIFY_CONVERT.getId());
	}
	
	/**
	 * For creates and attribute type or definition changes, lists every requirement URI of the
	 * module through rmCore and logs one event per URI. An empty collection adds nothing.
	 */
	private void createTrsAllRequirementEvents(Set<TRSChangeLogEventData> changeLogEventData, String resourceUri) {
		if (changeType.contains(ChangeType.CREATE.getId()) ||
			changeType.contains(ChangeType.ATTRIBUTE_TYPE.getId()) ||
			changeType.contains(ChangeType.ATTRIBUTE_DEFINITION.getId())) {
			Collection<String> descendantResourceUris = rmCore.getAllRequirements(resourceUri);
			for (String uri : descendantResourceUris) {
				TRSChangeLogEventData data = new TRSChangeLogEventData(getPrimaryChangeTypeId(changeType), uri, getErsSequence());
				changeLogEventData.add(data);
				if (LogSystem.isTraceEnabled(this.getClass())) {
					LogSystem.trace(this.getClass(), "Adding all module requirements change log event data <{0}> for change type <{1}>", new Object[]{data, changeType});
				}
			}
		}
	}
	
	/**
	 * The four-argument constructor adds the pattern, while the module URI stays as the event's
	 * resource URI.
	 */
	private TRSChangeLogEventData getTrsRequirementEvent(String resourceUri) {
		String matchingUri = getMatchingRequirementUri(resourceUri);
		TRSChangeLogEventData data = new TRSChangeLogEventData(getPrimaryChangeTypeId(changeType), resourceUri, getErsSequence(), matchingUri);
		return data;
	}
	
	/**
	 * Same as getTrsRequirementEvent, but with the '/view:%' pattern that covers all views of the
	 * module.
	 */
	private TRSChangeLogEventData getTrsViewEvent(String resourceUri) {
		String matchingUri = getMatchingViewUri(resourceUri);
		TRSChangeLogEventData data = new TRSChangeLogEventData(getPrimaryChangeTypeId(changeType), resourceUri, getErsSequence(), matchingUri);
		return data;
	}
	
	/**
	 * Fills four buckets, one per link query command type: additions, deletions of specific links,
	 * deletions by source URI and deletions by matching URI. Each non-empty bucket becomes one
	 * command, and they are added in that fixed order.
	 */
	@Override
	public Set<LinkQueryCommand> createLinkQueryCommands() {
		Set<LinkQueryCommand> commands = new LinkedHashSet<LinkQueryCommand>();
		String urnString = getUrnString(dcGuid);
		OslcUriBuilder uriBuilder = new OslcUriBuilder();
		String resourceUri = uriBuilder.getResourceUri(urnString);
		Set<LinkQueryData> addLinkQueryData = new LinkedHashSet<LinkQueryData>();
		Set<LinkQueryData> deleteLinkQueryByLinkData = new LinkedHashSet<LinkQueryData>();
		Set<LinkQueryData> deleteLinkQueryBySourceUriData = new LinkedHashSet<LinkQueryData>();
		Set<LinkQueryData> deleteMatchingUriLinkQueryData = new LinkedHashSet<LinkQueryData>();

		// Four helpers write patterns into deleteMatchingUriLinkQueryData: this one, the all-views
		// delete, the requirement delete and the GC disassociation. The module-level and per-view
		// source deletes share deleteLinkQueryBySourceUriData.
		processOptedInNotification(deleteMatchingUriLinkQueryData, resourceUri);
		createLinkQueryLinksForAllResources(addLinkQueryData, urnString, resourceUri);
		createLinkQueryAddLink(addLinkQueryData, urnString, resourceUri);
		createLinkQueryDeleteLink(deleteLinkQueryByLinkData, urnString, resourceUri);
		createLinkQueryDeleteModuleLinks(deleteLinkQueryBySourceUriData, resourceUri);
		createLinkQueryDeleteAllViewsLinks(deleteMatchingUriLinkQueryData, resourceUri);
		createLinkQueryDeleteByViewIdLinks(deleteLinkQueryBySourceUriData, urnString);
		createLinkQueryDeleteRequirementLinks(deleteMatchingUriLinkQueryData, resourceUri);
		createLinkQueryAssociatedGC(addLinkQueryData, urnString, resourceUri);
		createLinkQueryDisassociatedGC(deleteMatchingUriLinkQueryData, urnString, resourceUri);
	
		if (addLinkQueryData.size() > 0) {
			commands.add(new AddLinkQueryCommand(linkQueryBuilder, addLinkQueryData));
		}
		if (deleteLinkQueryByLinkData.size() > 0) {
			commands.add(new DeleteLinkQueryByLinkCommand(linkQueryBuilder, deleteLinkQueryByLinkData));
		}
		if (deleteLinkQueryBySourceUriData.size() > 0) {
			commands.add(new DeleteLinkQueryBySourceUriCommand(linkQueryBuilder, deleteLinkQueryBySourceUriData));
		}
		if (deleteMatchingUriLinkQueryData.size() > 0) {
			commands.add(new DeleteLinkQueryLinkByMatchingUriCommand(linkQueryBuilder, deleteMatchingUriLinkQueryData));
		}
		
		
		return commands;
	}
	/**
	 * Turns the links found for one config context into link query rows. A collection link's
	 * source is its container URI, suffixed with '/view:' and the containing view when that is
	 * non-blank: container 'x' in view 'v1' gives 'x/view:v1', and a blank view gives 'x'. A
	 * requirement link always uses the bare container, and configContextUri may be null.
	 */
	private void processLinks(Set<LinkQueryData> linkQueryData, Collection<ExternalLink> requirementCollectionLinks, 
						   	  Collection<ExternalLink> requirementLinks, String configContextUri) {
		
		for (ExternalLink links : requirementCollectionLinks) {
			String viewId = (StringUtils.hasText(links.getContainingView()) ? "/view:" + links.getContainingView() : "");
			String sourceUri = links.getContainer() + viewId;
			String targetUri = links.getPath();
			String linkTypeUri = links.getLinkType();
			LinkQueryData data = new LinkQueryData(linkTypeUri, sourceUri, targetUri, OslcResource.ResourceType.RequirementCollection, configContextUri);
			linkQueryData.add(data);
			if (LogSystem.isTraceEnabled(this.getClass())) {
				LogSystem.trace(this.getClass(), "Adding link query data <{0}> for change type <{1}>", new Object[]{data, changeType});
			}
		}
		for (ExternalLink links : requirementLinks) {
			String sourceUri = links.getContainer();
			String targetUri = links.getPath();
			String linkTypeUri = links.getLinkType();
			LinkQueryData data = new LinkQueryData(linkTypeUri, sourceUri, targetUri, OslcResource.ResourceType.Requirement, configContextUri);
			linkQueryData.add(data);
			if (LogSystem.isTraceEnabled(this.getClass())) {
				LogSystem.trace(this.getClass(), "Adding link query data <{0}> for change type <{1}>", new Object[]{data, changeType});
			}
		}
	}
	
	/**
	 * On CREATE, rebuilds every link of the module. With config contexts present and GC processing
	 * on, links are fetched once per context and contexts with an empty URI are skipped. Otherwise
	 * one fetch with a null context is made, which also happens when contexts exist but the flag
	 * is off.
	 */
	private void createLinkQueryLinksForAllResources(Set<LinkQueryData> linkQueryData, String containerUrn, String resourceUri) {
		if (changeType.contains(ChangeType.CREATE.getId())) {
			Collection<ExternalLink> requirementCollectionLinks = new ArrayList<ExternalLink>();
			Collection<ExternalLink> requirementLinks = new ArrayList<ExternalLink>();
			DataLayerUtils dataLayerUtils = new DataLayerUtils();
			if (null != configContextChanges && !configContextChanges.isEmpty() && DatabaseConfigurationImpl.getInstance().processGcInfoInDcns()) {
				for (ConfigContextChangeAttributes configContextAttrs : configContextChanges) {
					
					if (!configContextAttrs.getConfigContextUri().isEmpty()) {
						// The two lists are reused across contexts and are emptied before each
						// fetch, so each context starts from empty lists.
						requirementCollectionLinks.clear();
						requirementLinks.clear();
						dataLayerUtils.populateLinks(resourceUri, requirementCollectionLinks, requirementLinks, configContextAttrs.getConfigContextUri());
						processLinks(linkQueryData, requirementCollectionLinks, requirementLinks, configContextAttrs.getConfigContextUri());
					}
				}
				
			} else {
				dataLayerUtils.populateLinks(resourceUri, requirementCollectionLinks, requirementLinks, null);
				processLinks(linkQueryData, requirementCollectionLinks, requirementLinks, null);
			}
		}
	}
	
	//Creating the LQ links for associating an RM DCN.
	private void createLinkQueryAssociatedGC(Set<LinkQueryData> linkQueryData, String containerUrn, String resourceUri) {
		// For BASELINE with context info, each context whose change type is CREATE gets its links
		// added under that context. The first context with an empty URI ends the method: later
		// contexts are ignored, while rows already added for earlier contexts stay in the bucket.
		if (changeType.contains(ChangeType.BASELINE.getId())) {
			Collection<ExternalLink> requirementCollectionLinks = new ArrayList<ExternalLink>();
			Collection<ExternalLink> requirementLinks = new ArrayList<ExternalLink>();
			DataLayerUtils dataLayerUtils = new DataLayerUtils();
			if (null != configContextChanges && !configContextChanges.isEmpty() && DatabaseConfigurationImpl.getInstance().processGcInfoInDcns()) {
				for (ConfigContextChangeAttributes configContextAttrs : configContextChanges) {
					if (configContextAttrs.getConfigContextUri().isEmpty()) {
						//An empty config context stops processing.
						return;
					}
					
					if (ChangeType.CREATE.getId().equals(configContextAttrs.getChangeTypeId())) {
						requirementCollectionLinks.clear();
						requirementLinks.clear();
						dataLayerUtils.populateLinks(resourceUri, requirementCollectionLinks, requirementLinks, configContextAttrs.getConfigContextUri());
						processLinks(linkQueryData, requirementCollectionLinks, requirementLinks, configContextAttrs.getConfigContextUri());
					}
								
				}
				
			} else {
				// Without context info, or with GC processing off, a BASELINE change adds no rows
				// here and is only traced.
				if (LogSystem.isTraceEnabled(this.getClass())) {
					LogSystem.trace(this.getClass(), "Received version change DCN with no version info", new Object[]{});
				}
			}
		}
	}
	
	
	//Creating the LQ links for disassociating an RM DCN.
	private void createLinkQueryDisassociatedGC(Set<LinkQueryData> linkQueryData, String containerUrn, String resourceUri) {
		// Mirrors the associate helper for contexts whose change type is DELETE. For each such
		// context it queues two matching deletes, one for requirement rows and one for collection
		// rows, using the wide getMatchingResourceUri pattern and that context's URI. An empty
		// context URI ends the method early in the same way.
		if (changeType.contains(ChangeType.BASELINE.getId())) {
			if (null != configContextChanges && !configContextChanges.isEmpty() && DatabaseConfigurationImpl.getInstance().processGcInfoInDcns()) {
				for (ConfigContextChangeAttributes configContextAttrs : configContextChanges) {
					if (configContextAttrs.getConfigContextUri().isEmpty()) {
						//An empty config context stops processing.
						return;
					}
					
					if (ChangeType.DELETE.getId().equals(configContextAttrs.getChangeTypeId())) {
						String matchingRequirementUri = getMatchingResourceUri(resourceUri);
						LinkQueryData data = new LinkQueryData(matchingRequirementUri, OslcResource.ResourceType.Requirement, configContextAttrs.getConfigContextUri());
						linkQueryData.add(data);
						data = new LinkQueryData(matchingRequirementUri, OslcResource.ResourceType.RequirementCollection, configContextAttrs.getConfigContextUri());
						linkQueryData.add(data);
						if (LogSystem.isTraceEnabled(this.getClass())) {
							LogSystem.trace(this.getClass(), "Clearing GC LQ table for <{0}>, <{1}>", new Object[]{resourceUri, configContextAttrs.getConfigContextUri()});
						}	
					}
								
				}
				
			} else {
				if (LogSystem.isTraceEnabled(this.getClass())) {
					LogSystem.trace(this.getClass(), "Received version change DCN with no version info", new Object[]{});
				}
			}
		}
	}
	
	
	
	/**
	 * On module DELETE, queues collection deletes whose source is the module URI: one built
	 * without a context argument and one with '*' as the context. Only the second is traced.
	 */
	private void createLinkQueryDeleteModuleLinks(Set<LinkQueryData> linkQueryData, String resourceUri) {
		if (changeType.contains(ChangeType.DELETE.getId())) {
			LinkQueryData data = new LinkQueryData(resourceUri, OslcResource.ResourceType.RequirementCollection);
			linkQueryData.add(data);
			data = new LinkQueryData(resourceUri, OslcResource.ResourceType.RequirementCollection, "*");
			linkQueryData.add(data);
			if (LogSystem.isTraceEnabled(this.getClass())) {
				LogSystem.trace(this.getClass(), "Adding link query data <{0}> for change type <{1}>", new Object[]{data, changeType});
			}
		}
	}

	/**
	 * Deletes collection rows for all views of the module through the '/view:%' pattern. Only one
	 * form is queued: '*' as the context when context info is present and GC processing is on,
	 * otherwise the no-context constructor.
	 */
	private void createLinkQueryDeleteAllViewsLinks(Set<LinkQueryData> linkQueryData, String resourceUri) {
		if (changeType.contains(ChangeType.DELETE.getId())) {
			String matchingViewUri = getMatchingViewUri(resourceUri);
			LinkQueryData data = null;
			if (null != configContextChanges && !configContextChanges.isEmpty() && DatabaseConfigurationImpl.getInstance().processGcInfoInDcns()){
				data = new LinkQueryData(matchingViewUri, OslcResource.ResourceType.RequirementCollection, "*");
				linkQueryData.add(data);
			} else {
				data = new LinkQueryData(matchingViewUri, OslcResource.ResourceType.RequirementCollection);
				linkQueryData.add(data);
			}
			if (LogSystem.isTraceEnabled(this.getClass())) {
				LogSystem.trace(this.getClass(), "Adding link query data <{0}> for change type <{1}>", new Object[]{data, changeType});
			}
		}
	}

	/**
	 * Runs only when changeType is exactly DESCENDANTS_ONLY. Each view change whose type id
	 * contains DELETE queues two source-URI deletes for that view's URI, one without a context and
	 * one with '*', the same pair the module-level delete uses.
	 */
	private void createLinkQueryDeleteByViewIdLinks(Set<LinkQueryData> linkQueryData, String containerUrn) {
		if (changeType.equals(ChangeType.DESCENDANTS_ONLY.getId()) && viewChanges != null) {
			OslcUriBuilder uriBuilder = new OslcUriBuilder();
			LinkQueryData data = null;
			for (ViewChangeAttributes viewChange : viewChanges) {
				if (viewChange.getChangeTypeId().contains(ChangeType.DELETE.getId())) {
					String viewUri = uriBuilder.getResourceUri(containerUrn, viewChange.getViewId());
					data = new LinkQueryData(viewUri, OslcResource.ResourceType.RequirementCollection);
					linkQueryData.add(data);
					data = new LinkQueryData(viewUri, OslcResource.ResourceType.RequirementCollection, "*");
					linkQueryData.add(data);
					if (LogSystem.isTraceEnabled(this.getClass())) {
						LogSystem.trace(this.getClass(), "Adding link query data <{0}> for view change type <{1}>", new Object[]{data, viewChange.getChangeTypeId()});
					}
				}
			}
		}
	}

	/**
	 * On DELETE, queues a requirement-pattern delete. configContext stays null unless context info
	 * is present and GC processing is on.
	 */
	private void createLinkQueryDeleteRequirementLinks(Set<LinkQueryData> linkQueryData, String resourceUri) {
		if (changeType.contains(ChangeType.DELETE.getId())) {
			String matchingRequirementUri = getMatchingRequirementUri(resourceUri);
			LinkQueryData data = null;
			String configContext = null;
			if (null != configContextChanges && !configContextChanges.isEmpty() && DatabaseConfigurationImpl.getInstance().processGcInfoInDcns()){
				// The assertion states that a single context is expected. With assertions disabled
				// and several contexts present, the loop keeps whichever URI the set yields last.
				assert 1 == configContextChanges.size();
				for (ConfigContextChangeAttributes configContextAttrs : configContextChanges) {
					configContext = configContextAttrs.getConfigContextUri();
				}
				
			}
			data = new LinkQueryData(matchingRequirementUri, OslcResource.ResourceType.Requirement, configContext);
			linkQueryData.add(data);
			if (LogSystem.isTraceEnabled(this.getClass())) {
				LogSystem.trace(this.getClass(), "Adding link query data <{0}> for change type <{1}>", new Object[]{data, changeType});
			}
		}
	}

	//On a create carrying config context info, clears the legacy (non config context) link query entries of the module.
	private void processOptedInNotification(Set<LinkQueryData> linkQueryData, String resourceUri) {
		
		// Acts only when context info is present, and returns at once when GC processing is off.
		// On CREATE it queues two matching deletes without a context argument, one for requirement
		// rows and one for collection rows, over the wide pattern: module 'x-M-y' gives 'x-%-y%'.
		if (null != configContextChanges && !configContextChanges.isEmpty()) {
			if (!DatabaseConfigurationImpl.getInstance().processGcInfoInDcns()) {
				return;
			}
			if (changeType.contains(ChangeType.CREATE.getId()) ) {
				String matchingRequirementUri = getMatchingResourceUri(resourceUri);
				LinkQueryData data = new LinkQueryData(matchingRequirementUri, OslcResource.ResourceType.Requirement);
				linkQueryData.add(data);
				data = new LinkQueryData(matchingRequirementUri, OslcResource.ResourceType.RequirementCollection);
				linkQueryData.add(data);
				if (LogSystem.isTraceEnabled(this.getClass())) {
					LogSystem.trace(this.getClass(),
							"Clearning legacy LQ table for <{0}>",
							new Object[] { resourceUri, changeType });
				}
			}
           return;
		}

	}

	/**
	 * Runs for LINK_OPERATION or MODIFY, or when changeType is exactly DESCENDANTS_ONLY. Each link
	 * change whose type id contains DELETE queues a delete of that exact link: its type, its
	 * source view URI and its target.
	 */
	private void createLinkQueryDeleteLink(Set<LinkQueryData> linkQueryData, String containerUrn, String resourceUri) {
		if (changeType.contains(ChangeType.LINK_OPERATION.getId()) || changeType.contains(ChangeType.MODIFY.getId()) || changeType.equals(ChangeType.DESCENDANTS_ONLY.getId())) {
			OslcUriBuilder uriBuilder = new OslcUriBuilder();
			String configContext = null;
			if (null != configContextChanges && !configContextChanges.isEmpty() && DatabaseConfigurationImpl.getInstance().processGcInfoInDcns()){
				// Same single-context rule as the requirement delete: the context is null unless
				// context info is present and GC processing is on, and the last iterated URI wins.
				assert 1 == configContextChanges.size();
				for (ConfigContextChangeAttributes configContextAttrs : configContextChanges) {
					configContext = configContextAttrs.getConfigContextUri();
				}
				
			}
			LinkQueryData data = null;
			if (linkChanges != null) {
				for (LinkChangeAttributes linkChange : linkChanges) {
					if (linkChange.getChangeTypeId().contains(ChangeType.DELETE.getId())) {
						String sourceUri = uriBuilder.getResourceUri(containerUrn, linkChange.getViewId());
						data = new LinkQueryData(linkChange.getLinkType(), sourceUri, linkChange.getLinkTarget(), 
												 OslcResource.ResourceType.RequirementCollection, configContext);
						linkQueryData.add(data);
						if (LogSystem.isTraceEnabled(this.getClass())) {
							LogSystem.trace(this.getClass(), "Deleting link query data <{0}> for change type <{1}>", new Object[]{data, changeType});
						}
					}
				}
			}
		}
	}

	/**
	 * Counterpart of createLinkQueryDeleteLink for link changes whose type id contains CREATE. It
	 * also runs on a module CREATE but not on DESCENDANTS_ONLY, and it does nothing when there is
	 * no link list.
	 */
	private void createLinkQueryAddLink(Set<LinkQueryData> linkQueryData, String containerUrn, String resourceUri) {
		if ((changeType.contains(ChangeType.LINK_OPERATION.getId()) || changeType.contains(ChangeType.CREATE.getId()) || changeType.contains(ChangeType.MODIFY.getId())) && linkChanges != null) {
			
			String configContext = null;
			if (null != configContextChanges && !configContextChanges.isEmpty() && DatabaseConfigurationImpl.getInstance().processGcInfoInDcns()){
				assert 1 == configContextChanges.size();
				for (ConfigContextChangeAttributes configContextAttrs : configContextChanges) {
					configContext = configContextAttrs.getConfigContextUri();
				}
				
			}
			LinkQueryData data = null;
			OslcUriBuilder uriBuilder = new OslcUriBuilder();
			for (LinkChangeAttributes linkChange : linkChanges) {
				if (linkChange.getChangeTypeId().contains(ChangeType.CREATE.getId())) {
					String sourceUri = uriBuilder.getResourceUri(containerUrn, linkChange.getViewId());
					data = new LinkQueryData(linkChange.getLinkType(), sourceUri, linkChange.getLinkTarget(), 
											 OslcResource.ResourceType.RequirementCollection, configContext);
					linkQueryData.add(data);
					if (LogSystem.isTraceEnabled(this.getClass())) {
						LogSystem.trace(this.getClass(), "Adding link query data <{0}> for change type <{1}>", new Object[]{data, changeType});
					}
				}
			}
		}
	}


	/**
	 * Splits working set entries between an exact-URI bucket and a matching-URI bucket, each
	 * wrapped in its own command when non-empty. Module-level requirement entries and module
	 * deletes go to the matching bucket; the module's own collection entry and per-view entries go
	 * to the exact bucket.
	 */
	@Override
	public Set<WorkingSetCommand> createWorkingSetCommands() {
		Set<WorkingSetCommand> commands = new LinkedHashSet<WorkingSetCommand>();
		String urnString = getUrnString(dcGuid);
		OslcUriBuilder uriBuilder = new OslcUriBuilder();
		String resourceUri = uriBuilder.getResourceUri(urnString);
		Set<WorkingSetData> addWorkingSetData = new LinkedHashSet<WorkingSetData>();
		Set<WorkingSetData> addWorkingSetDataByMatchingUri = new LinkedHashSet<WorkingSetData>();
		addWorkingSetByResourceUri(addWorkingSetData, resourceUri);
		addWorkingSetCreateByViewUri(addWorkingSetData, resourceUri, urnString);
		addWorkingSetCreateByContainerUri(addWorkingSetDataByMatchingUri, resourceUri);
		addWorkingSetDeleteAll(addWorkingSetDataByMatchingUri, resourceUri);
		addWorkingSetDeleteByViewUri(addWorkingSetData, resourceUri, urnString);
		
		if (addWorkingSetData.size() > 0) {
			commands.add(new AddWorkingSetChangeCommand(workingSetBuilder, addWorkingSetData));
		}
		if (addWorkingSetDataByMatchingUri.size() > 0) {
			commands.add(new AddWorkingSetChangeByMatchingUriCommand(workingSetBuilder, addWorkingSetDataByMatchingUri));
		}
		return commands;
	}
	
	/**
	 * For CREATE or ATTRIBUTE_DEFINITION, adds a collection entry for the module itself, with the
	 * module URI in both URI slots. The timestamp is multiplied by ERS_TIMESTAMP_OFFSET, so a
	 * timestamp of 5 becomes 5000.
	 */
	private void addWorkingSetByResourceUri(Set<WorkingSetData> workingSetData, String resourceUri) {
		if (changeType.contains(ChangeType.CREATE.getId()) ||
			changeType.contains(ChangeType.ATTRIBUTE_DEFINITION.getId())) {
			String changeTypeId = getPrimaryChangeTypeId(getChangeType());
			WorkingSetData data = new WorkingSetData(OslcResource.ResourceType.RequirementCollection, changeTypeId, resourceUri, resourceUri, getErsTimestamp() * ERS_TIMESTAMP_OFFSET);
			workingSetData.add(data);
			if (LogSystem.isTraceEnabled(this.getClass())) {
				LogSystem.trace(this.getClass(), "Adding working set data <{0}> for change type <{1}> and uri <{2}>", new Object[]{data, changeType, resourceUri});
			}
		}
	}
	
	/**
	 * Adds a collection entry for each created view, with the view URI first and the module URI
	 * second. The view's own change type, passed through getPrimaryChangeTypeId, decides: a null
	 * primary id, or any type other than CREATE, skips the view.
	 */
	private void addWorkingSetCreateByViewUri(Set<WorkingSetData> workingSetData, String resourceUri, String containerUrn) {
		if ((changeType.contains(ChangeType.CREATE.getId()) ||
			 changeType.equals(ChangeType.DESCENDANTS_ONLY.getId())) && viewChanges != null) {
			OslcUriBuilder uriBuilder = new OslcUriBuilder();
			for (ViewChangeAttributes viewChange : viewChanges) {
				String viewChangeTypeId = getPrimaryChangeTypeId(viewChange.getChangeTypeId());
				if ((viewChangeTypeId != null) && (viewChangeTypeId.equals(ChangeType.CREATE.getId()))) {
					String viewUri = uriBuilder.getResourceUri(containerUrn, viewChange.getViewId());
					WorkingSetData data = new WorkingSetData(OslcResource.ResourceType.RequirementCollection, viewChangeTypeId, viewUri, resourceUri, getErsTimestamp() * ERS_TIMESTAMP_OFFSET);
					workingSetData.add(data);
					if (LogSystem.isTraceEnabled(this.getClass())) {
						LogSystem.trace(this.getClass(), "Adding view working set data <{0}> for change type <{1}> and uri <{2}>", new Object[]{data, changeType, viewUri});
					}
				}
			}
		}
	}
	
	/**
	 * On CREATE, adds one requirement entry for the module to the matching bucket. It always uses
	 * the CREATE id rather than the primary id.
	 */
	private void addWorkingSetCreateByContainerUri(Set<WorkingSetData> workingSetData, String resourceUri) {
		if (changeType.contains(ChangeType.CREATE.getId())) {
			WorkingSetData data = new WorkingSetData(OslcResource.ResourceType.Requirement, ChangeType.CREATE.getId(), resourceUri, resourceUri, getErsTimestamp() * ERS_TIMESTAMP_OFFSET);
			workingSetData.add(data);
			if (LogSystem.isTraceEnabled(this.getClass())) {
				LogSystem.trace(this.getClass(), "Adding working set create data for module requirement data <{0}> for change type <{1}> and uri <{2}>", new Object[]{data, changeType, resourceUri});
			}
		}
	}

	/**
	 * On DELETE, adds one collection entry and one requirement entry for the module, both with the
	 * DELETE id and the same scaled timestamp, to the matching bucket.
	 */
	private void addWorkingSetDeleteAll(Set<WorkingSetData> workingSetData, String resourceUri) {
		if (changeType.contains(ChangeType.DELETE.getId())) {
			WorkingSetData dataRequirementCollection = new WorkingSetData(OslcResource.ResourceType.RequirementCollection, ChangeType.DELETE.getId(), resourceUri, resourceUri, getErsTimestamp() * ERS_TIMESTAMP_OFFSET);
			workingSetData.add(dataRequirementCollection);
			if (LogSystem.isTraceEnabled(this.getClass())) {
				LogSystem.trace(this.getClass(), "Adding working set deleted requirement collections for data <{0}> for change type <{1}>", new Object[]{dataRequirementCollection, changeType});
			}
			WorkingSetData dataRequirement = new WorkingSetData(OslcResource.ResourceType.Requirement, ChangeType.DELETE.getId(), resourceUri, resourceUri, getErsTimestamp() * ERS_TIMESTAMP_OFFSET);
			workingSetData.add(dataRequirement);
			if (LogSystem.isTraceEnabled(this.getClass())) {
				LogSystem.trace(this.getClass(), "Adding working set deleted requirements for data <{0}> for change type <{1}>", new Object[]{dataRequirement, changeType});
			}
		}
	}
	
	/**
	 * Runs only when changeType is exactly DESCENDANTS_ONLY. Every view change whose primary id is
	 * DELETE adds a collection delete for the view URI, paired with the module URI, to the exact
	 * bucket.
	 */
	private void addWorkingSetDeleteByViewUri(Set<WorkingSetData> workingSetData, String resourceUri, String containerUrn) {
		if (changeType.equals(ChangeType.DESCENDANTS_ONLY.getId()) && viewChanges != null) {
			OslcUriBuilder uriBuilder = new OslcUriBuilder();
			for (ViewChangeAttributes viewChange : viewChanges) {
				String viewChangeTypeId = getPrimaryChangeTypeId(viewChange.getChangeTypeId());
				if ((viewChangeTypeId != null) && (viewChangeTypeId.equals(ChangeType.DELETE.getId()))) {
					String viewUri = uriBuilder.getResourceUri(containerUrn, viewChange.getViewId());
					WorkingSetData data = new WorkingSetData(OslcResource.ResourceType.RequirementCollection, ChangeType.DELETE.getId(), viewUri, resourceUri, getErsTimestamp() * ERS_TIMESTAMP_OFFSET);
					workingSetData.add(data);
					if (LogSystem.isTraceEnabled(this.getClass())) {
						LogSystem.trace(this.getClass(), "Adding view working set data <{0}> for change type <{1}> and uri <{2}>", new Object[]{data, changeType, viewUri});
					}
				}
			}
		}
	}
}
