package wfr.util;

import java.util.UUID;

/**
 * Random globally unique identifier, as upper case hexadecimal digits
 * in the 8-4-4-4-12 form.
 */
public class RandomGUID {

	private final String value;

	public RandomGUID() {
		value = UUID.randomUUID().toString().toUpperCase();
	}

	public static String newGUID() {
		return new RandomGUID().toString();
	}

	@Override
	public String toString() {
		return value;
	}
}
