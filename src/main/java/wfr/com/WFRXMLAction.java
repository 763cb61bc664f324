package wfr.com;

import org.jdom.Element;

/**
 * Ação de um componente definida em XML (contraparte de WFRAction carregada do banco).
 */
public class WFRXMLAction extends WFRAction {

	private static final long serialVersionUID = 1L;

	public WFRXMLAction(String moment, Element action) throws Exception {
		WebrunProperties properties = new WebrunProperties();
		Element params = action.getChild("PARAMS");
		properties.load(params != null ? params : action);
		create(ActionType.getByDescription(action.getAttributeValue("TYPE")), moment, properties);
	}
}
