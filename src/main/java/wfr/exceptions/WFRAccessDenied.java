/*
 * WFRException subclass whose only constructor passes an ExceptionMessage to its superclass.
 */
package wfr.exceptions;

public class WFRAccessDenied extends WFRException {

	private static final long serialVersionUID = 1L;

	public WFRAccessDenied(ExceptionMessage message) {
		super(message);
	}
}
