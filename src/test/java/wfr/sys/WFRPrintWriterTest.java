/*
 * Writes through WFRPrintWriter and reads the buffered text back with getSaida; the wrapped writer
 * should receive nothing.
 */
package wfr.sys;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;

import org.junit.Test;

public class WFRPrintWriterTest {

	@Test
	public void buffersWhatIsWrittenInsteadOfPassingItOn() {
		StringWriter target = new StringWriter();
		WFRPrintWriter out = new WFRPrintWriter(target);
		out.print(" first");
		out.println();
		out.write("second ");
		// The leading space, the line break and the trailing space are all dropped.
		assertEquals("firstsecond", out.getSaida());
		assertEquals("", target.toString());
	}

	@Test
	public void keepsLineBreaksOnlyWhenScriptsAreLeftAlone() {
		// The false second argument keeps the newline; setSaida replaces the buffer first.
		WFRPrintWriter out = new WFRPrintWriter(new StringWriter(), false);
		out.setSaida("a");
		out.println();
		out.write("b");
		assertEquals("a\nb", out.getSaida());
	}
}
