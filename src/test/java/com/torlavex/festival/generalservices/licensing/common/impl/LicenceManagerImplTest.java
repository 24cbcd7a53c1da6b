package com.torlavex.festival.generalservices.licensing.common.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torlavex.festival.generalservices.exception.DWALicensingException;
import com.torlavex.festival.generalservices.licensing.PackageManager;

import org.junit.Test;

/**
 * The licence manager against the licence client stand-in, which reaches no licence server.
 */
public class LicenceManagerImplTest {

	@Test
	public void licensedOperationIsRefusedWhenNoFeatureCanBeCheckedOut() {
		// No licence server is reached here, so no feature can be checked out and ensureLicensed
		// must throw LICENCE_UNAVAILABLE rather than return.
		LicenceManagerImpl manager = new LicenceManagerImpl();
		try {
			manager.ensureLicensed("alice", "session-1", PackageManager.UserPackage.REVIEWER);
			fail("a licence was granted");
		} catch (DWALicensingException e) {
			assertEquals(DWALicensingException.Reason.LICENCE_UNAVAILABLE, e.getReason());
		}
	}
}
