/*
 * WFRException subclass that passes an ExceptionMessage, with or without format parameters,
 * straight to its superclass.
 */
package wfr.exceptions;

public class SystemNotFoundException extends WFRException {

	private static final long serialVersionUID = 1L;

	public SystemNotFoundException(ExceptionMessage message) {
		super(message);
	}

	public SystemNotFoundException(ExceptionMessage message, Object... params) {
		super(message, params);
	}
}
