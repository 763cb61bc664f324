package wfr.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Grouped settings file (admin, config, database, skins, users and the skin files).
 * <p>
 * The file is read in {@link Settings#CHARSET} and is made of groups of items:
 * <pre>
 * # comment (a line starting with # or ;)
 * [group]
 * key=value
 * key=another value
 * </pre>
 * A key written more than once in a group makes a list, in file order;
 * {@link #get(String, String)} gives its first value. A line without '=' is a key
 * with an empty value. Group names and keys are matched ignoring case; items
 * before the first group belong to the group "". A missing file gives an empty
 * configuration.
 */
public class Config {

	private static Logger logger = Logger.getLogger(Config.class);

	/** group name -> (key -> values), both in file order */
	private final Map<String, Map<String, List<String>>> groups = new LinkedHashMap<String, Map<String, List<String>>>();

	public Config(String path) {
		if (!new File(path).isFile()) {
			return;
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), Settings.CHARSET))) {
			Map<String, List<String>> group = null;
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#") || line.startsWith(";")) {
					continue;
				}
				if (line.startsWith("[") && line.endsWith("]")) {
					group = group(line.substring(1, line.length() - 1).trim(), true);
					continue;
				}
				if (group == null) {
					group = group("", true);
				}
				int eq = line.indexOf('=');
				String key = (eq == -1 ? line : line.substring(0, eq)).trim();
				String value = eq == -1 ? "" : line.substring(eq + 1).trim();
				List<String> values = find(group, key);
				if (values == null) {
					values = new ArrayList<String>();
					group.put(key, values);
				}
				values.add(value);
			}
		} catch (IOException e) {
			logger.error("", "", path, e);
		}
	}

	private Map<String, List<String>> group(String name, boolean create) {
		for (Map.Entry<String, Map<String, List<String>>> e : groups.entrySet()) {
			if (e.getKey().equalsIgnoreCase(name)) {
				return e.getValue();
			}
		}
		if (!create) {
			return null;
		}
		Map<String, List<String>> group = new LinkedHashMap<String, List<String>>();
		groups.put(name, group);
		return group;
	}

	private static List<String> find(Map<String, List<String>> group, String key) {
		List<String> values = group.get(key);
		if (values == null) {
			for (Map.Entry<String, List<String>> e : group.entrySet()) {
				if (e.getKey().equalsIgnoreCase(key)) {
					return e.getValue();
				}
			}
		}
		return values;
	}

	private List<String> values(String group, String key) {
		Map<String, List<String>> g = group(group, false);
		return g == null ? null : find(g, key);
	}

	/**
	 * First value of the key in the group, or "" when there is none.
	 */
	public String get(String group, String key) {
		List<String> values = values(group, key);
		return values == null || values.isEmpty() ? "" : values.get(0);
	}

	/**
	 * True when the value is true, 1, yes or on (any case).
	 */
	public boolean getBoolean(String group, String key) {
		String value = get(group, key);
		return value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("yes")
				|| value.equalsIgnoreCase("on");
	}

	/**
	 * Value as int, 0 when missing or not a number.
	 */
	public int getInt(String group, String key) {
		return getInt(group, key, 0);
	}

	/**
	 * Value as int, defaultValue when missing or not a number.
	 */
	public int getInt(String group, String key, int defaultValue) {
		try {
			return Integer.parseInt(get(group, key));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * All values of the key in the group (empty list when there is none).
	 */
	public List<String> getList(String group, String key) {
		List<String> values = values(group, key);
		return values == null ? new ArrayList<String>() : new ArrayList<String>(values);
	}

	/**
	 * The items of a group: each key with its values (empty map when there is no such group).
	 */
	public Map<String, List<String>> getList(String group) {
		Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
		Map<String, List<String>> g = group(group, false);
		if (g != null) {
			for (Map.Entry<String, List<String>> e : g.entrySet()) {
				result.put(e.getKey(), new ArrayList<String>(e.getValue()));
			}
		}
		return result;
	}

	/**
	 * Names of the groups, in file order.
	 */
	public List<String> getGroupsNames() {
		return new ArrayList<String>(groups.keySet());
	}

	/**
	 * The items of a group, each key with its values, or null when there is no such group.
	 */
	public Map<String, List<String>> getMapItems(String group) {
		return group(group, false) == null ? null : getList(group);
	}

	/**
	 * The items of a group, each key with its first value (empty map when there is no such group).
	 */
	public Map<String, String> getMapStringItems(String group) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		Map<String, List<String>> g = group(group, false);
		if (g != null) {
			for (Map.Entry<String, List<String>> e : g.entrySet()) {
				result.put(e.getKey(), e.getValue().isEmpty() ? "" : e.getValue().get(0));
			}
		}
		return result;
	}
}
