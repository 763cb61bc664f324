/*
 * Holds one rule value tagged with a WFRRuleType and stores it in a single form for each type.
 * Integral numbers become Long, other Numbers become Double and character data becomes String.
 * Text can be parsed into a requested type, and the getters convert on demand, throwing
 * WFRRuleException with a formatted message when that fails. Both fields are final and a null
 * value always yields type NULL. Values can also be written out as JavaScript literals through
 * toJS and quote.
 */
package wfr.rules;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import wfr.exceptions.WFRRuleException;
import wfr.sys.Data;

/**
 * Immutable value handled by the rules. The value is kept in the form of its
 * type (Long, Double, Boolean, Date, String, ResultSet or any other object)
 * and converted on request.
 */
public class Variant {

	/**
	 * Shared instances; the private constructor lets them be built without going through typeOf.
	 */
	public static final Variant VARIANT_NULL = new Variant(WFRRuleType.NULL, (Object) null, true);
	public static final Variant VARIANT_TRUE = new Variant(WFRRuleType.BOOLEAN, Boolean.TRUE, true);
	public static final Variant VARIANT_FALSE = new Variant(WFRRuleType.BOOLEAN, Boolean.FALSE, true);

	/** Masks tried, in order, when a text is read as a date. */
	private static final String[] DATE_MASKS = { "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", "dd/MM/yyyy",
			"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm",
			"yyyy-MM-dd", "HH:mm:ss", "HH:mm" };

	/**
	 * Used by getString: DATE_MASK for midnight values, DATE_TIME_MASK for everything else.
	 */
	private static final String DATE_MASK = "dd/MM/yyyy";
	private static final String DATE_TIME_MASK = "dd/MM/yyyy HH:mm:ss";

	private final WFRRuleType type;
	private final Object value;

	private Variant(WFRRuleType type, Object value, boolean exact) {
		// A null value forces NULL, so new Variant((Long) null) has type NULL, not LONG.
		this.type = value == null ? WFRRuleType.NULL : type;
		this.value = value;
	}

	public Variant(Object value) {
		// Unwraps nested Data until a non-Data value is reached; a Variant is then copied field by
		// field instead of being wrapped.
		while (value instanceof Data) {
			value = ((Data) value).getValue();
		}
		if (value instanceof Variant) {
			this.type = ((Variant) value).type;
			this.value = ((Variant) value).value;
		} else {
			// For example, Integer 5 gives LONG 5L, BigDecimal 1.5 gives DOUBLE 1.5, and a
			// StringBuilder gives a String.
			this.type = typeOf(value);
			this.value = normalize(value, this.type);
		}
	}

	public Variant(String value) {
		this(WFRRuleType.STRING, value, true);
	}

	public Variant(StringBuilder value) {
		// The builder is turned into a String at construction, so later changes to the builder do
		// not reach this value.
		this(WFRRuleType.STRING, value == null ? null : value.toString(), true);
	}

	public Variant(Long value) {
		this(WFRRuleType.LONG, value, true);
	}

	public Variant(Double value) {
		this(WFRRuleType.DOUBLE, value, true);
	}

	public Variant(Date value) {
		this(WFRRuleType.DATE, value, true);
	}

	public Variant(ResultSet value) {
		this(WFRRuleType.RESULTSET, value, true);
	}

	/**
	 * Reads a text as a value of the given type.
	 * 
	 * @throws WFRRuleException when the text is not a value of that type
	 */
	public Variant(WFRRuleType type, String text) throws WFRRuleException {
		if (type == null) {
			type = WFRRuleType.STRING;
		}
		// null text always gives NULL, and blank text gives NULL for every type except STRING,
		// which keeps the blanks as they are.
		if (text == null || (type != WFRRuleType.STRING && text.trim().length() == 0)) {
			this.type = WFRRuleType.NULL;
			this.value = null;
		} else if (type == WFRRuleType.LONG) {
			this.type = type;
			this.value = parseLong(text);
		} else if (type == WFRRuleType.DOUBLE) {
			this.type = type;
			this.value = parseDouble(text);
		} else if (type == WFRRuleType.BOOLEAN) {
			this.type = type;
			this.value = parseBoolean(text);
		} else if (type == WFRRuleType.DATE) {
			this.type = type;
			this.value = parseDate(text);
		} else if (type == WFRRuleType.NULL) {
			// A NULL type throws the text away.
			this.type = WFRRuleType.NULL;
			this.value = null;
		} else {
			// Types with no parser, such as OBJECT or RESULTSET, keep the text as STRING.
			this.type = WFRRuleType.STRING;
			this.value = text;
		}
	}

	private static WFRRuleType typeOf(Object value) {
		if (value == null) {
			return WFRRuleType.NULL;
		}
		// A Character is then turned into a one-character String by normalize.
		if (value instanceof CharSequence || value instanceof Character) {
			return WFRRuleType.STRING;
		}
		// Integral boxed types and BigInteger count as LONG; every other Number, such as Float or
		// BigDecimal, counts as DOUBLE.
		if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte
				|| value instanceof BigInteger) {
			return WFRRuleType.LONG;
		}
		if (value instanceof Number) {
			return WFRRuleType.DOUBLE;
		}
		if (value instanceof Boolean) {
			return WFRRuleType.BOOLEAN;
		}
		if (value instanceof Date) {
			return WFRRuleType.DATE;
		}
		if (value instanceof ResultSet) {
			return WFRRuleType.RESULTSET;
		}
		return WFRRuleType.OBJECT;
	}

	private static Object normalize(Object value, WFRRuleType type) {
		// Relies on type coming from typeOf(value), so for LONG and DOUBLE the value is always a
		// Number and the casts below hold.
		if (type == WFRRuleType.STRING) {
			return value.toString();
		}
		if (type == WFRRuleType.LONG && !(value instanceof Long)) {
			return Long.valueOf(((Number) value).longValue());
		}
		if (type == WFRRuleType.DOUBLE && !(value instanceof Double)) {
			return Double.valueOf(((Number) value).doubleValue());
		}
		return value;
	}

	private static WFRRuleException conversionError(String message, Object text) {
		// The text fills placeholder {0} of the message; String.valueOf turns a null into "null".
		return new WFRRuleException(MessageFormat.format(message, String.valueOf(text)));
	}

	/** Text of a number with "," or "." as the decimal separator, in plain form. */
	private static String plainNumber(String text) {
		String s = text.trim();
		int comma = s.lastIndexOf(',');
		int dot = s.lastIndexOf('.');
		// The later of "," and "." is the decimal separator and the other is removed as grouping:
		// "1.234,5" and "1,234.5" both give "1234.5", "12,5" gives "12.5", and "1.234" stays
		// unchanged.
		if (comma >= 0 && dot >= 0) {
			if (comma > dot) {
				s = s.replace(".", "").replace(',', '.');
			} else {
				s = s.replace(",", "");
			}
		} else if (comma >= 0) {
			s = s.replace(',', '.');
		}
		return s;
	}

	private static Long parseLong(String text) throws WFRRuleException {
		String s = text.trim();
		try {
			// Plain integers take this path; otherwise BigDecimal reads the normalized text, so
			// "1.000,00" gives 1000.
			return Long.valueOf(s);
		} catch (NumberFormatException e) {
			try {
				BigDecimal number = new BigDecimal(plainNumber(s));
				// longValueExact throws ArithmeticException for a fraction such as "12,5" or a
				// value beyond long's range; the catch below turns it, like NumberFormatException,
				// into the conversion error.
				return Long.valueOf(number.longValueExact());
			} catch (RuntimeException e2) {
				throw conversionError(RulesMessages.ERROR_LONG_CONVERSION, text);
			}
		}
	}

	private static Double parseDouble(String text) throws WFRRuleException {
		try {
			// For example, "3,75" becomes "3.75" and then 3.75.
			return Double.valueOf(plainNumber(text));
		} catch (NumberFormatException e) {
			throw conversionError(RulesMessages.ERROR_DOUBLE_CONVERSION, text);
		}
	}

	private static Boolean parseBoolean(String text) throws WFRRuleException {
		String s = text.trim();
		// The text is trimmed and the words are compared ignoring case, except "1" and "0", which
		// must match exactly; any other text, such as "2", throws.
		if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("t") || s.equalsIgnoreCase("sim")
				|| s.equalsIgnoreCase("s") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("y")
				|| s.equalsIgnoreCase("verdadeiro") || s.equalsIgnoreCase("v") || s.equals("1")
				|| s.equalsIgnoreCase("on")) {
			return Boolean.TRUE;
		}
		if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("f") || s.equalsIgnoreCase("nao")
				|| s.equalsIgnoreCase("n\u00e3o") || s.equalsIgnoreCase("n") || s.equalsIgnoreCase("no")
				|| s.equalsIgnoreCase("falso") || s.equals("0") || s.equalsIgnoreCase("off")) {
			return Boolean.FALSE;
		}
		throw conversionError(RulesMessages.ERROR_BOOLEAN_CONVERSION, text);
	}

	private static Date parseDate(String text) throws WFRRuleException {
		String s = text.trim();
		for (String mask : DATE_MASKS) {
			// A new formatter is built for each mask because SimpleDateFormat keeps state and
			// cannot be shared across threads.
			SimpleDateFormat format = new SimpleDateFormat(mask);
			// With lenient parsing off, out-of-range fields such as day 32 are rejected instead of
			// rolling over into the next month.
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(s, position);
			// The whole text must be consumed: text with hours and minutes only fails the first
			// mask, matches the second, and never reaches the date-only mask, which would leave
			// the time part unread.
			if (date != null && position.getIndex() == s.length()) {
				return date;
			}
		}
		throw conversionError(RulesMessages.ERROR_DATE_CONVERSION, text);
	}

	public WFRRuleType getType() {
		return type;
	}

	public Object getObject() {
		return value;
	}

	/**
	 * @return the value as text, or null when the value is null
	 */
	public String getString() {
		if (value == null) {
			return null;
		}
		if (type == WFRRuleType.DOUBLE) {
			Double d = (Double) value;
			// NaN and infinity are handled here because BigDecimal cannot represent them.
			if (d.isNaN() || d.isInfinite()) {
				return d.toString();
			}
			// Writes a plain decimal without trailing zeros: 2.50 gives "2.5", 3.0 gives "3", and
			// 1e20 gives "100000000000000000000" with no exponent.
			return BigDecimal.valueOf(d.doubleValue()).stripTrailingZeros().toPlainString();
		}
		if (type == WFRRuleType.DATE) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime((Date) value);
			// Midnight in the default time zone prints as date only; milliseconds are ignored by
			// this test.
			boolean noTime = calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0
					&& calendar.get(Calendar.SECOND) == 0;
			return new SimpleDateFormat(noTime ? DATE_MASK : DATE_TIME_MASK).format((Date) value);
		}
		return value.toString();
	}

	/**
	 * @return the text without leading and trailing blanks, "" when null
	 */
	public String getTrimString() {
		String s = getString();
		return s == null ? "" : s.trim();
	}

	/**
	 * DOUBLE is truncated toward zero (2.9 gives 2, -2.9 gives -2), BOOLEAN gives 1 or 0, DATE
	 * gives epoch milliseconds, and blank STRING gives null; other types such as RESULTSET throw.
	 */
	public Long getLong() throws WFRRuleException {
		if (value == null) {
			return null;
		}
		if (type == WFRRuleType.LONG) {
			return (Long) value;
		}
		if (type == WFRRuleType.DOUBLE) {
			return Long.valueOf(((Double) value).longValue());
		}
		if (type == WFRRuleType.BOOLEAN) {
			return Long.valueOf(((Boolean) value).booleanValue() ? 1L : 0L);
		}
		if (type == WFRRuleType.DATE) {
			return Long.valueOf(((Date) value).getTime());
		}
		if (type == WFRRuleType.STRING) {
			String s = value.toString();
			return s.trim().length() == 0 ? null : parseLong(s);
		}
		if (value instanceof Number) {
			return Long.valueOf(((Number) value).longValue());
		}
		throw conversionError(RulesMessages.ERROR_LONG_CONVERSION, value);
	}

	/**
	 * Follows the same rules as getLong but keeps fractions; DATE gives epoch milliseconds as a
	 * double, and blank STRING gives null.
	 */
	public Double getDouble() throws WFRRuleException {
		if (value == null) {
			return null;
		}
		if (type == WFRRuleType.DOUBLE) {
			return (Double) value;
		}
		if (type == WFRRuleType.LONG) {
			return Double.valueOf(((Long) value).doubleValue());
		}
		if (type == WFRRuleType.BOOLEAN) {
			return Double.valueOf(((Boolean) value).booleanValue() ? 1D : 0D);
		}
		if (type == WFRRuleType.DATE) {
			return Double.valueOf(((Date) value).getTime());
		}
		if (type == WFRRuleType.STRING) {
			String s = value.toString();
			return s.trim().length() == 0 ? null : parseDouble(s);
		}
		if (value instanceof Number) {
			return Double.valueOf(((Number) value).doubleValue());
		}
		throw conversionError(RulesMessages.ERROR_DOUBLE_CONVERSION, value);
	}

	/**
	 * @return the value as a logical value; null is false
	 */
	public boolean getBoolean() throws WFRRuleException {
		// Any nonzero LONG or DOUBLE is true, and a blank STRING is false; DATE, RESULTSET and
		// OBJECT throw.
		if (value == null) {
			return false;
		}
		if (type == WFRRuleType.BOOLEAN) {
			return ((Boolean) value).booleanValue();
		}
		if (type == WFRRuleType.LONG) {
			return ((Long) value).longValue() != 0L;
		}
		if (type == WFRRuleType.DOUBLE) {
			return ((Double) value).doubleValue() != 0D;
		}
		if (type == WFRRuleType.STRING) {
			String s = value.toString();
			return s.trim().length() == 0 ? false : parseBoolean(s).booleanValue();
		}
		throw conversionError(RulesMessages.ERROR_BOOLEAN_CONVERSION, value);
	}

	/**
	 * LONG and DOUBLE are read as epoch milliseconds, with DOUBLE truncated first; BOOLEAN and
	 * other types throw.
	 */
	public Date getDate() throws WFRRuleException {
		if (value == null) {
			return null;
		}
		if (type == WFRRuleType.DATE) {
			return (Date) value;
		}
		if (type == WFRRuleType.LONG) {
			return new Date(((Long) value).longValue());
		}
		if (type == WFRRuleType.DOUBLE) {
			return new Date(((Double) value).longValue());
		}
		if (type == WFRRuleType.STRING) {
			String s = value.toString();
			return s.trim().length() == 0 ? null : parseDate(s);
		}
		throw conversionError(RulesMessages.ERROR_DATE_CONVERSION, value);
	}

	public ResultSet getResultSet() throws WFRRuleException {
		if (value == null) {
			return null;
		}
		// Any ResultSet value is returned whatever its tag; anything else throws
		// ERROR_PARAMETER_TYPE.
		if (value instanceof ResultSet) {
			return (ResultSet) value;
		}
		throw new WFRRuleException(RulesMessages.ERROR_PARAMETER_TYPE);
	}

	/**
	 * @return the value written as a JavaScript literal
	 */
	public String toJS() {
		// NaN and infinities become NaN, and dates become new Date(epoch milliseconds), so the
		// page rebuilds the same instant without parsing any format.
		if (value == null) {
			return "null";
		}
		if (type == WFRRuleType.LONG || type == WFRRuleType.BOOLEAN) {
			return value.toString();
		}
		if (type == WFRRuleType.DOUBLE) {
			Double d = (Double) value;
			return d.isNaN() || d.isInfinite() ? "NaN" : getString();
		}
		if (type == WFRRuleType.DATE) {
			return "new Date(" + ((Date) value).getTime() + ")";
		}
		// A Map becomes an object literal with quoted keys and recursively converted values; a
		// null key becomes "null".
		if (value instanceof Map) {
			StringBuilder js = new StringBuilder("{");
			Iterator<?> it = ((Map<?, ?>) value).entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) it.next();
				js.append(quote(String.valueOf(entry.getKey()))).append(':');
				Object item = entry.getValue();
				js.append(item instanceof Variant ? ((Variant) item).toJS() : new Variant(item).toJS());
				if (it.hasNext()) {
					js.append(',');
				}
			}
			return js.append('}').toString();
		}
		// STRING values and any other object are quoted from getString.
		return quote(getString());
	}

	/**
	 * Escapes quotes, backslash, CR, LF and tab; a "/" is escaped only right after "<", so
	 * "</script>" becomes "<\/script>".
	 */
	private static String quote(String text) {
		StringBuilder js = new StringBuilder(text.length() + 2);
		js.append('"');
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '"':
					js.append("\\\"");
					break;
				case '\'':
					js.append("\\'");
					break;
				case '\\':
					js.append("\\\\");
					break;
				case '\n':
					js.append("\\n");
					break;
				case '\r':
					js.append("\\r");
					break;
				case '\t':
					js.append("\\t");
					break;
				case '/':
					// keeps "</script>" from closing the page's script block
					js.append(i > 0 && text.charAt(i - 1) == '<' ? "\\/" : "/");
					break;
				default:
					if (c < 0x20 || c == '\u2028' || c == '\u2029') {
						js.append(String.format("\\u%04x", (int) c));
					} else {
						js.append(c);
					}
			}
		}
		return js.append('"').toString();
	}

	/**
	 * @return the value as text, "" when null
	 */
	public String toString() {
		// Unlike getString, null gives "" here, so string concatenation never shows "null".
		String s = getString();
		return s == null ? "" : s;
	}
}
