package wfr.com;

/**
 * Tipos de atalho da área de trabalho e a função javascript que abre cada um.
 */
public enum WFRShortcutType {

	FORM("openFormShortcut"),

	REPORT("openReportShortcut");

	private final String function;

	private WFRShortcutType(String function) {
		this.function = function;
	}

	public String getFunction() {
		return function;
	}
}
