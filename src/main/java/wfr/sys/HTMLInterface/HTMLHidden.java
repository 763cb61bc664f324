package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;

/**
 * A component that the user doesn't see but whose value travels with the form.
 */
public class HTMLHidden extends HTMLElement {

	private static final long serialVersionUID = 1L;

	public HTMLHidden(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent component, ResultSet rs,
			PrintWriter out) throws Exception {
		super(htmli, data, sys, component, rs, out);
	}
}
