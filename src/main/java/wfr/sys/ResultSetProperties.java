/*
 * Pairs an open ResultSet with the DBConnection that opened it, plus its mode (browse by default),
 * refresh mode, and link and filter criteria. The connection and result set are transient, so
 * after deserialization getResultSet returns null and close does nothing. getLink and getFilter
 * return Criteria.BLANK_CRITERIA when unset, never null.
 */
package wfr.sys;

import java.io.Serializable;
import java.sql.ResultSet;

import wfr.database.DBConnection;

/**
 * Estado de um ResultSet aberto por WFRData: modo (navegação, edição,
 * inclusão), modo de atualização e os critérios de ligação e de filtro.
 */
public class ResultSetProperties implements Serializable, ResultSetModes {
	private static final long serialVersionUID = 1L;

	private transient DBConnection db;
	private transient ResultSet rs;
	private int mode = BROWSE_MODE;
	private int refreshMode = 0;
	private Criteria link;
	private Criteria filter;

	public ResultSetProperties(DBConnection db, ResultSet rs) {
		this.db = db;
		this.rs = rs;
	}

	public ResultSet getResultSet() {
		return rs;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getRefreshMode() {
		return refreshMode;
	}

	public void setRefreshMode(int refreshMode) {
		this.refreshMode = refreshMode;
	}

	public Criteria getLink() {
		return link != null ? link : Criteria.BLANK_CRITERIA;
	}

	public void setLink(Criteria link) {
		this.link = link;
	}

	public Criteria getFilter() {
		return filter != null ? filter : Criteria.BLANK_CRITERIA;
	}

	public void setFilter(Criteria filter) {
		this.filter = filter;
	}

	public boolean isInEditMode() {
		return mode == EDIT_MODE;
	}

	public boolean isInIncludeMode() {
		return mode == INCLUDE_MODE;
	}

	/**
	 * Fecha o ResultSet (e seu statement).
	 */
	public void close() {
		if (rs == null) {
			return;
		}
		// Closes through the owning connection when there is one; otherwise the static helper
		// closes it.
		if (db != null) {
			db.syncClose(rs);
		} else {
			DBConnection.close(rs);
		}
	}
}
