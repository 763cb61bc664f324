package wfr.exceptions;

/**
 * Error in the generation of a report.
 */
public class WFRReportException extends WFRException {

	private static final long serialVersionUID = 1L;

	public WFRReportException(Throwable cause, ExceptionMessage message, Object... params) {
		super(cause, message, params);
	}
}
