/*
 * Sends class lookups to a pluggable loader when a system property names one or setClassLoader
 * sets one. Otherwise lookups go to Class.forName and to a check for the class file under the
 * class folder. init reads the property once, on the first lookup.
 */
package wfr.util;

import java.io.File;

import unnamed.a;

public class WebrunClassLoader {

	/**
	 * setClassLoader leaves this false, so a loader set before the first lookup is replaced when
	 * the property names a class.
	 */
	private static boolean initializated = false;
	private static WebrunClassLoaderInterface definedClassLoader = null;

	private static void init() throws ClassNotFoundException {
		if (!initializated) {
			String className = System.getProperty(a.a(""));
			if (className != null && className.length() > 0) {
				try {
					definedClassLoader = (WebrunClassLoaderInterface) Class.forName(className).newInstance();
				} catch (Exception e) {
					// Any failure, including a class of the wrong type, surfaces as
					// ClassNotFoundException and leaves the flag false, so the next call retries.
					throw new ClassNotFoundException(e.getMessage(), e);
				}
			}
			initializated = true;
		}
	}

	public static boolean hasUserDefinedClassLoader() throws ClassNotFoundException {
		init();
		return definedClassLoader != null;
	}

	public static boolean classFileExists(String name, String path) throws Exception {
		init();
		if (definedClassLoader != null) {
			return definedClassLoader.classFileExists(name, path);
		} else {
			String fullClassFileName = name.replace('.', File.separatorChar) + a.a("") + path;

			File classFile = new File(Functions.classFolder() + File.separatorChar + fullClassFileName);
			return classFile.exists();
		}
	}

	public static Class<?> forName(String name) throws ClassNotFoundException {
		init();
		if (definedClassLoader != null) {
			return definedClassLoader.forName(name);
		} else {
			return Class.forName(name);
		}
	}

	public static boolean classFileExists(String name) throws Exception {
		init();
		if (definedClassLoader != null) {
			return definedClassLoader.classFileExists(name);
		} else {
			String fullClassFileName = name.replace('.', File.separatorChar) + a.a("");

			File classFile = new File(Functions.classFolder() + File.separatorChar + fullClassFileName);
			// When the file check fails, any class the default loader can find also counts.
			if (classFile.exists()) {
				return true;
			} else {
				try {
					Class.forName(name);
					return true;
				} catch (ClassNotFoundException e) {
					return false;
				}
			}
		}
	}

	public static void setClassLoader(WebrunClassLoaderInterface simpleClassLoader) {
		definedClassLoader = simpleClassLoader;
	}

	/**
	 * Without a defined loader there is no lookup by path, so null is returned.
	 */
	public static Class<?> forName(String name, String path) throws ClassNotFoundException {
		init();
		if (definedClassLoader != null) {
			return definedClassLoader.forName(name, path);
		} else {
			return null;
		}
	}

}
