package com.torlavex.festival.generalservices.datasource;

import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base class for generic database data sources. A data source is a means of
 * getting a jdbc <code>Connection</code> to the database.
 *
 */
public abstract class DatabaseDataSource {
    /**
     * The logger.
     */
    protected final Logger logger = LogManager.getLogger(getClass());

    private String driver;
    private String connectionUrl;
    /**
     * Single cached connection shared by every caller of getConnection; releaseConnection() closes
     * it and the next getConnection opens a new one.
     */
    private Connection conn;

    /* Template Methods */

    /**
     * Implementers must perform here all the necessary setup for setting up to
     * use the database.
     */
    protected abstract void initDatabase();

    /**
     * Initialises the data source for usage.
     */
    public final void init() {
        // initDatabase must run first, since it is what calls setDriver; with no driver set,
        // Class.forName would fail on a null name.
        initDatabase();
        try {
            Class.forName(driver);
        } catch (ClassNotFoundException ex) {
            LogSystem.error(DatabaseDataSource.class, "Unable to load the database driver <{0}>", driver);
            throw new InternalException(InternalException.Reason.CONFIGURATION_ERROR, "Unable to load the database driver <" + driver + ">", ex);
        }
    }

    /**
     * Loads the client driver.
     */
    private void loadClientDriver() {
        try {
            // Runs on every reconnect, not just once, so a driver class that cannot be
            // instantiated surfaces as a connection failure.
            Class.forName(driver).newInstance();
        } catch (Exception ex) {
            LogSystem.error(DatabaseDataSource.class, "Error loading the jdbc client driver <{0}> because <{1}>", driver, ex.getMessage());
            throw new InternalException(InternalException.Reason.CONFIGURATION_ERROR, "Unable to get a connection", ex);
        }
    }

    /**
     * Returns a connection for usage with accessing the database.
     *
     * @return a connection for accessing the database.
     */
    protected Connection getConnection() {
        try {
            // isClosed may itself throw SQLException, which the outer catch turns into the same
            // configuration error as a failed connect.
            if (conn == null || conn.isClosed()) {
                try {
                    loadClientDriver();
                    conn = DriverManager.getConnection(connectionUrl);
                } catch (SQLException ex) {
                    LogSystem.error(DatabaseDataSource.class, "Error getting connection: <{0}>", ex.getMessage());
                    throw new InternalException(InternalException.Reason.CONFIGURATION_ERROR, "Unable to get a connection", ex);
                }
            }
        } catch (SQLException ex) {
            LogSystem.error(DatabaseDataSource.class, "Error getting connection: <{0}>", ex.getMessage());
            throw new InternalException(InternalException.Reason.CONFIGURATION_ERROR, "Unable to get a connection", ex);
        }
        // Not synchronized: concurrent callers may each open a connection and only the last one
        // assigned stays cached.
        return conn;
    }

    /**
     * Closes the connection returned by the {@code getConnection} method.
     */
    protected void releaseConnection() {
        // Closes only the cached connection; it is reopened lazily by the next getConnection call.
        releaseConnection(conn);
    }

    /**
     * Closes the connection returned by the {@code getConnection} method.
     *
     * @param connection the connection to be released.
     */
    protected void releaseConnection(Connection connection) {
        try {
            // A null or already closed connection is ignored, so releasing twice is harmless.
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException ex) {
            LogSystem.error(getClass(), "Error releasing connection: <{0}>", ex.getMessage());
            throw new InternalException(InternalException.Reason.CONFIGURATION_ERROR, "Unable to release the connection", ex);
        }
    }

    /**
     * Sets the database driver for the connection.
     *
     * @param driver the driver to be set.
     */
    protected void setDriver(String driver) {
        // Null or empty names are rejected here, so init never reaches Class.forName with nothing
        // to load.
        if (driver == null || driver.length() == 0) {
            String msg = "Unable to set database driver because it is invalid.";
            LogSystem.error(getClass(), msg);
            throw new InternalException(InternalException.Reason.CONFIGURATION_ERROR, msg);
        }
        this.driver = driver;
    }

    /**
     * Sets the connection url.
     *
     * @param connectionUrl the url to use when connecting.
     */
    protected void setConnectionUrl(final String connectionUrl) {
        if (connectionUrl == null || connectionUrl.length() == 0) {
            String msg = "Unable to set the database connection url because the supplied value is invalid.";
            LogSystem.error(getClass(), msg);
            throw new InternalException(InternalException.Reason.CONFIGURATION_ERROR, msg);
        }
        // The regex replaces everything after "password=" up to the next ';', case-insensitive,
        // e.g. "...;password=abc;create=true" logs as "...;password=****;create=true".
        if (logger.isDebugEnabled()) {
            // Mask the password so it does not end up in the log
            LogSystem.debug(getClass(), "Setting the database connection url to <{0}>",
                    connectionUrl.replaceAll("(?i)password=[^;]*", "password=****"));
        }
        this.connectionUrl = connectionUrl;
    }

    /**
     * Checks if the supplied table exists in the supplied schema.
     *
     * @param schema the schema where to look in for the table.
     * @param tableName the table to look for.
     * @return <code>true</code> it the supplied table exists, <code>false</code>
     * otherwise.
     */
    protected boolean hasTable(String schema, String tableName) {
        // A null table name gives false without opening a connection; a null schema matches tables
        // in any schema.
        if (tableName == null) {
            return false;
        }
        boolean tableExists = false;
        String schemaInUpperCase = schema != null ? schema.toUpperCase() : null;
        Connection conn = getConnection();
        ResultSet rs = null;
        try {
            DatabaseMetaData meta = conn.getMetaData();
            // Names are upper-cased because unquoted identifiers are stored in upper case; the
            // rows are then compared ignoring case, since '_' and '%' in the name act as metadata
            // wildcards.
            rs = meta.getTables(null, schemaInUpperCase, tableName.toUpperCase(), new String[]{"TABLE"});
            while (rs.next()) {
                String currentTableName = rs.getString("TABLE_NAME");
                if (currentTableName.equalsIgnoreCase(tableName)) {
                    tableExists = true;
                }
            }
        } catch (SQLException ex) {
            if (logger.isTraceEnabled()) {
                LogSystem.trace(getClass(), "Unable to check if table <{0}> in schema <{1}> exists because <{2}>.", tableName.toUpperCase(), schemaInUpperCase, ex.getMessage());
            }
        }
        if (logger.isDebugEnabled()) {
            LogSystem.debug(getClass(), "Checking if table <{0}> in schema <{1}> returned <{2}>.", tableName.toUpperCase(), schemaInUpperCase, tableExists);
        }
        return tableExists;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("connection url={");
        // Prints the URL with the password masked, as in setConnectionUrl.
        buf.append(this.connectionUrl != null
                ? this.connectionUrl.replaceAll("(?i)password=[^;]*", "password=****") : null);
        buf.append("}");

        buf.append(", driver={");
        buf.append(this.driver);
        buf.append("}");

        return buf.toString();
    }
}
