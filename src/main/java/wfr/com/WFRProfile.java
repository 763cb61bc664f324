/*
 * Static helpers that print a value to standard output, one overload per type, or an exception's
 * stack trace to standard error.
 */
package wfr.com;

public class WFRProfile {

	public static void log(double value) {
		System.out.println(value);
	}

	public static void log(Exception ex) {

		ex.printStackTrace();
	}

	public static void log(String value) {
		System.out.println(value);
	}

	public static void log(long value) {
		System.out.println(value);
	}
	
	public static void log(Object value) {
		System.out.println(value);
	}

	public static void log(int value) {
		System.out.println(value);
	}
	
	

}
