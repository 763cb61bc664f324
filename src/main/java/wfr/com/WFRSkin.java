/*
 * Keeps the configured skins and builds per-user settings objects that hold two XML documents:
 * saved advanced-query field values and grid column layouts. The WFRSkin constructor reads a list
 * of skin directories from configuration, wraps each in a WFRSkinInfo and keeps the first as the
 * default. getUserInfo creates a WFRUserInfo, which creates the user's settings folder and loads
 * both XML files, falling back to fresh documents when a file is absent or fails to parse.
 * Advanced-query edits go to a working copy (aq), while the persisted copy (aq_org) changes only
 * when a query is saved or removed. Grid edits are written to disk at once.
 */
package wfr.com;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.util.Config;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.WFRConfig;

public class WFRSkin {
	/**
	 * Builds a new WFRUserInfo on every call, so the folder creation and XML parsing run just to
	 * return the skin that constructor picked, which with the code shown is the default skin.
	 */
	public WFRSkinInfo getSkin(String llave) {
		WFRUserInfo u = getUserInfo(llave);
		
		return u.getSkin();
	}
	
	/**
	 * First skin in the configured list; stays null when the list is empty, and then every
	 * WFRUserInfo gets a null skin.
	 */
	private WFRSkinInfo sdefault = null;
	/**
	 * Keyed by skin directory; a duplicate directory replaces the earlier map entry, while
	 * sdefault still points to the first one built.
	 */
	private HashMap<String, WFRSkinInfo> skins = new HashMap<String, WFRSkinInfo>();
	
	private static Logger logger = Logger.getLogger(WFRSkin.class);
	
	/**
	 * sys must be set before any WFRUserInfo is built, because the inner constructor reads
	 * sys.getFolderSettingsCode(); access is not used here.
	 */
	public WFRSkin(WFRSystem sys, WFRAccess access) {
		this.sys = sys;
		
		@SuppressWarnings("unchecked")
		List<String> skins_dir = WFRConfig.skins().getList(a.a(""), a.a(""));
		
		// The list order decides which skin becomes the default.
		for (int i = 0; i < skins_dir.size(); i++) {
			WFRSkinInfo skin = new WFRSkinInfo(skins_dir.get(i));
			
			skins.put(skins_dir.get(i), skin);
			
			if (sdefault == null) {
				sdefault = skin;
			}
		}
	}
	
	
	/**
	 * One skin: its directory and a display name read once, at construction, from a configuration
	 * file under WFRConfig.dir() and that directory.
	 */
	public class WFRSkinInfo {
		private String name;
		private String dir;
		public String getName() {
			return name;
		}
		public String getDir() {
			return dir;
		}
		
		public WFRSkinInfo (String dir) {
			this.dir = dir;
			
			Config c = new Config(WFRConfig.dir() + a.a("") + dir + a.a(""));
			
			name = c.get(a.a(""), a.a(""));
		}
		
		/**
		 * Stylesheet path is the skin directory followed by a fixed suffix.
		 */
		public String getCss() {
			return dir + a.a("");
		}
		
	}
	
	private WFRSystem sys;

	/**
	 * An empty key is swapped for a fixed fallback key, so all callers with an empty key share one
	 * settings folder; a null key throws NullPointerException at length().
	 */
	public WFRUserInfo getUserInfo(String llave) {
		if (llave.length() == 0){
			llave = a.a("");
		}
		
		return new WFRUserInfo(llave, skins, sdefault);
	}
	
	public WFRSkinInfo getDefaultSkin() {
		return sdefault;
	}

	/**
	 * Settings for one user. loaded caches, per object key, the element of aq that holds that
	 * object's current field entries; it must be cleared or refreshed whenever aq is replaced by a
	 * clone, or cached elements would belong to the discarded document.
	 */
	public class WFRUserInfo {
		private Document aq;
		private Document grid;
		
		private static final String ADVANCED_QUERY_FILE = "";
		/**
		 * Persisted copy; saveToFile writes this document, never aq.
		 */
		private Document aq_org;
		private HashMap<String, Element> loaded = new HashMap<String, Element>();
		private String folder;
		private String user;
		private WFRSkinInfo skin;

		public WFRSkinInfo getSkin() {
			return skin;
		}
		
		private static final String GRID_FILE = "";
		private static final String SKIN_FILE = "";
		
		public WFRUserInfo(String llave, HashMap<String, WFRSkinInfo> skins, WFRSkinInfo defaultSkin) {
			user = llave;
			// Settings folder is config dir, then the system's folder settings code, then the user
			// key.
			folder = WFRConfig.configDir() + a.a("") + 
				sys.getFolderSettingsCode() + a.a("") + llave;
			
			File directory = new File(folder);
			
			// Only the last path level is created; when the folder already exists the call does
			// nothing and construction goes on.
			directory.mkdir();
			
			File file = new File(folder + a.a("") + ADVANCED_QUERY_FILE);

			SAXBuilder builder;
			if (file.exists()) {
				//Leer el... cargarlo
				try {
					builder = new SAXBuilder();
					// external entities are never resolved
					builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
					builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					aq = builder.build(new File(folder + a.a("") + ADVANCED_QUERY_FILE));
					// Cloned right after parsing so aq and aq_org start equal but separate; edits
					// to aq do not reach aq_org.
					aq_org = (Document)aq.clone();
				} catch (Exception e) {
					logger.error("", "", e);
				}
			}
			// a file that is missing or cannot be read leaves an empty query
			if (aq_org == null) {
				aq = new Document(new Element(a.a("")));
				aq.setProperty(a.a(""), true);
				aq_org = new Document(new Element(a.a("")));
				aq.setProperty(a.a(""), true);
			}

			file = new File(folder + a.a("") + GRID_FILE);
			
			if (file.exists()) {
				//Leer el... cargarlo
				try {
					builder = new SAXBuilder();
					// external entities are never resolved
					builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
					builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					grid = builder.build(new File(folder + a.a("") + GRID_FILE));
				} catch (Exception e) {
					logger.error("", "", e);
				}
			}
			// Same fallback for the grid: a missing or unparsable file yields a document holding
			// only a root element.
			if (grid == null) {
				grid = new Document(new Element(a.a("")));
				grid.setProperty(a.a(""), true);
			}
			
			// SKIN_FILE is only checked for existence and never read, so skin ends up as the
			// default skin in both cases.
			file = new File(folder + a.a("") + SKIN_FILE);
			
			if (!file.exists()) {
				skin = null;
			}
			
			if (skin == null) {
				skin = defaultSkin;
			}
		}
		
		
		/**
		 * Drops unsaved edits by recloning aq from aq_org, then finds the saved query with this
		 * name for the object and caches it in loaded, so later field reads and edits work on that
		 * query's values. Any exception is swallowed after aq has already been replaced.
		 */
		public void restoreAdvancedField(String objetoKey, String savedName) {
			try {
				aq = (Document) aq_org.clone();
				
				XPath xp = XPath.newInstance(a.a("") + objetoKey + a.a("") + savedName + a.a(""));
				Element ele = (Element) xp.selectSingleNode(aq);
				if (ele != null) {
					if (loaded.containsKey(objetoKey)) {
						loaded.remove(objetoKey);
					}

					loaded.put(objetoKey, ele);
				}
			} catch (Exception e) {
			}
		}
		
		/**
		 * Throws ERROR_QUERY_NOT_EXISTS when aq_org has no such query; otherwise removes it from
		 * aq_org, resets aq from aq_org, which discards unsaved edits for every object, and writes
		 * aq_org to disk.
		 */
		public void removeSavedQuery(String objetoValue, String savedName) throws Exception {
			XPath xp = XPath.newInstance(a.a("") + objetoValue + a.a("") + savedName + a.a(""));
			
			Element ele = (Element)xp.selectSingleNode(aq_org);
			
			if (ele == null) {
				throw new WFRException(ExceptionMessage.ERROR_QUERY_NOT_EXISTS);
			}
			
			Element el2 = (Element)ele.getParent();
			el2.removeContent(ele);
			
			// Cleared before recloning because cached elements belong to the old aq.
			loaded.clear();
			aq = (Document)aq_org.clone();
			
			saveToFile();
		}
		
		/**
		 * Removes every field entry of the object's current values in memory only; nothing is
		 * saved.
		 */
		public void clearAdvancedField(String objetoValue) {
			Element valores = getAdvancedFieldsElement(objetoValue);
			
			valores.removeContent();
		}

		
		private void saveToFile() throws Exception {
			Functions.documentToXMLFile(aq_org, folder + a.a("") + ADVANCED_QUERY_FILE);
		}
		
		private void saveGridToFile() throws Exception {
			Functions.documentToXMLFile(grid, folder + a.a("") + GRID_FILE);
		}
		
		/**
		 * Returns the object's layout element from the grid, or null when there is none or the
		 * XPath fails.
		 */
		private Element getGridElement(String objeto) {
			Element ret = null;
			
			try {
				XPath xp;
				xp = XPath.newInstance(a.a("") + objeto + a.a(""));
				
				ret = (Element)xp.selectSingleNode(grid);
			} catch (Exception e) {
				logger.error("", "", ret);
			}
			
				
			return ret;
		}
		/**
		 * Once the stored layout is removed, the next getGridFields call rebuilds it from the
		 * supplied fields with default widths.
		 */
		public void revertDefaultGrid(String objeto) throws Exception {
			Element ret = getGridElement(objeto);
			
			if (ret != null) {
				ret.getParent().removeContent(ret);
				
				saveGridToFile();
			}
		}
		

		/**
		 * Returns the first child whose text, up to the first delimiter token and trimmed, equals
		 * name ignoring case; entries have the form name, separator, value as addAdvancedField
		 * builds them. A child with empty text makes nextToken throw NoSuchElementException.
		 */
		private Element find(String name, Element padre) {
			Element ret = null;
			
			List l = padre.getChildren();
			for (int i=0; i < l.size(); i++) {
				Element e = (Element)(l.get(i));
				String value = e.getValue(); 
				StringTokenizer st =  new StringTokenizer(value, a.a(""));
				
				if (name.equalsIgnoreCase(st.nextToken().trim())) {
					ret = (Element)(l.get(i));
					break;
				}
			}
			
			return ret;
		}

		/**
		 * fila is a zero-based index into the object's columns, and an index out of range throws;
		 * the grid is saved after the attribute changes, and nothing happens when the object has
		 * no layout.
		 */
		public void setGrid(String objeto, int fila, String valor) throws Exception {
			Element ret = getGridElement(objeto);
			if (ret != null) {
				Element c = (Element)ret.getChildren().get(fila);
				
				if (valor.equals("")) {
					c.setAttribute(a.a(""), "");
				} else {
					c.setAttribute(a.a(""), "");
				}
				
				saveGridToFile();
			}
		}

		
		
		/**
		 * i indexes the entry list and an index out of range throws; the change stays in memory.
		 */
		public void removeAdvancedField(String objetoValue, int i) {
			Element valores = getAdvancedFieldsElement(objetoValue);
			
			List list = valores.getChildren();
			
			Content c = (Content)list.get(i);
			
			valores.removeContent(c);
		}

		/**
		 * Cuts each entry at its separator to keep the name, so an entry built from name "estado"
		 * and value "A" gives "estado". An entry without the separator makes indexOf return -1 and
		 * substring throw.
		 */
		@SuppressWarnings("unchecked")
		public ArrayList<String> getAdvancedFieldNames(String objetoValue) {
			ArrayList<String> campos = getAdvancedFields(objetoValue);
			
			campos.trimToSize();
			ArrayList<String> ret = new ArrayList<String>();
			
			for (int i = 0; i < campos.size(); i++) {
				String campo = campos.get(i);
				
				ret.add(campo.substring(0, campo.indexOf(a.a(""))));
			}
			
			ret.trimToSize();
			
			return ret;
		}


		/**
		 * Appends without checking for an entry of the same name; changeAdvancedField is the path
		 * that updates an existing one.
		 */
		@SuppressWarnings("unchecked")
		public void addAdvancedField(String objetoValue, String nombre, String valor) {
			Element valores = getAdvancedFieldsElement(objetoValue);
			
			Element l = new Element(a.a(""));
			l.setText(nombre + a.a("") + valor);
			
			valores.addContent(l);
		}

		/**
		 * Reconciles the stored column layout with the fields the screen has now. Without a
		 * layout, one is built with every field shown at its default width. Otherwise unknown
		 * fields are appended. Stored columns are then walked in stored order: each one matching a
		 * field yields a clone carrying the stored show flag and width, and unmatched columns are
		 * dropped. Results follow stored order, so reorders made by upGrid show up. Nothing is
		 * saved here, and campos must hold WFRGridShowInterface.
		 */
		@SuppressWarnings("unchecked")
		public List getGridFields(String objeto, List campos) {
			Element ret = getGridElement(objeto);

			if (ret == null) {
				ret = new Element(a.a(""));
				ret.setAttribute(a.a(""), objeto);
				grid.getRootElement().addContent(ret);
				
				for (int i = 0; i < campos.size(); i++) {
					Element campo = new Element(a.a(""));
					
					WFRGridShowInterface ca = (WFRGridShowInterface)campos.get(i);
					
					campo.setText(ca.getGridField()); 
					campo.setAttribute(a.a(""), "");
					campo.setAttribute(a.a(""), String.valueOf(ca.getGridWidth()));
					
					ret.addContent(campo);
				}
				
			} else {
				for (int i = 0; i < campos.size(); i++) {
					WFRGridShowInterface ca = (WFRGridShowInterface)campos.get(i);
					
					// Text must match exactly, so a renamed field is appended as a new column and
					// its old column is dropped by the loop below.
					if (contentIndexOf(ret, ca.getGridField()) == -1) {
						Element campo = new Element(a.a(""));
					
						campo.setText(ca.getGridField()); 
						campo.setAttribute(a.a(""), "");
						campo.setAttribute(a.a(""), String.valueOf(ca.getGridWidth()));
						
						ret.addContent(campo);
						
					}
				}
				
			}
			

			// children is live, so removing inside the loop would shift indexes; removals are
			// collected in borrar and applied afterwards.
			List children = ret.getChildren();
			ArrayList retorno = new ArrayList(campos.size());
			List borrar = new ArrayList(campos.size());
			
			for (int i = 0; i < children.size(); i++) {
				Element hijo = (Element)children.get(i);
			
				int indice = indexOf(campos, hijo.getValue());
				
				if (indice != -1) {
					try {
						WFRGridShowInterface similarCampo = (WFRGridShowInterface)campos.get(indice);
						WFRGridShowInterface copiaCampo = (WFRGridShowInterface)similarCampo.clone();
						
						if (hijo.getAttributeValue(a.a("")).equals("")) {
							copiaCampo.setGridShow(true);
						} else {
							copiaCampo.setGridShow(false);
						}
						
						// A width that is not an integer makes Integer.valueOf throw; the catch
						// below then drops that column.
						if (hijo.getAttributeValue(a.a("")) != null) {
							copiaCampo.setGridWidth(Integer.valueOf(hijo.getAttributeValue(a.a(""))));
						}
					
						retorno.add(copiaCampo);
					} catch (Exception e) {
						borrar.add(hijo);
					}
				} else {
					borrar.add(hijo);
				}
			}
			
			for (int i = 0; i < borrar.size(); i++) {
				ret.removeContent((Content)borrar.get(i));
			}
			
			retorno.trimToSize();
			
			return retorno;
		}

		/**
		 * Swaps the text and both attributes of column actual with the one before it instead of
		 * moving elements. For columns A, B, C and actual 2 the order becomes A, C, B. actual 0
		 * does nothing, and actual past the end throws.
		 */
		public void upGrid(String objeto, int actual) throws Exception {
			Element ret = getGridElement(objeto);
			
			if (ret != null && actual > 0) {
				List children = ret.getChildren();
				
				Element previous = (Element)children.get(actual - 1);
				Element current = (Element)children.get(actual);
				
				// Copy taken first because current is overwritten before previous receives its old
				// values.
				Element currentCopy = (Element)((Element)children.get(actual)).clone();
				
				current.setAttribute(a.a(""), previous.getAttributeValue(a.a("")));
				current.setAttribute(a.a(""), previous.getAttributeValue(a.a("")));
				current.setText(previous.getValue());
				
				previous.setAttribute(a.a(""), currentCopy.getAttributeValue(a.a("")));
				previous.setAttribute(a.a(""), currentCopy.getAttributeValue(a.a("")));
				previous.setText(currentCopy.getValue());				
				
				saveGridToFile();
			}
		}

		/**
		 * Detaches the nodes a fixed XPath selects relative to e; removeContent only removes those
		 * that are direct children of e.
		 */
		private void removeNotSaved(Element e) throws Exception {
			XPath xp = XPath.newInstance(a.a(""));
			
			List list = xp.selectNodes(e);
			
			for (int i = 0; i < list.size(); i++) {
				Element child = (Element)list.get(i);
				
				e.removeContent(child);
			}
		}
		
		/**
		 * Rejects a name already present in aq_org with ERROR_REPEATED_QUERY_NAME, writes each
		 * value into the working entries, then copies those entries under queryName into aq_org.
		 * It then prunes the object element there, rebuilds aq from aq_org, points the cache at
		 * the new query in aq and writes aq_org. Unsaved edits for other objects are lost once aq
		 * is replaced.
		 */
		public void saveAdvancedField(String objetoValue, Map<String, String> values, String queryName) throws Exception {
			XPath xp = XPath.newInstance(a.a("") + objetoValue + a.a("") + queryName + a.a("")); 
			
			if ((Element)xp.selectSingleNode(aq_org) != null) {
				throw new WFRException(ExceptionMessage.ERROR_REPEATED_QUERY_NAME, queryName);
			}

			Object[] keys = values.keySet().toArray();
			
			for (int i = 0; i < keys.length; i++) {
				changeAdvancedField(objetoValue, (String)keys[i], values.get(keys[i]));
			}
			
			Element fields = getAdvancedFieldsElement(objetoValue);
			// Creates the object and values elements in aq_org when missing, so a parent exists to
			// receive the copy.
			Element fields_org = getAdvancedFieldsElement(objetoValue, aq_org);

			Element copiaFields = (Element)fields.clone(); 

			copiaFields.setAttribute(a.a(""), queryName);
			
			Element fieldsParent = fields_org.getParentElement();
			
			fieldsParent.addContent(copiaFields);
			
			Element borrar = (Element)fields_org.getParent();
			
			removeNotSaved(borrar);
			
			aq = (Document)aq_org.clone();
			
			loaded.clear();

			// Looked up again in the fresh aq because the element added above belongs to aq_org.
			xp = XPath.newInstance(a.a("") + objetoValue + a.a("") + queryName + a.a(""));
			
			copiaFields = (Element)xp.selectSingleNode(aq);
			
			loaded.put(objetoValue, copiaFields);
			
			saveToFile();
		}
		
		/**
		 * Finds the object's element in doc, creating it under the root with the key attribute
		 * when missing, then returns its values child, creating that too; doc is modified. On an
		 * exception, ret is returned as it stood, null when the XPath itself fails.
		 */
		@SuppressWarnings("unchecked")
		private Element getAdvancedFieldsElement(String objetoValue, Document aq) {
			Element ret = null;
			
			try {
				XPath xp;
				xp = XPath.newInstance(a.a("") + objetoValue + a.a(""));
			
				ret = (Element)xp.selectSingleNode(aq);
				
				if (ret == null) {
					ret = new Element(a.a(""));
					
					ret.setAttribute(a.a(""), objetoValue);
					
					
					aq.getRootElement().addContent(ret);
				}
				
				Element valores = ret.getChild(a.a(""));
				if (valores == null) {
					valores = new Element(a.a(""));
					
					valores.setAttribute(a.a(""), a.a(""));
					
					ret.addContent(valores);
				}
			
				ret = valores;
			} catch (Exception e) {
				logger.error("", "", ret);
			}
			
			
			return ret;
		}
		
		/**
		 * First index whose grid field equals the value exactly, or -1.
		 */
		@SuppressWarnings("unchecked")
		private int indexOf(List<?> list, String campoValue) {
			int ret = -1;
			
			for (int i = 0; i < list.size(); i++) {
				WFRGridShowInterface s = (WFRGridShowInterface)list.get(i);
				
				if (s.getGridField().equals(campoValue)) {
					ret = i;
					
					break;
				}
			}
			
			return ret;
		}

		/**
		 * Index among element children whose text equals field exactly, or -1; it matches the
		 * index of getChildren() on the same element.
		 */
		@SuppressWarnings("unchecked")
		private int contentIndexOf(Element ret, String field) {
			ArrayList children = new ArrayList(ret.getChildren());
			children.trimToSize();
			
			for (int i = 0; i < children.size(); i++) {
				Element child = (Element)children.get(i); 
				
				if (child.getText() != null) {
					if (child.getText().equals(field)) {
						return i;
					}
				}
				
			}
			
			return -1;
		}
		
		/**
		 * Names of the object's saved queries in aq_org, skipping one fixed name. Any exception
		 * yields null, including a matched node with no name attribute.
		 */
		@SuppressWarnings("unchecked")
		public ArrayList<String> getSavedQueries(String objetoValue) {
			ArrayList<String> ret = null;
			List nodes = null;
			
			try {
				XPath xp;
			
				xp = XPath.newInstance(a.a("") + objetoValue + a.a(""));
				
				nodes = xp.selectNodes(aq_org);
				
				ret = new ArrayList<String>();
			
				for (int i = 0; i < nodes.size(); i++) {
					Element e = (Element)nodes.get(i);
					
					String val = e.getAttributeValue(a.a(""));
					
					if (!val.equals(a.a(""))) {
						ret.add(val);
					}
	
				}
				
				ret.trimToSize();
			} catch (Exception e) {
			}
			
			return ret;
		}

		/**
		 * Texts of the object's current entries, each name, separator, value, taken from the cache
		 * or aq; null only when no values element could be obtained.
		 */
		public ArrayList<String> getAdvancedFields(String objetoValue) {
			ArrayList<String> ret = null;
			Element valores = getAdvancedFieldsElement(objetoValue);
			
			if (valores != null) {
				List list = valores.getChildren();
				
				ret = new ArrayList<String>();
				int tamanio = list.size();
				
				for (int i = 0; i < tamanio; i++) {
					ret.add(((Element)(list.get(i))).getValue());
				}
				
				ret.trimToSize();
			}
			
			return ret;
		}

		
		/**
		 * A cached element wins over a fresh lookup; a null result is cached too, but get then
		 * returns null, so the next call looks it up again.
		 */
		private Element getAdvancedFieldsElement(String objetoValue) {
			Element ret = null;
			
			if (loaded.get(objetoValue) == null) {
				ret = getAdvancedFieldsElement(objetoValue, aq);
				
				
			} else {
				ret = loaded.get(objetoValue);
			}
			
			loaded.put(objetoValue, ret);
			
			return ret;
		}
		
		public String getUser() {
			return user;
		}

		/**
		 * Matches names case-insensitively through find, then either rewrites that entry or
		 * appends a new one; in memory only.
		 */
		public void changeAdvancedField(String objetoValue, String name, String value) {
			Element valores = getAdvancedFieldsElement(objetoValue);
			Element l = find(name, valores);
			
			if (l == null) {
				addAdvancedField(objetoValue, name, value);
			} else {
				l.setText(name + a.a("") + value);
			}
			
			
		}
		
		/**
		 * Sets the width of the column whose text equals campoValue and saves; nothing happens
		 * when the object or column is missing.
		 */
		public void setGridSize(String objetoValue, String campoValue, int intValue) throws Exception {
			Element pantalla = getGridElement(objetoValue);
			
			if (pantalla != null) {
				List list = pantalla.getChildren();
				
				int index = contentIndexOf(pantalla, campoValue);
				
				if (index != -1) { 
					Element hijo = (Element)list.get(index);
					
					hijo.setAttribute(a.a(""), String.valueOf(intValue));
					
					saveGridToFile();
				}
			}
			
		}
		
	}
}
