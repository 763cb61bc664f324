/*
 * Reads the rows of one SQL query in pages of a fixed size while presenting them through the
 * standard JDBC ResultSet interface. open(), or deserialization, calls openResultSet. That method
 * prepares a forward-only read-only statement from the stored SQL text and parameters, applies the
 * fetch size, the row cap and an optional cancellation timer, executes the query and skips the
 * rows of earlier pages. next() then hands out at most size rows, counting them in inc, skipping
 * rows matched by the ignoreInserted map and setting end when the query runs out. nextPage()
 * clears the count, advances offset and, in reopen mode, runs the query again at the new page.
 * Almost every other method forwards to the current cursor rs, so it needs open() to have run and
 * a cursor that next() or close() has not released.
 */
package wfr.database;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Reader;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.PreparedStatement;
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
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.a;

import wfr.util.Functions;
import wfr.util.Logger;

/**
 * ResultSet wrapper that reads the rows of a query page by page.
 */
public class PagedResultSet implements ResultSet, Serializable{

  /**
   * Used only by the timeout task, to log a failed cancel.
   */
  private static Logger logger = Logger.getLogger( PagedResultSet.class );

  /**
   * Column name to expected value, consulted by canShow for every row next() reads. It is null
   * until ignoreInserted is called, and while it is null no row is skipped.
   */
  private Map<String, Object> inserted;

  /**
   * Current driver cursor. It is transient, so readObject rebuilds it. It is null before open(),
   * after close(), and in reopen mode from the moment next() returns false until nextPage()
   * reopens it.
   */
  private transient ResultSet rs;
  /**
   * Timeout value in milli-seconds
   */
  private int timeout;

  /**
   * Source of the JDBC connection each time openResultSet prepares the statement.
   */
  private DBConnection con;  
  private static final long serialVersionUID = 1L;

  /**
   * Statement behind rs, transient like it. The timeout task cancels this statement, and next()
   * and close() release it together with rs.
   */
  private transient PreparedStatement st;

  /**
   * Bound in list order by Functions.setParams; openResultSet replaces null with an empty list.
   */
  private List<?> params;

  /**
   * Query text, prepared anew on every open.
   */
  private String SQL;

  /**
   * Page size, also used as the driver fetch size. The value -1 turns paging off, so next() never
   * reports a full page and openResultSet skips no rows.
   */
  private int size;

  /**
   * Rows next() has returned in the current page; openResultSet and nextPage reset it to 0. Rows
   * hidden by canShow are not counted.
   */
  private int inc;
  /**
   * A page count starting from 0 - to n - 1
   */
  private int offset;

  /**
   * Becomes true once the driver reports no more rows or close() runs; nextPage() then returns
   * false.
   */
  private boolean end;

  /**
   * Page limit checked by nextPage(); 0 means no limit.
   */
  public int maxPages=0;

  /**
   * Cap handed to setMaxRows unless it is -1; it limits the whole query, not a single page.
   */
  private int maxrows;

  /**
   * Set to true - when you wish to close the Resultset/PreparedStatement
   * and open it again when you move from one page to another. Set to false - 
   * when you wish to keep a cursor open and fetch successive pages within the 
   * same result-set.<br>
   * Default: false
   * 
   */
  public boolean openCursorOnNewPage = false;


  public void updateRef(String columnName, Ref ref) throws SQLException{
    // Forwards straight to the current cursor with no paging logic, as do the column getters and
    // updaters throughout, so it works only while rs is set.
    this.rs.updateRef(columnName,ref);
  }

  public Ref getRef(String columnName) throws SQLException{
    return this.rs.getRef(columnName);
  }

  public byte[] getBytes( String columnName ) throws SQLException {
    return this.rs.getBytes(columnName);
  }

  public void updateArray( String columnName, Array x ) throws SQLException {
    this.rs.updateArray(columnName,x);
  }

  public BigDecimal getBigDecimal( String columnName, int scale ) throws SQLException {
    return this.rs.getBigDecimal(columnName, scale);
  }

  public boolean getBoolean( String columnName ) throws SQLException {
    return this.rs.getBoolean(columnName);
  }

  public void updateRef(int columnIndex, Ref x) throws SQLException {
    this.rs.updateRef(columnIndex,x);
  }

  public void updateShort( String columnName, short x ) throws SQLException {
    this.rs.updateShort(columnName, x);
  }

  public void updateDate( String columnName, Date x ) throws SQLException {
    this.rs.updateDate(columnName, x);
  }

  public void updateByte( String columnName, byte x ) throws SQLException {
    this.rs.updateByte(columnName, x);
  }

  /**
   * Set the maximum number of pages that can be fetched from the database.
   * This can be used to restrict the amount of data a process fetches from the
   * database.<br>
   * Set to 0 - if you don't want any restrictions.<br>
   * Defaults to 0.<br>
   * 
   * @param pages
   *          The maximum number of pages to fetch
   */
  public void setMaxPages( int pages ) {
    // Takes effect at the next nextPage() call; pages already passed are not checked again.
    this.maxPages = pages;
  }

  /* (non-Javadoc)
   * @see java.sql.ResultSet#getBytes(int)
   */
  public byte[] getBytes( int columnIndex ) throws SQLException {
    return this.rs.getBytes(columnIndex);
  }

  /* (non-Javadoc)
   * @see java.sql.ResultSet#getTime(java.lang.String, java.util.Calendar)
   */
  public Time getTime( String columnName, Calendar cal ) throws SQLException {
    return this.rs.getTime(columnName, cal);
  }

  /* (non-Javadoc)
   * @see java.sql.ResultSet#deleteRow()
   */
  public void deleteRow() throws SQLException {
    this.rs.deleteRow();
  }

  /* (non-Javadoc)
   * @see java.sql.ResultSet#updateCharacterStream(java.lang.String, java.io.Reader, int)
   */
  public void updateCharacterStream( String columnName, Reader reader, int length ) throws SQLException {
    this.rs.updateCharacterStream(columnName, reader, length);
  }

  /* (non-Javadoc)
   * @see java.sql.ResultSet#getMetaData()
   */
  public ResultSetMetaData getMetaData() throws SQLException {
    // Describes the driver cursor's columns; the paging logic adds or hides none.
    return this.rs.getMetaData();
  }

  /* (non-Javadoc)
   * @see java.sql.ResultSet#relative(int)
   */
  public boolean relative( int rows ) throws SQLException {
    // Moves the driver cursor directly. inc is not updated, so next() still counts only the rows
    // it returned itself. The statement is prepared forward-only, and under the JDBC contract a
    // forward-only cursor rejects relative moves with an SQLException.
    return this.rs.relative(rows);
  }

  /* (non-Javadoc)
   * @see java.sql.ResultSet#getArray(java.lang.String)
   */
  public Array getArray( String colName ) throws SQLException {
    return this.rs.getArray(colName);
  }

  /* (non-Javadoc)
   * @see java.sql.ResultSet#cancelRowUpdates()
   */
  public void cancelRowUpdates() throws SQLException {
    this.rs.cancelRowUpdates();
  }

  public int getMaxPages() {
    return this.maxPages;
  }

  public void updateString( String columnName, String x ) throws SQLException {
    // The cursor is requested with CONCUR_READ_ONLY, so under the JDBC contract the driver refuses
    // this and the other update methods with an SQLException.
    this.rs.updateString(columnName, x);
  }

  public void updateBoolean( int columnIndex, boolean x ) throws SQLException {
    this.rs.updateBoolean(columnIndex, x);
  }

  public void updateClob( int columnIndex, Clob x ) throws SQLException {
    this.rs.updateClob(columnIndex, x);
  }

  public Blob getBlob( int i ) throws SQLException {
    return this.rs.getBlob(i);
  }

  public int getType() throws SQLException {
    return this.rs.getType();
  }

  public void updateDouble( int columnIndex, double x ) throws SQLException {
    this.rs.updateDouble(columnIndex, x);
  }

  public boolean isOpenCursorOnNewPage() {
    return this.openCursorOnNewPage;
  }

  public void updateTimestamp( int columnIndex, Timestamp x ) throws SQLException {
    this.rs.updateTimestamp(columnIndex,x);
  }

  public Clob getClob( String colName ) throws SQLException {
    return this.rs.getClob(colName);
  }

  public float getFloat( int columnIndex ) throws SQLException {
    return this.rs.getFloat(columnIndex);
  }

  public void updateBigDecimal( String columnName, BigDecimal x ) throws SQLException {
    this.rs.updateBigDecimal(columnName, x);
  }

  public boolean rowDeleted() throws SQLException {
    return this.rs.rowDeleted();
  }

  public double getDouble( int columnIndex ) throws SQLException {
    return this.rs.getDouble(columnIndex);
  }

  public float getFloat( String columnName ) throws SQLException {
    return this.rs.getFloat(columnName);
  }

  public InputStream getUnicodeStream( int columnIndex ) throws SQLException {
    return this.rs.getUnicodeStream(columnIndex);
  }

  public void updateString( int columnIndex, String x ) throws SQLException {
    this.rs.updateString(columnIndex,x);
  }

  public Time getTime( int columnIndex, Calendar cal ) throws SQLException {
    return this.rs.getTime(columnIndex,cal);
  }

  public void setOpenCursorOnNewPage( boolean openCursorOnNewPage ) {
    this.openCursorOnNewPage = openCursorOnNewPage;
  }

  public void updateTime( int columnIndex, Time x ) throws SQLException {
    this.rs.updateTime(columnIndex,x);
  }

  public URL getURL( String columnName ) throws SQLException {
    return this.rs.getURL(columnName);
  }

  public void updateRow() throws SQLException {
    this.rs.updateRow();
  }

  public int getRow() throws SQLException {
    // Reports the driver's position in the whole query, not within the page. With size 10 at
    // offset 2, the first row next() returns on that page is row 21, because openResultSet first
    // read past 20 rows.
    return this.rs.getRow();
  }

  public boolean previous() throws SQLException {
    // Forward-only cursor: under the JDBC contract this call throws, and it would not change inc
    // in any case.
    return this.rs.previous();
  }

  public URL getURL( int columnIndex ) throws SQLException {
    return this.rs.getURL(columnIndex);
  }

  public Timestamp getTimestamp( String columnName, Calendar cal ) throws SQLException {
    return this.rs.getTimestamp(columnName, cal);
  }

  public BigDecimal getBigDecimal( int columnIndex, int scale ) throws SQLException {
    return this.rs.getBigDecimal(columnIndex,scale);
  }

  public String getString( int columnIndex ) throws SQLException {
    return this.rs.getString(columnIndex);
  }

  public InputStream getAsciiStream( int columnIndex ) throws SQLException {
    return this.rs.getAsciiStream(columnIndex);
  }

  /**
   * Restores the non-transient fields, then re-executes the query at the saved page, so the cursor
   * sits before the first row of that page. Rows already read from that page before serialization
   * are returned again, since inc restarts at 0.
   */
  private void readObject( ObjectInputStream s ) throws IOException, ClassNotFoundException, Exception {
    s.defaultReadObject();
    // Must follow defaultReadObject, which sets offset, SQL, params and the other fields
    // openResultSet reads.
    this.openResultSet( offset );
  }

  public double getDouble( String columnName ) throws SQLException {
    return this.rs.getDouble(columnName);
  }

  public void updateObject( String columnName, Object x, int scale ) throws SQLException {
    this.rs.updateObject(columnName, x, scale);
  }

  public void updateObject( int columnIndex, Object x, int scale ) throws SQLException {
    this.rs.updateObject(columnIndex, x, scale);
  }

  public void updateInt( String columnName, int x ) throws SQLException {
    this.rs.updateInt(columnName, x);
  }

  public Date getDate( int columnIndex ) throws SQLException {
    return this.rs.getDate(columnIndex);
  }

  public void updateLong( String columnName, long x ) throws SQLException {
    this.rs.updateLong(columnName, x);
  }

  public Reader getCharacterStream( String columnName ) throws SQLException {
    return this.rs.getCharacterStream(columnName);
  }

  public void updateNull( int columnIndex ) throws SQLException {
    this.rs.updateNull(columnIndex);
  }

  public int getInt( String columnName ) throws SQLException {
    return this.rs.getInt(columnName);
  }

  public boolean absolute( int row ) throws SQLException {
    // Jumps the driver cursor without touching inc or offset; a forward-only cursor rejects this
    // under the JDBC contract.
    return this.rs.absolute(row);
  }

  /**
   * Rows whose columns all equal the given values are skipped by
   * {@link #next()}. Only the first map given is kept.
   * 
   * @param inserted column name to value
   */
  public void ignoreInserted( Map<String, Object> inserted ) {
    // The map is kept by reference, so later changes to it change which rows next() skips.
    if (this.inserted == null) {
      this.inserted = inserted;
    }
  }

  public void moveToCurrentRow() throws SQLException {
    this.rs.moveToCurrentRow();
  }

  public void updateFloat( int columnIndex, float x ) throws SQLException {
    this.rs.updateFloat(columnIndex,x);
  }

  public Object getObject( int columnIndex ) throws SQLException {
    return this.rs.getObject(columnIndex);
  }

  public byte getByte( int columnIndex ) throws SQLException {
    return this.rs.getByte(columnIndex);
  }

  public int getFetchDirection() throws SQLException {
    return this.rs.getFetchDirection();
  }

  public void updateFloat( String columnName, float x ) throws SQLException {
    this.rs.updateFloat(columnName, x);
  }

  public Timestamp getTimestamp( int columnIndex, Calendar cal ) throws SQLException {
    return this.rs.getTimestamp(columnIndex,cal);
  }

  public void setFetchDirection( int direction ) throws SQLException {
    // Under the JDBC contract a forward-only cursor accepts only FETCH_FORWARD here.
    this.rs.setFetchDirection(direction);
  }

  public String getCursorName() throws SQLException {
    return this.rs.getCursorName();
  }

  public void updateObject( int columnIndex, Object x ) throws SQLException {
    this.rs.updateObject(columnIndex, x);
  }

  public Timestamp getTimestamp( String columnName ) throws SQLException {
    return this.rs.getTimestamp(columnName);
  }

  public void updateBoolean( String columnName, boolean x ) throws SQLException {
    this.rs.updateBoolean(columnName, x);
  }

  public void updateBinaryStream( String columnName, InputStream x, int length ) throws SQLException {
    this.rs.updateBinaryStream(columnName, x, length);
  }

  public void updateByte( int columnIndex, byte x ) throws SQLException {
    this.rs.updateByte(columnIndex, x);
  }

  public long getLong( int columnIndex ) throws SQLException {
    return this.rs.getLong(columnIndex);
  }

  public byte getByte( String columnName ) throws SQLException {
    return this.rs.getByte(columnName);
  }

  public void updateTime( String columnName, Time x ) throws SQLException {
    this.rs.updateTime(columnName, x);
  }

  public int getInt( int columnIndex ) throws SQLException {
    return this.rs.getInt(columnIndex);
  }

  public short getShort( String columnName ) throws SQLException {
    return this.rs.getShort(columnName);
  }

  public int getConcurrency() throws SQLException {
    return this.rs.getConcurrency();
  }

  public void updateLong( int columnIndex, long x ) throws SQLException {
    this.rs.updateLong(columnIndex, x);
  }

  public int getFetchSize() throws SQLException {
    // Returns the driver's fetch size, which openResultSet set to the page size unless size is -1.
    return this.rs.getFetchSize();
  }

  public void updateArray( int columnIndex, Array x ) throws SQLException {
    this.rs.updateArray(columnIndex, x);
  }

  public Reader getCharacterStream( int columnIndex ) throws SQLException {
    return this.rs.getCharacterStream(columnIndex);
  }

  public boolean rowInserted() throws SQLException {
    return this.rs.rowInserted();
  }

  public void updateBinaryStream( int columnIndex, InputStream x, int length ) throws SQLException {
    this.rs.updateBinaryStream(columnIndex, x, length);
  }

  public BigDecimal getBigDecimal( int columnIndex ) throws SQLException {
    return this.rs.getBigDecimal(columnIndex);
  }

  public Date getDate( String columnName ) throws SQLException {
    return this.rs.getDate(columnName);
  }

  public void updateBlob( int columnIndex, Blob x ) throws SQLException {
    this.rs.updateBlob(columnIndex, x);
  }

  public boolean isFirst() throws SQLException {
    return this.rs.isFirst();
  }

  public Clob getClob( int i ) throws SQLException {
    return this.rs.getClob(i);
  }

  public void updateClob( String columnName, Clob x ) throws SQLException {
    this.rs.updateClob(columnName, x);
  }

  public void beforeFirst() throws SQLException {
    this.rs.beforeFirst();
  }

  public void open() throws SQLException{
    // Starts at page 0, so the first next() returns the query's first row not hidden by canShow.
    // The offset field is left as it is.
    openResultSet( 0 );
  }

  public void updateInt( int columnIndex, int x ) throws SQLException {
    this.rs.updateInt(columnIndex,x);
  }

  public void updateDouble( String columnName, double x ) throws SQLException {
    this.rs.updateDouble(columnName, x);
  }

  public void updateBytes( String columnName, byte[] x ) throws SQLException {
    this.rs.updateBytes(columnName, x);
  }

  public void updateNull( String columnName ) throws SQLException {
    this.rs.updateNull(columnName);
  }

  public void clearWarnings() throws SQLException {
    this.rs.clearWarnings();
  }

  public short getShort( int columnIndex ) throws SQLException {
    return this.rs.getShort(columnIndex);
  }

  public Array getArray( int columnIndex ) throws SQLException {
    return this.rs.getArray(columnIndex);
  }

  public long getLong( String columnName ) throws SQLException {
    return this.rs.getLong(columnName);
  }

  public void refreshRow() throws SQLException {
    this.rs.refreshRow();
  }

  public void updateShort( int columnIndex, short x ) throws SQLException {
    this.rs.updateShort(columnIndex, x);
  }

  public void afterLast() throws SQLException {
    this.rs.afterLast();
  }

  public Object getObject( String columnName, Map<String, Class<?>> map ) throws SQLException {
    return this.rs.getObject(columnName, map);
  }

  public InputStream getAsciiStream( String columnName ) throws SQLException {
    return this.rs.getAsciiStream(columnName);
  }

  public void updateBytes( int columnIndex, byte[] x ) throws SQLException {
    this.rs.updateBytes(columnIndex, x);
  }

  public Time getTime( String columnName ) throws SQLException {
    return this.rs.getTime(columnName);
  }

  public boolean last() throws SQLException {
    return this.rs.last();
  }

  public String getString( String columnName ) throws SQLException {
    return this.rs.getString(columnName);
  }

  public void updateBlob( String columnName, Blob x ) throws SQLException {
    this.rs.updateBlob(columnName, x);
  }

  /**
   * Constructor. The query is run by {@link #open()}.
   * @param sql
   * @param params
   * @param con
   * @param fetchSize  page size -nb set to -1 : don't set up fetch size
   * @param queryTimeout timeout in milli-seconds, 0 or less : none
   * @param maxrows -1 : don't set up maximum rows
   */
  public PagedResultSet( String sql, List<?> params, DBConnection con, int fetchSize,int queryTimeout, int maxrows ) throws Exception {
   
    // Only stores the arguments; no statement is prepared and no connection is used until open().
    this.size    = fetchSize;
    this.con     = con;
    this.SQL     = sql;
    this.params  = params;
    this.timeout = queryTimeout;
    this.maxrows = maxrows;
  }

  public boolean getBoolean( int columnIndex ) throws SQLException {
    return this.rs.getBoolean(columnIndex);
  }

  public Timestamp getTimestamp( int columnIndex ) throws SQLException {
    return this.rs.getTimestamp(columnIndex);
  }

  public void updateTimestamp( String columnName, Timestamp x ) throws SQLException {
    this.rs.updateTimestamp(columnName,x);
  }

  public void updateAsciiStream( String columnName, InputStream x, int length ) throws SQLException {
    this.rs.updateAsciiStream(columnName,x, length);
  }

  public void updateAsciiStream( int columnIndex, InputStream x, int length ) throws SQLException {
    this.rs.updateAsciiStream(columnIndex,x, length);
  }

  public Time getTime( int columnIndex ) throws SQLException {
    return this.rs.getTime(columnIndex);
  }

  /**
   * Returns the next row of the current page. With size 3 over rows A, B, C, D, three calls return
   * A, B and C with inc at 1, 2 and 3. The fourth call returns false without reading, because inc
   * equals size, and end stays false. After nextPage() the next call returns D; the one after that
   * returns false and sets end, so the following nextPage() returns false.
   */
  public boolean next() throws SQLException {
    // rs is null before open(), after close(), and in reopen mode after this method has returned
    // false.
    if (this.rs == null) {
      return false; // Already closed
    }
    boolean next = false;
    // With size -1 the page never fills, and rows flow until the query ends.
    if (size != -1 && inc >= size) {
      next = false; // Page is full
    } else {
      next = this.rs.next();
      // Rows rejected by canShow are read past without touching inc, so a page still holds up to
      // size shown rows.
      while (next && !canShow()) {
        next = this.rs.next(); // Skip the rows given to ignoreInserted
      }
      if (next) {
        inc++; // Count the rows of this page
      } else {
        // end is set only when the driver runs out of rows, never by a full page; this is how
        // nextPage() tells the two cases apart.
        end = true;
      }
    }
    // In reopen mode both statement and cursor are released at every false result, whether from a
    // full page or from the end of the data, so nextPage() must run the query again before more
    // rows can be read. In keep-open mode the cursor stays where it stopped, and the next page
    // continues from it.
    if ( (!next) && ( this.openCursorOnNewPage ) ) {
      DBConnection.close( st );
      DBConnection.close( rs );
      rs = null;
      st = null;
    }
    return next;
  }

  public void insertRow() throws SQLException {
    this.rs.insertRow();
  }

  public void moveToInsertRow() throws SQLException {
    this.rs.moveToInsertRow();
  }

  public void updateDate( int columnIndex, Date x ) throws SQLException {
    this.rs.updateDate(columnIndex,x);
  }

  public void updateBigDecimal( int columnIndex, BigDecimal x ) throws SQLException {
    this.rs.updateBigDecimal(columnIndex,x);
  }

  public boolean first() throws SQLException {
    return this.rs.first();
  }

  public boolean rowUpdated() throws SQLException {
    return this.rs.rowUpdated();
  }

  public Blob getBlob( String colName ) throws SQLException {
    return this.rs.getBlob(colName);
  }

  public Ref getRef( int i ) throws SQLException {
    return this.rs.getRef(i);
  }

  public void close() throws SQLException {
    // Setting end makes nextPage() return false afterwards, and nulling both fields makes next()
    // return false and isClosed() true.
    this.end = true;
    DBConnection.close( st );
    DBConnection.close( rs );
    st = null;
    rs = null;
  }

  public SQLWarning getWarnings() throws SQLException {
    return this.rs.getWarnings();
  }

  public void updateCharacterStream( int columnIndex, Reader x, int length ) throws SQLException {
    this.rs.updateCharacterStream(columnIndex,x,length);
  }

  public Date getDate( String columnName, Calendar cal ) throws SQLException {
    return this.rs.getDate(columnName, cal);
  }

  public boolean wasNull() throws SQLException {
    return this.rs.wasNull();
  }

  public InputStream getBinaryStream( int columnIndex ) throws SQLException {
    return this.rs.getBinaryStream(columnIndex);
  }

  /**
   * Decides whether next() may return the current row. With no map every row is shown. Otherwise
   * each mapped column is read with getString and compared with its map value through
   * Functions.objectEquals, and the first column reported unequal shows the row. With ID mapped to
   * "5" and NAME to "x", a row with ID 5 and NAME x matches on both and is hidden, while one with
   * NAME y is shown. An empty map never enters the loop, so it hides every row.
   */
  private boolean canShow() throws SQLException {
    if (inserted != null) {
      boolean canShow = false;

      Object[] columnNames = inserted.keySet()
                               .toArray();

      int i = 0;
      while (i < columnNames.length) {
        if (!Functions.objectEquals( rs.getString( (String) columnNames[i] ), inserted.get( columnNames[i] ) )) {
          canShow = true;
          break;
        }
        i++;
      }
      return canShow;
    }
    return true;
  }

  public int findColumn( String columnName ) throws SQLException {
    return this.rs.findColumn(columnName);
  }

  public BigDecimal getBigDecimal( String columnName ) throws SQLException {
    return this.rs.getBigDecimal(columnName);
  }

  // For JDBC v2.0 or higher

  public void updateObject( String columnName, Object x ) throws SQLException {
    this.rs.updateObject(columnName,x);
  }

  public void setFetchSize( int rows ) throws SQLException {
    // Passes the hint to the driver cursor only; size, and so the page length, stays unchanged.
    this.rs.setFetchSize(rows);
  }

  public Object getObject( String columnName ) throws SQLException {
    return this.rs.getObject(columnName);
  }

  public Statement getStatement() throws SQLException {
    return this.rs.getStatement();
  }

  /**
   * Prepares, configures and runs the query, then positions the cursor at the given page. The
   * order matters: fetch size and row cap are set and parameters bound before executeQuery, and
   * inc is reset only after the skip. On any failure the statement just prepared is closed and st
   * is nulled before the exception is passed on.
   */
  private void openResultSet( int offset ) throws SQLException {
    try {
      if (this.params == null) {
        // setParams gets a list even when the constructor was given null.
        this.params=Collections.EMPTY_LIST;
      }
      // Forward-only and read-only, so the only way back to an earlier row is to run the query
      // again, as reopen mode does.
      st = con.getConnection()
              .prepareStatement( SQL, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY );

      /*
       * Use the page size as fetch size
       */
      if (size != -1) {
        // Hints the driver to fetch one page's worth of rows at a time.
        st.setFetchSize( size );
      }
      
      // The cap counts rows from the start of the query, including the skipped ones: with maxrows
      // 25 and size 10, the pages hold 10, 10 and 5 rows.
      if(maxrows!=-1)
       st.setMaxRows( maxrows );

      // Binds the parameters after the statement options are set and before execution.
      Functions.setParams( st, params );

      Timer timer = null;
      // A one-shot java.util.Timer fires the task after timeout milliseconds and cancels the
      // statement from the timer thread.
      if (timeout > 0) {
        timer = new Timer();
        PagedResultSetTask timerTask = new PagedResultSetTask();
        timer.schedule( timerTask, timeout );
      }

      rs = st.executeQuery();
      // Cancelling the timer once executeQuery returns bounds only the execution; the skipping
      // below and later next() calls are not timed.
      if (timeout > 0) timer.cancel(); // "Turn-off" timer

      if (size != -1) {
        // Skips offset times size rows by raw count, without canShow: at page 2 with size 10, 20
        // rows are read past. If the query holds fewer rows, the loop stops when rs.next() returns
        // false, and next() then finds no further row and sets end. With size -1 no row is
        // skipped.
        int skippedRows = 0, page = offset;

        // Skip the rows of the previous pages
        while (skippedRows < size * page && rs.next()) {
          skippedRows++;
        }
      }

      // Starts the page count after the skip, so skipped rows never count toward the page.
      inc = 0;
    } catch (Exception e) {
      if (st != null) st.close();
      st = null;
      if (e instanceof SQLException) {
        throw (SQLException) e;
      } else {
        // Non-SQL failures are wrapped with their message and cause, so callers of open(),
        // nextPage() and readObject see only SQLException.
        SQLException ex = new SQLException( e.getMessage(), e );
        throw ex;
      }
    }
  }

  /**
   * Moves to the next page and returns false only once end is set, either by an exhausted query or
   * by close(). offset counts pages from 0, so offset + 1 is the page about to be read. With
   * maxPages 3, moves to offsets 1 and 2 pass; the move to offset 3 gives 4 > 3, which closes the
   * set and throws.
   */
  public boolean nextPage() throws SQLException {
    if (end) return false;
    // In keep-open mode nothing else changes. If this is called mid-page, the unread rows of the
    // current page become the first rows of the next one, since next() resumes from the cursor.
    inc = 0;
    offset++;
    if (this.maxPages > 0 && ( (this.offset + 1) > this.maxPages ) ) {
      close();
      // close() runs before the throw, so the statement and cursor are released and end is set,
      // making later nextPage() calls return false. The message includes maxPages.
      throw new SQLException( a.a( "" ) + this.maxPages + a.a( "" ) );
    }
    /*
     * The cursor was closed at the end of the page: reopen it at the new page.
     */
    if (openCursorOnNewPage){
      // Runs the query again and skips offset times size rows. In keep-open mode no reopen is
      // needed: after a full page the open cursor's next row is already the first row of the new
      // page.
      openResultSet( offset );
    }
    return true;
  }

  public boolean isLast() throws SQLException {
    return this.rs.isLast();
  }

  public Object getObject( int i, Map<String, Class<?>> map ) throws SQLException {
    return this.rs.getObject(i,map);
  }

  public InputStream getUnicodeStream( String columnName ) throws SQLException {
    return this.rs.getUnicodeStream(columnName);
  }

  public boolean isAfterLast() throws SQLException {
    return this.rs.isAfterLast();
  }

  public InputStream getBinaryStream( String columnName ) throws SQLException {
    return this.rs.getBinaryStream(columnName);
  }

  public boolean isBeforeFirst() throws SQLException {
    return rs.isBeforeFirst();
  }

  /**
   * Cancels the running query when the timeout is reached.
   */
  private class PagedResultSetTask extends TimerTask {
    /**
     * Runs once on the Timer thread created in openResultSet, after the timeout, and cancels
     * whatever statement st holds at that moment.
     */
    @Override
    public void run() {
      try {
        // Cancel errors are only logged, since the timer thread has no caller to hand them to.
        st.cancel();
      } catch (Exception e) {
       logger.error( "", "",  e );
      }
    }
  }

  public Date getDate( int columnIndex, Calendar cal ) throws SQLException {
    return this.rs.getDate(columnIndex,cal);
  }

  // JDBC 4 members

  public int getHoldability() throws SQLException {
    // The JDBC 4 getters and updaters from here on forward to the cursor in the same way, and the
    // updaters carry the same read-only limits.
    return this.rs.getHoldability();
  }

  public Reader getNCharacterStream(String columnLabel) throws SQLException {
    return this.rs.getNCharacterStream(columnLabel);
  }

  public Reader getNCharacterStream(int columnIndex) throws SQLException {
    return this.rs.getNCharacterStream(columnIndex);
  }

  public NClob getNClob(String columnLabel) throws SQLException {
    return this.rs.getNClob(columnLabel);
  }

  public NClob getNClob(int columnIndex) throws SQLException {
    return this.rs.getNClob(columnIndex);
  }

  public String getNString(String columnLabel) throws SQLException {
    return this.rs.getNString(columnLabel);
  }

  public String getNString(int columnIndex) throws SQLException {
    return this.rs.getNString(columnIndex);
  }

  public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
    return this.rs.getObject(columnLabel, type);
  }

  public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
    return this.rs.getObject(columnIndex, type);
  }

  public RowId getRowId(String columnLabel) throws SQLException {
    return this.rs.getRowId(columnLabel);
  }

  public RowId getRowId(int columnIndex) throws SQLException {
    return this.rs.getRowId(columnIndex);
  }

  public SQLXML getSQLXML(String columnLabel) throws SQLException {
    return this.rs.getSQLXML(columnLabel);
  }

  public SQLXML getSQLXML(int columnIndex) throws SQLException {
    return this.rs.getSQLXML(columnIndex);
  }

  public boolean isClosed() throws SQLException {
    // A null cursor counts as closed, which covers the states before open(), after close(), and
    // between pages in reopen mode.
    return this.rs == null || this.rs.isClosed();
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    // This wrapper is checked first, so a PagedResultSet is found even when the driver cursor
    // would say no. Otherwise the driver cursor decides, which needs it to be open.
    return iface.isInstance(this) || this.rs.isWrapperFor(iface);
  }

  public <T> T unwrap(Class<T> iface) throws SQLException {
    // Hands back this object when it matches, so callers can reach setMaxPages and nextPage
    // through unwrap; any other type is resolved by the driver cursor.
    if (iface.isInstance(this)) {
      return iface.cast(this);
    }
    return this.rs.unwrap(iface);
  }

  public void updateAsciiStream(String columnLabel, InputStream inputStream, long length) throws SQLException {
    // The length-taking and length-less stream updaters below all forward unchanged and leave the
    // paging state untouched.
    this.rs.updateAsciiStream(columnLabel, inputStream, length);
  }

  public void updateAsciiStream(String columnLabel, InputStream inputStream) throws SQLException {
    this.rs.updateAsciiStream(columnLabel, inputStream);
  }

  public void updateAsciiStream(int columnIndex, InputStream inputStream, long length) throws SQLException {
    this.rs.updateAsciiStream(columnIndex, inputStream, length);
  }

  public void updateAsciiStream(int columnIndex, InputStream inputStream) throws SQLException {
    this.rs.updateAsciiStream(columnIndex, inputStream);
  }

  public void updateBinaryStream(String columnLabel, InputStream inputStream, long length) throws SQLException {
    this.rs.updateBinaryStream(columnLabel, inputStream, length);
  }

  public void updateBinaryStream(String columnLabel, InputStream inputStream) throws SQLException {
    this.rs.updateBinaryStream(columnLabel, inputStream);
  }

  public void updateBinaryStream(int columnIndex, InputStream inputStream, long length) throws SQLException {
    this.rs.updateBinaryStream(columnIndex, inputStream, length);
  }

  public void updateBinaryStream(int columnIndex, InputStream inputStream) throws SQLException {
    this.rs.updateBinaryStream(columnIndex, inputStream);
  }

  public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
    this.rs.updateBlob(columnLabel, inputStream, length);
  }

  public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
    this.rs.updateBlob(columnLabel, inputStream);
  }

  public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
    this.rs.updateBlob(columnIndex, inputStream, length);
  }

  public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
    this.rs.updateBlob(columnIndex, inputStream);
  }

  public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
    this.rs.updateCharacterStream(columnLabel, reader, length);
  }

  public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
    this.rs.updateCharacterStream(columnLabel, reader);
  }

  public void updateCharacterStream(int columnIndex, Reader reader, long length) throws SQLException {
    this.rs.updateCharacterStream(columnIndex, reader, length);
  }

  public void updateCharacterStream(int columnIndex, Reader reader) throws SQLException {
    this.rs.updateCharacterStream(columnIndex, reader);
  }

  public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
    this.rs.updateClob(columnLabel, reader, length);
  }

  public void updateClob(String columnLabel, Reader reader) throws SQLException {
    this.rs.updateClob(columnLabel, reader);
  }

  public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
    this.rs.updateClob(columnIndex, reader, length);
  }

  public void updateClob(int columnIndex, Reader reader) throws SQLException {
    this.rs.updateClob(columnIndex, reader);
  }

  public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
    this.rs.updateNCharacterStream(columnLabel, reader, length);
  }

  public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
    this.rs.updateNCharacterStream(columnLabel, reader);
  }

  public void updateNCharacterStream(int columnIndex, Reader reader, long length) throws SQLException {
    this.rs.updateNCharacterStream(columnIndex, reader, length);
  }

  public void updateNCharacterStream(int columnIndex, Reader reader) throws SQLException {
    this.rs.updateNCharacterStream(columnIndex, reader);
  }

  public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
    this.rs.updateNClob(columnLabel, reader, length);
  }

  public void updateNClob(String columnLabel, Reader reader) throws SQLException {
    this.rs.updateNClob(columnLabel, reader);
  }

  public void updateNClob(String columnLabel, NClob x) throws SQLException {
    this.rs.updateNClob(columnLabel, x);
  }

  public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
    this.rs.updateNClob(columnIndex, reader, length);
  }

  public void updateNClob(int columnIndex, Reader reader) throws SQLException {
    this.rs.updateNClob(columnIndex, reader);
  }

  public void updateNClob(int columnIndex, NClob x) throws SQLException {
    this.rs.updateNClob(columnIndex, x);
  }

  public void updateNString(String columnLabel, String x) throws SQLException {
    this.rs.updateNString(columnLabel, x);
  }

  public void updateNString(int columnIndex, String x) throws SQLException {
    this.rs.updateNString(columnIndex, x);
  }

  public void updateRowId(String columnLabel, RowId x) throws SQLException {
    this.rs.updateRowId(columnLabel, x);
  }

  public void updateRowId(int columnIndex, RowId x) throws SQLException {
    this.rs.updateRowId(columnIndex, x);
  }

  public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
    this.rs.updateSQLXML(columnLabel, x);
  }

  public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
    this.rs.updateSQLXML(columnIndex, x);
  }
}
