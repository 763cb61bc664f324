/*
 * WFRException subclass whose only constructor passes an ExceptionMessage to its superclass.
 */
package wfr.exceptions;

public class WFRMustChangePassword extends WFRException {

	private static final long serialVersionUID = 1L;

	public WFRMustChangePassword(ExceptionMessage message) {
		super(message);
	}
}
