/*
 * A WFRSystem subclass in which every override except updateSubconection is a stub. The factory
 * methods return empty lists, the lookups return null and the void hooks do nothing.
 * updateSubconection edits an XML file stored beside the class and named after its simple name. It
 * finds the element for the connection code by XPath, replaces its text with the subconnection's
 * Base64 form and writes the file back. The constructor only hands connection to the superclass.
 */
package wfr.com;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.util.Functions;

public class WFRXMLSystem extends WFRSystem {

	private static final long serialVersionUID = 5232477742527221518L;

	protected List<WebrunProperties> createSystemDataTypes() throws Exception {
		return new ArrayList<WebrunProperties>();
	}

	public void reloadForm(String formName, DBConnection db) throws Exception{}

	protected List<WFRForm> createFormList() throws Exception {
		return new ArrayList<WFRForm>();
	}

	protected void createSystemParameters() throws Exception {}

	protected WFRForm loadForm(DBConnection db, String formName) throws Exception {
		return null;
	}

	public WFRReport getReport(String reportName, DBConnection db) throws Exception {
		return null;
	}

	public List<WFRAction> getActions(String formName) {
		return null;
	}

	protected List<WebrunProperties> createSystemDataDictionary() throws Exception {
		return new ArrayList<WebrunProperties>();
	}

	public WFRForm getForm() {
		return null;
	}

	protected void createSystemProperties() throws Exception {}

	protected List<WFRMenu> createSystemMenus(DBConnection db) throws Exception {
		return new ArrayList<WFRMenu>();
	}

	/**
	 * local is a Boolean, so null throws on unboxing. When it is true, the file is left untouched.
	 */
	public void updateSubconection(Integer connectionCode, String subconnectionName, WFREFile subconnection, Boolean local)throws Exception {
		if(!local){
			String systemPath = Functions.classFolder(this.getClass()) + File.separator + this.getClass().getSimpleName() + a.a("");

			Document doc = new SAXBuilder().build(systemPath);

			String search = a.a("") + connectionCode + a.a("");

			// The connection code is embedded in the XPath, so each connection code selects its
			// own element.
			XPath xpath = XPath.newInstance(a.a("") + search + a.a(""));

			Element el = (Element) xpath.selectSingleNode(doc);

			// Throwing here leaves the file on disk unchanged, because it is written only after
			// the text is replaced.
			if (el == null)
				throw new WFRException(ExceptionMessage.ERROR_SUBCONNECTION_NOT_FOUND);

			el.setText(subconnection.getBase64WFRE());

			// Saves to the same path it was read from, overwriting the earlier file.
			Functions.documentToXMLFile(doc, systemPath);
		}
	}

	protected WFRComponent createSystemComponent() throws Exception {
		return null;
	}

	public Map<String, List<WFRAction>> getAllActions() {
		return null;
	}

	public void reloadReport(String reportName) throws Exception {}

	public WFRXMLSystem(WFREFile connection) throws Exception {
		super(connection);
	}

	public String getProperty(ComponentProperty property) {
		return null;
	}

}
