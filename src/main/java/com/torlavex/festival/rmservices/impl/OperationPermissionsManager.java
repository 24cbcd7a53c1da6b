package com.torlavex.festival.rmservices.impl;

import com.torlavex.festival.datamodel.api.ContainerObject;
import com.torlavex.festival.datamodel.api.Document;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.UserPermissions;
import com.torlavex.festival.datamodel.api.ViewDefinition;
import com.torlavex.festival.rmservices.impl.vo.core.LinkOperationPermissionsImpl;
import com.torlavex.festival.rmservices.impl.vo.core.ObjectOperationPermissionsImpl;
import com.torlavex.festival.rmservices.vo.core.LinkContent;
import com.torlavex.festival.rmservices.vo.core.LinkOperationPermissions;
import com.torlavex.festival.rmservices.vo.core.ObjectOperationPermissions;

/**
 * Works out which operations the user may start on objects, documents and links, from the user's
 * permissions on them (R read, M modify, C create, D delete) and their state:
 * <ul>
 * <li>nothing is allowed on what the user cannot read;</li>
 * <li>what is in a baseline is read-only: it can be copied, but not changed, deleted, linked or
 * unlinked;</li>
 * <li>a soft-deleted object only allows undelete (with the delete right);</li>
 * <li>a sorted view shows objects out of their structural order, so operations that place objects
 * relative to others (create, move) are not offered in it.</li>
 * </ul>
 */
public final class OperationPermissionsManager
{
	/**
	 * Reading and linking only; combined with an object's permissions it limits them to those.
	 */
	public static final ObjectOperationPermissions LINK_ONLY_PERMISSIONS =
		new ObjectOperationPermissionsImpl(false, false, false, false, true, true, true, false, false);

	/**
	 * No link may be deleted.
	 */
	public static final LinkOperationPermissions NO_LINK_OPERATIONS = new LinkOperationPermissionsImpl(false);

	/**
	 * Returned for anything the user cannot read, including anything with no permissions at all.
	 */
	private static final ObjectOperationPermissions NO_OPERATIONS =
		new ObjectOperationPermissionsImpl(false, false, false, false, false, false, false, false, false);

	/**
	 * One shared instance, since link permissions hold only the unlink flag.
	 */
	private static final LinkOperationPermissions UNLINK = new LinkOperationPermissionsImpl(true);

	private OperationPermissionsManager()
	{
	}

	/**
	 * Permissions for an object shown in a view.
	 * <ul>
	 * <li>create children: C on the object; create siblings: C on its parent;</li>
	 * <li>delete and start a move: D on the object, undelete: D on a soft-deleted object;</li>
	 * <li>start a link: M on the object (an outgoing link is stored with its source); end a link:
	 * the object is live;</li>
	 * <li>start a copy: the object is live (copying only reads it, also from a baseline).</li>
	 * </ul>
	 * @param object the object
	 * @param viewDefinition the view the object is shown in; may be null
	 */
	public static ObjectOperationPermissions getObjectOperationPermissions(HierarchyObject object, ViewDefinition viewDefinition)
	{
		final UserPermissions permissions = object.getUserPermissions();
		// Null permissions count as unreadable, so every operation is refused.
		if (permissions == null || !permissions.isReadable())
		{
			return NO_OPERATIONS;
		}

		final boolean deleted = object.isSoftDeleted();
		final boolean live = !deleted;
		final boolean changeable = !isInBaseline(object);
		// A sorted view blocks only placing. For example, a live object outside a baseline shown
		// in a sorted view can still be deleted and linked, but cannot have children created or be
		// moved.
		final boolean placeable = changeable && live && !(viewDefinition != null && viewDefinition.showSorted());

		final HierarchyObject parent = object.getParent();
		// An object without a parent never gets siblings created by this path.
		final UserPermissions parentPermissions = parent == null ? null : parent.getUserPermissions();

		final boolean canCreateChildren = placeable && permissions.canCreateChild();
		final boolean canCreateSiblings = placeable && parentPermissions != null && parentPermissions.canCreateChild();
		final boolean canDelete = changeable && live && permissions.isDeletable();
		// Undelete needs the object soft-deleted but outside a baseline, and the D right.
		final boolean canUndelete = changeable && deleted && permissions.isDeletable();
		final boolean canStartLink = changeable && live && permissions.isModifiable();
		// Ending a link needs no right on this object, but besides being live the object must also
		// be outside a baseline.
		final boolean canEndLink = changeable && live;
		final boolean canStartMove = placeable && permissions.isDeletable();
		// Copying ignores both baselines and rights beyond read; only a soft-deleted object cannot
		// be copied.
		final boolean canStartCopy = live;

		// The fifth argument, read, is always true here, because unreadable objects returned
		// above.
		return new ObjectOperationPermissionsImpl(canCreateChildren, canCreateSiblings, canDelete, canUndelete, true,
			canStartLink, canEndLink, canStartMove, canStartCopy);
	}

	/**
	 * Permissions for a document as a whole: reading it, creating objects at its top level (C on
	 * the document) and linking its objects. Documents are not created, deleted, moved or copied
	 * from the document view, so those are never allowed here.
	 */
	public static ObjectOperationPermissions getObjectOperationPermissionsForDocument(Document document)
	{
		final UserPermissions permissions = document.getUserPermissions();
		if (permissions == null || !permissions.isReadable())
		{
			return NO_OPERATIONS;
		}

		// A soft-deleted document is simply unchangeable; undelete is never offered for it here.
		final boolean changeable = !isInBaseline(document) && !document.isSoftDeleted();

		// Argument order: create children, siblings, delete, undelete, read, start link, end link,
		// move, copy.
		return new ObjectOperationPermissionsImpl(changeable && permissions.canCreateChild(), false, false, false, true,
			changeable && permissions.isModifiable(), changeable, false, false);
	}

	/**
	 * External links are stored with the object, so deleting one needs M on the live object outside
	 * a baseline.
	 */
	public static LinkOperationPermissions getExternalLinkOperationPermission(HierarchyObject object)
	{
		// Because of the &&, isModifiable is asked only after isChangeable has passed.
		return isChangeable(object) && object.getUserPermissions().isModifiable() ? UNLINK : NO_LINK_OPERATIONS;
	}

	/**
	 * An outgoing link is stored with its source, the object, so deleting it needs M on the object.
	 * An incoming link is stored with its source in another document, which the object's permissions
	 * say nothing about, so it is offered whenever the object itself is live outside a baseline; the
	 * server checks the rights on the source when the link is deleted.
	 */
	public static LinkOperationPermissions getInternalLinkOperationPermission(HierarchyObject object, LinkContent.Direction direction)
	{
		if (!isChangeable(object))
		{
			return NO_LINK_OPERATIONS;
		}
		// A null direction passes this check, so it is treated like an incoming link.
		if (LinkContent.Direction.OUT == direction && !object.getUserPermissions().isModifiable())
		{
			return NO_LINK_OPERATIONS;
		}
		return UNLINK;
	}

	/**
	 * Readable, live and not in a baseline.
	 */
	private static boolean isChangeable(HierarchyObject object)
	{
		final UserPermissions permissions = object.getUserPermissions();
		// Null permissions make the object not changeable.
		return permissions != null && permissions.isReadable() && !object.isSoftDeleted() && !isInBaseline(object);
	}

	/**
	 * A document is in a baseline when it is a baseline itself; other containers never are. For an
	 * object, isBaselined() only says it is unchanged since the last baseline, so what counts is
	 * whether its document is a baseline.
	 */
	private static boolean isInBaseline(HierarchyObject object)
	{
		if (object instanceof Document)
		{
			return ((Document)object).isBaselined();
		}
		if (object instanceof ContainerObject)
		{
			// The Document test must stay first in case a document is also a ContainerObject.
			return false;
		}
		return object.isContainedInBaseline();
	}
}
