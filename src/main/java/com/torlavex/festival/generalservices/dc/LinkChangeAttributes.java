/*
 * Holds one link change: view, change type, link type and target. The constructor turns every null
 * into an empty string, so the getters never return null. equals and hashCode compare all four
 * fields by value, while compareTo orders by viewId alone.
 */
package com.torlavex.festival.generalservices.dc;

/*
 * <LinkChange viewId="guid" changeType="added" type="dc:inRFP" target="/1/1"/>
 */
public class LinkChangeAttributes
	implements Comparable<LinkChangeAttributes> {

	private String viewId;
	private String changeTypeId;
	private String linkTarget;
	private String linkType;

	/**
	 * Normalising null to an empty string means a LinkChange built with a null target equals one
	 * built with an empty target.
	 */
	public LinkChangeAttributes(
		String viewId,
		String changeTypeId,
		String linkType,
		String linkTarget) {

		this.viewId = (viewId == null) ? "" : viewId;
		this.changeTypeId = (changeTypeId == null) ? "" : changeTypeId;
		this.linkType = (linkType == null) ? "" : linkType;
		this.linkTarget = (linkTarget == null) ? "" : linkTarget;
	}

	public String getViewId() {
		return viewId;
	}

	public String getChangeTypeId() {
		return changeTypeId;
	}

	public String getLinkType() {
		return linkType;
	}

	public String getLinkTarget() {
		return linkTarget;
	}
	
	@Override
	public int hashCode() {
		// The hash is the sum of the four field hash codes plus 1. Addition ignores which field
		// holds which string, so swapping the linkType and linkTarget values gives the same hash,
		// although equals still tells the two apart.
		int result = 1;
		
		if (viewId != null)
			result += viewId.hashCode();
		
		if (changeTypeId != null)
			result += changeTypeId.hashCode();
		
		if (linkType != null)
			result += linkType.hashCode();
		
		if (linkTarget != null)
			result += linkTarget.hashCode();
		
		return result;
	}
		
	@Override
	public boolean equals(Object object) {
		
		// Check if this is the same instance
		if (super.equals(object)) {
			return true;
		}
		
		// Check if the object is a LinkChangeAttributes
		if (object instanceof LinkChangeAttributes) {
			LinkChangeAttributes linkChangeAttributes = (LinkChangeAttributes) object;
			if ((linkChangeAttributes.getViewId() != null) &&
				(getViewId() == null)) {
				return false;
			}
			
			if ((linkChangeAttributes.getViewId() != null) &&
				(getViewId() != null) &&
				(!(linkChangeAttributes.getViewId().equals(getViewId())))) {
				return false;
			}
			
			if ((linkChangeAttributes.getChangeTypeId() == null) &&
				(getChangeTypeId() != null)) {
				return false;
			}
			
			if ((linkChangeAttributes.getChangeTypeId() != null) &&
				(getChangeTypeId() != null) &&
				(!(linkChangeAttributes.getChangeTypeId().equals(
					getChangeTypeId())))) {
				return false;
			}
			
			if ((linkChangeAttributes.getLinkType() == null) &&
				(getLinkType() != null)) {
				return false;
			}
			
			if ((linkChangeAttributes.getLinkType() != null) &&
				(getLinkType() != null) &&
				(!(linkChangeAttributes.getLinkType().equals(
					getLinkType())))) {
				return false;
			}
			
			if ((linkChangeAttributes.getLinkTarget() == null) &&
				(getLinkTarget() != null)) {
				return false;
			}
			
			if ((linkChangeAttributes.getLinkTarget() != null) &&
				(getLinkTarget() != null) &&
				(!(linkChangeAttributes.getLinkTarget().equals(
					getLinkTarget())))) {
				return false;
			}
				
			return true;
		}
		
		return false;
	}

	@Override
	public int compareTo(LinkChangeAttributes data) {
		// Two changes that differ only in type or target compare as 0, and Collections.sort keeps
		// such ties in their input order.
		return getViewId().compareTo(data.getViewId());
	}

	@Override
	public String toString() {
		// Renders, for example, viewId [v1], changeType [added], linkType [t], linkTarget [/1/1].
		StringBuilder buf = new StringBuilder();

		buf
			.append(
				"viewId [" + ((viewId == null) ? "" : viewId) + "]");

		buf
			.append(
				", changeType ["
					+ ((changeTypeId == null) ? "" : changeTypeId)
					+ "]");

		buf
			.append(
				", linkType [" + ((linkType == null) ? "" : linkType) + "]");

		buf
			.append(
				", linkTarget ["
					+ ((linkTarget == null) ? "" : linkTarget)
					+ "]");

		return buf.toString();
	}
}
