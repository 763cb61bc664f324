/*
 * Exception for a user who is not logged in, carrying the user and password it was built with. Its
 * getShowMessage differs from the base: with no label, or the empty-string label, it shows the
 * cause's text; with a label it formats the localized text and adds a handled or default message
 * when that text comes out empty.
 */
package wfr.exceptions;

import wfr.util.Functions;
import wfr.util.Resources;

public class WFRUserNotLogged extends WebrunException {

	private String user = "";

	private static final long serialVersionUID = -139342458314448581L;

	private String pass = "";

	public WFRUserNotLogged(ExceptionMessage message, String user,
			String password) {
		super(message);
		this.user = user;
		this.pass = password;
	}

	/**
	 * Non-blank text goes through Functions.handleUserErrorMessage; null or blank text is replaced
	 * by the ERROR_ERROR_NOT_SPECIFIED string.
	 */
	private String getExceptionMessage(String message, Resources resources) {
		if (message != null && message.trim().length() > 0) {
			message = Functions.handleUserErrorMessage(message);
		} else {
			message = resources.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
		}
		return message;
	}

	public WFRUserNotLogged(Throwable cause, ExceptionMessage message) {
		super(cause, message);
	}

	public WFRUserNotLogged(ExceptionMessage message, String user,
			String password, Object... params) {
		super(message, params);
		this.user = user;
		this.pass = password;
	}

	@Override
	public String getShowMessage(Resources resources, boolean showCause) {
		StringBuilder msg = new StringBuilder();
		// show message for user errors
		if (this.message == null
				|| this.message == ExceptionMessage.LABEL_EMPTY_STRING) {
			// A WebrunException cause gives its own show message; any other cause gives its
			// getMessage text. With no cause, this exception's own getMessage is used.
			if (this.getCause() != null) {
				Throwable cause = this.getCause();
				if (cause instanceof WebrunException) {
					// get cause message
					msg.append(((WebrunException) cause).getShowMessage(
							resources, showCause));
				} else {
					if (this.getCauseMessage() != null) {
						msg.append(this.getCauseMessage());
					}
				}
			} else {
				if (this.getMessage() != null) {
					msg.append(this.getMessage());
				}
			}
			// cria a msg de controlados
		} else {
			String msgExp;
			if (this.parameters != null) {
				// Each parameter is used as a resource key and translated before the label is
				// formatted.
				if (this.localizeParameters) {
					Object[] values = new Object[this.parameters.length];
					for (int x = 0; x < this.parameters.length; x++) {
						values[x] = resources
								.getString((String) this.parameters[x]);
					}
					msgExp = resources.getString(this.message, values);
				} else {
					msgExp = resources.getString(this.message, this.parameters);
				}
			} else {
				msgExp = resources.getString(this.message);
			}
			msg.append(msgExp);
			// An empty formatted text is followed by a newline and the getExceptionMessage result,
			// so the user still gets a fallback message.
			if (msgExp.length() == 0) {
				msg.append("\n").append(
						this.getExceptionMessage(this.getMessage(), resources));
			}
			// showCause adds the cause's message on its own line after the formatted text.
			if (showCause) {
				msg.append("\n").append(this.getCauseMessage());
			}
		}
		return msg.toString();
	}

	public String getPassword() {
		return pass;
	}

	public WFRUserNotLogged(Throwable cause) {
		super(cause);
	}

	public WFRUserNotLogged(ExceptionMessage message) {
		super(message);
	}

	public String getUser() {
		return user;
	}

}
