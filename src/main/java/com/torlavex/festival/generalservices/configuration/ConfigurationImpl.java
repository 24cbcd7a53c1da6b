/*
 * Loads the system configuration XML into a JXPath context, checks its instance identifier and its
 * broker and repository mappings, and copies property values from it onto the typed property
 * constants; later it writes changed values back to the same file. Startup runs on the Spring
 * context-refreshed event, which loads the file under the write lock, registers the object as an
 * MBean, resolves the singleton and publishes a pre-configuration event. Managed operations then
 * set, reset, save, reload and view properties, mostly inside write-lock commands. Every property
 * walk goes through PropertyEvaluation, which visits the enum constants of annotated nested
 * classes of ConfigurationDefinition. Endpoint and repository lookups consult the in-memory
 * registered repositories before the XML mappings.
 */
package com.torlavex.festival.generalservices.configuration;

import com.torlavex.festival.concurrency.ReadWriteLockManager;
import com.torlavex.festival.generalservices.PublicContextHolder;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.InstanceIdentifier;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.integration.BrokerInfo;
import com.torlavex.festival.generalservices.integration.RepositoryInfo;
import com.torlavex.festival.generalservices.logging.LogContext;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.management.JmxUtils;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.generalservices.util.KeyValueStringStore;
import com.torlavex.festival.generalservices.xmlutil.XmlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.JXPathException;
import org.apache.commons.jxpath.Pointer;
import org.apache.commons.jxpath.ri.model.dom.DOMNodePointer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.util.EncryptionUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Central system-wide configuration, loaded from the XML configuration file and
 * exposed as a managed resource.
 */
@ManagedResource(
		  objectName="Festival:name=Configuration",          
		  description="Central system-wide configuration authority.",
		  log=true, 
		  logFile="jmx.log")
public class ConfigurationImpl 
		extends ConfigurationDefinition 
		implements
			ApplicationListener<ContextRefreshedEvent>, 
			ApplicationContextAware,
			Configuration,
			ReadWriteLockManager.ReadWriteLockManageable {
	
	/**
	 * Used for file-handling, encryption and URN-placeholder messages; most other messages go
	 * through LogSystem.
	 */
	protected static final Logger logger = LogManager.getLogger(ConfigurationImpl.class);
	/**
	 * Becomes true only after loading, MBean registration and singleton lookup have all succeeded,
	 * so a later refresh event skips initialisation, while a failed one leaves it false.
	 */
	private boolean initialised = false;
	/**
	 * Static so the static getInstance can assert on it; set by Spring through
	 * setApplicationContext and used to publish configuration events.
	 */
	private static ApplicationContext applicationContext;
	/**
	 * The live context that getters and save operations read. It stays null until the first
	 * successful load and is replaced only after a provisional context has passed validation.
	 */
	private JXPathContext configurationXpathContext = null;
	private static final String CONFIGURATION_BEAN_NAME = "systemConfiguration";
	/**
	 * Used only when the min-age path cannot be evaluated; parsed later with Integer.valueOf,
	 * giving 20160.
	 */
	private static final String TRS_CHANGE_LOG_EVENT_MIN_AGE_DEFAULT = "20160";
	
	/**
	 * Consulted before the XML in endpoint, URN, broker-name and repository-type lookups; it
	 * starts empty.
	 */
	private List<RepositoryInfo> registeredRepositories = new ArrayList<RepositoryInfo>(0);
	
	/// Log4J configuration document
	private Document log4JConfiguration = null;
	
	/// configuration is a singleton
	private static Configuration instance = null;
	
	/// access to configuration is thread-safe
	private ReadWriteLockManager readWriteLockManager = new ReadWriteLockManager();
	
	/**
	 * A mapping whose repositoryUrn equals this exact string counts as unconfigured: it is left
	 * out of URN lists and endpoint lookups, and an error is logged.
	 */
	private static final String EXAMPLE_REPOSITORY_URN = "urn:rational:ers-REPLACE_THIS_WITH_YOUR_REPOSITORY_ID:";
	
    /**
     * Values by property key, applied by loadDatabaseConfigurationProperties; starts as an empty
     * map and is replaced as a whole by storeDatabaseConfigurationProperties.
     */
    private Map<String, String> databaseConfigurationProperties = new HashMap<String, String>();
	
	/**
	 * Has no body; all state comes from field initialisers and from onApplicationEvent.
	 */
	protected ConfigurationImpl() {
	}

	/**
	 * The assert is checked only when assertions are enabled, and its message is an exception
	 * object that is never thrown. The method returns null until onApplicationEvent has set
	 * instance, and the cast assumes the resolved bean is a ConfigurationImpl.
	 */
	public static ConfigurationImpl getInstance() {
		assert (applicationContext != null) : new IllegalStateException(ConfigurationImpl.class
				+ " must be loaded by Spring");
		return (ConfigurationImpl) instance;
	}
	
	/**
	 * True only after a complete successful onApplicationEvent run; reloads do not change it.
	 */
	public boolean isInitialised() {
		return initialised;
	}
	
	/**
	 * On-start initialisation performed during the ContextRefreshedEvent
	 */
	public void onApplicationEvent(ContextRefreshedEvent event) {
		// Makes the handler idempotent: the context can refresh more than once, but loading, MBean
		// export and the singleton lookup happen once.
		if (!initialised) {
			try {
				// Loading comes first, so the MBean is exported only for a configuration that
				// parsed and validated.
				initialiseConfiguration();
				LogSystem.info(ConfigurationImpl.class,"Configuration subsystem successfully initialised.");
				
				// The JMX object name is read from this class's own ManagedResource annotation, so
				// it is declared in one place.
				Annotation annotation = this.getClass().getAnnotation(ManagedResource.class);
				ManagedResource resource = (ManagedResource)annotation;
				JmxUtils.createMBean(this, resource.objectName());
				LogSystem.debug(ConfigurationImpl.class,"Configuration subsystem successfully exposed to MBeanServer.");
				// The singleton is whatever JmxUtils.getBeanForClass returns for the Configuration
				// interface, which need not be this object.
				instance = (Configuration)JmxUtils.getBeanForClass(Configuration.class);
				LogSystem.debug(ConfigurationImpl.class,"Configuration subsystem singleton instance successfully set.");
				// Set before the event is published, so listeners that call back into
				// configuration see it as initialised.
				initialised = true;
				applicationContext.publishEvent(new PreConfigurationEvent("festival pre initialisation complete"));
			}
			catch (ConfigurationException e) {
				// Rethrown as is so the specific reason survives; any other exception is wrapped
				// below as UNEXPECTED_EXCEPTION.
				throw e;
			}
			catch (Exception e) {
				throw new ConfigurationException(ConfigurationException.Reason.UNEXPECTED_EXCEPTION, e);
			}
			
			/// log reality check to help troubleshoot common misconfiguration
			List<Urn> urns = visibleRepositoryUrns();
			// Reached only after a successful initialisation, because every failure above throws.
			// It lists XML mappings and registered repositories together.
			if (urns.size() > 0) {
				for (Urn repUrn : urns) {
					LogSystem.info(this.getClass(), "Configured for repository: " + repUrn.toUrnString());
				}
			}
			else {
				LogSystem.error(this.getClass(), "no repository configured - no connection to DOORS available");
			}
			
		}
	}
	
	/**
	 * Parses the file at FESTIVAL_CONFIGURATION_FILE_LOCATION and processes it inside one
	 * write-lock operation. Any Throwable other than a ConfigurationException, including an Error,
	 * is wrapped in a ConfigurationException.
	 */
	private void initialiseConfiguration() {
		try {
			// A local command class lets parse and process run as a single WriteLockOperation, so
			// readers never see a half-applied configuration.
			class ProcessConfigurationCommand implements ReadWriteLockManager.WriteLockOperation<Boolean> {
				@Override
				public Boolean doOperation() {
					Document document = XmlUtils.buildDocumentFromFileLocation(FESTIVAL_CONFIGURATION_FILE_LOCATION);
					processConfiguration(document);
					return true;
				} 
			}
			getReadWriteLockManager().doOperationUnderWriteLock(new ProcessConfigurationCommand());
		}
		catch (ConfigurationException e) {
			throw e;
		}
		catch (Throwable e) {
			throw new ConfigurationException(e);
		}
	}


	/**
	 * Process the configuration document to ensure configuration is valid, encrypt
	 * user names and passwords in the XML file.
	 * 
	 * @param document
	 */
	private void processConfiguration(Document document) {
		// Work is done on a provisional context, so the live context stays untouched if a
		// validation step throws.
		JXPathContext provisionalConfigurationXpathContext = JXPathContext.newContext(document);
		// Binds the prefix f to the namespace; every path in this class is written with the f:
		// prefix.
		provisionalConfigurationXpathContext.registerNamespace("f", "http://www.torlavex.com/festival/1.0");
		// Both validators either return true or throw, so the body is skipped only by an
		// exception. validateInstanceIdentifier may already have written a generated identifier to
		// the file by then.
		if (validateInstanceIdentifier(provisionalConfigurationXpathContext) 
				&& validateConfiguration(provisionalConfigurationXpathContext)) {
			// Restores defaults before file values are applied, so on a reload a property that is
			// no longer in the file does not keep its earlier override.
			resetConfiguration();
			doConfiguration(provisionalConfigurationXpathContext);
			// Published before encryption, and doEncryption removes elements from this same
			// document, so the live context already reflects those removals.
			setConfigurationXpathContext(provisionalConfigurationXpathContext);
			doEncryption(provisionalConfigurationXpathContext);
		}
	}
	
	
	/**
	 * Collects the users listed under encrypt/user, encrypts their passwords, stores them in the
	 * encrypted-user properties file and then removes those user elements from the XML file.
	 */
	private synchronized void doEncryption(JXPathContext configurationXpathContext) {
		/*
		 * Now that we have the correct configuration information, encrypt all the
		 * username and password information listed for encryption
		 */
		Map<String, String> plainTextUsernamePasswords = getFunctionalUsersToEncrypt(configurationXpathContext);
		String key = "ENCRYPTION_KEY_PLACEHOLDER";
		Map<String, String> encryptedUsernamePasswords = encrypt(key, plainTextUsernamePasswords);
	
		// With no users listed nothing is written, and neither file changes.
		if(encryptedUsernamePasswords.size() > 0) {
			LogSystem.debug(ConfigurationImpl.class, "Found usernames to encrypt.  Updating configuration.");
			
			// The properties file is written before the XML elements are removed, so credentials
			// reach the file before they leave the XML. If the file cannot be made writable, both
			// steps are skipped and the XML keeps them.
			if (ensureFileWritable(ENCRYPTED_USER_FILE_LOCATION)) {
				// add the passwords to the properties file 
				writeEncryptedUsernamePasswords(encryptedUsernamePasswords);
				// remove the passwords from the xml file
				removeEncryptedUsernamePasswordsFromConfiguration(configurationXpathContext, encryptedUsernamePasswords);			
			} else {
				logger.error("Unable to write the file [" + ENCRYPTED_USER_FILE_LOCATION + "]; configuration left unchanged");
			}
		}
	}
	
	/**
	 * Returns its argument unchanged. When ensureFileWritable fails, nothing is written and no
	 * exception is thrown. store writes no header comment because the comment argument is null.
	 */
	private Properties writePropertiesFile(String filename, Properties properties) {
		if (ensureFileWritable(filename)) {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(filename);
				properties.store(fos, null);
			} catch (IOException e) {
				logger.error("Unable to store the properties in file [" + filename + "]");
				e.printStackTrace();
				// The IOException is printed but not attached as the cause of the thrown
				// exception.
				throw new ConfigurationException(ConfigurationException.Reason.UNEXPECTED_EXCEPTION);
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						logger.error("Unable to close the file [" + filename + "]");
						e.printStackTrace();
						throw new ConfigurationException(ConfigurationException.Reason.UNEXPECTED_EXCEPTION);
					}
				}
			}
		}
		
		return properties;
	}

	/**
	 * Returns an empty Properties when the file is missing, not a regular file or unreadable, so a
	 * first write starts from an empty set.
	 */
	private Properties readPropertiesFile(String filename) {
		Properties properties = new Properties();
		FileInputStream fis = null;
		
		if (canReadFile(filename)) {
			try {
				fis = new FileInputStream(filename);
				properties.load(fis);
			} catch (IOException e) {
				logger.error("Unable to load the properties in file [" + filename + "]");
				e.printStackTrace();
				throw new ConfigurationException(ConfigurationException.Reason.UNEXPECTED_EXCEPTION);
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						logger.error("Unable to close the file [" + filename + "]");
						e.printStackTrace();
						throw new ConfigurationException(ConfigurationException.Reason.UNEXPECTED_EXCEPTION);
					}
				}
			}
		}
		
		return properties;
	}
	
	/**
	 * True only for an existing regular file the process can read; directories and missing paths
	 * give false.
	 */
	private boolean canReadFile(String filename) {
		boolean isValid = false;
		File file = new File(filename);

		if (file.exists() && file.isFile()) {
			if (file.canRead()) {
				logger.debug("File [" + filename + "] exists and is readable");
				isValid = true;
			} 
		} 

		return isValid;
	}
	
	/**
	 * Covers three cases: an existing writable file passes; an existing read-only file passes only
	 * if setWritable(true, true) succeeds, which grants write to the owner only; a missing file
	 * passes only if createNewFile creates it. An existing directory, or an IOException during
	 * creation, gives false.
	 */
	private boolean ensureFileWritable(String filename) {
		boolean isValid = false;
		File file = new File(filename);

		if (file.exists() && file.isFile()) {
			if (file.canWrite()) {
				logger.debug("File [" + filename + "] exists and is writable");
				isValid = true;
			} else {
				if (file.setWritable(true, true)) {
					logger.debug("File [" + filename + "] exists and has been set to writable");
					isValid = true;
				}
			}
		} else if (!file.exists()) {
			try {
				if (file.createNewFile()) {
					logger.debug("File [" + filename + "] was created");
					isValid = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return isValid;
	}
	
	/**
	 * Removes one user element per encrypted name, then writes the whole document back to the
	 * configuration file under the write lock. The names come from the same document, so each one
	 * matches an element.
	 */
	private void removeEncryptedUsernamePasswordsFromConfiguration(
			JXPathContext provisionalConfigurationXpathContext,
			Map<String, String> encryptedUsernamePasswords) {
		// This path must match the one in getFunctionalUsersToEncrypt, or the elements read there
		// are not the ones removed here.
		String path = "f:configuration/f:lsc/f:encrypt/f:user";

		for(Map.Entry<String,String> pair : encryptedUsernamePasswords.entrySet()) {
			String userPathContext = path + "[@name='" + pair.getKey() + "']"; 
			logger.info("Should remove [" + userPathContext + "]");
			
			provisionalConfigurationXpathContext.removePath(userPathContext);
		}
		
		// now update the data in the configuration
		try {
			/*
			 * Create the command to persist the document
			 */
			class PersistConfigurationCommand implements ReadWriteLockManager.WriteLockOperation<Boolean>{
				@Override
				public Boolean doOperation() {
					// The context bean is the DOM document the context was built on, so the
					// removals above are what gets written.
					persistDomToXml((Document)provisionalConfigurationXpathContext.getContextBean());
					return true;
				 }
			}
	 
			// Get and use the read write lock manager 
			getReadWriteLockManager().doOperationUnderWriteLock(new PersistConfigurationCommand());
		} catch (ConfigurationException e) {
			throw e;
		} catch (Throwable e) {
			throw new ConfigurationException(e);
		}
	}

	/**
	 * Merges into the existing file: entries for other users are kept, and an existing entry with
	 * the same user name is overwritten.
	 */
	private void writeEncryptedUsernamePasswords(
			Map<String, String> encryptedUsernamePasswords) {
		Properties props = readPropertiesFile(ENCRYPTED_USER_FILE_LOCATION);
		
		for(Map.Entry<String,String> pair : encryptedUsernamePasswords.entrySet()) {
			props.setProperty(pair.getKey(), pair.getValue());
		}
		
		writePropertiesFile(ENCRYPTED_USER_FILE_LOCATION, props);
	}

	/**
	 * Produces one entry per input entry with the same key, each value passed through
	 * EncryptionUtils.encrypt with the given key; an empty map gives an empty map.
	 */
	private Map<String, String> encrypt(String key, Map<String, String> plainText) {
		Map<String, String> encryptedValues = new HashMap<String, String>();
		String plainTextValue;
		String encryptedValue;
		
		for (Map.Entry<String, String> pair : plainText.entrySet()) {
			plainTextValue = pair.getValue();			
			encryptedValue = EncryptionUtils.encrypt(key, plainTextValue);
			
			encryptedValues.put(pair.getKey(), encryptedValue);
		}
		
		return encryptedValues;
	}

	/**
	 * Maps each user name to its plain password. Every matched element must carry both name and
	 * password attributes. If two elements share a name, the later one in document order wins.
	 */
	private Map<String,String> getFunctionalUsersToEncrypt(JXPathContext configurationXpathContext) {
		String path = "f:configuration/f:lsc/f:encrypt/f:user";
		Iterator<Pointer> pointers = configurationXpathContext.iteratePointers(path);		
		
		Map<String, String> usernamePasswords = new HashMap<String, String>();
		
		while (pointers.hasNext()) {
			Pointer pointer = pointers.next();
			Node node = (Node) pointer.getNode();
			
			// The check uses the qualified name, so only elements written with the f prefix are
			// picked up.
			if ("f:user".equals(node.getNodeName())) {
				NamedNodeMap nodeMap = node.getAttributes();
				String username = nodeMap.getNamedItem("name").getNodeValue();
				String password = nodeMap.getNamedItem("password").getNodeValue();
				
				usernamePasswords.put(username, password);
			}
		}
		
		return usernamePasswords;
	}
	
	
	/**
	 * Determines if the configuration instanceId has been correctly defined as
	 * a UUID.  
	 * 
	 * If the instanceId is missing it is replaced with a UUID
	 * 
	 * @param provisionalConfigurationXpathContext
	 * @return	<code>true</code> if the instanceId is an actual UUID
	 */
	private boolean validateInstanceIdentifier(JXPathContext provisionalConfigurationXpathContext) {
		// Never returns false: it returns true or throws. For example, an instanceId of "abc"
		// makes UUID.fromString throw IllegalArgumentException, which becomes
		// INVALID_INSTANCE_IDENTIFIER carrying "abc".
		String instanceIdString = getInstanceIdentifier(provisionalConfigurationXpathContext);
		try {
			UUID.fromString(instanceIdString);
			return true;
		}
		catch (IllegalArgumentException e) {
			throw new ConfigurationException(ConfigurationException.Reason.INVALID_INSTANCE_IDENTIFIER, instanceIdString);
		}
	}
	
	
	/**
	 * 
	 * Ensure the instance identifier is initialised to a <i>random</i> UUID
	 * 
	 * @param provisionalConfigurationXpathContext
	 * @return
	 */
	private String getInstanceIdentifier(JXPathContext provisionalConfigurationXpathContext) {
		// Only an empty instanceId attribute triggers generation. The new random UUID is written
		// into the DOM and saved to the file right away, before the rest of validation runs, so
		// the file changes even if a later check fails.
		String instanceIdString = _getInstanceIdentifier(provisionalConfigurationXpathContext);
		if (0 == instanceIdString.length()) {
			UUID generatedInstaceIdentifier = UUID.randomUUID();
			_setInstanceIdentifier(provisionalConfigurationXpathContext, generatedInstaceIdentifier.toString());
			// now update the data in the configuration
			try {
				/*
				 * Create the command to persist the document
				 */
				class PersistConfigurationCommand implements ReadWriteLockManager.WriteLockOperation<Boolean>{
					@Override
					public Boolean doOperation() {
						persistDomToXml((Document)provisionalConfigurationXpathContext.getContextBean());
						return true;
					 }
				}
		 
				// Get and use the read write lock manager 
				getReadWriteLockManager().doOperationUnderWriteLock(new PersistConfigurationCommand());
			} catch (ConfigurationException e) {
				throw e;
			} catch (Throwable e) {
				throw new ConfigurationException(e);
			}
			
			// Returns the generated string so the caller validates the same value that was
			// persisted.
			return generatedInstaceIdentifier.toString();
		}
		else {
			return instanceIdString;
		}
	}
	
	
	/**
	 * Get the configuration instanceId as a String.
	 * 
	 * Caution: this may be null coming out the configuration is invalid (e.g., missing)
	 * 
	 * @param xpathContext
	 * @return	UUID as a String
	 */
	private String _getInstanceIdentifier(JXPathContext xpathContext) {
		// Reads the attribute through JXPath and casts it to String.
		return (String)xpathContext.getValue("f:configuration/@instanceId");
	}
	
	
	/**
	 * Set the configuration instanceId.
	 * 
	 * @param xpathContext
	 * @param value
	 */
	private void _setInstanceIdentifier(JXPathContext xpathContext, String value) {
		// Changes only the in-memory DOM; the caller must persist it.
		xpathContext.setValue("f:configuration/@instanceId", value);
	}
	
	
	/**
	 * Get the configuration instanceId as an InstanceIdentifier object.
	 * 
	 * Caution: this interface relies on the assumption that the instanceId
	 * present on the running configuration is a valid UUID
	 * 
	 * @return InstanceIdentifier
	 */	
	public InstanceIdentifier getInstanceIdentifier() {
		// Reads the live context, so it needs a completed load; before that the context field is
		// null.
		return new InstanceIdentifier(_getInstanceIdentifier(this.configurationXpathContext));
	}
	
	
	/**
	 * Needs both built-in brokers to have a non-empty url in the XML. For every enabled,
	 * non-placeholder mapping whose endpoint is a broker, that broker must appear among the
	 * configured broker names and must have its own url entry.
	 */
	private boolean validateConfiguration(JXPathContext provisionalConfigurationXpathContext) {
		
		// get details of each of the repositories from the configuration
		validateBrokerConfiguration(provisionalConfigurationXpathContext, BrokerName.GENERALSERVICES);
		validateBrokerConfiguration(provisionalConfigurationXpathContext, BrokerName.DCSERVICES);
		List<String> allBrokerNames = _getAllBrokerNames(provisionalConfigurationXpathContext);
		
		//Get all the URNs and the associated endpoint and endpoint details
		boolean logInvalidRepositoryUrns = true;
		// Logging is on here, so a placeholder URN in the file is reported once, at load time.
		List<Urn> visibleRepositoryUrns = getLocallyConfiguredRepositoryUrns(provisionalConfigurationXpathContext, logInvalidRepositoryUrns);
		for (Urn visibleRepositoryUrn : visibleRepositoryUrns) {
			Map<String, String> repositoryUrnDetails = _getRepositoryUrnDetails(provisionalConfigurationXpathContext, visibleRepositoryUrn);
			// The endpoint name comes from the mapping's details; a registered repository with the
			// same URN would supply it instead.
			Map<String, String> endpointDetails = _getEndpointDetails(provisionalConfigurationXpathContext, repositoryUrnDetails.get("endpoint"));
			// Only broker endpoints are cross-checked; mappings to other endpoint types pass
			// unchanged.
			if("broker".equals(endpointDetails.get("endpointType"))) {
				//Check that the broker specified in the Endpoint is in the list of configured brokers
				if(allBrokerNames.contains(repositoryUrnDetails.get("endpoint"))) {
					//Validate the broker configuration exists for this endpoint
					validateBrokerConfiguration(provisionalConfigurationXpathContext, new BrokerName(repositoryUrnDetails.get("endpoint")));
				}
				//The endpoint is not configured for this repositoryUrn and thus should fail. 
				else {
					// Reports the endpoint name and the mapping's url entry;
					// _getRepositoryUrnDetails puts no url key in its map, so the second value is
					// null.
					throw new ConfigurationException(ConfigurationException.Reason.BROKER_CONFIGURATION_VALIDATION_ERROR, 
							repositoryUrnDetails.get("endpoint"),
							repositoryUrnDetails.get("url"));
				}
			}
		}
		
		// Reached only when every check passed; every failure above throws.
		return true;
	}

	/**
	 * Looks up the url attribute of the broker element whose name equals the BrokerName's string
	 * form. A null url gives a validation error with null, an empty one gives the same error with
	 * "", and a JXPathException from the lookup becomes BROKER_CONFIGURATION_NOT_PRESENT.
	 */
	private boolean validateBrokerConfiguration(
			JXPathContext provisionalConfigurationXpathContext, BrokerName brokerNameInFestivalXml) {
		try{
			String brokerConfigPath = ("f:configuration/f:lsc/f:endpoints/f:broker[@name='"
					+ brokerNameInFestivalXml + "']/@url");
			String brokerUrl = (String)provisionalConfigurationXpathContext.getValue(brokerConfigPath);
			if(null == brokerUrl) {
				throw new ConfigurationException(ConfigurationException.Reason.BROKER_CONFIGURATION_VALIDATION_ERROR, brokerNameInFestivalXml, null);
			}				
			if("".equals(brokerUrl)) {
				throw new ConfigurationException(ConfigurationException.Reason.BROKER_CONFIGURATION_VALIDATION_ERROR, brokerNameInFestivalXml, "");
			}
			return true;
		}
		catch(JXPathException e) {
			throw new ConfigurationException(ConfigurationException.Reason.BROKER_CONFIGURATION_NOT_PRESENT, brokerNameInFestivalXml);
		}
	}
	
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	///
	///		Configuration Reset
	///
	/////////////////////////////////////////////////////////////////////////////////////////////
	
	@ManagedOperation
	public synchronized void resetConfigurationToDefault() {
		// JMX calls can arrive on threads without a log context, so one is set up before any
		// logging.
		setLoggingContextIfRequired();
		try {
			/*
			 * Create the command to reset the configuration
			 */
			class ResetConfigurationCommand implements ReadWriteLockManager.WriteLockOperation<Boolean>{
				public Boolean doOperation() {
					// Calls the descriptor's reset on every overridable property; non-overridable
					// ones and constants that are not ConfigurationProperty are left as they are.
					new PropertyEvaluation<ConfigurationProperty<? extends ConfigurationPropertyDescriptor<?>>>() {
						public void evaluate(
								Object value,
								List<ConfigurationProperty<? extends ConfigurationPropertyDescriptor<?>>> buffer) {
							if (value instanceof ConfigurationProperty) {
								ConfigurationProperty<? extends  ConfigurationPropertyDescriptor<?>> configurationProperty = (ConfigurationProperty<? extends  ConfigurationPropertyDescriptor<?>>)value;
								if (configurationProperty.getDescriptor().isOverridable()) {
									configurationProperty.getDescriptor().reset();
								}
							}
						}
					}.foreachProperty(null);
					
					//finally save configuration and leave
					saveConfiguration();
					// saveConfiguration is called above while this write-lock command is still
					// running, so the reset values are written to the file in the same operation.
					LogSystem.info(ConfigurationImpl.class,"Configuration subsystem successfully reset.");
					return true;
				}
			}
			// Get and use the read write lock manager 
			getReadWriteLockManager().doOperationUnderWriteLock(new ResetConfigurationCommand());
		} catch (ConfigurationException e) {
			// The stack trace is printed before rethrowing, unlike the other managed operations.
			e.printStackTrace();
			throw e;
		} catch (Throwable e) {
			e.printStackTrace();
			throw new ConfigurationException(e);
		}
		
	}
	
	
	@ManagedOperation
	public synchronized void saveConfiguration() {
		setLoggingContextIfRequired();
		try {
			/*
			 * Create the command to save the configuration
			 */
			class SaveConfigurationCommand implements ReadWriteLockManager.WriteLockOperation<Boolean>{
				public Boolean doOperation() {
					Document configurationDom = writeChangesToConfigurationDom();
					persistDomToXml(configurationDom);
					LogSystem.info(ConfigurationImpl.class,"Configuration subsystem successfully saved.");
					return true;
				} 
			}
	 
			// Get and use the read write lock manager 
			getReadWriteLockManager().doOperationUnderWriteLock(new SaveConfigurationCommand());
		}
		catch (ConfigurationException e) {
			throw e;
		}
		catch (Throwable e) {
			throw new ConfigurationException(e);
		}
	}
	
	/**
	 * Synchronized on this object like the other writers, so two writes to the file do not
	 * interleave.
	 */
	private synchronized void persistDomToXml(Document document) {
		XmlUtils.writeDomToFileLocation(document, FESTIVAL_CONFIGURATION_FILE_LOCATION);
	}
	
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	///
	///		CONFIGURATION MANAGEMENT
	///
	/////////////////////////////////////////////////////////////////////////////////////////////

	@ManagedOperation
	public void setStringProperty(String propertyKey, String provisionalValue) {
		// The key is resolved in stringValueMap before any lock is taken; an unknown key throws
		// UNKNOWN_PROPERTY_KEY, and no event is published for it.
		setLoggingContextIfRequired();
		final StringProperty stringProperty = stringValueMap.get(propertyKey);
		if (null != stringProperty) {
			try {
				/*
				 * Create the command to modify the string property
				 */
				class SaveStringPropertyCommand implements ReadWriteLockManager.WriteLockOperation<Boolean>{
					public Boolean doOperation() {
						_setStringProperty(stringProperty, provisionalValue);
						return true;
					} 
				}
		 
				// Get and use the read write lock manager 
				getReadWriteLockManager().doOperationUnderWriteLock(new SaveStringPropertyCommand());
			}
			catch (ConfigurationException e) {
				throw e;
			}
			catch (Throwable e) {
				throw new ConfigurationException(e);
			}
		}
		else {
			throw new ConfigurationException(ConfigurationException.Reason.UNKNOWN_PROPERTY_KEY, propertyKey);
		}
		// Published only after a successful change, since every failure above throws first.
		applicationContext.publishEvent(new ConfigurationEvent(""));
	}

	/**
	 * The value is set as provisional and validated before it becomes the override; if validate
	 * throws, setOverrideValue is skipped and the previous override stays. Locking the property
	 * constant keeps these three steps from interleaving with another writer of the same property.
	 */
	private void _setStringProperty(StringProperty stringProperty, String provisionalValue) {
		// first validate new property value, then overwrite default
		synchronized (stringProperty) {
			stringProperty.getDescriptor().setProvisionalValue(provisionalValue);
			stringProperty.validate();
			stringProperty.getDescriptor().setOverrideValue(provisionalValue);
		}
	}
	
	@ManagedOperation
	public void setIntegerProperty(String propertyKey, String provisionalValue) {
		setLoggingContextIfRequired();
		final IntegerProperty integerProperty = integerValueMap.get(propertyKey);
		if (null != integerProperty) {
			try {
				/*
				 * Create the command to modify the integer property
				 */
				class SaveIntegerPropertyCommand implements ReadWriteLockManager.WriteLockOperation<Boolean>{
					public Boolean doOperation() {
						// Parsing happens inside the command; for example "12a" or "2147483648"
						// throws NumberFormatException, which the Throwable catch wraps in a
						// ConfigurationException.
						_setIntegerProperty(integerProperty, Integer.parseInt(provisionalValue));
						return true;
					} 
				}
		 
				// Get and use the read write lock manager 
				getReadWriteLockManager().doOperationUnderWriteLock(new SaveIntegerPropertyCommand());
			}
			catch (ConfigurationException e) {
				throw e;
			}
			catch (Throwable e) {
				throw new ConfigurationException(e);
			}

		}
		else {
			throw new ConfigurationException(ConfigurationException.Reason.UNKNOWN_PROPERTY_KEY, propertyKey);
		}
		applicationContext.publishEvent(new ConfigurationEvent(""));
	}
	
	private void _setIntegerProperty(IntegerProperty integerProperty, int provisionalValue) {
		// first validate new property value, then overwrite default
		synchronized (integerProperty) {
			integerProperty.getDescriptor().setProvisionalValue(provisionalValue);
			integerProperty.validate();
			integerProperty.getDescriptor().setOverrideValue(provisionalValue);
		}
	}

	@ManagedOperation
	public void setLongProperty(String propertyKey, String provisionalValue) {
		setLoggingContextIfRequired();
		final LongProperty longProperty = longValueMap.get(propertyKey);
		if (null != longProperty) {
			try {
				/*
				 * Create the command to modify the long property
				 */
				class LongPropertySaveCommand implements ReadWriteLockManager.WriteLockOperation<Boolean>{
					public Boolean doOperation() {
						// Same as the integer case, with Long.parseLong bounds.
						_setLongProperty(longProperty, Long.parseLong(provisionalValue));
						return true;
					} 
				}
		 
				// Get and use the read write lock manager 
				getReadWriteLockManager().doOperationUnderWriteLock(new LongPropertySaveCommand());
			}
			catch (ConfigurationException e) {
				throw e;
			}
			catch (Throwable e) {
				throw new ConfigurationException(e);
			}

		}
		else {
			throw new ConfigurationException(ConfigurationException.Reason.UNKNOWN_PROPERTY_KEY, propertyKey);
		}
		applicationContext.publishEvent(new ConfigurationEvent(""));
	}
	
	private void _setLongProperty(LongProperty longProperty, long provisionalValue) {
		// first validate new property value, then overwrite default
		synchronized (longProperty) {
			longProperty.getDescriptor().setProvisionalValue(provisionalValue);
			longProperty.validate();
			longProperty.getDescriptor().setOverrideValue(provisionalValue);
		}
	}
	
	
	@ManagedOperation
	public void setBooleanProperty(String propertyKey, String provisionalValue) {
		setLoggingContextIfRequired();
		// Only the exact lowercase strings pass, so "True" is rejected. This check runs before the
		// key lookup, and its IllegalArgumentException is not wrapped.
		if (!"true".equals(provisionalValue) && !"false".equals(provisionalValue)) {
			throw new IllegalArgumentException("Values for boolean properties can only be 'true' or 'false'.");
		}
		final BooleanProperty booleanProperty = booleanValueMap.get(propertyKey);
		if (null != booleanProperty) {
			try {
				/*
				 * Create the command to modify the boolean property
				 */
				class SaveBooleanPropertyCommand implements ReadWriteLockManager.WriteLockOperation<Boolean>{
					public Boolean doOperation() {
						// Boolean.parseBoolean receives only "true" or "false" here, because of
						// the check above.
						_setBooleanProperty(booleanProperty, Boolean.parseBoolean(provisionalValue));
						return true;
					} 
				}
		 
				// Get and use the read write lock manager 
				getReadWriteLockManager().doOperationUnderWriteLock(new SaveBooleanPropertyCommand());
			}
			catch (ConfigurationException e) {
				throw e;
			}
			catch (Throwable e) {
				throw new ConfigurationException(e);
			}

		}
		else {
			throw new ConfigurationException(ConfigurationException.Reason.UNKNOWN_PROPERTY_KEY, propertyKey);
		}
		applicationContext.publishEvent(new ConfigurationEvent(""));
	}
	
	private void _setBooleanProperty(BooleanProperty booleanProperty, boolean provisionalValue) {
		// first validate new property value, then overwrite default
		synchronized (booleanProperty) {
			booleanProperty.getDescriptor().setProvisionalValue(provisionalValue);
			booleanProperty.validate();
			booleanProperty.getDescriptor().setOverrideValue(provisionalValue);
		}
	}
	
	@Override
	public void storeDatabaseConfigurationProperties(Map<String, String> databaseConfigurationProperties) {
		// A null map is rejected. Otherwise the map is kept as given, not copied, so later changes
		// by the caller show up at the next load. Nothing is applied until
		// loadDatabaseConfigurationProperties runs.
		if(databaseConfigurationProperties == null) {
			throw new InternalException(InternalException.Reason.CONFIGURATION_ERROR, "The configuration property set is invalid.");
		}
		
		this.databaseConfigurationProperties = databaseConfigurationProperties;
		LogSystem.debug(this.getClass(), "Storing Doors database configuration property values to <{0}>",databaseConfigurationProperties.toString());
	}
	
	/**
	 * Applies the stored database configuration property values to the matching
	 * overridable properties.
	 */
	public void loadDatabaseConfigurationProperties() {
		// For every overridable property whose descriptor name is a key in the stored map, parses
		// the stored string by the property's type and applies it through the validating setters.
		// These calls do not go through the write-lock manager. The first failure stops the walk,
		// values applied before it stay, and the failure is logged and wrapped.
		setLoggingContextIfRequired();
		if(databaseConfigurationProperties == null) {
			LogSystem.debug(this.getClass(), "Skipping loading database configuration properties because the property store is null.");
			return;
		}
		
		try {
			LogSystem.info(this.getClass(), "Loading database configuration properties <{0}>", databaseConfigurationProperties.toString());
			new PropertyEvaluation<ConfigurationProperty<? extends ConfigurationPropertyDescriptor<?>>>() {
				public void evaluate(Object value, List<ConfigurationProperty<? extends ConfigurationPropertyDescriptor<?>>> buffer) {
					if (value instanceof ConfigurationProperty) {
						ConfigurationProperty<? extends  ConfigurationPropertyDescriptor<?>> configurationProperty = (ConfigurationProperty<? extends  ConfigurationPropertyDescriptor<?>>)value;
						if (configurationProperty.getDescriptor().isOverridable()) {
							String propertyKey = configurationProperty.getDescriptor().getName();
							if(databaseConfigurationProperties.containsKey(propertyKey)) {
								// load the value
								String provisionalValue = databaseConfigurationProperties.get(propertyKey);
								if(LogSystem.isTraceEnabled(ConfigurationImpl.class)) {
									LogSystem.trace(ConfigurationImpl.class, 
											"Attempting to load database property <{0}> with value <{1}> of type <{2}>.",
											propertyKey,
											provisionalValue,
											configurationProperty.getClass().getSimpleName());
								}
								
								// The property is looked up again by key in its typed map; a key
								// missing from that map throws UNKNOWN_PROPERTY_KEY.
								if(configurationProperty instanceof StringProperty) {
									final StringProperty stringProperty = stringValueMap.get(propertyKey);
									if (null != stringProperty) {
										_setStringProperty(stringProperty, provisionalValue);
									}
									else {
										throw new ConfigurationException(ConfigurationException.Reason.UNKNOWN_PROPERTY_KEY, propertyKey);
									}
								}
								else if(configurationProperty instanceof IntegerProperty) {
									final IntegerProperty integerProperty = integerValueMap.get(propertyKey);
									if (null != integerProperty) {
										_setIntegerProperty(integerProperty, Integer.parseInt(provisionalValue));
									}
									else {
										throw new ConfigurationException(ConfigurationException.Reason.UNKNOWN_PROPERTY_KEY, propertyKey);
									}
								}
								else if(configurationProperty instanceof LongProperty) {
									final LongProperty longProperty = longValueMap.get(propertyKey);
									if (null != longProperty) {
										_setLongProperty(longProperty, Long.parseLong(provisionalValue));
									}
									else {
										throw new ConfigurationException(ConfigurationException.Reason.UNKNOWN_PROPERTY_KEY, propertyKey);
									}
								}
								else if(configurationProperty instanceof BooleanProperty) {
									// The case is ignored here, so "TRUE" is accepted, while
									// setBooleanProperty accepts only exact lowercase; a null
									// value is rejected explicitly.
									if (provisionalValue == null || (!"true".equals(provisionalValue.toLowerCase()) && !"false".equals(provisionalValue.toLowerCase())))  {
										throw new IllegalArgumentException("Unable to load <" + propertyKey + 
												">. Values for boolean properties can only be 'true' or 'false'.");
									}
									final BooleanProperty booleanProperty = booleanValueMap.get(propertyKey);
									if (null != booleanProperty) {
										_setBooleanProperty(booleanProperty, Boolean.parseBoolean(provisionalValue));
									}
									else {
										throw new ConfigurationException(ConfigurationException.Reason.UNKNOWN_PROPERTY_KEY, propertyKey);
									}
								}
							}
						}
					}
				}
			}.foreachProperty(null);
		}
		catch(Throwable t) {
			LogSystem.error(this.getClass(), "Failed to load database configuration properties because <{0}>",t.getMessage());
			throw new ConfigurationException(t);
		}
	}
	
	/**
	 * Returns the descriptor's current value as it is; how defaults and overrides combine into it
	 * lives in the descriptor.
	 */
	public String getStringProperty(StringProperty stringProperty) {
		return stringProperty.getDescriptor().getPropertyValue();
	}
	
	public boolean getBooleanProperty(BooleanProperty booleanProperty) {
		// The return unboxes the descriptor value. A null value throws NullPointerException.
		return booleanProperty.getDescriptor().getPropertyValue();
	}
	
	/**
	 * Unboxes the descriptor value like the boolean getter, so a null value throws
	 * NullPointerException; getLongProperty behaves the same way.
	 */
	public int getIntegerProperty(IntegerProperty integerProperty) {
		return integerProperty.getDescriptor().getPropertyValue();
	}
	
	public long getLongProperty(LongProperty longProperty) {
		return longProperty.getDescriptor().getPropertyValue();
	}


	/**
	 * Visits every constant of every public member class of ConfigurationDefinition that is
	 * annotated with ConfigurationPropertyDefinitionContainer. Each annotated class must be an
	 * enum, since getEnumConstants returns null for other classes. The buffer is passed to
	 * evaluate untouched and may be null.
	 */
	private static abstract class PropertyEvaluation<E> {
		public abstract void evaluate(Object value, List<E> buffer);
		
		@SuppressWarnings("unchecked")
		public void foreachProperty(List<E> buffer) {
			// Class.getClasses also includes public member classes inherited from superclasses.
			Class<?>[] classes = ConfigurationDefinition.class.getClasses();
			for (Class<?> clazz : classes) {
				if (null != clazz.getAnnotation(ConfigurationPropertyDefinitionContainer.class)) {
					Object[] values = clazz.getEnumConstants();
					for (Object value : values) {						
						evaluate(value, buffer);
					}
				}
			}
		}
	}
	
	/**
	 * Builds a new list on each call, in reflection order of the classes and declaration order of
	 * the constants within each enum.
	 */
	@Override
	public List<ConfigurationProperty<? extends ConfigurationPropertyDescriptor<?>>> viewOverridableProperties() {
		final List<ConfigurationProperty<? extends ConfigurationPropertyDescriptor<?>>> overridableProperties 
			= new ArrayList<ConfigurationProperty<? extends ConfigurationPropertyDescriptor<?>>>();
		new PropertyEvaluation<ConfigurationProperty<? extends ConfigurationPropertyDescriptor<?>>>() {
			public void evaluate(Object value, List<ConfigurationProperty<? extends ConfigurationPropertyDescriptor<?>>> buffer) {
				if (value instanceof ConfigurationProperty) {
					ConfigurationProperty<? extends  ConfigurationPropertyDescriptor<?>> configurationProperty = (ConfigurationProperty<? extends  ConfigurationPropertyDescriptor<?>>)value; 
					if (configurationProperty.getDescriptor().isOverridable()) {
						buffer.add(configurationProperty);
					}
				}
			}
		}.foreachProperty(overridableProperties);		
		return overridableProperties;
	}
	
	
	/**
	 * Same walk as viewOverridableProperties without the overridable filter; the local list holds
	 * all properties despite its name.
	 */
	@Override
	public List<ConfigurationProperty<? extends ConfigurationPropertyDescriptor<?>>> viewAllProperties() {
		final List<ConfigurationProperty<? extends ConfigurationPropertyDescriptor<?>>> overridableProperties 
			= new ArrayList<ConfigurationProperty<? extends ConfigurationPropertyDescriptor<?>>>();
		new PropertyEvaluation<ConfigurationProperty<? extends ConfigurationPropertyDescriptor<?>>>() {
			public void evaluate(Object value, List<ConfigurationProperty<? extends ConfigurationPropertyDescriptor<?>>> buffer) {
				if (value instanceof ConfigurationProperty) {
					ConfigurationProperty<? extends  ConfigurationPropertyDescriptor<?>> configurationProperty = (ConfigurationProperty<? extends  ConfigurationPropertyDescriptor<?>>)value;
					buffer.add(configurationProperty);
				}
			}
		}.foreachProperty(overridableProperties);
		return overridableProperties;
	}
	
	/**
	 * Set all the configuration properties immediately to their default values.
	 */
	private synchronized void resetConfiguration() {
		new PropertyEvaluation<String>() {
			public void evaluate(Object value, List<String> buffer) {
				ConfigurationProperty<?> configurationProperty = (ConfigurationProperty<?>)value;
				final ConfigurationPropertyDescriptor<?> property = (ConfigurationPropertyDescriptor<?>)configurationProperty.getDescriptor();
				if (property.isOverridable()) {
					try {
						if (value instanceof StringProperty) {
							_setStringProperty((StringProperty)value, (String)property.getDefaultValue());
						}
						else if (value instanceof IntegerProperty) {
							_setIntegerProperty((IntegerProperty)value, (Integer)property.getDefaultValue());
						}
						else if (value instanceof LongProperty) {
							_setLongProperty((LongProperty)value, (Long)property.getDefaultValue());
						}
						else if (value instanceof BooleanProperty) {
							_setBooleanProperty((BooleanProperty)value, (Boolean)property.getDefaultValue());
						}
					}
					catch (ConfigurationException c) {
						throw c;
					}
					catch(Exception e) {
						throw new ConfigurationException(ConfigurationException.Reason.UNEXPECTED_EXCEPTION, e);
					}
				}
			}
		}.foreachProperty(null);
	}

	/**
	 * Set all the configuration properties according to their values in the xml
	 * configuration.
	 * 
	 * Note that no assumption is made that every property definition will be in the xml
	 * (i.e., fails to JXPath gracefully).
	 */
	private synchronized void doConfiguration(final JXPathContext xpathContext) {
		new PropertyEvaluation<String>() {
			public void evaluate(Object value, List<String> buffer) {
				ConfigurationProperty<?> configurationProperty = (ConfigurationProperty<?>)value;
				final ConfigurationPropertyDescriptor<?> property = (ConfigurationPropertyDescriptor<?>)configurationProperty.getDescriptor();
				if (property.isOverridable()) {
					try {
						// A JXPathException from this lookup skips only this property, through the
						// outer catch; errors from the setters are sorted by the inner catches.
						String overrideValue = getValueFromConfigurationFile(xpathContext, property.getName());
						/*
						 * Cover every possible error condition in configuring the property
						 */				
						try {
							if (value instanceof StringProperty) {
								_setStringProperty((StringProperty)value, overrideValue);
							}
							else if (value instanceof IntegerProperty) {
								_setIntegerProperty((IntegerProperty)value, Integer.parseInt(overrideValue));
							}
							else if (value instanceof LongProperty) {
								_setLongProperty((LongProperty)value, Long.parseLong(overrideValue));
							}
							else if (value instanceof BooleanProperty) {
								// The file value must be exactly "true" or "false";
								// Boolean.valueOf would otherwise turn any other text into false
								// without an error.
								if (!"true".equals(overrideValue) && !"false".equals(overrideValue)) {
									throw new ConfigurationException(ConfigurationException.Reason.CONFIGURATION_TYPE_ERROR, 
											overrideValue,
											property.getClass(),
											property.getName());
								}
								_setBooleanProperty((BooleanProperty)value, Boolean.valueOf(overrideValue));
							}

						}
						catch(NumberFormatException e) {
							throw new ConfigurationException(ConfigurationException.Reason.CONFIGURATION_TYPE_ERROR, e,
									overrideValue,
									property.getClass(),
									property.getName());
						}
						catch(ClassCastException e) {
							throw new ConfigurationException(ConfigurationException.Reason.CONFIGURATION_TYPE_ERROR, e,
									overrideValue,
									property.getClass(),
									property.getName());
						}
						catch (ConfigurationException c) {
							throw c;
						}
						catch(Exception e) {
							throw new ConfigurationException(ConfigurationException.Reason.UNEXPECTED_EXCEPTION, e);
						}
					}
					catch(JXPathException e) {
						// not present which is EXPECTED
					}
				}
			}
		}.foreachProperty(null);
		
	}
	
	/**
	 * The property name is placed inside a quoted predicate, so it must match the name attribute
	 * exactly.
	 */
	private String getValueFromConfigurationFile(JXPathContext jXpathContext, String propertyKey) {
		final String valuePath = "f:configuration/f:lsc/f:properties/f:property[@name='" + propertyKey + "']/@value";
		/// convenience, but also centralisation.  
		final String value = (String)jXpathContext.getValue(valuePath);
		return value;
	}
	
	/**
	 * Copies current overrides into the live DOM, so that in-memory document changes, but nothing
	 * is written to the file.
	 */
	@ManagedOperation
	public synchronized String viewConfigurationAsXml() throws UnsupportedEncodingException {
		
		setLoggingContextIfRequired();
		
		Document configurationDom = writeChangesToConfigurationDom();	
		
		return XmlUtils.getDomAsString(configurationDom);
	}
		
	/**
	 * Works on the document behind the live context, which must already be loaded.
	 */
	private Document writeChangesToConfigurationDom() {
		Document configurationDom = (Document)configurationXpathContext.getContextBean();

		return writeChangesToConfigurationDom(configurationDom);		
	}
	
		
	/**
	 * Decides for each overridable property whether it is overridden. Strings are compared with
	 * equals when both values are non-null; other types are compared by reference of the boxed
	 * values. An overridden value is written only when it is non-null and there is no
	 * non-persistent value. A property that is neither overridden nor non-persistent has its
	 * property element removed. The document is changed in place and returned.
	 */
	private Document writeChangesToConfigurationDom(final Document configurationDom) {
		new PropertyEvaluation<String>() {
			@SuppressWarnings("unused")
			public void evaluate(Object value, List<String> buffer) {
				ConfigurationProperty<?> configurationProperty = (ConfigurationProperty<?>)value;
				final ConfigurationPropertyDescriptor<?> property = (ConfigurationPropertyDescriptor<?>)configurationProperty.getDescriptor();
				if (property.isOverridable()) {
					try {
						boolean overiddenProperty = false;
						
						if (value instanceof StringProperty){
							if (property.getPropertyValue() != null && property.getDefaultValue() != null && !property.getPropertyValue().equals(property.getDefaultValue())){
								overiddenProperty = true;
							}
						} else if (property.getPropertyValue() != property.getDefaultValue()) {
							overiddenProperty = true;
						} 
						
						if (overiddenProperty || null != property.getNonPersistentValue()) {
							if (null != property.getPropertyValue() && null == property.getNonPersistentValue()) {
								final String finalValue = property.getPropertyValue().toString();
								// The buffer collects the written values, but the list is created
								// in the foreachProperty call and never read afterwards.
								buffer.add(finalValue);
								try {
									final String propertyPath = "f:configuration/f:lsc/f:properties/f:property[@name='" + property.getName() + "']/@value";
									// Writes through the configurationXpathContext field, not the
									// document parameter; they are the same document only when
									// called from the no-argument overload.
									configurationXpathContext.setValue(propertyPath, finalValue);
									LogSystem.info(getClass(), "Persisted configuration property: {0}", property.getName());
								}
								catch (JXPathException e) {
									// A failed setValue is taken to mean the property element is
									// missing; a new one is appended under the properties element,
									// which must exist.
									final String propertiesPath = "f:configuration/f:lsc/f:properties";
									DOMNodePointer domPointer = (DOMNodePointer)configurationXpathContext.getPointer(propertiesPath);
									Node parentNode = (Node)domPointer.getImmediateNode();
									
									// Created in the configuration namespace with the f prefix so
									// later property lookups by f:property match it.
									Element el = configurationDom.createElementNS("http://www.torlavex.com/festival/1.0", "f:property");
							        el.setAttribute("name", property.getName());
							        el.setAttribute("value", finalValue);
									parentNode.appendChild(el);
									LogSystem.info(getClass(), "Persisted configuration property: {0}", property.getName());									
								}
							}
						} 
						else {
							final String propertyPath = "f:configuration/f:lsc/f:properties/f:property[@name='" + property.getName() + "']/@value";
							try {
								// A lookup that finds no element raises JXPathException, which the
								// catch below ignores, so removing an absent property does
								// nothing.
								Pointer pointer = configurationXpathContext.getPointer(propertyPath);
								if (null != pointer) {
									configurationXpathContext.removePath("f:configuration/f:lsc/f:properties/f:property[@name='" + property.getName() + "']");
									LogSystem.info(getClass(), "Removed persistent configuration property: {0}", property.getName());
								}
							}
							catch (JXPathException e) {
								// fine - just means the property hadn't been set
							}

						}
					}
					catch (ConfigurationException c) {
						throw c;
					}
					catch(Exception e) {
						throw new ConfigurationException(ConfigurationException.Reason.UNEXPECTED_EXCEPTION,e);
					}
				}
			}


		}.foreachProperty(new ArrayList<String>());
		
		return configurationDom;
	}

	
	/////////////////////////////////////////////////////////////////////////////////////////////
	
	@ManagedOperation( description="Reload the festival configuration." )
	public synchronized void reloadFestivalConfiguration() {
		initialiseConfiguration();
		loadDatabaseConfigurationProperties();
		LogSystem.info(ConfigurationImpl.class,"Festival configuration reloaded.");
	}
	
	@ManagedOperation( description="Reload the XML configuration." )
	public synchronized void reloadConfiguration() {
		setLoggingContextIfRequired();
		initialiseConfiguration();
		loadDatabaseConfigurationProperties();
		LogSystem.info(ConfigurationImpl.class,"Configuration reloaded.");
		applicationContext.publishEvent(new PreConfigurationEvent("Configuration reloaded"));
	}
	
	@ManagedOperation( description="View System properties." )
	public synchronized String viewSystemProperties() {
		setLoggingContextIfRequired();
		StringBuffer stringBuffer = new StringBuffer();
		Formatter formatter = new Formatter(stringBuffer);
		List<ConfigurationProperty<? extends ConfigurationPropertyDescriptor<?>>> allProperties = viewAllProperties();
		for (ConfigurationProperty<? extends ConfigurationPropertyDescriptor<?>> property : allProperties) {
			formatter.format("name: %s %n", ((Enum<?>)property).name());
			formatter.format("key: %s %n", property.getDescriptor().getName());
			formatter.format("type: %s %n", property.getClass().getSimpleName());
			formatter.format("description: %s %n", property.getDescriptor().getDescription());
			formatter.format("defaultValue: %s %n", property.getDescriptor().getDefaultValue());
			formatter.format("overriddenValue: %s %n", (null == property.getDescriptor().getOverrideValue()) ? "(not set)" : property.getDescriptor().getOverrideValue());
			ConfigurationPropertyDescriptor<?> configurationPropertyDescriptor = property.getDescriptor();
			if (configurationPropertyDescriptor instanceof NumberConfigurationPropertyDescriptor) {
				NumberConfigurationPropertyDescriptor<?> numberConfigurationPropertyDescriptor = (NumberConfigurationPropertyDescriptor<?>)configurationPropertyDescriptor;
				formatter.format("min: %s %n", numberConfigurationPropertyDescriptor.getMinValue());
				formatter.format("max: %s %n", numberConfigurationPropertyDescriptor.getMaxValue());
			}
			formatter.format("%n");
		}
		
		formatter.close();
		return stringBuffer.toString();
	}

	
	/////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public Map<String, String> getEndpointDetails(BrokerName brokerName) {
		// Converts the BrokerName through name() and looks it up like any other endpoint name.
		Map<String, String> endpointDetails = _getEndpointDetails(configurationXpathContext, brokerName.name());
		return endpointDetails;
	}
	
	@ManagedOperation(description="Display the broker configuration.")
	public Map<String, String> getEndpointDetails(String endpointName) {
		setLoggingContextIfRequired();
		return _getEndpointDetails(configurationXpathContext, endpointName);
	}
	
	/**
	 * Resolution order: if any repository is registered and the name is one of the two built-in
	 * broker names, the first registered repository's broker is returned; next, a registered
	 * repository whose broker has that name; last, any node under endpoints whose name attribute
	 * matches. An XML endpoint needs url, username and password attributes, and its type comes
	 * from its element name.
	 */
	private Map<String, String> _getEndpointDetails(JXPathContext xpathContext, String endpointName) {
		//Special broker names use the broker of the first registered repository, if any
		if(registeredRepositories.size() > 0 && 
				(BrokerName.DCSERVICES.name().equals(endpointName) || BrokerName.GENERALSERVICES.name().equals(endpointName))) {
			BrokerInfo broker = registeredRepositories.get(0).getBroker();
			Map<String, String> endpointDetails = new HashMap<String, String>();
			endpointDetails.put("url", broker.getUrl());
			endpointDetails.put("username", broker.getUsername());
			endpointDetails.put("password", broker.getPassword());
			endpointDetails.put("endpointType", "broker");
			return endpointDetails;
		}
		//from the registered repositories
		else
		{
			for(RepositoryInfo repository: registeredRepositories) {
				BrokerInfo endpoint = repository.getBroker();
				if(endpoint.getName().name().equals(endpointName)) {
					Map<String, String> endpointDetails = new HashMap<String, String>();
					endpointDetails.put("url", endpoint.getUrl());
					endpointDetails.put("username", endpoint.getUsername());
					endpointDetails.put("password", endpoint.getPassword());
					endpointDetails.put("endpointType", "broker");
					return endpointDetails;
				}
			}
		}
		
		//load the endpoint from festival.xml configuration
		final String path = "f:configuration/f:lsc/f:endpoints/descendant-or-self::node()[@name='"+endpointName+"']";
		Pointer pointer = xpathContext.getPointer(path);
		Node node = (Node)pointer.getNode();
		// No matching endpoint node gives ENDPOINT_NOT_FOUND_VALIDATATION_ERROR carrying the name.
		if(null == node){
			throw new ConfigurationException(ConfigurationException.Reason.ENDPOINT_NOT_FOUND_VALIDATATION_ERROR,
					null,
					endpointName);
		}
		NamedNodeMap nodeMap = node.getAttributes();		
		Map<String, String> endpointDetails = new HashMap<String, String>();
		endpointDetails.put("url", nodeMap.getNamedItem("url").getNodeValue());
		endpointDetails.put("username", nodeMap.getNamedItem("username").getNodeValue());
		endpointDetails.put("password", nodeMap.getNamedItem("password").getNodeValue());
		
		// For example "f:broker" splits into "f" and "broker", so endpointType is "broker", the
		// value validateConfiguration checks for.
		String[] nodenameAtoms = node.getNodeName().split(":");
		assert nodenameAtoms[0].equals("f") : "Configuration XML schema violation";
		endpointDetails.put("endpointType", nodenameAtoms[1]);
		return endpointDetails;
	}

	@Override
	public List<Map<String, String>> getRepositoryDetailsForEndpointName(String endpointName) {
		return getRepositoryDetailsForEndpointName(configurationXpathContext, endpointName);
	}
	
	/**
	 * Registered repositories come first, always reported as enabled "true"; then come XML
	 * mappings whose endpoint attribute equals the name. Every matched mapping needs an enabled
	 * attribute, and enabled ones also need repositoryUrn and name. A repository present in both
	 * sources appears twice. JXPath runtime errors are wrapped as UNEXPECTED_EXCEPTION.
	 */
	private List<Map<String, String>> getRepositoryDetailsForEndpointName(JXPathContext configurationXpathContext, String endpointName) {		
		List<Map<String,String>> repositoriesMappedToEndpoint = new ArrayList<Map<String,String>>();

		//from the registered repositories
		for(RepositoryInfo repository: registeredRepositories) {
			if(repository.getBroker().getName().name().equals(endpointName)) {				
				Map<String, String> repositoryDetails = new HashMap<String, String>();
				repositoryDetails.put("repositoryUrn", repository.getUrn().toUrnString());
				repositoryDetails.put("enabled", "true");
				repositoryDetails.put("name", repository.getName());
				repositoriesMappedToEndpoint.add(repositoryDetails);
			}
		}

		/// from festival.xml configuration
		final String urnPath = "f:configuration/f:lsc/f:mappings/f:repository-mapping[@endpoint='" + endpointName + "']";
		try{
			Iterator<Pointer> pointers = configurationXpathContext.iteratePointers(urnPath);
			while(pointers.hasNext()) {
				Map<String, String> repositoryDetails = new HashMap<String, String>();
				Pointer pointer = pointers.next();
				Node node = (Node)pointer.getNode();
				
				NamedNodeMap nodeMap = node.getAttributes();
				String respositoryEnabled = nodeMap.getNamedItem("enabled").getNodeValue();
				if("true".equals(respositoryEnabled)){
					String repositoryUrn = nodeMap.getNamedItem("repositoryUrn").getNodeValue();
					// A placeholder URN is logged and skipped, so an endpoint whose only mapping
					// still carries it reports no repositories.
					if (repositoryUrn.equals(EXAMPLE_REPOSITORY_URN)) {
						logger.error("Unable to get the Broker Endpoint for the repository urn [" + repositoryUrn + "]");
						continue;
					}
					repositoryDetails.put("repositoryUrn", repositoryUrn);
					repositoryDetails.put("enabled", respositoryEnabled);
					repositoryDetails.put("name", nodeMap.getNamedItem("name").getNodeValue());
					repositoriesMappedToEndpoint.add(repositoryDetails);
				}
			}
		}
		catch(RuntimeException e) {
			// JXPath wraps several non checked exceptions so capture them as is.
			throw new ConfigurationException(ConfigurationException.Reason.UNEXPECTED_EXCEPTION, e);
		}
		
		return repositoriesMappedToEndpoint;
	}

	@ManagedOperation(description="Display the names of all brokers configured on this instance.")
	public List<String> getAllBrokerNames() {
		setLoggingContextIfRequired();
		return _getAllBrokerNames(configurationXpathContext);
	}
	
	/**
	 * A broker from the XML is listed only if at least one enabled, non-placeholder mapping or
	 * registered repository points at it. For example, one broker "B1" with one enabled mapping
	 * gives "B1" followed by the two built-in names. Names are not de-duplicated.
	 */
	private List<String> _getAllBrokerNames(JXPathContext xpathContext) {
		final String path = "f:configuration/f:lsc/f:endpoints/descendant-or-self::node()";
		Iterator<Pointer> pointers = xpathContext.iteratePointers(path);
		List<String> brokerNames = new ArrayList<String>();
		while (pointers.hasNext()) {
			Pointer pointer = pointers.next();
			Node node = (Node)pointer.getNode();
			NamedNodeMap nodeMap = node.getAttributes();
			if("f:broker".equals(node.getNodeName())) {
				String brokerName = nodeMap.getNamedItem("name").getNodeValue();
				//Only include broker if there is a mapping to this specific endpoint 
				List<Map<String,String>> repositories = getRepositoryDetailsForEndpointName(xpathContext, brokerName);
				if(repositories.size() > 0) {
					brokerNames.add(nodeMap.getNamedItem("name").getNodeValue());
				}
				
			}
		}
		
		//Add broker names from registered repositories
		for(RepositoryInfo repository:registeredRepositories) {
			brokerNames.add(repository.getBroker().getName().name());
		}
		
		// The built-in names are added only when some broker was found, so a file with no usable
		// mapping yields an empty list.
		if(!brokerNames.isEmpty()) {
			//Ensure these special types of brokerNames are added even though they are not in festival.xml
			brokerNames.add(BrokerName.DCSERVICES.name());
			brokerNames.add(BrokerName.GENERALSERVICES.name());
		}
		
		return brokerNames;
	}
	
	@Override
	public Map<String, String> getRepositoryUrnDetails(Urn urn) {
		return _getRepositoryUrnDetails(configurationXpathContext, urn);
	}

	/**
	 * A registered repository with an equal URN wins. Otherwise the XML mapping supplies name and
	 * endpoint, and databaseID is derived from the URN. A ConfigurationException from
	 * deriveDatabaseId is a RuntimeException too, so the catch rewraps it as UNEXPECTED_EXCEPTION.
	 */
	private Map<String, String> _getRepositoryUrnDetails(JXPathContext xpathContext, Urn urn) {
		Map<String, String> urlDetails = new HashMap<String,String>();
		//1. from registered repositories.  These have priority over festival.xml values.
		for (RepositoryInfo repository : this.registeredRepositories) {
			if (repository.getUrn().equals(urn)) {
				urlDetails.put("name", repository.getName());
				urlDetails.put("endpoint", repository.getBroker().getName().name());
				urlDetails.put("databaseID", repository.getDatabaseId());
				return urlDetails;
			}
		}
		
		/// 2. from festival.xml configuration
		try {
			Pointer pointer = getRepositoryMappingNode(xpathContext, urn);
			Node node = (Node)pointer.getNode();
			NamedNodeMap nodeMap = node.getAttributes();
			urlDetails.put("name", nodeMap.getNamedItem("name").getNodeValue());
			urlDetails.put("endpoint", nodeMap.getNamedItem("endpoint").getNodeValue());
			
			String databaseId = deriveDatabaseId(urn);
			urlDetails.put("databaseID", databaseId);
		}
		catch(RuntimeException e) {
			// JXPath wraps several non checked exceptions so capture them as is.
			throw new ConfigurationException(ConfigurationException.Reason.UNEXPECTED_EXCEPTION, e);
		}
		
		return urlDetails;
	}
	
	/**
	 * replaceAll treats its first argument as a regular expression, and this one has no special
	 * characters, so every occurrence of the prefix is replaced. The pointer from the second
	 * lookup is returned whatever it finds.
	 */
	private Pointer getRepositoryMappingNode(JXPathContext xpathContext, Urn urn) {
		/// Try the URN as given first; if no mapping matches, retry with the
		/// "urn:rational:" prefix replaced by "urn:torlavex:".
		String urnValue = urn.toUrnString();
		final String urnPath = "f:configuration/f:lsc/f:mappings/f:repository-mapping[@repositoryUrn='" + urnValue + "']";
		Pointer pointer = xpathContext.getPointer(urnPath);
		
		if (pointer.getNode() == null) {
			urnValue = urnValue.replaceAll("urn:rational:", "urn:torlavex:");
			final String urnPath1 = "f:configuration/f:lsc/f:mappings/f:repository-mapping[@repositoryUrn='" + urnValue + "']";
			pointer = xpathContext.getPointer(urnPath1);
		}
		
		return pointer;
	}

	@ManagedOperation(description="View the raw XML configuration.")
	public List<Urn> visibleRepositoryUrns() {
		setLoggingContextIfRequired();
		return _visibleRepositoryUrns(configurationXpathContext);
	}
	
	/**
	 * XML mappings come first, then registered repositories; a URN in both sources appears twice.
	 */
	private List<Urn> _visibleRepositoryUrns(JXPathContext xpathContext) {
		boolean logInvalidRepositoryUrns = false;
		//1. From festival.xml
		List<Urn> visibleUrns =  getLocallyConfiguredRepositoryUrns(xpathContext, logInvalidRepositoryUrns);
		
		//2. From registered repositories
		for (RepositoryInfo repository : registeredRepositories) {
			visibleUrns.add(repository.getUrn());
		}
		
		return visibleUrns;
	}

	/**
	 * Returns a list of repository URNs found in festival.xml.
	 * 
	 * The logInvalidUrns parameter should be false for 'normal' operation
	 * where the Urn was not found anywhere, but true when the value
	 * is specifically configure by the user in the [festival.xml] file as 
	 * this is an error
	 * 
	 * @param xpathContext
	 * @param logInvalidUrns
	 * @return
	 */
	private List<Urn> getLocallyConfiguredRepositoryUrns(JXPathContext xpathContext, boolean logInvalidUrns){
		List<Urn> configuredUrns = new ArrayList<Urn>();
		final String visibleUrnPath = "f:configuration/f:lsc/f:mappings/f:repository-mapping";
		Iterator<Pointer> homeAddresses = xpathContext.iteratePointers(visibleUrnPath);
		while(homeAddresses.hasNext()) {
			Pointer pointer = homeAddresses.next();
			Node node = (Node)pointer.getNode();
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element repMapElement = (Element)node;
			String enabled = repMapElement.getAttribute("enabled");
			if(!"true".equals(enabled))
				continue;
			String repositoryUrn = repMapElement.getAttribute("repositoryUrn");
			if(repositoryUrn.length() > 0) {

				if (repositoryUrn.equals(EXAMPLE_REPOSITORY_URN)) {
					if (logInvalidUrns) {
						StringBuilder buf = new StringBuilder();
						buf.append("\n===============================================================================\n");
						buf.append("\n");
						buf.append("The festival.xml property 'repositoryUrn' is invalid and must be changed.\n");
						buf.append("[" + repositoryUrn + "] is not a valid repositoryUrn value.\n");
						buf.append("Please see the documentation describing how to obtain the correct value.\n");
						buf.append("\n");
						buf.append("===============================================================================");
						logger.error(buf.toString());
					}
				}
				else {
					configuredUrns.add(new TorlavexUrn(repositoryUrn));			
				}
			}
		}
		return configuredUrns;
	}
	
	
	/**
	 * When PublicContextHolder has no log context for the current thread, creates one at DEBUG
	 * level with fixed runtime labels and leaves it set for later calls on that thread.
	 */
	private void setLoggingContextIfRequired() {
        LogContext logContext = PublicContextHolder.getLogContext();
        if (null == logContext) {
        	LogContext.Level requestScopedLevel = LogContext.Level.DEBUG;
        	logContext = new LogContext("ManagementRuntime", "TomcatRuntime", requestScopedLevel);
        	PublicContextHolder.setLogContext(logContext);
        }
	}

	/**
	 * Stores the context in a static field, so the latest call wins for all instances.
	 */
	public void setApplicationContext(ApplicationContext applicationContext) {
		ConfigurationImpl.applicationContext = applicationContext;
	}
	
	/**
	 * Called only after validation and configuration have succeeded on the provisional context.
	 */
	private void setConfigurationXpathContext(JXPathContext configurationXpathContext) {
		this.configurationXpathContext = configurationXpathContext;
	}

	/**
	 * The same manager guards every write-lock command in this class.
	 */
	@Override
	public ReadWriteLockManager getReadWriteLockManager() {
		return this.readWriteLockManager;
	}
	
	
	/**
	 * Returns DOORS_ERS if a registered repository has the given id, otherwise UNKNOWN.
	 */
	public RepositoryType getRepositoryType(String repositoryId) {
		// Only registered repositories are checked, so a repository configured only in the XML
		// reports UNKNOWN.
		for(RepositoryInfo repository:registeredRepositories) {
			if(repository.getRepositoryId().equals(repositoryId))
				return RepositoryType.DOORS_ERS;
		}
		return RepositoryType.UNKNOWN;
	}
	
	/**
	 * The repository id must split on "-" into exactly two parts, and the second is returned:
	 * "abc-42" gives "42". "a-b-c" gives three parts and "abc-" gives one, because split drops
	 * trailing empty strings, so both throw INVALID_REPOSITORY_CONFIGURATION.
	 */
	private String deriveDatabaseId(Urn locallyConfiguredUrn) {
		String repositoryId = locallyConfiguredUrn.getRepositoryId();
		String [] parts = repositoryId.split("-");
		if (2 != parts.length) {
			throw new ConfigurationException(ConfigurationException.Reason.INVALID_REPOSITORY_CONFIGURATION, "cannot determine databaseId for URN " + locallyConfiguredUrn);
		}
		return parts[1];
	}
	
	/**
	 * Reads compact-event elements from the live context and adds each time under its day_of_week
	 * key through addValue; events missing either attribute are skipped.
	 */
	@Override
	public KeyValueStore<String, String> getTrsCompactBaseSetSchedule() {
		KeyValueStore<String,String> compactBaseSetScheduleEvents = new KeyValueStringStore();
		
		String path = "f:configuration/f:lsc/f:trs/f:compact-base-set/f:schedule/f:compact-event"; 
		Iterator<Pointer> pointers = configurationXpathContext.iteratePointers(path);
		
		while (pointers.hasNext()) {
			Pointer pointer = pointers.next();
			Node node = (Node) pointer.getNode();
			
			if ("f:compact-event".equals(node.getNodeName())) {
				NamedNodeMap nodeMap = node.getAttributes();
				
				Node dayOfWeekNode = nodeMap.getNamedItem("day_of_week");
				Node timeNode = nodeMap.getNamedItem("time");
				
				if(dayOfWeekNode != null && timeNode != null) {
					String dayOfWeek = dayOfWeekNode.getNodeValue();				
					String time = timeNode.getNodeValue();
					
					compactBaseSetScheduleEvents.addValue(dayOfWeek, time);
				}
			}
		}
		
		
		return compactBaseSetScheduleEvents;
	}

	/**
	 * When the path cannot be evaluated, the default string is used, so the result is 20160. When
	 * the lookup yields null, null is returned. A non-numeric value such as "abc" is logged and
	 * rethrown as a ConfigurationException.
	 */
	@Override
	public Integer getTrsChangeLogEventMinAge() {
		Integer changeLogEventMinAge = null;
		
		String path = "f:configuration/f:lsc/f:trs/f:compact-base-set/f:change-log-event-min-age/@value";
		Object value = null;
		
		try {
			value = configurationXpathContext.getValue(path);
		}
		catch (JXPathException ex) {
			value = TRS_CHANGE_LOG_EVENT_MIN_AGE_DEFAULT;
		}
		
		try {
			if(value != null)
				changeLogEventMinAge = Integer.valueOf(value.toString());
		}
		catch (NumberFormatException ex) {
			LogSystem.error(ConfigurationImpl.class, "Unable to convert the trs change-log-event-min-age configuration option to a number.");
			throw new ConfigurationException(ex);
		}
				
		return changeLogEventMinAge;
	}
}
