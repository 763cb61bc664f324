/*
 * Each param call builds metadata holding one entry for a Java class name and reads the text as a
 * Variant of that type; conversionMessage returns the message shown for a rejected text. The tests
 * fix the accepted forms: decimal comma, blank as null, Portuguese logical words and day-first
 * dates.
 */
package wfr.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Calendar;

import org.junit.Test;

import wfr.exceptions.WFRRuleException;
import wfr.sys.Data;

/**
 * Rule parameters are read from text with the type of the rule's metadata
 * (as RuleCommandLineExecutor and WFRFormData do), values of Java objects go
 * through VariantPool.
 */
public class VariantConversionTest {

	/** Reads the text the way a rule parameter of that Java class is read. */
	private static Variant param(String javaClass, String text) throws WFRRuleException {
		// The metadata holds only this entry, so index 0 is the parameter just added.
		WFRRuleMetaData md = new WFRRuleMetaData();
		md.add(javaClass);
		return new Variant(md.get(0), text);
	}

	private static String conversionMessage(String javaClass, String text) {
		try {
			param(javaClass, text);
		} catch (WFRRuleException e) {
			return e.getShowMessage(null, false);
		}
		// Reached only if the text was accepted; the return after fail is never reached.
		fail(text + " was read as " + javaClass);
		return null;
	}

	@Test
	public void decimalCommaTextIsReadAsAFractionAndWrittenBackPlain() throws Exception {
		// The dot groups thousands and the comma marks the fraction, with blanks around dropped:
		// 1.234,50 is 1234.5, written back with no grouping and no trailing zero.
		Variant v = param("java.lang.Double", " 1.234,50 ");
		assertEquals(1234.5, v.getDouble().doubleValue(), 0);
		assertEquals("1234.5", v.getString());
	}

	@Test
	public void textThatIsNotOfTheTypeIsAConversionErrorNamingTheText() {
		// 2,5 has a fraction, so an int refuses it; 31 February is refused rather than rolled over
		// into March.
		assertEquals("Erro de convers\u00e3o: \"2,5\" para Inteiro!", conversionMessage("int", "2,5"));
		assertEquals("Erro de convers\u00e3o: \"talvez\" para L\u00f3gico!", conversionMessage("boolean", "talvez"));
		assertEquals("Erro de convers\u00e3o: \"31/02/2020\" para Data!", conversionMessage("java.sql.Date", "31/02/2020"));
	}

	@Test
	public void blankTextIsNullExceptForAStringParameter() throws Exception {
		// Blank text is the NULL type for a number, while a string parameter keeps its spaces.
		assertSame(WFRRuleType.NULL, param("java.lang.Long", "  ").getType());
		assertEquals("  ", param("java.lang.String", "  ").getString());
	}

	@Test
	public void logicalWordsOfTheUsersLanguageAreRead() throws Exception {
		assertTrue(param("java.lang.Boolean", "Sim").getBoolean());
		assertFalse(param("java.lang.Boolean", "n\u00e3o").getBoolean());
		// A true word also reads as the number 1.
		assertEquals(Long.valueOf(1), param("java.lang.Boolean", "v").getLong());
	}

	@Test
	public void dateTextRoundTripsWithItsTimeOnlyWhenItHasOne() throws Exception {
		// ISO date text is accepted and written back day first with no time; text with hours and
		// minutes comes back with seconds added and keeps its hour.
		assertEquals("05/03/2021", param("java.util.Date", "2021-03-05").getString());
		Variant withTime = param("java.sql.Timestamp", "05/03/2021 14:30");
		assertEquals("05/03/2021 14:30:00", withTime.getString());
		Calendar c = Calendar.getInstance();
		c.setTime(withTime.getDate());
		assertEquals(14, c.get(Calendar.HOUR_OF_DAY));
	}

	@Test
	public void pooledValuesConvertBetweenNumberTextAndLogical() throws Exception {
		// VariantPool wraps Java values: numeric text reads as a long, a nonzero long as true, and
		// a Data holding 12.50 prints as 12.5.
		assertEquals(Long.valueOf(42), VariantPool.get("42").getLong());
		assertEquals(0.5, VariantPool.get(Float.valueOf(0.5f)).getDouble().doubleValue(), 0);
		assertTrue(VariantPool.get(Long.valueOf(3)).getBoolean());
		assertEquals("12.5", VariantPool.get((Object) new Data(new java.math.BigDecimal("12.50"), 2)).getString());
	}
}
