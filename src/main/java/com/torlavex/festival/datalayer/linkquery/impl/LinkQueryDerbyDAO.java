/*
 * Stores, deletes and looks up links between resource uris in four Derby tables under the dwa
 * schema. The tables are split by resource type (requirement or requirement collection) and by
 * whether a configuration uri is given. Each public add or delete method checks its arguments for
 * null, asks getTableName for the table, and hands off to one private JDBC helper. A non-empty
 * configuration uri routes the call to the table that carries a configuration_uri column. Lookups
 * take two steps: getSelectLinks*Sql builds a complete SELECT string with inlined, quote-escaped
 * literals, and getLinks runs such a string and returns the first column of each row. JDBC
 * failures are logged and rethrown as InternalException.
 */
package com.torlavex.festival.datalayer.linkquery.impl;

import com.torlavex.festival.datalayer.linkquery.LinkQueryDataSource;
import com.torlavex.festival.generalservices.datasource.DerbyDataSource;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.OslcResource.ResourceType;
import com.torlavex.festival.generalservices.util.UriUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.StringUtils;

/**
 * This class implements a database layer that allows <tt>LinkTypes</tt> from data sources to store,
 * delete and query for lists of linked resource uris.
 * <p>
 * Links without a configuration uri are kept in the stream tables. Links with a configuration uri are kept in
 * separate tables where the configuration uri identifies each entry with the link values for a given link type.
 */
public class LinkQueryDerbyDAO extends DerbyDataSource implements LinkQueryDataSource {

  protected final Logger logger = LogManager.getLogger(this.getClass());

  /**
   * Pattern for a 24-hour, to-the-second timestamp text with no time zone part.
   */
  final protected Format derbyTimeStampFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  /** The requirement link table which supports streams. */
  private static final String LINK_QUERY_REQ_TABLE = "dwa.link_query_req";

  /** The requirement collection link table which supports streams. */
  private static final String LINK_QUERY_REQ_COL_TABLE = "dwa.link_query_req_col";
  
  /** The requirement link table for links with a configuration uri. */
 private static final String LINK_QUERY_REQ_TABLE_GC = "dwa.link_query_req_with_gc";

  /** The requirement collection link table for links with a configuration uri. */
 private static final String LINK_QUERY_REQ_COL_TABLE_GC = "dwa.link_query_req_col_with_gc";

  /**
   * {@inheritDoc}
   */
  protected Set<String> getInitSql() {

    // Assemble the SQL for the dwa schema and its link tables
    Set<String> sqlStatements = new LinkedHashSet<String>();
    
    // The statements are returned in a LinkedHashSet, so they keep insertion order. The schema
    // statement is added first because every table below is created inside dwa.
    String createSchema = "CREATE SCHEMA dwa";
    
    // Each table has a generated BIGINT identity primary key and three required uri columns of up
    // to 2048 characters. The only constraint these statements define beyond NOT NULL is the
    // primary key on id.
    String createRequirementTable =
        "CREATE TABLE " + LINK_QUERY_REQ_TABLE + " (\n" + "  id BIGINT NOT NULL" + " GENERATED ALWAYS AS IDENTITY"
            + " CONSTRAINT DWA_LINK_QUERY_REQ_ID_PK PRIMARY KEY,\n" + "  link_type_uri VARCHAR(2048) NOT NULL,\n"
            + "  source_uri VARCHAR(2048) NOT NULL,\n" + "  target_uri VARCHAR(2048) NOT NULL\n" + ")";

    String createRequirementCollectionTable =
        "CREATE TABLE " + LINK_QUERY_REQ_COL_TABLE + " (\n" + "  id BIGINT NOT NULL" + " GENERATED ALWAYS AS IDENTITY"
            + " CONSTRAINT DWA_LINK_QUERY_REQ_COL_ID_PK PRIMARY KEY,\n" + "  link_type_uri VARCHAR(2048) NOT NULL,\n"
            + "  source_uri VARCHAR(2048) NOT NULL,\n" + "  target_uri VARCHAR(2048) NOT NULL\n" + ")";
            
    // The configuration variant adds configuration_uri as NOT NULL. addLink writes that column
    // exactly when getTableName picks this table, because both test configContext for non-null and
    // non-empty the same way.
    String createRequirementGCTable =
                "CREATE TABLE " + LINK_QUERY_REQ_TABLE_GC + "(\n" + "  id BIGINT NOT NULL" + " GENERATED ALWAYS AS IDENTITY"
                    + " CONSTRAINT DWA_LINK_QUERY_REQ_GC_ID_PK PRIMARY KEY,\n" + "  link_type_uri VARCHAR(2048) NOT NULL,\n"
                    + "  source_uri VARCHAR(2048) NOT NULL,\n" + "  target_uri VARCHAR(2048) NOT NULL,\n" + "  configuration_uri VARCHAR(2048) NOT NULL\n" + ")";

            String createRequirementCollectionGCTable =
                        "CREATE TABLE " + LINK_QUERY_REQ_COL_TABLE_GC + "(\n" + "  id BIGINT NOT NULL" + " GENERATED ALWAYS AS IDENTITY"
                            + " CONSTRAINT DWA_LINK_QUERY_REQ_COL_GC_ID_PK PRIMARY KEY,\n" + "  link_type_uri VARCHAR(2048) NOT NULL,\n"
                            + "  source_uri VARCHAR(2048) NOT NULL,\n" + "  target_uri VARCHAR(2048) NOT NULL,\n" + "  configuration_uri VARCHAR(2048) NOT NULL\n"  + ")";

    // Order of adding is the order of execution the set preserves: schema, then the two stream
    // tables, then the two configuration tables.
    sqlStatements.add(createSchema);
    sqlStatements.add(createRequirementTable);
    sqlStatements.add(createRequirementCollectionTable);
    sqlStatements.add(createRequirementGCTable);
    sqlStatements.add(createRequirementCollectionGCTable);
    
    return sqlStatements;

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int addRequirementLink(
                    final String linkTypeUri,
                    final String sourceUri,
                    final String targetUri,
                    final String configContext) {

    // The three null checks come before the table lookup, so no statement is prepared for an
    // incomplete link. An empty string passes these checks and is stored as given.
    if (linkTypeUri == null) {
      String msg = "Unable to add the requirement link because the link type uri is null.";
      LogSystem.debug(this.getClass(), msg);
      throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, msg);
    }
    if (sourceUri == null) {
      String msg = "Unable to add the requirement link because the source uri is null.";
      LogSystem.debug(this.getClass(), msg);
      throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, msg);
    }
    if (targetUri == null) {
      String msg = "Unable to add the requirement link because the target uri is null.";
      LogSystem.debug(this.getClass(), msg);
      throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, msg);
    }
    
    // getTableName keys only on configContext being null or empty. For example, null or "" gives
    // dwa.link_query_req, while "cfg1" gives dwa.link_query_req_with_gc.
    String tableName = getTableName(ResourceType.Requirement, configContext);

    // Returns addLink's count: 1 on a normal insert, 0 when the insert raised an integrity
    // constraint violation.
    return addLink(tableName, linkTypeUri, sourceUri, targetUri, configContext);

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int addRequirementCollectionLink(
                    final String linkTypeUri,
                    final String sourceUri,
                    final String targetUri,
                    final String configContext) {

    if (linkTypeUri == null) {
      String msg = "Unable to add the requirement collection link because the link type uri is null.";
      LogSystem.debug(this.getClass(), msg);
      throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, msg);
    }
    if (sourceUri == null) {
      String msg = "Unable to add the requirement collection link because the source uri is null.";
      LogSystem.debug(this.getClass(), msg);
      throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, msg);
    }
    if (targetUri == null) {
      String msg = "Unable to add the requirement collection link because the target uri is null.";
      LogSystem.debug(this.getClass(), msg);
      throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, msg);
    }

    // Same routing as for requirements but over the collection tables: a null or empty
    // configContext selects dwa.link_query_req_col, any other value
    // dwa.link_query_req_col_with_gc.
    String tableName = getTableName(ResourceType.RequirementCollection, configContext);
    
    return addLink(tableName, linkTypeUri, sourceUri, targetUri, configContext);

  }

  /**
   * Stores a link in the database. Silently ignores the integrity constraint violation.
   * 
   * @param table The database table name.
   * @param linkTypeUri The link type uri.
   * @param sourceUri The source uri.
   * @param targetUri The target uri.
   * @param configContext The optional configuration uri.
   * @return The total number of links added.
   */
  private int addLink(
                    final String table,
                    final String linkTypeUri,
                    final String sourceUri,
                    final String targetUri,
                    final String configContext) {

    if (table == null) {
      String msg = "Unable to add the link because the database table name is null.";
      LogSystem.debug(this.getClass(), msg);
      throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, msg);
    }

    PreparedStatement ps = null;
    // Starts at 0 so that a swallowed SQLIntegrityConstraintViolationException makes the method
    // return 0 rather than a row count.
    int totalInserts = 0;
    try {

      if (LogSystem.isTraceEnabled(this.getClass())) {
        LogSystem.trace(
                        this.getClass(),
                        "Running SQL: INSERT INTO {0} (id, link_type_uri, source_uri, target_uri) VALUES (DEFAULT, {0}, {1})",
                        table, linkTypeUri, sourceUri, targetUri);
      }

      // The column list must match the table chosen by getTableName. Both test for a non-null,
      // non-empty configContext, so the four-column insert only goes to a _with_gc table, where
      // configuration_uri is NOT NULL and must be supplied.
      if(null != configContext && !(configContext.isEmpty())) {
    	  ps = getConnection().prepareStatement("INSERT INTO " + table + " (id, link_type_uri, source_uri, target_uri, configuration_uri) VALUES (DEFAULT, ?, ?, ?, ?)");
      }
      else {
    	  
    	  // The table name is concatenated rather than bound because JDBC parameters cannot stand
    	  // for identifiers. Here it always comes from the table constants via getTableName in the
    	  // two add methods.
    	  ps = getConnection().prepareStatement("INSERT INTO " + table + " (id, link_type_uri, source_uri, target_uri) VALUES (DEFAULT, ?, ?, ?)");
      }
      ps.setString(1, linkTypeUri);
      ps.setString(2, sourceUri);
      ps.setString(3, targetUri);
      // Parameter 4 is bound under the same test that picked the four-column statement, so the
      // placeholder count and the bound values agree.
      if(null != configContext && !(configContext.isEmpty())) {
    	  ps.setString(4, configContext);
      }
      totalInserts = ps.executeUpdate();

      // A single-row insert should report 1. Any other count is only logged as a warning and is
      // still returned to the caller.
      if (totalInserts != 1) {
        String msg =
                        "Expecting only 1 link but <" + totalInserts + "> were added in <" + table
                                        + "> for link type uri <" + linkTypeUri + ">, source uri <" + sourceUri
                                        + "> and target uri <" + targetUri + ">";
        LogSystem.warn(this.getClass(), "{0}", msg);
      }

      // Closing here and again in finally causes no error: under JDBC, close on an already closed
      // statement has no effect.
      ps.close();

    }
    catch (SQLIntegrityConstraintViolationException ex) {
      // A constraint violation is not passed on to callers. It is only traced, nothing is thrown,
      // and the method returns 0.
      if (LogSystem.isTraceEnabled(this.getClass())) {
        LogSystem.trace(
                        this.getClass(),
                        "Silently ignorning the create link in <{0}> for link type uri <{1}>, source uri <{2}> and target uri <{3}>.  Derby message is <{4}>.",
                        table, linkTypeUri, sourceUri, targetUri, ex.getMessage());
      }
    }
    catch (Throwable ex) {
      // Any other failure, runtime exceptions included, is wrapped in InternalException with the
      // table and the three uris in the message.
      String msg =
                      "Unable to add the link in <" + table + "> for link type uri <" + linkTypeUri + ">, source uri <"
                                      + sourceUri + "> and target uri <" + targetUri + "> because <" + ex.getMessage()
                                      + ">";
      LogSystem.error(this.getClass(), msg);
      throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, msg);
    }
    finally {
      if (ps != null) {
        try {
          ps.close();
        }
        catch (SQLException ex) {
          LogSystem.error(this.getClass(), "Unable to close prepared statement because <{0}>", ex.getMessage());
          // An exception thrown from finally replaces any exception already propagating from the
          // catch blocks above.
          throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION,
                          "Unable to close prepared statement because <" + ex.getMessage() + ">");
        }
      }
    }

    return totalInserts;

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int deleteRequirementLink(
                    final String linkTypeUri,
                    final String sourceUri,
                    final String targetUri,
                    final String configContext) {
    
    // As with adding, only null is rejected. An empty uri simply matches rows stored with an empty
    // value.
    if (linkTypeUri == null) {
      String msg = "Unable to delete the requirement link because the link type uri is null.";
      LogSystem.debug(this.getClass(), msg);
      throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, msg);
    }
    if (sourceUri == null) {
      String msg = "Unable to delete the requirement link because the source uri is null.";
      LogSystem.debug(this.getClass(), msg);
      throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, msg);
    }
    if (targetUri == null) {
      String msg = "Unable to delete the requirement link because the target uri is null.";
      LogSystem.debug(this.getClass(), msg);
      throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, msg);
    }

    // The table depends only on whether configContext is null or empty. In the configuration
    // table the delete is limited to rows of that configuration uri, unless it is "*".
    String tableName = getTableName(ResourceType.Requirement, configContext);
    
    // Returns deleteLink's value: 1 when one matching row was removed, -1 when none matched.
    int totalDeletes = deleteLink(tableName, linkTypeUri, sourceUri, targetUri, configContext);

    return totalDeletes;

  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public int deleteRequirementLinks(
                    final String sourceUri,
                    final String configContext) {

    if (sourceUri == null) {
      String msg = "Unable to delete the requirement links because the source uri is null.";
      LogSystem.debug(this.getClass(), msg);
      throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, msg);
    }

    String tableName = getTableName(ResourceType.Requirement, configContext);

    // Every link whose source uri equals sourceUri exactly is removed from the chosen table. In a
    // configuration table only links of the given configuration uri are removed, unless it is "*".
    int totalDeletes = deleteLinks(tableName, sourceUri, configContext);

    return totalDeletes;

  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public int deleteRequirementLinksByMatchingUri(
                    final String sourceUri,
                    final String configContext) {

    if (sourceUri == null) {
      String msg = "Unable to delete matching requirement links because the source uri is null.";
      LogSystem.debug(this.getClass(), msg);
      throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, msg);
    }

    // With configContext "*", getTableName still picks dwa.link_query_req_with_gc, because it only
    // tests for null or empty. deleteLinksByMatchingUri then adds no configuration filter, so
    // matching links of every configuration in that table are removed.
    String tableName = getTableName(ResourceType.Requirement, configContext);

    // sourceUri is used as a LIKE pattern, so % and _ inside it act as wildcards rather than
    // literal characters.
    int totalDeletes = deleteLinksByMatchingUri(tableName, sourceUri, configContext);

    return totalDeletes;

  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public int deleteRequirementCollectionLink(
                    final String linkTypeUri,
                    final String sourceUri,
                    final String targetUri,
                    final String configContext) {

    if (linkTypeUri == null) {
      String msg = "Unable to delete the requirement collection link because the link type uri is null.";
      LogSystem.debug(this.getClass(), msg);
      throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, msg);
    }
    if (sourceUri == null) {
      String msg = "Unable to delete the requirement collection link because the source uri is null.";
      LogSystem.debug(this.getClass(), msg);
      throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, msg);
    }
    if (targetUri == null) {
      String msg = "Unable to delete the requirement collection link because the target uri is null.";
      LogSystem.debug(this.getClass(), msg);
      throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, msg);
    }

    // Null or empty configContext selects the collection stream table; any other value, "*"
    // included, selects the collection configuration table.
    String tableName = getTableName(ResourceType.RequirementCollection, configContext);
    
    int totalDeletes = deleteLink(tableName, linkTypeUri, sourceUri, targetUri, configContext);

    return totalDeletes;

  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public int deleteRequirementCollectionLinks(
                    final String sourceUri,
                    final String configContext) {

    if (sourceUri == null) {
      String msg = "Unable to delete the requirement collection links because the source uri is null.";
      LogSystem.debug(this.getClass(), msg);
      throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, msg);
    }
    
    String tableName = getTableName(ResourceType.RequirementCollection, configContext);

    // Removes every collection link with exactly this source uri, across all link types and
    // targets, limited to one configuration unless configContext is null, empty or "*".
    int totalDeletes = deleteLinks(tableName, sourceUri, configContext);

    return totalDeletes;

  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public int deleteRequirementCollectionLinksByMatchingUri(
                    final String sourceUri,
                    final String configContext) {

    if (sourceUri == null) {
      String msg = "Unable to delete matching requirement collection links because the source uri is null.";
      LogSystem.debug(this.getClass(), msg);
      throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, msg);
    }

    String tableName = getTableName(ResourceType.RequirementCollection, configContext);

    // As for requirements, sourceUri is a LIKE pattern, and "*" removes matches of every
    // configuration in the configuration table.
    int totalDeletes = deleteLinksByMatchingUri(tableName, sourceUri, configContext);

    return totalDeletes;

  }

  /**
   * Deletes a link from the database.
   * 
   * @param table The database table name.
   * @param linkTypeUri The link type uri.
   * @param sourceUri The source uri.
   * @param targetUri The target uri.
   * @param configContext The optional configuration uri; "*" matches every configuration.
   * @return 1 if a link was deleted, otherwise -1.
   */
  private int deleteLink(
                    final String table,
                    final String linkTypeUri,
                    final String sourceUri,
                    final String targetUri,
                    final String configContext) {

    if (table == null) {
      String msg = "Unable to delete the link because the database table name is null.";
      LogSystem.debug(this.getClass(), msg);
      throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, msg);
    }

    PreparedStatement ps = null;
    // -1 is the result when no row matches. It is only replaced by 1 after a row is deleted, so
    // callers never get 0 from this method.
    int totalDeletes = -1;

    try {

      // The logged SQL shows the values quoted inline for reading only; the statement actually run
      // binds them as parameters.
      if (LogSystem.isTraceEnabled(this.getClass())) {
        String logSql =
                        "SELECT source_uri FROM " + table + " WHERE link_type_uri = '" + linkTypeUri
                                        + "' AND source_uri = '" + sourceUri + "' AND target_uri = '" + targetUri + "'";
        LogSystem.trace(this.getClass(), "Running SQL: " + logSql);
      }

      // The row is found with a SELECT and removed through an updatable cursor rather than a
      // DELETE, so at most one row goes per call. If the same link was stored twice, two calls are
      // needed to remove both.
      String psSelectSql = "SELECT source_uri FROM " + table + " WHERE link_type_uri = ? AND source_uri = ? AND target_uri = ?";
      // Null, empty or "*" adds no configuration predicate. For example, "*" in a _with_gc table
      // deletes the first matching row whatever its configuration uri.
      boolean hasConfig = filtersByConfiguration(configContext);
      if (hasConfig) {
        psSelectSql += " AND configuration_uri = ?";
      }
      // CONCUR_UPDATABLE is required for rs.deleteRow below; a forward-only cursor is enough since
      // only the first row is used.
      ps =
                      getConnection().prepareStatement(psSelectSql,
                                      ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
      ps.setString(1, linkTypeUri);
      ps.setString(2, sourceUri);
      ps.setString(3, targetUri);
      if (hasConfig) {
        ps.setString(4, configContext);
      }
      ResultSet rs = ps.executeQuery();
      // A JDBC driver may return a read-only result set even when an updatable one was requested,
      // and deleteRow would then fail. This case is reported up front. The InternalException
      // thrown here is caught by the catch below and rewrapped with the link details.
      if (rs.getConcurrency() == ResultSet.CONCUR_READ_ONLY) {
        rs.close();
        throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, "The delete row result set is not updatable.");
      }

      // Only the first matching row is deleted; any further identical rows stay in the table.
      if (rs.next()) {

        rs.deleteRow();

        totalDeletes = 1;

      }

      rs.close();
      ps.close();

    }
    catch (Throwable ex) {
      String msg =
                      "Unable to delete the link in <" + table + "> for link type uri <" + linkTypeUri
                                      + ">, source uri <" + sourceUri + "> and target uri <" + targetUri
                                      + "> because <" + ex.getMessage() + ">";
      LogSystem.error(this.getClass(), msg);
      throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, msg);
    }
    finally {
      if (ps != null) {
        try {
          ps.close();
        }
        catch (SQLException ex) {
          LogSystem.error(this.getClass(), "Unable to close prepared statement because <{0}>" + ex.getMessage());
          throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION,
                          "Unable to close prepared statement because <" + ex.getMessage() + ">");
        }
      }
    }

    return totalDeletes;

  }

  /**
   * Deletes all links for a source uri from the database.
   * 
   * @param table The database table name.
   * @param sourceUri The source uri.
   * @param configContext The optional configuration uri; "*" matches every configuration.
   * @return The total number of links deleted.
   */
  private int deleteLinks(
                    final String table,
                    final String sourceUri,
                    final String configContext) {

    if (table == null) {
      String msg = "Unable to delete the links because the database table name is null.";
      LogSystem.debug(this.getClass(), msg);
      throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, msg);
    }

    PreparedStatement ps = null;
    // executeUpdate overwrites -1 with its count, so a normal return is 0 or more. A return of 0
    // means no row had that exact source uri.
    int totalDeletes = -1;

    try {

      if (LogSystem.isTraceEnabled(this.getClass())) {
        String logSql = "DELETE FROM " + table + " WHERE source_uri = '" + sourceUri + "'";
        LogSystem.trace(this.getClass(), "Running SQL: " + logSql);
      }

      // Unlike deleteLink, this is a single DELETE that removes every row for the source uri
      // across all link types and targets.
      String psDeleteSql = "DELETE FROM " + table + " WHERE source_uri = ?";
      // For example, "cfg1" adds the predicate and binds it as parameter 2, while "*" leaves rows
      // of every configuration eligible.
      boolean hasConfig = filtersByConfiguration(configContext);
      if (hasConfig) {
        psDeleteSql += " AND configuration_uri = ?";
      }
      ps = getConnection().prepareStatement(psDeleteSql);
      ps.setString(1, sourceUri);
      if (hasConfig) {
        ps.setString(2, configContext);
      }
      // The count of removed rows is returned as is.
      totalDeletes = ps.executeUpdate();
      ps.close();

    }
    catch (Throwable ex) {
      String msg =
                      "Unable to delete all links in <" + table + "> for source uri <" + sourceUri + "> because <"
                                      + ex.getMessage() + ">";
      LogSystem.error(this.getClass(), msg);
      throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, msg);
    }
    finally {
      if (ps != null) {
        try {
          ps.close();
        }
        catch (SQLException ex) {
          LogSystem.error(this.getClass(), "Unable to close prepared statement because <{0}>" + ex.getMessage());
          throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION,
                          "Unable to close prepared statement because <" + ex.getMessage() + ">");
        }
      }
    }

    return totalDeletes;

  }
  
  /**
   * Whether a delete in a configuration table is limited to one configuration uri: a null, empty
   * or "*" value limits nothing.
   */
  private static boolean filtersByConfiguration(final String configContext) {
    // For example, "cfg1" gives true, while null, "" and "*" give false. compareTo returns 0 only
    // for an equal string, so only the exact value "*" counts as the wildcard.
    return (null != configContext) && !(configContext.isEmpty()) && 0 != (configContext.compareTo("*"));
  }

  /**
   * Deletes matching links from the database.
   * 
   * @param table The database table name.
   * @param sourceUri The source uri pattern.
   * @param configUri The optional configuration uri; "*" matches every configuration.
   * @return The total number of links deleted.
   */
  private int deleteLinksByMatchingUri(
                    final String table,
                    final String sourceUri, final String configUri) {

    if (table == null) {
      String msg = "Unable to delete matching links because the database table name is null.";
      LogSystem.debug(this.getClass(), msg);
      throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, msg);
    }

    PreparedStatement ps = null;
    // Overwritten by executeUpdate, so a normal return is the number of rows removed, possibly 0.
    int totalDeletes = -1;

    try {

      if (LogSystem.isTraceEnabled(this.getClass())) {
        String logSql = "DELETE FROM " + table + " WHERE source_uri LIKE '" + sourceUri + "'";
        LogSystem.trace(this.getClass(), "Running SQL: " + logSql);
      }

      String psDeleteSql = "DELETE FROM " + table + " WHERE source_uri LIKE ?";
      
      // Same test as filtersByConfiguration, written inline. The clause here and the binding below
      // must use the same test, so the second placeholder exists exactly when it is bound.
      if( (null != configUri) && !(configUri.isEmpty()) && 0 != (configUri.compareTo("*")) ) {
    	  psDeleteSql += " AND configuration_uri=?";
      }

      ps = getConnection().prepareStatement(psDeleteSql);
      ps.setString(1, sourceUri);
      if( (null != configUri) && !(configUri.isEmpty()) && 0 != (configUri.compareTo("*")) ) {
    	  ps.setString(2, configUri);
      }
      totalDeletes = ps.executeUpdate();
      ps.close();

    }
    catch (Throwable ex) {
      String msg =
                      "Unable to delete matching links in <" + table + "> for source uri <" + sourceUri + "> because <"
                                      + ex.getMessage() + ">";
      LogSystem.error(this.getClass(), msg);
      throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, msg);
    }
    finally {
      if (ps != null) {
        try {
          ps.close();
        }
        catch (SQLException ex) {
          LogSystem.error(this.getClass(), "Unable to close prepared statement because <{0}>" + ex.getMessage());
          throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION,
                          "Unable to close prepared statement because <" + ex.getMessage() + ">");
        }
      }
    }

    return totalDeletes;

  }
  /**
   * Returns a select links sql string for a single target uri.
   */
  public String getSelectLinksEqualSql(
                    final ResourceType resourceType,
                    final String linkTypeUri,
                    final String targetUri, final String configContext) {

    // Wraps the single target in a one-element array, which makes getSelectLinksSql emit
    // "target_uri = '...'" rather than an IN list.
    String targetUris[] = new String[] { targetUri };

    String sql = getSelectLinksEqualSql(resourceType, linkTypeUri, targetUris, configContext);

    return sql;

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getSelectLinksEqualSql(
                    final ResourceType resourceType,
                    final String linkTypeUri,
                    final String[] targetUris, final String configContext) {

    // Only the link type is checked here; the resource type and target uris are validated in
    // getSelectLinksSql.
    if (linkTypeUri == null) {
      String msg = "Unable to create the select link sql because the linkTypeUri is null.";
      LogSystem.debug(this.getClass(), msg);
      throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, msg);
    }

    String sql = getSelectLinksSql(resourceType, linkTypeUri, targetUris, configContext);

    return sql;

  }

  /**
   * Returns a select links sql string, for any link type, for a single target uri.
   */
  public String getSelectLinksWildcardSql(
                    final ResourceType resourceType,
                    final String targetUri, final String configContext) {

    // One-element array, so the built WHERE clause uses equality on target_uri.
    String targetUris[] = new String[] { targetUri };

    String sql = getSelectLinksWildcardSql(resourceType, targetUris, configContext);

    return sql;

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getSelectLinksWildcardSql(
                    final ResourceType resourceType,
                    final String[] targetUris, final String configContext) {

    // A null link type makes getSelectLinksSql leave out the link_type_uri predicate, so links of
    // any type to the given targets match.
    String linkTypeUri = null;

    String sql = getSelectLinksSql(resourceType, linkTypeUri, targetUris, configContext);

    return sql;

  }

  /**
   * Returns a select links sql string.
   * 
   * @param resourceType The resource type which selects the table.
   * @param linkTypeUri The optional link type uri.
   * @param targetUris The list of target uris.
   * @param configContext The optional configuration uri.
   * @return a select links sql string.
   */
  private String getSelectLinksSql(
                    final ResourceType resourceType,
                    final String linkTypeUri,
                    final String[] targetUris, final String configContext) {

    // All inputs are validated before any SQL text is built. An empty target array is rejected
    // because it would leave the WHERE clause without a target condition.
    if (resourceType == null) {
      String msg = "Unable to create the select link sql because the resourceType is null.";
      LogSystem.debug(this.getClass(), msg);
      throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, msg);
    }
    if (targetUris == null) {
      String msg = "Unable to create the select link sql because the targetUris is null.";
      LogSystem.debug(this.getClass(), msg);
      throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, msg);
    }
    if (targetUris.length == 0) {
      String msg = "Unable to create the select link sql because the targetUris is empty.";
      LogSystem.debug(this.getClass(), msg);
      throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, msg);
    }
    // Every target uri must pass UriUtils.validateUris before it is written into the SQL text.
    if (!UriUtils.validateUris(targetUris)) {
      String msg =
                      "Unable to create the select link sql because a targetUri in <" + Arrays.toString(targetUris)
                                      + "> is invalid.";
      LogSystem.debug(this.getClass(), msg);
      throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, msg);
    }

    // The table follows the same null-or-empty rule as the add and delete paths, so a query reads
    // the same table the matching add wrote to.
    String tableName = getTableName(resourceType, configContext);

    StringBuilder sql = new StringBuilder();

    // DISTINCT lists a source uri once, even when it links to several of the targets.
    sql.append("SELECT DISTINCT source_uri");
    sql.append(" FROM " + tableName);
    sql.append(" WHERE");
    if (linkTypeUri != null) {
      if (!UriUtils.isValidUri(linkTypeUri)) {
        String msg = "Unable to create the select link sql because the link type uri <" + linkTypeUri + "> is invalid.";
        LogSystem.debug(this.getClass(), msg);
        throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, msg);
      }
      // Values are written into the SQL text as quoted literals rather than bound, because
      // getLinks runs the returned string without parameters. escapeSqlLiteral doubles each single
      // quote so the literal stays closed.
      sql.append(" link_type_uri = '" + escapeSqlLiteral(linkTypeUri) + "'");
      sql.append(" AND");
    }
    // One target gives "target_uri = 'a'". Two or more give an IN list, for example "target_uri IN
    // ('a', 'b')", with ", " placed before every element after the first.
    if (targetUris.length == 1) {
      sql.append(" target_uri = '" + escapeSqlLiteral(targetUris[0]) + "'");
    }
    else {
      sql.append(" target_uri IN (");
      boolean isFirst = true;
      for (String targetUri : targetUris) {
        sql.append(isFirst ? "" : ", ");
        sql.append("'" + escapeSqlLiteral(targetUri) + "'");
        isFirst = false;
      }
      sql.append(")");
    }
    
    	
   // Added under the same test getTableName used, so this predicate appears exactly when a
   // _with_gc table was chosen. Unlike the deletes, "*" gets no special handling here and is
   // compared as a literal value.
   if( (null != configContext) && !(configContext.isEmpty())) {
	   sql.append(" AND configuration_uri = '" + escapeSqlLiteral(configContext) + "'");
    }
 
    if (LogSystem.isTraceEnabled(this.getClass())) {
      LogSystem.trace(
                      this.getClass(),
                      "Sql created for link query type <{0}}, link type uri <{1}> and <{2}> target uris is <{3}>",
                      resourceType.name(), linkTypeUri, targetUris.length, sql.toString());
    }

    // Example: link type L, targets {a, b} and configuration C give "SELECT DISTINCT source_uri
    // FROM dwa.link_query_req_with_gc WHERE link_type_uri = 'L' AND target_uri IN ('a', 'b') AND
    // configuration_uri = 'C'".
    return sql.toString();

  }

  /**
   * Doubles single quotes so the value can be placed inside an SQL string literal.
   */
  private static String escapeSqlLiteral(final String value) {
    // For example, it's becomes it''s, which Derby reads back as it's inside a quoted literal.
    // Null is returned unchanged.
    return value == null ? null : value.replace("'", "''");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<String> getLinks(
                    final String sql) {

    if (sql == null) {
      String msg = "Unable to get the set of links because the sql is null.";
      LogSystem.debug(this.getClass(), msg);
      throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, msg);
    }
    // Only a leading SELECT, in any case, is checked. The statement is otherwise run exactly as
    // given with no bound parameters, which is why the getSelectLinks*Sql builders inline their
    // values.
    if (!StringUtils.startsWithIgnoreCase(sql, "SELECT")) {
      String msg =
                      "Unable to get the set of links because the sql does not start with 'Select' using <" + sql
                                      + ">";
      LogSystem.debug(this.getClass(), msg);
      throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, msg);
    }

    // Rows are added in result-set order; a query with no rows returns an empty list rather than
    // null.
    List<String> links = new LinkedList<String>();

    ResultSet rs = null;
    PreparedStatement ps = null;
    try {

      LogSystem.trace(this.getClass(), "Running SQL: " + sql);
      ps = getConnection().prepareStatement(sql);
      rs = ps.executeQuery();

      while (rs.next()) {
        // Reads column 1 only. The builders select source_uri alone, so with their SQL each entry
        // is a source uri.
        String linkSourceUri = rs.getString(1);
        links.add(linkSourceUri);
      }

      if (LogSystem.isTraceEnabled(this.getClass())) {
        LogSystem.trace(this.getClass(), "Retrieved <{0}> links using <{1}>", links.size(), sql);
      }

      if (rs != null) {
        // Closing in the try and again in finally causes no error, since close on an already
        // closed JDBC object has no effect.
        rs.close();
      }
      ps.close();

    }
    catch (Throwable ex) {
      String msg = "Unable to get the links using <" + sql + ">";
      LogSystem.error(this.getClass(), "{0} because <{1}>", msg, ex.getMessage());
      throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, msg + " because  " + ex.getMessage());
    }
    finally {
      // The finally block closes both objects on every path. A failure while closing throws and
      // replaces any exception from the catch above.
      if (rs != null) {
        try {
          rs.close();
        }
        catch (SQLException ex) {
          LogSystem.error(this.getClass(), "Unable to close the result set because <{0}>", ex.getMessage());
          throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION,
                          "Unable to close result set because <" + ex.getMessage() + ">");
        }
      }
      if (ps != null) {
        try {
          ps.close();
        }
        catch (SQLException ex) {
          LogSystem.error(this.getClass(), "Unable to close prepared statement because <{0}>", ex.getMessage());
          throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION,
                          "Unable to close prepared statement because <" + ex.getMessage() + ">");
        }
      }
    }

    return links;

  }

  /**
   * Determine the table name for a specific resource type.
   */
   private String getTableName(final ResourceType resourceType, String configContext) { 

    String tableName = null;

    // Switching on a null enum throws NullPointerException before any case is tried.
    // getSelectLinksSql rejects null first, and the add and delete methods pass enum constants.
    switch (resourceType) {
          case Requirement:
        	  // Any non-empty configContext, "*" included, selects the configuration table.
        	  if( (null != configContext) && (!configContext.isEmpty())) {
        		  tableName = LINK_QUERY_REQ_TABLE_GC;
        	  }
        	  else {
        		  tableName = LINK_QUERY_REQ_TABLE;	  
        	  }
           break;
          
          case RequirementCollection:
        	  if( (null != configContext) && (!configContext.isEmpty())) {
        		  tableName = LINK_QUERY_REQ_COL_TABLE_GC;
        	  }
        	  else {
        		  tableName = LINK_QUERY_REQ_COL_TABLE;
        	  }
            break;
            // Any other ResourceType value has no link table and is rejected with an
            // InternalException.
            default:
              String msg = "Unable to get the table name because the link query type <" + resourceType
                              + "> is unknown.";
              LogSystem.debug(this.getClass(), msg);
              throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, msg);
        }    

    return tableName;

  }

}
