package wfr.util.biometry.fingerprint.nitgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** No fingerprint reader is here: the driver runs up to loading the reader's native library. */
public class HamsterTest {

	@Test
	public void captureLoadsTheReadersLibraryThroughJna() throws Exception {
		try {
			new Hamster().capture(1, 0);
			fail("captured without a reader");
		} catch (ExceptionInInitializerError e) {
			Throwable cause = e.getCause();
			assertEquals(IllegalArgumentException.class, cause.getClass());
			assertTrue(cause.getMessage(), cause.getMessage().contains("library name"));
		}
	}
}
