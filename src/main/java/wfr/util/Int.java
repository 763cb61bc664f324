package wfr.util;

/**
 * Mutable int holder, for values passed in and handed back by a method.
 */
public class Int {

	private int value;

	public Int(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
