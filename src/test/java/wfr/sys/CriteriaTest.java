/*
 * Writes a Criteria holding one item to an in-memory object stream; the test passes when
 * writeObject throws nothing.
 */
package wfr.sys;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class CriteriaTest {

	@Test
	public void aCriteriaWithItemsCanBeSerialized() throws Exception {
		Criteria criteria = new Criteria();
		criteria.addItem("CODE", 7L);
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(criteria);
	}
}
