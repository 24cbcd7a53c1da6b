package com.torlavex.festival.adapter.ers.identity;

import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.InternalException.Reason;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * The guid format AB:[Database-Id]:[Type]{:[Field-Id][Value]}[:version] (the bit enclosed in braces may be repeated).
 */
public class ErsGuid implements Guid {
    /**
     * ERS Guid Format Version
     */
    private static final long serialVersionUID = 1L;

    public static final String TYPE_PREFIX = "AB";

    /** Elements starting with this prefix hold the version number in hex. */
    static final String VERSION_PREFIX = "ff";
    
/*
 *  ALL POSSIBLE TYPES BELOW   
 */
    static final String TYPE_ROOT          = "01";
    static final String TYPE_VIEW_ID       = "1a";
    static final String TYPE_FOLDER_ID     = "1f";
    static final String TYPE_MODULE_ID     = "21";
    static final String TYPE_LINKMODULE_ID = "22"; 
    static final String TYPE_OBJECT        = "23"; 
    static final String TYPE_ABSNO           = "28";
    static final String TYPE_BASELINE  = "2a";
    static final String TYPE_ATTRTYPE = "1b";
    static final String TYPE_ATTRDEF  = "19";

    static final String TYPE_LAYOUT_DXL = "1d"; 
    static final String TYPE_SYNTH_CONTAINER           = "40"; // not yet used
    // synthesized data layer link
    static final String TYPE_SYNTHESISED_DATA_LAYER_LINK   = 	"c0";
    static final String TYPE_SYNTH_SOURCE_MODULE           = 	"c1";
    static final String TYPE_SYNTH_SOURCE_ABSNO            =  	"c2";
    static final String TYPE_SYNTH_TARGET_MODULE           =  	"c3";
    static final String TYPE_SYNTH_TARGET_ABSNO            =  	"c4";
    static final String TYPE_SYNTH_LINK_MODULE             =  	"c5";

    private static final String TYPE_SYNTHESISED_MULTI_ATTR_TYPE	=	"c6";
    /*
     * c7 is used for both the discussion set locator and filters - filters are never at same level...
     * 
     */
    static final String TYPE_SYNTH_FILTER     			   = 	"c7";
    static final String TYPE_DISCUSSION                    = "30";
    static final String TYPE_COMMENT                       = "31";    
    /*
     * discussion set actually used to find module but this type used to get discussionset part of guid - it's
     * type is same as synth filter so don't see this as going wrong if u invesstigate!
     */
    static final String TYPE_SYNTHESISED_DISCUSSION_SET_LOCATOR =  "c7";
    static final String TYPE_SYNTHESISED_DISCUSSION_SET    = 	"c8";
    
    static final String TYPE_SYNTHESISED_COMMENT_SET       = 	"ca";
    static final String TYPE_SYNTHESISED_DISCUSSIONS_INDICATOR_MAP = "cb";
    // for source and target version of link module bit.
    static final String TYPE_SYNTH_SOURCE_BASELINE     =  	"cc";
    static final String TYPE_SYNTH_TARGET_BASELINE     =  	"cd";


/*
 * END ALL POSSIBLE TYPES    
 */
    
    private static final long NO_VERSION = -1;

    private static final char ELEMENT_SEP_CHAR = ':';
    private static final String ELEMENT_SEP_STR = ":";

    /**
     * The 'absno' value used in document guids.
     */
    static final String NO_ABS_NO = "ffffffff";
    	
    private static final String DOUBLE_DELIMITER = "::";

    private static final int DEFAULT_BUF_SIZE = 100;


    /** The version element given to synthesised link guids */
    private static final String SYNTHESISED_LINK_VERSION = "ff1"; 

    public static final String REPOSITORY_IDENTIFIER_PREFIX = "ers-";

    private final String completeGuid;
    private final String objectId;
	private final String dbId;

	private final String objType;

	private final long versionNumber;

    /**
     * These are the parsed elements of a guid without the "AB" prefix. Fields map each
     * two-character field id to its value, and version keeps the whole "ff..." element or is null.
     */
    static class GuidParts {
		String databaseId;
		String type;
		SortedMap<String,String> fields = new TreeMap<String,String>();
		String version = null;
		public String toString () {
			StringBuffer buf = new StringBuffer ();
			buf.append(databaseId);
			buf.append(':').append (type);
			buf.append(':').append (fields);
			buf.append(':').append (version);
			return buf.toString();
		}
    }

    public ErsGuid (String guid) {
        this (deconstruct (guid), guid);
    }

    /**
     * Whitespace trimmed during parsing is not written back, and the original string is used only
     * to size the buffer. Null makes the buffer fall back to DEFAULT_BUF_SIZE.
     */
    ErsGuid (GuidParts parts, String origGuidString) {
    	this.dbId    = parts.databaseId;
    	this.objType = parts.type;
        {
            int expectedLength = origGuidString != null ? origGuidString.length() : DEFAULT_BUF_SIZE;
            StringBuffer buf = new StringBuffer (expectedLength);
            buf.append(TYPE_PREFIX);
            buf.append (':').append (parts.databaseId);
            buf.append (':').append (parts.type);
            // Fields come from a TreeMap, so they are written in ascending key order. The rebuilt
            // string can therefore differ from the input string, for example "AB:d:23:28x:21y"
            // becomes "AB:d:23:21y:28x".
            for (Map.Entry<String,String> field : parts.fields.entrySet()) {
                String key = field.getKey();
                String value = field.getValue();
                buf.append(':').append(key).append(value);
            }
            // The object id is everything written before the version, so two versions of the same
            // item share an object id and compare equal.
            int exVersionLength = buf.length();
            if (parts.version != null) {
                buf.append(':').append(parts.version);
                try {
                    // The version element still holds its two-character prefix, which is skipped
                    // here. For example "ff1a" parses to 26, and "ff" alone leaves an empty
                    // string, which fails to parse and is rejected.
                    this.versionNumber = Long.parseLong(parts.version.substring(2), 16);
                } catch (NumberFormatException nfe) {
                    throw new InternalException (Reason.INVALID_GUID, new Object[] {parts});
                }
                // A hex value larger than Long.MAX_VALUE fails to parse rather than wrapping, so
                // this check also keeps an explicit version from ever matching NO_VERSION (-1).
                if (this.versionNumber < 0) {
                    throw new InternalException (Reason.INVALID_GUID, new Object[] {parts});
                }
           } else {
                this.versionNumber = NO_VERSION;
            }
            completeGuid = buf.toString();
            objectId = completeGuid.substring(0, exVersionLength);
        }
    }

    /**
     * Creates a Live Module Guid that corresponds to the provided Baseline Guid
     * @param baselineGuid Baseline Guid
     * @return Live Equivalent of the provided Baseline Guid
     */
    public static Guid createLiveGuidFromBaseline(Guid baselineGuid) {
    	// The baseline field is removed and a baseline type becomes a module type. Any other type
    	// is left as it is, and the version is kept.
    	if (! (baselineGuid instanceof ErsGuid)) {
    		throw new InternalException(Reason.CODE_INVARIANT_VIOLATION, new Object[]{"Cannot create a Live Guid from a non-ERS guid."});
    	}  
    	GuidParts baselineParts = deconstruct(baselineGuid.toString());
    	
    	String baselineEntry = baselineParts.fields.get(TYPE_BASELINE);
    	if (null==baselineEntry){
    		throw new InternalException(Reason.CODE_INVARIANT_VIOLATION, new Object[]{"Guid provided is not a Baseline Guid"});   		    		
    	}
    	
    	GuidParts liveParts = new GuidParts();
    	liveParts.databaseId = baselineParts.databaseId;
    	if (baselineParts.type.equals( TYPE_BASELINE))
    	{
    		liveParts.type = TYPE_MODULE_ID;
    	}else
    	{
    		liveParts.type = baselineParts.type; // shouldn't happen, since Baseline Guids should be MODULE guids
    	}

    	for (String key : baselineParts.fields.keySet()){
    		if (!key.equals(TYPE_BASELINE)){
    			copyField(liveParts, key, baselineParts, key);
    		}
    	}
    	liveParts.version = baselineParts.version;
    	
        Guid liveGuid = new ErsGuid (liveParts,null);
        return liveGuid;
    }
    /**
     * Creates a Baseline equivalent that corresponds to the provided Live Guid
     * @param liveGuid Live Equivalent 
     * @param baselineDocument Baseline Document
     * @return Baseline Equivalent of the provided Live Guid
     */
    public static Guid createBaselineEquivalentFromLive(Guid liveGuid, Guid baselineDocument) {
    	if (! (liveGuid instanceof ErsGuid)) {
    		throw new InternalException(Reason.CODE_INVARIANT_VIOLATION, new Object[]{"Cannot create a Baseline equivalent for a non-ERS guid."});
    	}
    	
    	GuidParts docParts = deconstruct(baselineDocument.toString());
    	String baselineIndex = docParts.fields.get(TYPE_BASELINE);
    	if (baselineIndex==null) throw new InternalException(Reason.CODE_INVARIANT_VIOLATION, new Object[]{"Document Guid provided must be a Baseline."});

    	GuidParts baselineEquivalentParts = deconstruct(liveGuid.toString());
    	// This overwrites any baseline index the live guid already has with the one taken from the
    	// document.
    	baselineEquivalentParts.fields.put(TYPE_BASELINE, baselineIndex);
    	    	
        Guid baselineEquivalent = new ErsGuid (baselineEquivalentParts,null);
        return baselineEquivalent;
    }    /**
     * Creates a Baseline equivalent that corresponds to the provided Live Guid
     * @param liveGuid Live Version
     * @param baselineIndex Baseline Index
     * @return Baseline Guid of the provided Live Guid
     */
    public static Guid createBaselineFromLive(Guid liveGuid, String baselineIndex) {
    	if (! (liveGuid instanceof ErsGuid)) {
    		throw new InternalException(Reason.CODE_INVARIANT_VIOLATION, new Object[]{"Cannot create a Baseline equivalent for a non-ERS guid."});
    	}
    	    	
    	GuidParts docParts = deconstruct(liveGuid.toString());
    	// Both the baseline field and the type are set, so the result is reported as a module by
    	// isModule.
    	docParts.fields.put(TYPE_BASELINE, baselineIndex);
    	docParts.type = TYPE_BASELINE;
    	    	
        Guid baseline = new ErsGuid (docParts,null);
        return baseline;
    }
    /**
     * Creates a synthesised link Guid from Guids for a source and target object, and a linkmodule.
     * All three must be in the same database. If the source and/or target carry a baseline
     * index, it is kept in the link Guid's source/target baseline field.
     * @param source Guid of source object
     * @param target Guid of target object
     * @param linkmodule LinkModule Guid
     * @return Synthesised Link Guid
     */
    public static Guid createLinkGuid (Guid source, Guid target, Guid linkmodule) {
        // Parsing the object ids drops the versions of all three inputs. The link receives the
        // fixed version SYNTHESISED_LINK_VERSION instead.
        GuidParts sourceParts = deconstruct(source.getObjectId());
        GuidParts targetParts = deconstruct(target.getObjectId());
        GuidParts linkmoduleParts = deconstruct(linkmodule.getObjectId());
        // Check guids are match and they're all object and module type.
        if (sourceParts.databaseId.equals(targetParts.databaseId)
        &&  sourceParts.databaseId.equals(linkmoduleParts.databaseId)
        && TYPE_OBJECT.equals(sourceParts.type) 
        && TYPE_OBJECT.equals(targetParts.type)
        && TYPE_LINKMODULE_ID.equals(linkmoduleParts.type)){
        	
            GuidParts synthesisedParts = new GuidParts();
            synthesisedParts.databaseId = sourceParts.databaseId;
            synthesisedParts.type = TYPE_SYNTHESISED_DATA_LAYER_LINK;
            synthesisedParts.version = SYNTHESISED_LINK_VERSION;
            // source data
            copyField(synthesisedParts, TYPE_SYNTH_SOURCE_MODULE, sourceParts, TYPE_MODULE_ID);
            copyField(synthesisedParts, TYPE_SYNTH_SOURCE_ABSNO, sourceParts, TYPE_ABSNO);
            // target info
            copyField(synthesisedParts, TYPE_SYNTH_TARGET_MODULE, targetParts, TYPE_MODULE_ID);
            copyField(synthesisedParts, TYPE_SYNTH_TARGET_ABSNO, targetParts, TYPE_ABSNO);
            // linkmodule info
            copyField(synthesisedParts, TYPE_SYNTH_LINK_MODULE, linkmoduleParts, TYPE_LINKMODULE_ID);
            // Baseline fields are optional, and copying them only when present keeps copyField
            // from throwing on live objects.
            if (null!=sourceParts.fields.get(TYPE_BASELINE)){
            	// add source baseline data
            	copyField(synthesisedParts, TYPE_SYNTH_SOURCE_BASELINE, sourceParts, TYPE_BASELINE);            	
            }
            if (null!=targetParts.fields.get(TYPE_BASELINE)){
            	// add target baseline data
            	copyField(synthesisedParts, TYPE_SYNTH_TARGET_BASELINE, targetParts, TYPE_BASELINE);            	
            }

            Guid synthesised = new ErsGuid (synthesisedParts,null);
            return synthesised;
        } else {
            throw new InternalException (Reason.INVALID_GUID, new Object[] {source + " : " + target + " : " + linkmodule});
        }
    }
    public static Guid createMultiAttrTypeGuid(Guid attrType){
    	
    	GuidParts attrTypeParts = deconstruct(attrType.toString());
        // Check we have Guid as expected.
        if (TYPE_ATTRTYPE.equals(attrTypeParts.type)){          	
        	GuidParts synthesisedParts = new GuidParts();
            synthesisedParts.databaseId = attrTypeParts.databaseId;
            synthesisedParts.type = TYPE_SYNTHESISED_MULTI_ATTR_TYPE;
            synthesisedParts.version = attrTypeParts.version;
            String rootId = attrTypeParts.fields.get(TYPE_ROOT);
            if (null!=rootId){
            	copyField(synthesisedParts, TYPE_ROOT, attrTypeParts, TYPE_ROOT);            	
            }
            // copy attrtype
            copyField(synthesisedParts, TYPE_ATTRTYPE, attrTypeParts, TYPE_ATTRTYPE);
            String moduleId = attrTypeParts.fields.get(TYPE_MODULE_ID);
            if (null!=moduleId){
            	copyField(synthesisedParts, TYPE_MODULE_ID, attrTypeParts, TYPE_MODULE_ID);            	
            }
            
            Guid synthesised = new ErsGuid (synthesisedParts,null);
            return synthesised;
        } else {
            throw new InternalException (Reason.INVALID_GUID, new Object[] {attrType});
        }

    }  

    private static void copyField (GuidParts toParts, 
                                   String toFieldId,
                                   GuidParts fromParts,
                                   String fromFieldId)
    {
        String fieldValue = fromParts.fields.get(fromFieldId);
        // A missing source field makes the whole source guid invalid; nothing is copied in that
        // case.
        if (fieldValue == null) {
            throw new InternalException (Reason.INVALID_GUID, new Object[] {fromParts}); 
        }
        toParts.fields.put(toFieldId, fieldValue);
    }
    
    static GuidParts deconstruct (String guid) {
        // StringTokenizer merges adjacent separators, so an empty element would vanish without a
        // trace; it is rejected here before tokenizing.
        if (guid.contains(DOUBLE_DELIMITER)) {
            throw new InternalException (Reason.INVALID_GUID, new Object[] {guid});
        }
        final GuidParts parts = new GuidParts();
        StringTokenizer st = new StringTokenizer(guid, ELEMENT_SEP_STR);
        try {
            String platformIdentifier = st.nextToken();
            if (!TYPE_PREFIX.equals(platformIdentifier)) {
                throw new InternalException (Reason.INVALID_GUID, new Object[] {guid});
            }
            parts.databaseId = st.nextToken().trim();
            parts.type = st.nextToken().trim();
        } catch (NoSuchElementException nse) {
            throw new InternalException (Reason.INVALID_GUID, new Object[] {guid});
        }
        // Only the type element is held to exactly two characters; the database id may be any
        // non-empty length, while later elements are only required to have at least two
        // characters.
        if (parts.databaseId.length() == 0 || parts.type.length() != 2) {
            throw new InternalException (Reason.INVALID_GUID, new Object[] {guid});
        }
        while (st.hasMoreTokens()) {
            // Whitespace around each element is dropped before the length check, so " 21x " parses
            // the same as "21x".
            String element = st.nextToken().trim(); // in fact, I think trim is too tolerant...
            if (element.length() < 2) {
                throw new InternalException (Reason.INVALID_GUID, new Object[] {guid});
            }
            // Any element beginning with "ff" is taken as the version, whatever field it follows,
            // so no field key can be "ff". A second such element makes the guid invalid.
            if (element.startsWith(ErsGuid.VERSION_PREFIX)) {
                if (parts.version != null) {
                    throw new InternalException (Reason.INVALID_GUID, new Object[] {guid});
                }
                parts.version = element;
            } else { 
                // The first two characters are the field id and the rest is its value, so "21abc"
                // becomes key "21" with value "abc". A value may be empty when the element is
                // exactly two characters long.
                String key = element.substring (0, 2);
                String value = element.substring (2);
                // A repeated field id is rejected instead of letting the later value silently
                // replace the earlier one.
                String prevValue = parts.fields.put(key, value);
                if (prevValue != null) {
                    throw new InternalException (Reason.INVALID_GUID, new Object[] {guid});
                }
            }
        }
        return parts;
    }

    @Override
    public String getObjectId () {
        return objectId;
    }

    @Override
    public long getVersion() {
        // Callers should check isVersioned first, because this call throws for an unversioned
        // guid.
        if (versionNumber == NO_VERSION) {
            throw new InternalException (Reason.CODE_INVARIANT_VIOLATION, new Object[] {"no version available"});
        }
        return versionNumber;
    }
    public boolean isEarlierThan(Guid testGuid){
    	if (!(testGuid instanceof ErsGuid)){
            throw new InternalException (Reason.CODE_INVARIANT_VIOLATION, new Object[] {"cannot compare against dissimilar Guid type"});    		
    	}
    	ErsGuid testErsGuid = (ErsGuid)testGuid;
    	// Guids with different object ids are not ordered, so both isEarlierThan and isLaterThan
    	// return false for them instead of throwing.
    	if (!testErsGuid.getObjectId().equals(this.objectId)){ 
    		return false; // not comparible, so false
    	}
    	// Both guids must carry a version; comparing either one without a version throws.
    	if (testErsGuid.versionNumber==NO_VERSION || this.versionNumber==NO_VERSION){
            throw new InternalException (Reason.CODE_INVARIANT_VIOLATION, new Object[] {"cannot compare unversioned Guid"});    		    		
    	}
    	return this.versionNumber < testErsGuid.versionNumber;
    }

    public boolean isLaterThan (Guid testGuid) {
    	if (!(testGuid instanceof ErsGuid)) {
            throw new InternalException (Reason.CODE_INVARIANT_VIOLATION, new Object[] {"cannot compare against dissimilar Guid type"});    		
    	}
    	ErsGuid testErsGuid = (ErsGuid) testGuid;
    	if (!testErsGuid.getObjectId().equals(this.objectId)) {
    		return false; // not comparible, so false
    	}
    	if (testErsGuid.versionNumber==NO_VERSION || this.versionNumber==NO_VERSION){
            throw new InternalException (Reason.CODE_INVARIANT_VIOLATION, new Object[] {"cannot compare unversioned Guid"});    		    		
    	}
    	return this.versionNumber > testErsGuid.versionNumber;
    }

    @Override
    public boolean isEqualId (Guid guid) {
        return objectId.equals(guid.getObjectId());    
    }

    @Override
    public boolean isVersionOf (Guid obj) {
        if (! (obj instanceof ErsGuid)) {
            return false;
        }
        return objectId.equals(((ErsGuid)obj).objectId);
    }
    
    public boolean isVersioned () {
        return NO_VERSION != versionNumber;
    }

    
    @Override
    public boolean equals(Object obj) {
    	if (!(obj instanceof ErsGuid)) {
    		return false;
    	}
    	
    	// When assertions are enabled, comparing two versioned guids fails here, because versions
    	// are ignored by equality and so two different versions would compare as equal.
    	assert !((ErsGuid)obj).isVersioned() || !isVersioned();
    	
    	// Equality and hashCode both rely on the object id alone and must stay consistent with
    	// each other.
    	return objectId.equals(((ErsGuid)obj).objectId);
    }
    
    @Override
    public int hashCode () {
    	return objectId.hashCode();
    }

    @Override
    public String toString () {
        return completeGuid;
    }

	@Override
	public boolean isModule() {
		// Baseline-typed guids count as modules too, and so does isContainer.
		return TYPE_MODULE_ID.equals (objType) || TYPE_BASELINE.equals (objType);
	}


	public String getDatabaseId() {
		return dbId;
	}
	
	public boolean isLinkModule() {
		return TYPE_LINKMODULE_ID.equals (objType);
	}

	public boolean isLink() {
		return TYPE_SYNTHESISED_DATA_LAYER_LINK.equals (objType);
	}

	public boolean isView() {
		return TYPE_VIEW_ID.equals (objType);
	}

	public boolean isFilter() {
		return TYPE_SYNTH_FILTER.equals (objType);
	}

	boolean isFolder () {
		return TYPE_FOLDER_ID.equals (objType);
	}
	boolean isBaseline () {
    	// The test looks for a baseline field and not the baseline type, so object guids that
    	// carry a baseline index also count.
    	GuidParts baselineParts = deconstruct(this.toString());    	  	
    	String baselinePart = baselineParts.fields.get(TYPE_BASELINE);
    	if (baselinePart==null) return false;
    	return true;
	}


	/* package */ boolean isObject () {
		return TYPE_OBJECT.equals (objType);
	}
	
	/* package */ boolean isDiscussionSet(){
		return TYPE_SYNTHESISED_DISCUSSION_SET.equals (objType);
		
	}
	
	/* package */boolean isContainer(){
		return isModule()||isFolder()||isDatabase();		
		
	}

	/* package */boolean isDatabase(){
		return TYPE_ROOT.equals (objType);
	}

	@Override
	public boolean isLayoutDxl() {
		return TYPE_LAYOUT_DXL.equals (objType);
	}
	
	public boolean isInSameModuleAs (Guid guid) {
		if (!(guid instanceof ErsGuid)) return false;
		ErsGuid other = (ErsGuid) guid;
		String otherIndex = other.getModuleIndex();
		String thisIndex = this.getModuleIndex();
		// Guids without a module id are never treated as being in the same module, even when both
		// lack one.
		return (otherIndex != null && thisIndex != null && otherIndex.equals(thisIndex));
    }

	public boolean isSynthesisedLink() {
		return TYPE_SYNTHESISED_DATA_LAYER_LINK.equals (objType);
	}
	public boolean isSynthesisedMultiType() {
		return TYPE_SYNTHESISED_MULTI_ATTR_TYPE.equals(objType);
	}
    /**
     * Gets the Guid of the source object of the link. If the link represented is a Baseline Link,
     * then the Live version of the source object is returned.
     * @return The source Guid as a new object.
     */
    public Guid getSynthesisedLinkSource() {
        GuidParts parts = deconstruct(objectId);
        if (!parts.type.equals(TYPE_SYNTHESISED_DATA_LAYER_LINK)) {
            throw new InternalException (Reason.CODE_INVARIANT_VIOLATION, new Object[] {"invalid Guid type: " + objType});
        }
        // Only the module and absno fields are copied over, so the baseline index of a baseline
        // link is dropped and the source comes back as the live object.
        GuidParts sourceParts = new GuidParts();
        sourceParts.databaseId = parts.databaseId;
        sourceParts.type = TYPE_OBJECT;
        String sourceModule = parts.fields.get(TYPE_SYNTH_SOURCE_MODULE);
        String sourceAbsno = parts.fields.get(TYPE_SYNTH_SOURCE_ABSNO);
        if (sourceModule == null || sourceAbsno == null) {
            throw new InternalException (Reason.INVALID_GUID, new Object[] {this});
        }
        sourceParts.fields.put(TYPE_MODULE_ID, sourceModule);
        sourceParts.fields.put(TYPE_ABSNO, sourceAbsno);

        Guid source = new ErsGuid (sourceParts,null);
        return source;
    }    

    /**
     * Gets the Guid of the Object with the given absolute number in the Module identified by this Module Guid.
     */
    public Guid getObject (Integer absoluteNumber) {
    	GuidParts parts = deconstruct(objectId);
    	if (!(parts.type.equals(TYPE_MODULE_ID))) {
    		throw new InternalException (Reason.CODE_INVARIANT_VIOLATION, new Object[] {"invalid Guid type: " + objType});
    	}
    	GuidParts moduleParts = new GuidParts();
    	moduleParts.databaseId = parts.databaseId;
    	moduleParts.type = TYPE_OBJECT; 
    	// The absolute number is written as lowercase hex padded to eight digits, so 255 becomes
    	// "000000ff". A null number gives "null".
    	moduleParts.fields.put(TYPE_ABSNO, String.format("%1$08x", absoluteNumber));
    	// If the module field is missing, null is stored here and later appended as the text
    	// "null".
    	moduleParts.fields.put(TYPE_MODULE_ID, parts.fields.get(TYPE_MODULE_ID));
    	
        Guid module = new ErsGuid(moduleParts, null);
        return module; 
    }
    
    /**
     * Gets the Guid of the Module containing the Object identified by this Object Guid.
     */
    public Guid getContainingDocument() {
    	GuidParts parts = deconstruct(objectId);
    	if (!(parts.type.equals(TYPE_OBJECT))) {
    		throw new InternalException (Reason.CODE_INVARIANT_VIOLATION, new Object[] {"invalid Guid type: " + objType});
    	}
    	GuidParts moduleParts = new GuidParts();
    	moduleParts.databaseId = parts.databaseId;
    	moduleParts.type = TYPE_MODULE_ID;
    	String moduleId = parts.fields.get(TYPE_MODULE_ID);
	if (moduleId == null) {
	    throw new InternalException (Reason.INVALID_GUID, new Object[] {this});
	}
    	moduleParts.fields.put(TYPE_MODULE_ID, moduleId);
    	// Module guids use NO_ABS_NO in place of an absolute number.
    	moduleParts.fields.put(TYPE_ABSNO, NO_ABS_NO);
    	
        Guid module = new ErsGuid(moduleParts, null);
        return module; 
    }
    
	
    /**
     * For any object which is a part of a module, return the module id.
     */
	public String getModuleIndex() {
	    String moduleIndex = null;		    
		GuidParts parts = deconstruct(objectId);		
		// Links keep their module under the source-module key, so the source module is returned
		// for a link; other guids return null when they have no module field.
		if (objType.equals(TYPE_SYNTHESISED_DATA_LAYER_LINK)){
			moduleIndex = parts.fields.get(TYPE_SYNTH_SOURCE_MODULE);
		}else{
			moduleIndex = parts.fields.get(TYPE_MODULE_ID);
		}

		return moduleIndex;
	}
    /**
     * For any object which is a part of a module, return the module id followed by the baseline id. 
     * If the modules baseline id is empty, only the module id will be returned.
     */
	public String getModuleDataIdentifier(){
		String moduleDataId = null;		    
		GuidParts parts = deconstruct(objectId);		
		if (objType.equals(TYPE_SYNTHESISED_DATA_LAYER_LINK)){
			moduleDataId = parts.fields.get(TYPE_SYNTH_SOURCE_MODULE);
		}else{
			moduleDataId = parts.fields.get(TYPE_MODULE_ID);
		}
		// add baseline info if not live
		if (null != moduleDataId && null!=parts.fields.get(objType.equals(TYPE_SYNTHESISED_DATA_LAYER_LINK) ? TYPE_SYNTH_SOURCE_BASELINE : TYPE_BASELINE)){
			// add in the baseline index
			StringBuilder baselineDecoratedData = new StringBuilder();
			baselineDecoratedData.append(moduleDataId);
			baselineDecoratedData.append(ErsGuid.ELEMENT_SEP_STR);
			if (objType.equals(TYPE_SYNTHESISED_DATA_LAYER_LINK)){
				baselineDecoratedData.append(parts.fields.get(TYPE_SYNTH_SOURCE_BASELINE));
			}else{
				baselineDecoratedData.append(parts.fields.get(TYPE_BASELINE));
			}								
			moduleDataId = baselineDecoratedData.toString();				
		}
		
		return moduleDataId;
	}
	
}
