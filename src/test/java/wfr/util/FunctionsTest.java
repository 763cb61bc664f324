/*
 * Checks Functions.toNumber on the same value in US and Brazilian Portuguese forms, where comma
 * and dot swap roles.
 */
package wfr.util;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

/** Values read from text by wfr.util.Functions. */
public class FunctionsTest {

	@Test
	public void aNumberIsReadWithTheSeparatorsOfItsLocale() {
		assertEquals(1234.5, Functions.toNumber("1,234.5", Locale.US));
		assertEquals(1234.5, Functions.toNumber("1.234,5", new Locale("pt", "BR")));
	}
}
