package wfr.util;

/**
 * Compiler plug-in that WebrunCompiler loads in place of the default compiler.
 */
public interface WebrunCompilerInterface {

	void compileFile(String[] tempFile, String destinyDir, String classPathToCompile, String fileName) throws Exception;

	void compileFile(String[] fileName, String classPathToCompile, String fullClassFileName) throws Exception;
}
