/*
 * Keeps per-user default values for form fields as XStream XML lists, one file per group, under
 * the configuration directory. The file path is built from a settings code, the user given to the
 * constructor and a group key. The two setters change the caller's two-level map (group, then
 * field name) and rewrite the whole group file, logging I/O failures rather than throwing them.
 * The loader reads a file back into a flat map keyed by field name.
 */
package wfr.com;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.a;

import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.WFRConfig;

public class WFRDefaultValue implements Serializable {

	private static final long serialVersionUID = 6538508515137509111L;

	private String user;

	/**
	 * One instance is shared for writing and reading, so the aliases registered below set the
	 * element names in saved files and must match when they are read back.
	 */
	private static final XStream stream = new XStream();

	static {
		stream.alias(a.a(""), ArrayList.class);
		stream.alias(a.a(""), WFRFieldDefaultValue.class);
	}
	private static Logger logger = Logger.getLogger(WFRDefaultValue.class);

	/**
	 * Rebuilds the group file from scratch. getFile creates any missing folders, and the file is
	 * then deleted and recreated empty. Every map value is copied into a list in the map's
	 * iteration order, so a HashMap gives no fixed entry order. The writer is closed in finally
	 * even when serialization fails.
	 */
	private void updateXML(Map<String, WFRFieldDefaultValue> defaultValues, String code, String field) throws IOException {

		FileWriter writer = null;
		try {
			File file = getFile(WFRConfig.configDir() + a.a("") + code + a.a("") + user,
					a.a("") + field + a.a(""));
			file.delete();
			file.createNewFile();
			writer = new FileWriter(file);
			ArrayList<WFRFieldDefaultValue> list = new ArrayList<WFRFieldDefaultValue>();
			for (Iterator iterator = defaultValues.values().iterator(); iterator.hasNext();) {
				list.add((WFRFieldDefaultValue) iterator.next());
			}
			list.trimToSize();
			stream.toXML(list, writer);

		} finally {
			if (writer != null)
				writer.close();
		}
	}

	/**
	 * The system argument selects the inner map and also names the file that updateXML rewrites.
	 */
	public void removeFieldDefaultValue(Map<String, Map<String, WFRFieldDefaultValue>> fields, String code,
			String system, String field) {

		try {
			Map<String, WFRFieldDefaultValue> defaults = fields.get(system);
			defaults.remove(field);
			fields.put(system, defaults);
			updateXML(defaults, code, system);
		} catch (IOException e) {
			logger.error("", code, e.getMessage(), e);
		}
	}

	public void setFieldDefaultValue(Map<String, Map<String, WFRFieldDefaultValue>> fields, String code, String system,
			String field, Object value) {
		try {

			Map<String, WFRFieldDefaultValue> defaults = null;

			// A missing group starts a new inner map, which is stored in the outer map so that
			// later calls reuse it.
			if (fields != null && fields.containsKey(system))
				defaults = fields.get(system);
			else
				defaults = new HashMap<String, WFRFieldDefaultValue>();

			WFRFieldDefaultValue defaultValue = new WFRFieldDefaultValue();
			defaultValue.setFieldName(field);
			defaultValue.setFieldValue(value);
			defaults.put(field, defaultValue);

			fields.put(system, defaults);

			updateXML(defaults, code, system);
		} catch (IOException e) {
			logger.error("", code, e.getMessage(), e);
		}
	}

	private File getFile(String path, String file) throws IOException {

		File folder = new File(path);

		if (!folder.exists()) {
			folder.mkdirs();
		}

		File fullPath = new File(folder, file);

		if (!fullPath.exists()) {
			fullPath.createNewFile();
		}

		return fullPath;
	}

	public WFRDefaultValue(String user) {
		super();
		this.user = user;
	}

	public void carregarFieldDefaultValueMap(Map<String, WFRFieldDefaultValue> fields, String field,
			WFRSystem rootSystem) throws IOException {

		FileReader arquivo = null;
		try {
			File fieldFile = new File(WFRConfig.configDir() + a.a("") + rootSystem.getFolderSettingsCode()
					+ a.a("") + user + a.a("") + field + a.a(""));

			if (fieldFile.exists()) {
				arquivo = new FileReader(fieldFile);
				List<WFRFieldDefaultValue> readedFields = (List<WFRFieldDefaultValue>) stream.fromXML(arquivo);

				for (WFRFieldDefaultValue f : readedFields) {

					Object value = f.getFieldValue();

					// A value whose text ends with one marker is rebuilt as a Date from the
					// millisecond count before the marker. A value ending with the other marker is
					// rebuilt as a Double. Any other value is kept as read.
					if (value != null && value.toString().endsWith(a.a(""))) {

						value = new Date(Long.parseLong(Functions.getIniString(value.toString(), a.a(""))));
						f.setFieldValue(value);
					} else if (value != null && value.toString().endsWith(a.a(""))) {
						value = Double.valueOf(Functions.getIniString(value.toString(), a.a("")));
						f.setFieldValue(value);
					}

					fields.put(f.getFieldName(), f);

				}
			}
		} finally {
			if (arquivo != null)
				arquivo.close();
		}
	}
}
