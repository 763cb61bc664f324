/*
 * Stand-in for the Variant class of the Borland DataExpress library
 * (com.borland.dx.dataset), which no public registry serves. Written from
 * its callers (WFRDataType, ScriptletReportScriplet), with only the members
 * they use.
 */
package com.borland.dx.dataset;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * A typed value: one of the type constants below and the value it holds.
 */
public class Variant {

	public static final int ASSIGNED_NULL = 0;
	public static final int BYTE = 2;
	public static final int SHORT = 3;
	public static final int INT = 4;
	public static final int LONG = 5;
	public static final int FLOAT = 6;
	public static final int DOUBLE = 7;
	public static final int BIGDECIMAL = 10;
	public static final int BOOLEAN = 11;
	public static final int DATE = 13;
	public static final int TIME = 14;
	public static final int TIMESTAMP = 15;
	public static final int STRING = 16;

	private int type = ASSIGNED_NULL;
	private Object value;

	public Variant() {
	}

	private void set(int type, Object value) {
		this.type = value == null ? ASSIGNED_NULL : type;
		this.value = value;
	}

	public void setString(String s) {
		set(STRING, s);
	}

	public void setInt(int i) {
		set(INT, Integer.valueOf(i));
	}

	public void setLong(long l) {
		set(LONG, Long.valueOf(l));
	}

	public void setDouble(double d) {
		set(DOUBLE, Double.valueOf(d));
	}

	public void setBigDecimal(BigDecimal bd) {
		set(BIGDECIMAL, bd);
	}

	public void setBoolean(boolean b) {
		set(BOOLEAN, Boolean.valueOf(b));
	}

	public void setDate(Date d) {
		set(DATE, d);
	}

	public void setDate(long millis) {
		set(DATE, new Date(millis));
	}

	public void setTime(Time t) {
		set(TIME, t);
	}

	public void setTimestamp(Timestamp ts) {
		set(TIMESTAMP, ts);
	}

	public void setTimestamp(long millis) {
		set(TIMESTAMP, new Timestamp(millis));
	}

	/** The held value (String, Integer, Long, Double, BigDecimal, Boolean, Date, Time or Timestamp), or null. */
	public Object getAsObject() {
		return value;
	}

	/**
	 * The value as a whole number; a string is read as a number.
	 */
	public long getAsLong() {
		if (value instanceof Number)
			return ((Number) value).longValue();
		if (value instanceof java.util.Date)
			return ((java.util.Date) value).getTime();
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue() ? 1 : 0;
		if (value == null)
			return 0;
		return new BigDecimal(value.toString().trim()).longValue();
	}

	/**
	 * The value as a decimal number; a string is read as a number.
	 */
	public BigDecimal getAsBigDecimal() {
		if (value instanceof BigDecimal)
			return (BigDecimal) value;
		if (value instanceof BigInteger)
			return new BigDecimal((BigInteger) value);
		if (value instanceof Double || value instanceof Float)
			return BigDecimal.valueOf(((Number) value).doubleValue());
		if (value == null)
			return null;
		if (value instanceof String)
			return new BigDecimal(((String) value).trim());
		return BigDecimal.valueOf(getAsLong());
	}

	/**
	 * The value as a point in time; numbers are read as milliseconds.
	 */
	public java.util.Date getAsDate() {
		if (value instanceof java.util.Date)
			return (java.util.Date) value;
		if (value instanceof Number)
			return new Timestamp(((Number) value).longValue());
		if (value instanceof String)
			return Timestamp.valueOf(((String) value).trim());
		return null;
	}

	/**
	 * The value as text, or null when nothing is held.
	 */
	@Override
	public String toString() {
		if (value == null)
			return null;
		if (value instanceof BigDecimal)
			return ((BigDecimal) value).toPlainString();
		return value.toString();
	}
}
