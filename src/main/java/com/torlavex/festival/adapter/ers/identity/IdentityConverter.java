/*
 * Translates identifiers between URN form (ErsUrn, a typed set of named fields) and GUID form
 * (ErsGuid, a type code plus fields keyed by two-hex-digit codes) through one shared instance.
 * toGuid picks a GUID type code and field codes for each URN type and rewrites decimal absnos as
 * eight hex digits. toUrn and toConceptUrn run the reverse path through two static lookup tables
 * that are filled once and only read afterwards. toConceptUrn also drops the baseline ("2a")
 * component, so an object seen in a baseline gets the same URN as the object itself. toModuleGuid
 * cuts any GUID down to its document ("21") part.
 */
package com.torlavex.festival.adapter.ers.identity;

import com.torlavex.festival.adapter.baseadapter.exception.AdapterException;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Urn;

import java.util.HashMap;
import java.util.Map;

public class IdentityConverter {
	private static final IdentityConverter instance = new IdentityConverter();
	/**
	 * Read only by toUrn and toConceptUrn; PROJECT and OBJECT_IN_BASELINE have no code here, so a
	 * PROJECT URN sent through toGuid ("1f") comes back as FOLDER, and "23" always starts out as
	 * OBJECT before it is refined.
	 */
	private static final Map<String, ErsUrn.Type> guidTypeToUrnType = new HashMap<String, ErsUrn.Type>();
	static {
		guidTypeToUrnType.put("01", ErsUrn.Type.DATABASE);
		guidTypeToUrnType.put("1f", ErsUrn.Type.FOLDER);
		guidTypeToUrnType.put("21", ErsUrn.Type.DOCUMENT);
		guidTypeToUrnType.put("2a", ErsUrn.Type.BASELINE);
		guidTypeToUrnType.put("23", ErsUrn.Type.OBJECT);
		guidTypeToUrnType.put("c0", ErsUrn.Type.LINK);
	}
	/**
	 * Four codes ("01", "1f", "21", "c5") map to CONTAINER, so a GUID holding two of them collides
	 * in the URN field map and the conversion loops reject it.
	 */
	private static final Map<String, ErsUrn.Field> guidFieldToUrnField = new HashMap<String, ErsUrn.Field>();
	static {
		guidFieldToUrnField.put("01", ErsUrn.Field.CONTAINER);
		guidFieldToUrnField.put("1f", ErsUrn.Field.CONTAINER);
		guidFieldToUrnField.put("21", ErsUrn.Field.CONTAINER);
		guidFieldToUrnField.put("2a", ErsUrn.Field.CONTAINER_VERSION);
		guidFieldToUrnField.put("28", ErsUrn.Field.ABSNO);
		guidFieldToUrnField.put("c1", ErsUrn.Field.SOURCE_CONTAINER);
		guidFieldToUrnField.put("c2", ErsUrn.Field.SOURCE_ABSNO);
		guidFieldToUrnField.put("c3", ErsUrn.Field.TARGET_CONTAINER);
		guidFieldToUrnField.put("c4", ErsUrn.Field.TARGET_ABSNO);
		guidFieldToUrnField.put("c5", ErsUrn.Field.CONTAINER);
	}


	private IdentityConverter() {
		// singleton - use getInstance()
	}

	public static IdentityConverter getInstance() {
		return instance;
	}

	/**
	 * A Urn that is not an ErsUrn is parsed again from its string form; the database id is
	 * left-padded to 16 hex digits.
	 */
	public Guid toGuid(Urn urn) {
		ErsUrn ersUrn;
		if(urn instanceof ErsUrn) {
			ersUrn = (ErsUrn) urn;
		} else {
			ersUrn = new ErsUrn(urn.toUrnString());
		}
		ErsUrn.ObjectIdParts urnParts = ersUrn.getObjectIdParts();

		ErsGuid.GuidParts guidParts = new ErsGuid.GuidParts();
		guidParts.databaseId = toGuidHex16(urnParts.databaseId);
		Map<ErsUrn.Field, String> urnFields = urnParts.fields;
		Map<String, String> guidFields = guidParts.fields;

		// Container types put "ffffffff" under "28" as the no-object marker, which the reverse
		// conversion passes through unchanged; DATABASE's own field becomes "00000000" via
		// toGuidHex8("0").
		switch(urnParts.type) {
			case DATABASE:
				guidParts.type = "01";
				guidFields.put("01", toGuidHex8("0"));
				guidFields.put("28", "ffffffff");
				break;
			case PROJECT:
			case FOLDER:
				guidParts.type = "1f";
				guidFields.put("1f", urnFields.get(ErsUrn.Field.CONTAINER));
				guidFields.put("28", "ffffffff");
				break;
			case DOCUMENT:
				guidParts.type = "21";
				guidFields.put("21", urnFields.get(ErsUrn.Field.CONTAINER));
				guidFields.put("28", "ffffffff");
				break;
			case BASELINE:
				guidParts.type = "2a";
				guidFields.put("21", urnFields.get(ErsUrn.Field.CONTAINER));
				guidFields.put("2a", urnFields.get(ErsUrn.Field.CONTAINER_VERSION));
				break;
			case OBJECT:
				// an object outside a baseline produces a GUID without a baseline component
				guidParts.type = "23";
				guidFields.put("21", urnFields.get(ErsUrn.Field.CONTAINER));
				// do not put the baseline id
				String absNo = urnFields.get(ErsUrn.Field.ABSNO);
				// The URN absno is decimal, e.g. "42" parses to 42, becomes "2a" and is padded to
				// "0000002a".
				String guidHex = toGuidAbsnoHex(absNo);
				guidFields.put("28", guidHex);
				break;
			case OBJECT_IN_BASELINE:
				guidParts.type = "23";
				guidFields.put("21", urnFields.get(ErsUrn.Field.CONTAINER));
				guidFields.put("2a", urnFields.get(ErsUrn.Field.CONTAINER_VERSION));
				absNo = urnFields.get(ErsUrn.Field.ABSNO);
				guidHex = toGuidAbsnoHex(absNo);
				guidFields.put("28", guidHex);
				break;
			case LINK:
				guidParts.type = "c0";
				guidFields.put("c1", urnFields.get(ErsUrn.Field.SOURCE_CONTAINER));
				String sourceAbsNo = urnFields.get(ErsUrn.Field.SOURCE_ABSNO);
				String sourceGuidHex = toGuidAbsnoHex(sourceAbsNo);
				guidFields.put("c2", sourceGuidHex);
				guidFields.put("c3", urnFields.get(ErsUrn.Field.TARGET_CONTAINER));
				String targetAbsNo = urnFields.get(ErsUrn.Field.TARGET_ABSNO);
				String targetGuidHex = toGuidAbsnoHex(targetAbsNo);
				guidFields.put("c4", targetGuidHex);
				guidFields.put("c5", urnFields.get(ErsUrn.Field.CONTAINER));
				break;
			// Any URN type without a case above ends the conversion here.
			default:
				throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[]{"Unrecognised urn type: " + urnParts.toString()});
		}
		Guid guid = new ErsGuid(guidParts, null);
		return guid;
	}

	/**
	 * Leading zeros are stripped, then the rest is parsed as decimal ("007" gives 7); non-numeric
	 * text or a value beyond int range is reported with the original string.
	 */
	private String toGuidAbsnoHex(String urnFormat) {
		String decimalAbsno = unpadUrnHex(urnFormat);
		try {
			String guidHex = toGuidHex(Integer.parseInt(decimalAbsno));
			return guidHex;
		} catch (NumberFormatException e) {
			throw new InternalException(InternalException.Reason.INVALID_URN_COMPONENT, new Object[]{urnFormat});
		}
	}

	/**
	 * Like toUrn, except the baseline part is removed before the fields are converted, so the
	 * resulting URN never carries CONTAINER_VERSION for object GUIDs.
	 */
	public Urn toConceptUrn(Guid guid, String repositoryId) {
		ErsGuid ersGuid;
		if(guid instanceof ErsGuid) {
			ersGuid = (ErsGuid) guid;
		} else {
			ersGuid = new ErsGuid(guid.toString());
		}
		ErsGuid.GuidParts guidParts = ErsGuid.deconstruct(ersGuid.toString());

		// The type code must be one of the six in guidTypeToUrnType; any other code cannot be
		// converted.
		ErsUrn.Type urnType = guidTypeToUrnType.get(guidParts.type);
		if(null == urnType) {
			throw new AdapterException(AdapterException.Reason.CANNOT_CONVERT_GUID_TO_URN, new Object[]{guid});
		}
		// remove the baseline component of the guid
		if(ErsUrn.Type.OBJECT.equals(urnType) && null != guidParts.fields.get("2a")) {
			// an object fetched in a baseline is treated as the object itself
			guidParts.fields.remove("2a");
		} else if(ErsUrn.Type.BASELINE.equals(urnType) && null != guidParts.fields.get("2a")) {
			// Specifying a baseline on a baseline
			// - this is invalid, but we will turn it into a module instead
			urnType = ErsUrn.Type.DOCUMENT;
			// Removing "2a" here keeps it out of the field loop, so the DOCUMENT URN holds only
			// the container fields.
			guidParts.fields.remove("2a");
		}

		Map<ErsUrn.Field, String> urnFields = new HashMap<ErsUrn.Field, String>(guidParts.fields.size());
		for(Map.Entry<String,String> entry : guidParts.fields.entrySet()) {
			String guidFieldId = entry.getKey();
			ErsUrn.Field urnFieldId = guidFieldToUrnField.get(guidFieldId);
			if (urnFieldId == null) {
				throw new AdapterException(AdapterException.Reason.CANNOT_CONVERT_GUID_TO_URN, new Object[]{guid});
			}
			String urnValue;
			// The absno fields ("28", "c2" and "c4") are stored as eight hex digits in a GUID but as
			// decimal strings in a URN (toGuid reads them back as decimal), so "0000002a" becomes
			// "42". The value "ffffffff" marks a container with no object and is passed through
			// unchanged.
			if(urnFieldId.isDecimal() && !"ffffffff".equals(entry.getValue())) {
				urnValue = fromUrnHex(entry.getValue()) + "";
			} else {
				urnValue = entry.getValue();
			}
			// A non-null previous value means two GUID codes mapped to the same URN field, e.g.
			// "1f" and "21" both to CONTAINER.
			String previousValue = urnFields.put(urnFieldId, urnValue);
			if(null != previousValue) {
				throw new AdapterException(AdapterException.Reason.CANNOT_CONVERT_GUID_TO_URN, new Object[]{guid});
			}
		}

		ErsUrn.ObjectIdParts urnParts = new ErsUrn.ObjectIdParts(guidParts.databaseId, urnType, urnFields);
		// The repository id is not part of the GUID, so the caller must supply it.
		ErsUrn urn = new ErsUrn(repositoryId, urnParts);
		return urn;
	}


	/**
	 * Keeps the baseline part: an object GUID with "2a" becomes OBJECT_IN_BASELINE, so toGuid
	 * writes "2a" back and the round trip keeps the baseline.
	 */
	public Urn toUrn(Guid guid, String repositoryId) {
		ErsGuid ersGuid;
		if(guid instanceof ErsGuid) {
			ersGuid = (ErsGuid) guid;
		} else {
			ersGuid = new ErsGuid(guid.toString());
		}
		ErsGuid.GuidParts guidParts = ErsGuid.deconstruct(ersGuid.toString());

		ErsUrn.Type urnType = guidTypeToUrnType.get(guidParts.type);
		if(null == urnType) {
			throw new AdapterException(AdapterException.Reason.CANNOT_CONVERT_GUID_TO_URN, new Object[]{guid});
		}
		if(ErsUrn.Type.OBJECT.equals(urnType) && null != guidParts.fields.get("2a")) {
			urnType = ErsUrn.Type.OBJECT_IN_BASELINE;
		} else if (ErsUrn.Type.BASELINE.equals(urnType) && null != guidParts.fields.get("2a")) {
			urnType = ErsUrn.Type.BASELINE;
		}
			// Same field translation as in toConceptUrn: decimal fields are decoded from hex
			// unless they hold the "ffffffff" marker, and a URN field filled twice rejects the
			// GUID.
			Map<ErsUrn.Field, String> urnFields = new HashMap<ErsUrn.Field, String>(guidParts.fields.size());
			for(Map.Entry<String,String> entry : guidParts.fields.entrySet()) {
				String guidFieldId = entry.getKey();
				ErsUrn.Field urnFieldId = guidFieldToUrnField.get(guidFieldId);
				if (urnFieldId == null) {
					throw new AdapterException(AdapterException.Reason.CANNOT_CONVERT_GUID_TO_URN, new Object[]{guid});
				}
				String urnValue;
				if(urnFieldId.isDecimal() && !"ffffffff".equals(entry.getValue())) {
					urnValue = fromUrnHex(entry.getValue()) + "";
				} else {
					urnValue = entry.getValue();
				}
				String previousValue = urnFields.put(urnFieldId, urnValue);
				if(null != previousValue) {
					throw new AdapterException(AdapterException.Reason.CANNOT_CONVERT_GUID_TO_URN, new Object[]{guid});
				}
			}
			ErsUrn.ObjectIdParts urnParts = new ErsUrn.ObjectIdParts(guidParts.databaseId, urnType, urnFields);
			ErsUrn urn = new ErsUrn(repositoryId, urnParts);
			return urn;
	}

	private String toGuidHex8(String urnHex) {
		return toGuidHex(urnHex, 8);
	}

	private String toGuidHex16(String urnHex) {
		return toGuidHex(urnHex, 16);
	}

	/**
	 * Trims, lowercases and left-pads with zeros to targetLength, e.g. "2A" with 8 gives
	 * "0000002a"; input longer than targetLength throws, and the characters are not checked to be
	 * hex.
	 */
	private String toGuidHex(String urnHex, int targetLength) {
		urnHex = urnHex.trim().toLowerCase();
		int zerosToAdd = targetLength - urnHex.length();
		if(zerosToAdd == 0) {
			return urnHex;
		} else if (zerosToAdd < 0) {
			throw new InternalException(InternalException.Reason.INVALID_URN_COMPONENT, new Object[]{urnHex});
		}
		StringBuffer buf = new StringBuffer(targetLength);
		while(zerosToAdd-- > 0) {
			buf.append('0');
		}
		buf.append(urnHex);
		return buf.toString();
	}

	/**
	 * Integer.toHexString gives unpadded lowercase hex, so 42 becomes "2a" and then "0000002a".
	 */
	private String toGuidHex(int value) {
		String hex = Integer.toHexString(value);
		return toGuidHex8(hex);
	}

	/**
	 * Callers skip "ffffffff" because Integer.parseInt with radix 16 accepts nothing above
	 * "7fffffff"; such input throws NumberFormatException, which is not caught here.
	 */
	private int fromUrnHex(String urnHex) {
		// unpad the hex and then convert to a decimal value
		String hex = unpadUrnHex(urnHex);
		int n = Integer.parseInt(hex, 16);
		return n;
	}


	/**
	 * Counts leading '0' characters; the loop runs at most length times, so charAt never passes
	 * the end. An all-zero or empty string becomes "0", e.g. "0000" gives "0".
	 */
	private String unpadUrnHex(String guidHex) {
		// remove all 0 prefix chars if any
		guidHex = guidHex.trim().toLowerCase();
		int zeroCount = 0;
		int charsToTest = guidHex.length();
		while(charsToTest-- > 0) {
			if(guidHex.charAt(zeroCount) != '0') {
				break;
			} else {
				zeroCount++;
			}
		}
		String urnHex = guidHex.substring(zeroCount);
		if(urnHex.length() == 0) {
			urnHex = "0"; // must have at least one 0
		}
		return urnHex;
	}

  /**
   * Builds the same GUID that toGuid makes for a DOCUMENT URN, keeping the database id and "21"
   * and adding the "ffffffff" marker. Returns null when the input has no "21" field, as database,
   * folder and link GUIDs do. The assert only runs with assertions enabled; otherwise a
   * non-ErsGuid input fails at the cast with ClassCastException.
   */
  public Guid toModuleGuid(Guid inGuid)
  { assert inGuid instanceof ErsGuid: "invalid Guid type: " + inGuid.getClass().getCanonicalName();
    ErsGuid ersInGuid = (ErsGuid)inGuid;
    ErsGuid.GuidParts inParts = ErsGuid.deconstruct(ersInGuid.toString());
    ErsGuid.GuidParts moduleParts = new ErsGuid.GuidParts();
    
    moduleParts.databaseId = inParts.databaseId;
    moduleParts.type = "21";
    String moduleId = inParts.fields.get("21");
    
    if( moduleId == null )
    {
    	return null;
    }
    moduleParts.fields.put("21", moduleId);
    moduleParts.fields.put("28", "ffffffff");
    Guid module = new ErsGuid(moduleParts, null);
    return module;
  }

}
