package wfr.database;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.List;

/**
 * What the SQL of a database looks like: the base of the metadata class of
 * each driver (DB&lt;driver&gt;Metadata), answering by default as SQL Server
 * does. {@link DBGenericMetadata} answers for plain standard SQL.
 */
public abstract class DBMetadata implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Connection given by {@link #setConnection(DBConnection)}, while the
	 * metadata reads the database.
	 */
	protected transient DBConnection connection;

	/**
	 * Gives the connection from which the metadata is read.
	 * 
	 * @param con DBConnection
	 */
	public void setConnection(DBConnection con) {
		this.connection = con;
	}

	/**
	 * Forgets the connection: the metadata is kept in a cache and outlives it.
	 */
	public void releaseConnection() {
		this.connection = null;
	}

	/**
	 * Query run to check that the connection is open; none when empty.
	 * 
	 * @return String
	 */
	public String checkSQL() {
		return "SELECT 1";
	}

	/**
	 * Operator that joins two strings in SQL.
	 * 
	 * @return String
	 */
	public String concatOperator() {
		return "+";
	}

	/**
	 * Joins the SQL expressions given (empty ones left out) with
	 * {@link #concatOperator()}.
	 * 
	 * @param values SQL expressions
	 * @return String
	 */
	public String concatValues(String... values) {
		StringBuilder sql = new StringBuilder();
		for (String value : values) {
			if (value != null && value.length() > 0) {
				if (sql.length() > 0) {
					sql.append(' ').append(concatOperator()).append(' ');
				}
				sql.append(value);
			}
		}
		return sql.toString();
	}

	public abstract boolean procedureExists(String procedure);

	/**
	 * @param procedure name of the stored procedure
	 * @return names of its input parameters
	 */
	public abstract List<String> procedureINFields(String procedure);

	/**
	 * @param procedure name of the stored procedure
	 * @return names of its output parameters
	 */
	public abstract List<String> procedureOUTFields(String procedure);

	/**
	 * Clause that ends an INSERT that gives no column; empty when the
	 * database has none.
	 * 
	 * @return String
	 */
	public String suportEmptyINSERT() {
		return "";
	}

	/**
	 * @return true when the driver hands back the generated keys of an INSERT
	 */
	public boolean hasAutoincSuport() {
		return true;
	}

	public String getUpperFunctionStart() {
		return "UPPER(";
	}

	public String getUpperFunctionEnd() {
		return ")";
	}

	/**
	 * @return true when the accents must be taken out of the values of a text
	 *         search
	 */
	public boolean isRemoveNonAsciiCharsOnTextSearch() {
		return false;
	}

	/**
	 * Tells whether the result set is on a row.
	 * 
	 * @param rs ResultSet
	 * @return boolean
	 */
	public static boolean hasData(ResultSet rs) {
		try {
			return rs.getRow() != 0;
		} catch (Exception e) {
			return false;
		}
	}
}
