/*
 * Presents the row that a WFRResultSet is building for insertion as a result set with at most one
 * row, so the pending row can be handed to code that expects a ResultSet. Whether that row exists
 * is read again from the wrapped set's insert flag on every cursor query. The cursor is a
 * three-state position kept here, moved by absolute, relative, next, previous and the first/last
 * helpers. Column reads and updates go straight to the wrapped set without looking at this cursor.
 * Row-level operations that would commit, refresh, delete or move the wrapped set throw
 * SQLFeatureNotSupportedException instead.
 */
package wfr.database;

import java.io.InputStream;
import java.io.Reader;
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
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * ResultSet of one row: the row that the given {@link WFRResultSet} is
 * inserting (after {@link WFRResultSet#moveToInsertRow()}). It is empty when
 * that result set is not on its insert row. The values are read from, and
 * written to, the row being inserted; the cursor is the one of this result
 * set.
 */
public class InsertResultSet implements ResultSet {

	/**
	 * The three positions are ordered 0 < 1 < 2 so that next, previous and relative can move by
	 * plain arithmetic and clamp at the two ends; renumbering or reordering them would break those
	 * methods.
	 */
	private static final int BEFORE_FIRST = 0;
	private static final int ON_ROW = 1;
	private static final int AFTER_LAST = 2;

	/**
	 * Its package-visible insert flag decides whether the single row exists, and every column read
	 * and update here is forwarded to it.
	 */
	private final WFRResultSet rs;
	/**
	 * Starts before the row, as a freshly opened result set does, so the first next() lands on it.
	 * The position is kept even while the wrapped set is not on its insert row, so if that changes
	 * later, a cursor already at ON_ROW sees the row at once.
	 */
	private int position = BEFORE_FIRST;
	/**
	 * Set only by close() and read only by isClosed(); closing this view does not touch the
	 * wrapped set.
	 */
	private boolean closed = false;

	/**
	 * The given set is held by reference, so every read and write through this view acts on the
	 * wrapped set's state at the time of the call.
	 */
	public InsertResultSet(WFRResultSet rs) {
		this.rs = rs;
	}

	/**
	 * @return 1 while the wrapped result set is on its insert row, else 0
	 */
	private int rows() {
		// Read on each call rather than cached, so the count follows the wrapped set as it moves
		// onto or off its insert row.
		return rs.insert ? 1 : 0;
	}

	/**
	 * Both conditions are needed: on an empty view the stored position may still be ON_ROW, and
	 * every navigation method returns this test so that such a move still reports false.
	 */
	private boolean onRow() {
		return rows() > 0 && position == ON_ROW;
	}

	/**
	 * Maps JDBC absolute positions onto the single row: 1 and -1 both name it, because the first
	 * row and the last row are the same. Traces: absolute(2) gives AFTER_LAST and false;
	 * absolute(-2) gives BEFORE_FIRST, since counting two back from the end passes the start;
	 * absolute(0) gives BEFORE_FIRST. The position is set even on an empty view, where the result
	 * is always false.
	 */
	public boolean absolute(int row) throws SQLException {
		if (row == 0 || row < -1)
			position = BEFORE_FIRST;
		else if (row > 1)
			position = AFTER_LAST;
		else
			position = ON_ROW;
		return onRow();
	}

	/**
	 * Moves without checking whether the row exists; on an empty view isAfterLast still reports
	 * false afterwards.
	 */
	public void afterLast() throws SQLException {
		position = AFTER_LAST;
	}

	/**
	 * Like afterLast, this only sets the position; a following next() lands on the row if it
	 * exists.
	 */
	public void beforeFirst() throws SQLException {
		position = BEFORE_FIRST;
	}

	/**
	 * Throws rather than forwarding, so the wrapped set's pending changes cannot be discarded
	 * through this view; deleteRow, insertRow, updateRow, refreshRow and both moveTo methods throw
	 * the same way.
	 */
	public void cancelRowUpdates() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Warnings belong to the wrapped set, so clearing them here clears them there.
	 */
	public void clearWarnings() throws SQLException {
		rs.clearWarnings();
	}

	/**
	 * Only marks this view closed for isClosed; the wrapped set is not closed.
	 */
	public void close() throws SQLException {
		closed = true;
	}

	public void deleteRow() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Labels resolve against the wrapped set, so a column index found here is valid for both the
	 * getters and the update methods below.
	 */
	public int findColumn(String columnLabel) throws SQLException {
		return rs.findColumn(columnLabel);
	}

	/**
	 * Same as absolute(1): true only if the wrapped set is on its insert row.
	 */
	public boolean first() throws SQLException {
		return absolute(1);
	}

	/**
	 * Column getters forward to the wrapped set unchanged and do not consult this view's cursor,
	 * so they return the wrapped set's values even while this view is before or after its row.
	 * Every column getter below follows the same pattern.
	 */
	public Array getArray(String columnLabel) throws SQLException {
		return rs.getArray(columnLabel);
	}

	public Array getArray(int columnIndex) throws SQLException {
		return rs.getArray(columnIndex);
	}

	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		return rs.getAsciiStream(columnLabel);
	}

	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		return rs.getAsciiStream(columnIndex);
	}

	/**
	 * The scale argument of this overload is passed through unchanged; no rounding happens here.
	 */
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
		return rs.getBigDecimal(columnLabel, scale);
	}

	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		return rs.getBigDecimal(columnLabel);
	}

	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		return rs.getBigDecimal(columnIndex, scale);
	}

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		return rs.getBigDecimal(columnIndex);
	}

	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		return rs.getBinaryStream(columnLabel);
	}

	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		return rs.getBinaryStream(columnIndex);
	}

	public Blob getBlob(String columnLabel) throws SQLException {
		return rs.getBlob(columnLabel);
	}

	public Blob getBlob(int columnIndex) throws SQLException {
		return rs.getBlob(columnIndex);
	}

	public boolean getBoolean(String columnLabel) throws SQLException {
		return rs.getBoolean(columnLabel);
	}

	public boolean getBoolean(int columnIndex) throws SQLException {
		return rs.getBoolean(columnIndex);
	}

	public byte getByte(String columnLabel) throws SQLException {
		return rs.getByte(columnLabel);
	}

	public byte getByte(int columnIndex) throws SQLException {
		return rs.getByte(columnIndex);
	}

	public byte[] getBytes(String columnLabel) throws SQLException {
		return rs.getBytes(columnLabel);
	}

	public byte[] getBytes(int columnIndex) throws SQLException {
		return rs.getBytes(columnIndex);
	}

	public Reader getCharacterStream(String columnLabel) throws SQLException {
		return rs.getCharacterStream(columnLabel);
	}

	public Reader getCharacterStream(int columnIndex) throws SQLException {
		return rs.getCharacterStream(columnIndex);
	}

	public Clob getClob(String columnLabel) throws SQLException {
		return rs.getClob(columnLabel);
	}

	public Clob getClob(int columnIndex) throws SQLException {
		return rs.getClob(columnIndex);
	}

	/**
	 * Concurrency, cursor name, fetch settings and holdability all report the wrapped set's
	 * values, not properties of this view.
	 */
	public int getConcurrency() throws SQLException {
		return rs.getConcurrency();
	}

	public String getCursorName() throws SQLException {
		return rs.getCursorName();
	}

	public Date getDate(String columnLabel, Calendar cal) throws SQLException {
		return rs.getDate(columnLabel, cal);
	}

	public Date getDate(String columnLabel) throws SQLException {
		return rs.getDate(columnLabel);
	}

	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		return rs.getDate(columnIndex, cal);
	}

	public Date getDate(int columnIndex) throws SQLException {
		return rs.getDate(columnIndex);
	}

	public double getDouble(String columnLabel) throws SQLException {
		return rs.getDouble(columnLabel);
	}

	public double getDouble(int columnIndex) throws SQLException {
		return rs.getDouble(columnIndex);
	}

	public int getFetchDirection() throws SQLException {
		return rs.getFetchDirection();
	}

	public int getFetchSize() throws SQLException {
		return rs.getFetchSize();
	}

	public float getFloat(String columnLabel) throws SQLException {
		return rs.getFloat(columnLabel);
	}

	public float getFloat(int columnIndex) throws SQLException {
		return rs.getFloat(columnIndex);
	}

	public int getHoldability() throws SQLException {
		return rs.getHoldability();
	}

	public int getInt(String columnLabel) throws SQLException {
		return rs.getInt(columnLabel);
	}

	public int getInt(int columnIndex) throws SQLException {
		return rs.getInt(columnIndex);
	}

	public long getLong(String columnLabel) throws SQLException {
		return rs.getLong(columnLabel);
	}

	public long getLong(int columnIndex) throws SQLException {
		return rs.getLong(columnIndex);
	}

	/**
	 * Describes the wrapped set's columns, which are also the columns of the row this view
	 * exposes.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		return rs.getMetaData();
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

	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
		return rs.getObject(columnLabel, map);
	}

	public Object getObject(String columnLabel) throws SQLException {
		return rs.getObject(columnLabel);
	}

	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		return rs.getObject(columnIndex, type);
	}

	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
		return rs.getObject(columnIndex, map);
	}

	public Object getObject(int columnIndex) throws SQLException {
		return rs.getObject(columnIndex);
	}

	public Ref getRef(String columnLabel) throws SQLException {
		return rs.getRef(columnLabel);
	}

	public Ref getRef(int columnIndex) throws SQLException {
		return rs.getRef(columnIndex);
	}

	/**
	 * Returns 1 on the row and 0 elsewhere, including on an empty view, matching the JDBC use of 0
	 * for no current row.
	 */
	public int getRow() throws SQLException {
		return onRow() ? 1 : 0;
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

	public short getShort(String columnLabel) throws SQLException {
		return rs.getShort(columnLabel);
	}

	public short getShort(int columnIndex) throws SQLException {
		return rs.getShort(columnIndex);
	}

	public Statement getStatement() throws SQLException {
		return rs.getStatement();
	}

	public String getString(String columnLabel) throws SQLException {
		return rs.getString(columnLabel);
	}

	public String getString(int columnIndex) throws SQLException {
		return rs.getString(columnIndex);
	}

	public Time getTime(String columnLabel, Calendar cal) throws SQLException {
		return rs.getTime(columnLabel, cal);
	}

	public Time getTime(String columnLabel) throws SQLException {
		return rs.getTime(columnLabel);
	}

	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		return rs.getTime(columnIndex, cal);
	}

	public Time getTime(int columnIndex) throws SQLException {
		return rs.getTime(columnIndex);
	}

	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
		return rs.getTimestamp(columnLabel, cal);
	}

	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		return rs.getTimestamp(columnLabel);
	}

	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
		return rs.getTimestamp(columnIndex, cal);
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		return rs.getTimestamp(columnIndex);
	}

	/**
	 * Reports the wrapped set's type; this view's own cursor moves backwards and jumps whatever
	 * that type says.
	 */
	public int getType() throws SQLException {
		return rs.getType();
	}

	public URL getURL(String columnLabel) throws SQLException {
		return rs.getURL(columnLabel);
	}

	public URL getURL(int columnIndex) throws SQLException {
		return rs.getURL(columnIndex);
	}

	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		return rs.getUnicodeStream(columnLabel);
	}

	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		return rs.getUnicodeStream(columnIndex);
	}

	/**
	 * Warnings are those of the wrapped set; this view adds none of its own.
	 */
	public SQLWarning getWarnings() throws SQLException {
		return rs.getWarnings();
	}

	/**
	 * Throws rather than forwarding, so this view cannot commit the pending row.
	 */
	public void insertRow() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * An empty view reports neither before-first nor after-last, whatever position is stored. For
	 * example, with no insert row, afterLast() followed by isAfterLast() gives false.
	 */
	public boolean isAfterLast() throws SQLException {
		return rows() > 0 && position == AFTER_LAST;
	}

	public boolean isBeforeFirst() throws SQLException {
		return rows() > 0 && position == BEFORE_FIRST;
	}

	public boolean isClosed() throws SQLException {
		return closed;
	}

	/**
	 * The single row is both first and last, so isFirst and isLast share the onRow test.
	 */
	public boolean isFirst() throws SQLException {
		return onRow();
	}

	public boolean isLast() throws SQLException {
		return onRow();
	}

	/**
	 * Checks this object first, then asks the wrapped set, so a caller can learn that a
	 * WFRResultSet stands behind this view.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this) || rs.isWrapperFor(iface);
	}

	/**
	 * -1 counts from the end, which for a single row is the row itself.
	 */
	public boolean last() throws SQLException {
		return absolute(-1);
	}

	public void moveToCurrentRow() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void moveToInsertRow() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Steps one position forward and stops at AFTER_LAST. From the start, the first call moves 0
	 * to 1 and returns true if the row exists, the second moves 1 to 2 and returns false, and
	 * later calls stay at 2. On an empty view the position still advances, but every call returns
	 * false.
	 */
	public boolean next() throws SQLException {
		if (position < AFTER_LAST)
			position++;
		return onRow();
	}

	/**
	 * Mirrors next: steps back and stops at BEFORE_FIRST. From AFTER_LAST, one call lands on the
	 * row and a second leaves it.
	 */
	public boolean previous() throws SQLException {
		if (position > BEFORE_FIRST)
			position--;
		return onRow();
	}

	public void refreshRow() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Adds the offset and clamps it to the two ends. Traces: on the row (1), relative(5) gives
	 * min(2, 6) = 2, which is after last; from after last, relative(-3) gives max(0, -1) = 0,
	 * which is before first; relative(0) keeps the position and reports whether it is on the row.
	 */
	public boolean relative(int rows) throws SQLException {
		position = Math.max(BEFORE_FIRST, Math.min(AFTER_LAST, position + rows));
		return onRow();
	}

	/**
	 * Row-state flags come from the wrapped set, not from this view's cursor.
	 */
	public boolean rowDeleted() throws SQLException {
		return rs.rowDeleted();
	}

	public boolean rowInserted() throws SQLException {
		return rs.rowInserted();
	}

	public boolean rowUpdated() throws SQLException {
		return rs.rowUpdated();
	}

	/**
	 * Fetch settings are passed to the wrapped set, so they change it for every other user as
	 * well.
	 */
	public void setFetchDirection(int direction) throws SQLException {
		rs.setFetchDirection(direction);
	}

	public void setFetchSize(int rows) throws SQLException {
		rs.setFetchSize(rows);
	}

	/**
	 * Returns this view when it already implements the interface; otherwise the wrapped set
	 * decides, which lets a caller reach the WFRResultSet or whatever it wraps.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this))
			return iface.cast(this);
		return rs.unwrap(iface);
	}

	/**
	 * Column updates forward to the wrapped set unchanged and, like the getters, ignore this
	 * view's cursor, so a value written here is written there whatever position this view is at.
	 * Every update method below follows the same pattern.
	 */
	public void updateArray(String columnLabel, Array x) throws SQLException {
		rs.updateArray(columnLabel, x);
	}

	public void updateArray(int columnIndex, Array x) throws SQLException {
		rs.updateArray(columnIndex, x);
	}

	/**
	 * Stream lengths, int or long, are passed through unchanged; each overload maps one-to-one
	 * onto the wrapped set's.
	 */
	public void updateAsciiStream(String columnLabel, InputStream inputStream, int length) throws SQLException {
		rs.updateAsciiStream(columnLabel, inputStream, length);
	}

	public void updateAsciiStream(String columnLabel, InputStream inputStream, long length) throws SQLException {
		rs.updateAsciiStream(columnLabel, inputStream, length);
	}

	public void updateAsciiStream(String columnLabel, InputStream inputStream) throws SQLException {
		rs.updateAsciiStream(columnLabel, inputStream);
	}

	public void updateAsciiStream(int columnIndex, InputStream inputStream, int length) throws SQLException {
		rs.updateAsciiStream(columnIndex, inputStream, length);
	}

	public void updateAsciiStream(int columnIndex, InputStream inputStream, long length) throws SQLException {
		rs.updateAsciiStream(columnIndex, inputStream, length);
	}

	public void updateAsciiStream(int columnIndex, InputStream inputStream) throws SQLException {
		rs.updateAsciiStream(columnIndex, inputStream);
	}

	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
		rs.updateBigDecimal(columnLabel, x);
	}

	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
		rs.updateBigDecimal(columnIndex, x);
	}

	public void updateBinaryStream(String columnLabel, InputStream inputStream, int length) throws SQLException {
		rs.updateBinaryStream(columnLabel, inputStream, length);
	}

	public void updateBinaryStream(String columnLabel, InputStream inputStream, long length) throws SQLException {
		rs.updateBinaryStream(columnLabel, inputStream, length);
	}

	public void updateBinaryStream(String columnLabel, InputStream inputStream) throws SQLException {
		rs.updateBinaryStream(columnLabel, inputStream);
	}

	public void updateBinaryStream(int columnIndex, InputStream inputStream, int length) throws SQLException {
		rs.updateBinaryStream(columnIndex, inputStream, length);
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

	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		rs.updateBlob(columnLabel, x);
	}

	public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
		rs.updateBlob(columnIndex, inputStream, length);
	}

	public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
		rs.updateBlob(columnIndex, inputStream);
	}

	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		rs.updateBlob(columnIndex, x);
	}

	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
		rs.updateBoolean(columnLabel, x);
	}

	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		rs.updateBoolean(columnIndex, x);
	}

	public void updateByte(String columnLabel, byte x) throws SQLException {
		rs.updateByte(columnLabel, x);
	}

	public void updateByte(int columnIndex, byte x) throws SQLException {
		rs.updateByte(columnIndex, x);
	}

	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		rs.updateBytes(columnLabel, x);
	}

	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		rs.updateBytes(columnIndex, x);
	}

	public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
		rs.updateCharacterStream(columnLabel, reader, length);
	}

	public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		rs.updateCharacterStream(columnLabel, reader, length);
	}

	public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
		rs.updateCharacterStream(columnLabel, reader);
	}

	public void updateCharacterStream(int columnIndex, Reader reader, int length) throws SQLException {
		rs.updateCharacterStream(columnIndex, reader, length);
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

	public void updateClob(String columnLabel, Clob x) throws SQLException {
		rs.updateClob(columnLabel, x);
	}

	public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
		rs.updateClob(columnIndex, reader, length);
	}

	public void updateClob(int columnIndex, Reader reader) throws SQLException {
		rs.updateClob(columnIndex, reader);
	}

	public void updateClob(int columnIndex, Clob x) throws SQLException {
		rs.updateClob(columnIndex, x);
	}

	public void updateDate(String columnLabel, Date x) throws SQLException {
		rs.updateDate(columnLabel, x);
	}

	public void updateDate(int columnIndex, Date x) throws SQLException {
		rs.updateDate(columnIndex, x);
	}

	public void updateDouble(String columnLabel, double x) throws SQLException {
		rs.updateDouble(columnLabel, x);
	}

	public void updateDouble(int columnIndex, double x) throws SQLException {
		rs.updateDouble(columnIndex, x);
	}

	public void updateFloat(String columnLabel, float x) throws SQLException {
		rs.updateFloat(columnLabel, x);
	}

	public void updateFloat(int columnIndex, float x) throws SQLException {
		rs.updateFloat(columnIndex, x);
	}

	public void updateInt(String columnLabel, int x) throws SQLException {
		rs.updateInt(columnLabel, x);
	}

	public void updateInt(int columnIndex, int x) throws SQLException {
		rs.updateInt(columnIndex, x);
	}

	public void updateLong(String columnLabel, long x) throws SQLException {
		rs.updateLong(columnLabel, x);
	}

	public void updateLong(int columnIndex, long x) throws SQLException {
		rs.updateLong(columnIndex, x);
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

	/**
	 * Sets the column to SQL NULL in the wrapped set.
	 */
	public void updateNull(String columnLabel) throws SQLException {
		rs.updateNull(columnLabel);
	}

	public void updateNull(int columnIndex) throws SQLException {
		rs.updateNull(columnIndex);
	}

	/**
	 * scaleOrLength is handed on unchanged; how it is applied is left to the wrapped set.
	 */
	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
		rs.updateObject(columnLabel, x, scaleOrLength);
	}

	public void updateObject(String columnLabel, Object x) throws SQLException {
		rs.updateObject(columnLabel, x);
	}

	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
		rs.updateObject(columnIndex, x, scaleOrLength);
	}

	public void updateObject(int columnIndex, Object x) throws SQLException {
		rs.updateObject(columnIndex, x);
	}

	public void updateRef(String columnLabel, Ref x) throws SQLException {
		rs.updateRef(columnLabel, x);
	}

	public void updateRef(int columnIndex, Ref x) throws SQLException {
		rs.updateRef(columnIndex, x);
	}

	public void updateRow() throws SQLException {
		throw new SQLFeatureNotSupportedException();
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

	public void updateShort(String columnLabel, short x) throws SQLException {
		rs.updateShort(columnLabel, x);
	}

	public void updateShort(int columnIndex, short x) throws SQLException {
		rs.updateShort(columnIndex, x);
	}

	public void updateString(String columnLabel, String x) throws SQLException {
		rs.updateString(columnLabel, x);
	}

	public void updateString(int columnIndex, String x) throws SQLException {
		rs.updateString(columnIndex, x);
	}

	public void updateTime(String columnLabel, Time x) throws SQLException {
		rs.updateTime(columnLabel, x);
	}

	public void updateTime(int columnIndex, Time x) throws SQLException {
		rs.updateTime(columnIndex, x);
	}

	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
		rs.updateTimestamp(columnLabel, x);
	}

	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
		rs.updateTimestamp(columnIndex, x);
	}

	/**
	 * Reports on the last column read from the wrapped set. That is the last value read through
	 * this view only if nothing else read from that set in between.
	 */
	public boolean wasNull() throws SQLException {
		return rs.wasNull();
	}
}
