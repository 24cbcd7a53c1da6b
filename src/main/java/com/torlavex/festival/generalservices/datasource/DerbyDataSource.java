package com.torlavex.festival.generalservices.datasource;

import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.DateTimeUtils;

import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Set;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.LocalDateTime;
import org.springframework.util.StringUtils;

/**
 * Instances implementing this class will be connecting to a database of type
 * Derby.
 *
 */
public abstract class DerbyDataSource extends DatabaseDataSource {
    /**
     * The logger.
     */
    protected final Logger logger = LogManager.getLogger(getClass());
    private static final String DERBY_DRIVER = "org.apache.derby.jdbc.ClientDriver";
    private static final String DERBY_CONNECTION_PREFIX = "jdbc:derby://";
    /**
     * The database name.
     */
    protected String dbName;
    /**
     * The host where the database is located.
     */
    protected String host;
    /**
     * The port where the database listens on.
     */
    protected String port;
    /**
     * The user name for connecting to the database.
     */
    protected String username;
    /**
     * The password for connection to the database.
     */
    protected String password;

    /* Template Methods */

    /**
     * Returns a set of SQL statements to be executed before performing any
     * database access. Typical SQL statements are creation of a schema or some
     * tables.
     */
    protected abstract Set<String> getInitSql();

    /**
     * May be overridden by subclasses to do some clean-up after the init SQL
     * has been executed. By default, does nothing.
     */
    protected void postInitSql() {
        /* To be overridden if needed */
    }

    /**
     * Initialises the settings and the database for the Derby database
     * driver.
     */
    @Override
    protected void initDatabase() {
        initSettings();
        String derbyConnectionUrl = DERBY_CONNECTION_PREFIX
                + host + ":" + port
                + "/" + dbName
                + ";user=" + username
                + ";password=" + password
                + ";create=true";

        // The URL must be set before initDataSource, because getConnection there connects with it.
        setConnectionUrl(derbyConnectionUrl);
        setDriver(DERBY_DRIVER);

        initDataSource();
    }

    /**
     * Initializes the data source by executing the optional init SQL.
     *
     * @return always <code>true</code>.
     */
    private boolean initDataSource() {
        // Never changed, so the return value is always true whatever happens below.
        boolean hasExecuted = true;
        Set<String> sqlStatements = getInitSql();
        Statement stmt = null;
        try {
            stmt = getConnection().createStatement();
            // Each statement has its own catch, so one failure does not stop the rest of the set;
            // order follows the Set's iteration order.
            for (String sql : sqlStatements) {
                if (LogSystem.isTraceEnabled(getClass())) {
                    LogSystem.trace(getClass(), "About to invoke optional init SQL: " + sql);
                }
                try {
                    stmt.executeUpdate(sql);
                    if (LogSystem.isDebugEnabled(getClass())) {
                        LogSystem.debug(getClass(), "Executed optional init sql <{0}>", sql);
                    }
                } catch (SQLException ex) {

                    // These SQL states mean the object or row already exists, which is what makes
                    // it safe to rerun the init SQL against an existing database.
                    final String SCHEMA_ALREADY_EXISTS = "X0Y68";
                    final String TABLE_OR_VIEW_ALREADY_EXISTS = "X0Y32";
                    final String CREATE_DUPLICATES_CONSTRAINT = "42Z93";
                    final String INSERT_VIOLATES_CONSTRAINT = "23505";
                    if (ex.getSQLState() != null) {
                        if (ex.getSQLState().equals(SCHEMA_ALREADY_EXISTS)
                                || ex.getSQLState().equals(TABLE_OR_VIEW_ALREADY_EXISTS)
                                || ex.getSQLState().equals(CREATE_DUPLICATES_CONSTRAINT)
                                || ex.getSQLState().equals(INSERT_VIOLATES_CONSTRAINT)) {
                            if (LogSystem.isTraceEnabled(getClass())) {
                                LogSystem.trace(getClass(), "Ignoring optional init sql error because <{0}>", ex.getMessage());
                            }
                        } else {
                            LogSystem.warn(getClass(), "Unable to execute optional init sql because <{0}>", ex.getMessage());
                        }
                    } else {
                        LogSystem.warn(getClass(), "Unable to execute optional init sql because <{0}>", ex.getMessage());
                    }
                }
            }
            postInitSql();
        } catch (Throwable ex) {
            String msg = "Failed to execute the optional init sql because <" + ex.getMessage() + ">";
            LogSystem.error(getClass(), msg);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ex) {
                    LogSystem.error(getClass(), "Unable to close statement because <{0}>", ex.getMessage());
                    // Closing is the only failure here that propagates, and it escapes init as an
                    // InternalException.
                    throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, "Unable to close statement because <" + ex.getMessage() + ">");
                }
            }
        }
        return hasExecuted;
    }

    /**
     * Initializes database setting from the configuration.
     */
    protected void initSettings() {
        final Configuration configuration = ConfigurationImpl.getInstance();
        /*
         * Setup database name.
         */
        dbName = configuration.getStringProperty(ConfigurationDefinition.StringProperty.TRS_DB_NAME);
        // Each setting must have non-whitespace text, else init stops with a configuration error
        // before any URL is built.
        if (!StringUtils.hasText(dbName)) {
            throw new InternalException(InternalException.Reason.CONFIGURATION_ERROR, "Error setting the database name");
        }
        /*
         * Setup database host.
         */
        host = configuration.getStringProperty(ConfigurationDefinition.StringProperty.TRS_DB_HOST);
        if (!StringUtils.hasText(host)) {
            throw new InternalException(InternalException.Reason.CONFIGURATION_ERROR, "Error setting the database host");
        }
        /*
         * Setup database port.
         */
        port = configuration.getStringProperty(ConfigurationDefinition.StringProperty.TRS_DB_PORT);
        if (!StringUtils.hasText(port)) {
            throw new InternalException(InternalException.Reason.CONFIGURATION_ERROR, "Error setting the database port");
        }
        /*
         * Setup database username.
         */
        username = configuration.getStringProperty(ConfigurationDefinition.StringProperty.TRS_DB_USER);
        if (!StringUtils.hasText(username)) {
            throw new InternalException(InternalException.Reason.CONFIGURATION_ERROR, "Error setting the database user");
        }
        /*
         * Setup database password.
         */
        password = configuration.getStringProperty(ConfigurationDefinition.StringProperty.TRS_DB_PASSWORD);
        if (!StringUtils.hasText(password)) {
            throw new InternalException(InternalException.Reason.CONFIGURATION_ERROR, "Error setting the database password");
        }
    }

    /**
     * Releases the database connection.
     */
    public void shutDown() {
        releaseConnection();
    }

    /**
     * Converts the supplied milliseconds to a string-based Derby datatype,
     * specifically 'TIMESTAMP'. The returned string corresponding to the
     * supplied date/time information in milliseconds is already in UTC and can
     * be put directly into the corresponding Derby field as is.
     *
     * @param dateTime the date/time to be converted, in milliseconds from the
     * epoch time.
     * @return Derby-specific, date/time string-based representation of the
     * supplied milliseconds. The returned date/time string is already in UTC
     * and can be put directly into the corresponding Derby field as is.
     */
    protected String getUTCDateTime(final Long dateTime) {
        if (dateTime == null) {
            return null;
        }
        // The milliseconds are read in the JVM default zone and then formatted in that zone
        // without setTimeZone; the String overload then shifts the result to UTC.
        LocalDateTime localDateTime = new LocalDateTime(dateTime);
        java.util.Date date = localDateTime.toDateTime().toDate();
        DateFormat derbyTimeStampFormatterSeconds = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        /*
         * Derby stores all date/time information in UTC, so produce and return
         * ISO8601 datetime in UTC.
         */
        String localDateTimeFormatted = derbyTimeStampFormatterSeconds.format(date);
        // The text is reparsed as local time; during the repeated hour at a DST change, two
        // different instants can give the same output.
        String utcDateTime = getUTCDateTime(localDateTimeFormatted);
        return utcDateTime;
    }

    /**
     * Converts the supplied date/time string to a Derby-specific date/time
     * string. The returned string is already in UTC and can be put directly
     * into the corresponding Derby field as is.
     *
     * @param localDateTime the date/time string to be changed date/time format
     * and converted to UTC.
     * @return Derby-specific equivalent in UTC of the supplied date/time string.
     */
    protected String getUTCDateTime(final String localDateTime) {
        String utcDateTime = null;
        if (localDateTime == null) {
            return null;
        }
        /*
         * First try converting to ISO-8601 date/time as several variants of
         * this exist.
         */
        if (utcDateTime == null) {
            try {
                java.util.Date date = DateTimeUtils.getDateFromIso8601(localDateTime);
                if (date != null) {
                    /*
                     * Derby stores all date/time information in UTC, so produce
                     * and return ISO8601 datetime in UTC.
                     */
                    DateFormat derbyTimeStampFormatterSeconds = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    derbyTimeStampFormatterSeconds.setTimeZone(TimeZone.getTimeZone("UTC"));
                    utcDateTime = derbyTimeStampFormatterSeconds.format(date);
                }
            } catch (IllegalArgumentException ex) {
            }
        }
        /*
         * Next try to parse the supplied date/time datetime string according to
         * the date/time format used by Derby for storing date/time information
         * (on the following format 'yyyy-mm-dd HH:mm:ss[.nnnnnnnnn]')
         */
        if (utcDateTime == null) {
            try {
                DateFormat derbyTimeStampFormatterSeconds = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Lenient parsing also accepts a longer string, so a value with 9 fractional
                // digits matches here and its fraction is dropped: output is whole seconds.
                java.util.Date date = derbyTimeStampFormatterSeconds.parse(localDateTime);
                if (date != null) {
                    /*
                     * Derby stores all date/time information in UTC, so
                     * produce and return ISO8601 datetime in UTC.
                     */
                    derbyTimeStampFormatterSeconds.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // Parsed in the default zone, formatted in UTC; e.g. "2020-01-01 12:00:00" on
                    // a UTC+1 JVM gives "2020-01-01 11:00:00".
                    utcDateTime = derbyTimeStampFormatterSeconds.format(date);
                }
            } catch (IllegalArgumentException | java.text.ParseException ex) {
            }
        }
        /*
         * Finally try to parse the supplied date/time datetime string
         * according to another format (on the following non-standard
         * ISO-8601 format 'yyyy-mm-dd HH:mm:ss.nnn'). The specified date/time
         * format differs from the above Derby date/time format by having 3
         * digits representing milliseconds instead of 9 digits.
         */
        if (utcDateTime == null) {
            try {
                // Only reached if both parses above fail, and unlike them it keeps milliseconds in
                // the output.
                DateFormat derbyTimeStampFormatterMilliSeconds = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                java.util.Date date = derbyTimeStampFormatterMilliSeconds.parse(localDateTime);
                if (date != null) {
                    /*
                     * Derby stores all date/time information in UTC, so
                     * produce and return ISO8601 datetime in UTC.
                     */
                    derbyTimeStampFormatterMilliSeconds.setTimeZone(TimeZone.getTimeZone("UTC"));
                    utcDateTime = derbyTimeStampFormatterMilliSeconds.format(date);
                }
            } catch (IllegalArgumentException | java.text.ParseException ex) {
            }
        }
        /*
         * Log the error if not able to handle the supplied date/time string.
         */
        if (utcDateTime == null) {
            if (LogSystem.isTraceEnabled(getClass())) {
                LogSystem.trace(getClass(), "Unable to get Derby timestamp for string <{0}>", localDateTime);
            }
        }
        // Null means no format matched; the failure is only traced, so callers must handle null.
        return utcDateTime;
    }
}
