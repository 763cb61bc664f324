/*
 * Compile-failure exception that adds no state or behaviour: each constructor hands its cause,
 * message label and parameters to WFRException, so its text and parameter translation come from
 * WebrunException.getShowMessage.
 */
package wfr.exceptions;

public class WFRCompileException extends WFRException {

	private static final long serialVersionUID = 633493873649024409L;

	public WFRCompileException(Throwable cause, ExceptionMessage message,
			Object... params) {
		super(cause, message, params);
	}

	public WFRCompileException(Throwable cause) {
		super(cause);
	}

	public WFRCompileException(ExceptionMessage message) {
		super(message);
	}

	public WFRCompileException(Throwable cause, ExceptionMessage message) {
		super(cause, message);
	}

	public WFRCompileException(ExceptionMessage message, Object... params) {
		super(message, params);
	}

    /**
     * Java picks this overload over the Object one when every extra argument is an
     * ExceptionMessage, and the base then translates each parameter before formatting.
     */
    public WFRCompileException(ExceptionMessage message,
            ExceptionMessage... params) {
        super(message, params);
    }

}
