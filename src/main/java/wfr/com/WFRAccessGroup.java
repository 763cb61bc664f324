/*
 * Holds an access group identified by a code and ordered by description, along with its users and
 * four permission maps. The maps are keyed by menu, by report, by form, and by form plus
 * component. setPermission stores a permission in one map chosen by its type letter. getPermission
 * reads from one map chosen by which arguments are non-null. The setters are synchronized, but the
 * getters and the user list are not.
 */
package wfr.com;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.a;

public class WFRAccessGroup implements Comparable<WFRAccessGroup>, Serializable {
	/**
	 * Report permissions, keyed by report id.
	 */
	private HashMap<String, WFRAccessPermission> repPerms;
	private static final long serialVersionUID = -3269840155872691529L;
	/**
	 * Component permissions, keyed as form + '@' + component; for example form "12" and component
	 * "5" give "12@5".
	 */
	private HashMap<String, WFRAccessPermission> comPerms = new HashMap<String, WFRAccessPermission>();
	/**
	 * A single static instance shared by every caller.
	 */
	public static final WFRAccessGroup DEFAULT_GROUP = new WFRAccessGroup(
			"", a
					.a(""));
	private HashMap<String, WFRAccessPermission> formPerms = new HashMap<String, WFRAccessPermission>();

	public WFRAccessPermission getMenuPermission(String menu) {
		return menuPerms.get(menu);
	}

	public synchronized void setFormPermission(String form, WFRAccessPermission p) {
		formPerms.put(form, p);
	}

	private String code;

	public String getCode() {
		return code;
	}

	/**
	 * Only the types 'C', 'F', 'R' and 'M' are stored. Any other type, such as the 'D' of a
	 * default instance, is silently dropped.
	 */
	public synchronized void setPermission(WFRAccessPermission p) {
		switch (p.getType()) {
		case 'C':
			setComponentPermission(p.getForm(), p.getComponent(), p);
			break;
		case 'F':
			setFormPermission(p.getForm(), p);
			break;
		case 'R':
			setReportPermission(p.getReport(), p);
			break;
		case 'M':
			setMenuPermission(p.getMenu(), p);
			break;
		default:
			break;
		}
	}

	/**
	 * Plain list; addUser does not check for duplicates.
	 */
	private List<WFRAccessUser> users = new ArrayList<WFRAccessUser>();

	public List<WFRAccessUser> getUsers() {
		return users;
	}

	private String description;
	private HashMap<String, WFRAccessPermission> menuPerms;

	public WFRAccessGroup(String code, String description) {
		repPerms = new HashMap<String, WFRAccessPermission>();
		menuPerms = new HashMap<String, WFRAccessPermission>();
		this.code = code;
		this.description = description;
	}

	/**
	 * Sorts by description, so a null description throws NullPointerException.
	 */
	public int compareTo(WFRAccessGroup g) {
		return description.compareTo(g.getDescription());
	}

	public synchronized void setReportPermission(String report,
			WFRAccessPermission p) {
		repPerms.put(report, p);
	}

	public WFRAccessPermission getFormPermission(String form) {
		return formPerms.get(form);
	}

	public String getDescription() {
		return description;
	}

	public synchronized void setComponentPermission(String form,
			String component, WFRAccessPermission p) {
		// A form or component id that contains '@' could produce the same key as a different pair.
		comPerms.put(form + '@' + component, p);
	}

	/**
	 * Membership is decided by the user's equals method.
	 */
	public boolean hasUser(WFRAccessUser u) {
		return users.indexOf(u) != -1;
	}

	public synchronized void setMenuPermission(String menu,
			WFRAccessPermission p) {
		menuPerms.put(menu, p);
	}

	public void addUser(WFRAccessUser u) {
		users.add(u);
	}

	/**
	 * Menu takes precedence over report, report over component, and component over form. Passing
	 * form and component with menu and report both null looks up "form@component". The method
	 * returns null when all four arguments are null or when no entry exists.
	 */
	public WFRAccessPermission getPermission(String form, String component,
			String report, String menu) {
		if (menu != null) {
			return getMenuPermission(menu);
		} else if (report != null) {
			return getReportPermission(report);
		} else if (form != null && component != null) {
			return getComponentPermission(form, component);
		} else if (form != null) {
			return getFormPermission(form);
		}
		return null;
	}

	public WFRAccessPermission getComponentPermission(String form,
			String component) {
		return comPerms.get(form + '@' + component);
	}

	public WFRAccessPermission getReportPermission(String report) {
		return repPerms.get(report);
	}
}
