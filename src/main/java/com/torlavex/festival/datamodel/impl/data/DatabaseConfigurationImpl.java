package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.DatabaseConfiguration;
import com.torlavex.festival.datamodel.api.GlobalTypeAccessor;
import com.torlavex.festival.datamodel.api.PredicateMapping;
import com.torlavex.festival.datamodel.api.ProductVersion;
import com.torlavex.festival.datamodel.api.SSOProperties;
import com.torlavex.festival.datamodel.api.ServerInterface;
import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.datamodel.impl.base.ServerInterfaceFactory;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemManager;
import com.torlavex.festival.generalservices.authentication.SSOUtils;
import com.torlavex.festival.generalservices.authentication.SessionFactory;
import com.torlavex.festival.generalservices.configuration.BrokerConfigurationEvent;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.configuration.InitialConfigurationEvent;
import com.torlavex.festival.generalservices.configuration.ReloadConfigurationEvent;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.management.JmxUtils;
import com.torlavex.festival.generalservices.messaging.MessagingException;
import com.torlavex.festival.generalservices.util.UriUtils;
import com.torlavex.festival.generalservices.util.UrnUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.servlet.ServletContext;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.util.StringUtils;
import org.springframework.web.context.ServletContextAware;

/**
 * Holds database specific configuration values that can be looked up without
 * the need for session context.
 * <p>
 * This follows the singleton pattern, you access this via a call to {@link #getInstance()}.
 * <p>
 */
public class DatabaseConfigurationImpl implements DatabaseConfiguration, ApplicationListener<BrokerConfigurationEvent>,
	ApplicationContextAware, ServletContextAware {

	private static DatabaseConfiguration instance = null;

	private static ApplicationContext applicationContext;

	private static ServletContext servletContext;

	private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private final Lock read = readWriteLock.readLock();
    private final Lock write = readWriteLock.writeLock();

	private boolean isInitialised = false;

	private String rootUri = null;

	private String dwaUri = null;

	private String repositoryId = null;
	private String dwaProtocol = null;
	private String dwaHost = null;
	private String dwaPort = null;
	private String urlPrefix = null;
	private PredicateMapping predicateMapping;

	private GlobalTypeAccessor globalTypeAccessor;

	/* The SSO properties containing the client secrets and auth server details */
	private SSOProperties ssoProperties;

	/* are we running as part of Team and / or LQE? */
	private Boolean usingTds;

	/* do we support Link Discovery via OSLC Queries? */
	private Boolean supportLinkDiscoveryViaOSLCQueries;

	/* minimum supported client (build) version */
    private ProductVersion minClientVersion;

	/* do we use passwords? */
    private boolean usePasswords;

	/* minimum password length */
	private int minPasswordLen;

	/* do passwords require at least one alphabetic character? */
	private boolean requireAlpha;

	/* do passwords require at least one number? */
	private boolean requireNumeral;

	/* do passwords require at least one symbol? */
	private boolean requireSymbol;



	/**
	 * Prevents direct instantiation
	 */
	protected DatabaseConfigurationImpl() {

	}

	/* (non-Javadoc)
	 * @see org.springframework.web.context.ServletContextAware#setServletContext(javax.servlet.ServletContext)
	 */
	@Override
	public void setServletContext( ServletContext _servletContext) {
		// Stored statically, so the SSO setters can write attributes into the servlet context no
		// matter which instance receives the configuration.
		servletContext = _servletContext;
	}


	/* (non-Javadoc)
	 * @see org.springframework.context.ApplicationContextAware#setApplicationContext(org.springframework.context.ApplicationContext)
	 */
	public void setApplicationContext(ApplicationContext _applicationContext) {
		// Stored statically so that event publishing works from the instance returned by
		// getInstance.
		applicationContext = _applicationContext;
	}



	/* (non-Javadoc)
	 * @see org.springframework.context.ApplicationListener#onApplicationEvent(org.springframework.context.ApplicationEvent)
	 */
	@Override
	public void onApplicationEvent(BrokerConfigurationEvent applicationEvent) {
		// Replaces the static reference with the bean registered for DatabaseConfiguration, which
		// may be a different object from this listener.
		instance = getInstance();
		instance.init();

		/* on failure just log it and carry on */
		if( isInitialised == false) {
			LogSystem.warn(getClass(), "Failed to initialise the database configuration." );
		} else {
			// Listeners receive InitialConfigurationEvent only after a successful init. A failed
			// init is logged and nothing is published.
			applicationContext.publishEvent(new InitialConfigurationEvent("initialisation complete"));
		}
	}

	/**
	 * Return the singleton instance of this class
	 *
	 * @return The singleton instance of this class
	 */
	public static DatabaseConfiguration getInstance() {
		// Each call re-reads the bean and overwrites the static field. The result is whatever
		// JmxUtils returns for the interface, not an object created by this class.
		instance = (DatabaseConfiguration) JmxUtils.getBeanForClass(DatabaseConfiguration.class);
		return instance;
	}

	/**
	 * Clear the values configuration for this singleton instance
	 */
	@Override
	public void clear() {
		// Resets only the fetched and derived values. The predicate mapping, SSO properties, TDS
		// flag, minimum client version and password settings survive a clear.
		write.lock();
		try {
			this.isInitialised = false;
			this.repositoryId = null;
			this.dwaProtocol = null;
			this.dwaHost = null;
			this.dwaPort = null;
			this.urlPrefix = null;
			this.rootUri = null;
			this.dwaUri = null;
			this.globalTypeAccessor = null;
		} finally {
			write.unlock();
		}
	}

	/**
	 * Initialise this configuration
	 *
	 * @return Whether the initialisation was successful
	 */
	@Override
	public boolean init() {

		// Fast path under the shared read lock so concurrent callers do not queue on the write
		// lock once initialisation has succeeded.
		this.read.lock();
		try {
			if( this.isInitialised == true) {
				return true;
			}
		} finally {
			this.read.unlock();
		}

		// Starts false and becomes true only when the configuration values were retrieved. The
		// type accessor step below can still turn it back to false.
		boolean isConfigurationValueInitialised = false;

		// The write lock is held for the whole remote fetch, so readers of any getter block until
		// init returns. The server pushes values back through the setters, which take the same
		// write lock; this works because ReentrantReadWriteLock lets the holding thread re-enter
		// the write lock.
		write.lock();
		try {
			if( initSystemDependencies() == false) {
				return false;
			}

			ServerInterface serverInterface = getServerInteface();
			if( serverInterface == null) {
				return false;
			}

			if( getConfigurationValues( serverInterface)) {

				// Loads the properties stored by setConfigurationProperties during the fetch, so
				// it must follow getConfigurationValues.
				ConfigurationImpl.getInstance().loadDatabaseConfigurationProperties();
				// Must follow the fetch because it builds the uris from the protocol, host, port
				// and prefix the server just set. Its boolean result is not checked here.
				initSystemUris();

				LogSystem.info(getClass(), "Database configuration values set to <{0}>", new Object[]{toString()});

				isConfigurationValueInitialised = true;
			}

			// Runs whether or not the configuration values were retrieved. Its result is ignored,
			// because a server exception already counts as done inside the call.
			getRdfsVocabularies( serverInterface);

			// globalTypeAccessor is created in getServerInteface, which must have run before this.
			// Calling this method earlier would dereference a null field.
			if( initGlobalTypeAccessor() == false) {
				LogSystem.info(getClass(), "Database configuration failed to initialise the global type accessor." );
				isConfigurationValueInitialised = false;
			}

			// Only a fully successful run sets isInitialised. A later call therefore repeats the
			// whole sequence, including creating a new server interface.
			isInitialised = isConfigurationValueInitialised;
			return isInitialised;

		} finally {
			write.unlock();
		}

	}

	/**
	 * Reload the database configuration and publish a {@link ReloadConfigurationEvent} to notify listeners of the changes.
	 *
	 * @return Whether the initialisation was successful.
	 */
	@Override
	public boolean reload() {
		// Once initialised, init returns true straight away. Without a prior clear() this
		// therefore re-runs only the configuration reload and the event, not the database fetch.
		boolean isLoaded = init();

		if( isLoaded) {
			ConfigurationImpl.getInstance().reloadFestivalConfiguration();
			applicationContext.publishEvent(new ReloadConfigurationEvent("reload initialisation complete"));
		}
		return isLoaded;
	}

	/**
	 * Initialise any system dependencies
	 *
	 * @return Whether the configuration is available and the dependencies were initialised
	 */
	private boolean initSystemDependencies() {
		// Requires the general configuration to be loaded first, because later steps read and
		// store properties through it.
		if( ConfigurationImpl.getInstance() == null || ConfigurationImpl.getInstance().isInitialised() == false) {
			return false;
		}

		UrnUtils.init();

		return true;
	}

	/**
	 * Init the root and dwa uris using the protocol, host, port
	 *
	 * @return Whether both uris were set
	 */
	private boolean initSystemUris() {

		final String DWA_PATH = "dwa"; /* DWA servlet context path */
		final String PROTOCOL_TOKEN = "://";
		final String PORT_TOKEN = ":";
		final String PATH_TOKEN = "/";
		boolean isValidUri = false;

		/* create the root uri and dwa uri from database configuration */
		if( StringUtils.hasText( this.dwaProtocol) && StringUtils.hasText( this.dwaHost)) {

			this.rootUri = this.dwaProtocol + PROTOCOL_TOKEN + this.dwaHost;

			/* only append the port when it is not the protocol's default */
			if( StringUtils.hasText( this.dwaPort)) {
				if( (this.dwaProtocol.equals( "https") == true && this.dwaPort.equals( "443") == false)
					|| (this.dwaProtocol.equals( "http") == true && this.dwaPort.equals( "80") == false)) {
					this.rootUri += PORT_TOKEN + this.dwaPort;
				}
			}

			this.dwaUri = this.rootUri + PATH_TOKEN + DWA_PATH;

		/* otherwise create the root uri and dwa uri from the url prefix */
		} else if( StringUtils.hasText( this.urlPrefix)) {
			// Fallback used only when the protocol or host is blank. If neither source has text,
			// both uris keep their previous values. After clear() those values are null.
			this.rootUri = UriUtils.extractBaseUri( this.urlPrefix);
			this.dwaUri = this.rootUri + PATH_TOKEN + DWA_PATH;
		}

		if( StringUtils.hasText( this.rootUri) && StringUtils.hasText( this.dwaUri)) {
			isValidUri = true;
		}

		// Logged on every call, including when the uris were left unset.
		LogSystem.info(getClass(), "Initialised system uris: root uri <{0}>, dwa uri <{1}>", new Object[]{this.rootUri, this.dwaUri} );

		return isValidUri;
	}

	/**
	 * Retrieve the configuration values via the server interface
	 *
	 * @param serverInterface The server interface implementation
	 * @return Whether the configuration was retrieved
	 */
	private boolean getConfigurationValues( ServerInterface serverInterface) {

		LogSystem.info(getClass(), "About to get database configuration values" );

		boolean isRetrieved = false;
		// Only a message timeout loops. Any other MessagingException or UncheckedException
		// propagates and aborts init. There is no retry limit, and a false return from the server
		// also loops again.
		while( isRetrieved == false) {
			try {
				isRetrieved = serverInterface.getDatabaseConfiguration( this);
			} catch( MessagingException ex) {
				// The null check keeps the comparison explicit. A reason that is null falls
				// through to the rethrow.
				if( ex.getReason() != null
					&& ex.getReason() == MessagingException.Reason.MESSAGE_TIMEOUT_AWAITING_CONSUMPTION) {

					/* retry on a message timeout */
					LogSystem.info(getClass(), "Retrying attempt to get database configuration values." );

				} else {
					throw ex;
				}
			} catch( UncheckedException ex) {
				LogSystem.error(getClass(), "Error loading the database configuration values: <{0}>", new Object[]{ex.getMessage()} );
				throw ex;
			}
		}

		LogSystem.info(getClass(), "Retrieved database configuration values <{0}>", new Object[]{toString()});

		return isRetrieved;
	}

	/**
	 * Retrieve the rdfs vocabularies.
	 *
	 * @param serverInterface The server interface implementation
	 * @return Whether the rdfs vocabularies were loaded
	 */
	private boolean getRdfsVocabularies( ServerInterface serverInterface) {

		LogSystem.info(getClass(), "About to get the rdfs vocabularies" );
		boolean isRetrieved = false;

		// Same retry rule as getConfigurationValues, except that a ServerException ends the loop
		// as if the vocabularies were loaded.
		while( isRetrieved == false) {
			try {
				/* we are not interested in the value at this time */
				serverInterface.getVocabularies();
				isRetrieved = true;
				LogSystem.info(getClass(), "Retrieved rdfs vocabularies" );

			} catch( MessagingException ex) {
				if( ex.getReason() != null
					&& ex.getReason() == MessagingException.Reason.MESSAGE_TIMEOUT_AWAITING_CONSUMPTION) {

					/* retry on a message timeout */
					LogSystem.info(getClass(), "Retrying attempt to get the rdfs vocabularies." );

				} else {
					throw ex;
				}
			} catch(ServerException ex) {
				/* any server exception skips loading the vocabularies; LOGIN_INFO_REQUIRED is additionally logged */
				if(ex.getReason() == ServerException.Reason.LOGIN_INFO_REQUIRED) {
					LogSystem.warn(getClass(), "Skipping loading the rdfs vocabularies because the Interop version is incompatible.  Expected a newer version." );
				}
				isRetrieved = true;
			} catch( UncheckedException ex) {
				LogSystem.error(getClass(), "Error loading the rdfs vocabularies: <{0}>", new Object[]{ex.getMessage()} );
				throw ex;
			}
		}
		return isRetrieved;
	}

	/**
	 * Initialise the type library.
	 * @return Whether the global type accessor was initialised
	 */
	private boolean initGlobalTypeAccessor() {
		LogSystem.info(getClass(), "About to initialise the global type accessor" );
		boolean isTypeInitialised = globalTypeAccessor.init();
		LogSystem.info(getClass(), "Initialised the global type accessor values" );
		return isTypeInitialised;
	}

	/**
	 * Return a server interface.
	 *
	 * @return The server interface, or null if the default repository urn is unavailable
	 */
	private ServerInterface getServerInteface() {

		/* return null if the default repository urn cannot be resolved */
		Urn urn = null;
		try {
			// A missing default repository is signalled here by a NullPointerException rather than
			// a null return. It is mapped to null so init returns false without throwing.
			urn = UrnUtils.getDefaultRepositoryUrn();
		} catch( NullPointerException ex) {
			return null;
		}

		String databaseId = urn.getRepositoryId();

		ServerInterfaceFactory factory = ServerInterfaceFactory.getFactory(databaseId);
		// Created with empty credentials, because this is the global, session-less interface.
		ServerInterface serverInterface = factory.makeServerInterface(databaseId, "", "");

		/* initialise the type system */
		SessionFactory.SessionParameter[] parameters = new SessionFactory.SessionParameter[0];
		// The type system manager and the object manager share the same empty parameter array and
		// the same server interface. The interface is then pointed back at both, so each side can
		// reach the other.
		TypeSystemManager globalTypeSystemManager = new TypeSystemManager( serverInterface, null, parameters);
		DataObjectManager globalDataObjectManager = new DataObjectManagerImp( serverInterface, globalTypeSystemManager, parameters);
		serverInterface.setTypeSystemManager(globalTypeSystemManager);
		serverInterface.setObjectManager(globalDataObjectManager);

		// The accessor is created once and kept across later init calls. clear() nulls it so that
		// the next init rebuilds it against a fresh type system manager.
		if( globalTypeAccessor== null) {
			globalTypeAccessor =  new GlobalTypeAccessorImpl( globalTypeSystemManager);
		}

		return serverInterface;


	}

	/**
	 * Set the database repository id
	 *
	 * @param repositoryId The repository id
	 */
	public void setRepositoryId(String repositoryId) {
		this.write.lock();
		try {
			this.repositoryId = repositoryId;
		} finally {
			this.write.unlock();
		}
	}

	/**
	 * Get the database repository id
	 *
	 * @return The database repository id
	 */
	@Override
	public String getRepositoryId() {
		this.read.lock();
		try {
			return this.repositoryId;
		} finally {
			this.read.unlock();
		}
	}

	/**
	 * Set the database repository protocol
	 *
	 * @param dwaProtocol The protocol
	 */
	public void setDwaProtocol(String dwaProtocol) {
		this.write.lock();
		try {
			this.dwaProtocol = dwaProtocol;
		} finally {
			this.write.unlock();
		}
	}

	/**
	 * Set the database host
	 *
	 * @param dwaHost The host
	 */
	public void setDwaHost(String dwaHost) {
		this.write.lock();
		try {
			this.dwaHost = dwaHost;
		} finally {
			this.write.unlock();
		}
	}

	/**
	 * Set the database port
	 *
	 * @param dwaPort The port
	 */
	public void setDwaPort(String dwaPort) {
		this.write.lock();
		try {
			this.dwaPort = dwaPort;
		} finally {
			this.write.unlock();
		}
	}

	/**
	 * Set the url prefix for the Festival Server
	 *
	 * @param urlPrefix The url prefix
	 */
	public void setUrlPrefix(String urlPrefix) {
		this.write.lock();
		try {
			this.urlPrefix = urlPrefix;
		} finally {
			this.write.unlock();
		}
	}

	/**
	 * Return the server dwa uri (the root uri followed by /dwa)
	 *
	 * @return The server dwa uri
	 */
	@Override
	public String getDwaUri() {
		this.read.lock();
		try {
			return this.dwaUri;
		} finally {
			this.read.unlock();
		}
	}

	/**
	 * Return the server root uri (http://host or http://host:port)
	 *
	 * @return The server root uri
	 */
	@Override
	public String getRootUri() {
		this.read.lock();
		try {
			return this.rootUri;
		} finally {
			this.read.unlock();
		}
	}

	@Override
	public void setUsingTds(Boolean usingTds) {
		this.write.lock();
		try {
			this.usingTds = usingTds;
		} finally {
			this.write.unlock();
		}
	}

	/**
	 * Are we running as part of Team and / or LQE?
	 *
	 * @return true if in Team / LQE; otherwise false
	 */
	@Override
	public boolean getUsingTds() {
		this.read.lock();
		try {
			// The field is a Boolean that gets unboxed on return, so it needs setUsingTds to have
			// been called with a non-null value first.
			return this.usingTds;
		} finally {
			this.read.unlock();
		}
	}

	/**
	 * Set the data model predicate mapping extracted from the database
	 *
	 * @param predicateMapping The predicate mapping
	 */
	public void setPredicateMapping(PredicateMapping predicateMapping) {

		// Rejected before the lock is taken, so a null mapping never replaces a valid one.
		if( predicateMapping == null) {
			throw new InternalException( InternalException.Reason.CONFIGURATION_ERROR,
				"The predicate mapping property can not be null.");
		}

		this.write.lock();
		try {
			// The guard avoids building the argument array when debug logging is off.
			if( LogSystem.isDebugEnabled( getClass())) {
				LogSystem.debug(getClass(), "Updating the predicating mappings values using published date <{0}>",
					new Object[]{predicateMapping.getPublishedDate()});
			}

			this.predicateMapping = predicateMapping;
		} finally {
			this.write.unlock();
		}
	}

	/**
	 * Get the data model predicate mapping extracted from the database
	 * @return The predicate mapping
	 */
	@Override
	public PredicateMapping getPredicateMapping() {
		this.read.lock();
		try {
			return this.predicateMapping;
		} finally {
			this.read.unlock();
		}
	}


	/**
	 * Stores the given database configuration properties in the Festival configuration
	 *
	 * @param configurationProperties The configuration properties
	 */
	public void setConfigurationProperties(Map<String, String> configurationProperties) {

		// Properties are not kept here. They are handed to the general configuration, and init
		// later reloads them from there.
		if( configurationProperties == null) {
			throw new InternalException( InternalException.Reason.CONFIGURATION_ERROR,
				"The configuration property set is invalid.");
		}

		ConfigurationImpl.getInstance().storeDatabaseConfigurationProperties(configurationProperties);

	}


	/**
	 * Return the repository global type accessor
	 *
	 * @return The repository global type accessor
	 */
	@Override
	public GlobalTypeAccessor getGlobalTypeAccessor(){
		return this.globalTypeAccessor;
	}

	/**
	 * Store the SSO properties (client credentials and auth server details)
	 * and update the servlet context
	 *
	 * @param ssoProperties The SSO properties
	 */
	public void setSSOProperties(SSOProperties ssoProperties) {

		// A null value is refused, so the servlet context attributes derived below always come
		// from a complete property set.
		if( ssoProperties == null) {
			throw new InternalException( InternalException.Reason.CONFIGURATION_ERROR,
				"The SSO property set is invalid.");
		}

		this.write.lock();
		try {
			if( LogSystem.isDebugEnabled( getClass())) {
				LogSystem.debug(getClass(), "Updating the SSO properties to <{0}>", new Object[]{ssoProperties});
			}

			this.ssoProperties = ssoProperties;

			// Both helpers read this.ssoProperties, so it must be assigned first. They run under
			// the write lock and overwrite any earlier servlet context attributes.
			initSSOClientProperties();
			initSSOAuthenticatorProperties();

			SSOUtils ssoUtils = SSOUtils.getInstance();
			// The check runs after the servlet context has been updated, so SSOUtils sees the new
			// attributes.
			if(ssoUtils.isSSOEnabled())
			{
				LogSystem.info(getClass(), "Enabling SSO authentication.");
			}

		} finally {
			this.write.unlock();
		}
	}

	/**
	 * Init the SSO client properties using the servlet context
	 */
	private void initSSOClientProperties() {
		String authUrl = this.ssoProperties.getAuthServerUri();
		String clientId = this.ssoProperties.getClientId();
		String clientSecret = this.ssoProperties.getClientSecret();

		/* update the client parameters */
		final Map<String, String> clientParameters = new HashMap<String, String>(4);
		clientParameters.put("auth_url",authUrl);
		clientParameters.put("client_id",clientId);
		clientParameters.put("client_secret",clientSecret);

		// Requires setServletContext to have run before any SSO properties arrive. Otherwise the
		// static servletContext is null.
		servletContext.setAttribute("client_parameters",  clientParameters);

		final String setupUserId = "Administrator";
		servletContext.setAttribute("setup_user_id", setupUserId);

	}

	/**
	 * Init the SSO authenticator properties using the servlet context
	 */
	private void initSSOAuthenticatorProperties() {

		/* copy the optional SSO settings from the configuration into the servlet context */

		/* only set verify certificates when it is turned off */
		boolean verifyCertificates = ConfigurationImpl.getInstance().getBooleanProperty( ConfigurationDefinition.BooleanProperty.SSL_VERIFY_CERTIFICATES);
		// The attribute is only ever set to false. Turning verification back on does not remove an
		// earlier false attribute.
		if(verifyCertificates == false) {
			LogSystem.info(getClass(), "Setting the SSO property [verify_certificates] to [" + verifyCertificates + "]" );
			servletContext.setAttribute("verify_certificates", verifyCertificates);
		}

		String sessionStateProvider = ConfigurationImpl.getInstance().getStringProperty(ConfigurationDefinition.StringProperty.SSO_SESSION_STATE_PROVIDER);
		// Blank or missing values leave any existing servlet attribute untouched rather than
		// clearing it. The same applies to the store, password and strategy settings below.
		if(StringUtils.hasText( sessionStateProvider)) {
			LogSystem.info(getClass(), "Setting the SSO property [session_state_provider] to [" + sessionStateProvider + "]" );
			servletContext.setAttribute("session_state_provider", sessionStateProvider);
		}

		/* allow the user to override the trust store */
		String trustStore = ConfigurationImpl.getInstance().getStringProperty(ConfigurationDefinition.StringProperty.SSO_TRUST_STORE);
		if(StringUtils.hasText( trustStore)) {
			LogSystem.info(getClass(), "Setting the SSO property [trust_store] to [" + trustStore + "]" );
			servletContext.setAttribute("trust_store", trustStore);
		}

		/* allow the user to override the key store */
		String keyStore = ConfigurationImpl.getInstance().getStringProperty(ConfigurationDefinition.StringProperty.SSO_KEY_STORE);
		if(StringUtils.hasText( keyStore)) {
			LogSystem.info(getClass(), "Setting the SSO property [key_store] to [" + keyStore + "]" );
			servletContext.setAttribute("key_store", keyStore);
		}

		/* allow the user to override the key password */
		String keyPassword = ConfigurationImpl.getInstance().getStringProperty(ConfigurationDefinition.StringProperty.SSO_KEY_PASSWORD);
		if(StringUtils.hasText( keyPassword)) {
			// The value is masked in the log, unlike the other SSO settings.
			LogSystem.info(getClass(), "Setting the SSO property [key_password] to [********]" );
			servletContext.setAttribute("key_password", keyPassword);
		}

		String trustStrategy = ConfigurationImpl.getInstance().getStringProperty(ConfigurationDefinition.StringProperty.SSO_TRUST_STRATEGY);
		if(StringUtils.hasText( trustStrategy)) {
			LogSystem.info(getClass(), "Setting the SSO property [trust_strategy] to [" + trustStrategy + "]" );
			servletContext.setAttribute("trust_strategy", trustStrategy);
		}

	}

	/**
	 * Return the SSO Properties
	 *
	 * @return The SSO Properties
	 */
	@Override
	public SSOProperties getSSOProperties() {
		this.read.lock();
		try {
			return this.ssoProperties;
		} finally {
			this.read.unlock();
		}
	}


	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		this.read.lock();
		try {
			buf.append("repository id [" + ( this.repositoryId == null ? "" : this.repositoryId) + "]");
			buf.append(", dwa protocol [" + ( this.dwaProtocol == null ? "" : this.dwaProtocol) + "]");
			buf.append(", dwa host [" + ( this.dwaHost == null ? "" : this.dwaHost) + "]");
			buf.append(", dwa port [" + ( this.dwaPort == null ? "" : this.dwaPort) + "]");
			buf.append(", urlPrefix [" + ( this.urlPrefix == null ? "" : this.urlPrefix) + "]");
			// Null values print as empty brackets, so the log output never shows "null".
			buf.append(", mapping published date [" + ( predicateMapping != null && predicateMapping.getPublishedDate() != null ? predicateMapping.getPublishedDate() : "") + "]");
			
			// SSO properties are appended through their own toString, and only when present.
			if( this.ssoProperties != null) {
				buf.append(", SSO Properties [" + this.ssoProperties + "]");
			}
		} finally {
			this.read.unlock();
		}

		return buf.toString();
	}

	@Override
	public Boolean getSupportLinkDiscoveryViaOSLCQueries()
	{
		// Read without the lock, unlike the other configuration getters.
		return supportLinkDiscoveryViaOSLCQueries;
	}

	public void setSupportLinkDiscoveryViaOSLCQueries(Boolean query)
	{
		this.supportLinkDiscoveryViaOSLCQueries = query;
	}

    /**
     * get the minimum supported client version
     */
    public ProductVersion getMinClientVersion()
    {
		return minClientVersion;
	}


	/**
     * set the minimum supported client version
     */
	public void setMinClientVersion(String minClientVersion)
	{
		// Parsed on every set. The version tests below depend on isValid(), so an unparsable
		// string turns both features off.
		this.minClientVersion = new ProductVersion( minClientVersion);
	}


    /**
	 * Should we generate Lifecycle Project Areas for Projects? Requires LQE
	 * reporting and project level project areas to be enabled in the
	 * configuration and a minimum client version of at least 9.7.2.3
     */
	@Override
	public boolean generateProjectAreasForProjects() {
		final Configuration configuration = ConfigurationImpl.getInstance();
		return configuration.getBooleanProperty( ConfigurationDefinition.BooleanProperty.LQE_REPORTING) &&
				configuration.getBooleanProperty(ConfigurationDefinition.BooleanProperty.LQE_PROJECT_LEVEL_PROJECT_AREAS) &&
    			minClientVersion.isValid() && !minClientVersion.isLessThan( new ProductVersion( "9.7.2.3"));
	}

    /**
	 * Should we process GC info in DCNs? Requires a minimum client version of
	 * at least 9.7.2.4
     */
	@Override
	public boolean processGcInfoInDcns() {
    	return minClientVersion.isValid() && !minClientVersion.isLessThan( new ProductVersion( "9.7.2.4"));
	}

	/** set do we use passwords? */
	public void setUsePasswords(boolean usePasswords) { this.usePasswords = usePasswords; }

	/** set minimum password length */
	public void setMinPasswordLen(int minPasswordLen) { this.minPasswordLen = minPasswordLen; }

	/** set do passwords require at least one alphabetic character? */
	public void setRequireAlpha(boolean requireAlpha) { this.requireAlpha = requireAlpha; }

	/** set do passwords require at least one number? */
	public void setRequireNumeral(boolean requireNumeral) { this.requireNumeral = requireNumeral; }

	/** set do passwords require at least one symbol? */
	public void setRequireSymbol(boolean requireSymbol) { this.requireSymbol = requireSymbol; }

	/** get do we use passwords? */
	@Override
	public boolean getUsePasswords() { return this.usePasswords; }

	/** get minimum password length */
	@Override
	public int getMinPasswordLen() { return this.minPasswordLen; }

	/** get do passwords require at least one alphabetic character? */
	@Override
	public boolean getRequireAlpha() { return this.requireAlpha; }

	/** get do passwords require at least one number? */
	@Override
	public boolean getRequireNumeral() { return this.requireNumeral; }

	/** get do passwords require at least one symbol? */
	@Override
	public boolean getRequireSymbol() { return this.requireSymbol; }

}
