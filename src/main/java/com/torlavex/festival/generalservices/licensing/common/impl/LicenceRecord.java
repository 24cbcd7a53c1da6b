/*
 * Keeps the licence packs one user session holds, keyed by the UserPackage each pack was acquired
 * for, so a session holds at most one pack per package. Lookups by package fall back to any held
 * pack in the same licence group, and the set accessor hands out a read-only copy rather than the
 * live map.
 */
package com.torlavex.festival.generalservices.licensing.common.impl;

import com.torlavex.festival.generalservices.licensing.PackageManager;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Bean used to hold all of the metadata for a license.
 */
public class LicenceRecord {

	private final String session;
	private final String username;

	private final Map<PackageManager.UserPackage, LicensePack> licenses;
	/**
	 * Only reached through the synchronized wrapper built in the constructor, so single get, put
	 * and remove calls on licenses are serialized.
	 */
	private final Map<PackageManager.UserPackage, LicensePack> unSynchronizedLicenses = new HashMap<PackageManager.UserPackage, LicensePack>();

	public LicenceRecord(String session, String username) {
		this.session = session;
		this.username = username;
		licenses = Collections.synchronizedMap(unSynchronizedLicenses);
	}

	public String getSession() {
		return session;
	}

	public String getUsername() {
		return username;
	}

	public int getLicenseCount() {
		return licenses.keySet().size();
	}

	/**
	 * Asking for EDITOR when only a REVIEWER pack is held returns that REVIEWER pack, since both
	 * are in the DWA group; with no match in the group the result is null. If several held packs
	 * share the group, which one is returned follows the map's iteration order.
	 */
	public LicensePack getLicensePack(PackageManager.UserPackage pack) {
		LicensePack licensePack = licenses.get(pack);

		if (licensePack == null) {
			// fall back to any held license in the same license group
			Set<Map.Entry<PackageManager.UserPackage, LicensePack>> users = licenses.entrySet();
			for (Map.Entry<PackageManager.UserPackage, LicensePack> map : users) {
				LicensePack userlicensePack = map.getValue();
				if (pack.getLicenseGroup().equals(userlicensePack.getPackage().getLicenseGroup())) {
					if (LogSystem.isDebugEnabled(getClass())) {
						LogSystem.debug(getClass(), "Found user license <{0}> in same license group <{1}>",
								userlicensePack, pack.getLicenseGroup());
					}
					licensePack = userlicensePack;
					break;
				}
			}
		}

		return licensePack;
	}

	/**
	 * The copy is built fresh on each call, so later adds and removes do not change a set already
	 * returned, and callers cannot modify it.
	 */
	public Set<LicensePack> getLicensePacks() {
		Set<LicensePack> userLicensePacks = new HashSet<LicensePack>();

		Set<Map.Entry<PackageManager.UserPackage, LicensePack>> entries = licenses.entrySet();
		for (Map.Entry<PackageManager.UserPackage, LicensePack> entry : entries) {
			LicensePack licensePack = entry.getValue();
			userLicensePacks.add(licensePack);
		}

		Set<LicensePack> unmodifiedLicensePacks = Collections.unmodifiableSet(userLicensePacks);

		return unmodifiedLicensePacks;
	}

	/**
	 * Replaces any pack already held for the same package.
	 */
	public void addLicensePack(LicensePack licensePack) {
		licenses.put(licensePack.getPackage(), licensePack);
	}

	/**
	 * Removes by package key, so whatever pack is held for that package goes, not only an equal
	 * instance.
	 */
	public void removeLicensePack(LicensePack licensePack) {
		licenses.remove(licensePack.getPackage());
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(70);
		sb.append("License Record: ");
		sb.append("User [");
		sb.append(username);
		sb.append("]");
		sb.append(", ");
		sb.append("Session [");
		sb.append(session);
		sb.append("]");
		sb.append(", ");
		sb.append("License Packs [");
		sb.append(licenses.toString());
		sb.append("]");
		sb.append(", ");
		return sb.toString();
	}

}
