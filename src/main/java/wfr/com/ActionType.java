/*
 * Maps action type codes and descriptions to enum constants. Both lookups scan values() in order
 * and fall back to UNKNOW rather than null when nothing matches.
 */
package wfr.com;

/**
 * Tipos de ação de um componente, de um formulário ou do sistema.
 */
public enum ActionType {

	UNKNOW(-1, "UNKNOW"),

	CHANGE_VALUE(1, "CHANGE_VALUE"),

	EXECUTE_RULE(12, "EXECUTE_RULE");

	private final int code;

	private final String description;

	private ActionType(int code, String description) {
		this.code = code;
		this.description = description;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	public static ActionType getByCode(int code) {
		for (ActionType type : values()) {
			if (type.code == code) {
				return type;
			}
		}
		return UNKNOW;
	}

	/**
	 * Trims the argument and ignores case, so " change_value " finds CHANGE_VALUE; a null
	 * description gives UNKNOW.
	 */
	public static ActionType getByDescription(String description) {
		if (description != null) {
			for (ActionType type : values()) {
				if (type.description.equalsIgnoreCase(description.trim())) {
					return type;
				}
			}
		}
		return UNKNOW;
	}
}
