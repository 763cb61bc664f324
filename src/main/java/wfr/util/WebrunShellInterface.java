package wfr.util;

/**
 * Shell plug-in that WebrunShell uses in place of starting the process itself.
 */
public interface WebrunShellInterface {

	/** Runs the command and waits for it. */
	void exec(String command);

	/** Runs the command and returns its standard output. */
	String exec2(String command) throws Exception;
}
