package wfr.database;

import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import javax.sql.rowset.RowSetMetaDataImpl;

import com.sun.rowset.CachedRowSetImpl;

/**
 * Cached row set of the pages of {@link WFRResultSet}: the JDK's
 * CachedRowSetImpl plus the filling of a two-column row set from a list of
 * rows, as the charts use it.
 */
public class CachedRowSetImpl2 extends CachedRowSetImpl {

	private static final long serialVersionUID = 1L;

	public CachedRowSetImpl2() throws SQLException {
		super();
	}

	/**
	 * Fills the row set with two columns named <code>firstColumn</code> and
	 * <code>secondColumn</code>; each element of <code>rows</code> is a List
	 * whose first two items are the values of the row. The column types are
	 * taken from the first value that is not null.
	 * 
	 * @param rows List of rows (List)
	 * @param firstColumn name of the first column
	 * @param secondColumn name of the second column
	 * @throws SQLException
	 */
	public void populate2(List<?> rows, String firstColumn, String secondColumn) throws SQLException {
		String[] names = new String[] { firstColumn, secondColumn };
		int columns = names.length;
		Object[][] values = new Object[rows == null ? 0 : rows.size()][columns];
		for (int r = 0; r < values.length; r++) {
			Object row = rows.get(r);
			if (row instanceof List) {
				List<?> items = (List<?>) row;
				for (int c = 0; c < columns && c < items.size(); c++) {
					values[r][c] = items.get(c);
				}
			}
		}

		RowSetMetaDataImpl md = new RowSetMetaDataImpl();
		md.setColumnCount(columns);
		for (int c = 0; c < columns; c++) {
			int type = Types.VARCHAR;
			for (int r = 0; r < values.length; r++) {
				if (values[r][c] != null) {
					type = sqlType(values[r][c]);
					break;
				}
			}
			for (int r = 0; r < values.length; r++) {
				values[r][c] = toColumnValue(values[r][c], type);
			}
			md.setColumnName(c + 1, names[c]);
			md.setColumnLabel(c + 1, names[c]);
			md.setColumnType(c + 1, type);
			md.setNullable(c + 1, ResultSetMetaData.columnNullable);
		}
		setMetaData(md);
		for (int r = 0; r < values.length; r++) {
			moveToInsertRow();
			for (int c = 0; c < columns; c++) {
				updateObject(c + 1, values[r][c]);
			}
			insertRow();
			moveToCurrentRow();
			// the next row goes after this one
			last();
		}
		beforeFirst();
	}

	private static int sqlType(Object value) {
		if (value instanceof Number) {
			return Types.NUMERIC;
		} else if (value instanceof Boolean) {
			return Types.BOOLEAN;
		} else if (value instanceof java.sql.Date) {
			return Types.DATE;
		} else if (value instanceof java.sql.Time) {
			return Types.TIME;
		} else if (value instanceof java.util.Date) {
			return Types.TIMESTAMP;
		}
		return Types.VARCHAR;
	}

	private static Object toColumnValue(Object value, int type) {
		if (value == null) {
			return null;
		}
		if (sqlType(value) != type) {
			// a value of another kind than the first one of its column
			return value.toString();
		}
		if (type == Types.NUMERIC && !(value instanceof BigDecimal)) {
			return new BigDecimal(value.toString());
		} else if (type == Types.TIMESTAMP && !(value instanceof Timestamp)) {
			return new Timestamp(((java.util.Date) value).getTime());
		} else if (type == Types.VARCHAR) {
			return value.toString();
		}
		return value;
	}
}
