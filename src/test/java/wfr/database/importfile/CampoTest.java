/*
 * Checks Campo's fixed-width reads: the field from 2 to 7 of the line is trimmed, bounds past the
 * line are clamped, and null or empty ranges give empty text.
 */
package wfr.database.importfile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CampoTest {

	@Test
	public void extractsTheTrimmedColumnOfAFixedWidthLine() {
		assertEquals("ABC", new Campo("code", 2, 7, "S").extractValue("01 ABC 999"));
	}

	@Test
	public void clampsTheColumnToTheLineAndAnswersEmptyForNoLine() {
		Campo campo = new Campo("tail", -3, 50, "S");
		assertEquals("01 ABC", campo.extractValue("01 ABC"));
		assertEquals("", campo.extractValue(null));
		assertEquals("", new Campo("none", 5, 5, "S").extractValue("01 ABC"));
	}
}
