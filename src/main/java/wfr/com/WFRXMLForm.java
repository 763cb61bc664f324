/*
 * Builds a form from XML, either from a given element or from a named child of a file's root. Text
 * and number properties are read by XPath into a WebrunProperties that the constructors pass to
 * create. getInt parses numeric text and sends anything else to sys.getGuidCode. createComponents
 * makes one WFRXMLComponent per child element and keeps it only if its creation condition passes.
 * updateLog rewrites the text of one selected element.
 */
package wfr.com;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.util.Functions;
import wfr.util.Logger;

@SuppressWarnings("unused")
public class WFRXMLForm extends WFRForm {

	private static final long serialVersionUID = 8576098794966250779L;
	private static Logger logger = Logger.getLogger(WFRXMLForm.class);

	private Element element;

	/**
	 * Compiles the XPath on every call and returns the matched element's text. It returns null
	 * both when nothing matches and when any exception occurs, so callers cannot tell the two
	 * apart.
	 */
	@SuppressWarnings("unchecked")
	private String getString(Element el, String property) {
		String ret = null;

		try {

			Element formElement = null;
			XPath xpath = XPath.newInstance(a.a("") + property + a.a(""));

			if ((formElement = (Element) xpath.selectSingleNode(el)) != null)
				ret = formElement.getValue();
		}
		catch(Exception ex) {
			ret = null;
		}

		return ret;
	}

	/**
	 * For example, "42" gives 42. A missing property (null), a blank one or a non-numeric one all
	 * go to sys.getGuidCode instead, so sys must be set before this is called.
	 */
	private int getInt(Element el, String property) {
		int retorno = 0;

		String str = getString(el, property);

		if (str != null && str.trim().length() > 0 && Functions.isNumeric(str))
			retorno = Integer.parseInt(str);
		else
			retorno = sys.getGuidCode(str);

		return retorno;
	}

	@SuppressWarnings("unchecked")
	protected WebrunProperties createFormProperties() throws Exception {

		WebrunProperties retorno = new WebrunProperties();

		// The first entry holds the GUID code of an attribute; the second holds the raw value of
		// an attribute.
		retorno.put(a.a(""), sys.getGuidCode(element.getAttribute(a.a("")).getValue()));
		retorno.put(a.a(""), element.getAttribute(a.a("")).getValue());

		retorno.put(a.a(""), getString(element, a.a("")));

		retorno.put(a.a(""), getInt(element, a.a("")));
		retorno.put(a.a(""), getInt(element, a.a("")));
		retorno.put(a.a(""), getInt(element, a.a("")));
		retorno.put(a.a(""), getInt(element, a.a("")));
		retorno.put(a.a(""), getInt(element, a.a("")));
		retorno.put(a.a(""), getInt(element, a.a("")));
		retorno.put(a.a(""), getInt(element, a.a("")));
		retorno.put(a.a(""), getInt(element, a.a("")));
		retorno.put(a.a(""), getInt(element, a.a("")));
		retorno.put(a.a(""), getInt(element, a.a("")));
		retorno.put(a.a(""), getInt(element, a.a("")));

		retorno.put(a.a(""), getInt(element, a.a("")));
		retorno.put(a.a(""), getInt(element, a.a("")));
		retorno.put(a.a(""), getInt(element, a.a("")));
		retorno.put(a.a(""), getInt(element, a.a("")));
		retorno.put(a.a(""), getInt(element, a.a("")));
		retorno.put(a.a(""), getInt(element, a.a("")));

		// These keep null when the element is absent. Reading them through getString(key, true)
		// later yields "" instead.
		retorno.put(a.a(""), getString(element, a.a("")));
		retorno.put(a.a(""), getString(element, a.a("")));
		retorno.put(a.a(""), getString(element, a.a("")));
		retorno.put(a.a(""), getString(element, a.a("")));
		retorno.put(a.a(""), getString(element, a.a("")));
		retorno.put(a.a(""), getString(element, a.a("")));
		retorno.put(a.a(""), getString(element, a.a("")));
		retorno.put(a.a(""), getString(element, a.a("")));

		return retorno;

	}

	/**
	 * Components keep the document order of the child elements; each one is created through its
	 * constructor, which needs this form.
	 */
	protected List<WFRComponent> createComponentsList() throws Exception {

		ArrayList<WFRComponent> list = new ArrayList<WFRComponent>();

		ArrayList<Element> children = new ArrayList<Element>(element.getChildren(a.a("")));
		children.trimToSize();

		for (int i = 0, m = children.size(); i < m; i++) {
			Element el = children.get(i);
			WFRComponent comp = new WFRXMLComponent(this, el);
			list.add(comp);
		}

		list.trimToSize();
		return list;
	}

	/**
	 * sys and element must be assigned before the properties are built, because both are read
	 * while building them.
	 */
	public WFRXMLForm(WFRSystem sys, DBConnection db, Element element) throws Exception {
		this.db = db;
		this.sys = sys;
		this.element = element;
		this.resources = sys.getResources();
		this.formProperties = createFormProperties();

		create(createFormProperties());
	}

	/**
	 * tabs is replaced on each call, so earlier tab groupings are dropped.
	 */
	protected void createComponents(Element doc) throws Exception {
		tabs = new HashMap<>();

		List<Element> children = doc.getChildren(a.a(""));

		for (int i = 0, m = children.size(); i < m; i++) {
			Element el = children.get(i);
			WFRComponent comp = new WFRXMLComponent(this, el);

			boolean incluir = true;

			// A non-empty creation condition is run as a query with argument 1. The component is
			// kept only if the query returns at least one row. Any exception, including a failing
			// query, excludes it.
			if(comp.getProperty(ComponentProperty.CONDICAO_CRIACAO).length() > 0){
				try{
					ResultSet rs = null;

					try	{
						rs = db.getResultSet(comp.getProperty(ComponentProperty.CONDICAO_CRIACAO), 1);

						incluir = rs.next();
					}
					finally{
						DBConnection.close(rs);
					}
				}
				catch (Exception ex){
					incluir = false;
				}
			}

			if(incluir){
				// Only kept components reach ownComponents and are placed under the tab named by
				// their property.
				ownComponents.add(comp);

				addComponent(comp, comp.getProperty(ComponentProperty.ABA));
			}
		}
	}

	/**
	 * Parse and build failures are logged with the system code and then rethrown. If the root has
	 * no matching child, element is null and createFormProperties fails on it.
	 */
	public WFRXMLForm(WFRSystem sys, DBConnection db, String path) throws Exception {
		this.db = db;
		this.sys = sys;
		this.resources = sys.getResources();

		Document doc = null;
		SAXBuilder builder;

		try {
			builder = new SAXBuilder();
			doc = builder.build(new File(path));
			this.element = doc.getRootElement().getChild(a.a(""));

			create(createFormProperties());
		}
		catch (Exception ex)
		{
			logger.error("", sys.getCode(), ex);
			throw ex;
		}
	}

	/**
	 * db is not used. If the XPath selects nothing, the method leaves the document unchanged.
	 */
	@SuppressWarnings("unchecked")
	protected void updateLog(boolean changed, DBConnection db) throws Exception {
		// update log
		XPath xpath = XPath.newInstance(a.a(""));
		Element logElement = null;

		if ((logElement = (Element) xpath.selectSingleNode(element)) != null)
			logElement.setText(changed ? "" : "");

	}

}
