package wfr.sys.HTMLInterface;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import unnamed.a;

import wfr.com.ActionType;
import wfr.com.ComponentInterface;
import wfr.com.WFRAction;
import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.rules.RulesFunctions;
import wfr.rules.WFRAvailableRuleType;
import wfr.sys.WFRData;
import wfr.util.Functions;

/**
 * Turns the actions that a system, form or component has for an event into
 * the script calls that the page runs when the event happens.
 */
public class HTMLAction implements Serializable {

	private static final long serialVersionUID = 1L;

	/** getAction(String) gives the calls of every rule. */
	private static final int ALL_RULES = 0;

	/** getAction(String) gives the calls of the rules that run on the server. */
	private static final int SERVER_RULES = 1;

	private final WFRData data;

	private final WFRSystem sys;

	private final ComponentInterface owner;

	private transient ResultSet rs;

	private final HTMLElement element;

	private int executeRuleType = ALL_RULES;

	public HTMLAction(WFRData data, WFRSystem sys, ComponentInterface owner, ResultSet rs, HTMLElement element) {
		this.data = data;
		this.sys = sys;
		this.owner = owner;
		this.rs = rs;
		this.element = element;
	}

	public void setExecuteRuleType(int executeRuleType) {
		this.executeRuleType = executeRuleType;
	}

	public void setExecuteRuleTypeAsDefault() {
		this.executeRuleType = ALL_RULES;
	}

	/**
	 * @return the script calls of the event's actions (only the rules that run
	 *         on the server after setExecuteRuleType(1))
	 */
	public List<String> getAction(String event) {
		return getActions(event, executeRuleType == SERVER_RULES ? Boolean.FALSE : null);
	}

	/**
	 * @return the script calls of the event's rules of the given kind
	 */
	public List<String> getAction(String event, WFRAvailableRuleType type) {
		return getActions(event, Boolean.valueOf(type == WFRAvailableRuleType.JS));
	}

	/**
	 * @return true when the component has a rule to run for any event
	 */
	public boolean hasRuleAction() {
		if (owner instanceof WFRComponent) {
			for (List<WFRAction> actions : ((WFRComponent) owner).getAllActions().values())
				for (WFRAction action : actions)
					if (isRuleAction(action))
						return true;
		}
		return false;
	}

	private boolean isRuleAction(WFRAction action) {
		String rule;
		return action != null && action.getType() == ActionType.EXECUTE_RULE
				&& (rule = action.getParam(a.a(""))) != null && rule.trim().length() > 0;
	}

	private boolean isJSRule(WFRAction action) {
		return sys != null && sys.getJSManager() != null && sys.getJSManager().isJSRule(action.getParam(a.a("")).trim());
	}

	private List<String> getActions(String event, Boolean js) {
		List<String> result = new ArrayList<String>();
		List<WFRAction> actions = owner == null ? null : owner.getActions(event);
		if (actions == null)
			return result;
		for (WFRAction action : actions) {
			if (!isRuleAction(action))
				continue;
			boolean jsRule = isJSRule(action);
			if (js != null && js.booleanValue() != jsRule)
				continue;
			result.add(jsRule ? getJSRuleCall(action) : getServerRuleCall(event));
		}
		return result;
	}

	private String getSystemCode() {
		return sys != null ? sys.getCode() : "";
	}

	private String getFormCode() {
		if (owner instanceof WFRForm)
			return ((WFRForm) owner).getCodeStr();
		if (owner instanceof WFRComponent)
			return ((WFRComponent) owner).getForm().getCodeStr();
		return "";
	}

	private String getComponentCode() {
		if (element != null && element.getComponent() != null)
			return element.getComponent().getCodeStr();
		if (owner instanceof WFRComponent)
			return ((WFRComponent) owner).getCodeStr();
		return "";
	}

	/* a rule that runs in the browser is called with its arguments */
	private String getJSRuleCall(WFRAction action) {
		StringBuilder call = new StringBuilder("executeJSRule('");
		call.append(Functions.stringToJs(getSystemCode())).append("', '");
		call.append(Functions.stringToJs(getFormCode())).append("', '");
		call.append(Functions.stringToJs(RulesFunctions.reduceVariable(action.getParam(a.a("")).trim(), false)));
		call.append("', [");
		boolean first = true;
		for (String argument : Functions.stringToList(action.getParam(a.a("")), a.a(""))) {
			if (!first)
				call.append(", ");
			call.append('\'').append(Functions.stringToJs(argument)).append('\'');
			first = false;
		}
		call.append("]);");
		return call.toString();
	}

	/* a rule that runs on the server is asked for by its event */
	private String getServerRuleCall(String event) {
		return "executeRule('" + Functions.stringToJs(getSystemCode()) + "', '"
				+ Functions.stringToJs(getFormCode()) + "', '" + Functions.stringToJs(getComponentCode()) + "', '"
				+ Functions.stringToJs(event) + "');";
	}
}
