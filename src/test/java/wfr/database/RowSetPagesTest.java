/*
 * Builds every row set in memory with populate2, so no database runs; the PagedResultSet tests
 * either set its cursor by reflection or check how open fails without a connection.
 */
package wfr.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The chart series fill a CachedRowSetImpl2 from lists of [key, value] rows;
 * DBConnection hands CHAR results on through TrimResultSet; PagedResultSet
 * reads the rows of a query page by page.
 */
public class RowSetPagesTest {

	/**
	 * Builds one row, with values in the order of the column names given to populate2, as a
	 * resizable list.
	 */
	private static List<Object> row(Object key, Object value) {
		return new ArrayList<Object>(Arrays.asList(key, value));
	}

	@Test
	public void seriesRowsKeepTheirOrderAndNumericKeys() throws Exception {
		CachedRowSetImpl2 rs = new CachedRowSetImpl2();
		// Rows keep insertion order, not key order: keys 3, 1, 2 come back as 3c;1a;2b; integer
		// keys make a NUMERIC column and strings a VARCHAR one.
		rs.populate2(Arrays.asList(row(3, "c"), row(1, "a"), row(2, "b")), "key", "label");
		StringBuilder seen = new StringBuilder();
		while (rs.next()) {
			seen.append(rs.getInt("key")).append(rs.getString("label")).append(';');
		}
		assertEquals("3c;1a;2b;", seen.toString());
		assertEquals(Types.NUMERIC, rs.getMetaData().getColumnType(1));
		assertEquals(Types.VARCHAR, rs.getMetaData().getColumnType(2));
	}

	@Test
	public void columnTypeComesFromTheFirstValueThatIsNotNull() throws Exception {
		CachedRowSetImpl2 rs = new CachedRowSetImpl2();
		// The first row is all null, so the value column's type comes from 2.5 on the second row;
		// 7L in that same NUMERIC column still reads back as a long.
		rs.populate2(Arrays.asList(row(null, null), row("x", 2.5), row("y", 7L)), "key", "value");
		assertEquals(Types.NUMERIC, rs.getMetaData().getColumnType(2));
		assertTrue(rs.next());
		assertNull(rs.getObject(2));
		assertTrue(rs.next());
		assertEquals(new BigDecimal("2.5"), rs.getBigDecimal(2));
		assertTrue(rs.next());
		assertEquals(7L, rs.getLong(2));
		assertFalse(rs.next());
	}

	@Test
	public void aValueOfAnotherKindThanItsColumnIsKeptAsText() throws Exception {
		CachedRowSetImpl2 rs = new CachedRowSetImpl2();
		// The key column is NUMERIC from the first row; abc is no number, yet it is kept as its
		// text instead of failing the fill.
		rs.populate2(Arrays.asList(row(1, "a"), row("abc", "b")), "key", "label");
		rs.absolute(2);
		assertEquals("abc", rs.getObject(1));
	}

	@Test
	public void trimmedStringsButOtherValuesUntouched() throws Exception {
		CachedRowSetImpl2 source = new CachedRowSetImpl2();
		// Padding on both sides is trimmed through getString and getObject alike, and the second
		// row's null key stays null rather than becoming empty.
		source.populate2(Arrays.asList(row("  AB  ", "x"), row(null, "y")), "code", "name");
		TrimResultSet rs = new TrimResultSet(source);
		assertTrue(rs.next());
		assertEquals("AB", rs.getString("code"));
		assertEquals("AB", rs.getObject(1));
		assertTrue(rs.next());
		assertNull(rs.getString(1));
		assertNull(rs.getObject("code"));
	}

	@Test
	public void onlyTheRowsGivenToIgnoreInsertedAreSkipped() throws Exception {
		CachedRowSetImpl2 rows = new CachedRowSetImpl2();
		rows.populate2(Arrays.asList(row(1, "a"), row(2, "b"), row(3, "c")), "key", "label");
		PagedResultSet rs = new PagedResultSet("", null, null, -1, 0, -1);
		// open() needs a live DBConnection, none here: the query result is put in its private cursor
		Field cursor = PagedResultSet.class.getDeclaredField("rs");
		cursor.setAccessible(true);
		cursor.set(rs, rows);
		// Skips the rows whose label equals b; of a, b and c the rest read ac.
		rs.ignoreInserted(Collections.<String, Object>singletonMap("label", "b"));
		StringBuilder seen = new StringBuilder();
		while (rs.next()) {
			seen.append(rs.getString("label"));
		}
		assertEquals("ac", seen.toString());
	}

	@Test
	public void aQueryThatCannotBeOpenedReportsWhy() throws Exception {
		// No connection is given, so open hits a null and reports it as the cause of a single
		// SQLException with nothing chained after it.
		PagedResultSet rs = new PagedResultSet("SELECT 1", null, null, -1, 0, -1);
		try {
			rs.open();
			fail("opened without a connection");
		} catch (SQLException e) {
			assertTrue(e.getCause() instanceof NullPointerException);
			assertNull(e.getNextException());
		}
	}
}
