package com.torlavex.festival.generalservices.licensing.common.impl;

import com.ibm.rcl.telelogic.License;
import com.torlavex.festival.generalservices.licensing.PackageManager;

/**
 * Bean used to hold all the package data for a license.
 */
public class LicensePack {

	private final FeatureManager.Feature feature;
	private final PackageManager.UserPackage pack;
	private final long acquisitionTime;
	private final License license;
	
	public LicensePack(long time, License lic, FeatureManager.Feature feature, PackageManager.UserPackage pack) {
		this.license = lic;
		this.acquisitionTime = time;
		this.feature = feature;
		this.pack = pack;
	}
	
	public long getAcquisitionTime() {
		return this.acquisitionTime;
	}
	
	public License getLicense() {
		return this.license;
	}
	
	public FeatureManager.Feature getFeature() {
		return this.feature;
	}
	
	public PackageManager.UserPackage getPackage() {
		return this.pack;
	}

	/**
	 * The hash uses the licence's identity, but equals ignores the licence. Two equal packs
	 * holding different License objects can hash differently, so they can end up as separate
	 * entries in a HashSet.
	 */
	public int hashCode() {
		int result = 1;
		if (this.feature != null) {
			result = result + this.feature.hashCode();
		}
		if (this.pack != null) {
			result = result + this.pack.hashCode();
		}
		if (this.license != null) {
			result = result + System.identityHashCode(this.license);
		}
		return result;
	}
	
	public boolean equals(Object object) {
		// Object.equals, so this is true only for the same instance.
		if (super.equals(object)) {
			return true;
		} else {
			if(object instanceof LicensePack) {
				LicensePack data = (LicensePack)object;
				// The null checks are not symmetric: only a null feature on this object against a
				// non-null one is rejected, and only a null package on the other object against a
				// non-null one is rejected.
				if (data.getFeature() != null && this.getFeature() == null) {
					return false;
				}
				if (data.getFeature() != null && this.getFeature() != null) {
					if (!data.getFeature().equals(this.getFeature())) {
						return false;
					}
				}
				if (data.getPackage() == null && this.getPackage() != null) {
					return false;
				}
				if (data.getPackage() != null && this.getPackage() != null) {
					if (!data.getPackage().equals(this.getPackage())) {
						return false;
					}
				}
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Compares two LicensePack data objects by their package.
	 * @param data The LicensePack data object being compared with this object.
	 * @return Return a negative integer, 0, or a positive integer depending if this 
	 * object is less than, equal to, or greater than the object parameter specified.
	 * @throws NullPointerException Thrown if the data parameter is null.
	 */
	public int compareTo(LicensePack data) {
		return this.getPackage().compareTo(data.getPackage());
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer(70);
		
		sb.append("Feature [");
		sb.append(this.feature);
		sb.append("]");
		sb.append(", ");
		sb.append("Package [");
		sb.append(this.pack);
		sb.append("]");
		sb.append(", ");
		sb.append("License [");
		sb.append(System.identityHashCode(this.license));
		sb.append("]");
		sb.append(", ");
		sb.append("Time [");
		sb.append(this.acquisitionTime);
		sb.append("]");
		
		return sb.toString();
	}
}
