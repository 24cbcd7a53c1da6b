package com.torlavex.festival.datalayer.linkquery.impl;

import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.oslc.constants.OslcResource;

/**
 * Immutable key for link commands. Two shapes exist: source-only, with null link type and target,
 * for bulk deletes, and full, with all three uris, for single-link operations. The configuration
 * context is never null, since null becomes "".
 */
public class LinkQueryData implements Comparable<LinkQueryData> {

	private final String linkTypeUri;
	private final String sourceUri;
	private final String targetUri;
	private final OslcResource.ResourceType resourceType;
	private final String configContext;

	/**
	 * Creates a new {@code LinkQueryData} data object which is
	 * used for deleting link query provider information by the sourceUri.
	 * <p>
	 * <b>Note:</b> that the configContext parameter is <code>null</code>.
	 * </p>
	 *
	 * @param sourceUri The non-nullable source uri
	 * @param resourceType The requirement resource type
	 *
	 * @throws InternalException if the sourceUri or requirement type is <code>null</code>
	 */
	public LinkQueryData(String sourceUri, OslcResource.ResourceType resourceType) {
		// Delegates with a null context, which the target constructor turns into "".
		this(sourceUri, resourceType, null);
	}

	/**
	 * Creates a new {@code LinkQueryData} data object which is
	 * used for deleting link query provider information by the sourceUri and configuration context.
	 *
	 * @param sourceUri The non-nullable source uri
	 * @param resourceType The requirement resource type
	 * @param configContext The nullable configuration context
	 *
	 * @throws InternalException if the sourceUri or requirement type is <code>null</code>
	 */
	public LinkQueryData(String sourceUri, OslcResource.ResourceType resourceType, String configContext) {
		super();

		if (sourceUri == null) {
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
				"The source uri can not be null");
		}

		if (resourceType == null) {
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
				"The resource type can not be null");
		}

		this.sourceUri = sourceUri;
		this.resourceType = resourceType;

		// The source-only shape always leaves these null, so getters and compareTo must tolerate
		// nulls from this shape.
		this.linkTypeUri = null;
		this.targetUri = null;

		// Null is normalised to "", so a null context and an empty context are equal.
		this.configContext = (configContext == null) ? "" : configContext ;
	}

	/**
	 * Creates a new {@code LinkQueryData} data object for link query provider information
	 * identified by the linkTypeUri, sourceUri and targetUri.
	 * <p>
	 * <b>Note:</b> that the configContext parameter is <code>null</code>.
	 * </p>
	 *
	 * @param linkTypeUri The non-nullable link type uri
	 * @param sourceUri The non-nullable source uri
	 * @param targetUri The non-nullable target uri
	 * @param resourceType The requirement resource type
	 *
	 * @throws InternalException if any of the parameters are <code>null</code>
	 */
	public LinkQueryData(String linkTypeUri, String sourceUri, String targetUri, OslcResource.ResourceType resourceType) {
		this(linkTypeUri, sourceUri, targetUri, resourceType, null);
	}

	/**
	 * Creates a new {@code LinkQueryData} data object for link query provider information
	 * identified by the linkTypeUri, sourceUri, targetUri and configuration context.
	 *
	 * @param linkTypeUri The non-nullable link type uri
	 * @param sourceUri The non-nullable source uri
	 * @param targetUri The non-nullable target uri
	 * @param resourceType The requirement resource type
	 * @param configContext The nullable configuration context
	 *
	 * @throws InternalException if any of the uris or the resource type is <code>null</code>
	 */
	public LinkQueryData(String linkTypeUri, String sourceUri, String targetUri, OslcResource.ResourceType resourceType, String configContext) {
		super();

		if (linkTypeUri == null) {
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
				"The link type uri can not be null");
		}

		if (sourceUri == null) {
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
				"The source uri can not be null");
		}

		if (targetUri == null) {
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
				"The target uri can not be null");
		}

		if (resourceType == null) {
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
				"The resource type can not be null");
		}

		this.linkTypeUri = linkTypeUri;
		this.sourceUri = sourceUri;
		this.targetUri = targetUri;
		this.resourceType = resourceType;

		// Null is normalised to "", so a null context and an empty context are equal.
		this.configContext = (configContext == null) ? "" : configContext ;
	}

	/**
	 * Get the link type uri
	 * @return Null or link type uri
	 */
	public String getLinkTypeUri() {
		return linkTypeUri;
	}

	/**
	 * Get the source uri
	 * @return Non-nullable source uri
	 */
	public String getSourceUri() {
		return sourceUri;
	}

	/**
	 * Get the target uri
	 * @return Null or target uri
	 */
	public String getTargetUri() {
		return targetUri;
	}

	/**
	 * Get the requirement type
	 * @return Non-nullable requirement type
	 */
	public OslcResource.ResourceType getResourceType() {
		return resourceType;
	}

	/**
	 * Get the configuration context
	 * @return Non-nullable configuration context
	 */
	public String getConfigContext() {
		return configContext;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Plain addition makes field order irrelevant. For example, swapping the source and target
		// values gives the same hash.
		int result = 1;

		if (linkTypeUri != null) {
			result += linkTypeUri.hashCode();
		}
		if (sourceUri != null) {
			result += sourceUri.hashCode();
		}
		if (targetUri != null) {
			result += targetUri.hashCode();
		}
		if (resourceType != null) {
			result += resourceType.hashCode();
		}
		// This checks resourceType, not configContext, but both are non-null in every constructed
		// instance, so it always adds.
		if (resourceType != null) {
			result += configContext.hashCode();
		}

		return result;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object object) {
		// Object.equals is identity, so this is only a shortcut for the same instance.
		if (super.equals(object)) {
			return true;
		}

		if (object instanceof LinkQueryData) {
			LinkQueryData data = (LinkQueryData)object;

			// The null checks are one-sided. If this side has a link type and the other has null,
			// the link types are not compared at all. Equality can therefore differ depending on
			// which object equals is called on.
			if (data.getLinkTypeUri() != null && getLinkTypeUri() == null) {
				return false;
			}
			else if (data.getLinkTypeUri() != null && getLinkTypeUri() != null) {
				if (! data.getLinkTypeUri().equals(getLinkTypeUri())) {
					return false;
				}
			}

			if (data.getSourceUri() == null && getSourceUri() != null) {
				return false;
			}
			else if (data.getSourceUri() != null && getSourceUri() != null) {
				if (! data.getSourceUri().equals(getSourceUri())) {
					return false;
				}
			}

			if (data.getTargetUri() == null && getTargetUri() != null) {
				return false;
			}
			else if (data.getTargetUri() != null && getTargetUri() != null) {
				if (! data.getTargetUri().equals(getTargetUri())) {
					return false;
				}
			}

			if (data.getResourceType() == null && getResourceType() != null) {
				return false;
			}
			else if (data.getResourceType() != null && getResourceType() != null) {
				if (! data.getResourceType().name().equals(getResourceType().name())) {
					return false;
				}
			}

			// Both contexts are always non-null, so this comparison always runs.
			if (data.getConfigContext() != null && getConfigContext() != null) {
				if (! data.getConfigContext().equals(getConfigContext())) {
					return false;
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(LinkQueryData data) {
		// A source-only instance has a null link type and target; null sorts before any value.
		int linkTypeUriResult = compareNullable(getLinkTypeUri(), data.getLinkTypeUri());
		int sourceUriResult = getSourceUri().compareTo(data.getSourceUri());
		int targetUriResult = compareNullable(getTargetUri(), data.getTargetUri());
		int resourceTypeResult = getResourceType().name().compareTo(data.getResourceType().name());
		int configContext = getConfigContext().compareTo(data.getConfigContext());

		// The field results are checked in order; the first field that differs decides.
		if (linkTypeUriResult != 0) {
			return linkTypeUriResult;
		}
		if (sourceUriResult != 0) {
			return sourceUriResult;
		}
		if (targetUriResult != 0) {
			return targetUriResult;
		}
		if (resourceTypeResult != 0) {
			return resourceTypeResult;
		}
		return configContext;
	}

	private static int compareNullable(String first, String second) {
		if (first == null) {
			return (second == null) ? 0 : -1;
		}
		return (second == null) ? 1 : first.compareTo(second);
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("Link Type Uri [" + ((linkTypeUri != null) ? linkTypeUri : "") + "]");
		buf.append(", Source Uri [" + sourceUri + "]");
		buf.append(", Target Uri [" + ((targetUri != null) ? targetUri : "") + "]");
		// resourceType is never null after construction, so name() is always reached.
		buf.append(", Resource Type [" + resourceType.name() + "]");
		buf.append(", Config Context [" + configContext + "]");
		return buf.toString();
	}
}
