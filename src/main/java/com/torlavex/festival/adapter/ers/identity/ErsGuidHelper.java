package com.torlavex.festival.adapter.ers.identity;

import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidHelper;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.Pair;
import com.torlavex.festival.generalservices.util.UrnUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Constructs ERS GUIDs and extracts their parts.
 */
public class ErsGuidHelper implements GuidHelper {
  private static final String INDICATOR_MAP_NAME = "indicator-map";
  private static final String DISCUSIONS_DCN_NAME = "discussions";
  private static final String COMMENTS_DCN_NAME = "comments";
  /**
   * Maps a derived-GUID type to the component name stored as that type's field by getDerivedGuid;
   * filled once in the static block and only read afterwards.
   */
  private static Map<Object, String> objectTypeToStateComponentName;
  static {
    objectTypeToStateComponentName = new HashMap<Object, String>();
    objectTypeToStateComponentName.put("ca", COMMENTS_DCN_NAME);
    objectTypeToStateComponentName.put("c7", DISCUSIONS_DCN_NAME);
    objectTypeToStateComponentName.put("cb", INDICATOR_MAP_NAME);
  }

  /**
   * Creates a GUID representing a single instance of a discussion object belonging to an IC with a guid icGuid
   *
   * @param icGuid A guid for an IC
   * @param dicIndex A string which identifies the instance of the discussion object for this IC
   * e.g. an index used to identify the state of this instance
   *
   * @return a discussion object
   */
  public static Guid createDiscussionGuid(Guid icGuid, String dicIndex) {
    String objectType = "30";
    return createGuidInternal(icGuid, dicIndex, objectType);
  }

  /**
   * Creates a GUID representing a single instance of a comments object belonging to an IC with a guid icGuid
   *
   * @param icGuid A guid for an IC
   * @param cicIndex  A string which identifies the instance of the comments object for this IC
   * e.g. an index used to identify the state of this instance
   *
   * @return a comments object
   */
  public static Guid createCommentGuid(Guid icGuid, String cicIndex) {
    String objectType = "31";
    return createGuidInternal(icGuid, cicIndex, objectType);
  }

  /**
   * Builds a per-IC-state object GUID: the "21" field holds the state index and the type field
   * holds a fresh random UUID, so two calls never return equal GUIDs. icGuid must be an ErsGuid or
   * the cast throws ClassCastException.
   */
  private static Guid createGuidInternal(Guid icGuid, String icStateIndex, String objectType) {
    ErsGuid.GuidParts dicGuidParts = getCommonGuidParts(objectType);
    dicGuidParts.databaseId = ((ErsGuid)icGuid).getDatabaseId();
    dicGuidParts.fields.put("21", icStateIndex);
    // A random UUID identifies the instance, so these GUIDs cannot be rebuilt from the IC and
    // index alone.
    dicGuidParts.fields.put(objectType, randomUuid().toString());
    return new ErsGuid(dicGuidParts, null);
  }


  /**
   * Constructs a derived GUID for a DMS comments object set from the guid of the object used to generate the derived Guid.
   *
   * @param objectGuid the object guid
   *
   * @return the comments object set guid
   */
  public static Guid deriveCommentsSetGuid(Guid objectGuid) {
    return getDerivedGuid(objectGuid, "ca");
  }

  /**
   * Returns a discussion object set GUID from the object type GUID.
   *
   * @param fObjectTypeGuid guid of object type (attached to general object)
   *
   * @return GUID of discussion object set
   */
  public static Guid deriveDiscussionsObjectSetGuid(Guid fObjectTypeGuid) {
    return getDerivedGuid(fObjectTypeGuid, "c8");
  }

  /**
   * Returns a discussion object set locator GUID from the object type GUID.
   *
   * @param fObjectTypeGuid guid of object type (attached to general object)
   *
   * @return GUID of discussion object set locator
   */
  public static Guid deriveDiscussionsObjectSetLocatorGuid(Guid fObjectTypeGuid) {
    return getDerivedGuid(fObjectTypeGuid, "c7");
  }


  /**
   * Returns a discussion indicator map GUID from the object type GUID.
   *
   * @param fObjectTypeGuid guid of object type (attached to general object)
   *
   * @return GUID of discussion indicator map
   */
  public static Guid deriveDiscussionsIndicatorMapGuid(Guid fObjectTypeGuid) {
    return getDerivedGuid(fObjectTypeGuid, "cb");
  }

  /**
   * The empty appendConstant is only read on the "19" branch, which the public derivers never
   * reach.
   */
  private static Guid getDerivedGuid(Guid fObjectTypeGuid, String comments) {
    return getDerivedGuid(fObjectTypeGuid, comments, "");
  }

  private static Guid getDerivedGuid(Guid fObjectTypeGuid, String comments, String appendConstant) {
    ErsGuid.GuidParts fGuidParts = ErsGuid.deconstruct(fObjectTypeGuid.toString());
    ErsGuid.GuidParts cGuidParts = new ErsGuid.GuidParts();
    cGuidParts.type = comments;
    cGuidParts.databaseId = fGuidParts.databaseId;
    cGuidParts.fields.put("21", fGuidParts.fields.get("21"));
    // The "19" branch stores appendConstant as the only extra field; no current caller passes
    // "19", so the public derivers always take the other branch.
    if ("19".equals(comments)) {
      cGuidParts.fields.put(comments, appendConstant);
    } else {
      // object GUIDs are identified by their absolute number
      if ("23".equals(fGuidParts.type)) {
        cGuidParts.fields.put("28", fGuidParts.fields.get("28"));
      } else {
        cGuidParts.fields.put(fGuidParts.type, fGuidParts.fields.get(fGuidParts.type));
      }
      // Looks up the fixed component name for the derived type; "c8" has no map entry, so
      // discussion object set GUIDs carry a null value under "c8".
      cGuidParts.fields.put(comments, objectTypeToStateComponentName.get(comments));
    }
    // The source GUID string is passed along with the new parts, unlike most factories here which
    // pass null.
    Guid cGuid = new ErsGuid(cGuidParts, fObjectTypeGuid.toString());
    return cGuid;
  }

  /**
   * Get module index from guid as a string.
   *
   * @param guid A Guid.
   * @return the ERS module index of the Guid as a string.
   */
  public static String getModuleIndex(Guid guid) {
    ErsGuid.GuidParts guidParts = ErsGuid.deconstruct(guid.toString());
    String moduleIndex = guidParts.fields.get("21");
    return moduleIndex;
  }

  /**
   * Get baseline index from guid as a string.
   *
   * @param guid A baseline module GUID or a baselined object GUID.
   * @return the ERS baseline index of the Guid as a string.
   */
  public static String getBaselineIndex(Guid guid) {
    ErsGuid.GuidParts guidParts = ErsGuid.deconstruct(guid.toString());
    String baselineIndex = guidParts.fields.get("2a");
    return baselineIndex;
  }

  public static int getAbsNo(Guid guid) {
    ErsGuid.GuidParts guidParts = ErsGuid.deconstruct(guid.toString());
    String moduleIndex = guidParts.fields.get("28");
    // The absolute number is stored as hex text, e.g. "0000001f" gives 31; a missing "28" field
    // makes parseInt throw NumberFormatException.
    int absNo = Integer.parseInt(moduleIndex, 16);
    return absNo;
  }

  public static String getObjectId(Guid guid) {
    ErsGuid.GuidParts guidParts = ErsGuid.deconstruct(guid.toString());
    String objectIdentifier = guidParts.fields.get(guidParts.type);
    return objectIdentifier;
  }

  public static boolean isDiscussionGuid(Guid guid) {
    ErsGuid.GuidParts guidParts = ErsGuid.deconstruct(guid.toString());
    return guidParts.type.equals("30");
  }

  /**
   * Only the comments set, discussion object set and locator types count as synthesised; the
   * indicator map type "cb" does not.
   */
  public static boolean isSynthesised(Guid guid) {
    ErsGuid.GuidParts guidParts = ErsGuid.deconstruct(guid.toString());
    if (guidParts.type.equals("ca")) return true;
    if (guidParts.type.equals("c8")) return true;
    if (guidParts.type.equals("c7")) return true;
    return false;
  }

  public int getLinkTargetAbsoluteNumber(Guid linkGuid) {
    ErsGuid.GuidParts guidParts = ErsGuid.deconstruct(linkGuid.toString());
    String indexString = guidParts.fields.get("c4");
    // "c4" holds the target's absolute number in hex; a missing field throws
    // NumberFormatException.
    return Integer.parseInt(indexString, 16);
  }

  public Guid getLinkSource(Guid linkGuid) {
    ErsGuid.GuidParts guidParts = ErsGuid.deconstruct(linkGuid.toString());
    String moduleIndex = guidParts.fields.get("c1");
    String absNum = guidParts.fields.get("c2");
    Guid result = makeObjectGuid(linkGuid, moduleIndex, absNum);
    return result;
  }

  public Guid getLinkTargetModuleGuid(Guid linkGuid) {
    ErsGuid.GuidParts guidParts = ErsGuid.deconstruct(linkGuid.toString());
    String moduleIndex = guidParts.fields.get("c3");
    // Strips the first two characters of the link's version (the "ff" prefix written by the
    // version builders) and re-pads the remainder to rebuild the target module's version.
    String versionNum = guidParts.version.substring(2, guidParts.version.length());
    String baselineIndex = guidParts.fields.get("cd");
    // A null "cd" field yields a plain module GUID of type "21"; a present one yields a baseline
    // module GUID of type "2a".
    Guid result = makeVersionedModuleGuid(linkGuid, moduleIndex, "ff" + padGuidAtom(versionNum).toString(), baselineIndex);
    return result;
  }

  public int getLinkSourceAbsoluteNumber(Guid linkGuid) {
    ErsGuid.GuidParts guidParts = ErsGuid.deconstruct(linkGuid.toString());
    String indexString = guidParts.fields.get("c2");
    // "c2" holds the source's absolute number in hex, parsed the same way as the target's.
    return Integer.parseInt(indexString, 16);
  }

  public Guid getLinkTarget(Guid linkGuid) {
    ErsGuid.GuidParts guidParts = ErsGuid.deconstruct(linkGuid.toString());
    String moduleIndex = guidParts.fields.get("c3");
    String absNum = guidParts.fields.get("c4");
    Guid result = makeObjectGuid(linkGuid, moduleIndex, absNum);
    return result;
  }

  public Pair<Guid, Guid> getLinkedModuleGuids(Guid linkGuid) {
    ErsGuid.GuidParts guidParts = ErsGuid.deconstruct(linkGuid.toString());
    String sourceModuleIndex = guidParts.fields.get("c1");
    String targetModuleIndex = guidParts.fields.get("c3");
    Guid sourceM = makeModuleGuid(linkGuid, sourceModuleIndex);
    Guid targetM = makeModuleGuid(linkGuid, targetModuleIndex);
    // Raw Pair constructor; the pair is source module first, target module second.
    Pair<Guid, Guid> result = new Pair(sourceM, targetM);
    return result;
  }

  public boolean isLinkInLinkModule(Guid moduleGuid, Guid linkObjectGuid) {
    ErsGuid.GuidParts linkParts = ErsGuid.deconstruct(linkObjectGuid.toString());
    ErsGuid.GuidParts moduleParts = ErsGuid.deconstruct(moduleGuid.toString());
    // Throws NullPointerException if the link GUID has no "c5" field; a missing "22" on the module
    // simply gives false.
    return linkParts.fields.get("c5").equals(moduleParts.fields.get("22"));
  }

  public Guid getLinkSourceModuleGuid(Guid linkGuid) {
    ErsGuid.GuidParts guidParts = ErsGuid.deconstruct(linkGuid.toString());
    String moduleIndex = guidParts.fields.get("c1");
    // Same version handling as the target side: drop the two-character prefix, re-pad and prefix
    // with "ff" again.
    String versionNum = guidParts.version.substring(2, guidParts.version.length());
    String baselineIndex = guidParts.fields.get("cc");
    Guid result = makeVersionedModuleGuid(linkGuid, moduleIndex, "ff" + padGuidAtom(versionNum).toString(), baselineIndex);
    return result;
  }

  private static ErsGuid.GuidParts getCommonGuidParts(String type) {
    ErsGuid.GuidParts result = new ErsGuid.GuidParts();
    result.type = type;
    return result;
  }

  private static UUID randomUuid() {
    return UUID.randomUUID();
  }

  //+ Factory Methods ////////////////////////////////////////

  public static Guid makeObjectGuid(Guid moduleGuid, Integer absoluteNo) {
    // Deconstructs getObjectId() rather than toString(), so the module GUID's own object id
    // decides between the baseline and module paths.
    ErsGuid.GuidParts moduleParts = ErsGuid.deconstruct(moduleGuid.getObjectId());
    if (moduleParts.type.equals("2a")) {
      // The absolute number is converted to lower-case hex without padding here; padGuidAtom pads
      // it later when the baselined object GUID is built.
      String absNo = Integer.toHexString(absoluteNo);
      return makeBaselinedObjectGuid(moduleGuid, absNo);
    }
    if (moduleParts.type.equals("21")) {
      return ((ErsGuid) moduleGuid).getObject(absoluteNo);
    }
    // Only baseline ("2a") and module ("21") GUIDs are accepted; any other type is reported as an
    // invariant violation.
    throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[]{"invalid Guid type: " + moduleParts.type});
  }

  /**
   * Constructs a GUID for a single instance of the given type of discussion object given either a module guid and a module index.
   *
   * @param moduleGuid the module guid
   * @param moduleIndex  the module index
   * @param absNo one off absolute number
   * @param discussionId a guid for the discussion attached to an object
   * @return the discussion object GUID
   */
  public static Guid makeDiscussionGuid(Guid moduleGuid, String moduleIndex, String absNo, String discussionId) {
    return constructGuidInternal(moduleGuid, moduleIndex, absNo, "30", discussionId);
  }

  /**
   * Constructs a GUID for a single instance of the given type of discussion object given a repository urn and a module index.
   *
   * @param repositoryUrn the repository urn
   * @param moduleIndex  the module index
   * @param absNo one off absolute number
   * @param discussionId a guid for the discussion attached to an object
   * @return the discussion object GUID
   */
  public static Guid makeDiscussionGuid(Urn repositoryUrn, String moduleIndex, String absNo, String discussionId) {
    return constructGuidInternal(repositoryUrn, moduleIndex, absNo, "30", discussionId);
  }

  /**
   * Constructs a GUID representing a single instance of a comments object given a module guid, a module index and
   * an object identifier for a comment for an object in the module.
   *
   * @param moduleGuid the module guid
   * @param moduleIndex  the module index
   * @param absNo one off absolute number
   * @param cicId a guid for the comments attached to an object
   * @return the comments object GUID
   */
  public static Guid makeCommentGuid(Guid moduleGuid, String moduleIndex, String absNo, String cicId) {
    return constructGuidInternal(moduleGuid, moduleIndex, absNo, "31", cicId);
  }

  /**
   * Constructs a GUID representing a single instance of a comments object given a repository urn, a module index and
   * an object identifier for a comment for an object in the module.
   *
   * @param repositoryUrn the repository urn
   * @param moduleIndex  the module index
   * @param absNo one off absolute number
   * @param cicId a guid for the comments attached to an object
   * @return the comments object GUID
   */
  public static Guid makeCommentGuid(Urn repositoryUrn, String moduleIndex, String absNo, String cicId) {
    return constructGuidInternal(repositoryUrn, moduleIndex, absNo, "31", cicId);
  }

  /**
   * Constructs a versioned object GUID given a module guid, a module index and an absolute number.
   *
   * @param moduleGuid the module guid
   * @param moduleIndex the module index
   * @param absoluteNo  a hex value for a one off absolute number
   * @param version the version
   * @return the object GUID
   */
  public static Guid makeObjectGuid(Guid moduleGuid, String moduleIndex, String absoluteNo, int version) {
    return constructGuidInternal(moduleGuid, moduleIndex, absoluteNo, "23", version);
  }

  /**
   * Constructs a versioned object GUID given a repository urn, a module index and an absolute number.
   *
   * @param repositoryUrn the repository urn
   * @param moduleIndex the module index
   * @param absoluteNo  a hex value for a one off absolute number
   * @param version the version
   * @return the object GUID
   */
  public static Guid makeObjectGuid(Urn repositoryUrn, String moduleIndex, String absoluteNo, int version) {
    return constructGuidInternal(repositoryUrn, moduleIndex, absoluteNo, "23", version);
  }

  /**
   * Constructs an object GUID given a module guid, a module index and an absolute number.
   *
   * @param moduleGuid the module guid
   * @param moduleIndex the module index
   * @param absoluteNo  a hex value for a one off absolute number
   * @return the object GUID
   */
  public static Guid makeObjectGuid(Guid moduleGuid, String moduleIndex, String absoluteNo) {
    return constructGuidInternal(moduleGuid, moduleIndex, absoluteNo, "23");
  }

  /**
   * Constructs a GUID for a single instance of a module given a module guid and a module index.
   *
   * @param moduleGuid the module guid
   * @param moduleIndex the index of the module
   * @return the module GUID
   */
  public static Guid makeModuleGuid(Guid moduleGuid, String moduleIndex) {
    // Module GUIDs always carry the absolute number "ffffffff", which fills all eight characters
    // and so is stored unchanged.
    return constructGuidInternal(moduleGuid, moduleIndex, "ffffffff", "21");
  }

  /**
   * Constructs a versioned module GUID given a repository urn and a module index.
   *
   * @param repositoryUrn the repository urn
   * @param moduleIndex the index of the module
   * @param version the module version
   * @return the module GUID
   */
  public static Guid makeModuleGuid(Urn repositoryUrn, String moduleIndex, int version) {
    return constructGuidInternal(repositoryUrn, moduleIndex, "ffffffff", "21", version);
  }

  /**
   * Constructs a baseline module GUID given a repository urn, a module index and a baseline index.
   *
   * @param repositoryUrn the repository urn
   * @param moduleIndex the index of the module
   * @param baselineIndex the index of the baseline
   * @return the baseline GUID
   */
  public static Guid makeBaselineGuid(Urn repositoryUrn, String moduleIndex, String baselineIndex) {
    return constructBaselineModuleGuidInternal(repositoryUrn, moduleIndex, baselineIndex);
  }

  /**
   * Constructs the baseline module GUID of a baselined object.
   *
   * @param baselinedObjectGuid the baselined object guid
   * @return the baseline GUID
   */
  public static Guid makeBaselineGuid(Guid baselinedObjectGuid) {
    return constructBaselineModuleGuidInternal(baselinedObjectGuid);
  }

  /**
   * Constructs a baselined object GUID given a repository urn, a module index, a baseline index and an absolute number.
   *
   * @param repositoryUrn the repository urn
   * @param moduleIndex the index of the module
   * @param baselineIndex the index of the baseline
   * @param absoluteNo the identifier for the object to be baselined (either a guid or absolute number)
   * @return the object GUID
   */
  public static Guid makeBaselinedObjectGuid(Urn repositoryUrn, String moduleIndex, String baselineIndex, String absoluteNo) {
    return constructBaselineGuidInternal(repositoryUrn, moduleIndex, baselineIndex, absoluteNo);
  }

  /**
   * @param objectIdentifier the identifier for the object to be baselined (either a guid or absolute number)
   * @param baselineGuid the baseline guid
   */
  public static Guid makeBaselinedObjectGuid(Guid baselineGuid, String objectIdentifier) {
    return constructBaselineObjectGuidInternal(baselineGuid, objectIdentifier);
  }

/**
 * Constructs a GUID for a new view within a module.
 *
 * @param moduleGuid the module guid
 * @param containerIndex identifies the module
 * @param absoluteNo the view identifier
 *
 * @return a view
 */
  public static Guid makeViewGuid(Guid moduleGuid, String containerIndex, String absoluteNo) {
    // Passing null for absNo keeps the "23" field off view GUIDs.
    return constructGuidInternal(moduleGuid, containerIndex, null, "1a", absoluteNo);
  }

 /**
 * Constructs a GUID for a new view within a module.
 *
 * @param repositoryUrn the repository urn
 * @param containerIndex identifies the module
 * @param absoluteNo the view identifier
 *
 * @return a view
 */
  public static Guid makeViewGuid(Urn repositoryUrn, String containerIndex, String absoluteNo) {
    return constructGuidInternal(repositoryUrn, containerIndex, null, "1a", absoluteNo);
  }

  /**
   * Constructs a GUID for a new view within a module.
   *
   * @param moduleGuid the module guid
   * @param standardViewIdentifier the view identifier
   *
   * @return a view
   */
  public static Guid makeViewGuid(Guid moduleGuid, String standardViewIdentifier) {
    ErsGuid.GuidParts guidParts = ErsGuid.deconstruct(moduleGuid.toString());
    return constructViewGuid(guidParts.databaseId, guidParts.fields.get("21"), "1a", standardViewIdentifier);
  }

  private static Guid constructViewGuid(String databaseId, String moduleIndex, String viewType, String viewObjectId) {
    ErsGuid.GuidParts guidParts = getCommonGuidParts(viewType);
    guidParts.type = viewType;
    guidParts.databaseId = databaseId;
    guidParts.fields.put(guidParts.type, viewObjectId);
    guidParts.fields.put("21", moduleIndex);

    Guid newViewGuid = new ErsGuid(guidParts, null);
    return newViewGuid;
  }

  /**
   * Constructs a GUID for a new filter within a view.
   *
   * @param viewGuid the view guid
   * @param filterIdentifier view filter identifier (GUID)
   *
   * @return a filter
   */
  public static Guid makeFilterGuid(Guid viewGuid, String filterIdentifier) {
    ErsGuid.GuidParts guidParts = ErsGuid.deconstruct(viewGuid.toString());
    // The filter keeps its view's "1a" id, which getViewGuid later relies on to rebuild the view
    // GUID.
    return constructFilterGuid(guidParts.databaseId, guidParts.fields.get("21"), "c7", filterIdentifier, guidParts.fields.get("1a"));
  }

  private static Guid constructFilterGuid(String databaseId, String moduleIndex, String type, String filterId, String viewId) {
    ErsGuid.GuidParts guidParts = getCommonGuidParts(type);
    guidParts.type = type;
    guidParts.databaseId = databaseId;
    guidParts.fields.put(guidParts.type, filterId);

    guidParts.fields.put("21", moduleIndex);
    guidParts.fields.put("1a", viewId);

    Guid newFilterGuid = new ErsGuid(guidParts, null);
    return newFilterGuid;
  }

  /**
   * Constructs a GUID for a new container(folder) in a moduleId tree
   *
   * @param databaseGuid the database guid
   * @param containerIndex identifies the container
   *
   * @return a container(folder) guid
   */
  public static Guid makeContainerGuid(Guid databaseGuid, String containerIndex) {
    return constructGuidInternal(databaseGuid, containerIndex, "40");
  }

  /**
   * Constructs a GUID for a new container(folder) / module in a moduleId tree
   *
   * @param repositoryUrn the repository urn
   * @param containerIndex identifies the container
   * @param versionNumber the version
   *
   * @return a container(folder) guid
   */
  public static Guid makeContainerGuid(Urn repositoryUrn, String containerIndex, int versionNumber) {
    return constructGuidInternal(repositoryUrn, containerIndex, "ffffffff", "40", versionNumber);
  }

  /**
   * Constructs a GUID for a new database
   * @param urn the repository urn
   * @return a database guid
   */
  public static Guid makeDatabaseGuid(Urn urn) {
    ErsGuid.GuidParts parts = getCommonGuidParts("01");
    parts.type = "01";
    // The database root uses a fixed all-zero index so every database GUID has the same field
    // layout.
    parts.fields.put("01", "00000000");
    String databaseId = UrnUtils.getDatabaseIdFromUrn(urn);
    parts.databaseId = databaseId;

    return new ErsGuid(parts, null);

  }


  private static Guid constructGuidInternal(Guid moduleGuid, String moduleIndex, String type) {
    ErsGuid.GuidParts guidParts = getCommonGuidParts(type);
    guidParts.type = type;
    guidParts.databaseId = ((ErsGuid)moduleGuid).getDatabaseId();
    guidParts.fields.put(type, moduleIndex);
    Guid newObjectGuid = new ErsGuid(guidParts, null);
    return newObjectGuid;
  }

  /**
   * Without a baseline index the result is a module GUID carrying the "ffffffff" absolute number;
   * with one it is a baseline GUID and no "28" field is set.
   */
  private static Guid makeVersionedModuleGuid(Guid moduleGuid, String moduleIndex, String versionIndex, String baselineIndex) {
    ErsGuid.GuidParts guidParts = null;
    if (null == baselineIndex) {
      guidParts = getCommonGuidParts("21");
      guidParts.fields.put("28", padGuidAtom("ffffffff").toString());
    } else {
      guidParts = getCommonGuidParts("2a");
      guidParts.fields.put("2a", baselineIndex);
    }


    guidParts.databaseId = ((ErsGuid)moduleGuid).getDatabaseId();

    guidParts.fields.put("21", moduleIndex);

    guidParts.version = versionIndex;
    Guid moduleVersionGuid = new ErsGuid(guidParts, null);
    return moduleVersionGuid;
  }


  private static Guid constructGuidInternal(Guid moduleGuid, String moduleIdentifier, String absNo, String type) {
    ErsGuid.GuidParts guidParts = getCommonGuidParts(type);
    guidParts.type = type;
    guidParts.databaseId = ((ErsGuid)moduleGuid).getDatabaseId();
    // Objects of type "23" keep the module index under "21"; every other type stores the index
    // under its own type key.
    if ("23".equals(type)) {
      guidParts.fields.put("21", moduleIdentifier);
    } else {
      guidParts.fields.put(type, moduleIdentifier);
    }
    // A null absNo leaves out the "28" field; any other value is zero-padded to eight characters.
    if (null != absNo) {
      guidParts.fields.put("28", padGuidAtom(absNo).toString());
    }

    Guid newObjectGuid = new ErsGuid(guidParts, null);
    return newObjectGuid;
  }

  private static Guid constructGuidInternal(Guid containerGuid, String containerIndex, String absNo, String type, int version) {
    String databaseId = ((ErsGuid)containerGuid).getDatabaseId();
    return constructGuidInternal(databaseId, containerIndex, absNo, type, version);
  }

  private static Guid constructGuidInternal(Urn repositoryUrn, String containerIndex, String absNo, String type, int version) {
    String databaseId = UrnUtils.getDatabaseIdFromUrn(repositoryUrn);
    return constructGuidInternal(databaseId, containerIndex, absNo, type, version);
  }

  private static Guid constructBaselineGuidInternal(Urn repositoryUrn, String containerIndex, String baselineIndex, String absNo) {
    String databaseId = UrnUtils.getDatabaseIdFromUrn(repositoryUrn);
    return constructBaselineObjectGuidInternal(databaseId, containerIndex, baselineIndex, absNo);
  }

  private static Guid constructBaselineObjectGuidInternal(Guid baselineGuid, String absNo) {
    ErsGuid.GuidParts parts = ErsGuid.deconstruct(baselineGuid.toString());
    return constructBaselineObjectGuidInternal(parts.databaseId, parts.fields.get("21"), parts.fields.get("2a"), absNo);
  }

  /**
   * Reads "21" and "2a" from the given GUID, so it works on a baselined object GUID as well as a
   * baseline GUID.
   */
  private static Guid constructBaselineModuleGuidInternal(Guid baselineGuid) {
    ErsGuid.GuidParts parts = ErsGuid.deconstruct(baselineGuid.toString());
    return constructBaselineModuleGuidInternal(parts.databaseId, parts.fields.get("21"), parts.fields.get("2a"));
  }

  private static Guid constructBaselineModuleGuidInternal(Urn repositoryUrn, String containerIndex, String baselineIndex) {
    String databaseId = UrnUtils.getDatabaseIdFromUrn(repositoryUrn);
    return constructBaselineModuleGuidInternal(databaseId, containerIndex, baselineIndex);
  }

  private static Guid constructBaselineModuleGuidInternal(String databaseId, String containerIndex, String baselineIndex) {
    ErsGuid.GuidParts guidParts = getCommonGuidParts("2a");
    guidParts.type = "2a";
    guidParts.databaseId = databaseId;

    guidParts.fields.put("21", containerIndex);
    guidParts.fields.put("2a", baselineIndex);
    Guid newObjectGuid = new ErsGuid(guidParts, null);
    return newObjectGuid;
  }

  private static Guid constructBaselineObjectGuidInternal(String databaseId, String containerIndex, String baselineIndex, String absNo) {
    ErsGuid.GuidParts guidParts = getCommonGuidParts("23");
    guidParts.type = "23";
    guidParts.databaseId = databaseId;
    guidParts.fields.put("21", containerIndex);
    guidParts.fields.put("2a", baselineIndex);
    // Baselined objects are type "23" but also carry the baseline index under "2a", which lets
    // makeBaselineGuid recover the baseline from them.
    guidParts.fields.put("28", padGuidAtom(absNo).toString());
    Guid newObjectGuid = new ErsGuid(guidParts, null);
    return newObjectGuid;
  }

  private static Guid constructGuidInternal(String databaseId, String containerIndex, String absNo, String type, int version) {
    ErsGuid.GuidParts guidParts = getCommonGuidParts(type);
    guidParts.type = type;
    guidParts.databaseId = databaseId;
    // The version is converted to hex and padded, so version 26 becomes "ff0000001a", matching
    // the form produced by deriveVersionAmendedGuidImpl.
    guidParts.version = "ff" + padGuidAtom(Integer.toHexString(version)).toString();
    if ("23".equals(type)) {
      guidParts.fields.put("21", containerIndex);
    } else {
      guidParts.fields.put(type, containerIndex);
    }
    if (null != absNo) {
      guidParts.fields.put("28", padGuidAtom(absNo).toString());
    }

    Guid newObjectGuid = new ErsGuid(guidParts, null);
    return newObjectGuid;
  }


  private static Guid constructGuidInternal(Urn repositoryUrn, String moduleIndex, String absNo, String type, String moduleIdentifier) {
      String databaseId = UrnUtils.getDatabaseIdFromUrn(repositoryUrn);
      return constructGuidInternal(databaseId, moduleIndex, absNo, type, moduleIdentifier);
  }

  private static Guid constructGuidInternal(Guid moduleGuid, String moduleIndex, String absNo, String type, String moduleIdentifier) {
        String databaseId = ((ErsGuid)moduleGuid).getDatabaseId();
        return constructGuidInternal(databaseId, moduleIndex, absNo, type, moduleIdentifier);
   }

  /**
   * Here the absolute number goes under "23", not "28" as in the other builders, and the
   * identifier goes under the type key.
   */
  private static Guid constructGuidInternal(String databaseId, String moduleIndex, String absNo, String type, String moduleIdentifier) {
    ErsGuid.GuidParts guidParts = getCommonGuidParts(type);
    guidParts.type = type;
    guidParts.databaseId = databaseId;

    guidParts.fields.put(guidParts.type, moduleIdentifier);
    guidParts.fields.put("21", moduleIndex);
    if (null != absNo) {
      guidParts.fields.put("23", padGuidAtom(absNo).toString());
    }

    Guid newObjectGuid = new ErsGuid(guidParts, null);
    return newObjectGuid;
  }

  //- Factory Methods /////////////////////////////////////////

  public boolean isGuidADiscussion(Guid guid) {
    return isDiscussionGuid(guid);
  }

  /**
   * Every isGuidA... check only handles ErsGuid; any other Guid is logged and rejected with an
   * INVALID_GUID exception, never answered with false.
   */
  public boolean isGuidAContainer(Guid guid) {
    assert (null != guid);
    if (guid instanceof ErsGuid) {
      return ((ErsGuid)guid).isContainer();
    } else {
      LogSystem.error(ErsGuidHelper.class, "ErsGuidHelper asked to compare with non-ErsGuid Guid");
      throw new InternalException(InternalException.Reason.INVALID_GUID,  new Object[]{guid.getClass() + ":" + guid.toString()});
    }
  }

  public boolean isGuidADatabaseRoot(Guid guid) {
    assert (null != guid);
    if (guid instanceof ErsGuid) {
      return ((ErsGuid)guid).isDatabase();
    } else {
      LogSystem.error(ErsGuidHelper.class, "ErsGuidHelper asked to compare with non-ErsGuid Guid");
      throw new InternalException(InternalException.Reason.INVALID_GUID,  new Object[]{guid.getClass() + ":" + guid.toString()});
    }
  }

  public boolean isGuidAFolder(Guid guid) {
    assert (null != guid);
    if (guid instanceof ErsGuid) {
      return ((ErsGuid)guid).isFolder();
    } else {
      LogSystem.error(ErsGuidHelper.class, "ErsGuidHelper asked to compare with non-ErsGuid Guid");
      throw new InternalException(InternalException.Reason.INVALID_GUID,  new Object[]{guid.getClass() + ":" + guid.toString()});
    }
  }

  @Override
  public boolean isGuidAModule(Guid guid) {
    assert (null != guid);
    if (guid instanceof ErsGuid) {
      return ((ErsGuid)guid).isModule();
    } else {
      LogSystem.error(ErsGuidHelper.class, "ErsGuidHelper asked to compare with non-ErsGuid Guid");
      throw new InternalException(InternalException.Reason.INVALID_GUID,  new Object[]{guid.getClass() + ":" + guid.toString()});
    }
  }

  public boolean isGuidALinkModule(Guid guid) {
    assert (null != guid);
    if (guid instanceof ErsGuid) {
      return ((ErsGuid)guid).isLinkModule();
    } else {
      LogSystem.error(ErsGuidHelper.class, "ErsGuidHelper asked to compare with non-ErsGuid Guid");
      throw new InternalException(InternalException.Reason.INVALID_GUID,  new Object[]{guid.getClass() + ":" + guid.toString()});
    }
  }

    @Override
    public boolean isGuidAnObject(Guid guid) {
        assert (null != guid);
        if (guid instanceof ErsGuid) {
            return ((ErsGuid)guid).isObject();
        } else {
            LogSystem.error(ErsGuidHelper.class, "ErsGuidHelper asked to compare with non-ErsGuid Guid");
            throw new InternalException(InternalException.Reason.INVALID_GUID,  new Object[]{guid.getClass() + ":" + guid.toString()});
        }
    }

  public boolean isGuidALink(Guid guid) {
    assert (null != guid);
    if (guid instanceof ErsGuid) {
      return ((ErsGuid)guid).isLink();
    } else {
      LogSystem.error(ErsGuidHelper.class, "ErsGuidHelper asked to compare with non-ErsGuid Guid");
      throw new InternalException(InternalException.Reason.INVALID_GUID,  new Object[]{guid.getClass() + ":" + guid.toString()});
    }
  }

  @Override
  public boolean isGuidABaseline(Guid guid) {
    assert (null != guid);
    if (guid instanceof ErsGuid) {
      return ((ErsGuid)guid).isBaseline();
    } else {
      LogSystem.error(ErsGuidHelper.class, "ErsGuidHelper asked to compare with non-ErsGuid Guid");
      throw new InternalException(InternalException.Reason.INVALID_GUID,  new Object[]{guid.getClass() + ":" + guid.toString()});
    }
  }


  /**
   * Only the first argument's class is checked; comparing with a non-ErsGuid is left to
   * isInSameModuleAs.
   */
  public boolean areBothInSameModule(Guid guid,Guid other) {
    assert (null != guid);
    assert (null != other);
    if (guid instanceof ErsGuid ) {
      return ((ErsGuid) guid).isInSameModuleAs(other);
    } else {
      LogSystem.error(ErsGuidHelper.class, "ErsGuidHelper asked to compare with non-ErsGuid Guid");
      throw new InternalException(InternalException.Reason.INVALID_GUID,  new Object[]{guid.getClass() + ":" + guid.toString()});
    }
  }

  @Override
  public Guid deriveVersionAmendedGuidImpl(Guid guid, long newVersion) {
    ErsGuid.GuidParts guidParts = ErsGuid.deconstruct(guid.toString());
    // Version strings are "ff" followed by the version as eight lower-case hex digits, e.g. 26
    // becomes "ff0000001a"; a value wider than eight hex digits yields a longer string.
    String versionStr = String.format("ff%1$08x", newVersion);
    guidParts.version = versionStr;
    return new ErsGuid(guidParts, guid.toString());
  }

  public static StringBuffer padGuidAtom(String guidPartString) {
    StringBuffer guidAtombuffer = new StringBuffer();

    // Left-pads with zeros to eight characters, e.g. "1f" becomes "0000001f"; input of eight or
    // more characters is returned unchanged, never truncated.
    for (int i = 8; i > guidPartString.length(); i --) {
      guidAtombuffer.append("0");
    }
    guidAtombuffer.append(guidPartString);
    return guidAtombuffer;
  }

  /**
   * Casts without a check, so a non-ErsGuid argument throws ClassCastException.
   */
  public String getDatabaseId(Guid guid) {
    return ((ErsGuid)guid).getDatabaseId();
  }

  @Override
  public boolean isGuidAView(Guid guid) {
    assert (null != guid);
    if (guid instanceof ErsGuid) {
      return ((ErsGuid)guid).isView();
    } else {
      LogSystem.error(ErsGuidHelper.class, "ErsGuidHelper asked to compare with non-ErsGuid Guid");
      throw new InternalException(InternalException.Reason.INVALID_GUID,  new Object[]{guid.getClass() + ":" + guid.toString()});
    }
  }

  /**
   * Returns null for a GUID that is not a view; isGuidAView throws first if it is not an ErsGuid.
   */
  public String getViewId(Guid viewGuid) {
    if (isGuidAView(viewGuid)) {
      ErsGuid.GuidParts guid = ErsGuid.deconstruct(viewGuid.toString());
      return guid.fields.get(guid.type);
    }
    return null;
  }

  /**
   * Returns the GUID of the view a filter belongs to.
   *
   * @param filterGuid  filter Guid.
   * @return view GUID
   */
  public Guid getViewGuid(Guid filterGuid) {
    // Turns a filter GUID into its view GUID: the type becomes "1a", the view id already stored
    // under "1a" stays, and the filter's "c7" entry is dropped.
    ErsGuid.GuidParts guid = ErsGuid.deconstruct(filterGuid.toString());
    guid.type = "1a";
    // Puts the value from "1a" back under "1a", so the fields keep their content.
    guid.fields.put(guid.type, guid.fields.get("1a"));
    guid.fields.remove("c7");
    Guid result = new ErsGuid(guid, null);
    return result;
  }

  public boolean isGuidAFilter(Guid guid) {
    assert (null != guid);
    if (guid instanceof ErsGuid) {
      return ((ErsGuid)guid).isFilter();
    } else {
      LogSystem.error(ErsGuidHelper.class, "ErsGuidHelper asked to compare with non-ErsGuid Guid");
      throw new InternalException(InternalException.Reason.INVALID_GUID,  new Object[]{guid.getClass() + ":" + guid.toString()});
    }
  }

/**
 * A standard view is recognised by the id '00000000'.
 */
  public static boolean isViewAStandardView(Guid viewGuid) {
    assert (null != viewGuid);
    if (viewGuid instanceof ErsGuid) {
      ErsGuid.GuidParts viewGuidParts = ErsGuid.deconstruct(viewGuid.toString());
      // Throws NullPointerException when the view GUID has no field under its own type.
      return viewGuidParts.fields.get(viewGuidParts.type).equals("00000000");
    } else {
      LogSystem.error(ErsGuidHelper.class, "ErsGuidHelper asked to compare with non-ErsGuid Guid");
      throw new InternalException(InternalException.Reason.INVALID_GUID,  new Object[]{viewGuid.getClass() + ":" + viewGuid.toString()});
    }
  }
}
