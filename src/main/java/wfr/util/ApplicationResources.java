/*
 * Builds and serves an in-memory translation table keyed by source language, then target language,
 * then original text. The constructor settles the base language and checks whether three database
 * tables exist; create() then fills the table from XML files and, for reloadable systems with
 * those tables, from the database. translate() reads the table afterwards. Sources load in a fixed
 * order, and a later entry overwrites an earlier one with the same key. generateTranslationsFile()
 * goes the other way: it writes the database translations for the base language out as an XML
 * document, saved in two places.
 */
package wfr.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.sys.HTMLInterface.ComponentProperty;

public class ApplicationResources implements Serializable {
	private static final long serialVersionUID = -7363217491942147645L;
	private WFRSystem system;
	/**
	 * Traduções indexadas por idioma de origem, idioma de destino e texto
	 * original.
	 */
	private Map<String, Map<String, Map<String, String>>> translationsLanguage;
	private DBConnection connection;
	private String BASE_LANGUAGE;
	private static Logger logger = Logger
			.getLogger(ApplicationResources.class);
	/**
	 * True only when all three tables checked in the constructor exist; together with
	 * isReloadable() it decides whether the database is read or written.
	 */
	private boolean isDBTranslationActivated;
	private String translationsFilePath;
	/**
	 * Filled only in the reloadable database branch of create(); otherwise it stays empty. The
	 * getter returns this live list.
	 */
	private List<String> translatedLangList;

	private static final String TRANSLATIONS_QUERY = "";
	private static final String LANGUAGES_QUERY = "";

	public String getTranslationsFilePath() {
		return translationsFilePath;
	}

	public List<String> getTranslatedLangList() {
		return translatedLangList;
	}

	/**
	 * Reads one interface element: its attribute is the original text, and each child gives a
	 * target language (attribute) and the translated text (element value). The outer entry for
	 * language must already exist, which every caller ensures. A repeated original text for the
	 * same target overwrites the earlier value.
	 */
	private void createFromXML(String language, Element element)
			throws Exception {
		if (element != null) {
			String originalValue = element.getAttributeValue(a.a(""));
			List<Element> list;
			if ((list = element.getChildren(a.a(""))) != null && list.size() > 0) {
				for (Element elementInterfaces : list) {

					String translation = elementInterfaces.getAttributeValue(a.a(""));
					String value = elementInterfaces.getValue();
					// The inner map for a target language is created the first time that target
					// appears.
					if (!translationsLanguage.get(language).containsKey(
							translation)) {
						translationsLanguage.get(language).put(translation,
								new HashMap<String, String>());
					}
					translationsLanguage.get(language).get(translation).put(
							originalValue, value);
				}
			}

		}
	}

	/**
	 * Repeats one fixed unit twice per level, so indent(3) concatenates it six times; a zero or
	 * negative count gives an empty string.
	 */
	private String indent(int count) {
		int count2 = count * 2;
		String indentation = "";
		while (count2-- > 0) {
			indentation += a.a("");
		}
		return indentation;
	}

	public ApplicationResources(WFRSystem system, DBConnection conn)
			throws Exception {
		this.translatedLangList = new ArrayList<String>();
		this.isDBTranslationActivated = true;
		this.system = system;
		connection = conn;
		// Must run before create(), because the database queries store their rows under
		// BASE_LANGUAGE.
		defineBaseLanguage();
		// The && short-circuits, so the remaining table checks are skipped as soon as one table is
		// missing.
		this.isDBTranslationActivated = Functions.tableExists(a.a(""),
				conn)
				&& Functions.tableExists(a.a(""), conn)
				&& Functions.tableExists(a.a(""), conn);
		create();
	}

	public Map<String, Map<String, Map<String, String>>> getTranslationsLanguage() {
		return translationsLanguage;
	}

	private void create() throws Exception {
		// Only the outermost map is synchronized; the per-language and per-target maps are plain
		// HashMaps.
		this.translationsLanguage = Collections
				.synchronizedMap(new HashMap<String, Map<String, Map<String, String>>>());
		String defaultFilePath = Functions.classFolder() + a.a("");
		// Kept for the getter and read later by the non-reloadable branch.
		this.translationsFilePath = defaultFilePath + a.a("")
				+ system.getCode().toLowerCase() + a.a("");
		// translations file in the class folder
		Document document;
		// A null parse result skips this source without error.
		if ((document = Functions.parseXML(Functions
				.classFolder()
				+ a.a(""), null, false)) != null) {
			Element element = document.getRootElement();
			for (Element elementGroups : (List<Element>) element.getChildren(a.a(""))) {
				if (elementGroups != null) {
					String language = elementGroups.getAttributeValue(a.a(""));
					// An existing language map is reused so that entries from several files merge
					// instead of replacing each other.
					if (!translationsLanguage.containsKey(language)) {
						translationsLanguage.put(language,
								new HashMap<String, Map<String, String>>());
					}

					List<Element> list;
					if ((list = elementGroups.getChildren(a.a(""))) != null
							&& list.size() > 0) {
						for (Element elementInterfaces : list) {
							createFromXML(language, elementInterfaces);
						}
					}
				}
			}
		}
		// optional file in the translations folder; a missing file is ignored
		try {
			Document document2;
			if ((document2 = Functions.parseXML(defaultFilePath
					+ a.a(""), null, false)) != null) {
				Element element = document2.getRootElement();
				for (Element elementGroups : (List<Element>) element
						.getChildren(a.a(""))) {
					if (elementGroups != null) {
						String language = elementGroups
								.getAttributeValue(a.a(""));
						if (!translationsLanguage.containsKey(language)) {
							translationsLanguage.put(language,
									new HashMap<String, Map<String, String>>());
						}

						List<Element> list;
						if ((list = elementGroups.getChildren(a.a(""))) != null
								&& list.size() > 0) {
							for (Element elementInterfaces : list) {
								createFromXML(language, elementInterfaces);
							}
						}
					}
				}
			}
		} catch (FileNotFoundException se) {

		}
		// Reloadable systems take their third source from the database, and only if the tables
		// exist; other systems read the system-specific file at translationsFilePath.
		if (system.isReloadable()) {
			if (isDBTranslationActivated) {
				ResultSet result = null;
				try {
					StringBuilder query = new StringBuilder();
					query.append(a.a(""));
					query.append(a.a(""));
					query.append(a.a(""));
					result = connection.getResultSetParameterized(query.toString(),
							BASE_LANGUAGE);

					// One string column per row is appended; duplicates are kept, and the list is
					// never cleared.
					while (result.next()) {
						translatedLangList.add(result.getString(a.a("")));
					}
				} finally {
					DBConnection.close(result);
				}

				ResultSet result2 = null;
				try {
					// Database translations are always stored with BASE_LANGUAGE as their source
					// language.
					if (!translationsLanguage.containsKey(BASE_LANGUAGE)) {
						translationsLanguage.put(BASE_LANGUAGE,
								new HashMap<String, Map<String, String>>());
					}
					result2 = connection
							.getResultSetParameterized(LANGUAGES_QUERY,
									BASE_LANGUAGE);
					while (result2.next()) {
						Long codLanguage = result2.getLong(a.a(""));
						String language = result2.getString(a.a(""));
						String translation = result2.getString(a.a(""));
						ApplicationResourcesLanguage resLang = new ApplicationResourcesLanguage(
								codLanguage, language, translation);
						// createFromDB() fetches this inner map and writes into it, so it has to
						// exist first or that call would throw a NullPointerException.
						if (!translationsLanguage.get(BASE_LANGUAGE)
								.containsKey(translation)) {
							translationsLanguage
									.get(BASE_LANGUAGE)
									.put(
											translation,
											new HashMap<String, String>());
						}
						// Costs one further query per language row.
						createFromDB(resLang);
					}
				} finally {
					DBConnection.close(result2);
				}
			}

		} else {
			try {
				Document document2;
				if ((document2 = Functions.parseXML(translationsFilePath,
						null, false)) != null) {
					Element element = document2.getRootElement();
					for (Element elementGroups : (List<Element>) element
							.getChildren(a.a(""))) {
						if (elementGroups != null) {
							String language = elementGroups
									.getAttributeValue(a.a(""));
							if (!translationsLanguage.containsKey(language)) {
								translationsLanguage
										.put(
												language,
												new HashMap<String, Map<String, String>>());
							}

							List<Element> list;
							if ((list = elementGroups.getChildren(a.a(""))) != null
									&& list.size() > 0) {
								for (Element elementInterfaces : list) {
									createFromXML(language, elementInterfaces);
								}
							}
						}
					}
				}
			} catch (FileNotFoundException e2) {
				// A missing file is only logged, so construction goes on with what the earlier
				// files provided.
				logger.info("", system
						.getCode(), a.a(""), e2);
			}
		}

	}

	/**
	 * Runs TRANSLATIONS_QUERY with the language code and puts each original/translated pair into
	 * the base-language map for that target. This overwrites any value that the XML files gave for
	 * the same text.
	 */
	private void createFromDB(
			ApplicationResourcesLanguage applicationResourcesLanguage)
			throws Exception {
		ResultSet result = null;
		Map<String, String> translations = this.translationsLanguage.get(
				BASE_LANGUAGE).get(applicationResourcesLanguage.lang);
		try {
			result = connection.getResultSetParameterized(TRANSLATIONS_QUERY,
					applicationResourcesLanguage.code);
			while (result.next()) {
				String valueOriginal = result.getString(a.a(""));
				String valueTranslated = result.getString(a.a(""));
				translations.put(valueOriginal, valueTranslated);
			}
		} finally {
			DBConnection.close(result);
		}

	}

	/**
	 * Does nothing unless the system is reloadable and the database tables exist. A non-null
	 * connectionNew replaces the stored connection for good, so later queries on this instance use
	 * it too.
	 */
	public void generateTranslationsFile(String filePath,
			DBConnection connectionNew) throws Exception {
		if (system.isReloadable() && isDBTranslationActivated) {
			if (connectionNew != null) {
				this.connection = connectionNew;
			}

			List<ApplicationResourcesLanguage> languages = new ArrayList<ApplicationResourcesLanguage>();
			ResultSet result = null;
			try {
				StringBuilder query = new StringBuilder();
				query.append(a.a(""));
				query.append(a.a(""));
				query.append(a.a(""));
				result = connection.getResultSetParameterized(query.toString(),
						BASE_LANGUAGE);
				while (result.next()) {
					long codLanguage = result.getLong(a.a(""));
					String translation = result.getString(a.a(""));
					// Built with the two-argument constructor, so name stays null; only code and
					// lang are used below.
					ApplicationResourcesLanguage resLang = new ApplicationResourcesLanguage(
							codLanguage, translation);
					languages.add(resLang);
				}
			} finally {
				DBConnection.close(result);
			}

			// The whole document is built in memory before anything is written.
			StringBuffer file = new StringBuffer();
			file.append(a.a("")).append(Settings.CHARSET)
					.append(a.a(""));
			file.append(a.a(""));
			file.append(indent(1)).append(a.a("")).append(BASE_LANGUAGE).append(a.a(""));
			ResultSet resInterfaces = null;
			try {
				resInterfaces = connection
						.getResultSetParameterized(a.a(""));
				while (resInterfaces.next()) {
					long id_interface = resInterfaces.getLong(a.a(""));
					String interface_name = resInterfaces.getString(a.a(""));
					interface_name = Functions.stringToXMLString(interface_name);
					file.append(indent(2)).append(a.a("")).append(interface_name).append(a.a(""));
					for (ApplicationResourcesLanguage lang : languages) {
						ResultSet messages = null;
						try {
							StringBuilder query = new StringBuilder();
							query.append(a.a(""));
							query.append(a.a(""));
							messages = connection.getResultSetParameterized(query
									.toString(), id_interface, lang.code);
							while (messages.next()) {
								String message = messages.getString(a.a(""));
								message = Functions
										.stringToXMLString(message);
								file.append(indent(3))
										.append(a.a("")).append(lang.lang)
										.append(a.a("")).append(message).append(a.a(""));
							}
						} finally {
							DBConnection.close(messages);
						}
					}

					file.append(indent(2)).append(a.a(""));
				}
			} finally {
				DBConnection.close(resInterfaces);
			}

			file.append(indent(1)).append(a.a(""));
			file.append(a.a(""));

			String fs = File.separator;
			String path = a.a("") + fs + a.a("") + fs + a.a("")
					+ fs + a.a("")
					+ system.getCode().toLowerCase() + fs;
			String filename = a.a("");

			String fileSource = Functions.rulesSourceFolder() + fs + path;
			String fileRun = Functions.classFolder() + fs + path;
			// A null, empty or whitespace-only filePath keeps the class folder as the run
			// location.
			if (filePath != null && filePath.trim().length() > 0) {
				fileRun = filePath + fs + path;
			}

			// The source copy is written first; if that throws, the run copy is not written.
			Functions.saveBytesToFile(file, fileSource + filename);
			Functions.saveBytesToFile(file, fileRun + filename);
		}
	}

	/**
	 * Writes to the default class-folder location using the current connection.
	 */
	public void generateTranslationsFile() throws Exception {
		generateTranslationsFile(null, null);
	}

	private void defineBaseLanguage() {
		BASE_LANGUAGE = system.getProperty(ComponentProperty.IDIOMA_BASE);
		// A blank property falls back to the default locale.
		if (BASE_LANGUAGE.trim().length() == 0) {
			BASE_LANGUAGE = Resources.DEFAULT_LOCALE.toString();
		}
	}

	/**
	 * Returns defaultValue unchanged when source and target are equal, when any level of the
	 * lookup is missing, or when the stored translation is null or empty. The assignment inside
	 * the condition is what yields the translation: for a non-empty stored value the last test is
	 * false, so the body is skipped and that value is returned. For example, with source to target
	 * mapping "Salvar" to "Save", translate("Salvar", null, target) returns "Save". If the stored
	 * value is "", it returns "Salvar".
	 */
	public String translate(String defaultValue, String sourceLanguage,
			String targetLanguage) {
		// A null or empty source language means the base language.
		if (sourceLanguage == null || sourceLanguage.length() == 0) {
			sourceLanguage = getBaseLanguage();
		}
		// A null targetLanguage never matches here, and it then finds no entry in the lookup.
		if (sourceLanguage.equals(targetLanguage)) {
			return defaultValue;
		}
		String translatedValue = defaultValue;
		if (translationsLanguage.containsKey(sourceLanguage)
				&& translationsLanguage.get(sourceLanguage).containsKey(
						targetLanguage)
				&& translationsLanguage.get(sourceLanguage).get(targetLanguage)
						.containsKey(defaultValue)
				&& ((translatedValue = translationsLanguage.get(sourceLanguage)
						.get(targetLanguage).get(defaultValue)) == null || translatedValue
						.length() == 0)) {
			translatedValue = defaultValue;
		}
		return translatedValue;
	}

	public String getBaseLanguage() {
		return BASE_LANGUAGE;
	}

	public boolean isDBTranslationActivated() {
		return isDBTranslationActivated;
	}

	/**
	 * Holds one language row: code is passed to the per-language queries, and lang is the
	 * target-language key under which translations are stored or written.
	 */
	private class ApplicationResourcesLanguage {
		String name;
		Long code;
		String lang;

		ApplicationResourcesLanguage(Long code, String name, String lang) {
			this.code = code;
			this.name = name;
			this.lang = lang;
		}

		ApplicationResourcesLanguage(Long code, String lang) {
			this(code, null, lang);
		}
	}

}
