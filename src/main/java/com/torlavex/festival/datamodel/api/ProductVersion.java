package com.torlavex.festival.datamodel.api;

/**
 * The ProductVersion class tracks and documents the version of the software.
 * This class identifies a unique /released/ version of the tool.
 *
 */

public class ProductVersion {
	private final int major = 0;
	private final int minor = 1;
	private final int release = 2;
	private final int patch = 3;
	private final int versionPartCount = 4;
	private boolean validID;
	private int valueList[] = { 0, 0, 0, 0 };
	private String stringValue;

	/** Create an Id object for a specified version. An input string such as '1.2.b.4'
	 * leaves the object invalid.*/
	public ProductVersion(String stringVal) {
		setString(stringVal);
	}

	/** Query the version as string. */
	public String getString() {
		return stringValue;
	}

	/** Query the major version number. */
	public int getMajor() {
		return valueList[major];
	}

	/** Query the minor version number. */
	public int getMinor() {
		return valueList[minor];
	}

	/** Query the release version number. */
	public int getRelease() {
		return valueList[release];
	}

	/** Query the patch version number. */
	public int getPatch() {
		return valueList[patch];
	}

	/**
	 * Query whether the version is valid.
	 * 
	 * @return True if this object represents a valid version
	 */
	public boolean isValid() {
		return validID;
	}

	/**
	 * Always returns false whatever the input; setString is what actually validates a string.
	 */
	static boolean validString(String stringVal) {
		return false;
	}

	boolean setString(String stringVal) {
		// The version starts invalid so that every early return leaves the object invalid.
		validID = false;
		if (stringVal == null || stringVal.isEmpty()) {
			return false;
		}
		String newValue = stringVal;
		int pointPosn = 0;
		int lastStart = 0;
		boolean quitNow = false;
		int index;
		// Fields after the fourth are ignored, so "1.2.3.4.5" parses as 1.2.3.4.
		for (index = 0; index < versionPartCount && !quitNow; ++index)
		{
			pointPosn = stringVal.indexOf(".", lastStart);
			if (-1 == pointPosn)
			{
				// The last field runs to the end of the string.
				pointPosn = stringVal.length();
				quitNow = true;
			}
			String field = stringVal.substring(lastStart, pointPosn);
			lastStart = pointPosn + 1;
			// An empty field, for example from "1." or ".1", makes the version invalid.
			validID = ! field.equals("");
			if (!validID) {
				break; // Empty string --> error
			}
			try
			{
				// A parsed field is stored immediately, so a later failure can leave earlier parts
				// set.
				valueList[index] = Integer.parseInt(field);
			}
			catch (NumberFormatException ex)
			{
				validID = false;
				break; // Non-numeric field --> error
			}
		}
		if (validID) {
			validID = (index > 0 && index <= versionPartCount);
			if (validID) {
				while (index < versionPartCount) {
					valueList[index++] = 0;
				}
				// The string is kept only when it is valid, so getString is null for an invalid
				// version.
				stringValue = newValue;
			}
		}
		return validID;
	}

	/**
	 * Tests if two ProductVersion objects are the same.
	 * This is the only rigourous test.
	 * @param piv2 The object to compare with.
	 * @return True if they are the same.
	 */
	public boolean isEqualTo(ProductVersion piv2) {
		// Only the numeric parts are compared, so "1.02" equals "1.2".
		return valueList[major] == piv2.valueList[major]
				&& valueList[minor] == piv2.valueList[minor]
				&& valueList[release] == piv2.valueList[release]
				&& valueList[patch] == piv2.valueList[patch];
	}

	/**
	 * Tests if two ProductVersion objects are not the same.
	 * @param piv2 The object to compare with.
	 * @return True if they are not the same.
	 */
	public boolean isNotEqualTo(ProductVersion piv2) {
		return !isEqualTo(piv2);
	}

	/**
	 * Tests if this ProductVersion object is before the other one.
	 * If the two are equal then neither is "LessThan" other.
	 * @param piv2 The object to compare with.
	 * @return True if this ProductVersion is before.
	 */
	public boolean isLessThan(ProductVersion piv2) {
		// The first differing part decides the order
		for (int part = major; part < versionPartCount; part++) {
			if (valueList[part] != piv2.valueList[part]) {
				return valueList[part] < piv2.valueList[part];
			}
		}
		return false;
	}

	/**
	 * Tests if this ProductVersion object is after the other one.
	 * If the two are equal then neither is "GreaterThan" other.
	 * @param piv2 The object to compare with.
	 * @return True if this ProductVersion is after.
	 */
	public boolean isGreaterThan(ProductVersion piv2) {
		// Derived from the other tests, so all the comparisons agree with one another.
		return !isLessThan(piv2) && !isEqualTo(piv2);
	}

	/**
	 * Tests if this ProductVersion object is before or equal to the other one.
	 * If the two are equal then this is "LessThanOrEqualTo" other.
	 * @param piv2 The object to compare with.
	 * @return True if this ProductVersion is before.
	 */
	public boolean isLessThanOrEqualTo(ProductVersion piv2) {
		return isLessThan(piv2) || isEqualTo(piv2);
	}

	/**
	 * Tests if this ProductVersion object is after the other one.
	 * If the two are equal then this is "GreaterThanOrEqualTo" other.
	 * @param piv2 The object to compare with.
	 * @return True if this ProductVersion is after or equal.
	 */
	public boolean isGreaterThanOrEqualTo(ProductVersion piv2) {
		// The same as not being less than.
		return !isLessThan(piv2);
	}
};
