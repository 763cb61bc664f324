/*
 * Holds one tab: parses a raw name made of a two-digit order, one separator character and a label,
 * collects the components added to it and sorts by order.
 */
package wfr.com;

import java.util.ArrayList;
import java.util.List;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.util.Resources;

public class WFRTab implements Comparable<WFRTab> {
	private String name;
	private Integer order;
	
	public List<WFRComponent> getComponents() {
		return components;
	}

	public String getName() {
		return name;
	}

	private List<WFRComponent> components;
	
	public WFRTab(String name, Resources res) {
		this(name, res, false);
	}
	
	private boolean searchTab = false;
	public boolean isSearchTab() {
		return searchTab;
	}
	
	/**
	 * "02 Datos" gives order 2 and name "Datos". A null or empty name, a name shorter than three
	 * characters or a non-numeric prefix falls back to the insert label with order 0; then a fixed
	 * regex is stripped from the name.
	 */
	public WFRTab(String name, Resources res, boolean searchTab) {
		this.searchTab = searchTab;
		
		try {
			if (name == null || name.length() == 0) {
				this.name = res.getString(ExceptionMessage.LABEL_INSERT);
				this.order = 0;
			} else {
				this.name = name.substring(3, name.length()).trim();
				this.order = new Integer(name.substring(0, 2));
			}
		} catch (Exception e) {
			this.name = res.getString(ExceptionMessage.LABEL_INSERT);
			this.order = 0;
		}
		
		components = new ArrayList<WFRComponent>();
		this.name = this.name.replaceAll(a.a(""), "");
	}

	public void addComponent(WFRComponent component) {
		components.add(component);
	}

	public Integer getOrder() {
		return order;
	}

	public int compareTo(WFRTab t) {
		return this.order.compareTo(t.getOrder());
	}
}
