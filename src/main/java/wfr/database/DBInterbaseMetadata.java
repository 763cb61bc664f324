/*
 * Metadata for one database dialect: it reports that no stored procedure exists and returns empty
 * input and output field lists. It also supplies fixed strings for the check query and the
 * concatenation operator.
 */
package wfr.database;

import java.util.Collections;
import java.util.List;

import unnamed.a;

public class DBInterbaseMetadata extends DBMetadata {
	
	private static final long serialVersionUID = 1869093060767097996L;

	/* (non-Javadoc)
	 * @see wfr.database.DBMetadata#procedureExists(java.lang.String)
	 */
	@Override
	public boolean procedureExists(String procedure) {
		return false;
	}

	
	/* (non-Javadoc)
	 * @see wfr.database.DBMetadata#checkSQL()
	 */
	@Override
	public String checkSQL() {
		return a.a("");
	}

	
	/* (non-Javadoc)
	 * @see wfr.database.DBMetadata#concatOperator()
	 */
	@Override
	public String concatOperator() {
		return a.a("");
	}

	/* (non-Javadoc)
	 * @see wfr.database.DBMetadata#procedureINFields(java.lang.String)
	 */
	@Override
	public List<String> procedureINFields(String procedure) {
		// Collections.emptyList is immutable, so callers cannot add fields to it.
		return Collections.emptyList();
	}

	/* (non-Javadoc)
	 * @see wfr.database.DBMetadata#procedureOUTFields(java.lang.String)
	 */
	@Override
	public List<String> procedureOUTFields(String procedure) {
		return Collections.emptyList();
	}
	
}
