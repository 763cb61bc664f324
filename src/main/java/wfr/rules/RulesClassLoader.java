/*
 * Compiles rule source files and loads their classes, keeping one class loader per class name,
 * tagged with a hash. Compilation either goes to a user-defined compiler or compiles normally and
 * then renames the produced class files with the hash appended. Loading reads that hash-suffixed
 * file, so a new hash yields a fresh loader and a freshly defined class. Where no hash is given,
 * it defaults to the absolute value of a File's hashCode.
 */
package wfr.rules;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.HashMap;

import unnamed.Strings;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.util.Functions;
import wfr.util.WebrunClassLoader;
import wfr.util.WebrunCompiler;

public class RulesClassLoader {

	/**
	 * Maps each class name to its current loader; the entry is replaced whenever a different hash
	 * is requested.
	 */
	private HashMap<String, LocalClassLoader> classes = new HashMap<String, LocalClassLoader>();

	public synchronized Class<?> loadClass(String name, String hash)
			throws ClassNotFoundException {
		LocalClassLoader classLoader = classes.get(name);
		// A loader can define a given class only once, so a changed hash needs a new loader rather
		// than a reload through the old one.
		if (classLoader == null || !classLoader.getHash().equals(hash)) {
			classLoader = new LocalClassLoader(this, name, hash);
			classes.put(name, classLoader);
		}
		return classLoader.loadClass(name);
	}

	public void compile(File file, String options) throws Exception {
		compile(file.getAbsolutePath(), options, String.valueOf(Math.abs(file.hashCode())));
	}

	public boolean classFileExists(String file, String hash) {
		boolean compiled = false;
		try {
			compiled = WebrunClassLoader.classFileExists(file, hash);
		} catch (Exception error) {
			compiled = false;
		}
		return compiled;
	}

	public void compile(File file, String options, String hash) throws Exception {
		compile(file.getAbsolutePath(), options, hash);
	}

	public Class<?> loadClass(String name) throws ClassNotFoundException {
		// The hash is derived from the class file path, e.g. a.b.C maps to a/b/C under the class
		// folder.
		String shortName = name.replace('.', File.separatorChar);
		File file = new File(Functions.classFolder() + File.separatorChar + shortName
				+ Strings.text(""));
		return loadClass(name, String.valueOf(Math.abs(file.hashCode())));
	}

	public void compile(String file, String options) throws Exception {
		File javaFile = new File(file);
		compile(file, options, String.valueOf(Math.abs(javaFile.hashCode())));
	}

	public synchronized void compile(String file, String options, String hash)
			throws Exception {
		File rulesFile = new File(file);
		if (!rulesFile.exists())
			throw new WFRException(ExceptionMessage.ERROR_INEXSISTANT_FILE, file);
		if (WebrunCompiler.hasUserDefinedCompiler()) {
			WebrunCompiler.compileFile(new String[]{file}, options,
					Functions.classFolder(), hash);
		} else {
			String fileName = Functions.classFolder()
					+ file.replace(Functions.rulesSourceFolder(), "")
									.replace(Strings.text(""), Strings.text(""));
			File file2 = new File(fileName);
			File dir = file2.getParentFile();
			// Class files matched by the filter are deleted before compiling, so the later rename
			// step only picks up output of this compile.
			File fs[] = dir.listFiles(new RuleClassFileFilter(
					file2.getName()));
			if (fs != null)
				for (File cls : fs)
					cls.delete();
			Functions.compileFile(file, options);
			fs = dir.listFiles(new RuleClassFileFilter(file2.getName()));
			// Each new class file gets the hash appended to its name, which is the file name
			// findClass looks for.
			if (fs != null)
				for (File cls : fs) {
					File newName = new File(dir, cls.getName()
							+ Strings.text("") + hash);
					cls.renameTo(newName);
				}
		}
	}

	private class LocalClassLoader extends
			ClassLoader {

		private String hash = "",
				realName = "";
		private RulesClassLoader parentRulesClassLoader;

		public RulesClassLoader getParentRulesClassLoader() {
			return parentRulesClassLoader;
		}

		public String getRealName() {
			return realName;
		}

		public String getHash() {
			return hash;
		}

		@Override
		protected Class<?> findClass(String name) throws ClassNotFoundException {
			try {
				if (WebrunClassLoader.hasUserDefinedClassLoader()) {
					return WebrunClassLoader.forName(name, hash);
				} else {
					String shortName = name.replace('.', File.separatorChar);
					File file = new File(Functions.classFolder() + File.separatorChar
							+ shortName + Strings.text("") + hash);
					if (file.exists()) {
						FileInputStream fin = new FileInputStream(file);
						byte[] bytes = new byte[fin.available()];
						fin.read(bytes);
						fin.close();
						return defineClass(name, bytes, 0, bytes.length);
					} else {
						// Without a hash-suffixed file, the class is resolved by Class.forName
						// through the loader that defined this code, not through this loader.
						return Class.forName(name);
					}
				}
			} catch (Exception e) {
				// Any exception, whether from I/O, the user-defined loader or class lookup, is
				// wrapped as a ClassNotFoundException that keeps the cause.
				throw new ClassNotFoundException(e.getMessage(), e);
			}
		}

		public LocalClassLoader(RulesClassLoader prulesClassLoader, String realname,
				String hash) {
			// The parent is the loader of RulesClassLoader, so findClass runs only for classes
			// that the parent cannot already resolve.
			super(RulesClassLoader.class.getClassLoader());
			this.hash = hash;
			this.realName = realname;
			parentRulesClassLoader = prulesClassLoader;
		}

	}

	private class RuleClassFileFilter implements FilenameFilter {

		private String name;

		private static final String REGEXP_DEFAULT_PART = "";

		RuleClassFileFilter(String rName) {
			name = rName;
		}

		public boolean accept(File dir, String file) {
			String regex = Strings.text("")
							+ name.replace(Strings.text(""), "")
									.replace(Strings.text(""), "")
							+ REGEXP_DEFAULT_PART
							+ REGEXP_DEFAULT_PART;
			return file.matches(regex)
					&& file.indexOf("") == -1;
		}

	}

}
