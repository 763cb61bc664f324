/*
 * Stand-in for the VariantFormatStr class of the Borland DataExpress library
 * (com.borland.dx.text), which no public registry serves. Written from its
 * callers (WFRDataType, ScriptletReportScriplet), with only the members they
 * use.
 */
package com.borland.dx.text;

import java.math.BigDecimal;
import java.sql.Time;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.borland.dx.dataset.Variant;

/**
 * Formats a {@link Variant} as text with a pattern, and parses such text back
 * into a Variant of the same type. The pattern depends on the type:
 * <ul>
 * <li>numbers: a {@link DecimalFormat} pattern, e.g. "#,##0.00";</li>
 * <li>DATE, TIME, TIMESTAMP: a {@link SimpleDateFormat} pattern, e.g. "dd/MM/yyyy HH:mm";</li>
 * <li>BOOLEAN: "trueText;falseText";</li>
 * <li>STRING: an edit mask "mask[;keepLiterals[;blank]]". In the mask '0' and '9'
 * stand for a digit, '#' a digit or sign, 'L' a letter, 'U' a letter shown in
 * upper case, 'l' a letter shown in lower case, 'A' and 'a' a letter or digit,
 * 'C', 'c' and '&amp;' any character; '&gt;' shows the following characters in upper
 * case, '&lt;' in lower case, "&lt;&gt;" as they are; '\' makes the next character a
 * literal; any other character is a literal. keepLiterals "1" keeps the literals
 * in parsed text (default: they are removed); blank is the character that marks
 * an empty position (default '_').</li>
 * </ul>
 */
public class VariantFormatStr {

	private static final String PLACEHOLDERS = "09#LUlAaCc&";

	private final String pattern;
	private final int variantType;
	private final Locale locale;

	public VariantFormatStr(String pattern, int variantType, Locale locale) {
		this.pattern = pattern == null ? "" : pattern;
		this.variantType = variantType;
		this.locale = locale == null ? Locale.getDefault() : locale;
	}

	/**
	 * The value as text; "" when the value is null.
	 */
	public String format(Variant value) {
		if (value == null || value.getAsObject() == null)
			return "";
		switch (variantType) {
		case Variant.BYTE:
		case Variant.SHORT:
		case Variant.INT:
		case Variant.LONG:
		case Variant.FLOAT:
		case Variant.DOUBLE:
		case Variant.BIGDECIMAL:
			return formatNumber(value);
		case Variant.DATE:
		case Variant.TIME:
		case Variant.TIMESTAMP:
			return dateFormat().format(value.getAsDate());
		case Variant.BOOLEAN:
			return formatBoolean(value);
		default:
			return formatMask(value.toString());
		}
	}

	/**
	 * Reads text written in the pattern into a Variant of this format's type.
	 * Empty text gives a Variant that holds null.
	 *
	 * @throws IllegalArgumentException when the text does not fit the pattern
	 */
	public Variant parse(String text) {
		Variant v = new Variant();
		if (text == null || text.length() == 0)
			return v;
		switch (variantType) {
		case Variant.BYTE:
		case Variant.SHORT:
		case Variant.INT:
		case Variant.LONG:
		case Variant.FLOAT:
		case Variant.DOUBLE:
		case Variant.BIGDECIMAL:
			parseNumber(text, v);
			break;
		case Variant.DATE:
		case Variant.TIME:
		case Variant.TIMESTAMP:
			parseDate(text, v);
			break;
		case Variant.BOOLEAN:
			v.setBoolean(text.trim().equalsIgnoreCase(booleanTexts()[0]));
			break;
		default:
			v.setString(parseMask(text));
		}
		return v;
	}

	private DecimalFormat numberFormat() {
		DecimalFormat df = new DecimalFormat("", DecimalFormatSymbols.getInstance(locale));
		if (pattern.length() > 0)
			df.applyPattern(pattern);
		return df;
	}

	private String formatNumber(Variant value) {
		DecimalFormat df = numberFormat();
		Object o = value.getAsObject();
		if (o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte)
			return df.format(((Number) o).longValue());
		if (o instanceof Double || o instanceof Float)
			return df.format(((Number) o).doubleValue());
		return df.format(value.getAsBigDecimal());
	}

	private void parseNumber(String text, Variant v) {
		DecimalFormat df = numberFormat();
		df.setParseBigDecimal(true);
		String t = text.trim();
		ParsePosition pos = new ParsePosition(0);
		Number n = df.parse(t, pos);
		if (n == null || pos.getIndex() == 0)
			throw new IllegalArgumentException("Not a number for pattern \"" + pattern + "\": " + text);
		BigDecimal bd = (BigDecimal) n;
		switch (variantType) {
		case Variant.INT:
			v.setInt(bd.intValue());
			break;
		case Variant.BYTE:
		case Variant.SHORT:
		case Variant.LONG:
			v.setLong(bd.longValue());
			break;
		case Variant.FLOAT:
		case Variant.DOUBLE:
			v.setDouble(bd.doubleValue());
			break;
		default:
			v.setBigDecimal(bd);
		}
	}

	private SimpleDateFormat dateFormat() {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
		sdf.setLenient(false);
		return sdf;
	}

	private void parseDate(String text, Variant v) {
		ParsePosition pos = new ParsePosition(0);
		java.util.Date d = dateFormat().parse(text.trim(), pos);
		if (d == null)
			throw new IllegalArgumentException("Not a date for pattern \"" + pattern + "\": " + text);
		if (variantType == Variant.DATE)
			v.setDate(d.getTime());
		else if (variantType == Variant.TIME)
			v.setTime(new Time(d.getTime()));
		else
			v.setTimestamp(d.getTime());
	}

	private String[] booleanTexts() {
		List<String> s = sections();
		String t = s.size() > 0 && s.get(0).length() > 0 ? s.get(0) : "true";
		String f = s.size() > 1 ? s.get(1) : "false";
		return new String[] { t, f };
	}

	private String formatBoolean(Variant value) {
		Object o = value.getAsObject();
		boolean b = o instanceof Boolean ? ((Boolean) o).booleanValue()
				: o instanceof Number ? ((Number) o).longValue() != 0 : Boolean.parseBoolean(o.toString().trim());
		return booleanTexts()[b ? 0 : 1];
	}

	/** The pattern split at each ';' that is not led by '\'. */
	private List<String> sections() {
		List<String> list = new ArrayList<String>();
		StringBuilder cur = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == '\\' && i + 1 < pattern.length()) {
				cur.append(c).append(pattern.charAt(++i));
			} else if (c == ';') {
				list.add(cur.toString());
				cur.setLength(0);
			} else
				cur.append(c);
		}
		list.add(cur.toString());
		return list;
	}

	private String formatMask(String value) {
		String mask = sections().get(0);
		if (mask.length() == 0)
			return value;
		StringBuilder out = new StringBuilder();
		int vi = 0;
		int caseMode = 0;
		for (int i = 0; i < mask.length() && vi < value.length(); i++) {
			char c = mask.charAt(i);
			if (c == '\\' && i + 1 < mask.length()) {
				char lit = mask.charAt(++i);
				out.append(lit);
				if (value.charAt(vi) == lit)
					vi++;
			} else if (c == '<' || c == '>') {
				caseMode = caseMode(mask, i);
				if (c == '<' && i + 1 < mask.length() && mask.charAt(i + 1) == '>')
					i++;
			} else if (PLACEHOLDERS.indexOf(c) != -1) {
				out.append(applyCase(value.charAt(vi++), c, caseMode));
			} else {
				out.append(c);
				if (value.charAt(vi) == c)
					vi++;
			}
		}
		return out.toString();
	}

	private String parseMask(String text) {
		List<String> s = sections();
		String mask = s.get(0);
		if (mask.length() == 0)
			return text;
		boolean keepLiterals = s.size() > 1 && s.get(1).trim().equals("1");
		char blank = s.size() > 2 && s.get(2).length() > 0 ? s.get(2).charAt(0) : '_';
		StringBuilder out = new StringBuilder();
		int ti = 0;
		int caseMode = 0;
		for (int i = 0; i < mask.length() && ti < text.length(); i++) {
			char c = mask.charAt(i);
			boolean literal = true;
			if (c == '\\' && i + 1 < mask.length()) {
				c = mask.charAt(++i);
			} else if (c == '<' || c == '>') {
				caseMode = caseMode(mask, i);
				if (c == '<' && i + 1 < mask.length() && mask.charAt(i + 1) == '>')
					i++;
				continue;
			} else if (PLACEHOLDERS.indexOf(c) != -1)
				literal = false;
			if (literal) {
				if (text.charAt(ti) == c) {
					ti++;
					if (keepLiterals)
						out.append(c);
				} else if (keepLiterals)
					out.append(c);
			} else {
				char ch = text.charAt(ti++);
				if (ch != blank)
					out.append(applyCase(ch, c, caseMode));
			}
		}
		return out.toString();
	}

	/** Case mode set by the '<' or '>' at index i: 1 upper, -1 lower, 0 as typed. */
	private static int caseMode(String mask, int i) {
		if (mask.charAt(i) == '>')
			return 1;
		if (i + 1 < mask.length() && mask.charAt(i + 1) == '>')
			return 0;
		return -1;
	}

	private static char applyCase(char ch, char placeholder, int caseMode) {
		if (placeholder == 'U' || caseMode > 0)
			return Character.toUpperCase(ch);
		if (placeholder == 'l' || caseMode < 0)
			return Character.toLowerCase(ch);
		return ch;
	}
}
