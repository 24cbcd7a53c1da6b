package com.torlavex.festival.rmservices.impl;

import static org.junit.Assert.assertEquals;

import com.torlavex.festival.datamodel.api.Document;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.UserPermissions;
import com.torlavex.festival.datamodel.api.ViewDefinition;
import com.torlavex.festival.rmservices.vo.core.LinkContent;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class OperationPermissionsManagerTest
{
	/** Answers the named methods with the given values; the others with null/false. */
	@SuppressWarnings("unchecked")
	private static <T> T fake(Class<T> type, Object... namesAndValues)
	{
		final Map<String, Object> answers = new HashMap<String, Object>();
		for (int i = 0; i < namesAndValues.length; i += 2)
		{
			answers.put((String)namesAndValues[i], namesAndValues[i + 1]);
		}
		return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			Object answer = answers.get(method.getName());
			// A null for a primitive boolean would make the proxy throw NullPointerException.
			if (answer == null && method.getReturnType() == boolean.class)
			{
				return Boolean.FALSE;
			}
			return answer;
		});
	}

	/** User permissions from a string of R, M, C, D. */
	private static UserPermissions rights(String letters)
	{
		return fake(UserPermissions.class, "isReadable", letters.contains("R"), "isModifiable", letters.contains("M"),
			"canCreateChild", letters.contains("C"), "isDeletable", letters.contains("D"));
	}

	private static HierarchyObject object(String letters, String parentLetters, boolean deleted, boolean inBaseline)
	{
		HierarchyObject parent = fake(HierarchyObject.class, "getUserPermissions", rights(parentLetters));
		// isBaselined only means "unchanged since the last baseline" and must not block anything
		return fake(HierarchyObject.class, "getUserPermissions", rights(letters), "getParent", parent,
			"isSoftDeleted", deleted, "isContainedInBaseline", inBaseline, "isBaselined", true);
	}

	private static String objectPermissions(HierarchyObject object, boolean sortedView)
	{
		ViewDefinition view = fake(ViewDefinition.class, "showSorted", sortedView);
		// Eight positions in fixed order, with '-' where the operation is refused; comparing whole
		// strings checks every operation at once.
		return OperationPermissionsManager.getObjectOperationPermissions(object, view).getCompactRepresentation();
	}

	@Test
	public void objectPermissionsFollowRightsStateAndView()
	{
		// Full rights on the object and its parent, live and unsorted: every operation is allowed.
		assertEquals("CSDRLEMC", objectPermissions(object("RMCD", "RMCD", false, false), false));
		// a sorted view offers nothing that places objects
		assertEquals("--DRLE-C", objectPermissions(object("RMCD", "RMCD", false, false), true));
		// siblings need create on the parent, children on the object, links and moves their own rights
		assertEquals("C-DR-EMC", objectPermissions(object("RCD", "R", false, false), false));
		assertEquals("-S-RLE-C", objectPermissions(object("RM", "RC", false, false), false));
		// a deleted object can only be undeleted, with the delete right
		assertEquals("--UR----", objectPermissions(object("RMCD", "RMCD", true, false), false));
		// Without the delete right, a deleted object offers only reading.
		assertEquals("---R----", objectPermissions(object("RMC", "RMCD", true, false), false));
		// in a baseline only reading and copying remain
		assertEquals("---R---C", objectPermissions(object("RMCD", "RMCD", false, true), false));
		// nothing at all without read
		assertEquals("--------", objectPermissions(object("MCD", "RMCD", false, false), false));
		// cells are limited to linking
		assertEquals("---RLE--", OperationPermissionsManager.getObjectOperationPermissions(object("RMCD", "RMCD", false, false), null)
			.combineToLessPermissivePermissions(OperationPermissionsManager.LINK_ONLY_PERMISSIONS).getCompactRepresentation());
	}

	@Test
	public void documentPermissionsAllowTopLevelCreationAndLinksOnlyInLiveDocuments()
	{
		// For documents isBaselined does block: below, a baselined or soft-deleted document keeps
		// only reading.
		assertEquals("C--RLE--", OperationPermissionsManager.getObjectOperationPermissionsForDocument(
			fake(Document.class, "getUserPermissions", rights("RMCD"))).getCompactRepresentation());
		assertEquals("---R-E--", OperationPermissionsManager.getObjectOperationPermissionsForDocument(
			fake(Document.class, "getUserPermissions", rights("R"))).getCompactRepresentation());
		assertEquals("---R----", OperationPermissionsManager.getObjectOperationPermissionsForDocument(
			fake(Document.class, "getUserPermissions", rights("RMCD"), "isBaselined", true)).getCompactRepresentation());
		assertEquals("---R----", OperationPermissionsManager.getObjectOperationPermissionsForDocument(
			fake(Document.class, "getUserPermissions", rights("RMCD"), "isSoftDeleted", true)).getCompactRepresentation());
		// Without read, a document offers nothing, whatever other rights it has.
		assertEquals("--------", OperationPermissionsManager.getObjectOperationPermissionsForDocument(
			fake(Document.class, "getUserPermissions", rights("MCD"))).getCompactRepresentation());
	}

	@Test
	public void unlinkNeedsModifyOnTheOwnerOfTheLinkAndALiveObjectOutsideBaselines()
	{
		HierarchyObject modifiable = object("RM", "R", false, false);
		HierarchyObject readOnly = object("R", "R", false, false);
		// Unlinking needs modify on the object for external and outgoing links.
		assertEquals("U", OperationPermissionsManager.getExternalLinkOperationPermission(modifiable).getCompactRepresentation());
		assertEquals("-", OperationPermissionsManager.getExternalLinkOperationPermission(readOnly).getCompactRepresentation());
		assertEquals("U", OperationPermissionsManager.getInternalLinkOperationPermission(modifiable, LinkContent.Direction.OUT).getCompactRepresentation());
		assertEquals("-", OperationPermissionsManager.getInternalLinkOperationPermission(readOnly, LinkContent.Direction.OUT).getCompactRepresentation());
		// an incoming link belongs to its source elsewhere
		assertEquals("U", OperationPermissionsManager.getInternalLinkOperationPermission(readOnly, LinkContent.Direction.IN).getCompactRepresentation());
		// A deleted object, one in a baseline, or one without read offers no unlinking in any
		// direction, incoming included.
		for (HierarchyObject fixed : new HierarchyObject[] { object("RM", "R", true, false), object("RM", "R", false, true), object("M", "R", false, false) })
		{
			assertEquals("-", OperationPermissionsManager.getExternalLinkOperationPermission(fixed).getCompactRepresentation());
			assertEquals("-", OperationPermissionsManager.getInternalLinkOperationPermission(fixed, LinkContent.Direction.IN).getCompactRepresentation());
			assertEquals("-", OperationPermissionsManager.getInternalLinkOperationPermission(fixed, LinkContent.Direction.OUT).getCompactRepresentation());
		}
		assertEquals("-", OperationPermissionsManager.NO_LINK_OPERATIONS.getCompactRepresentation());
	}
}
