package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.util.Resources;

/**
 * Creates the HTMLElement that draws a component, chosen by the component's
 * type.
 */
public class HTMLElementFactory {

	/** Type of the tree view component. */
	static final char TREEVIEW = 'T';

	/** Type of a series of a chart. */
	static final char SERIE = 'P';

	private HTMLElementFactory() {
	}

	/**
	 * @return the class of element that draws components of the given type,
	 *         or null when components of that type have no element
	 */
	private static Class<? extends HTMLElement> getElementClass(char type) {
		switch (type) {
		case HTMLElement.EDIT:
			return HTMLEdit.class;
		case HTMLElement.MEMO:
			return HTMLMemo.class;
		case HTMLElement.COMBOBOX:
			return HTMLComboBox.class;
		case HTMLElement.GRID:
			return HTMLGrid.class;
		case HTMLElement.HIDDEN:
			return HTMLHidden.class;
		case HTMLElement.DETAILPANEL:
			return HTMLDetailPanel.class;
		case HTMLElement.TREEVIEWLEVEL:
			return HTMLTreeViewLevel.class;
		case HTMLElement.CHART:
			return HTMLChart.class;
		case HTMLElement.DUALLIST:
			return HTMLDualList.class;
		case HTMLElement.RADIOGROUP:
			return HTMLRadioGroup.class;
		case HTMLElement.CHECKBOX:
			return HTMLCheckbox.class;
		case HTMLElement.LOOKUP:
			return HTMLLookup.class;
		case HTMLElement.BEVEL:
			return HTMLPanel.class;
		case TREEVIEW:
			return HTMLTreeview.class;
		case SERIE:
			return HTMLSerie.class;
		default:
			return null;
		}
	}

	/**
	 * @return the element that draws the component, or null when its type has
	 *         no element
	 */
	public static HTMLElement getInstance(HTMLInterface htmli, WFRData data, WFRComponent component,
			WFRSystem sys, ResultSet rs, PrintWriter out) throws Exception {
		if (component == null)
			return null;
		switch (component.getType()) {
		case HTMLElement.EDIT:
			return new HTMLEdit(htmli, data, sys, component, rs, out);
		case HTMLElement.MEMO:
			return new HTMLMemo(htmli, data, sys, component, rs, out);
		case HTMLElement.COMBOBOX:
			return new HTMLComboBox(htmli, data, sys, component, rs, out);
		case HTMLElement.GRID:
			return new HTMLGrid(htmli, data, sys, component, rs, out);
		case HTMLElement.HIDDEN:
			return new HTMLHidden(htmli, data, sys, component, rs, out);
		case HTMLElement.DETAILPANEL:
			return new HTMLDetailPanel(htmli, data, sys, component, rs, out);
		case HTMLElement.TREEVIEWLEVEL:
			return new HTMLTreeViewLevel(htmli, data, sys, component, rs, out);
		case HTMLElement.CHART:
			return new HTMLChart(htmli, data, sys, component, rs, out);
		case HTMLElement.DUALLIST:
			return new HTMLDualList(htmli, data, sys, component, rs, out);
		case HTMLElement.RADIOGROUP:
			return new HTMLRadioGroup(htmli, data, sys, component, rs, out);
		case HTMLElement.CHECKBOX:
			return new HTMLCheckbox(htmli, data, sys, component, rs, out);
		case HTMLElement.LOOKUP:
			return new HTMLLookup(htmli, data, sys, component, rs, out);
		case HTMLElement.BEVEL:
			return new HTMLPanel(htmli, data, sys, component, rs, out);
		case TREEVIEW:
			return new HTMLTreeview(htmli, data, sys, component, rs, out);
		case SERIE:
			return new HTMLSerie(htmli, data, sys, component, rs, out);
		default:
			return null;
		}
	}

	/**
	 * @return a hidden element holding the component's value, whatever the
	 *         component's type
	 */
	public static HTMLHidden getHiddenInstance(HTMLInterface htmli, WFRData data, WFRComponent component,
			WFRSystem sys, ResultSet rs, PrintWriter out) throws Exception {
		return new HTMLHidden(htmli, data, sys, component, rs, out);
	}

	/**
	 * @return the name of the component's kind, translated when the resources
	 *         know it
	 */
	public static String getComponentName(WFRComponent component, Resources resources) {
		Class<? extends HTMLElement> elementClass = getElementClass(component.getType());
		String name = elementClass != null ? elementClass.getSimpleName().substring(4)
				: String.valueOf(component.getType());
		return resources != null ? resources.getString(name, name) : name;
	}
}
