package wfr.rules;

/**
 * Kind of rule an action may run.
 */
public enum WFRAvailableRuleType {

	/** Rule that runs in the browser. */
	JS
}
