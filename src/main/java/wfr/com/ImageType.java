/*
 * Lists the background image modes of a form, each paired with a CSS background-repeat value
 * (empty for STRETCH), and finds a mode by its trimmed description, ignoring case.
 */
package wfr.com;

/**
 * Modos de exibição da imagem de fundo de um formulário.
 */
public enum ImageType {

	STRETCH("STRETCH", ""),

	CENTER("CENTER", "no-repeat"),

	TILE("TILE", "repeat");

	private final String description;

	private final String cssKey;

	private ImageType(String description, String cssKey) {
		this.description = description;
		this.cssKey = cssKey;
	}

	public String getDescription() {
		return description;
	}

	public String getCssKey() {
		return cssKey;
	}

	public static ImageType getByDescription(String description) {
		if (description != null) {
			for (ImageType type : values()) {
				if (type.description.equalsIgnoreCase(description.trim())) {
					return type;
				}
			}
		}
		// An unknown or null description gives null rather than a default mode, so callers must
		// check the result.
		return null;
	}
}
