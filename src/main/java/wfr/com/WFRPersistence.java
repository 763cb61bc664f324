/*
 * Keeps a key-value map for one code in an XML file under the config directory, using XStream. The
 * constructor creates the directory and loads the file if it exists; setPersistence only changes
 * memory until save rewrites the whole file.
 */
package wfr.com;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

import unnamed.a;

import wfr.util.WFRConfig;

public class WFRPersistence {

	private  HashMap<Object, Object> map = new HashMap<Object, Object>();

	private XStream xstream = new XStream();

	private String code;

	private String filename;

	public WFRPersistence(String code) throws Exception {
		this.code = code;
		filename=WFRConfig.configDir() + a.a("\u0015") + code + a.a("{ \u0013");
		new File(WFRConfig.configDir() + a.a("\u0015")).mkdirs();
		File file = new File(filename);
		if (file.exists())
			map = (HashMap<Object, Object>) xstream.fromXML(file);
	}

	public Object getPersistence(Object key) {
		return map.get(key);
	}

	public void setPersistence(Object key, Object value) {
		map.put(key, value);
	}

	public String getCode() {
		return code;
	}
	
	public void save() throws Exception {
		// Opening truncates the file, so a failing toXML leaves it incomplete; the stream is still
		// closed.
		OutputStream out = new FileOutputStream(filename);
		try {
			xstream.toXML(map, out);
		} finally {
			out.close();
		}
	}

}
