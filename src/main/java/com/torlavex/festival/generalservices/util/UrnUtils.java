package com.torlavex.festival.generalservices.util;

import com.torlavex.festival.generalservices.configuration.BrokerName;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationEvent;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.configuration.PreConfigurationEvent;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.InvalidMethodException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.GuidHelper;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

/**
 * Keeps process-wide lookup tables built from the configuration's visible repositories, and
 * resolves between URNs, repository ids, database ids, URLs and broker names. All state is static,
 * so every instance shares the same maps.
 */
public class UrnUtils implements ApplicationListener<ApplicationEvent> {
	private static Map<Urn, Map<String, String>> visibleUrnMap = new ConcurrentHashMap<Urn, Map<String, String>>();

	private static Map<String, Urn> databaseToRepositoryUrnMap = new ConcurrentHashMap<String, Urn>();

	private static Map<String, String> repositoryToDatabaseMap = new ConcurrentHashMap<String, String>();

	/*
	 * Map of repository id to broker
	 */
	private static Map<String, BrokerName> repositoryToBrokerNameMap = new ConcurrentHashMap<String, BrokerName>();
	private static Configuration configuration;
	private static boolean isInitialised = false;

	/**
	 * Any configuration or pre-configuration event triggers init, but init returns at once when
	 * isInitialised is set, so later events do not rebuild the maps here.
	 */
	public synchronized void onApplicationEvent(ApplicationEvent applicationEvent) {
		if (applicationEvent instanceof ConfigurationEvent || applicationEvent instanceof PreConfigurationEvent) {
			UrnUtils.init();
		}
	}

	/**
	 * Synchronized on the class so that two events cannot clear and refill the maps at the same
	 * time. Readers do not lock, so a lookup made during a rebuild can see a map that is partly
	 * filled.
	 */
	public static synchronized void init() {

		if (isInitialised) {
			return;
		}
		// The configuration singleton is fetched once and kept, and later rebuilds reuse the same
		// instance.
		if (configuration == null) {
			configuration = ConfigurationImpl.getInstance();
		}

		List<Urn> urns = configuration.visibleRepositoryUrns();
		// The three reverse maps are cleared, but repositoryToBrokerNameMap is not. Broker entries
		// for repositories that are no longer visible therefore remain resolvable.
		visibleUrnMap.clear();
		databaseToRepositoryUrnMap.clear();
		repositoryToDatabaseMap.clear();

		for (Urn aUrn : urns) {
			// The detail map from the configuration is changed in place by the putAll below, and
			// the same object is stored in visibleUrnMap.
			Map<String, String> detailMap = configuration.getRepositoryUrnDetails(aUrn);

			// grab the endpoint details
			BrokerName brokerName = new BrokerName(detailMap.get("endpoint"));

			// Endpoint details overwrite repository details that have the same key.
			Map<String, String> endpointDetails = configuration.getEndpointDetails(brokerName);
			// and add them in
			detailMap.putAll(endpointDetails);

			visibleUrnMap.put(aUrn, detailMap);
			// update the de-indexing maps
			String databaseId = detailMap.get("databaseID");
			String repositoryId = aUrn.getRepositoryId();
			// When two repositories share a database id, the one processed later wins the
			// database-to-URN mapping.
			databaseToRepositoryUrnMap.put(databaseId, aUrn);
			repositoryToDatabaseMap.put(repositoryId, databaseId);
			repositoryToBrokerNameMap.put(repositoryId, brokerName);
		}

	}

	/**
	 * Finds a {@link com.torlavex.festival.generalservices.identity.Urn} for
	 * the name of a given repository.
	 * 
	 * @param name
	 *            the name of the repository
	 * @return the corresponding {@link Urn}
	 * @throws InvalidMethodException
	 *             if the name hasn't been associated with a repository
	 */
	public static Urn getUrnFromName(String name) throws InvalidMethodException {

		// Linear scan over all visible URNs. If several repositories share a name, which one is
		// returned depends on the map's iteration order.
		Iterator<Urn> urnIterator = visibleUrnMap.keySet().iterator();
		for (Urn aUrn; urnIterator.hasNext();) {
			aUrn = urnIterator.next();
			Map<String, String> detailMap = visibleUrnMap.get(aUrn);
			if (name.equals(detailMap.get("name"))) {
				LogSystem.debug(UrnUtils.class, "resolved (Name) {0} to (urn) {1} ", name, aUrn.toUrnString());
				return aUrn;
			}
		}

		throw new InvalidMethodException(InvalidMethodException.Reason.CANNOT_FIND_URN_FOR_NAME, name);
	}

	/**
	 * Gets a {@link Urn}, in its Repository format, from the decoder
	 * configuration. The visible repository {@link Urn} with the given id is returned.
	 * 
	 * @param repositoryIdentifier
	 *            id of the repository
	 * @return the matching {@link Urn} from the decoder configuration
	 * @throws InvalidMethodException
	 *             if no {@link Urn} can be found
	 */
	public static Urn getUrnFromRepository(String repositoryIdentifier) throws InvalidMethodException {
		// The visible URN whose repository id equals repositoryIdentifier is returned. The method
		// throws when no visible repository has that id.
		Iterator<Urn> urnIterator = visibleUrnMap.keySet().iterator();
		for (Urn aUrn; urnIterator.hasNext();) {
			aUrn = urnIterator.next();
			if (repositoryIdentifier != null && repositoryIdentifier.equals(aUrn.getRepositoryId())) {
				LogSystem.debug(UrnUtils.class, "resolved (repositoryIdentifier) {0} to (urn) {1}", repositoryIdentifier,
						aUrn.toUrnString());
				return aUrn;
			}
		}

		throw new InvalidMethodException(InvalidMethodException.Reason.CANNOT_FIND_URN_FOR_REPID, repositoryIdentifier);

	}

	/**
	 * Finds the repository identifier for a URL associated with one of the
	 * decode repositories
	 * <p>
	 * It offers no guarantees as to which repository will be returned if the
	 * same URL has been used for multiple repositories.
	 * </p>
	 * 
	 * @param url
	 * @return a string representing the repository.
	 * @throws InvalidMethodException
	 *             if no repository with the given URL can be located in the
	 *             configuration
	 */
	public static String getRepositoryFromUrl(String url) {

		// Matching is exact string equality on the "url" detail. A null url throws
		// NullPointerException instead of the documented exception.
		Iterator<Urn> urnIterator = visibleUrnMap.keySet().iterator();
		for (Urn aUrn; urnIterator.hasNext();) {
			aUrn = urnIterator.next();
			Map<String, String> detailMap = visibleUrnMap.get(aUrn);
			if (url.equals(detailMap.get("url"))) {
				LogSystem.debug(UrnUtils.class, "resolved (url) {0} to (repositoryId) {1}", url, aUrn.getRepositoryId());
				return aUrn.getRepositoryId();
			}
		}

		// A miss is reported with the CANNOT_FIND_URN_FOR_REPID reason, carrying the url as its
		// argument.
		throw new InvalidMethodException(InvalidMethodException.Reason.CANNOT_FIND_URN_FOR_REPID, url);
	}

	/**
	 * Finds the URL for the database/repository that the {@link Urn} defines
	 * 
	 * @param _urn
	 * 
	 * @return The String for the config decoder entry
	 * @throws InvalidMethodException
	 *             if the configuration description cannot be found for the URN
	 */
	public static String getUrlFromUrn(Urn _urn) throws InvalidMethodException {

		// This compares each key with equals instead of calling get, so it gives the same result
		// as a direct lookup but takes linear time. The returned URL is null if the detail has no
		// "url" entry.
		Iterator<Urn> urnIterator = visibleUrnMap.keySet().iterator();

		for (Urn aUrn; urnIterator.hasNext();) {
			aUrn = urnIterator.next();
			if (aUrn.equals(_urn)) {
				Map<String, String> detailMap = visibleUrnMap.get(aUrn);
				LogSystem.debug(UrnUtils.class, "resolved (urn {0} to (url) {1}", aUrn, detailMap.get("url"));
				return detailMap.get("url");
			}

		}
		throw new InvalidMethodException(InvalidMethodException.Reason.CANNOT_FIND_URL_FOR_URN, _urn.toUrnString());
	}

	/**
	 * Returns the decode URL for a repository id
	 * 
	 * @param repositoryIdentifier
	 *            the id of the repository
	 * @return the decode URL
	 * @throws InvalidMethodException
	 *             if a URL cannot be found
	 */
	public static String getUrlFromRepository(String repositoryIdentifier) throws InvalidMethodException {
		try {
			Urn aUrn = getUrnFromRepository(repositoryIdentifier);

			String url = getUrlFromUrn(aUrn);

			LogSystem.debug(UrnUtils.class, "resolved (repositoryIdentifier) {0} to (url) {1}", repositoryIdentifier, url);

			return url;
		} catch (InvalidMethodException ime) {
			InvalidMethodException.Reason reason = ime.getReason();

			if (InvalidMethodException.Reason.CANNOT_FIND_URN_FOR_REPID == reason
					|| InvalidMethodException.Reason.CANNOT_FIND_URL_FOR_URN == reason) {
				throw new InvalidMethodException(InvalidMethodException.Reason.CANNOT_FIND_URL_FOR_REPID,
						repositoryIdentifier);
			} else {
				throw ime;
			}
		}
	}

	/**
	 * Extracts the repository id of a {@link Urn} from the Guid
	 * 
	 * @param guid
	 *            the object guid
	 * @return the repository id for the object
	 */
	public static String getRepositoryIdFromGuid(Guid guid) {
		return getRepositoryUrnFromGuid(guid).getRepositoryId();

	}

	/**
	 * Replaces the repository id (the third colon separated fragment) of a
	 * urn string.
	 * 
	 * @param urn
	 * @param repositoryId
	 * @return the updated urn string, or the given urn if the repository id is
	 *         null
	 * @throws InternalException
	 *             if the urn is null or has fewer than three fragments
	 */
	public static String updateRepositoryId(String urn, String repositoryId) {
		// A null repositoryId is checked before the urn, so a null urn with a null id returns null
		// and does not throw.
		if (repositoryId == null) {
			return urn;
		}
		if (urn == null) {
			throw new InternalException(InternalException.Reason.INVALID_URN, "null");
		}
		// split drops trailing empty fragments, so "a:b:c::" rebuilds as "a:b:X". Empty fragments
		// in the middle are kept. Example: "urn:x:db1:obj" with "db2" gives "urn:x:db2:obj".
		String[] fragments = urn.split("\\:");
		if (fragments.length < 3) {
			throw new InternalException(InternalException.Reason.INVALID_URN, urn);
		}
		String existingDatabaseId = fragments[2];
		if (!existingDatabaseId.equals(repositoryId)) {
			// Debug output goes to the UriUtils logger, not to UrnUtils.
			if (LogSystem.isDebugEnabled(UriUtils.class)) {
				LogSystem.debug(UriUtils.class, "Replacing repository id <{0}> with <{1}> in urn <{2}>", existingDatabaseId, repositoryId, urn);
			}
			fragments[2] = repositoryId;
			String TOKEN = ":";
			StringBuilder buf = new StringBuilder();
			for (String value : fragments) {
				// The separator check uses buf.length(), so an empty leading fragment is not
				// followed by a colon. For example ":b:c" rebuilds as "b:X".
				if (buf.length() > 0) {
					buf.append(TOKEN);
				}
				buf.append(value);
			}
			urn = buf.toString();
		}
		return urn;
	}

	/**
	 * Returns the {@link Urn} that should be used to retrieve information for
	 * the given {@link Guid}.
	 * 
	 * @param guid
	 *            the object guid
	 * @return the {@link Urn} to access the object
	 */
	public static Urn getRepositoryUrnFromGuid(Guid guid) {

		// Resolution goes through the database id that is encoded in the guid. It throws if that
		// id was not loaded by init.
		GuidHelper helper = GuidFactory.getGuidTypeHelper(guid);
		String databaseId = helper.getDatabaseId(guid);

		Urn repositoryUrn = getRepositoryUrnFromDatabaseId(databaseId);

		return repositoryUrn;

	}

	/**
	 * Gets the Guid database id from the Decode repository
	 * 
	 * @param repositoryUrn
	 * @return the Guid database id for the repository
	 */
	public static String getDatabaseIdFromUrn(Urn repositoryUrn) {

		String repositoryId = repositoryUrn.getRepositoryId();
		String databaseId = repositoryToDatabaseMap.get(repositoryId);

		if (null == databaseId) {
			throw new InvalidMethodException(InvalidMethodException.Reason.CANNOT_FIND_DATABASE_FOR_URN, repositoryUrn);
		}

		return databaseId;
	}

	/**
	 * Gets the {@link Urn} which the Decode uses to point to the repository
	 * 
	 * @param databaseId
	 *            id of the repository to find
	 * @return The {@link Urn} of the repository that contains the object.
	 */
	public static Urn getRepositoryUrnFromDatabaseId(String databaseId) {

		Urn repositoryUrn = databaseToRepositoryUrnMap.get(databaseId);

		if (null == repositoryUrn) {
			throw new InvalidMethodException(InvalidMethodException.Reason.CANNOT_FIND_REPOSITORYID_FOR_DATABASE,
					databaseId);
		}

		return repositoryUrn;
	}

	/**
	 * Broker names are kept across re-initialisation, so this can still resolve repositories that
	 * are no longer visible.
	 */
	public static BrokerName getBrokerNameFromRepository(String repositoryId) {

		BrokerName name = repositoryToBrokerNameMap.get(repositoryId);

		if (null == name) {
			throw new InvalidMethodException(InvalidMethodException.Reason.CANNOT_FIND_BROKER_NAME_FOR_REPOSITORY,
					repositoryId);
		}

		return name;

	}

	/**
	 * Extracts the absolute number from the object id of the object urn.
	 * <p>
	 * The object id contains a fragment like <code>-O-180-</code>, where
	 * "180" is the absolute number extracted here.
	 * </p>
	 * 
	 * @return The extracted absolute number or null if it could not be
	 *         extracted.
	 */
	public static Integer extractAbsoluteNumber(final Urn urn) {
		Integer absNo = null;
		if (urn == null) {
			return absNo;
		}
		String objectId = urn.getObjectId();
		// find the -O- that is the start of the object info
		String regex = "\\-O\\-";
		// Only the first "-O-" in the object id counts. Example: "x-O-180-y" gives 180.
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(objectId);
		if (matcher.find()) {
			// get the remaining string from the end of the -O-
			String fragment = objectId.substring(matcher.end(), objectId.length());
			int index = fragment.indexOf("-");
			// index > 0 requires at least one character before the next '-'. "-O--" and a missing
			// trailing '-' both give null.
			if (index > 0) {
				// everything up until the '-' is the abs no
				String absNoText = fragment.substring(0, index);
				try {
					// Text that is not numeric, or a number that overflows int, is only logged and
					// gives null.
					absNo = Integer.valueOf(absNoText);
				} catch (NumberFormatException ex) {
					if (LogSystem.isDebugEnabled(UrnUtils.class)) {
						LogSystem.debug(UrnUtils.class, "Unable to extract the absolute number from <{0}> for <{1}> because <{2}>",
								absNoText, objectId, ex.getMessage());
					}
				}
			}
		}

		return absNo;
	}

	/**
	 * Checks to see if the given object {@link Urn} is contained in the
	 * specified module {@link Urn}.
	 * 
	 * @param moduleUrn
	 *            moduleUrn
	 * @param objectUrn
	 *            objectUrn
	 * 
	 * @return true if the object is in the module.
	 */
	public static boolean isObjectInModule(final Urn moduleUrn, final Urn objectUrn) {
		boolean isObjectInModule = false;
		if (moduleUrn == null || objectUrn == null) {
			isObjectInModule = false;
			LogSystem.trace(UrnUtils.class, "In module check failed because a urn is null.");
			return isObjectInModule;
		}

		String objectId = objectUrn.getObjectId();
		// find the -O-<number>- that is the start of the object info for the
		// object id and replace it with -M-
		String regex = "\\-O\\-[0-9]*\\-";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(objectId);
		if (matcher.find()) {
			// replaceFirst reapplies the same pattern as find, so the first match is the one
			// replaced. The escaped dashes in the replacement produce literal "-M-".
			String replacedObjectId = objectId.replaceFirst(regex, "\\-M\\-");
			String moduleObjectId = moduleUrn.getObjectId();
			if (replacedObjectId.equals(moduleObjectId)) {
				isObjectInModule = true;
			}
		}

		return isObjectInModule;
	}

	/**
	 * Gets a {@link Urn}, in its Repository format, for the 'main' or default
	 * repository.
	 * 
	 * @return the {@link Urn} from the decoder configuration that points to a
	 *         repository
	 * 
	 */
	public static Urn getDefaultRepositoryUrn() {
		// This reads the configuration directly and does not use the cached maps, so it works
		// before init. The list is fetched twice, and the second fetch is the one indexed.
		Configuration configuration = ConfigurationImpl.getInstance();
		List<Urn> repositoryUrns = configuration.visibleRepositoryUrns();
		if (repositoryUrns.isEmpty()) {
			throw new InvalidMethodException(InvalidMethodException.Reason.NO_REPOSITORY_AVAILABLE);
		}

		Urn urn = configuration.visibleRepositoryUrns().get(0);
		return urn;
	}

}
