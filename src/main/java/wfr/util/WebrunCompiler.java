/*
 * Hands compile requests to a compiler named by a system property or set with setCompiler; with
 * neither, both compileFile forms return without compiling. init reads the property on first use.
 * If instantiating the class fails, the flag stays false, so the next call tries again.
 */
package wfr.util;

import unnamed.a;

public class WebrunCompiler {
	private static WebrunCompilerInterface definedCompiler = null;
	private static boolean initializated = false;

	private static void init() throws Exception {
		if (!initializated) {
			String className = System.getProperty(a.a(""));
			if (className != null && className.length() > 0) {
				definedCompiler = (WebrunCompilerInterface) Class.forName(className).newInstance();
			}
			initializated = true;
		}
	}

	public static boolean hasUserDefinedCompiler() throws Exception {
		init();
		return definedCompiler != null;
	}

	public static void compileFile(String[] tempFile, String destinyDir, String classPathToCompile, String fileName) throws Exception {
		init();
		if (definedCompiler != null) {
			definedCompiler.compileFile(tempFile, destinyDir, classPathToCompile, fileName);
		}
	}

	public static void compileFile(String[] fileName, String classPathToCompile, String fullClassFileName) throws Exception {
		init();
		if (definedCompiler != null) {
			definedCompiler.compileFile(fileName, classPathToCompile, fullClassFileName);
		}
	}

	public static void setCompiler(WebrunCompilerInterface newCompiler) {
		definedCompiler = newCompiler;
	}

}
