/*
 * Nine per-object operation flags, all fixed at construction. combineToLessPermissivePermissions
 * intersects two such sets flag by flag. getCompactRepresentation renders a set as an
 * eight-character code, which toString also returns.
 */
package com.torlavex.festival.rmservices.impl.vo.core;

import com.torlavex.festival.rmservices.vo.core.ObjectOperationPermissions;

public final class ObjectOperationPermissionsImpl implements ObjectOperationPermissions
{	
	private final boolean canCreateChild;
	private final boolean canDelete;
	private final boolean canCreateSiblings;
	private final boolean isReadable;
	private final boolean canStartLink;
	private final boolean canEndLink;
	private final boolean canUndelete;
	private final boolean canStartMove;
	private final boolean canStartCopy;
	
	/**
	 * The parameter order differs from the field order: siblings is second and undelete fourth.
	 * Callers must follow the parameters, not the fields.
	 */
	public ObjectOperationPermissionsImpl(
			final boolean canCreateChild, 
			final boolean canCreateSiblings,
			final boolean canDelete, 
			final boolean canUndelete, 
			final boolean isReadable,
			final boolean canStartLink,
			final boolean canEndLink,
			final boolean canStartMove,
			final boolean canStartCopy)
	{
		this.canCreateChild = canCreateChild;
		this.canDelete = canDelete;
		this.canUndelete = canUndelete;
		this.canCreateSiblings = canCreateSiblings;
		this.isReadable = isReadable;
		this.canStartLink = canStartLink;
		this.canEndLink = canEndLink;
		this.canStartMove = canStartMove;
		this.canStartCopy = canStartCopy;
	}

	public boolean canCreateChildren()
	{
		return canCreateChild;
	}

	public boolean canDelete()
	{
		return canDelete;
	}

	public boolean canCreateSiblings()
	{	
		return canCreateSiblings;
	}

	public boolean isReadable()
	{
		return isReadable;
	}

	public boolean canStartLink()
	{
		return canStartLink;
	}

	public boolean canEndLink()
	{
		return canEndLink;
	}

	public boolean canUndelete()
	{
		return canUndelete;
	}

	public boolean canStartMove() 
	{
		return canStartMove;
	}

	public boolean canStartCopy() 
	{
		return canStartCopy;
	}
	
	public String toString()
	{
		return this.getCompactRepresentation();
	}

	/**
	 * Applies logical AND to each flag, so the result allows an operation only if both sides allow
	 * it. For example, flags shown as CS-R---- combined with C--RL--- give C--R----. The other
	 * side may be any implementation, and passing null throws NullPointerException on the first
	 * call.
	 */
	public ObjectOperationPermissions combineToLessPermissivePermissions(
			ObjectOperationPermissions otherOperationPermissions) {
		boolean canCreateChild = canCreateChildren() && otherOperationPermissions.canCreateChildren();
		boolean canCreateSiblings = canCreateSiblings() && otherOperationPermissions.canCreateSiblings();
		boolean canDelete = canDelete() && otherOperationPermissions.canDelete();
		boolean canUndelete = canUndelete() && otherOperationPermissions.canUndelete();
		boolean isReadable = isReadable() && otherOperationPermissions.isReadable();
		boolean canStartLink = canStartLink() && otherOperationPermissions.canStartLink();
		boolean canEndLink = canEndLink() && otherOperationPermissions.canEndLink(); 
		boolean canStartMove = canStartMove() && otherOperationPermissions.canStartMove(); 
		boolean canStartCopy = canStartCopy() && otherOperationPermissions.canStartCopy();
		ObjectOperationPermissions lessPermissiveOperationPermissions =  new ObjectOperationPermissionsImpl(canCreateChild, canCreateSiblings, canDelete,
				canUndelete, isReadable, canStartLink, canEndLink, canStartMove, canStartCopy);
		return lessPermissiveOperationPermissions;
	}

	/**
	 * Each of the eight positions holds a letter or a dash, in this order: create children, create
	 * siblings, delete/undelete, read, start link, end link, move, copy. Delete and undelete share
	 * one slot, where D takes precedence over U, so the nine flags cannot all be recovered from
	 * the string. C appears both first and last, so the position of a letter gives its meaning,
	 * not the letter itself.
	 */
	public String getCompactRepresentation() 
	{
		StringBuffer representation = new StringBuffer();
		if (canCreateChild)
			representation.append('C');
		else
			representation.append('-');

		if (canCreateSiblings)
			representation.append('S');
		else
			representation.append('-');

		if (canDelete)
			representation.append('D');
		else if (canUndelete)
			representation.append('U');
		else
			representation.append('-');

		if (isReadable)
			representation.append('R');
		else
			representation.append('-');

		if (canStartLink)
			representation.append('L');
		else
			representation.append('-');

		if (canEndLink)
			representation.append('E');
		else
			representation.append('-');

		if (canStartMove)
			representation.append('M');
		else
			representation.append('-');

		if (canStartCopy)
			representation.append('C');
		else
			representation.append('-');

		return representation.toString();
	}

}
