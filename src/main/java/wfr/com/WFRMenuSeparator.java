/*
 * A marker entry in a menu list, optionally carrying a code.
 */
package wfr.com;

public class WFRMenuSeparator extends WFRMenu {

	public WFRMenuSeparator() {
	}

	public WFRMenuSeparator(WFRSystem system, String code) {
		super(system);
		this.code = code;
	}
}
