/*
 * Pairs a value with an integer type code; getObject unwraps a Data to its value and passes any
 * other object through unchanged.
 */
package wfr.sys;

public class Data {

	
	public void setType(int type) {
		this.type = type;
	}
	
	public Data(Object value, int type)
	{
		this.value = value;
		this.type = type;
	}
	private int type;
	private Object value;
	/**
	 * @return Returns the type.
	 */
	public int getType() {
		return type;
	}
	/**
	 * @return Returns the value.
	 */
	public Object getValue() {
		return value;
	}
	public static final Object getObject(Object data)
	{
		if (data instanceof Data )
		{
			return ((Data)data).getValue();
		}
		return data;
	}
	/**
	 * Returns null, not a string, when the value is null.
	 */
	public String toString() {
		if(value != null){
			return value.toString();
		}else{
			return null;
		}
	}
	
	/**
	 * setter
	 */
	
	public void setValue(Object value) {
		this.value = value;
	}
	
	
	
}
