/*
 * Static pass-throughs that expose three Functions text helpers to rule code, adding no logic of
 * their own.
 */
package wfr.rules;

import wfr.util.Functions;

public class RulesFunctions {
	
	public static String translateAcentos(String text) {
		return Functions.translateAcentos(text);
	}

	public static String reduceVariable(String name, boolean onlyTranslateAccents) {
		return Functions.reduceVariable(name, onlyTranslateAccents);
	}

	public static String reduceVariable(String id) {
		return Functions.reduceVariable(id);
	}
	
}
