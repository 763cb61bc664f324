/*
 * Saves and loads per-user lists of WFRTabableField as XML files through one shared XStream. Files
 * sit under the config dir, a folder name, the user, then a file name. Loading appends to a
 * caller's list; saving and removing update the caller's map and rewrite the whole file.
 */
package wfr.com;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.a;

import wfr.util.Logger;
import wfr.util.WFRConfig;

/**
 * Esta clase se encarga de guardar y leer todo lo relacionado al uso 
 * de los objetos Tabable.
 *
 */
public class WFRTabable implements Serializable {
	private static final long serialVersionUID = -8996170888567444257L;

	/**
	 * Deserialization starts with no types allowed, then allows null, primitives, the listed
	 * classes, any Collection or Map type and any class under the wfr package; other types are
	 * refused.
	 */
	private static final XStream stream = new XStream();

	private String user;
	
	private static Logger logger = Logger.getLogger(WFRDefaultValue.class);
	
	static {
		stream.alias(a.a(""), ArrayList.class);
		stream.alias(a.a(""), WFRTabableField.class);

		stream.addPermission(NoTypePermission.NONE);
		stream.addPermission(NullPermission.NULL);
		stream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		stream.allowTypes(new Class[] { String.class, Date.class, ArrayList.class, WFRTabableField.class });
		stream.allowTypeHierarchy(Collection.class);
		stream.allowTypeHierarchy(Map.class);
		stream.allowTypesByWildcard(new String[] { "wfr.**" });
	}
	
	public WFRTabable(String user) {
		this.user = user;
	}
	
	/**
	 * Appends to the given list without clearing it; a missing file leaves it unchanged, and the
	 * reader is closed even when parsing fails.
	 */
	public void loadTabableFieldMap(List<WFRTabableField> tabableField, String name, String dirName) throws IOException {
		FileReader fr = null;
		
		try {
			File file =  new File(WFRConfig.configDir() + a.a("") + dirName + a.a("") + user + a.a("") + name + a.a(""));
			
			if(file.exists()) {
				fr = new FileReader(file);
				List l = (List) stream.fromXML(fr);
				Iterator<WFRTabableField> iterator = l.iterator();
				
				while(iterator.hasNext()) {
					WFRTabableField f = iterator.next();
					tabableField.add(f);
				}
			}
		} finally {
			if(fr != null) {
				fr.close();
				fr = null;
			}
			
		}
	}
	
	/**
	 * Reuses the map's list for fileName or starts a new one, adds f and rewrites the file. With a
	 * null map the file ends up holding only f. A map value that is not an ArrayList throws
	 * ClassCastException, and IOException is logged, not thrown.
	 */
	public void saveTabableField(Map<String, List<WFRTabableField>> tabableFields, String folder, String fileName, WFRTabableField f) {
		try {
			ArrayList<WFRTabableField> list;

			if (tabableFields != null && tabableFields.containsKey(fileName)) {
				list = (ArrayList<WFRTabableField>)tabableFields.get(fileName);
				
			} else {
				list = new ArrayList<WFRTabableField>();
			}
			
			list.add(f);
			if (tabableFields != null) {
				tabableFields.put(fileName, list);
			}
			
			list.trimToSize();
			
			updateXML(list, folder, fileName);
			
		} catch (IOException e) {
			logger.error("", folder, e.getMessage(), e);
		}
	}
	
	/**
	 * The file is deleted and recreated so the write starts empty, then the whole list is
	 * serialized.
	 */
	private void updateXML(List<WFRTabableField> list, String folder, String fileName) throws IOException {
		FileWriter fw = null;
		
		try {
			File file = getFile(WFRConfig.configDir() + a.a("") + folder + a.a("") + user, a.a("") + fileName + a.a(""));
			file.delete();
			file.createNewFile();

			fw = new FileWriter(file);
			stream.toXML(list, fw);
		} finally {
			if(fw != null) {
				fw.close();
				fw = null;
			}
		}
	}

	/**
	 * Removal uses equals on WFRTabableField; a fileName missing from the map gives a null list
	 * and a NullPointerException.
	 */
	public void removeTabableField(Map<String, List<WFRTabableField>> tabableFields, String folder, String fileName, WFRTabableField f) {
		try {
			List<WFRTabableField> list = tabableFields.get(fileName);		
			list.remove(f);
			tabableFields.put(fileName, list);
			
			updateXML(list, folder, fileName);
		} catch (IOException e) {
			logger.error("", folder, e.getMessage(), e);
		}	
	}
	
	/**
	 * Creates missing directories and an empty file, so the path exists on return.
	 */
	private File getFile(String path, String fileName) throws IOException {
		File folder = new File(path);
		
		if (!folder.exists()) {
			folder.mkdirs();
		}
		
		File file = new File(folder, fileName);
		
		if (!file.exists()) {
			file.createNewFile();
		}
		
		return file;
	}
}
