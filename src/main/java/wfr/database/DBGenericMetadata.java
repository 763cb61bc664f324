package wfr.database;

import java.util.Collections;
import java.util.List;

/**
 * Metadata of a database that has no metadata class of its own: plain
 * standard SQL and no stored procedures known.
 */
public class DBGenericMetadata extends DBMetadata {

	private static final long serialVersionUID = 1L;

	@Override
	public String concatOperator() {
		return "||";
	}

	@Override
	public boolean procedureExists(String procedure) {
		return false;
	}

	@Override
	public List<String> procedureINFields(String procedure) {
		return Collections.emptyList();
	}

	@Override
	public List<String> procedureOUTFields(String procedure) {
		return Collections.emptyList();
	}
}
