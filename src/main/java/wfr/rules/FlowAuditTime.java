package wfr.rules;

import java.util.Date;

import wfr.util.Logger;

/**
 * Records how long a rule took to run, when rule auditing is on.
 */
public class FlowAuditTime {

	private static Logger logger = Logger.getLogger(FlowAuditTime.class);

	private final WFRRule rule;

	public FlowAuditTime(WFRRule rule) {
		this.rule = rule;
	}

	/**
	 * Logs the rule's start, end and elapsed time in milliseconds.
	 */
	public void process() {
		Date start = this.rule.getStartTime();
		Date end = this.rule.getEndTime();
		if (start == null) {
			return;
		}
		if (end == null) {
			end = new Date();
		}
		String system = this.rule.getClient() != null && this.rule.getSystem() != null ? this.rule.getSystem().getCode() : "";
		logger.info("", system, "Rule " + this.rule.getRuleName() + ": " + (end.getTime() - start.getTime()) + " ms",
				"start " + start + ", end " + end);
	}
}
