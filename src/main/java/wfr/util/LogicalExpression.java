/*
 * Scans an expression once, left to right, and keeps the distinct names that are not quoted text,
 * numbers or the keywords and, or, not, true, false and null in any case. The constructor does the
 * scan, and variableNames returns the stored array.
 */
package wfr.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A logical expression such as <code>FIELD1 &gt; 10 and FIELD2 = 'A'</code>.
 * Its variables are the names in it that are not literals, operators
 * (and, or, not) or constants (true, false, null).
 */
public class LogicalExpression {

	private final String[] variables;

	public LogicalExpression(String expression) {
		this.variables = parseVariables(expression);
	}

	public String[] variableNames() {
		return variables;
	}

	/**
	 * Names may hold letters, digits, '_' and '.', so T.FIELD is one name, and a token that starts
	 * with a digit, such as 10abc, is skipped whole. Example: A > 10 and B = 'x' gives {A, B}.
	 */
	private static String[] parseVariables(String expr) {
		List<String> names = new ArrayList<String>();
		int i = 0;
		int n = expr.length();
		while (i < n) {
			char c = expr.charAt(i);
			if (c == '\'' || c == '"') {
				int end = expr.indexOf(c, i + 1);
				if (end == -1) {
					// A quote with no closing quote rejects the whole expression, with the
					// expression as the message.
					throw new IllegalArgumentException(expr);
				}
				i = end + 1;
			} else if (Character.isDigit(c)) {
				while (i < n && (Character.isLetterOrDigit(expr.charAt(i)) || expr.charAt(i) == '.')) {
					i++;
				}
			} else if (Character.isLetter(c) || c == '_') {
				int start = i;
				while (i < n && (Character.isLetterOrDigit(expr.charAt(i)) || expr.charAt(i) == '_' || expr.charAt(i) == '.')) {
					i++;
				}
				String name = expr.substring(start, i);
				if (!isKeyword(name) && !names.contains(name)) {
					names.add(name);
				}
			} else {
				i++;
			}
		}
		return names.toArray(new String[names.size()]);
	}

	private static boolean isKeyword(String name) {
		return name.equalsIgnoreCase("and") || name.equalsIgnoreCase("or") || name.equalsIgnoreCase("not")
				|| name.equalsIgnoreCase("true") || name.equalsIgnoreCase("false") || name.equalsIgnoreCase("null");
	}
}
