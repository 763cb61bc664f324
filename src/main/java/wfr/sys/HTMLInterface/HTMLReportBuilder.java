/*
 * Builds a form exactly as HTMLForm does, taking the request from HTMLInterface.CURRENT_REQUEST.
 * After the elements are created, each one is switched to report display.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;

import wfr.com.WFRSystem;
import wfr.sys.WFRData;

/**
 * A form drawn as a report: its elements are shown for reading.
 */
public class HTMLReportBuilder extends HTMLForm {

	public HTMLReportBuilder(HTMLInterface htmli, WFRSystem sys, String formCode, WFRData data, PrintWriter out,
			String criteria, boolean search, boolean loadData, boolean reload) throws Exception {
		super(htmli, sys, formCode, data, out, criteria, search, loadData, reload, HTMLInterface.CURRENT_REQUEST.get());
	}

	@Override
	public void createElements() throws Exception {
		// Must run first: it fills the elements that the loop then marks.
		super.createElements();
		for (HTMLElement element : elements)
			element.setReport(true);
	}
}
