/*
 * Keeps a TRS feed in Derby using three tables: trs.change_log holds events per URI, trs.base
 * holds a set of URIs, and trs.config holds a cutoffEvent id marking how far the base accounts for
 * the log. Writers append events under a unique (uri, change_type, sequence_id) key; when a batch
 * insert hits that key, they fall back to row-by-row inserts. Readers page events and base rows by
 * id window. Several queries decide which URIs currently exist by comparing each URI's latest 'D'
 * event with its latest other event. compactBaseSet folds the log window above the cutoff into
 * trs.base, then advances the cutoff, then prunes old events, in that order.
 */
package com.torlavex.festival.datalayer.trs.impl;

import com.torlavex.festival.datalayer.trs.TRSDataSource;
import com.torlavex.festival.datalayer.util.OslcUriBuilder;
import com.torlavex.festival.datamodel.api.DatabaseConfiguration;
import com.torlavex.festival.datamodel.impl.data.DatabaseConfigurationImpl;
import com.torlavex.festival.generalservices.authentication.FunctionalUserAuthenticationUtils;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.datasource.DerbyDataSource;
import com.torlavex.festival.generalservices.dc.BaseDataChange;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.licensing.PackageManager;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Timestamp;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Inherits getConnection and releaseConnection from DerbyDataSource and implements TRSDataSource.
 * Statements are prepared on the inherited connection, except in the compaction helpers, which
 * receive it as a parameter.
 */
public class TRSDerbyDAO extends DerbyDataSource implements TRSDataSource {

	protected final Logger logger = LogManager.getLogger(this.getClass());
	
	/**
	 * Second-precision pattern whose output Timestamp.valueOf can parse back. The round trip in
	 * the compaction code therefore drops milliseconds: a threshold computed at 10:45:12.789
	 * becomes 10:45:12. It formats in the JVM default time zone, the same zone Timestamp.valueOf
	 * reads in.
	 */
	protected final Format derbyTimeStampFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    /**
     * Used only by ensureAuthenticated. It must be set before that method runs; otherwise the
     * resulting exception is caught there and reported as an authentication failure.
     */
    private FunctionalUserAuthenticationUtils functionalUserAuthenticationUtils;
    
    /**
     * Returns the statements that create the TRS schema.
     * The init sql might be different for different datasources.
     */
    protected Set<String> getInitSql() {
        
        // LinkedHashSet keeps insertion order, so the statements come back in the order added
        // below. The schema must precede its tables, each table must precede its constraint or
        // index, and trs.config must precede its seed row.
        Set<String> sqlStatements = new LinkedHashSet<String>();
        
        String createSchema = "CREATE SCHEMA trs";
        
        // id is generated by Derby as an identity, so a later event gets a larger id than an
        // earlier one. Every read window and the compaction window are ranges of this id.
        // created_on defaults to the insert time and drives the age-based pruning.
        String createChangeLogTable = 
                "CREATE TABLE trs.change_log (\n" + 
                "  id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY CONSTRAINT TRS_CHANGE_LOG_ID_PK PRIMARY KEY,\n" + 
                "  uri VARCHAR(2048) NOT NULL,\n" +
                "  change_type CHAR(1) NOT NULL,\n" + 
                "  created_on TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,\n" + 
                "  sequence_id BIGINT NOT NULL\n" +
                ")";
        // This unique key makes the insert methods raise SQLIntegrityConstraintViolationException
        // for a repeated (uri, change_type, sequence_id), which they treat as already recorded.
        // For example, one uri cannot have two create events with sequence id 0, but it can have
        // create events with sequence ids 0 and 1.
        String alterChangeLogTable = 
                "ALTER TABLE trs.change_log ADD CONSTRAINT TRS_CL_U_EVT_1 UNIQUE (uri, change_type, sequence_id)";
        
        String createBaseTable = 
                "CREATE TABLE trs.base (\n" +
                "  id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY CONSTRAINT TRS_BASE_ID_PK PRIMARY KEY,\n" +
                "  uri VARCHAR(2048) NOT NULL\n" +
                ")";
        // Unique index on uri, so a URI appears in the base at most once. This is why
        // compactBaseSetInsert excludes URIs already in trs.base; one collision would otherwise
        // reject the whole insert.
        String alterBaseTable =
                "CREATE UNIQUE INDEX TRS_BASE_URI_IDX_1 ON trs.base(uri)";
        
        // Generic name/value store with one typed column per kind of value. This class reads and
        // writes only value_bigint of the cutoffEvent row.
        String createConfigTable =
                "CREATE TABLE trs.config (\n" +
                "  id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY CONSTRAINT TRS_CONFIG_ID_PK PRIMARY KEY,\n" +
                "  name VARCHAR(512) NOT NULL UNIQUE,\n" +
                "  description VARCHAR(2048),\n" +
                "  value_bigint BIGINT,\n" +
                "  value_varchar VARCHAR(512),\n" +
                "  value_timestamp TIMESTAMP,\n" +
                "  value_date DATE,\n" +
                "  value_time TIME\n" +
                ")";
        
        // Seeds the cutoffEvent row with NULL. getCutOffEventId reads that NULL as 0 through
        // ResultSet.getLong, so the first compaction window starts above id 0 and covers the whole
        // log.
        String insertConfigTable = 
                "INSERT INTO\n" +
                "  trs.config (name, description, value_bigint)\n" +
                "VALUES\n" +
                "  ('cutoffEvent', 'The event id of the most recent Change Log entry resource uri that is accounted for in the base', NULL)";
        
        sqlStatements.add(createSchema);
        sqlStatements.add(createChangeLogTable);
        sqlStatements.add(alterChangeLogTable);
        sqlStatements.add(createBaseTable);
        sqlStatements.add(alterBaseTable);
        sqlStatements.add(createConfigTable);
        sqlStatements.add(insertConfigTable);
        
        return sqlStatements;
    }
    
    /**
     * Reads the functional user consumer key from the configuration and asks the authentication
     * helper to authenticate it for the TRS user package. Any exception, from the configuration
     * lookup or from the helper, is logged and rethrown as an InternalException with reason
     * CODE_INVARIANT_VIOLATION. The caught exception's message and cause are not passed on.
     */
    protected void ensureAuthenticated() {
        try {
            String functionalUserConsumerKey = ConfigurationImpl.getInstance().getStringProperty(ConfigurationDefinition.StringProperty.FUNCTIONAL_USER_CONSUMER_KEY);
            this.functionalUserAuthenticationUtils.ensureAuthenticated(functionalUserConsumerKey, PackageManager.UserPackage.TRS_DOORS_CLIENT);
        }
        catch (Exception ex) {
            LogSystem.error(this.getClass(), "Unable to process the DCN request because the functional user is not authenticated", new Object[] {});
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[]{"Unable to process the DCN request because the functional user is not authenticated"});
        }
    }
    
    /**
     * Gives a URI a presence in the feed by appending a create event with sequence id 0, but only
     * when the URI is absent from both trs.base and trs.change_log. Any event counts, including a
     * 'D', so a URI whose only history is a deletion is left alone. Example: a URI with no base
     * row and no events gets one new row; a second call finds that row and inserts nothing.
     */
    private void initResource(String resourceUri) {
        
        PreparedStatement ps = null;
        
        try {
            
            // Holds the base count first and, if that is zero, the change log count. The insert
            // runs only when both came back 0.
            long totalChangeLogEvents = 0;
            
            // COUNT always returns one row, so the if only guards the read. Because of the unique
            // uri index, the base count here is 0 or 1.
            ps = getConnection().prepareStatement("SELECT COUNT(id) as total FROM trs.base WHERE uri = ?");
            ps.setString(1, resourceUri);
            ps.execute();
            
            //Get the total base entries found
            ResultSet rs = ps.getResultSet();
            if (rs.next()) {
                totalChangeLogEvents = rs.getLong("total");
            }
            // Closed before ps is reassigned so this statement is not left open; the finally block
            // only sees whichever statement ps holds last.
            ps.close();
            
            //The resource isn't in the base, so look for it in the change log
            if (0L == totalChangeLogEvents) {
                
                // Reached only when the base has no row for the uri. Counts every event for it,
                // whatever its type or sequence id.
                ps = getConnection().prepareStatement("SELECT COUNT(id) as total FROM trs.change_log WHERE uri = ?");
                ps.setString(1, resourceUri);
                ps.execute();
                
                //Get the total change log events found
                rs = ps.getResultSet();
                if (rs.next()) {
                    totalChangeLogEvents = rs.getLong("total");
                }
                ps.close();
            }
                
            //Insert the new change log create event
            if (0L == totalChangeLogEvents) {
                
                // id and created_on take their defaults, so Derby assigns the next event id and
                // the current time.
                ps = getConnection().prepareStatement("INSERT INTO trs.change_log (id, uri, change_type, created_on, sequence_id) VALUES (DEFAULT, ?, ?, DEFAULT, ?)");
                ps.setString(1, resourceUri);
                // Uses the CREATE change type id with sequence id 0. A repeat of this insert would
                // produce the same key, which the unique constraint rejects.
                ps.setString(2, BaseDataChange.ChangeType.CREATE.getId());
                ps.setLong(3, 0L);
                
                ps.executeUpdate();
                ps.close();
            }
        }
        //This exception may be thrown if an attempt is made
        //to create an event with the same uri, type and sequence id.  Fail gracefully.
        catch (SQLIntegrityConstraintViolationException ex) {
            if (LogSystem.isTraceEnabled(this.getClass())) {
                LogSystem.trace(this.getClass(), "Silently ignorning create change log failure because it already exists.  Derby message is <{0}>.", new Object[] {ex.getMessage(), });
            }
        }
        catch (Throwable ex) {
            // Any other failure, including a failure of the counting queries, reaches the caller
            // as an InternalException carrying only the message text.
            String msg = "Unable to add the change log event for database resource";
            LogSystem.error(this.getClass(), "{0} because <{1}>", new Object[] {msg, ex.getMessage(), });
            throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{msg + " because  " + ex.getMessage()});
        }
        finally {
            
            //Clean up the prepared statement
            if (ps != null) {
                // JDBC defines close on an already closed statement as having no effect, so this
                // repeat of the normal-path close does nothing there. If this close throws, its
                // exception replaces any exception already propagating.
                try {
                    ps.close();
                }
                catch (SQLException ex) {
                    LogSystem.error(this.getClass(), "Unable to close prepared statement because <{0}>", new Object[] {ex.getMessage(), });
                    throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{"Unable to close prepared statement because <" + ex.getMessage() +">"});
                }
            }
        }
    }
    
    /**
     * Adds create ('C') events with sequence id 0 for project-area URIs that should mirror rm
     * project URIs but are not yet extant in the feed. Both lists come from getExtantUrns, so only
     * URIs whose latest event is not a 'D' count. Example: with baseUri B, project B/rm/urn:x-P-
     * and no extant B/process/project-areas/urn:x-P- yield one event for the latter. Any '%' or
     * '_' inside baseUri also acts as a LIKE wildcard in both patterns.
     */
    private void migrateProjectsToProjectAreas(String baseUri) {
        // get all the projects from rm
        List<String> projectUris = getExtantUrns(baseUri + "/rm/urn:%-P-%");
        // get the project-areas that already exist
        List<String> existingProjectAreaUris = getExtantUrns(baseUri + "/process/project-areas/urn:%-P-");
        // Presized to the project count, which is the most entries it can receive.
        List<String> requiredProjectUris = new ArrayList<String>(projectUris.size());
        String requiredUri = null;
        for(String uri: projectUris) {
            // the project-area uri is the process project-areas path followed by the project's urn
            requiredUri = baseUri + "/process/project-areas/" + uri.substring(uri.indexOf("urn:"), uri.length());
            // contains compares whole strings, so a project area counts as present only when it
            // equals the derived URI exactly. The derived URI keeps everything from the first
            // "urn:" in the project URI onward.
            if(! existingProjectAreaUris.contains(requiredUri))
                requiredProjectUris.add(requiredUri);
        }   
        // add creation events for all the missing project-areas
        addChangeLogEvents(requiredProjectUris, "C");
        Configuration configuration = ConfigurationImpl.getInstance();
        if(configuration.getBooleanProperty(ConfigurationDefinition.BooleanProperty.LQE_REMOVE_DEPRECATED_PROJECTS)) {
        }
    }
     
    /*
     * Adds creation events for the database resources when LQE reporting is enabled.
     */
    protected void postInitSql() {
        
        // The flag is read on every call; when it is false, nothing is written.
        Configuration configuration = ConfigurationImpl.getInstance();
        if(configuration.getBooleanProperty(ConfigurationDefinition.BooleanProperty.LQE_REPORTING)) {
            DatabaseConfiguration databaseConfiguration = DatabaseConfigurationImpl.getInstance();
            // The two shape URIs are built from getDwaUri(); the other three come from
            // OslcUriBuilder.
            String baseUri = databaseConfiguration.getDwaUri();
            OslcUriBuilder oslcUriBuilder = new OslcUriBuilder();
            String databaseUri = oslcUriBuilder.getProjectAreaUri();
            String databaseServiceProviderUri = oslcUriBuilder.getProjectAreaServiceProviderUri();
            String dbAccessContextUri = oslcUriBuilder.getAccessContextUri();
            String reportingRequirementShapeURI = baseUri + "/rm/oslc/shape/reporting-rr11/requirement";
            String reportingRequirementCollectionShapeURI = baseUri + "/rm/oslc/shape/reporting-rr11/requirementCollection";
            // make sure that all the above resources are in the feed
            initResource(databaseUri);
            // Each call is independent, and initResource skips a URI that already has a base row
            // or any event. Running this again therefore adds no second event for these five URIs.
            initResource(databaseServiceProviderUri);
            initResource(dbAccessContextUri);
            initResource(reportingRequirementShapeURI);
            initResource(reportingRequirementCollectionShapeURI);
        }
    }

    @Override
    public void shutDown()
    {
        // Only releases the inherited connection; no table is touched.
        releaseConnection();
    }

    @Override
    public int addChangeLogEvent(String uri, String changeType, long sequenceId) {
        
        // Stays 0 when the insert is rejected as a duplicate, because executeUpdate throws before
        // the assignment. Callers that sum results, such as the batch fallbacks, therefore count
        // only new rows: first call 1, identical second call 0.
        int totalInserts = 0;
        
        // The null checks sit outside the try, so these InternalExceptions reach the caller
        // directly rather than through the catch-all below.
        if (uri == null) {
            String msg = "Unable to add the change log event because the uri is null.";
            LogSystem.debug(this.getClass(), msg, new Object[] {});
            throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{msg});
        }
        
        if (changeType == null) {
            String msg = "Unable to add the change log event because the change type is null.";
            LogSystem.debug(this.getClass(), msg, new Object[] {});
            throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{msg});
        }
        
        PreparedStatement ps = null;
        try {
          
            // The trace text is built only when trace is enabled. It shows the values inline,
            // while the statement below binds them as parameters.
            if (LogSystem.isTraceEnabled(this.getClass())) {
                LogSystem.trace(this.getClass(), "Running SQL: INSERT INTO trs.change_log (id, uri, change_type, created_on, sequence_id) VALUES (DEFAULT, {0}, {1}, DEFAULT, {2})", new Object[] {uri, changeType, sequenceId});
            }
            
            // Binds uri, type and sequence id; id and created_on use their defaults, as in
            // initResource.
            ps = getConnection().prepareStatement("INSERT INTO trs.change_log (id, uri, change_type, created_on, sequence_id) VALUES (DEFAULT, ?, ?, DEFAULT, ?)");
            ps.setString(1, uri);
            ps.setString(2, changeType);
            ps.setLong(3, sequenceId); 
            
            totalInserts = ps.executeUpdate();
            
            // A single-row VALUES insert reports 1. Any other count is only logged as a warning
            // and still returned.
            if (totalInserts != 1) {
                String msg = "Expecting only 1 change log event but <"+totalInserts+"> were added for uri <"+uri+">, type <"+changeType+">";
                LogSystem.warn(this.getClass(), "{0}", new Object[] {msg});
            }
            
            ps.close();
        }
        //This exception may be thrown if an attempt is made
        //to create an event with the same uri, type and sequence id.  Fail gracefully.
        catch (SQLIntegrityConstraintViolationException ex) {
            if (LogSystem.isTraceEnabled(this.getClass())) {
                LogSystem.trace(this.getClass(), "Silently ignorning the create change log event failure because the event already exists for sequence id <{0}>.  Derby message is <{1}>.", new Object[] {sequenceId, ex.getMessage(), });
            }
        }
        catch (Throwable ex) {
            // A failure other than a duplicate is rethrown with the uri and type in the message,
            // so the caller can see which event failed.
            String msg = "Unable to add the change log event for uri <"+uri+">, type <"+changeType+"> because <"+ex.getMessage()+">";
            LogSystem.error(this.getClass(), msg, new Object[] {});
            throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{msg});
        }
        finally {
            
            //Clean up the prepared statement
            if (ps != null) {
                try {
                    ps.close();
                }
                catch (SQLException ex) {
                    LogSystem.error(this.getClass(), "Unable to close prepared statement because <{0}>", new Object[] {ex.getMessage(), });
                    throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{"Unable to close prepared statement because <" + ex.getMessage() +">"});
                }
            }
        }
      // After the insert, or after an ignored duplicate, this looks up the row for the same key
      // and trace-logs its id; the unique key allows at most one match. The lookup does not change
      // the return value, and an SQLException here is printed rather than thrown.
      try {
        long id = -1l;
        ResultSet rs = null;
        String statement = "SELECT id FROM trs.change_log WHERE uri=? AND change_type=? AND sequence_id=?";
        ps = getConnection().prepareStatement(statement);
        ps.setString(1, uri);
        ps.setString(2, changeType);
        ps.setLong(3, sequenceId);
        ps.execute();
        rs = ps.getResultSet();
        while(rs.next()) {
          id = -1l;
          try
          {
            id = rs.getLong("id");
            if (LogSystem.isTraceEnabled(this.getClass())) {
              LogSystem.trace(this.getClass(), "Created change log id <{0}>", new Object[] { id });
            }
          }
          catch (InternalException ex)
          {
            LogSystem.warn(
                this.getClass(),
                "Skipping retreiving invalid change log entry ",
                new Object[] {});
          }
        }
      } catch(SQLException e) {
        e.printStackTrace();
      }
        
        return totalInserts;
    }
    
    /**
     * Adds one event per URI with sequence id 0, first trying a single INSERT. An empty or null list
     * returns 0 without touching the database.
     */
    public int addChangeLogEvents(List<String> uris, String changeType) {
        
        // Counts rows actually added: the batch count on success, or the sum of per-URI results
        // after a duplicate. Example: for [a, b, a] with neither present, the batch fails on the
        // second a, and the fallback returns 1 + 1 + 0 = 2.
        int totalInserts = 0;
        
        // A null or empty list returns 0 before the change type is checked, so a null type with no
        // URIs does not throw.
        if (uris == null || 0 == uris.size()) {
            return totalInserts;
        }
        
        if (changeType == null) {
            String msg = "Unable to add the change log event because the change type is null.";
            LogSystem.debug(this.getClass(), msg, new Object[] {});
            throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{msg});
        }
        
        PreparedStatement ps = null;
        try {
              
            if (LogSystem.isTraceEnabled(this.getClass())) {
                LogSystem.trace(this.getClass(), "Running SQL: INSERT INTO trs.change_log (id, uri, change_type, created_on, sequence_id) VALUES \n", new Object[] {});
                for(String uri: uris)
                  LogSystem.trace(this.getClass(), "(DEFAULT, {0}, {1}, DEFAULT, {2})", new Object[] {uri, changeType, "0"});
            }
            
            // One row of parameters per uri
            String sqlStatement = "INSERT INTO trs.change_log (id, uri, change_type, created_on, sequence_id) VALUES";
            // Builds one row group per URI. Example: two URIs give "VALUES (DEFAULT, ?, ?,
            // DEFAULT, 0), (DEFAULT, ?, ?, DEFAULT, 0)", with four parameters bound below. The
            // sequence id is the literal 0 in the SQL, not a parameter.
            for (int i = 0; i < uris.size(); i++) {
                sqlStatement = sqlStatement + (i == 0 ? " " : ", ") + "(DEFAULT, ?, ?, DEFAULT, 0)";
            }
            ps = getConnection().prepareStatement(sqlStatement);
            // Parameters run uri, type, uri, type and so on; the index advances by two per URI to
            // match the two placeholders in each row group.
            int parameterIndex = 1;
            for (String uri: uris) {
                ps.setString(parameterIndex++, uri);
                ps.setString(parameterIndex++, changeType);
            }
            
            // The whole list is one statement. When a duplicate (uri, type, 0) hits the unique
            // constraint, the statement fails as a whole, and the catch below inserts the URIs
            // one by one so only the duplicates are skipped.
            totalInserts = ps.executeUpdate();
            
            ps.close();
        }
        //This exception may be thrown if an attempt is made
        //to create an event with the same uri, type and sequence id.  Fail gracefully.
        catch (SQLIntegrityConstraintViolationException ex) {
            if (LogSystem.isTraceEnabled(this.getClass())) {
                LogSystem.trace(this.getClass(), "Silently ignorning the create change log event failure because the event already exists for sequence id <{0}>.  Derby message is <{1}>.", new Object[] {"0", ex.getMessage(), });
            }
            // The fallback skips null entries and inserts each other URI through
            // addChangeLogEvent, which absorbs its own duplicates. An InternalException thrown
            // inside this catch block is not caught by the catch-all below, so it reaches the
            // caller as is.
            for (String uri: uris) {
                if (uri != null) {
                    totalInserts += addChangeLogEvent(uri, changeType, 0L);
                }
            }
        }
        catch (Throwable ex) {
            // Any other failure aborts the whole list; no per-URI retry is made in that case.
            String msg = "Unable to add the change log events because <"+ex.getMessage()+">";
            LogSystem.error(this.getClass(), msg, new Object[] {});
            throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{msg});
        }
        finally {
            
            //Clean up the prepared statement
            if (ps != null) {
                try {
                    ps.close();
                }
                catch (SQLException ex) {
                    LogSystem.error(this.getClass(), "Unable to close prepared statement because <{0}>", new Object[] {ex.getMessage(), });
                    throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{"Unable to close prepared statement because <" + ex.getMessage() +">"});
                }
            }
        }
        
        return totalInserts;
    }

    @Override
    public int addChangeLogEventByMatchingUri(String changeType, String matchingUri, long sequenceId) {
        
        // Appends one event of the given type and sequence id for each URI that is extant in the
        // feed and matches the LIKE pattern. UNION already makes the selected URIs distinct, so
        // each is inserted at most once and the batch cannot collide with itself. Returns 0 when
        // nothing matches.
        int totalInserts = 0;
        int totalMatches = 0 ;
        
        if (changeType == null) {
            String msg = "Unable to add the change log event by container uri because the change type is null.";
            LogSystem.debug(this.getClass(), msg, new Object[] {});
            throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{msg});
        }
        
        if (matchingUri == null) {
            String msg = "Unable to add the change log event by container uri because the matchingUri is null.";
            LogSystem.debug(this.getClass(), msg, new Object[] {});
            throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{msg});
        }
        
        String sql = null;
        
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Filled while reading the select and reused by the duplicate fallback, so the fallback
        // retries exactly the URIs the batch tried.
        List<String> matchedUris = new ArrayList<String>();
        try {
            
            // The trace text repeats the query with the pattern written inline for reading; only
            // the parameterized statement below is executed.
            if (LogSystem.isTraceEnabled(this.getClass())) {
                
                StringBuilder sb = new StringBuilder();
                sb.append("SELECT DISTINCT b.uri, '"+changeType+"', "+sequenceId+" FROM trs.base b WHERE b.uri NOT IN (");
                sb.append("SELECT DISTINCT c.uri FROM trs.change_log c LEFT OUTER JOIN ");
                sb.append("(SELECT max(id) as id, uri FROM trs.change_log WHERE change_type != 'D' GROUP BY uri) d ON ");
                sb.append("d.uri = c.uri WHERE (c.change_type = 'D' AND (c.id > d.id OR d.id IS NULL))");
                sb.append(") and b.uri like '"+matchingUri+"' UNION SELECT DISTINCT c.uri, '"+changeType+"', "+sequenceId+" FROM trs.change_log c LEFT OUTER JOIN (SELECT max(id) as id, uri FROM trs.change_log WHERE change_type = 'D' GROUP BY uri) d ON c.uri = d.uri WHERE (c.change_type != 'D') AND (c.id > d.id OR d.id IS NULL) and c.uri like  '"+matchingUri+"'");

                LogSystem.trace(this.getClass(), sb.toString(), new Object[] {});
            }
            
            // Select the uris in the base that were not deleted afterwards and the uris in the change log
            // whose latest event is not a delete, both matching the given pattern
            String changeTypeLiteral = changeType.replace("'", "''");
            // A URI is selected if it is in trs.base and its latest change-log event is not a 'D'
            // (or it has none), or if its latest change-log event is not a 'D'. Example: base URI
            // X with events 12 'D' then 15 'M' is kept, since 12 is not above the latest non-'D'
            // id 15; with only 12 'D', X is dropped. The change type is spliced in with its quotes
            // doubled, so x'y becomes 'x''y'.
            sql = "SELECT DISTINCT b.uri, '"+changeTypeLiteral+"', "+sequenceId+" FROM trs.base b WHERE b.uri NOT IN (" +
                    "SELECT DISTINCT c.uri FROM trs.change_log c LEFT OUTER JOIN (SELECT max(id) as id, uri FROM trs.change_log WHERE change_type != 'D' GROUP BY uri) d ON d.uri = c.uri WHERE (c.change_type = 'D' AND (c.id > d.id OR d.id IS NULL))) and b.uri like ? UNION " +
                    "SELECT DISTINCT c.uri, '"+changeTypeLiteral+"', "+sequenceId+" FROM trs.change_log c LEFT OUTER JOIN (SELECT max(id) as id, uri FROM trs.change_log WHERE change_type = 'D' GROUP BY uri) d ON c.uri = d.uri WHERE (c.change_type != 'D') AND (c.id > d.id OR d.id IS NULL) and c.uri like  ?";
            ps = getConnection().prepareStatement(sql);
            // The same pattern is bound to both LIKE placeholders, one for each half of the UNION.
            ps.setString(1, matchingUri);
            ps.setString(2, matchingUri);
            
            // execute returns true when it yields a result set, as a SELECT does. The INSERT text
            // starts here and grows by one "(?, ?, ?)," line per row read.
            if(ps.execute())
            {
                rs = ps.getResultSet();
                
                // build a new sql with all the entries
                sql = "INSERT INTO trs.change_log (uri, change_type, sequence_id) VALUES\n";
                
                while (rs.next()) {
                    try {
                        sql = sql + "(?, ?, ?),\n";
                        // Only the uri column is read. The constant type and sequence columns of
                        // the select are ignored, and the insert binds the method arguments
                        // instead.
                        matchedUris.add(rs.getString("uri"));
                        totalMatches++;
                    }
                    catch (InternalException ex) {
                        String msg = "Unable to add the change log event by container uri for type <"+changeType+">, matching uri condition <"+matchingUri+">";
                        LogSystem.error(this.getClass(), "{0} because <{1}>", new Object[] {msg, ex.getMessage(), });
                        throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{msg + " because  " + ex.getMessage()});
                    }
                }
            }
            
            // The select is closed here because ps is about to be replaced by the insert, which
            // the finally block then closes.
            ps.close();
            
            // With no matches, the insert is skipped and 0 is returned. Otherwise the last two
            // characters, the comma and newline of the last row, are cut; for two matches the text
            // ends "(?, ?, ?),\n(?, ?, ?)".
            if(totalMatches > 0) {
                // remove the last comma and newline, then execute sql
                sql = sql.substring(0, sql.length() - 2);
                ps = getConnection().prepareStatement(sql);
                // Three parameters per match, in row order: uri, type, sequence id.
                int parameterIndex = 1;
                for (String matchedUri : matchedUris) {
                    ps.setString(parameterIndex++, matchedUri);
                    ps.setString(parameterIndex++, changeType);
                    ps.setLong(parameterIndex++, sequenceId);
                }
                totalInserts = ps.executeUpdate();
            }
        }
        catch (SQLIntegrityConstraintViolationException ex) {
            // When the batch hits an existing (uri, type, sequence id) key, the matched URIs are
            // inserted one by one with the same sequence id, so only the ones already present are
            // skipped. An InternalException from addChangeLogEvent propagates from inside this
            // catch block.
            if (LogSystem.isTraceEnabled(this.getClass())) {
                LogSystem.trace(this.getClass(), "Silently ignorning create change log failure because it already exists.  Derby message is <{0}>.", new Object[] {ex.getMessage(), });
            }
            for (String matchedUri : matchedUris) {
                totalInserts += addChangeLogEvent(matchedUri, changeType, sequenceId);
            }
        }
        catch (Throwable ex) {
            String msg = "Unable to add the change log event by container uri for type <"+changeType+">, matching uri condition <"+matchingUri+">";
            LogSystem.error(this.getClass(), "{0} because <{1}>", new Object[] {msg, ex.getMessage(), });
            throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{msg + " because  " + ex.getMessage()});
        }
        finally {
            
            //Clean up the prepared statement
            if (ps != null) {
                try {
                    ps.close();
                }
                catch (SQLException ex) {
                    LogSystem.error(this.getClass(), "Unable to close prepared statement because <{0}>", new Object[] {ex.getMessage(), });
                    throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{"Unable to close prepared statement because <" + ex.getMessage() +">"});
                }
            }
        }
        
        return totalInserts;
    }
    
    @Override
    public List<TRSChangeLogEvent> getChangeLogEvents(int maxResults) {
        
        // The window ends at the newest id and reaches back maxResults ids, not maxResults rows.
        // Example: newest id 120 and maxResults 50 give (70, 120], so ids 71 to 120; if pruning
        // removed some of those, fewer than 50 events come back. An empty log gives max 0 and an
        // empty list, and a negative maxResults makes min exceed max, which also yields an empty
        // list.
        long maxEventId = getMaxChangeLogEventId();
        long minEventId = maxEventId - maxResults;

        return getChangeLogEvents(maxEventId, minEventId);
    }
    
    @Override
    public List<TRSChangeLogEvent> getChangeLogEvents(long maxEventId, long minEventId) {
        
        // Filled in the query's descending id order, so the newest event comes first.
        List<TRSChangeLogEvent> changeLogEvents = new LinkedList<TRSChangeLogEvent>();
        
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {

            if (LogSystem.isTraceEnabled(this.getClass())) {
                LogSystem.trace(this.getClass(), "Running SQL: SELECT id, uri, change_type, created_on FROM trs.change_log WHERE id <= ({0}) AND id > ({1}) ORDER BY id DESC", new Object[] {maxEventId, minEventId});
            }
            
            // The window is half-open, id > min and id <= max. Consecutive calls with (max, min)
            // and then (min, min - n) therefore neither overlap nor skip ids.
            ps = getConnection().prepareStatement("SELECT id, uri, change_type, created_on FROM trs.change_log WHERE id <= ? AND id > ? ORDER BY id DESC");
            ps.setLong(1, maxEventId);
            ps.setLong(2, minEventId);
            
            ps.execute();
            
            //Get the change log events found
            rs = ps.getResultSet();
            
            TRSChangeLogEvent event = null;
            
            long id = -1L;
            String type = null;
            String uri = null;
            Timestamp createdOn = null;
            
            // Build an event for each row
            while (rs.next()) {

                id = -1L;
                type = null;
                uri = null;
                createdOn = null;
                
                // An InternalException while building one event skips only that row and is logged.
                // Any other exception aborts the whole read through the outer catch.
                try {
                
                    id = rs.getLong("id");
                    type = rs.getString("change_type");
                    uri = rs.getString("uri");
                    createdOn = rs.getTimestamp("created_on");
                    
                    // Each row becomes a TRSChangeLogEvent carrying id, type, uri and created_on;
                    // getCutOffEventUrn builds the same kind of object from a single row.
                    event = new TRSChangeLogEvent(id, type, uri, createdOn);
                    changeLogEvents.add(event);

                    if (LogSystem.isTraceEnabled(this.getClass())) {
                        LogSystem.trace(this.getClass(), "Retreiving change log event <{0}>", new Object[] {event});
                    }
                }
                catch (InternalException ex) {
                   LogSystem.warn(this.getClass(), "Skipping retreiving invalid change log entry <{0}> found between max event id <{1}> and min event id <{2}>", new Object[] {maxEventId, minEventId, ex.getMessage() });
               }
            }

            if (LogSystem.isDebugEnabled(this.getClass())) {
                LogSystem.debug(this.getClass(), "Retrieved <{0}> TRS change log events between max event id <{1}> and min event id <{2}>", new Object[] {changeLogEvents.size(), maxEventId, minEventId});
            }
            
            //Close resources
            rs.close();
            ps.close();
        }
        catch (Throwable ex) {
            String msg = "Unable to select the change log events for max event id <"+maxEventId+"> and min event id <"+minEventId+">";
            LogSystem.error(this.getClass(), "{0} because <{1}>", new Object[] {msg, ex.getMessage(), });
            throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{msg + " because  " + ex.getMessage()});
        }
        finally {
            
            //Clean up the resultSet
            if (rs != null) {
                // Repeats the closes from the normal path. JDBC close on an already closed object
                // has no effect, and this path matters when an exception skipped those closes.
                try {
                    rs.close();
                }
                catch (SQLException ex) {
                    LogSystem.error(this.getClass(), "Unable to close the result set because <{0}>", new Object[] {ex.getMessage(), });
                    throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{"Unable to close result set because <" + ex.getMessage() +">"});
                }
            }
            
            //Clean up the prepared statement
            if (ps != null) {
                try {
                    ps.close();
                }
                catch (SQLException ex) {
                    LogSystem.error(this.getClass(), "Unable to close prepared statement because <{0}>", new Object[] {ex.getMessage(), });
                    throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{"Unable to close prepared statement because <" + ex.getMessage() +">"});
                }
            }
        }
        
        return changeLogEvents;
    }

    @Override
    public long getMaxChangeLogEventId() {
        
        // MAX over an empty table returns one row holding NULL, which getLong turns into 0, so an
        // empty log reports 0.
        long maxEventId = 0;
        
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            
          LogSystem.trace(this.getClass(), "Running SQL: SELECT MAX(id) AS max_event_id FROM trs.change_log", new Object[] {});
            
            ps = getConnection().prepareStatement("SELECT MAX(id) AS max_event_id FROM trs.change_log");
            ps.execute();
            
            //Get the max change log event id
            rs = ps.getResultSet();
            
            if (rs.next()) {
                
                try {
                    
                    maxEventId = rs.getLong("max_event_id");
                    
                    if (LogSystem.isTraceEnabled(this.getClass())) {
                        LogSystem.trace(this.getClass(), "Retreiving max change log event id <{0}>", new Object[] {maxEventId});
                    }
                }
                catch (InternalException ex) {
                   LogSystem.warn(this.getClass(), "Unable to select the max event id.  Using default max event id <{0}>.", new Object[] {maxEventId, ex.getMessage() });
                }
            }
            
            if (LogSystem.isTraceEnabled(this.getClass())) {
                LogSystem.trace(this.getClass(), "Retrieved TRS max event id <{0}>", new Object[] {maxEventId});
            }
            
            //Close resources
            rs.close();
            ps.close();
        }
        catch (Throwable ex) {
            String msg = "Unable to select the max event id";
            LogSystem.error(this.getClass(), "{0} because <{1}>", new Object[] {msg, ex.getMessage(), });
            throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{msg + " because  " + ex.getMessage()});
        }
        finally {
            
            //Clean up the resultSet
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (SQLException ex) {
                    LogSystem.error(this.getClass(), "Unable to close the result set because <{0}>", new Object[] {ex.getMessage(), });
                    throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{"Unable to close result set because <" + ex.getMessage() + ">"});
                }
            }
            
            //Clean up the prepared statement
            if (ps != null) {
                try {
                    ps.close();
                }
                catch (SQLException ex) {
                    LogSystem.error(this.getClass(), "Unable to close prepared statement because <{0}>", new Object[] {ex.getMessage(), });
                    throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{"Unable to close prepared statement because <" + ex.getMessage() + ">"});
                }
            }
        }
        
        return maxEventId;
    }
    
    @Override
    public List<TRSBaseResource> getBaseResources(int maxResults) {

        // Same window arithmetic as getChangeLogEvents(int), but over trs.base ids. Example: max
        // base id 40 and maxResults 100 give (-60, 40], which covers every base row.
        long maxEventId = getMaxBaseResourceId();
        long minEventId = maxEventId - maxResults;
        
        return getBaseResources(maxEventId, minEventId);
    }
    
    @Override
    public List<TRSBaseResource> getBaseResources(long maxResourceId, long minResourceId) {

        // The query has no ORDER BY, so rows arrive in whatever order Derby returns them.
        List<TRSBaseResource> baseResources = new LinkedList<TRSBaseResource>();
        
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {

            if (LogSystem.isTraceEnabled(this.getClass())) {
                LogSystem.trace(this.getClass(), "Running SQL: SELECT id, uri FROM trs.base WHERE id <= {0} AND id > {1}", new Object[] {maxResourceId, minResourceId});
            }
            
            // Same half-open window (min, max] as the change log reader.
            ps = getConnection().prepareStatement("SELECT id, uri FROM trs.base WHERE id <= ? AND id > ?");
            ps.setLong(1, maxResourceId);
            ps.setLong(2, minResourceId);
            ps.execute();
            
            //Get the base resources found
            rs = ps.getResultSet();
            
            TRSBaseResource resource = null;

            long id = -1L;
            String uri = null;
            
            // Build a resource for each row
            while (rs.next()) {

                id = -1L;
                uri = null;
                
                // As in the change log reader, an InternalException while building one resource
                // skips only that row.
                try {
                
                    id = rs.getLong("id");
                    uri = rs.getString("uri");
                    
                    resource = new TRSBaseResource(id, uri);
                    baseResources.add(resource);

                    if (LogSystem.isTraceEnabled(this.getClass())) {
                        LogSystem.trace(this.getClass(), "Retreiving base resource <{0}>", new Object[] {resource});
                    }
                }
                catch (InternalException ex) {
                    LogSystem.warn(this.getClass(), "Skipping retrieving invalid base resource <{0}> found max id <{1}> and min id <{2}>", new Object[] {maxResourceId, minResourceId, ex.getMessage() });
                }
            }

            if (LogSystem.isDebugEnabled(this.getClass())) {
                LogSystem.debug(this.getClass(), "Retrieved <{0}> TRS base resource between max id <{1}> and min id <{2}>", new Object[] {baseResources.size(), maxResourceId, minResourceId});
            }
            
            //Close resources
            rs.close();
            ps.close();
        }
        catch (Throwable ex) {
            String msg = "Unable to select the base resources for max id <"+maxResourceId+"> and min id <"+minResourceId+">";
            LogSystem.error(this.getClass(), "{0} because <{1}>", new Object[] {msg, ex.getMessage(), });
            throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{msg + " because  " + ex.getMessage()});
        }
        finally {
            
            //Clean up the resultSet
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (SQLException ex) {
                    LogSystem.error(this.getClass(), "Unable to close the result set because <{0}>", new Object[] {ex.getMessage(), });
                    throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{"Unable to close result set because <" + ex.getMessage() +">"});
                }
            }
            
            //Clean up the prepared statement
            if (ps != null) {
                try {
                    ps.close();
                }
                catch (SQLException ex) {
                    LogSystem.error(this.getClass(), "Unable to close prepared statement because <{0}>", new Object[] {ex.getMessage(), });
                    throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{"Unable to close prepared statement because <" + ex.getMessage() +">"});
                }
            }
        }
        
        return baseResources;
    }

    @Override
    public long getMaxBaseResourceId() {
        
        // An empty trs.base yields 0, through the same NULL-to-0 reading as
        // getMaxChangeLogEventId.
        long maxResourceId = 0;
        
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            
            LogSystem.trace(this.getClass(), "Running SQL: SELECT MAX(id) AS max_event_id FROM trs.base", new Object[] {});
            
            ps = getConnection().prepareStatement("SELECT MAX(id) AS max_event_id FROM trs.base");
            ps.execute();
            
            //Get the max base resource id
            rs = ps.getResultSet();
            
            if (rs.next()) {
                
                try {
                    
                    maxResourceId = rs.getLong("max_event_id");
                    
                    if (LogSystem.isTraceEnabled(this.getClass())) {
                        LogSystem.trace(this.getClass(), "Retreiving max base resource id id <{0}>", new Object[] {maxResourceId});
                    }
                }
                catch (InternalException ex) {
                    LogSystem.warn(this.getClass(), "Unable to select the max event id.  Using default max base resource id <{0}> because <{1}>.", new Object[] {maxResourceId, ex.getMessage() });
                }
            }
            
            if (LogSystem.isDebugEnabled(this.getClass())) {
                LogSystem.debug(this.getClass(), "Retrieved TRS max base resource id <{0}>", new Object[] {maxResourceId});
            }
            
            //Close resources
            rs.close();
            ps.close();
        }
        catch (Throwable ex) {
            String msg = "Unable to select the max base resource id";
            LogSystem.error(this.getClass(), "{0} because <{1}>", new Object[] {msg, ex.getMessage(), });
            throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{msg + " because <" + ex.getMessage()+">"});
        }
        finally {
            
            //Clean up the resultSet
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (SQLException ex) {
                    LogSystem.error(this.getClass(), "Unable to close the result set because <{0}>", new Object[] {ex.getMessage(), });
                    throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{"Unable to close result set because <" + ex.getMessage() +">"});
                }
            }
            
            //Clean up the prepared statement
            if (ps != null) {
                try {
                    ps.close();
                }
                catch (SQLException ex) {
                    LogSystem.error(this.getClass(), "Unable to close prepared statement because <{0}>", new Object[] {ex.getMessage(), });
                    throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{"Unable to close prepared statement because <" + ex.getMessage() +">"});
                }
            }
        }
        
        return maxResourceId;
    }

    @Override
    public long getCutOffEventId() {
        
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        // -1 is returned only when no cutoffEvent row exists. The seeded row holds NULL until
        // setCutOffEventId runs, and getLong returns 0 for that NULL, so a fresh schema reports 0.
        long cutOffEventId = -1;
        
        try {
            
            LogSystem.trace(this.getClass(), "Running SQL: SELECT value_bigint FROM trs.config WHERE name = 'cutoffEvent'", new Object[] {});
            
            ps = getConnection().prepareStatement("SELECT value_bigint FROM trs.config WHERE name = 'cutoffEvent'");
            
            rs = ps.executeQuery();
            
            if (rs.next()) {
                cutOffEventId = rs.getLong("value_bigint");
            }
            
            if (LogSystem.isTraceEnabled(this.getClass())) {
                LogSystem.trace(this.getClass(), "Retrieved TRS cutoffEvent id <{0}>", new Object[] {cutOffEventId});
            }
            
            //Close connection resources
            if (rs != null) {
                rs.close();
            }
            ps.close();
        }
        catch (Throwable ex) {
            String msg = "Unable to select the cutoffEvent id";
            LogSystem.error(this.getClass(), "{0} because <{1}>", new Object[] {msg, ex.getMessage(), });
            throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{msg + " because  " + ex.getMessage()});
        }
        finally {
            
            //Clean up the resultSet
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (SQLException ex) {
                    LogSystem.error(this.getClass(), "Unable to close the result set because <{0}>", new Object[] {ex.getMessage(), });
                    throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{"Unable to close result set because <" + ex.getMessage() +">"});
                }
            }
            
            //Clean up the prepared statement
            if (ps != null) {
                try {
                    ps.close();
                }
                catch (SQLException ex) {
                    LogSystem.error(this.getClass(), "Unable to close prepared statement because <{0}>", new Object[] {ex.getMessage(), });
                    throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{"Unable to close prepared statement because <" + ex.getMessage() +">"});
                }
            }
        }
        
        return cutOffEventId;
    }

    @Override
    public String getCutOffEventUrn() {
        
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        // Joins the cutoff value to the change-log row with that id and builds a TRSChangeLogEvent
        // only to take its URN. Returns null when the cutoff is NULL or no event with that id
        // exists. The compaction that sets the cutoff to an id deletes only ids below it, so that
        // event remains.
        String cutOffEventUrn = null;
        
        try {
            
            LogSystem.trace(this.getClass(), "Running SQL: SELECT cl.* FROM trs.config cfg, trs.change_log cl WHERE cfg.name = 'cutoffEvent' AND cfg.value_bigint = cl.id", new Object[] {});
            
            // cl.* is read by column name below, so the column order of trs.change_log does not
            // matter here.
            ps = getConnection().prepareStatement("SELECT cl.* FROM trs.config cfg, trs.change_log cl WHERE cfg.name = 'cutoffEvent' AND cfg.value_bigint = cl.id");
            
            rs = ps.executeQuery();
            
            if (rs.next()) {
                long id = rs.getLong("id");
                String type = rs.getString("change_type");
                String uri = rs.getString("uri");
                Timestamp createdOn = rs.getTimestamp("created_on");
                TRSChangeLogEvent event = new TRSChangeLogEvent(id, type, uri, createdOn);
                
                cutOffEventUrn = event.getUrn();
            }
            
            if (LogSystem.isTraceEnabled(this.getClass())) {
                LogSystem.trace(this.getClass(), "Retrieved TRS cutoffEvent id <{0}>", new Object[] {cutOffEventUrn});
            }
            
            //Close connection resources
            if (rs != null) {
                rs.close();
            }
            ps.close();
        }
        catch (Throwable ex) {
            String msg = "Unable to select the cutoffEvent urn";
            LogSystem.error(this.getClass(), "{0} because <{1}>", new Object[] {msg, ex.getMessage(), });
            throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{msg + " because  " + ex.getMessage()});
        }
        finally {
            
            //Clean up the resultSet
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (SQLException ex) {
                    LogSystem.error(this.getClass(), "Unable to close the result set because <{0}>", new Object[] {ex.getMessage(), });
                    throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{"Unable to close result set because <" + ex.getMessage() +">"});
                }
            }
            
            //Clean up the prepared statement
            if (ps != null) {
                try {
                    ps.close();
                }
                catch (SQLException ex) {
                    LogSystem.error(this.getClass(), "Unable to close prepared statement because <{0}>", new Object[] {ex.getMessage(), });
                    throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{"Unable to close prepared statement because <" + ex.getMessage() +">"});
                }
            }
        }
        
        return cutOffEventUrn;
    }

    @Override
    public int setCutOffEventId(Long cutOffEventId) {
        
        // Holds the executeUpdate count: 1 normally, or 0 when the cutoffEvent row is missing. A 0
        // is logged as a warning and returned; failures throw instead of returning.
        int totalUpdates = -1;
        
        // A null id throws before any SQL runs; otherwise the Long is unboxed by setLong below.
        if (cutOffEventId == null) {
            String msg = "Unable to set the cutoff event id because the id is null.";
            LogSystem.debug(this.getClass(), msg, new Object[] {});
            throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{msg});
        }
        
        PreparedStatement ps = null;
        try {
            
            if (LogSystem.isTraceEnabled(this.getClass())) {
                LogSystem.trace(this.getClass(), "Running SQL: UPDATE trs.config SET value_bigint = '{0}' WHERE name = 'cutoffEvent')", new Object[] {cutOffEventId});
            }
            
            // The name is a literal and only the value is bound. name is UNIQUE in trs.config, so
            // at most one row changes.
            ps = getConnection().prepareStatement("UPDATE trs.config SET value_bigint = ? WHERE name = 'cutoffEvent'");
            ps.setLong(1, cutOffEventId);
            
            totalUpdates = ps.executeUpdate();
            
            if (LogSystem.isTraceEnabled(this.getClass())) {
                LogSystem.trace(this.getClass(), "Set the TRS cutoffEvent id to <{0}>", new Object[] {cutOffEventId});
            }
            if(totalUpdates != 1) {
                LogSystem.warn(this.getClass(), "Expecting only 1 row to be updated but found <{0}> when setting the cutoffEvent id for id <{1}>", new Object[] {totalUpdates, cutOffEventId});
            }
            
            ps.close();
        }
        catch (Throwable ex) {
            String msg = "Unable to set the cutoffEvent id for id <"+cutOffEventId+">";
            LogSystem.error(this.getClass(), "{0} because <{1}>", new Object[] {msg, ex.getMessage(), });
            throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{msg + " because  " + ex.getMessage()});
        }
        finally {
            
            //Clean up the prepared statement
            if (ps != null) {
                try {
                    ps.close();
                }
                catch (SQLException ex) {
                    LogSystem.error(this.getClass(), "Unable to close prepared statement because <{0}>", new Object[] {ex.getMessage(), });
                    throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{"Unable to close prepared statement because <" + ex.getMessage() +">"});
                }
            }
        }
        
        return totalUpdates;
    }
    
    @Override
    public void compactBaseSet(int compactBaseSetMinEventAge) {
        
        // Reads the cutoff, its URN and the newest event id once, so every step works on the same
        // window (cutoff, max]. Events added after the max was read stay above the new cutoff for
        // the next run. Base inserts and deletes use the old cutoff; the cutoff then moves to max,
        // and old events are pruned last, sparing the row at max.
        try {
            
            long cutOffEventId = getCutOffEventId();
            String cutOffEventUrn = getCutOffEventUrn();
            long maxChangeLogEventId= getMaxChangeLogEventId();
            
            if (LogSystem.isTraceEnabled(this.getClass())) {
                // Pre and post stats use the same old cutoff and max. After a run, the insert and
                // delete candidate counts for that window show 0, provided nothing else changed
                // trs.base in between, because each qualifying URI has been added or removed.
                String logStats = getCompactBaseSetLogStats(getConnection(), cutOffEventId, cutOffEventUrn, maxChangeLogEventId, compactBaseSetMinEventAge);
                LogSystem.trace(this.getClass(), "TRS compact base set - pre stats: " + logStats, new Object[] {});
            }
            
            // Insert runs before delete. For a URI whose window events are only 'C', 'M' and 'D',
            // its latest event decides which of the two applies, so no such URI is both added and
            // removed.
            int compactBaseSetInsertCount = compactBaseSetInsert(getConnection(), cutOffEventId, maxChangeLogEventId);
            int compactBaseSetDeleteCount = compactBaseSetDelete(getConnection(), cutOffEventId, maxChangeLogEventId);
            // setCutOffEventId prepares its own statement on getConnection(), while the other
            // steps take the connection as a parameter.
            int updateCutOffEventIdCount = setCutOffEventId(maxChangeLogEventId);
            // compactBaseSetMinEventAge is in minutes; see deleteEligibleChangeLogEvents for how
            // the age threshold and the max bound combine.
            int deleteChangeLogEventsCount = deleteEligibleChangeLogEvents(getConnection(), cutOffEventId, maxChangeLogEventId, compactBaseSetMinEventAge);
            
            if (LogSystem.isDebugEnabled(this.getClass())) {
                LogSystem.debug(this.getClass(), "Compact base set sql row counts: insert base=<{0}>, delete base=<{1}>, delete eligilble change log events=<{2}>, cut off event=<{3}>", new Object[] {compactBaseSetInsertCount, compactBaseSetDeleteCount, deleteChangeLogEventsCount, updateCutOffEventIdCount});
            }
            
            if (LogSystem.isTraceEnabled(this.getClass())) {
                String logStats = getCompactBaseSetLogStats(getConnection(), cutOffEventId, cutOffEventUrn, maxChangeLogEventId, compactBaseSetMinEventAge);
                LogSystem.trace(this.getClass(), "TRS compact base set - post stats: " + logStats, new Object[] {});
            }
        }
        catch (Throwable ex) {
            // Each step already throws its own InternalException; this catch only logs and wraps
            // it once more. Nothing here undoes steps that ran before the failure.
            LogSystem.error(this.getClass(), "Unable to compact base set because <{0}>", new Object[] {ex.getMessage(), });
            throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{"Unable to compact base set because <" + ex.getMessage() + ">"});
        }
    }
    
    /**
     * Adds to trs.base each URI that, within (cutoff, max], has a 'C' or 'M' event later than its
     * latest 'D' in that window (or has no 'D' there), and is not already in the base. Example:
     * cutoff 4, max 10, URI X with 5 'C', 7 'D', 9 'M' is added through row 9; URI Y with 6 'C', 8
     * 'D' is not. Returns the inserted row count.
     */
    private int compactBaseSetInsert(Connection conn, long cutOffEventId, long maxChangeLogEventId) {
        
        int totalInserts = -1;
        
        PreparedStatement ps = null;
        try {
            
            if (LogSystem.isTraceEnabled(this.getClass())) {
                String logSql =
                "INSERT INTO trs.base (uri) " + 
                "SELECT DISTINCT c.uri " +
                "FROM trs.change_log c LEFT OUTER JOIN " +
                "(SELECT max(id) as id, uri FROM trs.change_log " + 
                "WHERE id > "+cutOffEventId+" AND id <= "+maxChangeLogEventId+" AND change_type = 'D' " + 
                "GROUP BY uri) d ON c.uri = d.uri " +
                "WHERE (c.change_type = 'C' OR c.change_type = 'M') " +
                "AND (c.id > d.id OR d.id IS NULL) " +
                "AND c.id > "+cutOffEventId+" AND c.id <= "+maxChangeLogEventId+" "+
                "AND c.uri NOT IN (SELECT uri from trs.base)";
                LogSystem.trace(this.getClass(), "Running SQL: " + logSql, new Object[] {});
            }
            
            // DISTINCT collapses a URI with several qualifying events to one row, and the NOT IN
            // trs.base condition keeps the unique uri index from rejecting the statement.
            String psInsertSql =
            "INSERT INTO trs.base (uri) " + 
            "SELECT DISTINCT c.uri " +
            "FROM trs.change_log c LEFT OUTER JOIN " +
            "(SELECT max(id) as id, uri FROM trs.change_log " + 
            "WHERE id > ? AND id <= ? AND change_type = 'D' " + 
            "GROUP BY uri) d ON c.uri = d.uri " +
            "WHERE (c.change_type = 'C' OR c.change_type = 'M') " +
            "AND (c.id > d.id OR d.id IS NULL) " +
            "AND c.id > ? AND c.id <= ? "+
            "AND c.uri NOT IN (SELECT uri from trs.base)";
            ps = conn.prepareStatement(psInsertSql);
            // Parameters 1 and 2 bound the 'D' subquery, and 3 and 4 bound the outer events. Both
            // use the same window, so a 'D' at or below the cutoff does not hide a later create or
            // modify.
            ps.setLong(1, cutOffEventId);
            ps.setLong(2, maxChangeLogEventId);
            ps.setLong(3, cutOffEventId);
            ps.setLong(4, maxChangeLogEventId);
            totalInserts = ps.executeUpdate();
            
            //Close connection resources
            ps.close();
        }
        catch (Throwable ex) {
            String msg = "Unable to gather stats for the total number of change log events to process for cut off event id <"+cutOffEventId+"> and max change log event id  <"+maxChangeLogEventId+"> because <"+ex.getMessage()+">.";
            LogSystem.error(this.getClass(), msg, new Object[] {});
            throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{msg});
        }
        finally {
            
            //Clean up the prepared statement
            if (ps != null) {
                try {
                    ps.close();
                }
                catch (SQLException ex) {
                    LogSystem.error(this.getClass(), "Unable to close prepared statement because <{0}>" + ex.getMessage(), new Object[] {});
                    throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{"Unable to close prepared statement because <" + ex.getMessage() +">"});
                }
            }
        }
        
        return totalInserts;
    }
    
    /**
     * Removes from trs.base each URI that has a 'D' event within (cutoff, max] later than its
     * latest non-'D' event in that window, or that has no non-'D' event there. With the insert
     * example, Y (8 'D' after 6 'C') is removed and X (9 'M' after 7 'D') stays. Returns the
     * deleted row count.
     */
    private int compactBaseSetDelete(Connection conn, long cutOffEventId, long maxChangeLogEventId) {
        
        int totalDeletes = -1;
        
        PreparedStatement ps = null;
        try {
                
            if (LogSystem.isTraceEnabled(this.getClass())) {
                String logSql =
                "DELETE FROM trs.base b WHERE b.uri IN (" + 
                "SELECT DISTINCT d.uri " +
                "FROM trs.change_log d " +
                "LEFT OUTER JOIN " +
                "(SELECT max(id) as id, uri FROM trs.change_log " +
                "WHERE id > "+cutOffEventId+" AND id <= "+maxChangeLogEventId+" AND change_type != 'D' " + 
                "GROUP BY uri) cm ON d.uri = cm.uri " +
                "WHERE d.change_type = 'D' " +
                "AND (d.id > cm.id OR cm.id IS NULL) " + 
                "AND d.id > "+cutOffEventId+" AND d.id <= "+maxChangeLogEventId+" "+
                "AND d.uri IN (SELECT uri from trs.base))";
                LogSystem.trace(this.getClass(), "Running SQL: " + logSql, new Object[] {});
            }
            
            // The IN trs.base filter restricts the subquery to URIs that the delete can actually
            // hit; URIs present only in the log are ignored.
            String psDeleteSql =
            "DELETE FROM trs.base b WHERE b.uri IN (" + 
            "SELECT DISTINCT d.uri " +
            "FROM trs.change_log d " +
            "LEFT OUTER JOIN " +
            "(SELECT max(id) as id, uri FROM trs.change_log " +
            "WHERE id > ? AND id <= ? AND change_type != 'D' " + 
            "GROUP BY uri) cm ON d.uri = cm.uri " +
            "WHERE d.change_type = 'D' " +
            "AND (d.id > cm.id OR cm.id IS NULL) " + 
            "AND d.id > ? AND d.id <= ? "+
            "AND d.uri IN (SELECT uri from trs.base))";
            ps = conn.prepareStatement(psDeleteSql);
            ps.setLong(1, cutOffEventId);
            ps.setLong(2, maxChangeLogEventId);
            ps.setLong(3, cutOffEventId);
            ps.setLong(4, maxChangeLogEventId);
            totalDeletes = ps.executeUpdate();
            
            //Close connection resources
            ps.close();
        }
        catch (Throwable ex) {
            String msg = "Unable to gather stats for the total number of change log events to process for cut off event id <"+cutOffEventId+"> and max change log event id  <"+maxChangeLogEventId+"> because <"+ex.getMessage()+">.";
            LogSystem.error(this.getClass(), msg, new Object[] {});
            throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{msg});
        }
        finally {
            
            //Clean up the prepared statement
            if (ps != null) {
                try {
                    ps.close();
                }
                catch (SQLException ex) {
                    LogSystem.error(this.getClass(), "Unable to close prepared statement because <{0}>" + ex.getMessage(), new Object[] {});
                    throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{"Unable to close prepared statement because <" + ex.getMessage() +">"});
                }
            }
        }
        
        return totalDeletes;
    }
    
    /**
     * Prunes change-log events older than compactBaseSetMinEventAge minutes, except the event
     * whose id equals max and any event after it. Example: age 30 at 10:45:12.789 gives a
     * threshold of 10:15:12, and every event below max created at or before that time is deleted.
     * Age 0 puts the threshold at now; a negative age moves it into the future.
     */
    private int deleteEligibleChangeLogEvents(Connection conn, long cutOffEventId, long maxChangeLogEventId, int compactBaseSetMinEventAge) {
        
        int totalDeletes = -1;
        
        PreparedStatement ps = null;
        
        Calendar changeLogEventMinAgeDate = new GregorianCalendar();
        changeLogEventMinAgeDate.add(Calendar.MINUTE, -1 * compactBaseSetMinEventAge);
        
        try {
                        
            // Formatting to seconds and parsing back with Timestamp.valueOf drops milliseconds, so
            // the threshold is rounded down to the whole second.
            String sqlChangeLogEventMinAge = derbyTimeStampFormatter.format(changeLogEventMinAgeDate.getTime());
            
            if (LogSystem.isTraceEnabled(this.getClass())) {

                String logSql = "DELETE FROM trs.change_log WHERE id < " + maxChangeLogEventId + " AND created_on <= '" + sqlChangeLogEventMinAge + "'";
                LogSystem.trace(this.getClass(), "Running SQL: " + logSql, new Object[] {});
            }
            
            String psDeleteSql = "DELETE FROM trs.change_log WHERE id < ? AND created_on <= ?";
            ps = conn.prepareStatement(psDeleteSql);
            ps.setLong(1, maxChangeLogEventId);
            // Timestamp.valueOf reads the text in the JVM default time zone, the same zone the
            // formatter wrote it in.
            ps.setTimestamp(2, Timestamp.valueOf(sqlChangeLogEventMinAge));
            totalDeletes = ps.executeUpdate();
            
            //Close connection resources
            ps.close();
        }
        catch (Throwable ex) {
            String msg = "Unable to delete older change log events for cut off event id <"+maxChangeLogEventId+"> because <"+ex.getMessage()+">.";
            LogSystem.error(this.getClass(), msg, new Object[] {});
            throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{msg});
        }
        finally {
            
            //Clean up the prepared statement
            if (ps != null) {
                try {
                    ps.close();
                }
                catch (SQLException ex) {
                    LogSystem.error(this.getClass(), "Unable to close prepared statement because <{0}>" + ex.getMessage(), new Object[] {});
                    throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{"Unable to close prepared statement because <" + ex.getMessage() +">"});
                }
            }
        }
        
        return totalDeletes;
    }
    
    /**
     * Builds a one-line summary from five counts, each from its own query closed before the next.
     * The candidate counts repeat the WHERE clauses of compactBaseSetInsert and
     * compactBaseSetDelete with COUNT(DISTINCT uri), so before a run they equal the rows those
     * steps will change. The expired count repeats the pruning condition, with its threshold taken
     * from the clock at this call.
     */
    private String getCompactBaseSetLogStats(Connection conn, long cutOffEventId, String cutOffEventUrn, long maxChangeLogEventId, int compactBaseSetMinEventAge) {
        
        StringBuilder buf = new StringBuilder();
        
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            
            // Each count starts at -1, which stays in the summary only if its query returns no
            // row.
            long totalChangeLogEvents = -1;
            long totalBaseSetResources = -1;
            long totalInserts = -1;
            long totalDeletes = -1;
            long totalExpiredEvents = -1;
            
            if (LogSystem.isTraceEnabled(this.getClass())) {
                LogSystem.trace(this.getClass(), "Running SQL: SELECT COUNT(id) as total FROM trs.change_log WHERE id > {0} AND id <= {1}", new Object[] {cutOffEventId, maxChangeLogEventId});
            }
            
            // Counts the events in the window (cutoff, max] that compaction is about to process.
            ps = conn.prepareStatement("SELECT COUNT(id) as total FROM trs.change_log WHERE id > ? AND id <= ?");
            ps.setLong(1, cutOffEventId);
            ps.setLong(2, maxChangeLogEventId);
            ps.execute();
            rs = ps.getResultSet();
            
            if (rs.next()) {
                totalChangeLogEvents = rs.getLong("total");
            }
            
            // Example summary: change log events=[12], base uris=[3], insert candidates=[2],
            // delete candidates=[1], expired events=[40].
            buf.append("change log events=["+totalChangeLogEvents+"]");
            
            //Close connection resources
            rs.close();
            ps.close();
            
            
            if (LogSystem.isTraceEnabled(this.getClass())) {
                LogSystem.trace(this.getClass(), "Running SQL: SELECT COUNT(id) as total FROM trs.base WHERE id > {0} AND id <= {1}", new Object[] {cutOffEventId, maxChangeLogEventId});
            }
            
            // Base rows are counted by their own id over the same numeric bounds as the change-log
            // window.
            ps = conn.prepareStatement("SELECT COUNT(id) as total FROM trs.base WHERE id > ? AND id <= ?");
            ps.setLong(1, cutOffEventId);
            ps.setLong(2, maxChangeLogEventId);
            ps.execute();
            rs = ps.getResultSet();
            
            if (rs.next()) {
                totalBaseSetResources = rs.getLong("total");
            }
            
            buf.append(", base uris=["+totalBaseSetResources+"]");
            
            
            //Close connection resources
            rs.close();
            ps.close();
            
            
            if (LogSystem.isTraceEnabled(this.getClass())) {
                String logSql =
                "SELECT COUNT(DISTINCT c.uri) AS total " +
                "FROM trs.change_log c LEFT OUTER JOIN " +
                "(SELECT max(id) as id, uri FROM trs.change_log " + 
                "WHERE id > "+cutOffEventId+" AND id <= "+maxChangeLogEventId+" AND change_type = 'D' " + 
                "GROUP BY uri) d ON c.uri = d.uri " +
                "WHERE (c.change_type = 'C' OR c.change_type = 'M') " +
                "AND (c.id > d.id OR d.id IS NULL) " +
                "AND c.id > "+cutOffEventId+" AND c.id <= "+maxChangeLogEventId+" "+
                "AND c.uri NOT IN (SELECT uri from trs.base)";
                LogSystem.trace(this.getClass(), "Running SQL: " + logSql, new Object[] {});
            }
            
            String psInsertSql =
            "SELECT COUNT(DISTINCT c.uri) AS total " +
            "FROM trs.change_log c LEFT OUTER JOIN " +
            "(SELECT max(id) as id, uri FROM trs.change_log " + 
            "WHERE id > ? AND id <= ? AND change_type = 'D' " + 
            "GROUP BY uri) d ON c.uri = d.uri " +
            "WHERE (c.change_type = 'C' OR c.change_type = 'M') " +
            "AND (c.id > d.id OR d.id IS NULL) " +
            "AND c.id > ? AND c.id <= ? "+
            "AND c.uri NOT IN (SELECT uri from trs.base)";
            ps = conn.prepareStatement(psInsertSql);
            ps.setLong(1, cutOffEventId);
            ps.setLong(2, maxChangeLogEventId);
            ps.setLong(3, cutOffEventId);
            ps.setLong(4, maxChangeLogEventId);
            ps.execute();
            rs = ps.getResultSet();
            
            if (rs.next()) {
                totalInserts = rs.getLong("total");
            }
            
            buf.append(", insert candidates=["+totalInserts+"]");
            
            
            //Close connection resources
            rs.close();
            ps.close();
            
            
            if (LogSystem.isTraceEnabled(this.getClass())) {
                String logSql =
                "SELECT COUNT(DISTINCT d.uri) AS total " +
                "FROM trs.change_log d " +
                "LEFT OUTER JOIN " +
                "(SELECT max(id) as id, uri FROM trs.change_log " +
                "WHERE id > "+cutOffEventId+" AND id <= "+maxChangeLogEventId+" AND change_type != 'D' " + 
                "GROUP BY uri) cm ON d.uri = cm.uri " +
                "WHERE d.change_type = 'D' " +
                "AND (d.id > cm.id OR cm.id IS NULL) " + 
                "AND d.id > "+cutOffEventId+" AND d.id <= "+maxChangeLogEventId+" "+
                "AND d.uri IN (SELECT uri from trs.base)";
                LogSystem.trace(this.getClass(), "Running SQL: " + logSql, new Object[] {});
            }
            
            String psDeleteSql =
            "SELECT COUNT(DISTINCT d.uri) AS total " +
            "FROM trs.change_log d " +
            "LEFT OUTER JOIN " +
            "(SELECT max(id) as id, uri FROM trs.change_log " +
            "WHERE id > ? AND id <= ? AND change_type != 'D' " + 
            "GROUP BY uri) cm ON d.uri = cm.uri " +
            "WHERE d.change_type = 'D' " +
            "AND (d.id > cm.id OR cm.id IS NULL) " + 
            "AND d.id > ? AND d.id <= ? "+
            "AND d.uri IN (SELECT uri from trs.base)";
            ps = conn.prepareStatement(psDeleteSql);
            ps.setLong(1, cutOffEventId);
            ps.setLong(2, maxChangeLogEventId);
            ps.setLong(3, cutOffEventId);
            ps.setLong(4, maxChangeLogEventId);
            ps.execute();
            rs = ps.getResultSet();
            
            if (rs.next()) {
                totalDeletes = rs.getLong("total");
            }
            
            buf.append(", delete candidates=["+totalDeletes+"]");
            
            
            //Close connection resources
            rs.close();
            ps.close();
            
            
            // Threshold computed the same way as in deleteEligibleChangeLogEvents, at the time of
            // this call.
            Calendar changeLogEventMinAgeDate = new GregorianCalendar();
            changeLogEventMinAgeDate.add(Calendar.MINUTE, -1 * compactBaseSetMinEventAge);
            String sqlChangeLogEventMinAge = derbyTimeStampFormatter.format(changeLogEventMinAgeDate.getTime());
            
            if (LogSystem.isTraceEnabled(this.getClass())) {
                String logSql = "SELECT COUNT(id) AS total FROM trs.change_log WHERE id < " + maxChangeLogEventId + " AND created_on <= '" + sqlChangeLogEventMinAge + "'";
                LogSystem.trace(this.getClass(), "Running SQL: " + logSql, new Object[] {});
            }
            
            String psDeleteEventSql = "SELECT COUNT(id) AS total FROM trs.change_log WHERE id < ? AND created_on <= ?";
            ps = conn.prepareStatement(psDeleteEventSql);
            ps.setLong(1, maxChangeLogEventId);
            ps.setTimestamp(2, Timestamp.valueOf(sqlChangeLogEventMinAge));
            ps.execute();
            rs = ps.getResultSet();
            
            if (rs.next()) {
                totalExpiredEvents = rs.getLong("total");
            }
            
            buf.append(", expired events=["+totalExpiredEvents+"]");
            
            
            //Close connection resources
            rs.close();
            ps.close();
        }catch (Throwable ex) {
            // One catch covers all five queries, so the message does not say which count failed.
            String msg = "Unable to gather stats for the total number of change log events to process for cut off event id <"+cutOffEventId+">, cut off event urn <"+cutOffEventUrn+"> and max change log event id <"+maxChangeLogEventId+"> because <"+ex.getMessage()+">.";
            LogSystem.error(this.getClass(), msg, new Object[] {});
            throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{msg});
        }
        finally {
            
            //Clean up the resultSet
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (SQLException ex) {
                    LogSystem.error(this.getClass(), "Unable to close the result set because <{0}>", new Object[] {ex.getMessage(), });
                    throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{"Unable to close result set because <" + ex.getMessage() +">"});
                }
            }
            
            //Clean up the prepared statement
            if (ps != null) {
                try {
                    ps.close();
                }
                catch (SQLException ex) {
                    LogSystem.error(this.getClass(), "Unable to close prepared statement because <{0}>" + ex.getMessage(), new Object[] {});
                    throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{"Unable to close prepared statement because <" + ex.getMessage() +">"});
                }
            }
        }
        
        return buf.toString();
    }
    
    /**
     * Returns the URIs matching filter that are extant in the feed, by the same rule as
     * addChangeLogEventByMatchingUri. '%' and '_' in filter are wildcards, so a filter without
     * them matches only the identical URI. UNION makes entries distinct, and with no ORDER BY
     * their order is up to Derby.
     */
    @Override
    public List<String> getExtantUrns(String filter) {
        String sql = null;
        PreparedStatement ps = null;
        List<String> resultList = new ArrayList<String>();
        
        // filter is a LIKE pattern applied to both the base and the change log
        sql = "SELECT DISTINCT b.uri FROM trs.base b WHERE b.uri NOT IN (SELECT DISTINCT c.uri FROM trs.change_log c LEFT OUTER JOIN (SELECT max(id) as id, uri FROM trs.change_log WHERE change_type != 'D' GROUP BY uri) d ON d.uri = c.uri WHERE (c.change_type = 'D' AND (c.id > d.id OR d.id IS NULL))) and b.uri like ? UNION SELECT DISTINCT c.uri FROM trs.change_log c LEFT OUTER JOIN (SELECT max(id) as id, uri FROM trs.change_log WHERE change_type = 'D' GROUP BY uri) d ON c.uri = d.uri WHERE (c.change_type != 'D') AND (c.id > d.id OR d.id IS NULL) and c.uri like  ?";
        try {
            ps = getConnection().prepareStatement(sql);
            ps.setString(1, filter);
            ps.setString(2, filter);
            ps.execute();
            ResultSet rs = ps.getResultSet();
            // A SELECT run through execute yields a result set; the loop ends when rows run out.
            while(null != rs && rs.next()) {
                resultList.add(rs.getString("uri"));
            }
            ps.close();
        }
        catch (Throwable ex) {
            String msg = "Query failed";
            LogSystem.error(this.getClass(), "{0} because <{1}>", new Object[] {msg, ex.getMessage(), });
            throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{" because  " + ex.getMessage()});
        }
        finally {
            
            //Clean up the prepared statement
            if (ps != null) {
                try {
                    ps.close();
                }
                catch (SQLException ex) {
                    LogSystem.error(this.getClass(), "Unable to close prepared statement because <{0}>", new Object[] {ex.getMessage(), });
                    throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{"Unable to close prepared statement because <" + ex.getMessage() +">"});
                }
            }
        }
        return resultList;
    }
    
    /**
     * Lists every extant URI containing "/project-areas/urn:" and checks projectAreaUri against
     * that list with equals, so the match is exact and case-sensitive. A URI outside that pattern
     * always gives false, and so does null, because uri columns are NOT NULL. The pattern is a
     * constant written into the SQL text rather than bound.
     */
    @Override
    public boolean projectAreaExistsInFeed(String projectAreaUri) {
        String sql = null;
        PreparedStatement ps = null;
        String matchingUri = "%/project-areas/urn:%";
        List<String> resultList = new ArrayList<String>();
        
        sql = "SELECT DISTINCT b.uri FROM trs.base b WHERE b.uri NOT IN (SELECT DISTINCT c.uri FROM trs.change_log c LEFT OUTER JOIN (SELECT max(id) as id, uri FROM trs.change_log WHERE change_type != 'D' GROUP BY uri) d ON d.uri = c.uri WHERE (c.change_type = 'D' AND (c.id > d.id OR d.id IS NULL))) and b.uri like '"+matchingUri+"' UNION SELECT DISTINCT c.uri FROM trs.change_log c LEFT OUTER JOIN (SELECT max(id) as id, uri FROM trs.change_log WHERE change_type = 'D' GROUP BY uri) d ON c.uri = d.uri WHERE (c.change_type != 'D') AND (c.id > d.id OR d.id IS NULL) and c.uri like  '"+matchingUri+"'";
        try {
            ps = getConnection().prepareStatement(sql);
            ps.execute();
            ResultSet rs = ps.getResultSet();
            while(null != rs && rs.next()) {
                resultList.add(rs.getString("uri"));
            }
            ps.close();
        }
        catch (Throwable ex) {
            String msg = "Query failed";
            LogSystem.error(this.getClass(), "{0} because <{1}>", new Object[] {msg, ex.getMessage(), });
            throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{" because  " + ex.getMessage()});
        }
        finally {
            
            //Clean up the prepared statement
            if (ps != null) {
                try {
                    ps.close();
                }
                catch (SQLException ex) {
                    LogSystem.error(this.getClass(), "Unable to close prepared statement because <{0}>", new Object[] {ex.getMessage(), });
                    throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{"Unable to close prepared statement because <" + ex.getMessage() +">"});
                }
            }
        }
        
        return resultList.contains(projectAreaUri);
    }
}
