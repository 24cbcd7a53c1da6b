/*
 * Resolves the festival home directory, derives the fixed configuration paths from it, and
 * declares the typed catalogue of every named setting. A first static block picks the home from
 * the festival.home system property, falling back to the FESTIVAL_HOME environment variable, and
 * builds the config, languages, user-file and rdfs paths from it. A second static block then
 * checks those paths and aborts class initialization at the first failing check. Four enums, one
 * per value type, wrap one descriptor per setting and register themselves by descriptor name in
 * four shared maps as their constants are built. The ConfigurationProperty interface gives each
 * enum the same getDescriptor and validate pair, and only the Integer and Long enums enforce
 * bounds.
 */
package com.torlavex.festival.generalservices.configuration;

import java.io.File;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static state. Its two static blocks run in source order, so the paths exist before
 * the environment check reads them. Any first use of a nested enum also initializes this class,
 * because each enum constructor writes into one of the maps declared here. A bad environment
 * therefore stops the enums from loading as well as this class.
 */
public class ConfigurationDefinition {
   /**
    * These are private compile-time constants, yet the nested StringProperty enum can read them
    * because nested types share the enclosing class's private access. They supply the defaults of
    * INTEROP_VERSION and DWA_VERSION, so editing one of them changes the matching default.
    */
   private static final String dwaVersion = "9.7.2.9";
   private static final String interopVersion = "9.7.2.9";

   /**
    * The environment variable is read only when the festival.home system property is unset, so a
    * property given on the command line always wins over the variable.
    */
   protected static final String FESTIVAL_HOME_ENV_NAME = "FESTIVAL_HOME";
   public static final String FESTIVAL_HOME_SYSTEM_PROPERTY_NAME = "festival.home";

   /**
    * This blank final is assigned once in the first static block. Concatenation turns a null home
    * into the text null, so the derived path fields below are never null even when this one is.
    * For that reason validateEnvironment tests FESTIVAL_HOME itself for null rather than any
    * derived path.
    */
   public static final String FESTIVAL_HOME;
   public static final String FESTIVAL_CONFIGURATION_DIRECTORY;
   public static final String EXTERNAL_LANGUAGE_RESOURCES_DIRECTORY;
   /**
    * Only the bare file name is kept here. The first static block appends it to
    * FESTIVAL_CONFIGURATION_DIRECTORY, whose trailing slash keeps the two parts apart.
    */
   public static final String FESTIVAL_CONFIGURATION_FILE_NAME = "festival.xml";
   public static final String FESTIVAL_CONFIGURATION_FILE_LOCATION;
   public static final String ENCRYPTED_USER_FILE_NAME = "user.properties";
   /**
    * Sits in the same directory as festival.xml, but validateEnvironment checks only festival.xml,
    * so a missing user.properties does not stop class loading.
    */
   public static final String ENCRYPTED_USER_FILE_LOCATION;
   public static final String FESTIVAL_CONFIGURATION_NAMESPACE = "http://www.torlavex.com/festival/1.0";
   public static final String FESTIVAL_CONFIGURATION_NAMESPACE_PREFIX = "f";
   /**
    * Built with File.separator and no trailing separator, unlike the config paths that use a
    * literal slash. For example, home /opt/festival on Unix gives /opt/festival/rdfs.
    */
   public static final String RDFS_VOCABULARY_FILE_LOCATION;

   static {
      // Only load from the environment variable if the system property is not already configured
      if (null == System.getProperty(FESTIVAL_HOME_SYSTEM_PROPERTY_NAME)
            && System.getenv(FESTIVAL_HOME_ENV_NAME) != null)
         System.setProperty(FESTIVAL_HOME_SYSTEM_PROPERTY_NAME, System.getenv(FESTIVAL_HOME_ENV_NAME));

      // The home is read back through the system property rather than taken from the variable
      // directly. A value copied from the environment above and one set with -Dfestival.home are
      // therefore handled alike, and the copied value stays visible to later System.getProperty
      // callers.
      FESTIVAL_HOME = System.getProperty(FESTIVAL_HOME_SYSTEM_PROPERTY_NAME);
      // Worked example: home /opt/festival gives /opt/festival/config/ here and
      // /opt/festival/languages/ on the next line. The trailing slash lets the file names below be
      // appended with no separator of their own.
      FESTIVAL_CONFIGURATION_DIRECTORY = FESTIVAL_HOME + "/config/";
      EXTERNAL_LANGUAGE_RESOURCES_DIRECTORY = FESTIVAL_HOME + "/languages/";
      // Config directory plus festival.xml, for example /opt/festival/config/festival.xml.
      // validateEnvironment requires this file to exist and to be readable and writable.
      FESTIVAL_CONFIGURATION_FILE_LOCATION = FESTIVAL_CONFIGURATION_DIRECTORY
            + FESTIVAL_CONFIGURATION_FILE_NAME;
      // Config directory plus user.properties, for example /opt/festival/config/user.properties.
      ENCRYPTED_USER_FILE_LOCATION = FESTIVAL_CONFIGURATION_DIRECTORY
            + ENCRYPTED_USER_FILE_NAME;
      RDFS_VOCABULARY_FILE_LOCATION = FESTIVAL_HOME + File.separator + "rdfs";
   }

   /**
    * These indexes map a descriptor name to its enum constant, one map per value type. Each enum's
    * constructor fills them, not this declaration. They live in the outer class because an enum
    * constructor may not read its own enum's non-constant static fields. A map stays empty until
    * its enum is first initialized. A repeated descriptor name within one enum would leave only
    * the last constant with that name, since HashMap.put replaces the earlier entry.
    */
   protected static final Map<String, StringProperty> stringValueMap = new HashMap<String, StringProperty>();
   protected static final Map<String, IntegerProperty> integerValueMap = new HashMap<String, IntegerProperty>();
   protected static final Map<String, LongProperty> longValueMap = new HashMap<String, LongProperty>();
   protected static final Map<String, BooleanProperty> booleanValueMap = new HashMap<String, BooleanProperty>();

   /**
    * These strings are used as key names. URNDETAILS_NAME and REPOSITORYDETAILS_NAME share the
    * value name, so the string alone does not show which group a key came from.
    */
   public static final String URNDETAILS_ENDPOINT = "endpoint";
   public static final String URNDETAILS_ENDPOINT_TYPE = "endpointType";
   public static final String URNDETAILS_NAME = "name";
   public static final String URNDETAILS_URL = "url";
   public static final String URNDETAILS_USERNAME = "username";
   public static final String URNDETAILS_PASSWORD = "password";

   public static final String REPOSITORYDETAILS_ENABLED = "enabled";
   public static final String REPOSITORYDETAILS_REPOSITORYURN = "repositoryUrn";
   public static final String REPOSITORYDETAILS_NAME = "name";
   public static final String REPOSITORYDETAILS_REPOSITORYID = "repositoryId";
   public static final String REPOSITORYDETAILS_DATABASEID = "databaseID";

   public static final String BOOLEAN_PROPERTY_VALUE_TRUE = "true";
   public static final String BOOLEAN_PROPERTY_VALUE_FALSE = "false";

   /**
    * Protected, so instances can be made only from this package or by subclasses. Every member is
    * static, so an instance carries no state of its own.
    */
   protected ConfigurationDefinition() {
   }

   /**
    * Must run after the first static block. It is called from the second static block, which comes
    * later in source order; calling it earlier would see FESTIVAL_HOME still unassigned, and
    * therefore null. The checks move from the outermost location inward and stop at the first
    * failure: home exists and is readable, then the config directory exists and is readable, then
    * festival.xml exists, is readable and is writable. Directories are never checked for write
    * access. A failure leaves this class and its enums unusable, and later accesses get
    * NoClassDefFoundError.
    */
   private static void validateEnvironment() {
      // Check that FESTIVAL_HOME is defined and the directory is accessible
      if (null == FESTIVAL_HOME)
         throw new ConfigurationException(ConfigurationException.Reason.FESTIVAL_HOME_DOES_NOT_EXIST);
      File folder = new File(FESTIVAL_HOME);
      // Both the environment variable and the system property go into the exception so the message
      // can show where the path came from. After the first static block, the property may already
      // hold the copied variable, so both can report the same text.
      if (folder.exists() == false)
         throw new ConfigurationException(ConfigurationException.Reason.FESTIVAL_HOME_DIRECTORY_CANNOT_BE_ACCESSED,
               FESTIVAL_HOME, System.getenv(FESTIVAL_HOME_ENV_NAME),
               System.getProperty(FESTIVAL_HOME_SYSTEM_PROPERTY_NAME));

      // A directory can exist and still refuse reading to this process. That case gets its own
      // reason code, separate from a missing directory.
      if (folder.canRead() == false)
         throw new ConfigurationException(ConfigurationException.Reason.FESTIVAL_HOME_DIRECTORY_CANNOT_BE_READ,
               FESTIVAL_HOME, System.getenv(FESTIVAL_HOME_ENV_NAME),
               System.getProperty(FESTIVAL_HOME_SYSTEM_PROPERTY_NAME));

      // Also check configuration directory and configuration file readability/writability
      File folder2 = new File(FESTIVAL_CONFIGURATION_DIRECTORY);

      // This path is FESTIVAL_HOME plus /config/. It fails when the home directory passed its
      // checks but has no config subfolder.
      if (folder2.exists() == false)
         throw new ConfigurationException(ConfigurationException.Reason.FESTIVAL_CONFIG_DIRECTORY_CANNOT_BE_ACCESSED,
               FESTIVAL_CONFIGURATION_DIRECTORY);

      // Same readability split as for the home directory, now reporting the config directory path
      // instead of the environment values.
      if (folder2.canRead() == false)
         throw new ConfigurationException(ConfigurationException.Reason.FESTIVAL_CONFIG_DIRECTORY_CANNOT_BE_READ,
               FESTIVAL_CONFIGURATION_DIRECTORY);

      // Get handles on configuration file itself
      File file = new File(FESTIVAL_CONFIGURATION_FILE_LOCATION);

      // From here on, each failure reports only FESTIVAL_CONFIGURATION_FILE_LOCATION, the full
      // path to festival.xml.
      if (file.exists() == false)
         throw new ConfigurationException(ConfigurationException.Reason.FESTIVAL_CONFIG_FILE_CANNOT_BE_ACCESSED,
               FESTIVAL_CONFIGURATION_FILE_LOCATION);

      if (file.canRead() == false)
         throw new ConfigurationException(ConfigurationException.Reason.FESTIVAL_CONFIG_FILE_CANNOT_BE_READ,
               FESTIVAL_CONFIGURATION_FILE_LOCATION);

      // Write access is demanded too, so a festival.xml with read-only permissions fails here even
      // when every earlier check passed.
      if (file.canWrite() == false)
         throw new ConfigurationException(ConfigurationException.Reason.FESTIVAL_CONFIG_FILE_CANNOT_BE_WRITTEN,
               FESTIVAL_CONFIGURATION_FILE_LOCATION);
   }

   static {
      // Immediately ensure that we are running in a suitably configured environment
      validateEnvironment();
   }

   /**
    * Runtime retention on a type target lets reflection, for example Class.isAnnotationPresent,
    * find this marker on the four enums. It has no members, so its presence is the whole signal.
    * Being protected, it can be named only from this package and from subclasses.
    */
   @Target(ElementType.TYPE)
   @Retention(RetentionPolicy.RUNTIME)
   protected @interface ConfigurationPropertyDefinitionContainer {
   }

   /**
    * Gives all four enums one shape. getDescriptor returns the per-setting metadata, typed by the
    * enum that implements it, and validate checks that metadata. In every implementation here,
    * validate either returns true or throws ConfigurationException. A caller therefore learns of
    * failure from the exception, never from a false result.
    */
   public static interface ConfigurationProperty<T> {
      public T getDescriptor();

      public boolean validate();
   }

   /**
    * String-valued settings. Each descriptor takes a name, a flag, a description and a default.
    * The name is the key under which the constructor below registers the constant in
    * stringValueMap.
    */
   @ConfigurationPropertyDefinitionContainer
   public enum StringProperty implements ConfigurationProperty<ConfigurationPropertyDescriptor<String>> {
      TEST_VALUE(
            new ConfigurationPropertyDescriptor<String>("string.test.value", true,
                  "string value required for testing", "string")),

      /**
       * The defaults in this group are fully qualified class names held as plain text. validate in
       * this enum accepts any string, so nothing here checks that the class exists.
       */
      SESSION_FACTORY_CLASS(
            new ConfigurationPropertyDescriptor<String>(
                  "sessionFactoryClass",
                  false,
                  "The name of class producing a SessionFactory.",
                  "com.torlavex.festival.datalayer.session.DataModelSessionFactoryImpl")),
      SERVER_INTERFACE_FACTORIES(
            new ConfigurationPropertyDescriptor<String>(
                  "serverInterfaceFactoryClasses",
                  false,
                  "The name of class producing a ServerInterface.",
                  "com.torlavex.festival.adapter.ers.ErsInterfaceFactory")),
      MEMORY_CACHE_FACTORY_CLASS(
            new ConfigurationPropertyDescriptor<String>(
                  "memoryCacheFactoryClass",
                  false,
                  "The name of class producing a MemoryCache.",
                  "com.torlavex.festival.datamodel.impl.base.LRURemoteObjectCacheFactory")),
      /**
       * The display pattern puts day, month and year first, then a 24-hour time. The two server
       * formats below put the year first, and SERVER_DATETIME_FORMAT separates date and time with
       * a quoted literal T.
       */
      DATE_DISPLAY_FORMAT(
            new ConfigurationPropertyDescriptor<String>(
                  "DateDisplayFormat",
                  true,
                  "The default format for displaying dates & times.",
                  "dd-MM-yyyy HH:mm:ss")),
      SERVER_DATETIME_FORMAT(
            new ConfigurationPropertyDescriptor<String>(
                  "server.datetime.format",
                  false,
                  "The format of dates + times as provided by the repositories.",
                  "yyyy-MM-dd'T'HH:mm:ss")),
      SERVER_DATE_FORMAT(
            new ConfigurationPropertyDescriptor<String>(
                  "server.date.format",
                  false,
                  "The format of dates as provided by the repositories.",
                  "yyyy-MM-dd")),
      SERVER_TIMEZONE(
            new ConfigurationPropertyDescriptor<String>(
                  "server.timezone",
                  false,
                  "The timezone id to use instead of the default server timezone id.  Acceptabe timezone ids (ie America/New_York) are defined by the java.util.TimeZone class.",
                  "")),
      GUID_FACTORIES(
            new ConfigurationPropertyDescriptor<String>(
                  "guidFactoryClasses",
                  false,
                  "A list of classnames capable of producing GUIDs",
                  "com.torlavex.festival.adapter.ers.ErsGuidFactory")),
      /**
       * This is the only string entry whose default argument is null. Every other default here is
       * a literal or a concatenation, and a concatenation never yields null.
       */
      LICENCE_SERVER_LOCATION(
            new ConfigurationPropertyDescriptor<String>(
                  "licence.server.location",
                  true,
                  "Location of the licence server to use",
                  null)),
      REPOSITORY_TIMEZONE(
            new ConfigurationPropertyDescriptor<String>(
                  "repository.timezone",
                  true,
                  "The timezone in which dates are represented by the backing repository.",
                  "GMT")),
      ADMIN_CHANNEL_QUEUE_NAME(
            new ConfigurationPropertyDescriptor<String>(
                  "messaging.admin.channel.queue.name",
                  true,
                  "The name of queue used for communicating on the admin channel.",
                  "TLOGIC.ADMIN")),
      EXTERNAL_LINKS_BASE_PATH(
            new ConfigurationPropertyDescriptor<String>(
                  "external.links.base.path",
                  false,
                  "The base path, excluding the scheme, host and port, of the external links base url path. ",
                  "/dwa/?urn=")),
      DWA_OAUTH_REALM(
            new ConfigurationPropertyDescriptor<String>(
                  "oauth.realm",
                  true,
                  "The OAuth Realm that will be used to sign and verify requests.",
                  "DWA")),
      /**
       * The default is assembled with File.separator, giving ../festival/config/friendsconfig.rdf
       * on Unix and the backslash form on Windows. Per its description, the path is taken relative
       * to user.dir.
       */
      FRIENDS_CONFIG_PATH(
            new ConfigurationPropertyDescriptor<String>(
                  "friendscfg.path",
                  true,
                  "The path (relative to the Java system property " //$NON-NLS-1$
                        + "user.dir) where the friends config " //$NON-NLS-1$
                        + " file lives. " //$NON-NLS-1$
                        + " ",
                  ".." + File.separator + "festival" + File.separator + "config" + File.separator
                        + "friendsconfig.rdf")),
      /**
       * The default comes from the private interopVersion field above rather than from a literal
       * here.
       */
      INTEROP_VERSION(
            new ConfigurationPropertyDescriptor<String>(
                  "interop.version",
                  true,
                  "The only Interop version that DWA will communicate with.",
                  interopVersion)),
      /**
       * Relative default built with File.separator, for example ../festival/indexer on Unix.
       */
      CHANGE_LOG_TDB_DIR(
            new ConfigurationPropertyDescriptor<String>(
                  "change.log.tdb.dir",
                  true,
                  "The path where the change log tdb data is stored.",
                  ".." + File.separator + "festival" + File.separator + "indexer")),
      /**
       * Unlike the neighbouring path defaults, this is one literal with forward slashes, so it is
       * the same text on every platform.
       */
      TRS_DB_NAME(
            new ConfigurationPropertyDescriptor<String>(
                  "trs.db.name",
                  true,
                  "The database containing the TRS data.",
                  "./../server/festival/derby/dwaDB")),
      TRS_DB_HOST(
            new ConfigurationPropertyDescriptor<String>(
                  "trs.db.host",
                  true,
                  "The TRS database host.",
                  "localhost")),
      /**
       * The port is kept as a string, so it gets none of the range checking that IntegerProperty
       * applies. validate in this enum passes any value.
       */
      TRS_DB_PORT(
            new ConfigurationPropertyDescriptor<String>(
                  "trs.db.port",
                  true,
                  "The TRS database port.",
                  "1527")),
      TRS_DB_USER(
            new ConfigurationPropertyDescriptor<String>(
                  "trs.db.user",
                  true,
                  "The TRS database user.",
                  "trs")),
      TRS_DB_PASSWORD(
            new ConfigurationPropertyDescriptor<String>(
                  "trs.db.password",
                  true,
                  "The TRS database password.",
                  "<trs-db-password>")),
      FUNCTIONAL_USER_CONSUMER_KEY(
            new ConfigurationPropertyDescriptor<String>(
                  "functional.user.consumer.key",
                  true,
                  "The consumer key paired to the functional user.",
                  "LQE Functional User Key")),
      FUNCTIONAL_USER_CONSUMER_SECRET(
            new ConfigurationPropertyDescriptor<String>(
                  "functional.user.consumer.secret",
                  true,
                  "The consumer secret paired to the functional user.",
                  "<consumer-secret>")),
      FUNCTIONAL_USER_NAME(
            new ConfigurationPropertyDescriptor<String>(
                  "functional.user.name",
                  true,
                  "The functional user name to log in as.",
                  "LQE Functional User")),
      FUNCTIONAL_USER_PASSWORD(
            new ConfigurationPropertyDescriptor<String>(
                  "functional.user.password",
                  true,
                  "The functional user's password to log in with.",
                  "<functional-user-password>")),
      /**
       * The default comes from the private dwaVersion field above, the same way INTEROP_VERSION
       * uses interopVersion.
       */
      DWA_VERSION(
            new ConfigurationPropertyDescriptor<String>(
                  "dwa.version",
                  true,
                  "The current DOORS Web Access application version.",
                  dwaVersion)),
      /**
       * Defaults built from FESTIVAL_HOME are computed when this enum initializes. That happens
       * only after the outer class has set FESTIVAL_HOME and passed validateEnvironment.
       * DCN_DROPPED_PATH and DCN_ERROR_PATH both get home plus separator plus dcns, for example
       * /opt/festival/dcns.
       */
      DCN_DROPPED_PATH(
            new ConfigurationPropertyDescriptor<String>(
                  "dcn.dropped.path",
                  true,
                  "The file storing dropped DCNs.",
                  ConfigurationDefinition.FESTIVAL_HOME + File.separator + "dcns")),
      DCN_ERROR_PATH(
            new ConfigurationPropertyDescriptor<String>(
                  "dcn.error.path",
                  true,
                  "The file storing dropped DCNs.",
                  ConfigurationDefinition.FESTIVAL_HOME + File.separator + "dcns")),
      SSO_SESSION_STATE_PROVIDER(
            new ConfigurationPropertyDescriptor<String>(
                  "sso.session.state.provider",
                  true,
                  "application-provided session state provider.",
                  "")),
      SSO_TRUST_STORE(
            new ConfigurationPropertyDescriptor<String>(
                  "sso.trust.store",
                  true,
                  "point to a trust store, the default will be the JRE default.",
                  "")),
      SSO_KEY_STORE(
            new ConfigurationPropertyDescriptor<String>(
                  "sso.key.store",
                  true,
                  "point to a key store, default means no client certificates will be provided to the server",
                  "")),
      SSO_KEY_PASSWORD(
            new ConfigurationPropertyDescriptor<String>(
                  "sso.key.password",
                  true,
                  "point to a key password, required if key_store attribute is provided",
                  "")),
      SSO_TRUST_STRATEGY(
            new ConfigurationPropertyDescriptor<String>(
                  "sso.trust.strategy",
                  true,
                  "point to trust strategy to use during outbound authenticator communication, "
                  + "default trustworthiness of certificates is established by consulting the trust manager "
                  + "configured in the SSL context.",
                  "")),
      /**
       * The default is home plus separator plus config, with no trailing separator. For home
       * /opt/festival, that is /opt/festival/config, while FESTIVAL_CONFIGURATION_DIRECTORY is
       * /opt/festival/config/ with the slash.
       */
      RCL_API_CONFIG_FILE_PATH(
            new ConfigurationPropertyDescriptor<String>(
                  "rcl.api.config.file.path",
                  true,
                  "The path to the RCL API config file.",
                  ConfigurationDefinition.FESTIVAL_HOME + File.separator + "config")),
      /**
       * Built the same way as the config path above, for example /opt/festival/logs.
       */
      RCL_API_LOG_FILE_PATH(
              new ConfigurationPropertyDescriptor<String>(
                    "rcl.api.log.file.path",
                    true,
                    "The path to the RCL API log file.",
                    ConfigurationDefinition.FESTIVAL_HOME + File.separator + "logs")),
      DATE_TIME_OFFSET(
            new ConfigurationPropertyDescriptor<String>(
                  "date.to.time.offset",
                  true,
                  "A time value that will be added to D9 dates that have no time component",
                  ""));

      /**
       * getDescriptor returns this same descriptor object on every call, so any state it holds is
       * shared by all callers of that constant.
       */
      private final ConfigurationPropertyDescriptor<String> stringProperty;

      /**
       * Runs once per constant while the enum initializes, in declaration order. Reading
       * stringValueMap here first triggers the outer class's initialization if it has not run yet,
       * so validation happens before any constant is registered. The put keyed by descriptor name
       * is what makes a constant findable by its name.
       */
      private StringProperty(
            ConfigurationPropertyDescriptor<String> stringProperty) {
         this.stringProperty = stringProperty;
         stringValueMap.put(stringProperty.getName(), this);
      }

      @Override
      public ConfigurationPropertyDescriptor<String> getDescriptor() {
         return stringProperty;
      }

      /**
       * Returns true unconditionally, so string settings pass whatever text they hold.
       */
      @Override
      public boolean validate() {
         // FIXME: Do some sort of sanity check on the assigned value here
         return true;
      }
   }

   /**
    * Bounded integer settings. Each descriptor takes three trailing numbers, and in every entry
    * below the first of them lies within the range spanned by the other two.
    */
   @ConfigurationPropertyDefinitionContainer
   public enum IntegerProperty implements
         ConfigurationProperty<NumberConfigurationPropertyDescriptor<Integer>> {
      TEST_VALUE(
            new NumberConfigurationPropertyDescriptor<Integer>("int.test.value",
                  true,
                  "int value required for testing", 2000, 1000, 10000)),

      MANAGED_MESSAGING_RESPONSE_CONSUMER_POOL_SIZE(
            new NumberConfigurationPropertyDescriptor<Integer>(
                  "managed.messaging.response.consumer.pool.size", true,
                  "The number of competing consumers to be deployed in "
                        + "parallel for consumer messages responses in request/response message exchanges.", 2,
                  1, 100)),
      BROKER_CONNECTION_RETRY_INTERVAL_SECONDS(
            new NumberConfigurationPropertyDescriptor<Integer>(
                  "broker.connection.retry.interval.seconds", true,
                  "Amount of time in seconds between broker connection retries upon failure.", 5, 1, 1000)),
      /**
       * 600 seconds is ten minutes. Integer.MAX_VALUE as the last number means no int can exceed
       * it.
       */
      MULTIPLEXOR_DEFAULT_RESPONSE_WAIT_TIME_SECONDS(
            new NumberConfigurationPropertyDescriptor<Integer>(
                  "multiplexor.default.response.wait.time", true,
                  "The default timeout for request/response message exchanges.", 600, 1, Integer.MAX_VALUE)),
      DEFERRED_MESSAGE_DELIVERY_INTERVAL_SECONDS(
            new NumberConfigurationPropertyDescriptor<Integer>(
                  "deferred.message.delivery.interval.seconds", true,
                  "The amount of time in seconds between attempts to empty the deferred message delivery queue.",
                  5, 1, Integer.MAX_VALUE)),
      /**
       * 120 seconds is two minutes, with 10 seconds as the smallest number listed.
       */
      ACTIVE_SESSIONS_REGISTRATION_SECONDS(
            new NumberConfigurationPropertyDescriptor<Integer>(
                  "active.session.registration.interval.seconds", true,
                  "The amount of time in seconds between alerting interested adapters to "
                        + "all the currently active sessions.", 120, 10, Integer.MAX_VALUE)),
      REPOSITORY_PROCESSING_TIMEOUT_SECONDS(
            new NumberConfigurationPropertyDescriptor<Integer>(
                  "repository.processing.timeout",
                  true,
                  "The timeout for a repository to finish processing a given message. "
                        + " {@see DestinationMultiplexor} This value needs to calibrated "
                        + "with the capabilities and characteristics and of the repository.", 60, 1,
                  Integer.MAX_VALUE)),
      APPLICATION_REGISTRATION_RETRY_SECONDS(
            new NumberConfigurationPropertyDescriptor<Integer>(
                  "application.registration.retry.seconds",
                  true,
                  "The amount of time in seconds in between retries for application registration.", 5, 1,
                  Integer.MAX_VALUE)),
      LRU_CACHE_SIZE(
            new NumberConfigurationPropertyDescriptor<Integer>(
                  "LRUCacheSize",
                  true,
                  "The maximum number of objects in the cache.",
                  1000, 0, Integer.MAX_VALUE)),
      MAX_COMMENT_CACHE_ENTRIES(
            new NumberConfigurationPropertyDescriptor<Integer>(
                  "MaxCommentCacheEntries",
                  true,
                  "The maximum number of comments in the shared comments cache.",
                  5000, 1, Integer.MAX_VALUE)),
      /**
       * 157680000 seconds divided by 86400 is 1825 days, or five 365-day years, which fits the
       * description's months or years. The header this value feeds is switched by
       * ATTACHMENT_EXPIRY_HEADER_ENABLE in BooleanProperty.
       */
      ATTACHMENT_CACHE_EXPIRY_SECS(
            new NumberConfigurationPropertyDescriptor<Integer>(
                  "AttachmentCacheExpirySecs",
                  true,
                  "The time (in seconds) added to current time to set the Expiry HTTP header for Attachments.  "
                        + "Sets the maximum validity of any "
                        + "attachments held in cache.  Attachments are immutable, so typically the expiry may be "
                        + "very long (months or years).  The header can be disabled completely by modifying "
                        + "the AttachmentExpiryHTTPHeaderEnable property",
                  157680000, 60, Integer.MAX_VALUE)),
      /**
       * 90 seconds, with 3600 seconds, one hour, as the last number.
       */
      HTTP_JSON_TIMEOUT(
            new NumberConfigurationPropertyDescriptor<Integer>(
                  "http.json.timeout",
                  true,
                  "The timeout for HTTP JSON Requests, in seconds.",
                  90, 1, 3600)),
      RIBBON_MAX_HEADINGS(
            new NumberConfigurationPropertyDescriptor<Integer>(
                  "ribbon.max.headings",
                  true,
                  "Guidance for the approximate maximum number of headings a ribbon can show.",
                  500, 50, 10000)),
      TRS_PAGE_SIZE(
            new NumberConfigurationPropertyDescriptor<Integer>(
                  "trs.page.size",
                  true,
                  "The number of TRS resources to include in a page.",
                  250, 1, 10000)),
      /**
       * 604800 seconds is 7 days of 86400 seconds each, the seven-day cap named in the
       * description.
       */
      ACP_CACHE_MAX_AGE(
            new NumberConfigurationPropertyDescriptor<Integer>(
                  "acp.cache.max.age",
                  true,
                  "The number of seconds the acp may be cached (max 7 days)",
                  0, 0, 604800)),
      /**
       * These numbers are in minutes: 1440 is one day and 40320 is 28 days.
       */
      OAUTH_ACCESS_TOKEN_TIMEOUT(
            new NumberConfigurationPropertyDescriptor<Integer>(
                  "OauthAccessTokenTimeout",
                  true,
                  "Set the time out value in minutes for Oauth access token",
                  1440, 0, 40320)),
      /**
       * The numbers 150000, 500 and 1000000 count messages, not time.
       */
      BROKER_MAX_MESSAGE_QUEUE_SIZE(
            new NumberConfigurationPropertyDescriptor<Integer>(
                  "broker.max.message.queue.size",
                  true,
                  "Set the maximum number of messages the broker queue will accept before discarding new messages.",
                  150000, 500, 1000000)),
      RCL_API_LOG_FILE_SIZE(
                  new NumberConfigurationPropertyDescriptor<Integer>(
                        "rcl.api.log.file.size",
                        true,
                        "Set the maximum size in MB of the RCL API log file.",
                        20, 0, 1000000)),
      RCL_API_MAX_LOG_FILES(
             new NumberConfigurationPropertyDescriptor<Integer>(
                        "rcl.api.max.log.files",
                        true,
                        "Set the maximum number of RCL API log files rolled over.",
                        5, 0, 500)),
      RCL_API_LOG_LEVEL(
             new NumberConfigurationPropertyDescriptor<Integer>(
                        "rcl.api.log.level",
                        true,
                        "Set the RCL API log level where 1 = Fatal, 2 = Error, 3 = Warning and 4 = Info.",
                        2, 1, 50)),
      RCL_API_TRACE_LEVEL(
             new NumberConfigurationPropertyDescriptor<Integer>(
                        "rcl.api.trace.level",
                        true,
                        "Set the RCL API trace log level where 5 = Trace_Min - Logs important trace message" +
                        "e and 6 = Trace_Max - Logs all trace messages.",
                        5, 0, 50)),
      DCTERMS_TITLE_TRUNCATION_LIMIT(
             new NumberConfigurationPropertyDescriptor<Integer>(
                        "dcterms.title.truncation.limit",
                        true,
                        "Set maximum number of chars allowed in dcterms:title fopr OSLC; default is 100, 0 means no limit",
                        100, 0, 1000));

      /**
       * Held for the constant's lifetime. validate reads its provisional value and both bounds on
       * every call.
       */
      private final NumberConfigurationPropertyDescriptor<Integer> integerProperty;

      /**
       * Same registration as StringProperty, into integerValueMap. A descriptor name that appears
       * twice in this enum would keep only the later constant.
       */
      private IntegerProperty(
            NumberConfigurationPropertyDescriptor<Integer> integerProperty) {
         this.integerProperty = integerProperty;
         integerValueMap.put(integerProperty.getName(), this);
      }

      @Override
      public NumberConfigurationPropertyDescriptor<Integer> getDescriptor() {
         return integerProperty;
      }

      /**
       * Both bounds are inclusive. With a minimum of 1 and a maximum of 3600, a provisional 3600
       * returns true, while 3601 or 0 throws. The exception carries the name, the simple name
       * IntegerProperty, the rejected value and both bounds, so the method never returns false.
       */
      @Override
      public boolean validate() {
         if (integerProperty.getProvisionalValue() >= integerProperty.getMinValue()
               && integerProperty.getProvisionalValue() <= integerProperty.getMaxValue())
            return true;
         throw new ConfigurationException(
               ConfigurationException.Reason.NUMBER_CONFIGURATION_PROPERTY_VALIDATION_ERROR,
               integerProperty.getName(),
               IntegerProperty.class.getSimpleName(),
               integerProperty.getProvisionalValue(), integerProperty.getMinValue(),
               integerProperty.getMaxValue());
      }
   }

   /**
    * Same shape as IntegerProperty, for long values such as millisecond periods.
    */
   @ConfigurationPropertyDefinitionContainer
   public enum LongProperty implements ConfigurationProperty<NumberConfigurationPropertyDescriptor<Long>> {
      TEST_VALUE(
            new NumberConfigurationPropertyDescriptor<Long>("long_test_value",
                  true,
                  "long value required for testing", 20000L, 10000L, 9223372036854765807L)),
      /**
       * Periods are in milliseconds: 30000 is 30 seconds, and 10000 and 600000 are 10 seconds and
       * 10 minutes.
       */
      LICENSE_HEARTBEAT_PERIOD(
            new NumberConfigurationPropertyDescriptor<Long>("license.hearbeat.period",
                  true,
                  "period in ms between heartbeats to the license server", 30000L, 10000L, 600000L)),
      /**
       * 10000 milliseconds is 10 seconds, and 600000 is 10 minutes.
       */
      LICENSE_CHECKOUT_DURATION_THRESHOLD_MILLIS(
            new NumberConfigurationPropertyDescriptor<Long>(
                  "license.checkout.duration.threshold",
                  true,
                  "The time (in milliseconds) after which to generate warning messages in the log file indicating that "
                        + "the duration a license checkout operation has exceeded it. This is useful for monitoring the "
                        + "inefficiency of log-in operations and is a good indicator of whether or not the license server is"
                        + " responsive.", 10000L, 1L, 600000L));

      private final NumberConfigurationPropertyDescriptor<Long> longProperty;

      /**
       * Same registration pattern as the other enums, into longValueMap.
       */
      private LongProperty(NumberConfigurationPropertyDescriptor<Long> longProperty) {
         this.longProperty = longProperty;
         longValueMap.put(longProperty.getName(), this);
      }

      @Override
      public NumberConfigurationPropertyDescriptor<Long> getDescriptor() {
         return longProperty;
      }

      /**
       * Same inclusive test as IntegerProperty.validate, on longs. For example, with 10000 and
       * 600000 as the limits, 600000 passes, 600001 throws, and LongProperty is reported as the
       * type name.
       */
      @Override
      public boolean validate() {
         if (longProperty.getProvisionalValue() >= longProperty.getMinValue()
               && longProperty.getProvisionalValue() <= longProperty.getMaxValue())
            return true;
         throw new ConfigurationException(
               ConfigurationException.Reason.NUMBER_CONFIGURATION_PROPERTY_VALIDATION_ERROR,
               longProperty.getName(),
               LongProperty.class.getSimpleName(),
               longProperty.getProvisionalValue(), longProperty.getMinValue(),
               longProperty.getMaxValue());
      }
   }

   /**
    * Flag settings. Each constant only registers itself in booleanValueMap, and validate has no
    * range to check.
    */
   @ConfigurationPropertyDefinitionContainer
   public enum BooleanProperty implements ConfigurationProperty<ConfigurationPropertyDescriptor<Boolean>> {
      TEST_VALUE(
            new ConfigurationPropertyDescriptor<Boolean>(
                  "boolean.test.value",
                  true,
                  "boolean value required for testing",
                  false)),
      BROKER_CONNECTION_RETRY(
            new ConfigurationPropertyDescriptor<Boolean>(
                  "broker.connection.retry",
                  true,
                  "Whether or not a broker should attempt to re-establish connection upon failure or non-existence.",
                  true)),
      /**
       * Works alongside ATTACHMENT_CACHE_EXPIRY_SECS, according to the two descriptions. That
       * integer sets how far ahead the Expires header points, and this flag decides whether the
       * header is sent at all.
       */
      ATTACHMENT_EXPIRY_HEADER_ENABLE(
            new ConfigurationPropertyDescriptor<Boolean>(
                  "AttachmentExpiryHTTPHeaderEnable",
                  true,
                  "True to send HTTP Expires header with attachment.  False to disable Expires header.  "
                  + "Without the Expires header an HTTP cache will normally not cache attachments.",
                  true)),
      FORCE_HTTPS_FOR_AUTH(
            new ConfigurationPropertyDescriptor<Boolean>(
                  "ForceHttpsForAuthentication",
                  true,
                  "Set to TRUE if all logon communication should be forced via HTTPS. FALSE will use whatever protocol was used to initiate connection with the server",
                  false)),
      FORCE_HTTPS_FOR_AUTH_FOR_OAUTH( 
            new ConfigurationPropertyDescriptor<Boolean>(
                  "ForceHttpsForAuthenticationForOAuth",
                  true,
                  "Set to TRUE if all OAuth logon communication should be forced via HTTPS. FALSE will use whatever protocol was used to initiate connection with the server",
                  false)),
      DISABLE_OAUTH(
            new ConfigurationPropertyDescriptor<Boolean>(
                  "disable.oauth",
                  true,
                  "Set to TRUE to allow authenticated sessions to access OSLC protected resources without an OAuth token. FALSE will force all requests to use an OAuth token.",
                  true)),
      /**
       * The six suppressView keys share one prefix, and each describes a warning about one view
       * setting: compressed nodes, pictures, level, outlining, graphics mode and link arrows.
       */
      SUPPRESS_VIEW_COMPRESSED_WARNING(
            new ConfigurationPropertyDescriptor<Boolean>(
                  "suppressViewCompressedWarning",
                  true,
                  "Set to TRUE if a warning should be displayed on a view with compressed nodes specified.",
                  false)),
      SUPPRESS_VIEW_SHOW_PICTURES_WARNING(
            new ConfigurationPropertyDescriptor<Boolean>(
                  "suppressViewShowPicturesWarning",
                  true,
                  "Set to TRUE if a warning should be displayed on a view with show pictures set to false.",
                  false)),
     SUPPRESS_VIEW_SHOW_LEVEL_WARNING(
           new ConfigurationPropertyDescriptor<Boolean>(
                 "suppressViewShowLevelWarning",
                 true,
                 "Set to TRUE if a warning should be displayed on a view with show Level set to a value other than 'All Levels'.", //$NON-NLS-1$
                 false)),
     SUPPRESS_VIEW_SHOW_OUTLINING_WARNING(
           new ConfigurationPropertyDescriptor<Boolean>(
                 "suppressViewShowOutliningWarning",
                 true,
                 "Set to TRUE if a warning should be displayed on a view with show outlining set to true.", //$NON-NLS-1$
                 false)),
     SUPPRESS_VIEW_SHOW_GRAPHICS_MODE_WARNING(
             new ConfigurationPropertyDescriptor<Boolean>(
                   "suppressViewShowGraphicsModeWarning",
                   true,
                   "Set to TRUE if a warning should be displayed on a view specified as Graphics Mode.",
                   false)),
     SUPPRESS_VIEW_SHOW_EXPLORER_LINKS_WARNING(
             new ConfigurationPropertyDescriptor<Boolean>(
                   "suppressViewShowExplorerLinksWarning",
                   true,
                   "Set to TRUE if a warning should be displayed on a view with show link arrows set to false.",
                   false)),
     EXTERNAL_LINKS_USE_SSL(
            new ConfigurationPropertyDescriptor<Boolean>(
                  "external.links.use.ssl",
                  true,
                  "Set to TRUE to force all external links to use the HTTPS schema." +
                  "N.B. This will only work if you have enabled in SSL in dwaServer on the port " +
                  " defined DWA_PORT (above).",
                  false)),
      DISPLAY_REDIRECTOR_URLS(
            new ConfigurationPropertyDescriptor<Boolean>(
                  "display.redirector.urls",
                  true,
                  "Set to TRUE to display Redirector URLS in DWA.",
                  true)),
      CHANGE_PASSWORD_ENABLED(
            new ConfigurationPropertyDescriptor<Boolean>(
                  "change.password.enabled",
                  true,
                  "Set to TRUE to enable the changing of passords in DWA -  This should be set false when running in corporate LDAP mode.",
                  true)),
      REDIRECT_RDM_REQUESTS(
            new ConfigurationPropertyDescriptor<Boolean>(
                  "redirect.rdm.requests",
                  true,
                  "Set to TRUE to automatically redirect /rdm requests to /rm.",
                  true)),
      REDIRECT_MOVED_PERMANENTLY_REQUESTS(
            new ConfigurationPropertyDescriptor<Boolean>(
                  "redirect.moved.permanently.requests",
                  true,
                  "Set to TRUE to automatically redirect urls in the moved permanently list.",
                  true)),
      CONTINUE_AUTHENTICATION_IF_CERTIFICATE_NOT_FOUND(
            new ConfigurationPropertyDescriptor<Boolean>(
                  "continue.authentication.if.certificate.not.found",
                  true,
                  "Set to FALSE to reject all other authentication attempts if preauthenticated certificate is missing.",
                  true)),
      LEFT_JUSTIFY_MAIN_COLUMN(
            new ConfigurationPropertyDescriptor<Boolean>(
                  "left.justify.main.column",
                  true,
                  "Set to true to left justify the main column.",
                  false)),
      DOORS_INDENT_MAIN_COLUMN(
             new ConfigurationPropertyDescriptor<Boolean>(
                   "doors.indent.main.column",
                   true,
                   "Set to true to switch on horriblw indents like in DOORS client.",
                   false)),
      /**
       * The keys do not always match the constant names. For example, TRS_ENABLE_BASE_URI is
       * stored under trs.enable.base, and the map lookup uses only the key text.
       */
      TRS_ENABLE(
              new ConfigurationPropertyDescriptor<Boolean>(
                    "trs.enable",
                    true,
                    "Set to true to enable TRS support.",
                    false)),
      TRS_ENABLE_BASE_URI(
              new ConfigurationPropertyDescriptor<Boolean>(
                    "trs.enable.base",
                    true,
                    "Expose the TRS base uri.",
                    true)),
      DISABLE_CSRF_TOKEN(
              new ConfigurationPropertyDescriptor<Boolean>(
                    "disable.csrf.token",
                    true,
                    "Disable the CSRF token.",
                    false)),
      DISABLE_QUERY_SELECT(
              new ConfigurationPropertyDescriptor<Boolean>(
                    "disable.query.select",
                    true,
                    "Disable oslc.select for query.",
                    false)),
      ENABLE_QUERY_REPORTING_DEFAULT_VIEW_ONLY(
              new ConfigurationPropertyDescriptor<Boolean>(
                    "enable.query.reporting.default.view.only",
                    true,
                    "Enable returning the default view only in reporting query requirement collection response.",
                    true)),
      DISABLE_DCN_DROPPED_PERSISTANCE(
              new ConfigurationPropertyDescriptor<Boolean>(
                    "disable.dcn.dropped.persistance",
                    true,
                    "Disable persisting DCN messages which were dropped before being processed.",
                    false)),
      DISABLE_DCN_ERROR_PERSISTANCE(
              new ConfigurationPropertyDescriptor<Boolean>(
                    "disable.dcn.error.persistance",
                    true,
                    "Disable persisting DCN messages which were not successfully processed.",
                    false)),
      USE_DOORS_CLIENT_LICENSE_ONLY(
              new ConfigurationPropertyDescriptor<Boolean>(
                    "use.doors.client.license.only",
                    true,
                    "Set to true to restrict the license check out process to use Doors client licenses only.",
                    false)),
      ENABLE_SSO(
              new ConfigurationPropertyDescriptor<Boolean>(
                    "enable.sso",
                    true,
                    "Enable SSO user authentiation.",
                    false)),
      SSL_VERIFY_CERTIFICATES(
              new ConfigurationPropertyDescriptor<Boolean>(
                    "ssl.verify.certificates",
                    true,
                    "Verify SSL certificates in the local trust store.",
                    true)),
      RCL_API_ENABLE_LOGGING(
              new ConfigurationPropertyDescriptor<Boolean>(
                    "rcl.api.enable.logging",
                    true,
                    "Indicates whether general RCL API logging is enabled.",
                    true)),
      RCL_API_ENABLE_TRACING(
              new ConfigurationPropertyDescriptor<Boolean>(
                    "rcl.api.enable.tracing",
                    true,
                    "Indicates whether trace RCL API logging is enabled.",
                    false)),
      OSLC_VIEW_AS_SERVICE(
              new ConfigurationPropertyDescriptor<Boolean>(
                    "oslc.view.as.service",
                    true,
                    "Indicates whether services should be created for views.",
                    false)),
      RRTL_FAIL_ON_ERROR(
              new ConfigurationPropertyDescriptor<Boolean>(
                    "rrtl.fail.on.error",
                    true,
                    "Break RR1.1 feed on errors and fail ETL",
                    false)),
      /**
       * The key is lqe.based.reporting, not a form of the constant name. Per its description,
       * FORCE_LQE_OSLC_RESOURCES extends the same output to every requester.
       */
      LQE_REPORTING(
              new ConfigurationPropertyDescriptor<Boolean>(
                    "lqe.based.reporting",
                    true,
                    "When outputting data for LQE make it suitable for JRS reporting",
                    false)),
      FORCE_LQE_OSLC_RESOURCES(
              new ConfigurationPropertyDescriptor<Boolean>(
                    "force.lqe.oslc.resources",
                    true,
                    "When outputting data ALWAYS for LQE make it suitable for JRS reporting regardless of who is requesting",
                    false)),
      LQE_PROJECT_LEVEL_PROJECT_AREAS(
              new ConfigurationPropertyDescriptor<Boolean>(
                    "lqe.project.level.project.areas",
                    true,
                    "When outputting data for LQE, output projects as jazz project areas",
                    false)),
      LQE_REMOVE_DEPRECATED_PROJECTS(
              new ConfigurationPropertyDescriptor<Boolean>(
                    "lqe.remove.deprecated.projects",
                    true,
                    "At startup check for and remove projects which have been migrated to project areas",
                    false)),
      OSLC_EXCLUDE_LINK_RANGE_FROM_SHAPE(
              new ConfigurationPropertyDescriptor<Boolean>(
                    "oslc.exclude.link.range.from.shape",
                    true,
                    "When outputting an OSLC shape do NOT add oslc:range triples",
                    false))
   ;

      /**
       * getDescriptor returns this one descriptor on every call.
       */
      private final ConfigurationPropertyDescriptor<Boolean> booleanProperty;

      /**
       * Registers the constant in booleanValueMap under its descriptor name. The outer class, and
       * so its validation, is initialized first if needed.
       */
      private BooleanProperty(
            ConfigurationPropertyDescriptor<Boolean> booleanProperty) {
         this.booleanProperty = booleanProperty;
         booleanValueMap.put(booleanProperty.getName(), this);
      }

      @Override
      public ConfigurationPropertyDescriptor<Boolean> getDescriptor() {
         return booleanProperty;
      }

      /**
       * Returns true for every constant, matching StringProperty rather than the bounded numeric
       * enums.
       */
      @Override
      public boolean validate() {
         // No additional checks for boolean values
         return true;
      }
   }

}
