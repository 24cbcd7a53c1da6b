package com.torlavex.festival.adapter.ers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.torlavex.festival.adapter.ers.identity.ErsGuidHelper;
import com.torlavex.festival.generalservices.PublicContextHolder;
import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.addressing.DatabaseAddress;
import com.torlavex.festival.generalservices.addressing.DocumentAddress;
import com.torlavex.festival.generalservices.addressing.ObjectAddress;
import com.torlavex.festival.generalservices.exception.AddressingException;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.logging.LogContext;
import com.torlavex.festival.generalservices.util.UrnUtils;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Resolution of ERS URNs to addresses for the cases that need no server round trip. ErsAddressing
 * is made without its constructor (which opens a connection through the Spring-loaded
 * configuration), and UrnUtils gets the one repository it would read from the configuration.
 */
public class ErsAddressingTest {

	/**
	 * REPOSITORY and DB must match the entries setUp puts into UrnUtils. PREFIX starts object ids
	 * of layout version 1 in that database.
	 */
	private static final String REPOSITORY = "ers-00000000000000a1";
	private static final String DB = "00000000000000a1";
	private static final String PREFIX = "urn:rational:" + REPOSITORY + ":1-" + DB + "-";

	private static ErsAddressing addressing;

	@BeforeClass
	@SuppressWarnings("unchecked")
	public static void setUp() throws Exception {
		// UrnUtils's static maps are filled by hand. tearDown removes both entries so later tests
		// see the maps as before.
		Urn repositoryUrn = new TorlavexUrn("urn:rational:" + REPOSITORY + ":");
		((Map<String, String>) staticField("repositoryToDatabaseMap")).put(REPOSITORY, DB);
		((Map<String, Urn>) staticField("databaseToRepositoryUrnMap")).put(DB, repositoryUrn);

		// Builds an ErsAddressing without running any of its constructors, so no connection is
		// opened. Only databaseId is set afterwards; other fields keep their defaults, so only
		// paths that do not need them can be tested.
		addressing = (ErsAddressing) sun.reflect.ReflectionFactory.getReflectionFactory()
				.newConstructorForSerialization(ErsAddressing.class, Object.class.getDeclaredConstructor())
				.newInstance();
		Field databaseId = ErsAddressing.class.getDeclaredField("databaseId");
		databaseId.setAccessible(true);
		databaseId.set(addressing, DB);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		((Map<?, ?>) staticField("repositoryToDatabaseMap")).remove(REPOSITORY);
		((Map<?, ?>) staticField("databaseToRepositoryUrnMap")).remove(DB);
	}

	@Before
	public void setLogContext() {
		PublicContextHolder.setLogContext(LogContext.UNKNOWN_LOG_CONTEXT);
	}

	private static Object staticField(String name) throws Exception {
		Field field = UrnUtils.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	@Test
	public void resolvesUrnsThatNeedNoServer() {
		Address database = addressing.getAddress(new TorlavexUrn(PREFIX + "A"));
		assertEquals(Address.DestinationType.DATABASE, database.getDestinationType());
		// Suffix "A" names the database itself, whose guid is "AB:" + DB + ":01:0100000000".
		assertEquals("AB:" + DB + ":01:0100000000", ((DatabaseAddress) database).getDatabaseGuid().toString());

		Address baseline = addressing.getAddress(new TorlavexUrn(PREFIX + "B-00000003-00000001"));
		assertEquals(Address.DestinationType.MODULE, baseline.getDestinationType());
		assertEquals("AB:" + DB + ":2a:2100000003:2a00000001", ((DocumentAddress) baseline).getDocumentGuid().toString());
		assertNull(((DocumentAddress) baseline).getViewGuid());

		// Absolute number 42 in the URN becomes hex "2a" in the object guid's element
		// "280000002a".
		Address object = addressing.getAddress(new TorlavexUrn(PREFIX + "V-42-00000003-00000001"));
		assertEquals(Address.DestinationType.OBJECT, object.getDestinationType());
		assertEquals("AB:" + DB + ":2a:2100000003:2a00000001", ((ObjectAddress) object).getDocumentGuid().toString());
		assertEquals("AB:" + DB + ":23:2100000003:280000002a:2a00000001", ((ObjectAddress) object).getObjectGuid().toString());

		// a live module with a view is addressed without asking the server
		Address module = addressing.getAddress(new TorlavexUrn(PREFIX + "M-00000003"), "00000002");
		assertEquals(Address.DestinationType.MODULE, module.getDestinationType());
		assertEquals("00000003", ErsGuidHelper.getModuleIndex(((DocumentAddress) module).getDocumentGuid()));
	}

	@Test
	public void refusesUrnsOfAnotherDatabase() {
		try {
			// Database "00000000000000b2" is not the databaseId set in setUp, so the URN is
			// refused with DATABASE_ID_NOT_RECOGNISED.
			addressing.getAddress(new TorlavexUrn("urn:rational:" + REPOSITORY + ":1-00000000000000b2-M-00000003"));
			fail();
		} catch (AddressingException e) {
			assertEquals(AddressingException.Reason.DATABASE_ID_NOT_RECOGNISED, e.getReason());
		}
	}
}
