/*
 * Intermediate exception type whose constructors pass every argument unchanged to WebrunException,
 * adding no state or behaviour of its own; WFRCompileException builds on it.
 */
package wfr.exceptions;

public class WFRException extends WebrunException {

    private static final long serialVersionUID = 633493873649024409L;

    public WFRException(Throwable cause, ExceptionMessage message) {
        super(cause, message);
    }

    /**
     * With a cause and ExceptionMessage parameters, the base marks the parameters as labels to
     * translate; the Object variant below leaves them as they are.
     */
    public WFRException(Throwable cause, ExceptionMessage message,
            ExceptionMessage... params) {
        super(cause, message, params);
    }

    public WFRException(ExceptionMessage message) {
        super(message);
    }

    public WFRException(Throwable cause, ExceptionMessage message,
            Object... params) {
        super(cause, message, params);
    }

    public WFRException(Throwable cause) {
        super(cause);
    }

    public WFRException(ExceptionMessage message, Object... params) {
        super(message, params);
    }

    public WFRException(ExceptionMessage message,
            ExceptionMessage... params) {
        super(message, params);
    }

}
