package com.torlavex.festival.generalservices.dc;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Class used for transferring data change information to the
 * different implementations of data change handling.
 *
 */
public class DataChangeAttributes {

	/**
	 * Enum value which indicates what type of change that went through.
	 * A change on an URI has different impart then a change on the URN
	 * config indicates whether or not the change was with the Configuration.
	 */
	public static enum DcChangeType { GUID_RESOURCE, URI_RESOURCE, CONFIGURATION };

	/** Enum value which indicates what type of change. @see DcChangeType@ */
	private DcChangeType dcChangeType;

	/** Indicates whether or not a change has occurred */
	private boolean hasChanges = false;

	/** The URI of the Resource which have changed. */
	private String uri;

	/** The container URI of the Resource which have changed. */
	private String containerUri;

	/** An ERS sequence number for the change. */
	private long ersSequence;

	/** An ERS timestamp for the change. */
	private long ersTimestamp;

	/** The type of change. */
	private String changeType;

	/** Contains the working set id if relevant to the change. */
	private Set<String> workingSet;

	/** Set of / list of view changes, only relevant to a URN resources */
	private Set<ViewChangeAttributes> viewChanges;

	/** Set of / list of link changes, only relevant to a URN resources */
	private Set<LinkChangeAttributes> linkChanges;

	/** Set of / list of configContext changes */
	private Set<ConfigContextChangeAttributes> configContextChanges;

	public DcChangeType getDcChangeType() {
		return dcChangeType;
	}

	public void setDcChangeType(DcChangeType dcChangeType) {
		this.dcChangeType = dcChangeType;
	}

	public void hasChanges(boolean hasChanges) {
		this.hasChanges = hasChanges;
	}

	public boolean hasChanges() {
		return hasChanges;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getContainerUri() {
		return containerUri;
	}

	public void setContainerUri(String containerUri) {
		this.containerUri = containerUri;
	}

	public long getErsSequence() {
		return ersSequence;
	}
	public void setErsSequence(long ersSequence) {
		this.ersSequence = ersSequence;
	}
	public long getErsTimestamp() {
		return ersTimestamp;
	}
	public void setErsTimestamp(long ersTimestamp) {
		this.ersTimestamp = ersTimestamp;
	}

	public Set<String> getWorkingSet() {
		return workingSet;
	}
	public void setWorkingSet(Set<String> workingSet) {
		this.workingSet = workingSet;
	}
	/**
	 * Creates the set on first add, so a null set (meaning "all working sets") becomes a
	 * restricted one.
	 */
	public void addWorkingSet(String workingSetId) {
		if(this.workingSet == null) {
			this.workingSet = new HashSet<String>();
		}
		this.workingSet.add(workingSetId);
	}

	public String getChangeType() {
		return changeType;
	}
	public void setChangeType(String changeType) {
		this.changeType = changeType;
	}
	/**
	 * LinkedHashSet keeps insertion order and drops entries equal to one already present.
	 */
	public void addViewChange(ViewChangeAttributes view) {
		if(this.viewChanges == null) {
			this.viewChanges = new LinkedHashSet<ViewChangeAttributes>();
		}
		this.viewChanges.add(view);
	}

	public Set<ViewChangeAttributes> getViewChanges() {
		return viewChanges;
	}

	/**
	 * A delete of a link that was created earlier in the same batch cancels both: the create is
	 * removed and the delete is never stored. A delete with no matching create is added as usual.
	 */
	public void addLinkChange(LinkChangeAttributes link) {
		if (this.linkChanges == null) {
			this.linkChanges = new LinkedHashSet<LinkChangeAttributes>();
		}

		LinkChangeAttributes linkReduceCreate = null;

		// check if create and delete of same link exists, if so remove change
		if (link.getChangeTypeId().equals(BaseDataChange.ChangeType.DELETE.getId())) {
			for (LinkChangeAttributes linkChange : linkChanges) {
				// A match needs the same view, link type and target; only the first matching
				// create is removed.
				if (linkChange.getChangeTypeId().equals(BaseDataChange.ChangeType.CREATE.getId()) &&
						linkChange.getViewId().equals(link.getViewId())) {
					if (linkChange.getLinkType().equals(link.getLinkType()) &&
							linkChange.getLinkTarget().equals(link.getLinkTarget())) {
						linkReduceCreate = linkChange;
						break;
					}
				}
			}
		}

		if (linkReduceCreate != null) {
			linkChanges.remove(linkReduceCreate);
		} else {
			this.linkChanges.add(link);
		}
	}

	public Set<LinkChangeAttributes> getLinkChanges() {
		return linkChanges;
	}

	/**
	 * Same cancelling rule as links: a delete removes one earlier create for the same context URI,
	 * and neither is kept.
	 */
	public void addConfigContextChange(ConfigContextChangeAttributes configContext) {
		if (this.configContextChanges == null) {
			this.configContextChanges = new LinkedHashSet<ConfigContextChangeAttributes>();
		}

		ConfigContextChangeAttributes configContextReduceCreate = null;

		// check if create and delete of same configContext exists, if so remove change
		if (configContext.getChangeTypeId().equals(BaseDataChange.ChangeType.DELETE.getId())) {
			for (ConfigContextChangeAttributes configContextChange : configContextChanges) {
				if (configContextChange.getChangeTypeId().equals(BaseDataChange.ChangeType.CREATE.getId())) {
					if (configContextChange.getConfigContextUri().equals(configContext.getConfigContextUri())) {
						configContextReduceCreate = configContextChange;
						break;
					}
				}
			}
		}

		if (configContextReduceCreate != null) {
			configContextChanges.remove(configContextReduceCreate);
		} else {
			this.configContextChanges.add(configContext);
		}
	}

	public Set<ConfigContextChangeAttributes> getConfigContextChanges() {
		return configContextChanges;
	}

	/**
	 * Resets the per-change fields and keeps the ones shared by following changes: type, URIs, ERS
	 * values, working set and config context changes. The object is reused across changes this
	 * way.
	 */
	public void clearNonInherited(){
		this.hasChanges = false;
		this.changeType = null;
		this.viewChanges = null;
		this.linkChanges = null;
	}

	@Override
	public String toString() {

		StringBuilder buf = new StringBuilder();

		buf.append("dcChangeType [" + (dcChangeType == null ? "" : dcChangeType.name()) + "]");
		buf.append(", hasChanges [" + hasChanges + "]");
		buf.append(", uri [" + (uri == null ? "" : uri) + "]");
		buf.append(", containerUri [" + (containerUri == null ? "" : containerUri) + "]");
		buf.append(", ersSequence [" + ersSequence + "]");
		buf.append(", ersTimestamp [" + ersTimestamp + "]");
		buf.append(", changeType [" + (changeType == null ? "" : changeType) + "]");
		buf.append(", workingSet [" + (workingSet == null ? "" : workingSet) + "]");
		buf.append(", viewChanges [" + (viewChanges == null ? "" : viewChanges) + "]");
		buf.append(", linkChanges [" + (linkChanges == null ? "" : linkChanges) + "]");

		return buf.toString();

	}
}
