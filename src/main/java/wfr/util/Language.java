package wfr.util;

import java.util.Locale;

/**
 * A language offered to the users: its locale and the name shown for it.
 */
public class Language {

	private final Locale locale;
	private final String name;

	public Language(Locale locale, String name) {
		this.locale = locale;
		this.name = name;
	}

	public Locale getLocale() {
		return locale;
	}

	@Override
	public String toString() {
		return name;
	}
}
