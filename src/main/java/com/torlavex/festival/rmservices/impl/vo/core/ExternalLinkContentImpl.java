/*
 * Captures the name, description, path, URL flag, direction, link type and containing view of an
 * ExternalLink at construction, together with the caller's link permissions. The external id is
 * derived from the object's own hash code. equals, hashCode and compareTo each use their own
 * subset of the captured fields.
 */
package com.torlavex.festival.rmservices.impl.vo.core;

import com.torlavex.festival.datamodel.api.ExternalLink;
import com.torlavex.festival.rmservices.vo.core.ExternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.LinkContent;
import com.torlavex.festival.rmservices.vo.core.LinkOperationPermissions;

import java.util.Objects;

public class ExternalLinkContentImpl implements ExternalLinkContent 
{

	private final String name;
	private final String description;
	private final String path;
	private final boolean isUrl;
	private final ExternalLink.Direction direction;
	private final String externalId;
	private final LinkOperationPermissions operationPermissions;
	private final String calmLinkType;
	private final String viewId;
	
	public ExternalLinkContentImpl(ExternalLink el, LinkOperationPermissions opPermissions) 
	{
		this.name = el.getName(); 
		this.description = el.getDescription();
		this.path = el.getPath();
		this.isUrl = el.isURL();
		this.direction = el.getDirection();
		// hashCode reads name, description, path, isUrl and direction, all assigned above, so the
		// id is the hex form of a hash over those five values. Two links with equal values in them
		// get the same id. Moving this line earlier would hash fields that are still null or
		// false.
		this.externalId = Integer.toHexString(this.hashCode());
		this.operationPermissions = opPermissions;
		this.calmLinkType = el.getLinkType();
		this.viewId = el.getContainingView();
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public Type getType() {
		return LinkContent.Type.EXTERNAL;
	}

	/**
	 * ExternalLink.Direction.IN maps to IN; every other value, null included, maps to OUT.
	 */
	@Override
	public Direction getDirection() {
		return direction == ExternalLink.Direction.IN ? LinkContent.Direction.IN : LinkContent.Direction.OUT;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public boolean isURL() {
		return isUrl;
	}
	
	/**
	 * Orders by name, then path, then the text of the direction, returning at the first field that
	 * differs. A null field on this side skips to the next check. Objects that are not
	 * ExternalLinkContent compare as 0.
	 */
	@Override
	public int compareTo(Object compareObject) 
	{
		int sortValue = 0;
		if(compareObject instanceof ExternalLinkContent)
		{
			ExternalLinkContent compareLink = (ExternalLinkContent)compareObject;
			if( name != null && !name.equals(compareLink.getName()))
			{
				sortValue = name.compareTo(compareLink.getName());
				return sortValue;
			}
			else if( path != null && !path.equals(compareLink.getPath()))
			{
				sortValue = path.compareTo(compareLink.getPath());
				return sortValue;
			}
			else if (direction != null && !direction.toString().equals(compareLink.getDirection().toString()))
			{
				sortValue = direction.toString().compareTo(compareLink.getDirection().toString());
				return sortValue;
			}
			else if ( description != null && !description.equals(compareLink.getDirection().toString()))
			{
				sortValue = description.compareTo(compareLink.getDescription());
				return sortValue;
			}
		}
		return sortValue;
	}
	
	/**
	 * Only matches another ExternalLinkContentImpl. Link type, view id and external id are not
	 * compared. operationPermissions must be non-null on both sides, since their compact
	 * representations are compared.
	 */
	@Override
	public boolean equals(Object testEqual) 
	{
		if(testEqual instanceof ExternalLinkContentImpl)
		{
			ExternalLinkContentImpl v = (ExternalLinkContentImpl)testEqual;
			// Description, name, direction and path may be null; two nulls compare as equal.
			if(!Objects.equals(v.description, this.description))
			{
				return false;
			}
			if(!Objects.equals(v.name, this.name))
			{
				return false;
			}
			if(!Objects.equals(v.direction, this.direction))
			{
				return false;
			}
			if(!Objects.equals(v.path, this.path))
			{
				return false;
			}
			// The negation binds to v.isUrl first, so this returns false when the two flags
			// differ.
			if(!v.isUrl == this.isUrl)
			{
				return false;
			}
			if (!v.operationPermissions.getCompactRepresentation().equals(this.operationPermissions.getCompactRepresentation()))
			{
				return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Combines string hashes by XOR, using an empty string in place of a null field. The
	 * permissions compared in equals are left out, which still gives equal objects equal hashes.
	 */
	@Override
	public int hashCode()
	{
		String dn = (this.description == null ? "" : this.description);
		String isUrl = (this.isUrl ? "true":"false");
		String n = (this.name == null ? "" : this.name);
		String p = (this.path == null ? "" : this.path);
		String g = (this.direction == null ? "" : this.direction.toString());
		
		int hash = (n.hashCode() ^ p.hashCode() ^ g.hashCode() 
				^ dn.hashCode() ^ isUrl.hashCode());
		return hash;
	}

	@Override
	public boolean isEcho() 
	{
		return false;
	}

	@Override
	public String getExternalId() {
		return externalId;
	}

	@Override
	public LinkOperationPermissions getOperationPermissions() {
		return operationPermissions;
	}

	@Override
	public String getCalmLinkType() {
		return calmLinkType;
	}

	@Override
	public String getContainingView() {
		return viewId;
	}
}
