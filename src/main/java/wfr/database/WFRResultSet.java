/*
 * Wraps a query in a scrollable, updatable result set that reads rows page by page and keeps every
 * page it has read in memory. The constructor only stores the query settings; open() builds a
 * PagedResultSet over the SQL, parameters and connection, fills the first CachedRowSetImpl2 page
 * from it and puts that page in the cache. Moving with next, previous, first, last or absolute
 * switches the current page held in rs and fetches further pages from src when the cursor passes
 * the last page loaded. Each successful move clears the record of changed values and copies the
 * new current row into savepoint. Typed updates record a column's value from before its first
 * change before they pass the update to the current page, and cancelRowUpdates writes savepoint
 * back. open() must run before any other ResultSet call, because it creates cache, old, savepoint
 * and rs.
 */
package wfr.database;

import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.rowset.serial.SerialBlob;

import unnamed.a;

import wfr.com.WFRMetaData;
import wfr.util.Logger;

public class WFRResultSet implements ResultSet, Serializable {

	/**
	 * Copied into src by open() and forwarded by setOpenCursorOnNewPage once src exists.
	 */
	public boolean openCursorOnNewPage = false;
	protected String SQL;
	/**
	 * Read only by open(), which passes it to src, so a value set after open() never reaches the
	 * paged source.
	 */
	public int maxPages = 0;
	/**
	 * Maps a column name to the value it had before its first change on the current row. It is a
	 * case-insensitive TreeMap built in open(), so "NAME" and "name" share one entry, and every
	 * navigation method clears it.
	 */
	protected Map<String, Object> old;
	/**
	 * Pages loaded so far, in reading order; a page's position in this list is its page number.
	 * The first page is always added by open(), and later pages are added only when they hold at
	 * least one row.
	 */
	protected List<CachedRowSetImpl2> cache;
	protected PagedResultSet src;
	/**
	 * Passed as the size argument to the PagedResultSet that open() creates.
	 */
	protected int size;
	/**
	 * Set to true by moveToInsertRow and to false by moveToCurrentRow, together with insert.
	 */
	protected boolean ins = false;
	protected DBConnection con;
	private static final long serialVersionUID = -8421101952607299374L;
	private static Logger logger = Logger.getLogger(WFRResultSet.class);
	/**
	 * Marks insert mode, so that repeated calls to moveToInsertRow or moveToCurrentRow do nothing;
	 * deleteRow also resets it.
	 */
	protected boolean insert;

	/**
	 * Fila activa antes de la última llamada a {@link #moveToInsertRow()}
	 */
	protected int lastBeforeInsert = -1;
	/**
	 * Snapshot of the current row, with one slot per column; slot i holds column i + 1. open()
	 * sizes it, storeRow fills it, restoreRow and checkChanged read it.
	 */
	protected Object[] savepoint;
	protected List<Object> params;
	/**
	 * Becomes true once src reports that no further page exists; isLast and isAfterLast return
	 * true only after that.
	 */
	protected boolean end;
	protected int maxrows;
	protected String originalSQL;
	/**
	 * Column descriptions that getPrimaryKeysSQL writes into the select list in place of the
	 * query's own columns.
	 */
	protected List<WFRMetaData> primaryKeys;
	protected int timeout;
	/**
	 * Index in cache of the page held in rs.
	 */
	protected int page;
	/**
	 * Current page; almost every ResultSet method here passes straight through to it.
	 */
	protected CachedRowSetImpl2 rs;

	public Clob getClob(String columnName) throws SQLException {
		return rs.getClob(columnName);
	}

	public Time getTime(String columnLabel) throws SQLException {
		return rs.getTime(columnLabel);
	}

	public URL getURL(String columnName) throws SQLException {
		return rs.getURL(columnName);
	}

	public float getFloat(int columnIndex) throws SQLException {
		return rs.getFloat(columnIndex);
	}

	public long getLong(int columnIndex) throws SQLException {
		return rs.getLong(columnIndex);
	}

	public boolean rowUpdated() throws SQLException {
		return rs.rowUpdated();
	}

	public void setFetchDirection(int arg0) throws SQLException {
		rs.setFetchDirection(arg0);
	}

	@Override
	public BigDecimal getBigDecimal(int arg0, int arg1) throws SQLException {
		return null;
	}

	/**
	 * Resolves the label to an index so that the BLOB and CLOB handling in getBytes(int) also
	 * applies to lookups by name.
	 */
	public byte[] getBytes(String columnLabel) throws SQLException {
		return getBytes(rs.findColumn(columnLabel));
	}

	public int getConcurrency() throws SQLException {
		return rs.getConcurrency();
	}

	public int getFetchSize() throws SQLException {
		return rs.getFetchSize();
	}

	/**
	 * Stream, Array, Blob, Clob and Ref updates like this one go straight to the current page
	 * without recording an old value, so changed() and getOldObject do not report them.
	 */
	public void updateBinaryStream(String columnName, InputStream x, int length)
			throws SQLException {
		rs.updateBinaryStream(columnName, x, length);
	}

	public Date getDate(int columnIndex) throws SQLException {
		return rs.getDate(columnIndex);
	}

	public void updateObject(int columnIndex, Object x, int scale)
			throws SQLException {
		// The old value has to be recorded before rs is updated, because updateDataObject reads
		// the current value from rs; if the order were reversed, it would compare the new value
		// with itself and record nothing.
		updateDataObject(columnIndex, x);
		rs.updateObject(columnIndex, x, scale);
	}

	/**
	 * Does not call rs.updateRow. It discards the change record and makes the updated values the
	 * new snapshot, so a later cancelRowUpdates restores the updated row rather than the earlier
	 * one.
	 */
	public void updateRow() throws SQLException {
		old.clear();
		storeRow();
	}

	public void clearWarnings() throws SQLException {
		rs.clearWarnings();
	}

	public void updateArray(int columnIndex, Array x) throws SQLException {
		rs.updateArray(columnIndex, x);
	}

	public byte getByte(String columnLabel) throws SQLException {
		return rs.getByte(columnLabel);
	}

	public void updateInt(int columnIndex, int x) throws SQLException {
		updateDataObject(columnIndex, Integer.valueOf(x));
		rs.updateInt(columnIndex, x);
	}

	public void updateByte(int columnIndex, byte x) throws SQLException {
		updateDataObject(columnIndex, Byte.valueOf(x));
		rs.updateByte(columnIndex, x);
	}

	public void updateLong(int columnIndex, long x) throws SQLException {
		updateDataObject(columnIndex, Long.valueOf(x));
		rs.updateLong(columnIndex, x);
	}

	public String getString(String columnLabel) throws SQLException {
		return rs.getString(columnLabel);
	}

	public void updateCharacterStream(int columnIndex, Reader x, int length)
			throws SQLException {
		rs.updateCharacterStream(columnIndex, x, length);
	}

	public boolean wasNull() throws SQLException {
		return rs.wasNull();
	}

	public boolean columnUpdated(int arg0) throws SQLException {
		return rs.columnUpdated(arg0);
	}

	public void updateDate(String columnName, Date x) throws SQLException {
		updateDataObject(columnName, x);
		rs.updateDate(columnName, x);
	}

	/**
	 * Acts only in insert mode. It clears the change record, returns the page to the row it was
	 * on, and snapshots that row so that savepoint no longer holds the blank insert row.
	 */
	public void moveToCurrentRow() throws SQLException {

		if (insert) {
			ins = false;
			old.clear();
			rs.moveToCurrentRow();
			storeRow();
			insert = false;
		}
	}

	public Statement getStatement() throws SQLException {
		return rs.getStatement();
	}

	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		rs.updateBlob(columnIndex, x);
	}

	/**
	 * Only takes effect when called before open(), which is where the value is handed to src.
	 */
	public void setMaxPages(int i) {
		maxPages = i;
	}

	public Array getArray(int columnIndex) throws SQLException {
		return rs.getArray(columnIndex);
	}

	public Timestamp getTimestamp(int columnIndex, Calendar cal)
			throws SQLException {
		return rs.getTimestamp(columnIndex, cal);
	}

	public Ref getRef(int columnIndex) throws SQLException {
		return rs.getRef(columnIndex);
	}

	/**
	 * Indica al Resultset si debe o no abrir los cursores de salida de datos
	 * para cada pagina.
	 * 
	 * @param openCursor
	 *            boolean
	 */
	public void setOpenCursorOnNewPage(boolean openCursor) {
		// Before open() src is still null, so the flag is only stored and open() passes it on
		// later.
		openCursorOnNewPage = openCursor;
		if (src != null)
			src.setOpenCursorOnNewPage(openCursor);
	}

	public boolean changed(String key) {
		return old.containsKey(key);
	}

	/**
	 * Returns false on the last loaded row while more pages may still exist, because end is only
	 * set once the source has run out.
	 */
	public boolean isLast() throws SQLException {
		return end && page() == cache.size() - 1 && rs.isLast();
	}

	public int getType() throws SQLException {
		return rs.getType();
	}

	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		rs.updateBlob(columnLabel, x);
	}

	public boolean next() throws SQLException {

		// Passing true makes the row reached become the new snapshot.
		return next(true);
	}

	public boolean columnUpdated(String columnLabel) throws SQLException {
		return rs.columnUpdated(columnLabel);
	}

	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		updateDataObject(columnIndex, x);
		// BLOB columns are written as a SerialBlob built from the bytes, or as SQL NULL when the
		// array is null; all other column types take the bytes directly.
		if (rs.getMetaData().getColumnType(columnIndex) == Types.BLOB)
			if (x == null)
				rs.updateNull(columnIndex);
			else
				rs.updateBlob(columnIndex, new SerialBlob(x));
		else
			rs.updateBytes(columnIndex, x);
	}

	/**
	 * Builds a query that selects only the primary-key columns. The trimmed SQL is matched against
	 * a fixed pattern, and the result is group 1, then each key's real field name without its
	 * alias, then a fixed string, then group 3. A separator goes between names, so with two keys
	 * it is added once, after the first (j = 0 differs from size - 1 = 1). If the pattern does not
	 * match, the result is an empty string.
	 */
	protected String getPrimaryKeysSQL() {
		// Se sustituye la lista de columnas de la consulta por las claves
		// primarias
		Pattern p = Pattern.compile(a.a(""),
				Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(SQL.trim());
		StringBuffer out = new StringBuffer();
		if (m.find()) {
			StringBuffer sb = new StringBuffer();
			sb.append(m.group(1));
			Iterator<WFRMetaData> i = primaryKeys.iterator();
			for (int j = 0; i.hasNext(); j++) {
				WFRMetaData md = i.next();
				sb.append(md.getRealField()); // Dejamos las columnas sin alias
				if (j != primaryKeys.size() - 1)
					sb.append(a.a(""));
			}

			sb.append(a.a(""));
			sb.append(m.group(3));
			out.append(sb);
		}

		return out.toString();
	}

	public boolean rowInserted() throws SQLException {
		return rs.rowInserted();
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		return rs.getMetaData();
	}

	public void updateDate(int columnIndex, Date x) throws SQLException {
		updateDataObject(columnIndex, x);
		rs.updateDate(columnIndex, x);
	}

	@Override
	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		return null;
	}

	public boolean getBoolean(int columnIndex) throws SQLException {
		return rs.getBoolean(columnIndex);
	}

	/**
	 * Moves to page 0 and before its first row. It neither clears the change record nor takes a
	 * snapshot.
	 */
	public void beforeFirst() throws SQLException {
		goToPage(0);
		rs.beforeFirst();
	}

	public boolean relative(int rows) throws SQLException {
		// Every call throws, whatever the argument.
		throw new SQLException(a.a(""));
	}

	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		return rs.getBigDecimal(columnLabel);
	}

	public void updateShort(String columnName, short x) throws SQLException {
		updateDataObject(columnName, Short.valueOf(x));
		rs.updateShort(columnName, x);
	}

	/**
	 * Hay page size, hay una página inicial = 0 (estamos en ella al hacer
	 * first)
	 * 
	 * @return int
	 */
	public int page() {
		// Zero-based index of the current page within cache.
		return page;
	}

	public void updateBigDecimal(int columnIndex, BigDecimal x)
			throws SQLException {
		updateDataObject(columnIndex, x);
		rs.updateBigDecimal(columnIndex, x);
	}

	public float getFloat(String columnLabel) throws SQLException {
		return rs.getFloat(columnLabel);
	}

	public Time getTime(String columnName, Calendar cal) throws SQLException {
		return rs.getTime(columnName, cal);
	}

	public void updateString(String columnName, String x) throws SQLException {
		updateDataObject(columnName, x);
		rs.updateString(columnName, x);
	}

	/**
	 * Stays where it is when last() finds no row; otherwise it moves past the last row of the
	 * final page that last() loaded.
	 */
	public void afterLast() throws SQLException {
		if (last()) {
			rs.afterLast();
		}

	}

	public int getInt(int columnIndex) throws SQLException {
		return rs.getInt(columnIndex);
	}

	public double getDouble(int columnIndex) throws SQLException {
		return rs.getDouble(columnIndex);
	}

	public int findColumn(String columnLabel) throws SQLException {
		return rs.findColumn(columnLabel);
	}

	/**
	 * Closes every cached page and then the paged source. A failure while closing src is logged
	 * and swallowed so that cache is still emptied afterwards.
	 */
	public void close() throws SQLException {

		old.clear();

		CachedRowSetImpl2 temp;
		for (int i = 0; i < cache.size(); i++) {
			temp = cache.get(i);
			temp.close();
		}

		try {
			src.close();
		} catch (Exception e) {
			logger.error("", "", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		cache.clear();
	}

	public void updateCharacterStream(String columnName, Reader x, int length)
			throws SQLException {
		rs.updateCharacterStream(columnName, x, length);
	}

	public String getCursorName() throws SQLException {
		return rs.getCursorName();
	}

	/**
	 * Restores the snapshot only when the cursor is on an actual row of a page that is not empty;
	 * before-first, after-last and empty pages only lose their change record.
	 */
	public void cancelRowUpdates() throws SQLException {
		old.clear();
		if (!isBeforeFirst() && !isAfterLast() && rs.size() > 0) {
			restoreRow();
		}
	}

	public byte getByte(int columnIndex) throws SQLException {
		return rs.getByte(columnIndex);
	}

	public long getLong(String columnLabel) throws SQLException {
		return rs.getLong(columnLabel);
	}

	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		return getBinaryStream(rs.findColumn(columnLabel));
	}

	/**
	 * When the current page holds a single row and other pages exist, the whole page is dropped
	 * instead of calling deleteRow on it. Dropping page 0 moves to the first row of the next page,
	 * which becomes index 0, so page stays 0. Dropping any other page moves to the last row of the
	 * page before it and decrements page. For example, with pages of 3 and 1 rows and page = 1, rs
	 * becomes the 3-row page at its last row and page becomes 0.
	 */
	public void deleteRow() throws SQLException {

		old.clear();

		if (rs.size() == 1 && cache.size() > 1) {
			ResultSet temp = rs;
			if (cache.get(0).equals(rs)) {
				rs = cache.get(1);
				rs.first();
			} else {
				rs = cache.get(page() - 1);
				rs.last();
			}
			cache.remove(temp);
			temp.close();
			if (page > 0)
				page--;
		} else {
			// The row is removed from the page and the cursor is moved back; if that leaves it off
			// either end of the page, it is nudged back onto a row.
			rs.deleteRow();
			rs.previous();
			try {
				if (rs.isAfterLast())
					rs.previous();
				else if (rs.isBeforeFirst())
					rs.next();

			} catch (Exception e) {
				// Se ignoran los errores al recolocar el cursor
			}
		}

		// The row the cursor ends on becomes the new snapshot, and insert mode ends.
		storeRow();
		this.insert = false;
	}

	protected void ignoreInserted(Map<String, Object> m) {

		src.ignoreInserted(m);
	}

	public void refreshRow() throws SQLException {
		rs.refreshRow();
	}

	public void updateFloat(int columnIndex, float x) throws SQLException {
		updateDataObject(columnIndex, Float.valueOf(x));
		rs.updateFloat(columnIndex, x);
	}

	public void updateNull(int columnIndex) throws SQLException {
		updateDataObject(columnIndex, (String) null);
		rs.updateNull(columnIndex);
	}

	public List<Object> getParams() {
		return params;
	}

	/**
	 * Records the column's current value in old only when the new value differs under
	 * objectEquals, where a null on just one side counts as a difference. The value is recorded
	 * only on the first change since the last move, so old always holds the value from before
	 * editing began. For example, updating "a" to "b" and then to "c" keeps "a", while updating "a
	 * " to "a" records nothing because strings are trimmed before comparison.
	 */
	private void updateDataObject(String columnName, Object x)
			throws SQLException {

		if ((rs.getObject(columnName) != null && x == null)
				|| (rs.getObject(columnName) == null && x != null)
				|| (rs.getObject(columnName) != null && x != null && !objectEquals(
						rs.getObject(columnName), x)))
			if (!old.containsKey(columnName))
				old.put(columnName, rs.getObject(columnName));

	}

	/**
	 * Changes the current page only when the index is already in cache; it never fetches a page,
	 * and it leaves the cursor position inside the target page as it was. For an index past the
	 * end it returns false and leaves rs unchanged.
	 */
	private boolean goToPage(int pageIndex) {

		if (pageIndex <= cache.size() - 1) {
			rs = cache.get(pageIndex);
			page = pageIndex;
			return true;
		}

		return false;
	}

	/**
	 * From after-last it steps onto the page's last row, and from before-first it does not move.
	 * When the current page has no earlier row and this is not page 0, it switches to the previous
	 * page, places the cursor after that page's last row and recurses, which lands on its last
	 * row. The recursion continues backwards over any page that yields no row.
	 */
	public boolean previous() throws SQLException {
		old.clear();
		boolean r = false;
		if (rs.isAfterLast())
			r = rs.last();
		else if (rs.isBeforeFirst())
			r = false;
		else
			r = rs.previous();

		if (!r && page() != 0) {
			goToPage(page() - 1);
			rs.afterLast();
			r = previous();
		}
		if(r)storeRow(); 
		return r;
	}

	public Blob getBlob(int columnIndex) throws SQLException {
		return rs.getBlob(columnIndex);
	}

	/**
	 * True only once every page has been read, the cursor is on the last cached page, and it is
	 * past that page's last row.
	 */
	public boolean isAfterLast() throws SQLException {

		return end && page() == cache.size() - 1 && rs.isAfterLast();

	}

	public void updateRef(int columnIndex, Ref x) throws SQLException {
		rs.updateRef(columnIndex, x);
	}

	public boolean getBoolean(String columnLabel) throws SQLException {
		return rs.getBoolean(columnLabel);
	}

	public Array getArray(String columnLabel) throws SQLException {
		return rs.getArray(columnLabel);
	}

	public void updateInt(String columnName, int x) throws SQLException {
		updateDataObject(columnName, Integer.valueOf(x));
		rs.updateInt(columnName, x);
	}

	/**
	 * Works like the name-based version but keys the entry by the column name from the metadata,
	 * so updates by index and by name share one entry for the same column.
	 */
	private void updateDataObject(int columnIndex, Object x)
			throws SQLException {
		if ((rs.getObject(columnIndex) != null && x == null)
				|| (rs.getObject(columnIndex) == null && x != null)
				|| (rs.getObject(columnIndex) != null && x != null && !objectEquals(
						rs.getObject(columnIndex), x)))
			if (!old.containsKey(getMetaData().getColumnName(columnIndex)))
				old.put(getMetaData().getColumnName(columnIndex),
						rs.getObject(columnIndex));

	}

	public void updateDouble(int columnIndex, double x) throws SQLException {
		updateDataObject(columnIndex, Double.valueOf(x));
		rs.updateDouble(columnIndex, x);
	}

	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		return rs.getAsciiStream(columnLabel);
	}

	public int getMaxPages() {
		return maxPages;
	}

	public void updateNull(String columnName) throws SQLException {
		updateDataObject(columnName, null);
		rs.updateNull(columnName);
	}

	public void updateBoolean(String columnName, boolean x) throws SQLException {
		updateDataObject(columnName, Boolean.valueOf(x));
		rs.updateBoolean(columnName, x);
	}

	public BigDecimal getBigDecimal(String columnName, int scale)
			throws SQLException {
		return null;
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		return rs.getTimestamp(columnIndex);
	}

	public Date getDate(String columnLabel, Calendar cal) throws SQLException {
		return rs.getDate(columnLabel, cal);
	}

	/**
	 * The try surrounds the whole loop, so an exception stops the restore at that column; earlier
	 * columns keep their restored values and later ones keep their current values.
	 */
	protected void restoreRow() throws SQLException {
		try {
			for (int i = 0; i < savepoint.length; i++) {
				rs.updateObject(i + 1, savepoint[i]);
			}
		} catch (Exception e) {
			// Se restaura lo que se pueda
		}
	}

	/**
	 * LOB columns are read in full: a BLOB from position 1 for its whole length, and a CLOB as a
	 * string turned into bytes with the platform's default charset. A null LOB gives null, and the
	 * length is cast to int.
	 */
	public byte[] getBytes(int columnIndex) throws SQLException {
		int columnType = rs.getMetaData().getColumnType(columnIndex);
		if (columnType == Types.BLOB) {
			Blob b = rs.getBlob(columnIndex);
			if (b == null)
				return null;
			return b.getBytes(1, (int) b.length());
		} else if (columnType == Types.CLOB) {
			Clob c = rs.getClob(columnIndex);
			if (c == null)
				return null;
			return c.getSubString(1, (int) c.length()).getBytes();
		}

		return rs.getBytes(columnIndex);
	}

	public Object getObject(int columnIndex) throws SQLException {
		return rs.getObject(columnIndex);
	}

	public void insertRow() throws SQLException {
		// Passes straight to the page, without a new snapshot or any change to insert mode.
		rs.insertRow();
	}

	public int getFetchDirection() throws SQLException {
		return rs.getFetchDirection();
	}

	public void updateByte(String columnName, byte x) throws SQLException {
		updateDataObject(columnName, Byte.valueOf(x));
		rs.updateByte(columnName, x);
	}

	public Clob getClob(int columnIndex) throws SQLException {
		return rs.getClob(columnIndex);
	}

	/**
	 * Unless the cursor is already after the end, it jumps to the last cached page and then calls
	 * next(false) until no further row exists. That fetches every remaining page without taking a
	 * snapshot of each row, and the final rs.last() then positions on the last page reached, whose
	 * row is snapshotted.
	 */
	public boolean last() throws SQLException {
		old.clear();
		 if (!isAfterLast()) {
		 rs = cache.get(cache.size() - 1);
		 rs.last();
		 // Se cargan las páginas restantes hasta el final
			for (; next(false);)
				;
		 }

		 boolean b = rs.last();
		 if(b) storeRow();
		 return b;
	}

	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		return rs.getTime(columnIndex, cal);
	}

	public void updateString(int columnIndex, String x) throws SQLException {
		updateDataObject(columnIndex, x);
		rs.updateString(columnIndex, x);
	}

	public void setFetchSize(int rows) throws SQLException {
		rs.setFetchSize(rows);
	}

	public void updateObject(String columnName, Object x) throws SQLException {

		// A java.util.Date whose class name does not start with a fixed prefix is converted to a
		// java.sql.Date with the same milliseconds. The conversion happens before the old value is
		// recorded, so old and the page compare and store the same value.
		if (x != null
				&& x instanceof java.util.Date
				&& !x.getClass().getName()
						.startsWith(a.a("")))
			x = new Date(((java.util.Date) x).getTime());
		updateDataObject(columnName, x);
		rs.updateObject(columnName, x);
	}

	public void updateClob(String columnName, Clob x) throws SQLException {
		rs.updateClob(columnName, x);
	}

	public WFRResultSet(String SQL, List<Object> params, DBConnection con,
			int size, int timeout, int maxrows, List<WFRMetaData> primaryKeys)
			throws Exception {
		// Nothing is queried here; no page exists until open() runs.
		insert = false;
		page = 0;

		this.primaryKeys = primaryKeys;
		this.params = params;
		this.size = size;
		this.SQL = SQL;
		originalSQL = SQL;
		this.con = con;
		this.timeout = timeout;
		this.maxrows = maxrows;

		/**
		 * Al usar un pool de conexiones se obliga a que siempre esté abierto
		 * el cursor de salida.
		 */
		if (con.isPooled())
			setOpenCursorOnNewPage(true);
	}

	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		updateDataObject(columnIndex, Boolean.valueOf(x));
		rs.updateBoolean(columnIndex, x);
	}

	public void updateRef(String columnLabel, Ref x) throws SQLException {
		rs.updateRef(columnLabel, x);
	}

	/**
	 * Copies each column of the current row into savepoint. Each column has its own try, so a
	 * column that cannot be read keeps its previous snapshot value. It requires open() to have
	 * sized savepoint.
	 */
	protected void storeRow() throws SQLException {

		for (int i = 0; i < savepoint.length; i++) {

			try {
				savepoint[i] = rs.getObject(i + 1);

			} catch (Exception e) {
				// Se guardan los valores que se puedan leer
			}
		}
	}

	public void updateClob(int columnIndex, Clob x) throws SQLException {
		rs.updateClob(columnIndex, x);
	}

	public short getShort(String columnLabel) throws SQLException {
		return rs.getShort(columnLabel);
	}

	public void updateBytes(String columnName, byte[] x) throws SQLException {
		// Goes through the index version so that BLOB columns get the same SerialBlob treatment.
		updateBytes(rs.findColumn(columnName), x);
	}

	public Timestamp getTimestamp(String arg0) throws SQLException {
		return rs.getTimestamp(arg0);
	}

	public short getShort(int columnIndex) throws SQLException {
		return rs.getShort(columnIndex);
	}

	/**
	 * Returns "" when the column has no old value or the stored value is null. A java.sql.Date is
	 * formatted with a SimpleDateFormat built from a fixed pattern; any other value, a Timestamp
	 * included, uses toString.
	 */
	public String getOldString(String columnName) {
		Object o = old.get(columnName);
		if (o == null)
			return ""; //$NON-NLS-1$
		if (o instanceof Date)
			return (new SimpleDateFormat("")).format(new java.util.Date( //$NON-NLS-1$
					((Date) o).getTime()));

		return o.toString();

	}

	public Time getTime(int columnIndex) throws SQLException {
		return rs.getTime(columnIndex);
	}

	public void updateAsciiStream(int columnIndex, InputStream x, int length)
			throws SQLException {
		rs.updateAsciiStream(columnIndex, x, length);
	}

	/**
	 * Comprobamos si los datos de la columna dada han cambiado respecto a la
	 * fila guardada.
	 * 
	 * @param columnLabel
	 *            name del campo que chequear
	 * @param value
	 *            Valor que debe ser chequeado
	 * @return boolean Si el valor guardado no coincide (true)
	 */
	public boolean checkChanged(String columnLabel, Object value)
			throws SQLException {

		// Compares with the snapshot taken at the last move, not with the value now in the page,
		// so updates made since that move do not change the result.
		Object s1 = savepoint[rs.findColumn(columnLabel) - 1];
		if ((s1 != null && value == null)
				|| (s1 == null && value != null) // null no es equals
				|| (s1 != null && value != null && !objectEquals(s1, value)))
		{
			return true;
		}

		return false;
	}

	public void updateTimestamp(int columnIndex, Timestamp x)
			throws SQLException {
		updateDataObject(columnIndex, x);
		rs.updateTimestamp(columnIndex, x);

	}

	public boolean isBeforeFirst() throws SQLException {
		// Reports before-first only on page 0; being before the first row of any later page does
		// not count.
		return page() == 0 && rs.isBeforeFirst();
	}

	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		return rs.getDate(columnIndex, cal);
	}

	/**
	 * Devuelve el índice de la fila que estaba activa inmediatamente
	 * antes de la última inserción realizada a través de {@link #moveToInsertRow()}
	 */
	public int getRowBeforeInsert() {
		return lastBeforeInsert;
	}

	public void updateTime(String columnName, Time x) throws SQLException {
		updateDataObject(columnName, x);
		rs.updateTime(columnName, x);
	}

	public void updateTime(int columnIndex, Time x) throws SQLException {
		updateDataObject(columnIndex, x);
		rs.updateTime(columnIndex, x);
	}

	public Object getOldObject(String columnName) {
		return old.get(columnName);
	}

	public Ref getRef(String columnLabel) throws SQLException {
		return rs.getRef(columnLabel);
	}

	public URL getURL(int columnIndex) throws SQLException {
		return rs.getURL(columnIndex);
	}

	/**
	 * getRow() is read before entering the insert row, so lastBeforeInsert holds the position of a
	 * data row. Every column is then set to null, so the insert row starts blank and its snapshot
	 * holds only nulls.
	 */
	public void moveToInsertRow() throws SQLException {
		if (!insert) {
			insert = true;
			lastBeforeInsert = this.getRow();
			ins = true;
			old.clear();
			rs.moveToInsertRow();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				rs.updateNull(i);
			storeRow();
		}
	}

	public void updateLong(String columnName, long x) throws SQLException {
		updateDataObject(columnName, Long.valueOf(x));
		rs.updateLong(columnName, x);
	}

	public boolean isOpenCursorOnNewPage() {

		return openCursorOnNewPage;
	}

	private boolean isNumeric(Object o) {

		if (o instanceof Number)
			return true;
		else
			return false;

	}

	public void updateObject(int columnIndex, Object x) throws SQLException {

		// Same Date conversion as the name-based overload, done before the old value is recorded.
		if (x != null
				&& x instanceof java.util.Date
				&& !x.getClass().getName()
						.startsWith(a.a("")))
			x = new Date(((java.util.Date) x).getTime());

		updateDataObject(columnIndex, x);
		rs.updateObject(columnIndex, x);
	}

	/**
	 * Must be called once, before any navigation. It configures and opens the paged source, fills
	 * the first page from it, and sizes savepoint to that page's column count; the flags end,
	 * maxPages and openCursorOnNewPage are taken into account here.
	 */
	public void open() throws Exception {
		cache = new ArrayList<CachedRowSetImpl2>();
		old = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		src = new PagedResultSet(SQL, params, con, size, timeout, maxrows);
		src.setMaxPages(maxPages);
		src.setOpenCursorOnNewPage(openCursorOnNewPage);
		src.open();
		rs = new CachedRowSetImpl2();
		rs.populate(src);
		cache.add(rs);
		end = false;
		savepoint = new Object[rs.getMetaData().getColumnCount()];
	}

	public int getInt(String columnLabel) throws SQLException {
		return rs.getInt(columnLabel);
	}

	public DBConnection getConnection() {
		return con;
	}

	public Reader getCharacterStream(String columnLabel) throws SQLException {
		return rs.getCharacterStream(columnLabel);
	}

	public String getString(int columnIndex) throws SQLException {
		return rs.getString(columnIndex);
	}

	public void updateBinaryStream(int columnIndex, InputStream x, int length)
			throws SQLException {
		rs.updateBinaryStream(columnIndex, x, length);
	}

	public Object getObject(String columnLabel) throws SQLException {
		return rs.getObject(columnLabel);
	}

	/**
	 * Obtenemos el índice de la fila actual sumando los tamaños de las
	 * páginas anteriores guardadas en caché.
	 */
	public int getRow() throws SQLException {

		// Adds the sizes of all cached pages before the current one to the row number within the
		// current page. For example, with pages of 10, 10 and 4 rows, row 3 of page 2 gives 10 +
		// 10 + 3 = 23. When the page reports row 0 (before-first, after-last or the insert row),
		// the result is 0.
		int tam = 0;
		if (rs.getRow() != 0) {
			for (int i = 0, j = 0; i < cache.size()
					&& !cache.get(j).equals(rs); i++, j++)
				tam += cache.get(j).size();
			tam += rs.getRow();

		} else
			tam = 0;
		return tam;
	}

	public boolean rowDeleted() throws SQLException {
		return rs.rowDeleted();
	}

	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		return rs.getAsciiStream(columnIndex);
	}

	public double getDouble(String columnLabel) throws SQLException {
		return rs.getDouble(columnLabel);
	}

	public void updateShort(int columnIndex, short x) throws SQLException {
		updateDataObject(columnIndex, Short.valueOf(x));
		rs.updateShort(columnIndex, x);
	}

	public boolean hasOldValue(String columnName) {
		return old.containsKey(columnName);
	}

	public boolean absolute(int row) throws SQLException {

		// Returns at once when the cursor is already at the requested row, without a new snapshot.
		if (this.getRow() == row)
			return true;

		if (row > 0) {
			int tam = 0;
			boolean found = false;
			int pos = 0;
			int pageSize = 0;
			/* Obtenemos la página en la que está */
			for (int i = 0, j = 0; i < cache.size(); i++, j++) {
				tam += cache.get(j).size();
				if (tam >= row) {
					found = true;
					pageSize = cache.get(j).size();
					break;
				}
				pos++;
			}
			if (!found) {
				/**
				 * La fila no está en las páginas cargadas: se recorre desde
				 * el principio
				 */
				beforeFirst();
				// The row lies beyond the loaded pages, so the cursor restarts from the beginning
				// and steps forward one row at a time, fetching pages as it goes; a row that does
				// not exist gives false.
				for (int i = 1; i <= row; i++)
					if (!next(false))
						return false;
				storeRow();
				return true;
			} else {
				// Offset within the found page; in the example it is 10 - (20 - 15) = 5, so row 15
				// is row 5 of page 1. moveToCurrentRow first takes the page off its insert row, if
				// it is on it.
				int pos2 = pageSize - (tam - row);
				goToPage(pos);
				rs.moveToCurrentRow();
				rs.first();
				boolean positioned = rs.absolute(pos2);
				if (positioned)
					storeRow();
				return positioned;
			}
		} else {
			// Zero and negative rows are not counted from the end; they leave the cursor before
			// the first row and return false.
			beforeFirst();
			return false;
		}
	}

	public Timestamp getTimestamp(String columnLabel, Calendar cal)
			throws SQLException {
		return rs.getTimestamp(columnLabel, cal);
	}

	/**
	 * Only page 0 is examined, so an empty first page gives false even when later pages hold rows.
	 */
	public boolean first() throws SQLException {
		old.clear();
		goToPage(0);
		rs.beforeFirst();
		boolean hasRow = rs.next();
		if(hasRow)storeRow();
		return hasRow;
	}

	public SQLWarning getWarnings() throws SQLException {
		return rs.getWarnings();
	}

	public boolean changed() {
		return !old.isEmpty();
	}

	public void updateAsciiStream(String columnName, InputStream x, int length)
			throws SQLException {
		rs.updateAsciiStream(columnName, x, length);
	}

	public void updateBigDecimal(String columnName, BigDecimal x)
			throws SQLException {
		updateDataObject(columnName, x);
		rs.updateBigDecimal(columnName, x);
	}

	public Object getObject(String columnLabel, Map<String, Class<?>> map)
			throws SQLException {
		return rs.getObject(columnLabel, map);
	}

	public void updateFloat(String columnName, float x) throws SQLException {
		updateDataObject(columnName, Float.valueOf(x));
		rs.updateFloat(columnName, x);
	}

	/**
	 * BLOB columns are streamed from the Blob itself, and a null BLOB gives null.
	 */
	public InputStream getBinaryStream(int columnIndex) throws SQLException {

		if (rs.getMetaData().getColumnType(columnIndex) == Types.BLOB) {
			Blob b = rs.getBlob(columnIndex);
			if (b == null)
				return null;
			return b.getBinaryStream();
		}

		return rs.getBinaryStream(columnIndex);
	}

	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		return null;
	}

	public void updateArray(String columnName, Array x) throws SQLException {
		rs.updateArray(columnName, x);
	}

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		return rs.getBigDecimal(columnIndex);
	}

	public String getSQL() {
		return SQL;
	}

	public Blob getBlob(String columnLabel) throws SQLException {
		return rs.getBlob(columnLabel);
	}

	public void updateObject(String columnName, Object x, int scale)
			throws SQLException {
		updateDataObject(columnName, x);
		rs.updateObject(columnName, x, scale);
	}

	public Date getDate(String columnName) throws SQLException {
		return rs.getDate(columnName);
	}

	public void updateDouble(String columnName, double x) throws SQLException {
		updateDataObject(columnName, Double.valueOf(x));
		rs.updateDouble(columnName, x);
	}

	public boolean isFirst() throws SQLException {
		return page() == 0 && rs.isFirst();
	}

	public Reader getCharacterStream(int columnIndex) throws SQLException {
		return rs.getCharacterStream(columnIndex);
	}

	/**
	 * Numbers are compared as BigDecimals parsed from their toString, so scale matters: Integer 5
	 * and Long 5 are equal, but Integer 5 and Double 5.0 ("5" against "5.0") are not. Strings are
	 * compared after trimming, and every other type uses equals. The callers ensure that o1 is not
	 * null.
	 */
	private boolean objectEquals(Object o1, Object o2) {

		if (isNumeric(o1) && isNumeric(o2)) {

			BigDecimal b1 = new BigDecimal(o1.toString());
			BigDecimal b2 = new BigDecimal(o2.toString());

			return b1.equals(b2);
		}

		else if (o1 instanceof String && o2 instanceof String) {

			String s1 = o1.toString().trim();
			String s2 = o2.toString().trim();
			return s1.equals(s2);

		} else
			return o1.equals(o2);

	}

	public Object getObject(int columnIndex, Map<String, Class<?>> map)
			throws SQLException {
		return rs.getObject(columnIndex, map);
	}

	public void updateTimestamp(String columnName, Timestamp x)
			throws SQLException {
		updateDataObject(columnName, x);
		rs.updateTimestamp(columnName, x);
	}

	/**
	 * Avanza a la siguiente fila, cargando una nueva página si hace falta.
	 * 
	 * @param register
	 *            si es true se guarda la fila alcanzada
	 * @throws SQLException
	 */
	private boolean next(boolean register) throws SQLException {
		// Moving always discards the change record, whether or not a row is reached.
		old.clear();
		boolean moved = false;
		// An empty page is not asked for a row, and any exception from the page is treated as
		// having reached no row.
		try {
			if (rs.size() != 0)
				moved = rs.next();
		} catch (Exception e) {

		}
		if (!moved) {
			// On the last cached page, the next page is requested from src. A non-empty page is
			// cached, becomes current with its first row selected, and page is incremented; if src
			// has no further page, end is set.
			if (this.page() == cache.size() - 1) {
				if (src.nextPage()) {
					CachedRowSetImpl2 temp = new CachedRowSetImpl2();
					temp.populate(src);

					if (temp.size() != 0) {
						cache.add(temp);
						rs = temp;
						moved = rs.next();
						page++;
					} else {
						// Las páginas vacías no se guardan en caché
						temp.close();
					}

				} else
					end = true;
			} else {
				// On an earlier cached page, the cursor moves to the first row of the next cached
				// page. An empty cached page is skipped by recursing through next(), which also
				// snapshots the row it reaches.
				if (goToPage(page() + 1)) {
					if (rs.size() != 0) {
						rs.beforeFirst();
						moved = rs.next();
					} else
						// página vacía: se busca en las siguientes
						moved = next();
				} else {
					moved = false;
				}
			}
		}

		if (moved && register)
			storeRow();

		return moved;
	}

	// JDBC 4 members

	public int getHoldability() throws SQLException {
		return rs.getHoldability();
	}

	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		return rs.getNCharacterStream(columnLabel);
	}

	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		return rs.getNCharacterStream(columnIndex);
	}

	public NClob getNClob(String columnLabel) throws SQLException {
		return rs.getNClob(columnLabel);
	}

	public NClob getNClob(int columnIndex) throws SQLException {
		return rs.getNClob(columnIndex);
	}

	public String getNString(String columnLabel) throws SQLException {
		return rs.getNString(columnLabel);
	}

	public String getNString(int columnIndex) throws SQLException {
		return rs.getNString(columnIndex);
	}

	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		return rs.getObject(columnLabel, type);
	}

	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		return rs.getObject(columnIndex, type);
	}

	public RowId getRowId(String columnLabel) throws SQLException {
		return rs.getRowId(columnLabel);
	}

	public RowId getRowId(int columnIndex) throws SQLException {
		return rs.getRowId(columnIndex);
	}

	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		return rs.getSQLXML(columnLabel);
	}

	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		return rs.getSQLXML(columnIndex);
	}

	public boolean isClosed() throws SQLException {
		// Reflects only the current page, which close() itself never replaces.
		return rs.isClosed();
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// Claims an interface if this object implements it; otherwise the answer comes from the
		// current page.
		return iface.isInstance(this) || rs.isWrapperFor(iface);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this))
			return iface.cast(this);
		return rs.unwrap(iface);
	}

	/**
	 * None of these JDBC 4 stream, NClob, NString, RowId and SQLXML updates records an old value,
	 * so changed(), hasOldValue and getOldObject ignore them.
	 */
	public void updateAsciiStream(String columnLabel, InputStream inputStream, long length) throws SQLException {
		rs.updateAsciiStream(columnLabel, inputStream, length);
	}

	public void updateAsciiStream(String columnLabel, InputStream inputStream) throws SQLException {
		rs.updateAsciiStream(columnLabel, inputStream);
	}

	public void updateAsciiStream(int columnIndex, InputStream inputStream, long length) throws SQLException {
		rs.updateAsciiStream(columnIndex, inputStream, length);
	}

	public void updateAsciiStream(int columnIndex, InputStream inputStream) throws SQLException {
		rs.updateAsciiStream(columnIndex, inputStream);
	}

	public void updateBinaryStream(String columnLabel, InputStream inputStream, long length) throws SQLException {
		rs.updateBinaryStream(columnLabel, inputStream, length);
	}

	public void updateBinaryStream(String columnLabel, InputStream inputStream) throws SQLException {
		rs.updateBinaryStream(columnLabel, inputStream);
	}

	public void updateBinaryStream(int columnIndex, InputStream inputStream, long length) throws SQLException {
		rs.updateBinaryStream(columnIndex, inputStream, length);
	}

	public void updateBinaryStream(int columnIndex, InputStream inputStream) throws SQLException {
		rs.updateBinaryStream(columnIndex, inputStream);
	}

	public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
		rs.updateBlob(columnLabel, inputStream, length);
	}

	public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
		rs.updateBlob(columnLabel, inputStream);
	}

	public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
		rs.updateBlob(columnIndex, inputStream, length);
	}

	public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
		rs.updateBlob(columnIndex, inputStream);
	}

	public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		rs.updateCharacterStream(columnLabel, reader, length);
	}

	public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
		rs.updateCharacterStream(columnLabel, reader);
	}

	public void updateCharacterStream(int columnIndex, Reader reader, long length) throws SQLException {
		rs.updateCharacterStream(columnIndex, reader, length);
	}

	public void updateCharacterStream(int columnIndex, Reader reader) throws SQLException {
		rs.updateCharacterStream(columnIndex, reader);
	}

	public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
		rs.updateClob(columnLabel, reader, length);
	}

	public void updateClob(String columnLabel, Reader reader) throws SQLException {
		rs.updateClob(columnLabel, reader);
	}

	public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
		rs.updateClob(columnIndex, reader, length);
	}

	public void updateClob(int columnIndex, Reader reader) throws SQLException {
		rs.updateClob(columnIndex, reader);
	}

	public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		rs.updateNCharacterStream(columnLabel, reader, length);
	}

	public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
		rs.updateNCharacterStream(columnLabel, reader);
	}

	public void updateNCharacterStream(int columnIndex, Reader reader, long length) throws SQLException {
		rs.updateNCharacterStream(columnIndex, reader, length);
	}

	public void updateNCharacterStream(int columnIndex, Reader reader) throws SQLException {
		rs.updateNCharacterStream(columnIndex, reader);
	}

	public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
		rs.updateNClob(columnLabel, reader, length);
	}

	public void updateNClob(String columnLabel, Reader reader) throws SQLException {
		rs.updateNClob(columnLabel, reader);
	}

	public void updateNClob(String columnLabel, NClob x) throws SQLException {
		rs.updateNClob(columnLabel, x);
	}

	public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
		rs.updateNClob(columnIndex, reader, length);
	}

	public void updateNClob(int columnIndex, Reader reader) throws SQLException {
		rs.updateNClob(columnIndex, reader);
	}

	public void updateNClob(int columnIndex, NClob x) throws SQLException {
		rs.updateNClob(columnIndex, x);
	}

	public void updateNString(String columnLabel, String x) throws SQLException {
		rs.updateNString(columnLabel, x);
	}

	public void updateNString(int columnIndex, String x) throws SQLException {
		rs.updateNString(columnIndex, x);
	}

	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		rs.updateRowId(columnLabel, x);
	}

	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		rs.updateRowId(columnIndex, x);
	}

	public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
		rs.updateSQLXML(columnLabel, x);
	}

	public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
		rs.updateSQLXML(columnIndex, x);
	}
}
