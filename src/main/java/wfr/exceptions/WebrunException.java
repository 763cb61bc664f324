/*
 * Base for the application's checked exceptions, holding an optional ExceptionMessage label, a
 * free-text messageStr and format parameters. Constructors fill these in different combinations,
 * and getShowMessage turns them into user-facing text through a Resources lookup: the label first,
 * then messageStr, then the cause. localizeParameters, set by the ExceptionMessage-varargs
 * constructors, makes each parameter a key to translate before formatting. Subclasses override
 * getShowMessage to add context and call this version for the core text.
 */
package wfr.exceptions;

import java.io.Serializable;

import wfr.util.Resources;

public abstract class WebrunException extends Exception implements Serializable {
    protected ExceptionMessage message;

    /**
     * True means parameters are resource keys to translate first; false means they go into the
     * message as they are.
     */
    protected boolean localizeParameters = false;

    private static final long serialVersionUID = -3195506377273098927L;

    protected String messageStr;

    protected Object[] parameters;

    /**
     * Java picks this overload over the Object one when every extra argument is an
     * ExceptionMessage, so such calls get translated parameters.
     */
    public WebrunException(ExceptionMessage message,
            ExceptionMessage... params) {
        this(message);
        this.parameters = params;
        this.localizeParameters = true;
    }

    protected String getCauseMessage() {
        if (this.getCause() != null) {
            return this.getCause().getMessage();
        } else {
            return null;
        }
    }

    /**
     * A single String after the label resolves here rather than to the Object varargs constructor,
     * so it becomes appended description text, not a format parameter.
     */
    public WebrunException(ExceptionMessage message, String description) {
        messageStr = description;
        this.message = message;
    }

    /**
     * Retorna <tt>true</tt> caso os parametros sejam strings localizaveis
     */
    public boolean localizeParameters() {
        return localizeParameters;
    }
    
    public WebrunException(Throwable cause, ExceptionMessage message,
            ExceptionMessage... params) {
        this(cause, message);
        this.parameters = params;
        this.localizeParameters = true;
    }

    public WebrunException(String messageStr) {
        this.messageStr = messageStr;
    }

    public WebrunException(ExceptionMessage message, Object... params) {
        this(message);
        this.parameters = params;
    }

    /**
     * Get the parameters for the message
     * @return the parameters
     */
    public Object[] getParameters() {
        return parameters;
    }

    /**
     * Return a user friendly message for the exception
     */
    public String getShowMessage(Resources resources, boolean showCause) {
        StringBuilder msg = new StringBuilder();
        String msgExp;
        // A label takes precedence. messageStr alone, then the cause, then Throwable's own message
        // are used only when no label is set.
        if (this.message != null) {
            if (this.parameters != null) {
                // Each parameter is translated as an ExceptionMessage if it is one; otherwise it
                // is cast to String and used as a key.
                if (localizeParameters) {
                    Object[] values = new Object[this.parameters.length];
                    for (int x = 0; x < this.parameters.length; x++) {
                        if (this.parameters[x] instanceof ExceptionMessage) {
                            values[x] = resources.getString(ExceptionMessage.class.cast(this.parameters[x]));
                        }
                        else {
                            values[x] = resources.getString(String.class.cast(this.parameters[x]));
                        }
                    }
                    msgExp = resources.getString(this.message, values);
                }
                else {
                    msgExp = resources.getString(this.message, this.parameters);
                }
            } else {
                msgExp = resources.getString(this.message);
            }
            msg.append(msgExp);
            // Example: an empty lookup result with messageStr "detail" gives the
            // ERROR_ERROR_NOT_SPECIFIED text followed directly by "detail", because the newline is
            // added only when the lookup produced text.
            boolean textInformed = msg.length() > 0;
            if (!textInformed) {
                msg.append(resources.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED));
            }
            // Concateno o messageStr
            if (this.messageStr != null && this.messageStr.trim().length() > 0) {
                if (textInformed) {
                    msg.append("\n");
                }
                msg.append(this.messageStr);
            }
        } else if (this.messageStr != null && this.messageStr.trim().length() > 0){
            msg.append(this.messageStr);
        } else if (this.getCause() != null) {
            Throwable cause = this.getCause();
            // A nested WebrunException supplies its own show message, and showCause is passed on
            // to it; this base version uses showCause nowhere else.
            if (cause instanceof WebrunException) {
                msg.append(((WebrunException) cause).getShowMessage(resources,
                        showCause));
            } else {
                if (this.getCauseMessage() != null && this.getCauseMessage().trim().length() > 0) {
                    msg.append(this.getCauseMessage());
                }
            }
        } else {
            if (this.getMessage() != null && this.getMessage().trim().length() > 0) {
                msg.append(getMessage());
            }
        }
        return msg.toString();
    }

    public WebrunException(Throwable cause) {
        super(cause);
    }

    /**
     * Returns the label message of the exception
     * 
     * @return the label message
     */
    public ExceptionMessage getLabelMessage() {
        return this.message;
    }

    public WebrunException(Throwable cause, ExceptionMessage message,
            Object... params) {
        this(cause, message);
        this.parameters = params;
    }

    public WebrunException(ExceptionMessage message, String description, Object... params) {
        this.messageStr = description;
        this.message = message;
        this.parameters = params;
    }

    /**
     * Return a user friendly message for the exception
     */
    public final String getShowMessage(Resources resources) {
        // Calls the overridable version with showCause false, so subclass overrides still apply.
        return getShowMessage(resources, false);
    }

    public WebrunException(Throwable cause, ExceptionMessage message) {
        this(cause);
        this.message = message;
    }

    public WebrunException(ExceptionMessage message) {
        this.message = message;
    }

}
