package com.torlavex.festival.rmservices.impl;

import static org.junit.Assert.assertEquals;

import com.torlavex.festival.datalayer.DataModelFinder;
import com.torlavex.festival.datamodel.api.ExternalLink;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.UserPermissions;
import com.torlavex.festival.generalservices.oslc.constants.vocabularies.DOORS;
import com.torlavex.festival.rmservices.vo.core.ExternalLinkContent;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class ExternalLinkTypeGroupTest
{
	private static final String REFERENCES = "http://purl.org/dc/terms/references";
	private static final String TESTS = "http://example.org/ns#tests";

	/**
	 * Proxy that passes the method name and then the arguments to byName; a null answer for a
	 * boolean method becomes false, because a proxy returning null for a primitive throws
	 * NullPointerException.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T fake(Class<T> type, java.util.function.Function<Object[], Object> byName, String... names)
	{
		return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			Object[] call = new Object[(args == null ? 0 : args.length) + 1];
			call[0] = method.getName();
			if (args != null)
			{
				System.arraycopy(args, 0, call, 1, args.length);
			}
			Object answer = byName.apply(call);
			return answer == null && method.getReturnType() == boolean.class ? Boolean.FALSE : answer;
		});
	}

	/**
	 * The name equals the path and every link points out.
	 */
	private static ExternalLink link(String type, String path, String view)
	{
		return fake(ExternalLink.class, call -> {
			switch ((String)call[0]) {
			case "getLinkType": return type;
			case "getPath": return path;
			case "getName": return path;
			case "getContainingView": return view;
			case "getDirection": return ExternalLink.Direction.OUT;
			default: return null;
			}
		});
	}

	/** Providers are the host of the path; only "known" hosts are remote services. */
	private static Map<String, Map<String, List<String>>> group(boolean reporting, ExternalLink... links)
	{
		DataModelFinder finder = fake(DataModelFinder.class, call -> {
			String arg = call.length > 1 ? (String)call[1] : null;
			switch ((String)call[0]) {
			case "getProviderName": return arg.split("/")[2];
			case "linkPointsToKnowRemoteService": return arg.contains("known");
			case "getDisplayString": return "label of " + arg;
			default: return null;
			}
		});
		// Every permission is granted, so rights filter nothing out.
		UserPermissions all = fake(UserPermissions.class, call -> Boolean.TRUE);
		HierarchyObject object = fake(HierarchyObject.class, call -> {
			switch ((String)call[0]) {
			case "getExternalLinks": return new ArrayList<ExternalLink>(Arrays.asList(links));
			case "getUserPermissions": return all;
			default: return null;
			}
		});
		// Only links of view "v1" are kept: the "other view" link is absent from the expected
		// groups.
		List<ExternalLinkTypeGroup> groups = new RmLinkUtils(finder, null, null, null, null)
			.makeExternalLinkContentFromHierarchyObject(object, "v1", reporting);

		// TreeMaps sort both levels so toString is stable; the expected strings are in key order,
		// not in the order the groups come back.
		Map<String, Map<String, List<String>>> result = new TreeMap<String, Map<String, List<String>>>();
		for (ExternalLinkTypeGroup typeGroup : groups)
		{
			// Each type group's name is the finder's display string for its type.
			assertEquals("label of " + typeGroup.getType(), typeGroup.getName());
			Map<String, List<String>> providers = new TreeMap<String, List<String>>();
			for (ExternalLinkProviderGroup providerGroup : typeGroup)
			{
				List<String> paths = new ArrayList<String>();
				for (ExternalLinkContent content : providerGroup)
				{
					paths.add(content.getPath());
				}
				providers.put(providerGroup.getName(), paths);
			}
			result.put(typeGroup.getType(), providers);
		}
		return result;
	}

	@Test
	public void linksOfTheViewAreGroupedByTypeThenProvider()
	{
		Map<String, Map<String, List<String>>> groups = group(false,
			link(TESTS, "http://a/1", "v1"),
			link(REFERENCES, "http://a/2", "v1"),
			link(TESTS, "http://b/3", "v1"),
			link(TESTS, "http://a/4", "v1"),
			link(TESTS, "http://a/5", "other view"));
		// Within a provider, paths keep their input order (1 before 4).
		assertEquals("{" + TESTS + "={a=[http://a/1, http://a/4], b=[http://b/3]}, " + REFERENCES + "={a=[http://a/2]}}",
			groups.toString());
	}

	@Test
	public void reportingRegroupsPlainLinksToUnknownServicesUnderTheDoorsTypes()
	{
		Map<String, Map<String, List<String>>> groups = group(true,
			link(REFERENCES, "http://a/1", "v1"),
			link(REFERENCES, "http://known/2", "v1"),
			link(TESTS, "http://a/3", "v1"));
		// With reporting on, the reference to unknown host "a" moves under DOORS.externalLinkOut,
		// the one to a known service keeps its type, and TESTS links stay as they are.
		assertEquals("{" + TESTS + "={a=[http://a/3]}, " + DOORS.externalLinkOut.getURI() + "={a=[http://a/1]}, "
			+ REFERENCES + "={known=[http://known/2]}}", groups.toString());
	}
}
