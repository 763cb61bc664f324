/*
 * WFRException subclass whose only constructor passes an ExceptionMessage to its superclass.
 */
package wfr.exceptions;

public class WFRSystemExpired extends WFRException {

	private static final long serialVersionUID = 1L;

	public WFRSystemExpired(ExceptionMessage message) {
		super(message);
	}
}
