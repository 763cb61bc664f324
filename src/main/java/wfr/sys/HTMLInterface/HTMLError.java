package wfr.sys.HTMLInterface;

import java.io.Serializable;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.util.Functions;
import wfr.util.Resources;

/**
 * An error raised while an element or form was being drawn, kept to be shown
 * to the user when the form has loaded.
 */
public class HTMLError implements Serializable {

	private static final long serialVersionUID = 1L;

	public WFRComponent COMPONENT;

	public HTMLElement ELEMENT;

	public WFRForm FORM;

	public Exception EXCEPTION;

	private transient Resources resources;

	public void setResources(Resources resources) {
		this.resources = resources;
	}

	@Override
	public String toString() {
		Resources res = resources != null ? resources
				: (ELEMENT != null ? ELEMENT.getResources() : Resources.getThreadResources());
		Exception ex = EXCEPTION != null ? EXCEPTION : new Exception();
		WFRForm form = FORM != null ? FORM : (COMPONENT != null ? COMPONENT.getForm() : null);
		if (form == null || res == null)
			return ex.getMessage() != null ? ex.getMessage() : ex.toString();
		return Functions.formatError(ex, COMPONENT, form, res);
	}
}
