package wfr.rules;

import wfr.com.WFRSystem;

/**
 * Turns a rule into the Java source of its class. The rule manager picks the
 * compiler by the database driver's name and creates it with the constructor
 * (WFRSystem, boolean).
 */
public abstract class WFRRuleCompilerAb {

	protected WFRSystem sys;
	protected boolean developmentMode;

	public WFRRuleCompilerAb(WFRSystem sys, boolean developmentMode) {
		this.sys = sys;
		this.developmentMode = developmentMode;
	}

	/**
	 * Writes the Java source of the rule's class (package filePackage,
	 * extending wfrRuleName) into rule.setFunction(...).
	 */
	public abstract void getFunction(Rule rule, String filePackage, String wfrRuleName) throws Exception;

	/**
	 * @return the source of class filePackage.funName, a rule (extending
	 *         wfrRuleName) whose run method is javaCode
	 */
	public StringBuilder compileJavaFunction(String javaCode, String filePackage, String funName, String wfrRuleName) throws Exception {
		String superClass = wfrRuleName == null || wfrRuleName.trim().length() == 0 ? WFRRule.class.getName() : wfrRuleName;
		StringBuilder source = new StringBuilder();
		if (filePackage != null && filePackage.trim().length() > 0) {
			source.append("package ").append(filePackage).append(";").append(RulesConstants.NEW_LINE).append(RulesConstants.NEW_LINE);
		}
		source.append("import wfr.rules.*;").append(RulesConstants.NEW_LINE);
		source.append(RulesConstants.NEW_LINE);
		source.append("public class ").append(funName).append(" extends ").append(superClass).append(" {").append(RulesConstants.NEW_LINE);
		source.append(RulesConstants.NEW_LINE);
		source.append(RulesConstants.TAB).append("public Variant run(Variant... arguments) throws Exception {").append(RulesConstants.NEW_LINE);
		source.append(javaCode).append(RulesConstants.NEW_LINE);
		source.append(RulesConstants.TAB).append("}").append(RulesConstants.NEW_LINE);
		source.append("}").append(RulesConstants.NEW_LINE);
		return source;
	}
}
