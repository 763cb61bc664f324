package wfr.code;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.util.WFRConfig;

/**
 * 
 * <p>Generador del código de un sistema completo: genera la clase del sistema
 * y, por medio de FormCodeGenerator, la de cada uno de sus formularios.
 *
 */
public class SystemCodeGenerator extends CodeGenerator {

	private WFRSystem sys;

	/**
	 * Crea el generador de código para el sistema pasado como parámetro.
	 * El paquete generado es el código del sistema y la clase su código real.
	 * @param sys	Sistema
	 * @throws Exception
	 */
	public SystemCodeGenerator(WFRSystem sys) throws Exception {
		this.sys = sys;
		this.fileTemplate = "System.template";
		this.cleanPath = true;
		this.create(sys.getNewDBConnection(), sys.getCode().toLowerCase(), sys.getRealCode().toUpperCase());
	}

	/**
	 *   Generamos propiedades del sistema y los formularios
	 */
	@Override
	public void generate() throws Exception {
		setLiteralField("SYSTEM_CODE", sys.getCode());
		setLiteralField("SYSTEM_DESCRIPTION", sys.getDescription());

		sys.getProperties().save(src_path + className + ".xml");
		if (compileFile)
			sys.getProperties().save(class_path + className + ".xml");

		List<WFRForm> forms = new ArrayList<WFRForm>(sys.getForms().values());
		StringBuffer sb = new StringBuffer();
		int done = 0;
		for (WFRForm form : forms) {
			FormCodeGenerator fcg = new FormCodeGenerator(this, db, form);
			fcg.setProgressBar(progress);
			fcg.start(compileFile, generateReports, generateAllRules);
			sb.append(fcg.getFullClassName()).append(".class,\n");
			done++;
			setPercent(done * 80 / forms.size());
		}
		setLiteralField("FORMS", sb.toString());
	}

	@Override
	protected void afterStart() {
		closeConnection();
	}

	@Override
	protected void finalize() {
		closeConnection();
	}

	/**
	 * Cierra la conexión usada en la generación.
	 */
	private void closeConnection() {
		try {
			if (db != null) {
				db.closeConnection();
				db = null;
			}
		} catch (Exception e) {
			logger.error("", sys.getCode(), e.getMessage(), e);
		}
	}

	/**
	 * Empaqueta las clases compiladas del sistema en un jar junto a ellas.
	 * @param name	Nombre del fichero jar sin extensión
	 * @return fichero jar creado
	 * @throws Exception
	 */
	public File createJarFile(String name) throws Exception {
		File jar = new File(destination + name + ".jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		try {
			addEntries(out, new File(class_path), packageName.replace('.', '/') + "/");
		} finally {
			out.close();
		}
		return jar;
	}

	/**
	 * Genera el fichero war del sistema.
	 * @param warPath		Ruta completa del fichero war
	 * @param distributionFiles	Ficheros y carpetas a distribuir, relativos a la carpeta de la aplicación
	 * @param packaged		Empaqueta las clases del sistema en un jar en WEB-INF/lib
	 * @param guid			Carpeta con los ficheros enviados para esta distribución
	 * @param system		Sistema que se distribuye
	 * @throws Exception
	 */
	public void createWarFile(String warPath, List<String> distributionFiles, boolean packaged, String guid, String system) throws Exception {
		setPercentMessage(ExceptionMessage.INFO_PREPARING_GENERATION);
		File war = new File(warPath);
		if (war.getParentFile() != null)
			war.getParentFile().mkdirs();
		JarOutputStream out = new JarOutputStream(new FileOutputStream(war));
		try {
			if (distributionFiles != null) {
				for (String fileName : distributionFiles) {
					File file = new File(fileName);
					String entryName = file.isAbsolute() ? file.getName() : fileName;
					if (!file.isAbsolute())
						file = new File(WFRConfig.dir(), fileName);
					addEntries(out, file, entryName.replace(File.separatorChar, '/') + (file.isDirectory() ? "/" : ""));
				}
			}
			if (guid != null && guid.length() > 0) {
				File guidFolder = new File(WFRConfig.dir(), guid);
				if (guidFolder.isDirectory())
					addEntries(out, guidFolder, "");
			}
			if (packaged) {
				File jar = createJarFile(system != null && system.length() > 0 ? system : className);
				addEntry(out, jar, "WEB-INF/lib/" + jar.getName());
				jar.delete();
			} else {
				addEntries(out, new File(class_path), "WEB-INF/classes/" + packageName.replace('.', '/') + "/");
			}
		} finally {
			out.close();
		}
		setPercent(100);
	}

	private void addEntries(JarOutputStream out, File file, String entryName) throws IOException {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File child : files) {
					if (child.isDirectory())
						addEntries(out, child, entryName + child.getName() + "/");
					else
						addEntry(out, child, entryName + child.getName());
				}
			}
		} else if (file.exists()) {
			addEntry(out, file, entryName);
		}
	}

	private void addEntry(JarOutputStream out, File file, String entryName) throws IOException {
		JarEntry entry = new JarEntry(entryName);
		entry.setTime(file.lastModified());
		out.putNextEntry(entry);
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
		} finally {
			in.close();
		}
		out.closeEntry();
	}
}
