package com.torlavex.festival.generalservices.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.catalina.util.ServerInfo;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is responsible for logging the details of the application running.
 * It will be used to log the following:
 * <ul>
 *   <li>Server details</li>
 *   <li>System properties</li>
 *   <li>Application details</li>
 * </ul>
 */
public class LogApplicationDetails {
	
	private static final Logger logger = LogManager.getLogger(LogApplicationDetails.class);
	
	/**
	 * Constructor that collects the data to be logged and logs it.
	 */
	public LogApplicationDetails() {		
		// Properties are logged first, then the Tomcat version, then the build details, all while
		// the object is being constructed. Each step catches its own failures, so a failure in one
		// does not stop the others.
		logSystemProperties();
		logTomcatDetails();		
		logBuildProperties();
	}	
	/**
	 * Logs the tomcat details.
	 * The version is written with log4j directly rather than through LogSystem.
	 */
	private void logTomcatDetails() {
		try {
			// This needs the Tomcat classes on the classpath. Outside Tomcat, a missing class is
			// raised as an Error, which the catch of Exception below does not handle.
			String tomcatServerInfo = ServerInfo.getServerInfo();
			logger.info("tomcat version: " + tomcatServerInfo);	
		}
		catch (Exception ex) {
			LogSystem.info(LogApplicationDetails.class,
					"Unable to log tomcat details {0}", ex.getMessage());
		}
	}
	
	/**
	 * Logs all the required system properties available via the System class.
	 */
	private void logSystemProperties() {
		Properties sysProps = System.getProperties();
		// A LinkedHashSet keeps the insertion order, so the properties are logged in the order
		// they are listed below. Adding a key twice has no effect.
		Set<String> interestingProps = new LinkedHashSet<String>();
		// Properties of interest
		interestingProps.add("os.arch");
		interestingProps.add("os.name");
		interestingProps.add("os.version");
		interestingProps.add("file.encoding");
		interestingProps.add("user.dir");
		interestingProps.add("user.timezone");
		interestingProps.add("user.language");
		interestingProps.add("user.country");
		interestingProps.add("java.home");
		interestingProps.add("java.vendor");
		interestingProps.add("java.version");
		interestingProps.add("java.runtime.version");
		interestingProps.add("java.fullversion");
		interestingProps.add("java.library.path");
		interestingProps.add("java.class.path");
		interestingProps.add("festival.home");
		interestingProps.add("catalina.base");
		interestingProps.add("catalina.home");
		
		try {
			for (String key : interestingProps) {
				String value = sysProps.getProperty(key);
				// Properties that are absent or empty are skipped rather than logged with a blank
				// value.
				if (value != null && value.length() > 0) {
					logger.info(key + ": " + value);
				}
			}
		} catch (Exception ex) {
			LogSystem.info(LogApplicationDetails.class,
					"Unable to log system properties {0}", ex.getMessage());
		}		
	}
	
	/**
	 * Logs the details present in the build.properties file.
	 */
	private void logBuildProperties() {
		// The path is relative, so it is resolved against the process working directory
		// (user.dir). For example, with a working directory of /a/b/c it reads
		// /a/properties/build.properties.
		final String fileName = ".." + File.separator + ".." + File.separator + "properties" + File.separator + "build.properties";
		File file = null;
		FileInputStream inputStream = null;
		
		try {
			file = new File(fileName);
			inputStream = new FileInputStream(file);
			Properties properties = new Properties();
			properties.load(inputStream);
			
			// Get the properties we want to log and make sure that values are not null
			String dwaVersion = (String)properties.get("dwa.version"); 
			// A missing key is logged as "N/A", so the message always has three values.
			dwaVersion = (dwaVersion != null ? dwaVersion : "N/A");
			String buildNumber = (String)properties.get("build.number");
			buildNumber = (buildNumber != null ? buildNumber : "N/A");
			String buildDate = (String)properties.get("build.date");
			buildDate = (buildDate != null ? buildDate : "N/A");
			
			// Log information
			LogSystem.info(LogApplicationDetails.class, 
					"DWA version: {0}, build number: {1}, build date: {2}", dwaVersion, buildNumber, buildDate);
		} catch (IOException e) {
			// If the file does not exist, the constructor of FileInputStream throws here. The file
			// object has already been set by then, so its absolute path can be reported.
			LogSystem.info(LogApplicationDetails.class,
					"Unable to log build properties in: {0}", file.getAbsoluteFile());
		} finally {
			// The stream is null when opening it failed, so there is nothing to close in that
			// case.
			if (inputStream != null) {
				try {
					inputStream.close();
					inputStream = null;
				} catch (IOException e) {
					LogSystem.debug(LogApplicationDetails.class,
							"Unable to close build properties at: {0} due to {1}", 
							file.getAbsoluteFile(), e.getMessage());
				}	
			}
		}
	}
}
