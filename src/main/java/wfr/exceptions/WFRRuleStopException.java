package wfr.exceptions;

/**
 * Thrown to stop the execution of a rule, with the message given by the rule.
 */
public class WFRRuleStopException extends WFRException {

	private static final long serialVersionUID = 1L;

	public WFRRuleStopException(ExceptionMessage message, String description) {
		super(message);
		this.messageStr = description;
	}
}
