/*
 * A menu entry carrying a command string, whose code is the owning system's code followed by the
 * given code.
 */
package wfr.com;

public class WFRMenuGeneric extends WFRMenu {

	private String command;

	public WFRMenuGeneric(WFRSystem system, String description, String code,
			String command) {
		super(system, description, system.getCode() + code);
		this.command = command;
	}

	public String getCommand() {
		return command;
	}
}
