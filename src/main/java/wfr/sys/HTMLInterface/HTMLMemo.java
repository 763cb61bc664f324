package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;

/**
 * A text area of several lines (plain or rich text) bound to a field of the form.
 */
public class HTMLMemo extends HTMLElement {

	private static final long serialVersionUID = 1L;

	public HTMLMemo(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent component, ResultSet rs,
			PrintWriter out) throws Exception {
		super(htmli, data, sys, component, rs, out);
	}
}
