/*
 * Runs one rule from the command line. The constructor calls load, validate and connect in that
 * order: arguments, optionally merged with values from an XML setting, are split into executor
 * settings and rule parameters, required settings are checked, and a system instance is built from
 * a config file. run then logs on, loads the rule class, converts each named input to a typed
 * Variant, executes the rule inside a transaction, and prints the result or writes it to a file.
 */
package wfr.rules;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Element;

import unnamed.Strings;

import wfr.com.WFREFile;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class RuleCommandLineExecutor {

	private boolean debug;
	private WFRData data;
	private WFRSystem system;
	private String locale;
	/**
	 * Both maps ignore key case, so a parameter given as NAME matches an input named name; a later
	 * duplicate overwrites an earlier one.
	 */
	private Map<String, String> values = new TreeMap(String.CASE_INSENSITIVE_ORDER);
	private Map<String, String> ruleParamsValues = new TreeMap(String.CASE_INSENSITIVE_ORDER);

	public static void main(String[] args) throws Exception {
		new RuleCommandLineExecutor(args).run();
	}

	public RuleCommandLineExecutor(String[] args) throws Exception {
		load(args);
		// Validation must follow load because values from the XML step can fill required keys, and
		// connect relies on the config path that validation has checked.
		validate();
		connect();
	}

	private void connect() throws Exception {
		File configFile = new File(values.get(Strings.text("")));
		if (!configFile.exists())
			throw new Exception(Strings.text("") + values.get(Strings.text(""))
					+ Strings.text(""));
		// The debug flag is set on Logger before the system instance is created, so the rest of
		// connect already runs with that mode.
		debug = Functions.stringToBoolean(values.get(Strings.text("")));
		Logger.debugMode = debug;
		WFREFile wFREFile = new WFREFile(configFile);
		wFREFile.setParameter(Strings.text(""), "");
		String context = new File(Strings.text("")).getCanonicalPath();
		WFRConfig.setContext(context);
		Functions.setClassFolder(context + Strings.text(""));
		Functions.setSourceFolder(context + Strings.text(""));
		system = WFRSystem.getInstance(wFREFile);
	}

	private void validate() throws Exception {
		boolean valid = true;
		String toValidate[] = new String[]{Strings.text(""), Strings.text(""),
				Strings.text(""), Strings.text("")};
		StringBuilder errorParams = new StringBuilder();
		errorParams.append(Strings.text(""));
		// A key fails when it is absent, null or only whitespace; every failing key is appended on
		// its own line before a single exception is thrown.
		for (String key : toValidate)
			if (!values.containsKey(key) || values.get(key) == null || values.get(key).trim().length() == 0) {
				errorParams.append("\n").append(key);
				valid = false;
			}

		if (!valid) {
			errorParams.append(Strings.text(""));
			errorParams.append(Strings.text(""));
			errorParams.append(Strings.text(""));
			errorParams.append(Strings.text(""));
			throw new Exception(errorParams.toString());
		}
	}

	private void loadFromXML() throws Exception {
		if (values.containsKey(Strings.text(""))) {
			// Values taken from the XML overwrite same-named settings from the arguments, and
			// getChildTextTrim returns null for a missing child, which validate then rejects if
			// that key is required.
			Element root = Functions.parseXML(values.get(Strings.text("")).trim(), null, false).getRootElement();

			values.put(Strings.text(""), root.getChildTextTrim(Strings.text("")));
			values.put(Strings.text(""), root.getChildTextTrim(Strings.text("")));
			values.put(Strings.text(""), root.getChildTextTrim(Strings.text("")));
			values.put(Strings.text(""), root.getChildTextTrim(Strings.text("")));

			Element element = root.getChild(Strings.text(""));
			if (element != null)
				values.put(Strings.text(""), element.getTextTrim());

			element = root.getChild(Strings.text(""));
			if (element != null)
				values.put(Strings.text(""), element.getTextTrim());

			element = root.getChild(Strings.text(""));
			if (element != null) {
				List childs = element.getChildren(Strings.text(""));
				// Entries without a name are skipped; an entry with a name but no value child
				// stores null for that parameter.
				for (Element child : (List<Element>) childs) {
					if (child == null)
						continue;
					String name = child.getChildTextTrim(Strings.text(""));
					if (name == null || name.length() <= 0)
						continue;
					String value = child.getChildTextTrim(Strings.text(""));
					ruleParamsValues.put(name, value);
				}
			}
		}
	}

	private void load(String[] args) throws Exception {
		loadFromArguments(args);
		loadFromXML();
	}

	public String getLocale() {
		return locale;
	}

	private void loadFromArguments(String args[]) throws Exception {
		// Arguments with the option prefix are executor settings; the others are rule parameters
		for (String nameValue : args) {
			int i = nameValue.indexOf("");
			String name = nameValue.substring(0, i);
			String value = nameValue.substring(i + 1, nameValue.length());
			if (name.startsWith(Strings.text("")))
				values.put(name, value);
			else
				ruleParamsValues.put(name, value);
		}

	}

	public void run() throws Exception {
		try {
			data = system.logon(values.get(Strings.text("")),
					values.get(Strings.text("")), null, true,
					Strings.text(""), Strings.text(""));
			WFRRuleClient wfrRuleClient = new WFRRuleClient(system, data,
					new PrintWriter(new StringWriter()), null);
			WFRRule rule = system.getRuleManager().getRuleClass(
					values.get(Strings.text("")), wfrRuleClient,
					data.connection(), new WFRFormData(), false);
			Variant[] args = null;
			String names[];
			// The input count comes from getInputNames and the metadata is read at the same index,
			// so names and metadata must be in the same order. An input with no supplied value
			// gets a Variant built from null; with no inputs, args stays null.
			if ((names = rule.getInputNames()) != null && names.length > 0) {
				args = new Variant[names.length];
				for (int i = 0; i < names.length; i++) {
					String value = ruleParamsValues.get(names[i]);
					WFRRuleType type = rule.getMetaData().get(i);
					Variant variant = new Variant(type, value);
					args[i] = variant;
				}
			}
			Variant result = Variant.VARIANT_NULL;
			try {
				// On any failure the transaction is rolled back and the same exception is
				// rethrown, so nothing from a failed rule is committed.
				data.connection().startTransaction();
				result = rule.execute(args);
				data.connection().commitTransaction();
			} catch (Exception error) {
				data.connection().rollbackTransaction();
				throw error;
			}
			String output = values.get(Strings.text(""));
			if (output == null || output.trim().length() <= 0) {
				System.out.print(result.toString());
			} else {
				File outputFile = new File(output);
				File outputDir = outputFile.getParentFile();
				// Parent folders are created only when the file does not exist yet; an existing
				// file is overwritten.
				if (!outputFile.exists() && outputDir != null)
					outputDir.mkdirs();
				FileOutputStream os = null;
				try {
					os = new FileOutputStream(outputFile);
					os.write(result.toString().getBytes(Settings.CHARSET));
				} finally {
					if (os != null)
						os.close();
				}
			}
		} finally {
			// The session is closed even when logon succeeded but loading or executing the rule
			// failed.
			if (data != null)
				data.close();
		}
	}

	public boolean debug() {
		return debug;
	}

}
