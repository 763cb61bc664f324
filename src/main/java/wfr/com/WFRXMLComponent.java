/*
 * Turns one XML element into a form component. The constructor takes a code from a shared counter
 * and the component type from the first character of an attribute. It stores form before building
 * properties, because properties ask form.getSystem() for GUID codes. It then builds properties
 * and actions grouped by event type and passes both to create.
 */
package wfr.com;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

import unnamed.a;

public class WFRXMLComponent extends WFRComponent {

	private static final long serialVersionUID = -740108140627706904L;

	private Element element;

	/**
	 * Shared by every instance; getXMLGenCode adds one before returning, so the first code handed
	 * out is 100000001.
	 */
	private static int maxXMLCode = 100000000;

	protected static synchronized int getXMLGenCode() {(maxXMLCode)++;
		return maxXMLCode;
	}

	/**
	 * The map is assigned to actions before it is filled, so the field and the return value are
	 * one map. Two action elements of one type, with 1 and 2 children, give one key holding 3
	 * actions.
	 */
	protected Map<String, List<WFRAction>> createComponentActions() throws Exception {
		Map<String, List<WFRAction>> retorno = null;

		retorno = new HashMap<String, List<WFRAction>>();
		this.actions = retorno;
		dependentFields = new ArrayList<String>();
		List<Element> actions = element.getChildren(a.a(""));

		for(int i = 0; i < actions.size(); i++) {

			Element action = actions.get(i);
			List<WFRAction> componentActionsByType = retorno.get(action.getAttribute(a.a("")).getValue());

			if (componentActionsByType == null) {
				componentActionsByType = new ArrayList<WFRAction>();
				retorno.put(action.getAttribute(a.a("")).getValue(), componentActionsByType);
			}

			List<Element> filhasAction = action.getChildren(a.a(""));

			for(int j = 0; j < filhasAction.size(); j++)
				componentActionsByType.add(new WFRXMLAction(action.getAttribute(a.a("")).getValue(), filhasAction.get(j)));
		}

		return retorno;
	}

	protected WebrunProperties createComponentProperties() throws Exception {
		WebrunProperties retorno = new WebrunProperties();
		Iterator<Element> it = element.getChildren(a.a("")).iterator();
		while (it.hasNext()) {
			Element el = it.next();
			String valor = "";

			valor = el.getValue();
			if (valor == null)
				valor = "";

			// For one attribute name, matched ignoring case, the element text is swapped for the
			// system's GUID code of that text.
			if(el.getAttribute(a.a("")).getValue().equalsIgnoreCase(a.a("")))
				valor = String.valueOf(form.getSystem().getGuidCode(el.getValue()));

			retorno.put(el.getAttribute(a.a("")).getValue(), valor);
		}

		return retorno;
	}

	public WFRXMLComponent(WFRForm form, Element element) throws Exception
	{
		this.element = element;
		this.code = getXMLGenCode();
		// An empty attribute value makes charAt(0) throw.
		this.type = element.getAttribute(a.a("")).getValue().charAt(0);
		this.formCode = form.getCode();
		this.form = form;

		WebrunProperties properties = createComponentProperties();
		Map<String, List<WFRAction>> eventsTemp = createComponentActions();

		create(db, form, properties, eventsTemp);
	}
}
