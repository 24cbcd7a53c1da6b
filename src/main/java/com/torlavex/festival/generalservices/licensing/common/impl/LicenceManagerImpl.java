/*
 * Obtains licences from a licence server for each user session and package, and keeps them alive
 * with manual heartbeats driven by a timer. The first InitialConfigurationEvent sets up RCL API
 * logging, creates the static LicenseControl, registers this object as heartbeat listener and
 * starts a daemon Timer running MasterBeater; ContextClosedEvent cancels that timer.
 * ensureLicensed reuses a session's existing LicensePack when FeatureManager judges its feature
 * sufficient, and otherwise calls getNewLicence, which tries features from the minimum compatible
 * one upward until a checkout succeeds. lostLicense callbacks fill the shared lostLicenses set,
 * which blocks new acquisitions until the heartbeat task re-acquires those licences after a
 * heartbeat reports zero failures. The static CountingLicenseCollection maps sessions to records
 * and counts sessions per user, and releaseLicence checks licences in only when remove reports the
 * user's last session.
 */
package com.torlavex.festival.generalservices.licensing.common.impl;

import com.ibm.rcl.telelogic.FeatureInfo;
import com.ibm.rcl.telelogic.License;
import com.ibm.rcl.telelogic.LicenseBadServerVersionException;
import com.ibm.rcl.telelogic.LicenseControl;
import com.ibm.rcl.telelogic.LicenseControlFactory;
import com.ibm.rcl.telelogic.LicenseException;
import com.ibm.rcl.telelogic.LicenseHeartbeatListener;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.configuration.InitialConfigurationEvent;
import com.torlavex.festival.generalservices.exception.DWALicensingException;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.licensing.LicenceManager;
import com.torlavex.festival.generalservices.licensing.PackageManager;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;

/**
 * The licence state lives in static fields, so every instance of this class shares one
 * LicenseControl, one record collection and one lost set; the heartbeat thread and request threads
 * both work on that state.
 */
public class LicenceManagerImpl implements LicenceManager, ApplicationListener<ApplicationEvent>, LicenseHeartbeatListener {
	protected static final Logger logger = LogManager.getLogger(LicenceManagerImpl.class);
	/**
	 * Flipped to false by the first getNewLicence attempt whose newLicense call returns, so
	 * checkServerVersion runs once per JVM; getAndSet makes sure only one thread wins even under
	 * concurrent requests.
	 */
	private static AtomicBoolean firstEverLicence = new AtomicBoolean(true);

	/**
	 * Used as the initial capacity of both maps in CountingLicenseCollection and of lostLicenses.
	 */
	private static final int INITIAL_MAP_SIZE = 113;
	/**
	 * Besides its own synchronized put/remove, the heartbeat report locks on this object while
	 * iterating, so the report never runs during those calls.
	 */
	private static CountingLicenseCollection countedLicenceRecords = new CountingLicenseCollection();
	/**
	 * Filled by lostLicense and drained by recoverLostLicenses; while it is non-empty,
	 * ensureLicensed refuses every new or upgraded licence.
	 */
	private static Set<License> lostLicenses = Collections.synchronizedSet(new HashSet<License>(INITIAL_MAP_SIZE));
	
	private static String licenceLocation = null;
	/**
	 * A null value doubles as the "not yet initialised" flag. If setup throws before the factory
	 * call, it stays null and the next InitialConfigurationEvent retries.
	 */
	private static LicenseControl licCtl = null;
	/**
	 * Passed as the count and linger arguments to every newLicense call.
	 */
	private static final int licenceCount=1;
	private static final int lingerTime=0;
	/**
	 * Milliseconds; volatile because it is written under the lock in onApplicationEvent but read
	 * without it by request threads and by the timer thread during recovery. It stays at 20 until
	 * configuration is applied.
	 */
	private volatile long licenseCheckOutDurationThreshold = 20;
	
	private static final int[] releaseDate = new int[]{2010, 9, 13};

	/**
	 * Created at most once, together with licCtl; cancelled on context close.
	 */
	private Timer masterBeater;

	public void onApplicationEvent(ApplicationEvent event) {
		if (event instanceof InitialConfigurationEvent) {
			// The lock stops two concurrent configuration events from each creating a
			// LicenseControl and a Timer.
			synchronized (this) {
				// only want to get certain property values ONCE 
				if (null == licCtl) {
					try {
						initialiseRclApiLogging();
						licenceLocation = ConfigurationImpl.getInstance().getStringProperty(ConfigurationDefinition.StringProperty.LICENCE_SERVER_LOCATION);
						logger.debug("Configured license server location ["+licenceLocation+"]");

						licCtl = LicenseControlFactory.getLicenseControl(licenceLocation, releaseDate);
						// Manual heartbeats mean the licence API relies on MasterBeater calling
						// doHeartbeat; registering this object routes lostLicense callbacks into
						// lostLicenses.
						licCtl.useManualHeartbeats();
						licCtl.setHeartbeatListenerIbmratl(this);

						// Used as the fixed-delay period of Timer.schedule, so it is in
						// milliseconds.
						long heartbeatPeriod = ConfigurationImpl.getInstance().getLongProperty(ConfigurationDefinition.LongProperty.LICENSE_HEARTBEAT_PERIOD);
						// pause between Hearbeat Timer thread being started and 
						//  heart beat checks actually being performed
						long initialPause = 1000L;
						// A daemon timer thread does not keep the JVM alive if the context is
						// never closed.
						masterBeater = new Timer("LicenceHeartBeat", true);
						masterBeater.schedule(new MasterBeater(), initialPause, heartbeatPeriod);
						logger.debug("Heartbeat Timer started: initial pause=["+initialPause+"], heart beat period=["+heartbeatPeriod+"]");
					} catch (Exception e) {
						// failing to initialise the licence manager isn't a show-stopper, but it needs to be looked at
						logger.error("Failure initialising license manager:"+e.getMessage());
					}
				}
				// Outside the null check, so the threshold is re-read on every
				// InitialConfigurationEvent even after the control already exists.
				licenseCheckOutDurationThreshold = ConfigurationImpl.getInstance().getLongProperty(ConfigurationDefinition.LongProperty.LICENSE_CHECKOUT_DURATION_THRESHOLD_MILLIS);
				logger.debug("License checkout duration threshold set to ["+licenseCheckOutDurationThreshold+"] millis");
			}
		}
		if (event instanceof ContextClosedEvent) {
			synchronized (this) {
				// masterBeater is null if initialisation failed before the timer was created;
				// cancel stops future runs but leaves licCtl and held licences untouched.
				if (null != masterBeater) {
					try {
						masterBeater.cancel();
					} catch (Exception e) {
						logger.warn("Failure stopping licence heart beat:"+e.getMessage());
					}
				}
			}			
		}
	}
	
	/**
	 * With a configured directory d, the method looks for d + separator + RCL_Log_Config.txt. If
	 * that is a readable regular file, logging is initialised straight from d. Otherwise an empty
	 * file is touched and logging is first configured from the application properties, then
	 * initialised. Any exception propagates, so the caller skips creating the LicenseControl.
	 */
	private void initialiseRclApiLogging() throws LicenseException, IOException {
		ConfigurationImpl config = ConfigurationImpl.getInstance();
		String configFileLocation = config.getStringProperty(ConfigurationDefinition.StringProperty.RCL_API_CONFIG_FILE_PATH);
		String tmpConfigFile = configFileLocation + File.separator + "RCL_Log_Config.txt";
		File logConfigFile = new File(tmpConfigFile);
		if ((logConfigFile.exists()) && (logConfigFile.isFile()) && (logConfigFile.canRead())) {
			if (logger.isInfoEnabled()) {
				logger.info("Loading configuration values from [" + tmpConfigFile + "]");
			}
			LicenseControlFactory.initializeRCLLogging(configFileLocation);
		} else {
			// Creates the file before configureRCLLogging is called with the same directory.
			FileUtils.touch(logConfigFile);
			String logFileLocation = config.getStringProperty(ConfigurationDefinition.StringProperty.RCL_API_LOG_FILE_PATH);
			String product = "DWA";
			String version = config.getStringProperty(ConfigurationDefinition.StringProperty.DWA_VERSION);
			int size = config.getIntegerProperty(ConfigurationDefinition.IntegerProperty.RCL_API_LOG_FILE_SIZE);
			int logLevel = config.getIntegerProperty(ConfigurationDefinition.IntegerProperty.RCL_API_LOG_LEVEL);
			int traceLevel = config.getIntegerProperty(ConfigurationDefinition.IntegerProperty.RCL_API_TRACE_LEVEL);
			int maxFiles = config.getIntegerProperty(ConfigurationDefinition.IntegerProperty.RCL_API_MAX_LOG_FILES);
			boolean enableLogging = config.getBooleanProperty(ConfigurationDefinition.BooleanProperty.RCL_API_ENABLE_LOGGING);
			boolean enableTracing = config.getBooleanProperty(ConfigurationDefinition.BooleanProperty.RCL_API_ENABLE_TRACING);

			logger.info("Applying RCL API Logging configuration values" + " configFileLocation=[" + configFileLocation + "]," + " logFileLocation=[" + logFileLocation + "]," + " product=["+ product + "]," + " version=["+ version + "]," + " size=["+ size + "]," + " logLevel=["+ logLevel + "]," + " traceLevel=["+ traceLevel + "]," + " maxFiles=["+ maxFiles + "]," + " enableLogging=[" + enableLogging + "]," + " enableTracing=["	+ enableTracing + "]");
			LicenseControlFactory.configureRCLLogging(configFileLocation, logFileLocation, product, version, size, logLevel, traceLevel, maxFiles, enableLogging, enableTracing);
			LicenseControlFactory.initializeRCLLogging(configFileLocation);
		}
	}

	/**
	 * Either returns normally with the session licensed for the package or throws
	 * DWALicensingException. The asserts only run when assertions are enabled, so null values
	 * still reach the map lookups otherwise.
	 */
	public void ensureLicensed(String username, String session, PackageManager.UserPackage userPackage) {
		if (logger.isTraceEnabled()) {
			String user = username == null?"N/A":username;
			logger.trace("Checking license for user ["+user+"], session ["+session+"], package ["+userPackage+"]");
		}
		assert username != null && username.length() > 0: "Null or invalid session supplied to Licence manager";
		assert session != null && session.length() > 0: "Null or invalid session supplied to Licence manager";

		// INTEGRATION is rejected before any lookup, so it never consumes a licence.
		if (PackageManager.UserPackage.INTEGRATION == userPackage) {
			logger.debug("Licence Check for Integration code - refusing");
			throw new DWALicensingException(DWALicensingException.Reason.ILLEGAL_PACKAGE_ACCESS);
		} 
		
		LicenceRecord licRec = countedLicenceRecords.get(session);
		// A session without a record, or one with a record but no pack for this package, both give
		// a null oldLicensePack and skip the sufficiency check.
		LicensePack oldLicensePack = (null == licRec) ? null : licRec.getLicensePack(userPackage);

		boolean isGoodEnough=false;
		if (null != oldLicensePack) {
			isGoodEnough = FeatureManager.isFeatureEnough(oldLicensePack.getFeature(), userPackage);
		}
		
		if (logger.isTraceEnabled()) {
			String user = (null != licRec && null != licRec.getUsername()) ? licRec.getUsername() : "N/A";
			logger.trace("Licence check for user ["+user+"], session ["+session+"], package ["+userPackage+"] found licence ["+licRec+"], goodEnough: ["+isGoodEnough+"]");
		}
		
		if (isGoodEnough) {
			// then we already have a valid licence for this user in this session for this package
			if (logger.isTraceEnabled()) {
				String user = (null != licRec && null != licRec.getUsername()) ? licRec.getUsername() : "N/A";
				logger.trace("Licence accepted for user ["+user+"], session ["+session+"], package ["+userPackage+"]");
			}
			return;
		}
		
		// Don't allow the acquisition of any new or upgraded licenses while the heart beat recovery 
		// mechanism is restoring lost licenses.
		if (!lostLicenses.isEmpty()) {
			logger.warn("Cannot acquire license for user ["+username+"] and package ["+userPackage+"] in session ["+session+"] until license recovery completes"); 
			throw new DWALicensingException(DWALicensingException.Reason.LICENCE_UNAVAILABLE); 
		}
		
		LicensePack newLicensePack = getNewLicence(username, session, userPackage);
		if (null == newLicensePack) {
			logger.warn("Failed to acquire suitable Licence for user ["+username+"] and package ["+userPackage+"] in session ["+session+"]");
			throw new DWALicensingException(DWALicensingException.Reason.LICENCE_UNAVAILABLE);
		}
		// The record is created only after a licence has been obtained, so a failed request leaves
		// no empty record or user count behind.
		if (null == licRec) {
			licRec = new LicenceRecord(session, username);
			countedLicenceRecords.put(session, licRec);
		}

		if (null == oldLicensePack) {
			if (logger.isDebugEnabled()) {
				logger.debug("Allocating a NEW Licence for user ["+username+"] and package ["+userPackage+"] in session ["+session+"]");
			}
		} else {
			// The order is remove old, add new, then check in old: the replacement is in place
			// before the old licence goes back to the server.
			licRec.removeLicensePack(oldLicensePack);
			if (logger.isDebugEnabled()) {
				logger.debug("Allocating an UPGRADED Licence for user ["+username+"] and package ["+userPackage+"] in session ["+session+"]");
			}
		}
		licRec.addLicensePack(newLicensePack);
		if (null != oldLicensePack) {
			try {
				// A failure to check in the superseded licence is only logged; the session already
				// holds the new pack.
				oldLicensePack.getLicense().In_Name();
			} catch (Exception e) {
				logger.warn("Error returning previous Licence to Licence server ["+e.getMessage()+"]. Attempting to continue");
			}	// licence returned once replacement confirmed
		}
	}

	/**
	 * Returns a LicensePack for the first feature, from the package's minimum compatible one
	 * upward through getNextHigher, whose checkout succeeds. It returns null when every feature
	 * fails or no minimum exists. It does not consult lostLicenses, so recoverLostLicenses can
	 * call it while that set is non-empty.
	 */
	private LicensePack getNewLicence(String username, String session, PackageManager.UserPackage userPackage) {		
		if (logger.isDebugEnabled()) {
			// This setting is read only to produce the debug message; it does not change which
			// feature is requested.
			boolean useDoorsClientLicenseOnly = ConfigurationImpl.getInstance().getBooleanProperty(ConfigurationDefinition.BooleanProperty.USE_DOORS_CLIENT_LICENSE_ONLY);
			if (useDoorsClientLicenseOnly) {
				logger.debug("The user has been restricted to request Doors client licenses only.");
			}
			
			String user = (null == username) ? "N/A" : username;
			logger.debug("Starting acquisition of a new Licence for user ["+user+"] and package ["+userPackage+"] in session ["+session+"]");
		}

		License lic = null;
		FeatureManager.Feature requiredFeature = FeatureManager.getMinimumCompatibleFeature(userPackage);
		logger.debug("Minimum acceptable feature for package ["+userPackage+"] is ["+requiredFeature+"]");
		boolean gotNewLicence = false;
		long startTotalTime = System.currentTimeMillis();
		// A null requiredFeature from getMinimumCompatibleFeature means the loop never runs and
		// null is returned.
		while (!gotNewLicence && null != requiredFeature) {
			if (logger.isDebugEnabled()) {
				String user = (null == username) ? "N/A" : username;
				logger.debug("Attempting to get Licence for user ["+user+"] and package ["+userPackage+"] in session ["+session+"] using ["+requiredFeature+"]");
			}
			try {
				// expiryDays is not read after the call.
				int[] expiryDays = new int[1];
				lic = LicenseControlFactory.newLicense(requiredFeature.getName(), username, 2, licenceCount, lingerTime, expiryDays);

				/* first time through, check the server version */
				if (firstEverLicence.getAndSet(false)) {
					try {
						licCtl.checkServerVersion(lic);
					} catch (LicenseBadServerVersionException lbsve) {
						// not a show stopper, so just log the warning
						logger.warn("A version mismatch was detected between this server and the FLEX Licence server being used."
										+ "Attempting to continue.  Error is: "
										+ lbsve.getLicenseError());
					}
				}

				long startTime = System.currentTimeMillis();
				// Out_Name does the checkout; only its own duration is compared with the
				// threshold, so a threshold of 20 and a checkout of 35 ms logs a warning without
				// failing.
				lic.Out_Name();
				long licenseCheckOutDuration = System.currentTimeMillis() - startTime;
				if (licenseCheckOutDuration > licenseCheckOutDurationThreshold) {
					logger.warn("License checkout operation duration, ["
							+ licenseCheckOutDuration
							+ "] ms, exceeded the threshold, ["
							+ licenseCheckOutDurationThreshold + "] ms");
				}
				
				gotNewLicence = true;
				if (logger.isDebugEnabled()) {
					logger.debug("Successfully acquired a Licence for user ["+username+"] and package ["+userPackage+"] in session ["+session+"] using ["+requiredFeature+"]");
				}
			} catch (LicenseException e) {
				// Any LicenseException, from newLicense, the version check or Out_Name, moves on
				// to the next higher feature. For example, if minimum feature A fails and the next
				// higher B succeeds, the loop ends with requiredFeature B.
				requiredFeature = requiredFeature.getNextHigher();
				if (null == requiredFeature) {
					logger.warn("Failed to acquire Licence for session ["+session+"]. Final error was ["+e.getMessage()+"]");
				}
			}
		}
		LicensePack licensePack = null;
		if (gotNewLicence) {
			// Records the feature actually obtained, which can be higher than the minimum, with
			// the acquisition time and the requested package.
			licensePack = new LicensePack(System.currentTimeMillis(), lic, requiredFeature, userPackage);
		}
		if (logger.isDebugEnabled()) {
			String elapsedTime = getElapsedTime(startTotalTime, System.currentTimeMillis());
			logger.debug("Total time ["+elapsedTime+" ms] ensuring user ["+username+"] and package ["+userPackage+"] in session ["+session+"] is already licensed");
		}
		return licensePack;
	}
	
	/**
	 * Returns true if any feature info entry for the required feature is node locked.
	 * @throws LicenseException 
	 */
	@SuppressWarnings("unused")
	private boolean isNodeLockLicense(FeatureManager.Feature requiredFeature)
			throws LicenseException {
		boolean isNotValidLicenseType = false;

		if (requiredFeature == null) {
			logger.error("Attempting to check if feature type is node locked but the feature is null.");
		}
		if (requiredFeature.getName() == null) {
			logger.error("Attempting to check if feature type is node locked but the feature name is null.");
		}
		if (licCtl == null) {
			logger.error("Attempting to check if feature type is node locked but the license control is null.");
		} 
		
		if (logger.isTraceEnabled()) {
			logger.trace("Checking if required feature [" 
					+ requiredFeature.getName() 
					+ "] is node locked.");						
		}	
		
		if (logger.isTraceEnabled()) {
			logger.trace("About to retrieve feature info for ["
					+ requiredFeature.getName() + "]");
		}
		
		FeatureInfo[] featureInfoArray = licCtl
				.getFeatureUserInfo(requiredFeature.getName());
		
		if (logger.isTraceEnabled()) {
			logger.trace("Retrieved feature info for ["
					+ requiredFeature.getName() + "]");
		}
		
		// A null array makes the method return false.
		if (featureInfoArray == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Required feature ["
						+ requiredFeature.getName()
						+ "] information is null, the node locked check value is defaulting to true.");
			}
			return isNotValidLicenseType;
		}

		for (FeatureInfo featureInfo : featureInfoArray) {
			if (logger.isDebugEnabled()) {
				logger.debug("Feature info for [" 
						+ requiredFeature.getName() 
						+ "] is currently [" 
						+ getFeatureInfo(featureInfo) + "]");
			}
			// The scan stops at the first node-locked entry.
			if (featureInfo.getIsNodeLocked() == 1) {
				isNotValidLicenseType = true;
				break;
			}
		}
		
		return isNotValidLicenseType;
	}

	/**
	 * Builds a one-line summary of one FeatureInfo entry, used by the node-lock check and the
	 * heartbeat report.
	 */
	private String getFeatureInfo(FeatureInfo featureInfo) {
		StringBuilder buf = new StringBuilder();
		buf.append("total available: " + featureInfo.isAvailable());
		buf.append(", total used: " + featureInfo.isUsed());
		buf.append(", license file: " + featureInfo.getLicenseFile());
		buf.append(", is node locked: " + ((featureInfo.getIsNodeLocked() == 1) ? "true" : "false"));
		buf.append(", expiry days: " + featureInfo.getExpiryDays());

		return buf.toString();
	}

	/**
	 * Checks licences in only when remove reports that this was the user's last session; otherwise
	 * the session's record is dropped from the map and nothing is returned to the server.
	 * Exceptions are logged and swallowed.
	 */
	public void releaseLicence(String session) {
		try {
			LicenceRecord licRec = countedLicenceRecords.remove(session);
			if (null == licRec) {
				// Either another session of the same user is still in progress, or the
				// licence was already released. In any event, it's not an error.
				logger.debug("License not released - in use by another session, or already released.");
			} else {
				String username = licRec.getUsername();
				for (LicensePack licensePack: licRec.getLicensePacks()) {
					if (logger.isDebugEnabled()) {
						logger.debug("Releasing license for user ["+username+"] and package ["+licensePack.getPackage()+"] in session ["+session+"]");
					}
					// An exception here ends the loop, so any remaining packs of the record are
					// not checked in.
					licensePack.getLicense().In_Name();
				}
			}
		} catch (Exception e) {
			logger.error("Failed to release Licence: "+e.getMessage());
			// do nothing else
		}
	}
	
	/**
	 * Heartbeat listener callback that needs no action.
	 */
	public void gotLicense(License license, int number) {
		// no-op
	}

	/**
	 * Heartbeat listener callback; the set ignores duplicates, so repeated reports of one licence
	 * count once.
	 */
	public void lostLicense(License license, int number) {
		logger.error("A license has been lost - server not responding: " + license);
		if (!lostLicenses.add(license)) {
			logger.debug("Tried to add lost license to list but it was already there - this is OK: " + license);
		}
	}
	
	/**
	 * Asks licCtl for the feature's entries and returns true if any reports isAvailable() above
	 * zero; a null array gives false. licCtl must already exist.
	 */
	public boolean isLicenseAvailable(String featureName) throws LicenseException {
		boolean isFound = false;
		FeatureInfo[] featureInfoArray = licCtl.getFeatureUserInfo(featureName);
		
		if (featureInfoArray == null) {
			return isFound;
		}
		
		for (FeatureInfo featureInfo : featureInfoArray) {
			if (featureInfo.isAvailable() > 0) {
				isFound = true;
				break;
			}
		}
		
		return isFound;
	}
	
	
	/**
	 * Indicate if a file exists, is regular and readable
	 */
	@SuppressWarnings("unused")
	private boolean isReadableFile(String filename) {
		// Same three-part test as the check in initialiseRclApiLogging.
		boolean isValid = false;

		File file = new File(filename);
		if (file.exists()) {
			if (file.isFile()) {
				if (file.canRead()) {
					isValid = true;
				}
			}
		}
		return isValid;
	}

	/**
	 * Formats end minus start with digit grouping using default-locale symbols: start 1000 and end
	 * 1235500 give "1,234,500" in an English locale.
	 */
	public static String getElapsedTime(long start, long end) {
		DecimalFormat formatter = new DecimalFormat("#,###,###"); 
		String elapsedTimeFormatted = formatter.format(end - start);
		return elapsedTimeFormatted;
	}

	/**
	 * Runs on the timer thread every heartbeat period. It drives the manual heartbeat, recovers
	 * lost licences after a fully successful beat and, with debug logging on, reports feature and
	 * record status.
	 */
	class MasterBeater extends TimerTask {
		final Logger heartBeatLogger = LogManager.getLogger("com.torlavex.festival.generalservices.licensing.common.impl.LicenceManagerImpl#HeartBeatMonitor");

		@Override
		public void run() {
			try {
				// The result is the number of failed server connections; only zero, meaning the
				// server answered, triggers recovery.
				int result = licCtl.doHeartbeat();
				if (heartBeatLogger.isTraceEnabled() && result>0) {
					heartBeatLogger.trace("Heartbeat performed.  Number of failed connections to server ["+result+"]");
				}
				if (result == 0 ) {
					recoverLostLicenses();
				}
			} catch (Exception e) {
				logger.error("Failure performing heartbeat ["+e.getMessage()+"]");
			}
			
			// Also emit cheap but useful information about the status of each license record.
			if (heartBeatLogger.isDebugEnabled()) {
				int licenseCount = 0;
				heartBeatLogger.debug("Licence Record Report Begins");
				logFeatureInfoDetails();
				
				// guard the iteration against concurrent put/remove on the collection
				synchronized(countedLicenceRecords) {
					final Iterator<String> iter = countedLicenceRecords.keySet().iterator();					
					while (iter.hasNext()) {
						final LicenceRecord licRec = countedLicenceRecords.get(iter.next());
						heartBeatLogger.debug(licRec.toString());						
						// Sums packs over all records; the next total is the number of session
						// keys.
						licenseCount += licRec.getLicenseCount();
					}
				}				
				heartBeatLogger.debug("   Licence By Type Report Total ["+licenseCount+"]");
				heartBeatLogger.debug("   Licence By User Report Total ["+countedLicenceRecords.keySet().size()+"]");
				heartBeatLogger.debug("Licence Record Report Ends");
			}
		}

		/**
		 * Queries every FeatureManager feature; a failure is caught per feature, so one bad query
		 * does not stop the others being logged.
		 */
		private void logFeatureInfoDetails() {
			for (FeatureManager.Feature feature : FeatureManager.Feature.values()) {	
				if (heartBeatLogger.isTraceEnabled()) {
					heartBeatLogger.trace("   About to retrieve feature info for ["
						+ feature.getName() + "]");
				}
				
				try {
					FeatureInfo[] featureInfoArray = licCtl
						.getFeatureUserInfo(feature.getName());
					
					if (heartBeatLogger.isTraceEnabled()) {
						heartBeatLogger.trace("   Retrieved feature info for ["
							+ feature.getName() + "]");
					}
					
					if (featureInfoArray == null) {
						if (heartBeatLogger.isDebugEnabled()) {
							heartBeatLogger.debug("   Required feature ["
								+ feature.getName()
								+ "] information is null.  Skipping.");
						}
					} else {
						for (FeatureInfo featureInfo : featureInfoArray) {
							if (heartBeatLogger.isDebugEnabled()) {
								heartBeatLogger.debug("   Feature info (from first available server) for ["
									+ feature.getName()
									+ "] is currently ["
									+ getFeatureInfo(featureInfo) + "]");
							}
						}
					}
				} catch (Exception ex) {
					heartBeatLogger.warn("Unable to log feature info details because <"+ex.getMessage()+">");
				}
			}
		}

		/**
		 * For each session record, every pack whose licence is in lostLicenses is re-acquired for
		 * the same user, session and package. The old pack is dropped either way, the new one
		 * added on success, and a record left with no packs is removed from the collection.
		 */
		private void recoverLostLicenses() {
			// sanity check - nothing to do here
			if (lostLicenses.isEmpty()) {
				return;
			}
			
			int initialCount = lostLicenses.size();
			logger.info("Starting recovery of ["+initialCount+" license(s)");
			
			int unrecoveredLicenseCount = 0;
			// iterate over a copy of the key set, as sessions may be removed 
			// from the collection below
			set_copy : 
			for (String sessionId: new HashSet<String>(countedLicenceRecords.keySet())) {
				LicenceRecord licRec = countedLicenceRecords.get(sessionId);
				// just ignore this entry if there's no longer a LicenceRecord
				if (null == licRec) {
					continue set_copy;
				}
				
				for (LicensePack oldLicensePack: licRec.getLicensePacks()) {
					boolean isLost = lostLicenses.contains(oldLicensePack.getLicense());
					
					if (isLost) {
						// Runs while lostLicenses is still non-empty; that works because
						// getNewLicence itself does not check the set.
						LicensePack newLicensePack = getNewLicence(licRec.getUsername(), licRec.getSession(), oldLicensePack.getPackage());
						// simply remove from the "lost" list; if the request has failed
						// then it's lost anyway, and if it's succeeded then the old isn't
						lostLicenses.remove(oldLicensePack.getLicense());
						
						licRec.removeLicensePack(oldLicensePack);
						if (null == newLicensePack) {
							unrecoveredLicenseCount++;
							if (0 == licRec.getLicenseCount()) {
								// if there are no more Licence Packs in this record, then erase it
								// completely from licence records
								countedLicenceRecords.remove(licRec.getSession());
							}
						} else {
							licRec.addLicensePack(newLicensePack);
						}
					}
				}
			}
			if (!lostLicenses.isEmpty()) {
				logger.error("Found ["+lostLicenses.size()+"] lost licenses without matching license records.");
				// Lost licences with no matching pack are discarded so that ensureLicensed stops
				// refusing new licences.
				lostLicenses.clear();
			}

			// Example: three lost licences with one failed re-acquisition are logged as two
			// recovered.
			int recoveredLicenses = initialCount - unrecoveredLicenseCount;
			logger.info("Recovered ["+recoveredLicenses+"] licenses");
			if (0 != unrecoveredLicenseCount) {
				logger.warn("Failed to recover ["+unrecoveredLicenseCount+"] licenses");
			}
		}
	}


	/**
	 * Maps session id to LicenceRecord and username to live session count in two
	 * ConcurrentHashMaps. put and remove are synchronized so both maps change together; get and
	 * keySet read without the lock.
	 */
	public static class CountingLicenseCollection {
		private Map<String, LicenceRecord> licenceRecords;
		/** 
		 * number of licensed sessions for each user.  It is kept in sync with 
		 * licenceRecords, which contains LicensePack details.
		 */
		private Map<String, AtomicInteger> licenceConcurrency;
	
		public CountingLicenseCollection() {
			licenceRecords = new ConcurrentHashMap<String, LicenceRecord>(INITIAL_MAP_SIZE);
			licenceConcurrency = new ConcurrentHashMap<String, AtomicInteger>(INITIAL_MAP_SIZE);
		}
		
		public LicenceRecord get(String sessionID) {
			return licenceRecords.get(sessionID);
		}
		
		/**
		 * @param sessionId - sessionId to map
		 * @param licenceRecord - record to map
		 * @return previous Licence record, if any
		 */
		public synchronized LicenceRecord put(String sessionId, LicenceRecord licenceRecord) {
			LicenceRecord prevRecord = licenceRecords.put(sessionId, licenceRecord);
			if (null == prevRecord) {
				String username = licenceRecord.getUsername();
				incrementCount(username);
				
			} else if (!prevRecord.getUsername().equals(licenceRecord.getUsername())) {
				throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "session licensed for a different user");
			}
			return prevRecord;
		}
		
		/**
		 * Atomically remove a session.
		 * @param sessionId - session to remove
		 * @return the removed Licence record if it was the user's last session, otherwise null
		 */
		public synchronized LicenceRecord remove(String sessionId) {
			LicenceRecord removedRecord = licenceRecords.remove(sessionId);
			if (null == removedRecord) {
				return null;
			}
			String username = removedRecord.getUsername();
			int afterCount = decrementCount(username); 
			if (0 == afterCount) {
				return removedRecord;
			} else {
				return null;
			}
		}

		/**
		 * Users with no entry report 0.
		 */
		public int getConcurrencyCount(String username) {
			AtomicInteger ai = licenceConcurrency.get(username);
			if (null == ai) {
				return 0;
			} else {
				return ai.intValue();
			}
		}
		
		/**
		 * Called only from put under the collection's lock, so the get-then-put here cannot race
		 * with decrementCount.
		 */
		private void incrementCount(String username) {
			AtomicInteger ai = licenceConcurrency.get(username);
			if (null == ai) {
				ai = new AtomicInteger(1);
				licenceConcurrency.put(username, ai);
			} else {
				ai.incrementAndGet();
			}
		}
		/**
		 * Removing the entry at zero lets getConcurrencyCount report 0 and makes the next
		 * increment create a fresh counter starting at 1.
		 */
		private int decrementCount(String username) {
			AtomicInteger ai = licenceConcurrency.get(username);
			if (null == ai) {
				throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "session licensed for a different user");
			} else {
				int afterCount = ai.decrementAndGet();
				if (0 >= afterCount) {
					licenceConcurrency.remove(username);
				}
				return afterCount;
			}
		}

		/**
		 * @return set view of session numbers
		 */
		public Set<String> keySet() {
			// A live view of the ConcurrentHashMap keys; its iterators are weakly consistent, so
			// callers needing a stable view copy it or lock the collection.
			return licenceRecords.keySet();
		}
		

	}

	
}
