/*
 * Records and queries a working set of requirement and requirement collection changes in two Derby
 * tables, each row keyed by a unique uri and holding a container uri, a status code and a
 * modification time. The add methods turn the caller's timestamp into a UTC string, try an update
 * first and fall back to an insert, so a uri keeps one row with its latest change. The query
 * methods return uris whose status is 'D', or container uris whose status is anything else,
 * optionally limited to rows changed after a given time. Each database call prepares its own
 * statement on the inherited connection, closes it, and wraps failures in InternalException.
 */
package com.torlavex.festival.datalayer.workingset.impl;

import com.torlavex.festival.datalayer.workingset.WorkingSetDataSource;
import com.torlavex.festival.generalservices.datasource.DerbyDataSource;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.ResourceException;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Both tables share one column layout, so the private helpers take the table name and the public
 * methods only choose which table to pass.
 */
public class WorkingSetDerbyDAO extends DerbyDataSource implements WorkingSetDataSource {

	/**
	 * Table names are concatenated into the SQL text, since JDBC placeholders can only carry
	 * values; they must match the names created in getInitSql.
	 */
	private final static String WORKING_SET_REQ_COL_TABLE = "dwa.working_set_req_col";
	private final static String WORKING_SET_REQ_TABLE = "dwa.working_set_req";

	/**
	 * Returns the DDL for the working set tables. The LinkedHashSet keeps insertion order, so a
	 * caller iterating it gets the schema before its tables and each table before the ALTER that
	 * adds its unique uri constraint.
	 */
	protected Set<String> getInitSql() {
		Set<String> sqlStatements = new LinkedHashSet<String>();

		/** Define the SQL statements. */
		String createSchema = "CREATE SCHEMA dwa";

		// The collection table requires modified_on, so every collection row carries a time that
		// the update guard and the date queries can compare.
		String createRequirementCollectionTable = "CREATE TABLE dwa.working_set_req_col (\n" + 
				"  id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY CONSTRAINT DWA_WORKING_SET_REQ_COL_ID_PK PRIMARY KEY,\n" + 
				"  uri VARCHAR(2048) NOT NULL,\n" + 
				"  container_uri VARCHAR(2048) NOT NULL,\n" +
				"  status VARCHAR(2048) NOT NULL,\n" +
				"  modified_on TIMESTAMP NOT NULL\n" +
				")";
		
		// The unique uri constraint limits each resource to one row; insertResourceChange relies
		// on it to reject a second row for a uri that the update did not touch.
		String alterRequirementCollectionTable = "ALTER TABLE dwa.working_set_req_col ADD CONSTRAINT WS_U_RC_1 UNIQUE (uri)";
		
		// Here modified_on may be NULL; the update helper and the date queries have IS NULL
		// branches so such rows are still matched.
		String createRequirementTable = "CREATE TABLE dwa.working_set_req (\n" + 
				"  id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY CONSTRAINT DWA_WORKING_SET_REQ_ID_PK PRIMARY KEY,\n" + 
				"  uri VARCHAR(2048) NOT NULL,\n" + 
				"  container_uri VARCHAR(2048) NOT NULL,\n" +
				"  status VARCHAR(2048) NOT NULL,\n" +
				"  modified_on TIMESTAMP\n" +
				")";

		String alterRequirementTable = "ALTER TABLE dwa.working_set_req ADD CONSTRAINT WS_U_R_1 UNIQUE (uri)";
		
		/** Pack the SQL statements into a set to return. */
		sqlStatements.add(createSchema);
		sqlStatements.add(createRequirementCollectionTable);
		sqlStatements.add(alterRequirementCollectionTable);
		sqlStatements.add(createRequirementTable);
		sqlStatements.add(alterRequirementTable);

		return sqlStatements;
	}

	/**
	 * Only hands back the inherited connection through releaseConnection; tables and rows stay in
	 * place.
	 */
	@Override
	public void shutDown() {

		/** Release the connection. */
		releaseConnection();
	}

	/**
	 * Every argument is required, and a null one raises InternalException after a debug log.
	 * Example: a row for uri u stamped 10:00 and a change at 11:00 is updated in place and 1 is
	 * returned; a change at 09:00 updates nothing, the insert then hits the unique uri constraint,
	 * that violation is swallowed, and 0 is returned. With no row for u, the insert adds one and
	 * returns 1.
	 */
	@Override
	public int addRequirementCollectionChange(String uri, String containerUri, String changeTypeId, Long changeTimestamp) {

		if (uri == null) {
			String msg = "Unable to add the requirement collection working set because the uri is null.";
			LogSystem.debug(getClass(), msg, new Object[]{});
			throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[] {msg});
		}

		if (containerUri == null) {
			String msg = "Unable to add the requirement working set because the containerUri is null.";
			LogSystem.debug(getClass(), msg, new Object[]{});
			throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[] {msg});
		}

		if (changeTypeId == null) {
			String msg = "Unable to add the requirement collection working set because the changeTypeId is null.";
			LogSystem.debug(getClass(), msg, new Object[]{});
			throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[] {msg});
		}

		if (changeTimestamp == null) {
			String msg = "Unable to add the requirement collection working set because the changeTimestamp is null.";
			LogSystem.debug(getClass(), msg, new Object[]{});
			throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[] {msg});
		}

		/** Set the changeTimestamp to UTC. */
		String modifiedOn = getUTCDateTime(changeTimestamp);

		/** Update any existing working set change. */
		int totalAdded = updateResourceChange(WORKING_SET_REQ_COL_TABLE, uri, changeTypeId, modifiedOn);

		/** Add the working set change if it did not already exist. */
		if (totalAdded == 0) {
			// Reached when no row was updated, either because the uri is new or because its stored
			// time is equal or newer; in the second case the insert fails on the unique constraint
			// and yields 0.
			totalAdded = insertResourceChange(WORKING_SET_REQ_COL_TABLE, uri, containerUri, changeTypeId, modifiedOn);
		}

		// 1 means the change was recorded; 0 means an existing row with an equal or newer time was
		// kept.
		return totalAdded;
	}

	/**
	 * Same update-then-insert flow as addRequirementCollectionChange but on the requirement table,
	 * and changeTimestamp has no null check here. If getUTCDateTime returns null, the update
	 * matches only a row whose modified_on is NULL, and an insert stores a NULL time.
	 */
	@Override
	public int addRequirementChange(String uri, String containerUri, String changeTypeId, Long changeTimestamp) {

		if (uri == null) {
			String msg = "Unable to add the requirement working set because the uri is null.";
			LogSystem.debug(getClass(), msg, new Object[]{});
			throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[] {msg});
		}

		if (containerUri == null) {
			String msg = "Unable to add the requirement working set because the containerUri is null.";
			LogSystem.debug(getClass(), msg, new Object[]{});
			throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[] {msg});
		}

		if (changeTypeId == null) {
			String msg = "Unable to add the requirement working set because the changeTypeId is null.";
			LogSystem.debug(getClass(), msg, new Object[]{});
			throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[] {msg});
		}

		/** Set the changeTimestamp to UTC. */
		String modifiedOn = getUTCDateTime(changeTimestamp);

		/** Update any existing working set change. */
		int totalAdded = updateResourceChange(WORKING_SET_REQ_TABLE, uri, changeTypeId, modifiedOn);

		/** Add the working set change if it did not already exist. */
		if (totalAdded == 0) {
			// As with collections, a uri whose row already holds an equal or newer time ends here
			// with a rejected insert and a result of 0.
			totalAdded = insertResourceChange(WORKING_SET_REQ_TABLE, uri, containerUri, changeTypeId, modifiedOn);
		}
		
		return totalAdded;
	}
	
	/**
	 * Gives every requirement row whose container_uri equals matchingUri the new status, if its
	 * time is NULL or older than the change. Example: three requirements in container c stamped
	 * 08:00, 09:00 and 12:00, with a change at 10:00, update two rows and return 2.
	 */
	@Override
	public int addRequirementChangesByMatchingUri(String matchingUri, String changeTypeId, Long changeTimestamp) {

		if (matchingUri == null) {
			String msg = "Unable to add the requirement collection working set because the uri is null.";
			LogSystem.debug(getClass(), msg, new Object[]{});
			throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[] {msg});
		}

		if (changeTypeId == null) {
			String msg = "Unable to add the requirement collection working set because the changeTypeId is null.";
			LogSystem.debug(getClass(), msg, new Object[]{});
			throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[] {msg});
		}

		/** Set the changeTimestamp to UTC. */
		String modifiedOn = getUTCDateTime(changeTimestamp);

		/** Update any existing working set change. */
		int totalAdded = updateResourceChangeByMatchingUri(WORKING_SET_REQ_TABLE, matchingUri, changeTypeId, modifiedOn);

		// There is no insert fallback here, so 0 only means no requirement row in that container
		// needed updating.
		return totalAdded;
	}
	
	/**
	 * Updates the collection rows whose container_uri equals matchingUri, using the same time
	 * guard as the single-uri update; when none qualify it falls back to an insert.
	 */
	@Override
	public int addRequirementCollectionChangesByMatchingUri(String matchingUri, String changeTypeId, Long changeTimestamp) {

		if (matchingUri == null) {
			String msg = "Unable to add the requirement collection working set because the uri is null.";
			LogSystem.debug(getClass(), msg, new Object[]{});
			throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[] {msg});
		}

		if (changeTypeId == null) {
			String msg = "Unable to add the requirement collection working set because the changeTypeId is null.";
			LogSystem.debug(getClass(), msg, new Object[]{});
			throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[] {msg});
		}

		/** Set the changeTimestamp to UTC. */
		String modifiedOn = getUTCDateTime(changeTimestamp);

		/** Update any existing working set change. */
		int totalAdded = updateResourceChangeByMatchingUri(WORKING_SET_REQ_COL_TABLE, matchingUri, changeTypeId, modifiedOn);

		/** Add the working set change if it did not already exist. */
		if (totalAdded == 0) {
			// matchingUri fills both uri and container_uri, so the container itself is recorded
			// with this status; if a row with that uri already exists the unique constraint
			// rejects the insert and 0 is returned.
			totalAdded = insertResourceChange(WORKING_SET_REQ_COL_TABLE, matchingUri, matchingUri, changeTypeId, modifiedOn);
		}

		return totalAdded;
	}

	@Override
	public Set<String> getDeletedRequirements() {
		Set<String> deletedUris = getDeletedResources(WORKING_SET_REQ_TABLE);
		return deletedUris;
	}

	/**
	 * The time string goes through getUTCDateTime in the helper; an unparseable value raises
	 * ResourceException before any query runs.
	 */
	@Override
	public Set<String> getDeletedRequirements(String changeTimestamp) {
		Set<String> deletedUris = getDeletedResources(WORKING_SET_REQ_TABLE, changeTimestamp);
		return deletedUris;
	}

	@Override
	public Set<String> getDeletedRequirementCollections() {
		Set<String> deletedUris = getDeletedResources(WORKING_SET_REQ_COL_TABLE);
		return deletedUris;
	}

	@Override
	public Set<String> getDeletedRequirementCollections(String changeTimestamp) {
		Set<String> deletedUris = getDeletedResources(WORKING_SET_REQ_COL_TABLE, changeTimestamp);
		return deletedUris;
	}

	/**
	 * Collects the uri of every row whose status is 'D', with no time filter. The HashSet has no
	 * order, and no deleted rows gives an empty set rather than null.
	 */
	private Set<String> getDeletedResources(String tableName) {

		Set<String> deletedUris = new HashSet<String>();
		PreparedStatement ps = null;

		try {

			String sql = "SELECT uri FROM " + tableName + " WHERE status = 'D'";

			/** Print the query for debugging. */
			if (LogSystem.isTraceEnabled(getClass())) {
				String logSql = "SELECT uri FROM " + tableName + " WHERE status = 'D'";
				LogSystem.trace(this.getClass(), "Running SQL: " + logSql, new Object[]{});
			}

			/** Prepare the statement. */
			ps = getConnection().prepareStatement(sql);

			// The ResultSet is not closed on its own; under JDBC, closing the statement closes its
			// open result set.
			ResultSet rs = ps.executeQuery();
			String uri = null;
			while (rs.next()) {
				uri = rs.getString("uri");

				/** Add the resource. */
				deletedUris.add(uri);
			}

			if (LogSystem.isTraceEnabled(getClass())) {
				LogSystem.trace(getClass(), "Found deleted uris <{0}>", new Object[] {deletedUris.toString() });
			}

			// Closed here on success and again in finally; closing an already closed JDBC
			// statement does nothing, so the finally block matters only when an exception skipped
			// this line.
			ps.close();

		} catch (Throwable ex) {
			// Any failure, including non-SQL errors, is logged and rethrown as InternalException
			// with the cause's message, so a caller never gets a partial set.
			String msg = "Unable to check if requirements were deleted because <" + ex.getMessage() + ">";
			LogSystem.error(getClass(), msg, new Object[]{});
			throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[] {msg});
		} finally {

			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
					LogSystem.error(getClass(), "Unable to close prepared statement because <{0}>",
							new Object[]{ex.getMessage()});
					throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION,
							new Object[]{"Unable to close prepared statement because <" + ex.getMessage() + ">"});
				}
			}
		}

		return deletedUris;
	}

	/**
	 * Same query as the one-argument form, but it keeps only rows changed strictly after the given
	 * time, plus rows with no time at all. Example: deleted rows stamped 09:00, 11:00 and NULL,
	 * queried with 10:00, return the 11:00 uri and the untimed one.
	 */
	private Set<String> getDeletedResources(String tableName, String changeTimestamp) {
		Set<String> deletedUris = new HashSet<String>();

		/** Set the changeTimestamp to UTC. */
		String utcDateTimeChange = getUTCDateTime(changeTimestamp);
		// A null from getUTCDateTime marks an unusable timestamp; it is reported as an invalid
		// 'timestamp' property rather than as an internal error.
		if (utcDateTimeChange == null) {
			String msg = "Unable to check if resources were deleted after the date because the date <"
					+ changeTimestamp + "> is invalid.";
			LogSystem.debug(getClass(), msg, new Object[]{});
			throw new ResourceException(ResourceException.Reason.INVALID_PROPERTY, new Object[]{"timestamp"});
		}

		PreparedStatement ps = null;
		try {

			String sql = "SELECT uri FROM " + tableName + " WHERE status = 'D' AND (modified_on IS NULL OR modified_on > ?)";

			/** Print the query for debugging. */
			if (LogSystem.isTraceEnabled(getClass())) {
				// The logged text inlines the time so it can be read; the executed statement binds
				// it as parameter 1.
				String logSql = "SELECT uri FROM " + tableName + " WHERE status = 'D' AND (modified_on IS NULL OR modified_on > '" + utcDateTimeChange + "')";
				LogSystem.trace(this.getClass(), "Running SQL: " + logSql, new Object[]{});
			}

			/** Prepare the statement. */
			ps = getConnection().prepareStatement(sql);

			// The string is bound against the TIMESTAMP column, so the database converts it before
			// comparing.
			ps.setString(1, utcDateTimeChange);

			ResultSet rs = ps.executeQuery();
			String uri = null;
			while (rs.next()) {
				uri = rs.getString("uri");

				/** Add the resource. */
				deletedUris.add(uri);
			}

			if (LogSystem.isTraceEnabled(getClass())) {
				LogSystem.trace(getClass(), "Found deleted uris <{0}>", new Object[] {deletedUris.toString() });
			}

			ps.close();

		} catch (Throwable ex) {
			String msg = "Unable to check if requirements were deleted after the specified date for timestamp <"
					+ utcDateTimeChange + "> because <" + ex.getMessage() + ">";
			LogSystem.error(getClass(), msg, new Object[] {});
			throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[] {msg});
		} finally {

			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
					LogSystem.error(getClass(), "Unable to close prepared statement because <{0}>",
							new Object[]{ex.getMessage()});
					throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, 
							new Object[]{"Unable to close prepared statement because <" + ex.getMessage() + ">"});
				}
			}
		}

		return deletedUris;
	}

	/**
	 * Matches on container_uri, not uri, so it tells whether any collection row inside the given
	 * container changed strictly after the time. Status is not filtered, so deleted rows count
	 * too. A null uri raises InternalException and a bad time raises ResourceException.
	 */
	@Override
	public boolean isRequirementCollectionUpdatedAfterDate(String uri, String changeTimestamp) {

		if (uri == null) {
			String msg = "Unable to check if the requirement collection was added after the date because "
					+ "the uri is null.";			
			LogSystem.debug(getClass(), msg, new Object[]{});
			throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[] {msg});
		}

		/** Set the changeTimestamp to UTC. */
		String utcDateTimeChange = getUTCDateTime(changeTimestamp);
		if (utcDateTimeChange == null) {
			String msg = "Unable to check if the requirement collection was added after the date because the date <"
					+ changeTimestamp + "> is invalid.";
			LogSystem.debug(getClass(), msg, new Object[]{});
			throw new ResourceException(ResourceException.Reason.INVALID_PROPERTY, new Object[]{"timestamp"});
		}

		boolean isCreatedAfter = false;
		PreparedStatement ps = null;
		try {

			// The comparison is strict: a row stamped exactly at the given time does not count.
			String sql = "SELECT container_uri FROM " + WORKING_SET_REQ_COL_TABLE + " WHERE container_uri = ? AND modified_on > ?"; 

			/** Print the query for debugging. */
			if (LogSystem.isTraceEnabled(getClass())) {
				String logSql = "SELECT container_uri FROM " + WORKING_SET_REQ_COL_TABLE + " WHERE container_uri = '" + uri
						+ "' AND modified_on > '" + utcDateTimeChange + "'";
				LogSystem.trace(this.getClass(), "Running SQL: " + logSql, new Object[]{});
			}

			/** Prepare the statement. */
			ps = getConnection().prepareStatement(sql);
			ps.setString(1, uri);
			ps.setString(2, utcDateTimeChange);

			ResultSet rs = ps.executeQuery();

			// One row is enough to answer true; the rest of the result set is not read.
			if (rs.next()) {
				isCreatedAfter = true;
			}

			ps.close();

		} catch (Throwable ex) {
			String msg = "Unable to check if requirements were added after the specified date for container uri <"
					+ uri + "> and timestamp <" + utcDateTimeChange + "> because <" + ex.getMessage() + ">";
			LogSystem.error(getClass(), msg, new Object[] {});
			throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[] {msg});
		} finally {

			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
					LogSystem.error(getClass(), "Unable to close prepared statement because <{0}>",
							new Object[]{ex.getMessage()});
					throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, 
							new Object[]{"Unable to close prepared statement because <" + ex.getMessage() + ">"});
				}
			}
		}

		return isCreatedAfter;
	}

	@Override
	public Set<String> getRequirementCollectionContainerUris() {
		Set<String> containerUris = getContainerUris(WORKING_SET_REQ_COL_TABLE);
		return containerUris;
	}

	/**
	 * Same live-row query as the no-argument form, narrowed by time; an invalid time string raises
	 * ResourceException.
	 */
	@Override
	public Set<String> getRequirementCollectionContainerUris(String changeTimestamp) {
		Set<String> containerUris = getContainerUris(WORKING_SET_REQ_COL_TABLE, changeTimestamp);
		return containerUris;
	}

	/**
	 * Returns the container uris of rows not marked 'D'. Many rows can share one container, and
	 * the set keeps each once; for example, live rows in containers a, a and b give {a, b}.
	 */
	private Set<String> getContainerUris(String tableName) {
		Set<String> containerUris = new HashSet<String>();
		PreparedStatement ps = null;

		try {

			String sql = "SELECT container_uri FROM " + tableName + " WHERE status != 'D'"; 

			/** Print the query for debugging. */
			if (LogSystem.isTraceEnabled(getClass())) {
				String logSql = "SELECT container_uri FROM " + tableName + " WHERE status != 'D'";
				LogSystem.trace(getClass(), "Running SQL: " + logSql, new Object[] {});
			}

			/** Prepare the statement. */
			ps = getConnection().prepareStatement(sql);

			ResultSet rs = ps.executeQuery();
			String uri = null;
			while (rs.next()) {
				uri = rs.getString("container_uri");

				/** Add the resource. */
				containerUris.add(uri);
			}

			if (LogSystem.isTraceEnabled(getClass())) {
				LogSystem.trace(getClass(), "Found container uri <{0}>", new Object[] {containerUris.toString() });
			}

			ps.close();

		} catch (Throwable ex) {
			String msg = "Unable to check container uris because <" + ex.getMessage()	+ ">";
			LogSystem.error(getClass(), msg, new Object[] {});
			throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[] {msg});
		} finally {

			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
					LogSystem.error(getClass(), "Unable to close prepared statement because <{0}>",
							new Object[]{ex.getMessage()});
					throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, 
							new Object[]{"Unable to close prepared statement because <" + ex.getMessage() + ">"});
				}
			}
		}
		
		return containerUris;
	}

	/**
	 * Adds the time filter of the dated deleted-resource query to the live-row query: rows changed
	 * strictly after the time, or with no time, are kept.
	 */
	private Set<String> getContainerUris(String tableName, String changeTimestamp) {
		Set<String> containerUris = new HashSet<String>();

		/** Set the changeTimestamp to UTC. */
		String utcDateTimeChange = getUTCDateTime(changeTimestamp);
		if (utcDateTimeChange == null) {
			String msg = "Unable to check container uris after the date because the date <"
					+ changeTimestamp + "> is invalid.";
			LogSystem.debug(getClass(), msg, new Object[]{});
			throw new ResourceException(ResourceException.Reason.INVALID_PROPERTY, new Object[]{"timestamp"});
		}

		PreparedStatement ps = null;
		try {

			String sql = "SELECT container_uri FROM " + tableName + " WHERE status != 'D' AND (modified_on IS NULL OR modified_on > ?)";

			/** Print the query for debugging. */
			if (LogSystem.isTraceEnabled(getClass())) {
				String logSql = "SELECT container_uri FROM " + tableName + " WHERE status != 'D' AND (modified_on IS NULL OR modified_on > '" + utcDateTimeChange + "')";
				LogSystem.trace(getClass(), "Running SQL: " + logSql, new Object[] {});
			}

			/** Prepare the statement. */
			ps = getConnection().prepareStatement(sql);

			ps.setString(1, utcDateTimeChange);

			ResultSet rs = ps.executeQuery();
			String uri = null;
			while (rs.next()) {
				uri = rs.getString("container_uri");

				/** Add the resource. */
				containerUris.add(uri);
			}

			if (LogSystem.isTraceEnabled(getClass())) {
				LogSystem.trace(getClass(), "Found container uri <{0}>", new Object[] {containerUris.toString() });
			}

			ps.close();

		} catch (Throwable ex) {
			String msg = "Unable to check if container uris were modified after the specified date for timestamp <"
					+ utcDateTimeChange + "> because <" + ex.getMessage() + ">";
			LogSystem.error(getClass(), msg, new Object[] {});
			throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[] {msg});
		} finally {

			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
					LogSystem.error(getClass(), "Unable to close prepared statement because <{0}>",
							new Object[]{ex.getMessage()});
					throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, 
							new Object[]{"Unable to close prepared statement because <" + ex.getMessage() + ">"});
				}
			}
		}

		return containerUris;
	}

	/**
	 * Update the status for a resource in the working set
	 * 
	 * @param table the requirement or requirement collection table.
	 * @param uri the uri for the resource.
	 * @param changeTypeId the change type being added of updated.
	 * @param utcDateTimeChange the time the change occurred.
	 * @return the number of rows updated.
	 */
	private int updateResourceChange(String table, String uri, String changeTypeId, String utcDateTimeChange) {
		// Stays 0 when the update matches nothing or when an integrity violation is swallowed;
		// that 0 is what makes the add methods try an insert.
		int totalUpdates = 0;
		PreparedStatement ps = null;
		try {
			try {

				/** Print the query for debugging. */
				if (LogSystem.isTraceEnabled(getClass())) {
					// Built only for trace output, mirroring the prepared SQL below with the
					// values inlined.
					String modifiedOnWhereClause = (utcDateTimeChange == null) ? "modified_on IS NULL" :
						"(modified_on IS NULL OR modified_on < '" + utcDateTimeChange + "')";
					String modifiedOnSetClause = (utcDateTimeChange == null) ? "modified_on = NULL " :
						"modified_on = '" + utcDateTimeChange + "'";
					String logSql = "UPDATE " + table + " SET status = '" + changeTypeId
							+ "', " + modifiedOnSetClause + " WHERE uri = '" + uri + "' AND "
							+ modifiedOnWhereClause;
					LogSystem.trace(this.getClass(), "Running SQL: " + logSql, new Object[] {});
				}

				// A row is overwritten only when its stored time is NULL or strictly older, so a
				// late or repeated change never replaces a newer one. When the new time is null
				// the condition shrinks to modified_on IS NULL and has no fourth placeholder,
				// which is why parameter 4 is bound only for a non-null time.
				String modifiedOnClauseSql = (utcDateTimeChange == null) ? "modified_on IS NULL" :
					"(modified_on IS NULL OR modified_on < ?)";
				/** Prepare the statement. */
				ps = getConnection().prepareStatement("UPDATE " + table
						+ " SET status = ?, modified_on = ? WHERE uri = ? AND " + modifiedOnClauseSql);
				ps.setString(1, changeTypeId);
				ps.setString(2, utcDateTimeChange);
				ps.setString(3, uri);
				if (utcDateTimeChange != null) {
					ps.setString(4, utcDateTimeChange);
				}

				totalUpdates = ps.executeUpdate();

				// The unique uri constraint allows at most one match, so a larger count is only
				// logged as a warning and still returned.
				if (totalUpdates > 1) {
					String msg = "Expecting 0 or 1 changes but <" + totalUpdates
							+ "> were updated in <" + table + "> for uri <" + uri + ">, changeTypeId <"
							+ changeTypeId + "> and timestamp <" + utcDateTimeChange + ">";
					LogSystem.warn(getClass(), "{0}", new Object[] {msg});
				}

				ps.close();
			} catch (SQLIntegrityConstraintViolationException ex) {
				/** There is already a record for this object.  Do nothing. */
				if (LogSystem.isTraceEnabled(getClass())) {
					// An integrity violation during the update is only traced and leaves
					// totalUpdates at 0, so the caller goes on to its insert.
					LogSystem.trace(getClass(),
							"Silently ignorning the working set change for uri <{0}>, changeTypeId <{1}>"
									+ " and timestamp <{2}> in table <{3}>.  Derby message is <{4}>.",
							new Object[]{uri, changeTypeId, utcDateTimeChange, table, ex.getMessage()});
				}

			} catch (Throwable ex) {
				// Every other failure becomes InternalException, so the calling add method stops
				// and no insert is attempted.
				String msg = "Unable to update the working set change in <" + table
						+ "> for uri <" + uri + ">, changeTypeId <" + changeTypeId
						+ "> and timestamp <" + utcDateTimeChange + "> because <"
						+ ex.getMessage() + ">";
				LogSystem.error(getClass(), msg, new Object[] {});
				throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[] {msg});
			} 

		} finally {

			// Runs on every path, so the statement is closed even after an exception; if closing
			// fails, InternalException is thrown from here.
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
					LogSystem.error(getClass(), "Unable to close prepared statement because <{0}>",
							new Object[]{ex.getMessage()});
					throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, 
							new Object[]{"Unable to close prepared statement because <" + ex.getMessage() + ">"});
				}
			}
		}

		return totalUpdates;
	}

	/**
	 * Update the status for all resources in the working set with a container uri that equals the
	 * matching uri passed in.
	 * 
	 * @param table the requirement or requirement collection table.
	 * @param matchingUri the container uri to match.
	 * @param changeTypeId the change type being added of updated.
	 * @param utcDateTimeChange the time the change occurred.
	 * @return the number of rows updated.
	 */
	private int updateResourceChangeByMatchingUri(String table, String matchingUri, String changeTypeId, String utcDateTimeChange) {
		// Unlike updateResourceChange, the time is always bound as parameter 4, and the time guard
		// is checked row by row, so rows in the container that already hold a newer change are
		// skipped while the rest are updated.
		int totalUpdates = 0;
		PreparedStatement ps = null;
		try {
			try {

				/** Print the query for debugging. */
				if (LogSystem.isTraceEnabled(getClass())) {
					String logSql = "UPDATE " + table + " SET status = '" + changeTypeId
							+ "', modified_on = '" + utcDateTimeChange + "' WHERE container_uri = '" + matchingUri + "' AND "
							+ "(modified_on IS NULL OR "
							+  " modified_on < '" + utcDateTimeChange + "')";
					LogSystem.trace(this.getClass(), "Running SQL: " + logSql, new Object[] {});
				}

				/** Prepare the statement. */
				ps = getConnection().prepareStatement("UPDATE " + table
						+ " SET status = ?, modified_on = ? WHERE container_uri = ? AND "
						+ "(modified_on IS NULL OR modified_on < ?)");
				ps.setString(1, changeTypeId);
				ps.setString(2, utcDateTimeChange);
				ps.setString(3, matchingUri);
				ps.setString(4, utcDateTimeChange);

				totalUpdates = ps.executeUpdate();
				
				// The schema allows many rows per container, so counts above 1 occur; they are
				// logged as warnings and returned unchanged.
				if (totalUpdates > 1) {
					String msg = "Expecting 0 or 1 changes but <" + totalUpdates
							+ "> were updated in <" + table + "> for containerUri <" + matchingUri + ">, changeTypeId <"
							+ changeTypeId + "> and timestamp <" + utcDateTimeChange + ">";
					LogSystem.warn(getClass(), "{0}", new Object[] {msg});
				}

				ps.close();
			} catch (SQLIntegrityConstraintViolationException ex) {
				/** There is already a record for this object.  Do nothing. */
				if (LogSystem.isTraceEnabled(getClass())) {
					LogSystem.trace(getClass(),
							"Silently ignorning the working set change for containerUri <{0}>, changeTypeId <{1}>"
									+ " and timestamp <{2}> in table <{3}>.  Derby message is <{4}>.",
							new Object[]{matchingUri, changeTypeId, utcDateTimeChange, table, ex.getMessage()});
				}

			} catch (Throwable ex) {
				String msg = "Unable to update the working set change in <" + table
						+ "> for containerUri <" + matchingUri + ">, changeTypeId <" + changeTypeId
						+ "> and timestamp <" + utcDateTimeChange + "> because <"
						+ ex.getMessage() + ">";
				LogSystem.error(getClass(), msg, new Object[] {});
				throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[] {msg});
			} 

		} finally {

			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
					LogSystem.error(getClass(), "Unable to close prepared statement because <{0}>",
							new Object[]{ex.getMessage()});
					throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, 
							new Object[]{"Unable to close prepared statement because <" + ex.getMessage() + ">"});
				}
			}
		}

		return totalUpdates;
	}

	/**
	 * Insert a change into the working set for the specified resource.
	 * 
	 * @param table the requirement or requirement collection table.
	 * @param uri the uri for the resource.
	 * @param containerUri the container uri for the resource.
	 * @param changeTypeId the change type being added of updated.
	 * @param utcDateTimeChange the time the change occurred.
	 * @return the number of rows inserted.
	 */
	private int insertResourceChange(String table, String uri, String containerUri, String changeTypeId, String utcDateTimeChange) {
		// The id column is always generated, so DEFAULT is passed for it. A uri that already has a
		// row violates the unique constraint; that violation is caught, traced and turned into a
		// return of 0 instead of an exception.
		int totalInserts = 0;
		PreparedStatement ps = null;
		try {
			try {

				/** Print the query for debugging. */
				if (LogSystem.isTraceEnabled(getClass())) {
					// The values are passed separately for LogSystem to place in the {0} to {3}
					// slots, instead of being concatenated as in the other helpers.
					LogSystem.trace(
							getClass(),
							"Running SQL: INSERT INTO " + table + " (id, uri, container_uri, status, modified_on) VALUES (DEFAULT, {0}, {1}, {2}, {3})",
							new Object[] { uri, containerUri, changeTypeId, utcDateTimeChange });
				}

				// All four values are bound as strings, including the time, which the database
				// converts for the TIMESTAMP column.
				ps = getConnection().prepareStatement(
						"INSERT INTO " + table + " (id, uri, container_uri, status, modified_on) VALUES (DEFAULT, ?, ?, ?, ?)");
				ps.setString(1, uri);
				ps.setString(2, containerUri);
				ps.setString(3, changeTypeId);
				ps.setString(4, utcDateTimeChange);

				totalInserts = ps.executeUpdate();

				// A one-row VALUES insert reports 1 on success, so a larger count is only logged
				// as a warning and still returned.
				if (totalInserts > 1) {
					String msg = "Expecting 0 or 1 changes but <" + totalInserts
							+ "> were added in <" + table + "> for uri <" + uri + ">, containerUri <"
							+ containerUri + ">, changeTypeId <" + changeTypeId
							+ "> and timestamp <" + utcDateTimeChange + ">";
					LogSystem.warn(getClass(), "{0}", new Object[] {msg});
				}

				ps.close();
			} catch (SQLIntegrityConstraintViolationException ex) {
				/** There is already a record for this resource.  Do nothing. */
				if (LogSystem.isTraceEnabled(getClass())) {
					LogSystem.trace(getClass(),
							"Silently ignorning the working set change for uri <{0}>, containerUri <{1}>, changeTypeId <{2}>"
									+ ", timestamp <{3}> and table <{4}>.  Derby message is <{5}>.",
							new Object[]{uri, containerUri, changeTypeId, utcDateTimeChange, table, ex.getMessage()});
				}

			} catch (Throwable ex) {
				// Failures other than integrity violations propagate as InternalException, so the
				// calling add method fails rather than returning 0.
				String msg = "Unable to add the working set change in <" + table
						+ "> for uri <" + uri + ">, containerUri <"
						+ containerUri + ">, changeTypeId <" + changeTypeId
						+ "> and timestamp <" + utcDateTimeChange + "> because <"
						+ ex.getMessage() + ">";
				LogSystem.error(getClass(), msg, new Object[] {});
				throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[] {msg});
			}

		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
					LogSystem.error(getClass(), "Unable to close prepared statement because <{0}>",
							new Object[]{ex.getMessage()});
					throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, 
							new Object[]{"Unable to close prepared statement because <" + ex.getMessage() + ">"});
				}
			}
		}

		// 1 when a row was added, 0 when the uri already had one.
		return totalInserts;
	}

}
