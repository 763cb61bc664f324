package wfr.rules;

/**
 * Web service access of the rules of a system (one per rule manager).
 */
public class WebServiceImporter {

	public WebServiceImporter() {
	}
}
