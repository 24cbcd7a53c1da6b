/*
 * Stores serialised OAuth provider tokens in an embedded Derby table keyed by a token key string,
 * and reads them back as objects. storeToken turns a token into bytes with Java serialisation and
 * hands them to addToken, which first tries an UPDATE of the key's row and only when that changes
 * nothing tries an INSERT. getToken reverses the path by selecting the bytes and deserialising
 * them, and removeToken deletes the row. All SQL runs on the connection supplied by the
 * DerbyDataSource parent, and the table and its unique key come from the statements in getInitSql.
 * Database failures while running a statement are logged and turned into a zero count or a null
 * token instead of being thrown.
 */
package com.torlavex.festival.distributedsupport;

import static com.torlavex.festival.generalservices.exception.InternalException.Reason.UNEXPECTED_EXCEPTION;

import com.torlavex.festival.generalservices.datasource.DerbyDataSource;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.oauth.provider.token.OAuthProviderTokenImpl;

/*
 * A Class to hold OAuthToken Information
 */
public class OAuthTokenStoreDerby extends DerbyDataSource {

	protected final Logger logger = LogManager.getLogger(this.getClass());

	/** Table for holding OAuth information */
	private static final String OAUTH_TOKEN_TABLE = "dwa.oauth_token_table";

	@Override
	protected Set<String> getInitSql() {

		// The LinkedHashSet returns the statements in the order they are added (schema, then
		// table, then constraint), which is the order in which each depends on the one before.
		Set<String> sqlStatements = new LinkedHashSet<String>();

		String createSchema = "CREATE SCHEMA dwa";
		String createOAuthTokenTable =
				"CREATE TABLE dwa.oauth_token_table (\n" +
				"  id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY CONSTRAINT DWA_OAUTH_TOKEN_TABLE_COL_ID_PK PRIMARY KEY,\n" +
				"  tokenKey VARCHAR(2048) NOT NULL,\n" +
				"  tokenVal BLOB(65536) NOT NULL\n" +
				")";
		// The UNIQUE constraint on tokenKey keeps at most one row per key, so a second INSERT for
		// the same key fails with an integrity violation instead of adding a duplicate.
		String alterOAuthTokenTable =
				"ALTER TABLE dwa.oauth_token_table " +
				"ADD CONSTRAINT OA_U_OT_1 UNIQUE (tokenKey)";

		sqlStatements.add(createSchema);
		sqlStatements.add(createOAuthTokenTable);
		sqlStatements.add(alterOAuthTokenTable);

		return sqlStatements;
	}

	/*
	 * Only releases the connection; the database itself is kept.
	 */
	@Override
	public void shutDown() {
		releaseConnection();
	}

	/** Add an OAuth token for a session - returns the number of rows added/updated */
	public int addToken(final String tokenKey, final byte[] serialisedToken) {

		// Returns 1 when a row was written and 0 when both attempts changed nothing or failed,
		// because the helpers swallow their SQL errors; for example, the first store for a key
		// updates 0 rows and inserts 1, giving 1, while storing the same key again updates 1 row
		// and skips the insert.
		int totalAdded = 0;

		// The checks throw InternalException before any SQL runs; since this method declares no
		// throws clause, that exception is unchecked and reaches the caller.
		if (tokenKey == null) {
			final String msg = "Unable to add the token to the table because the tokenKey is null.";
			LogSystem.debug(getClass(), msg);
			throw new InternalException(UNEXPECTED_EXCEPTION, msg);
		}

		if (serialisedToken == null) {
			final String msg = "Unable to add the token to the table because the serialisedToken is null.";
			LogSystem.debug(getClass(), msg);
			throw new InternalException(UNEXPECTED_EXCEPTION, msg);
		}

		if (serialisedToken.length == 0) {
			final String msg = "Unable to add the token to the table because the serialisedToken is empty.";
			LogSystem.debug(getClass(), msg);
			throw new InternalException(UNEXPECTED_EXCEPTION, msg);
		}

		// Try an update first
		totalAdded = updateOAuthToken(OAUTH_TOKEN_TABLE, tokenKey, serialisedToken);

		// If it had no impact... try an insert
		if (totalAdded == 0) {
			// If another caller inserts the same key between the UPDATE and this INSERT, the
			// unique constraint rejects it, insertOAuthToken swallows the violation and 0 is
			// returned even though a row for the key exists.
			totalAdded = insertOAuthToken(OAUTH_TOKEN_TABLE, tokenKey, serialisedToken);
		}

		return totalAdded;
	}

	/**
	 * Attempts to UPDATE the serialisedToken for the tokenKey - this method silently ignores
	 * integrity constraint violations.
	 *
	 * @param table - the table to update
	 * @param tokenKey - the id of the serialisedToken
	 * @param serialisedToken - the serialisedToken itself
	 * @return the number of changes: 0, 1 - log warning for more than 1 change
	 */
	private int updateOAuthToken(final String table, final String tokenKey, final byte[] serialisedToken) {

		int totalUpdates = 0;
		PreparedStatement ps = null;

		try {
			// The table name is concatenated into the SQL while key and bytes go through bind
			// parameters; both callers in this class pass the OAUTH_TOKEN_TABLE constant.
			ps = getConnection().prepareStatement("UPDATE " + table + " SET tokenVal = ?  WHERE tokenKey = ?");
			ps.setBytes(1, serialisedToken);
			ps.setString(2, tokenKey);
			totalUpdates = ps.executeUpdate();

			// With tokenKey unique, more than one updated row is only logged, not treated as an
			// error, and the count is still returned.
			if (totalUpdates > 1) {
				final String msg =
					"Expecting 0 or 1 changes but <" + totalUpdates + "> were updated in <" + table + "> for tokenKey <" + tokenKey + ">";
				LogSystem.warn(getClass(), "{0}", msg);
			}
			ps.close();
		}
		catch (SQLIntegrityConstraintViolationException ex) {
			// An integrity violation leaves totalUpdates at 0, so addToken goes on to try an
			// INSERT.
			if (LogSystem.isTraceEnabled(getClass())) {
				LogSystem.trace(getClass(), "Silently ignorning the OAuth token change for tokenKey <{0}>, in table <{1}>.  " +
						"Derby message is <{2}>.", tokenKey, table, ex.getMessage());
			}
		}
		catch (Throwable ex) {
			// Any other failure, such as a lost connection, is logged and also returns 0, which
			// likewise leads addToken to attempt an INSERT.
			final String msg = "Unable to update the OAuth token change in <" + table + "> for tokenKey <" + tokenKey +
					"> because <" + ex.getMessage() + ">";
			LogSystem.warn(getClass(), msg);
		}
		finally {
			// The statement is closed on every path; a failure to close is the one error here that
			// escapes to the caller, as an InternalException.
			if (ps != null) {
				try {
					ps.close();
				}
				catch (SQLException ex) {
					LogSystem.warn(getClass(), "Unable to close prepared statement because <{0}>", ex.getMessage());
					throw new InternalException(UNEXPECTED_EXCEPTION,	"Unable to close prepared statement because <" + ex.getMessage() + ">");
				}
			}
		}

		return totalUpdates;
	}

	/**
	 * Attempts to INSERT the serialisedToken for the tokenKey - this method silently ignores
	 * integrity constraint violations.
	 *
	 * @param table - the table to insert into
	 * @param tokenKey - the id of the serialisedToken
	 * @param serialisedToken - the serialisedToken itself
	 * @return the number of changes: 0, 1 - log warning for more than 1 change
	 */
	private int insertOAuthToken(final String table, final String tokenKey, final byte[] serialisedToken) {

		int totalInserts = 0;
		PreparedStatement ps = null;

		try {
			if (LogSystem.isTraceEnabled(getClass())) {
				// The {0} and {1} placeholders are filled by LogSystem with the key and the bytes,
				// and the string is built only when tracing is on.
				final String logSql= "INSERT INTO " + table + " (id, tokenKey, tokenVal) VALUES (DEFAULT, {0}, {1})";
				LogSystem.trace(getClass(), "Running SQL: " + logSql, tokenKey, serialisedToken);
			}

			// DEFAULT lets Derby fill the id column, which is GENERATED ALWAYS and so rejects an
			// explicit value.
			ps = getConnection().prepareStatement("INSERT INTO " + table + " (id, tokenKey, tokenVal) VALUES (DEFAULT, ?, ?)");
			ps.setString(1, tokenKey);
			ps.setBytes(2, serialisedToken);
			totalInserts = ps.executeUpdate();

			if (totalInserts > 1) {
				final String msg =
					"Expecting 0 or 1 changes but <" + totalInserts + "> were added in <" + table + "> for tokenKey <" + tokenKey + ">";
				LogSystem.warn(getClass(), "{0}", msg);
			}

			ps.close();
		}

		catch (SQLIntegrityConstraintViolationException ex) {
			// A unique violation here means the key already has a row, for instance from a
			// concurrent store; it is swallowed and 0 is returned.
			if (LogSystem.isTraceEnabled(getClass())) {
				LogSystem.trace(getClass(), "Silently ignorning the OAuth token change for uri <{0}> and table <{1}>.  " +
						"Derby message is <{2}>.", tokenKey, table, ex.getMessage());
			}
		}
		catch (Throwable ex) {
			final String msg = "Unable to add the OAuth token change in <" + table + "> for tokenKey <" + tokenKey + "> because <" + ex.getMessage() + ">";
			LogSystem.warn(getClass(), msg);
		}
		finally {
			if (ps != null) {
				try {
					ps.close();
				}
				catch (SQLException ex) {
					LogSystem.warn(getClass(), "Unable to close prepared statement because <{0}>", ex.getMessage());
					throw new InternalException(UNEXPECTED_EXCEPTION, "Unable to close prepared statement because <" + ex.getMessage() + ">");
				}
			}
		}

		return totalInserts;
	}

	/** Grab the OAuth token for a session given the sessions key */
	public OAuthProviderTokenImpl getToken(final String tokenKey) {

		// Stays null on any failure, including a missing row or bytes that do not deserialise to
		// OAuthProviderTokenImpl, so callers cannot tell these cases apart.
		OAuthProviderTokenImpl oauthToken = null;

		PreparedStatement ps = null;
		ByteArrayInputStream bis = null;

		ObjectInput in  = null;
		ResultSet rs = null;

		try {
			if (LogSystem.isTraceEnabled(getClass())) {

				final String logSql = "SELECT tokenVal FROM " + OAUTH_TOKEN_TABLE + " WHERE tokenKey = " + tokenKey;
				LogSystem.trace(getClass(), "Running SQL: " + logSql);
			}

			ps = getConnection().prepareStatement("SELECT tokenVal FROM " + OAUTH_TOKEN_TABLE + " WHERE tokenKey = ?");
			ps.setString(1, tokenKey);
			rs = ps.executeQuery();

			// Stays null when no row matches; the ByteArrayInputStream constructor then throws a
			// NullPointerException, which the Throwable catch turns into a null result.
			byte[] tokenValue = null;

			while (rs.next()){	// keeps the last row if more than 1
				tokenValue = rs.getBytes("tokenVal");
			}
			rs.close();
			// Setting rs to null stops the finally block from closing the result set a second
			// time.
			rs = null;

			if (LogSystem.isTraceEnabled(getClass())) {
				LogSystem.trace(getClass(), "Found serialised token <{0}>", tokenValue);
			}

			bis = new ByteArrayInputStream(tokenValue);
			in  = new ObjectInputStream(bis);
			// readObject throws ClassNotFoundException if the serialised classes are not loadable,
			// and a wrong type makes the cast throw ClassCastException; both are caught below and
			// yield null.
			final Object o = in.readObject();
			oauthToken = (OAuthProviderTokenImpl)o;
		}
		catch (Throwable ex) {
			final String msg = "Unable to get tokenVal from Derby because <" + ex.getMessage() + ">";
			LogSystem.debug(getClass(), msg);
		} finally {
			if (null != rs) {
				try {
					rs.close();
				}
				catch (SQLException ex) {
					LogSystem.warn(getClass(), "Unable to close result set because <{0}>", ex.getMessage());
					throw new InternalException(UNEXPECTED_EXCEPTION,	"Unable to close result set because <" + ex.getMessage() + ">");
				}
			}
			if (ps != null) {
				try {
					ps.close();
				}
				catch (SQLException ex) {
					LogSystem.warn(getClass(), "Unable to close prepared statement because <{0}>", ex.getMessage());
					throw new InternalException(UNEXPECTED_EXCEPTION,	"Unable to close prepared statement because <" + ex.getMessage() + ">");
				}
			}
			// The streams hold only in-memory bytes, so their close errors are ignored; a close
			// failure on the result set or statement above throws before these lines run.
			try {
				if (null != bis){ bis.close();}
			} catch (IOException ex) {
				// ignore close exception
			}
			try {
				if (in != null){ in.close();}
			} catch (IOException ex) {
				// ignore close exception
			}
		}

		return oauthToken;
	}

	/** Store the OAuth token for a session */
	public void storeToken(final String tokenKey, final OAuthProviderTokenImpl token) {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutput out = null;

		// The whole object graph is serialised, so the token and what it references must be
		// Serializable; a NotSerializableException is an IOException, printed here, and nothing is
		// stored. A null token still yields non-empty bytes, so it is stored and later read back
		// as null.
		try {
			out = new ObjectOutputStream(bos);
			out.writeObject(token);
			byte[] serialisedToken = bos.toByteArray();
			// InternalException from addToken, for a null key, is not an IOException and so passes
			// to the caller.
			addToken(tokenKey, serialisedToken);
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		finally{
			try {
				if (out != null) {out.close();}
			} catch (IOException ex) {
				//ignore close exception
			}
			try {
				bos.close();
			} catch (IOException ex) {
				// ignore close exception
			}
		}
	}

	/** Remove the OAuth token for a session */
	public void removeToken(final String tokenKey) {

		PreparedStatement ps = null;

		try {
			if (LogSystem.isTraceEnabled(getClass())) {
				final String logSql = "DELETE FROM " + OAUTH_TOKEN_TABLE + " WHERE tokenKey = " + tokenKey;
				LogSystem.trace(getClass(), "Running SQL: " + logSql);
			}

			ps = getConnection().prepareStatement("DELETE FROM " + OAUTH_TOKEN_TABLE + " WHERE tokenKey = ?");
			ps.setString(1, tokenKey);
			// Deleting a key that has no row is not an error: executeUpdate returns 0 and nothing
			// is logged.
			int totalUpdates = ps.executeUpdate();

			if (totalUpdates > 1) {	// should be 1 row but log warning if its more
				final String msg =
					"Expecting 0 or 1 changes but <" + totalUpdates + "> were updated in <" + OAUTH_TOKEN_TABLE + "> for tokenKey <" + tokenKey + ">";
				LogSystem.warn(getClass(), msg);
			}
		}
		catch (Throwable ex) {
			// Failures are logged only at debug level and not thrown, so the caller gets no sign
			// that the row may still be present.
			final String msg = "Unable to remove tokenVal from Derby because <" + ex.getMessage() + ">";
			LogSystem.debug(getClass(), msg);
		}
		finally {
			if (ps != null) {
				try {
					ps.close();
				}
				catch (SQLException ex) {
					LogSystem.warn(getClass(), "Unable to close prepared statement because <{0}>", ex.getMessage());
					throw new InternalException(UNEXPECTED_EXCEPTION,	"Unable to close prepared statement because <" + ex.getMessage() + ">");
				}
			}
		}
	}

}
