/*
 * Serializable name-value pair holding a field name and an arbitrary value object. Both start as
 * null and are set only through the setters.
 */
package wfr.com;

import java.io.Serializable;

public class WFRFieldDefaultValue implements Serializable {

	private static final long serialVersionUID = -7307930508243479967L;
	private String fieldName;
	private Object fieldValue;

	public Object getFieldValue() {
		return this.fieldValue;
	}

	public String getFieldName() {
		return this.fieldName;
	}

	public void setFieldName(String fieldname) {
		this.fieldName = fieldname;
	}

	public void setFieldValue(Object value) {
		this.fieldValue = value;
	}

}
