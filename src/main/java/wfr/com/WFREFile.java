/*
 * Loads a file whose bytes pass through Functions.fileDescrypt into an XML DOM and exposes one
 * nested element's attributes as a code, a database type, an instance name and a parameter map.
 * Every load path ends in process(Document). It fills that state, may switch to a patch file in
 * the deploy directory, and loads connection files from a subfolder named after this file.
 * saveInMemory writes edits back into the same element and re-encodes the document for save,
 * saveOtherCopy and updateAsSubconnection.
 */
package wfr.com;

import com.oreilly.servlet.Base64Decoder;
import com.oreilly.servlet.Base64Encoder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import unnamed.a;

import wfr.rules.RulesFunctions;
import wfr.sys.WFRLoader;
import wfr.util.Functions;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class WFREFile implements Cloneable, Serializable {

	private static final long serialVersionUID = -5422926062074541104L;

	private String name;
	private String folder;
	private String file;
	private String code;
	private Map<String, String> params;
	private List<String> connectionsName;
	private Map<String, WFREFile> connections;
	private Document doc;
	private Element pe;
	private String wfre64, instance = "";
	private String md5, dbtype;
	private boolean deploymentChecked;

	/**
	 * The flag is set first, so when processing the patch file calls back here, the nested call
	 * returns at once instead of recursing. If the named parameter is non-empty and the file
	 * exists, folder and file point to it and all loaded state is replaced; name is left
	 * unchanged.
	 */
	private void checkDeployment() throws Exception {
		if (!deploymentChecked) {
			deploymentChecked = true;
			if (getParameter(a.a("")).length() > 0) {
				final File patchFile = new File(WFRConfig.deployDir() + a.a("")
						+ getParameter(a.a("")));
				if (patchFile.exists()) {
					this.file = patchFile.getName();
					this.folder = patchFile.getParent() + File.separatorChar;
					this.process(patchFile.getAbsolutePath());
				}
			}
		}
	}

	public void setDBType(String type) {
		this.dbtype = type;
	}

	/**
	 * Builds the object from Base64 text, not a path, so name, file and folder stay empty when
	 * connections are looked up.
	 */
	public WFREFile(StringBuilder file) throws Exception {
		md5 = "";
		this.connections = new HashMap<String, WFREFile>();
		this.connectionsName = new ArrayList<String>();
		deploymentChecked = false;

		this.name = "";
		this.file = "";
		this.folder = "";
		process(file, true);
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.name = file.replaceAll(a.a(""), "");
		this.file = file;
	}

	public Object[] getKeys() {
		return params.keySet().toArray();
	}

	/**
	 * md5 hashes the raw file bytes before the transform, and wfre64 holds the transformed bytes.
	 * Parsing runs with external general and parameter entities turned off.
	 */
	private void process(String filepath) throws Exception {

		byte[] temp, temp2 = null;

		temp = Functions.getBytesFromFile(filepath);

		md5 = Functions.MD5AsString(temp);
		temp2 = Functions.fileDescrypt(temp);

		wfre64 = Base64Encoder.encode(temp2);

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// external entities are not resolved
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		ByteArrayInputStream is = new ByteArrayInputStream(temp2);
		Document doc = db.parse(is);
		process(doc);
	}

	/**
	 * params is copied into a case-insensitive TreeMap, and both connection collections get new
	 * containers. The connected WFREFile objects, doc and pe stay shared with the original, so
	 * attribute writes through either copy affect both.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		WFREFile clone = (WFREFile) super.clone();

		clone.params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		Iterator iterator = params.keySet().iterator();
		while (iterator.hasNext()) {
			String s = (String) iterator.next();
			clone.params.put(s, params.get(s));
		}

		clone.connections = new HashMap<String, WFREFile>();

		iterator = this.connections.keySet().iterator();
		while (iterator.hasNext()) {
			String s = (String) iterator.next();
			clone.connections.put(s, this.connections.get(s));
		}

		clone.connectionsName = new ArrayList<String>();

		iterator = this.connectionsName.iterator();

		while (iterator.hasNext()) {
			String c = (String) iterator.next();
			clone.connectionsName.add(c);
		}

		return clone;
	}

	/**
	 * The getter name is a fixed prefix plus propertyName with its first letter raised, and it is
	 * looked up on every comparison. Null files and null values sort first. Strings compare
	 * ignoring case, other Comparables use compareTo, and anything else counts as equal.
	 * Reflection failures become a RuntimeException.
	 */
	public static Comparator<WFREFile> getComparator(final String propertyName) {
		return new Comparator<WFREFile>() {

			public int compare(final WFREFile first, final WFREFile second) {

				if (first == null && second == null)
					return 0;

				if (first == null)
					return -1;

				if (second == null)
					return 1;

				Object aproperty = null;
				Object bproperty = null;
				Method method = null;

				try {
					method = WFREFile.class.getMethod(a.a("")
							+ Functions.firstToUpper(propertyName).trim(), (Class[]) null);

					aproperty = method.invoke(first, (Object[]) null);

					bproperty = method.invoke(second, (Object[]) null);

				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				if (aproperty == null && bproperty == null)
					return 0;

				if (aproperty == null)
					return -1;

				if (bproperty == null)
					return 1;

				if (String.class.isAssignableFrom(method.getReturnType())) {
					return aproperty.toString().compareToIgnoreCase(bproperty.toString());
				}
				else if (Comparable.class.isInstance(aproperty)) {
					return Comparable.class.cast(aproperty).compareTo(bproperty);
				}
				else {
					return 0;
				}
			}
		};

	}

	/**
	 * Flattens params in key iteration order, with each entry followed by a separator. The code
	 * attribute gets only its first three characters, dropping the instance suffix added on load.
	 * Clearing deploymentChecked lets the next load look for a patch file again.
	 */
	private byte[] saveInMemory() throws Exception {
		deploymentChecked = false;

		String temp = "";
		Object[] keys = params.keySet().toArray();

		for (int i = 0; i < keys.length; i++)
			temp += keys[i] + "" + params.get(keys[i]) + a.a("");

		pe.setAttribute(a.a(""), temp);
		pe.setAttribute(a.a(""), getRealCode());
		pe.setAttribute(a.a(""), this.dbtype);
		pe.setAttribute(a.a(""), instance);

		String xml = documentToString();

		return (Functions.fileDescrypt(xml.getBytes(Settings.CHARSET)));
	}

	public String saveAs(String folder, String file) throws Exception {

		setFolder(folder);
		setFile(file);

		return save();
	}

	public WFREFile(String folder, String file) throws Exception {
		md5 = "";
		this.connections = new HashMap<String, WFREFile>();
		this.connectionsName = new ArrayList<String>();
		deploymentChecked = false;

		this.name = file.replaceAll(a.a(""), "");
		this.file = file;
		this.folder = folder;

		process(this.folder + this.file);

	}

	/**
	 * Goes through saveInMemory, so it also rewrites pe's attributes and clears deploymentChecked;
	 * the hash covers the bytes save would write.
	 */
	public String caculateMemoryMD5() throws Exception {

		return Functions.MD5AsString(saveInMemory());
	}

	/**
	 * Returns an empty string for a missing name, which checkDeployment relies on when it tests
	 * the length.
	 */
	public String getParameter(String name) {
		String value = "";
		if (params.containsKey(name))
			value = params.get(name);

		return value;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Map<String, WFREFile> getConnections() {
		return this.connections;
	}

	public String getDBType() {
		return this.dbtype;
	}

	/**
	 * Writes the encoded bytes elsewhere without changing folder, file, md5 or the loaded state.
	 */
	public String saveOtherCopy(File file) throws Exception {

		Functions.saveBytesToFile(saveInMemory(), file.getAbsolutePath());
		return file.getAbsolutePath();
	}

	public WFREFile(File file) throws Exception {
		md5 = "";
		this.connections = new HashMap<String, WFREFile>();
		this.connectionsName = new ArrayList<String>();
		deploymentChecked = false;

		this.name = file.getName().replaceAll(a.a(""), "");
		this.file = file.getName();
		this.folder = file.getParent() + File.separatorChar;

		process(this.folder + this.file);

	}

	/**
	 * item(0) is null when an expected element is missing, which ends in a NullPointerException.
	 * params must be filled before checkDeployment reads them. processConnections runs last so
	 * that it uses any folder the patch switched to.
	 */
	private void process(Document doc) throws Exception {

		this.doc = doc;

		Element root = doc.getDocumentElement();
		Element e2 = (Element) root.getElementsByTagName(a.a("")).item(0);
		e2 = (Element) e2.getElementsByTagName(a.a("")).item(0);

		pe = e2;

		if (e2.getAttribute(a.a("")) != null
				&& e2.getAttribute(a.a("")).trim().length() > 0) {
			this.instance = e2.getAttribute(a.a("")).trim();
		}

		// substring throws if the attribute has fewer than three characters. For example, ABCDE
		// gives ABC; with an instance set, a separator and the reduced instance name follow.
		code = e2.getAttribute(a.a("")).substring(0, 3);
		if (this.instance.length() > 0) {
			this.code += a.a("") + RulesFunctions.reduceVariable(this.instance, true);
		}

		dbtype = e2.getAttribute(a.a(""));

		String t = e2.getAttribute(a.a(""));

		// For database types other than the one tested, a stored separator becomes a newline
		// before the text is split on newlines.
		if (!dbtype.equals(a.a("")))
			t = t.replaceAll(a.a(""), "\n");

		params = Functions.stringToMap(t, "\n", "");

		checkDeployment();

		processConnections();
	}

	private String documentToString() throws Exception {
		OutputFormat of = new OutputFormat(doc);
		StringWriter write = new StringWriter();
		XMLSerializer ser = new XMLSerializer(write, of);
		ser.serialize(doc);
		return write.toString();
	}

	public void setInstance(String name) {
		if (null != name) {
			this.instance = name;
		}
	}

	/**
	 * Each matching file becomes a full WFREFile, so loading it also loads its own connections.
	 * Sorting after every insert keeps connectionsName in natural string order.
	 */
	public synchronized void processConnections() throws Exception {

		this.connections.clear();
		this.connectionsName.clear();

		File temp = new File(this.folder + getName() + File.separatorChar + a.a("")
				+ File.separatorChar);

		File files[] = temp.listFiles();

		if (files != null)
			for (File file : files) {
				if (file != null && file.isFile() && Functions.extensionIS(file, a.a(""))) {
					WFREFile connection = new WFREFile(file);
					this.connections.put(connection.getName(), connection);
					this.connectionsName.add(connection.getName());
					Collections.sort(this.connectionsName);
				}
			}

	}

	/**
	 * Reloads from the file just written, so doc, params, md5 and wfre64 reflect the saved bytes
	 * and a patch check runs again.
	 */
	public String save() throws Exception {
		Functions.saveBytesToFile(saveInMemory(), this.folder + this.file);

		process(this.folder + this.file);
		return this.folder + this.file;
	}

	public String getCode() {
		return this.code;
	}

	public Map<String, String> getParameters() {
		return this.params;
	}

	public void setParameter(String name, String value) {

		this.params.put(name, value);
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public List<String> getConnectionsName() {
		return this.connectionsName;
	}

	/**
	 * Skips entries whose name starts with the prefix below and entries whose canonical target is
	 * not under destdir. Directory entries are only created; file entries get their parent folders
	 * made and are copied in 2048-byte chunks.
	 */
	@SuppressWarnings("unchecked")
	private void extractJar(File jarfile, File destdir) throws Exception {

		java.util.jar.JarFile jar = new java.util.jar.JarFile(jarfile);
		java.util.Enumeration entries = jar.entries();
		String destPrefix = destdir.getCanonicalPath() + File.separator;
		while (entries.hasMoreElements()) {
			java.util.jar.JarEntry entry = (java.util.jar.JarEntry) entries.nextElement();

			if (entry.getName().startsWith(a.a(""))) {
				continue;
			}

			String filename = entry.getName();
			java.io.File f = new java.io.File(destdir.getAbsoluteFile() + ""
					+ File.separatorChar + filename);
			if (!f.getCanonicalPath().startsWith(destPrefix)) {
				continue;
			}
			if (entry.isDirectory()) {
				f.mkdirs();
				continue;
			}

			f.getParentFile().mkdirs();

			java.io.InputStream is = null;
			java.io.OutputStream os = null;
			try {
				is = new java.io.BufferedInputStream(jar.getInputStream(entry));
				os = new java.io.BufferedOutputStream(new java.io.FileOutputStream(f));

				byte[] buffer = new byte[2048];

				for (int nBytesRead; (nBytesRead = is.read(buffer)) > 0;) {
					os.write(buffer, 0, nBytesRead);
				}

				os.flush();
			} finally {
				if (is != null)
					is.close();
				if (os != null)
					os.close();
			}
		}
	}

	public String saveAs(File file) throws Exception {

		setFile(file);

		return save();
	}

	public void removeParameter(String param) {
		if (param != null)
			this.params.remove(param);
	}

	public String getInstance() {
		return this.instance;
	}

	public String getName() {
		return this.name;
	}

	public String getJsName() {
		return Functions.stringToJs(this.name);
	}

	/**
	 * code must have at least three characters.
	 */
	public String getRealCode() {
		return this.code.substring(0, 3);
	}

	public String getFolder() {
		return this.folder;
	}

	/**
	 * Encodes like saveInMemory, stores the hash and Base64 form, reloads this object from that
	 * Base64 text, and then passes itself to the system's updateSubconection.
	 */
	public void updateAsSubconnection(Integer subid, WFRSystem system, Boolean newVersion)
			throws Exception {
		deploymentChecked = false;
		String temp = "";
		Object[] keys = params.keySet().toArray();

		for (int i = 0; i < keys.length; i++)
			temp += keys[i] + "" + params.get(keys[i]) + a.a("");

		pe.setAttribute(a.a(""), temp);
		pe.setAttribute(a.a(""), getRealCode());
		pe.setAttribute(a.a(""), this.dbtype);
		pe.setAttribute(a.a(""), instance);

		String xml = documentToString();

		byte[] temp2 = (Functions.fileDescrypt(xml.getBytes(Settings.CHARSET)));
		md5 = Functions.MD5AsString(temp2);
		wfre64 = Base64Encoder.encode(temp2);
		process(new StringBuilder(wfre64), true);

		system.updateSubconection(subid, system.getCode(), this, newVersion);
	}

	/**
	 * The file must have a parent folder, because getParentFile returns null otherwise.
	 */
	public void setFile(File file) {
		this.name = file.getName().replaceAll(a.a(""), "");
		this.file = file.getName();
		this.folder = file.getParentFile().getPath() + File.separatorChar;
	}

	public String getMD5() {
		return this.md5;
	}

	/**
	 * Same as the other overload, but the system is looked up through WFRLoader by fullID.
	 */
	public void updateAsSubconnection(Integer subid, String fullID, Boolean newVersion)
			throws Exception {
		deploymentChecked = false;
		String temp = "";
		Object[] keys = params.keySet().toArray();

		for (int i = 0; i < keys.length; i++)
			temp += keys[i] + "" + params.get(keys[i]) + a.a("");

		pe.setAttribute(a.a(""), temp);
		pe.setAttribute(a.a(""), getRealCode());
		pe.setAttribute(a.a(""), this.dbtype);
		pe.setAttribute(a.a(""), instance);

		String xml = documentToString();

		byte[] temp2 = (Functions.fileDescrypt(xml.getBytes(Settings.CHARSET)));
		this.md5 = Functions.MD5AsString(temp2);
		wfre64 = Base64Encoder.encode(temp2);
		process(new StringBuilder(wfre64), true);

		WFRLoader.getSystem(fullID).updateSubconection(subid, fullID, this, newVersion);
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * md5 is taken before fileDescrypt in both branches: from the decoded bytes, or from the
	 * text's bytes in the platform default charset.
	 */
	private void process(StringBuilder file, boolean isb64) throws Exception {
		byte[] temp = null;
		byte[] temp2 = null;

		if (isb64) {

			temp = Base64Decoder.decodeToBytes(file.toString());

			this.md5 = Functions.MD5AsString(temp);

			temp2 = Functions.fileDescrypt(temp);
		}
		else {

			temp = file.toString().getBytes();

			this.md5 = Functions.MD5AsString(temp);

			temp2 = Functions.fileDescrypt(temp);

		}

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// external entities are not resolved
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		ByteArrayInputStream is = new ByteArrayInputStream(temp2);
		Document doc = db.parse(is);
		process(doc);
	}

	public boolean hasParameter(String code) {
		return this.params.containsKey(code);
	}

	public String getBase64WFRE() {
		return wfre64;
	}

	public File getLocalFile() {
		return new File(folder + file);
	}

	public void remove() throws Exception {
		new File(getFolder(), getFile()).delete();
	}

	/**
	 * Does nothing for an empty name. Otherwise, it unpacks an archive named after this file into
	 * WFRConfig.dir(), then copies a same-named folder and a fixed folder there when each one
	 * exists.
	 */
	public void extractSystem() throws Exception {
		if (name != null && name.length() > 0) {
			File file = new File(WFRConfig.systemsDir() + File.separatorChar + this.name
					+ a.a(""));

			if (file.exists())
				extractJar(file, new File(WFRConfig.dir()));

			file = new File(WFRConfig.systemsDir() + File.separatorChar + this.name);

			if (file.exists())
				Functions.copyIfNotExistsFolderTo(file, new File(WFRConfig.dir()), false);

			file = new File(WFRConfig.systemsDir() + File.separatorChar + a.a(""));

			if (file.exists())
				Functions.copyIfNotExistsFolderTo(file, new File(WFRConfig.dir()), false);

		}
	}

}
