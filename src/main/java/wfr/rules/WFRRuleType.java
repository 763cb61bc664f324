package wfr.rules;

import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Type of a rule value. There is one instance of each type, so types are
 * compared with ==.
 */
public final class WFRRuleType {

	private static final Map<String, WFRRuleType> byName = new HashMap<String, WFRRuleType>();

	public static final WFRRuleType NULL = new WFRRuleType("NULL", Object.class);
	public static final WFRRuleType LONG = new WFRRuleType("LONG", Long.class);
	public static final WFRRuleType DOUBLE = new WFRRuleType("DOUBLE", Double.class);
	public static final WFRRuleType BOOLEAN = new WFRRuleType("BOOLEAN", Boolean.class);
	public static final WFRRuleType DATE = new WFRRuleType("DATE", Date.class);
	public static final WFRRuleType STRING = new WFRRuleType("STRING", String.class);
	public static final WFRRuleType RESULTSET = new WFRRuleType("RESULTSET", ResultSet.class);
	public static final WFRRuleType OBJECT = new WFRRuleType("OBJECT", Object.class);

	static {
		alias(LONG, Integer.class, Short.class, Byte.class, java.math.BigInteger.class);
		alias(LONG, "long", "int", "short", "byte");
		alias(DOUBLE, Float.class, java.math.BigDecimal.class);
		alias(DOUBLE, "double", "float");
		alias(BOOLEAN, "boolean");
		alias(DATE, java.sql.Date.class, java.sql.Time.class, java.sql.Timestamp.class);
		alias(STRING, StringBuilder.class, StringBuffer.class, Character.class);
		alias(STRING, "char");
		alias(OBJECT, Object.class);
		alias(NULL, Void.class);
		alias(NULL, "void");
	}

	private final String name;
	private final Class<?> clazz;

	private WFRRuleType(String name, Class<?> clazz) {
		this.name = name;
		this.clazz = clazz;
		byName.put(name, this);
		if (clazz != Object.class) {
			byName.put(clazz.getName(), this);
			byName.put(clazz.getSimpleName(), this);
		}
	}

	private static void alias(WFRRuleType type, Class<?>... classes) {
		for (Class<?> c : classes) {
			byName.put(c.getName(), type);
			byName.put(c.getSimpleName(), type);
		}
	}

	private static void alias(WFRRuleType type, String... names) {
		for (String n : names) {
			byName.put(n, type);
		}
	}

	/**
	 * @param javaClassName name of a Java class (full or simple) or of a type
	 * @return the type that holds values of that class; OBJECT when the class
	 *         is none of the known types, NULL when no name is given
	 */
	public static WFRRuleType get(String javaClassName) {
		if (javaClassName == null || javaClassName.trim().length() == 0) {
			return NULL;
		}
		String key = javaClassName.trim();
		WFRRuleType type = byName.get(key);
		if (type == null) {
			type = byName.get(key.toUpperCase());
		}
		if (type == null) {
			try {
				Class<?> c = Class.forName(key);
				if (ResultSet.class.isAssignableFrom(c)) {
					type = RESULTSET;
				} else if (Date.class.isAssignableFrom(c)) {
					type = DATE;
				} else if (CharSequence.class.isAssignableFrom(c)) {
					type = STRING;
				}
			} catch (ClassNotFoundException e) {
				// not a loadable class: kept as an object
			}
		}
		return type == null ? OBJECT : type;
	}

	public Class<?> getClazz() {
		return clazz;
	}

	public String toString() {
		return name;
	}
}
