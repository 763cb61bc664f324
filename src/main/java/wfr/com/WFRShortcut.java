/*
 * Holds a shortcut's id, description, image, position, link and manager flag as a serializable
 * bean. It builds call strings for a report or a form from its type's function, a component id and
 * its code. Equality depends only on the id.
 */
package wfr.com;

import java.io.Serializable;

import unnamed.a;

public class WFRShortcut implements Serializable {

	private static final long serialVersionUID = -6789859688458871934L;

	/**
	 * Stays true until setForManager changes it.
	 */
	private boolean forManager = true;

	private String description;

	private String code;

	private WFRShortcutType type;

	private String id;

	private String imageSource;

	private String positionTop;

	private String positionLeft;

	private String link;

	public void setLink(String link) {
		this.link = link;
	}

	public boolean isForManager() {
		return forManager;
	}

	public String getId() {
		return id;
	}

	public void setForManager(boolean forManager) {
		this.forManager = forManager;
	}

	public String getPositionTop() {
		return positionTop;
	}

	public String getPositionLeft() {
		return positionLeft;
	}

	public String getLink() {
		return link;
	}

	@Override
	public String toString() {
		StringBuilder info = new StringBuilder();
		info.append(a.a("")).append(getId());
		info.append(a.a("")).append(getDescription());
		info.append(a.a("")).append(getImageSource());
		info.append(a.a("")).append(getLink());
		info.append(a.a("")).append(getPositionLeft());
		info.append(a.a("")).append(getPositionTop());
		info.append(a.a("")).append(isForManager());
		return info.toString();
	}

	public String getImageSource() {
		return imageSource;
	}

	/**
	 * The type must be set, since its getFunction() starts the string; the report contributes only
	 * its name.
	 */
	public String getLinkByReport(String componentId, WFRReport report) throws Exception {
		return getType().getFunction() + a.a("") + componentId + a.a("") + getCode() + a.a("") + report.getName() + a.a("");
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setImageSource(String imageSource) {
		this.imageSource = imageSource;
	}

	public String getCode() {
		return code;
	}

	@Override
	public boolean equals(Object object) {
		boolean equals = false;
		if (this == object) {
			equals = true;
		} else if (object instanceof WFRShortcut) {
			WFRShortcut shortcut = (WFRShortcut) object;
			if ((this.getId() != null) && (!this.getId().equals(""))) {
				if ((shortcut.getId() != null) && (!shortcut.getId().equals(""))) {
					equals = this.getId().equals(shortcut.getId());
				}
			}
		}
		return equals;
	}

	public void setType(WFRShortcutType type) {
		this.type = type;
	}

	public void setPositionLeft(String positionLeft) {
		this.positionLeft = positionLeft;
	}

	public WFRShortcutType getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	public String getLinkByForm(String componentId, WFRForm form) throws Exception {
		// The form's width and then its height follow the code, with the type likewise required.
		return getType().getFunction() + a.a("") + componentId + a.a("") + getCode() + a.a("") + form.getWidth() + a.a("") + form.getHeight() + a.a("");
	}

	public void setPositionTop(String positionTop) {
		this.positionTop = positionTop;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
