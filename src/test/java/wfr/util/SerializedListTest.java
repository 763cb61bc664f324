/*
 * Fills a SerializedList backed by a temporary folder with items carrying a GUID, then checks what
 * remove returns and that removing or inserting at an index keeps the other items in order.
 */
package wfr.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SerializedListTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The smallest element the list takes: a fixed GUID, and serializable so it can be stored in
	 * the folder.
	 */
	static class Item implements GUIDInterface, Serializable {
		private static final long serialVersionUID = 1L;
		private final String guid;

		Item(String guid) {
			this.guid = guid;
		}

		public String getGUID() {
			return guid;
		}
	}

	private SerializedList<Item> listOf(String... guids) throws Exception {
		// Each list gets its own new folder, so lists in different tests share no stored items.
		SerializedList<Item> list = new SerializedList<Item>(tmp.newFolder());
		for (String guid : guids)
			list.add(new Item(guid));
		return list;
	}

	@Test
	public void removeGivesBackWhatItRemoved() throws Exception {
		SerializedList<Item> list = listOf("a", "b", "c");
		assertEquals("b", list.remove(1).getGUID());
		// After b is removed, get(0) is a, and removing it by object returns true.
		assertTrue(list.remove(list.get(0)));
	}

	@Test
	public void removeKeepsTheOthersInOrder() throws Exception {
		SerializedList<Item> list = listOf("a", "b", "c", "d", "e", "f", "g", "h");
		list.remove(0);
		assertEquals("bcdefgh", guids(list));
	}

	@Test
	public void addAtAnIndexMovesTheFollowingOnesInOrder() throws Exception {
		SerializedList<Item> list = listOf("a", "b", "c", "d", "e", "f", "g", "h");
		// x goes to index 1, and b through h each move up one place.
		list.add(1, new Item("x"));
		assertEquals("axbcdefgh", guids(list));
	}

	/**
	 * Joins the one-letter GUIDs in index order, so the expected string spells out the order
	 * directly.
	 */
	private static String guids(SerializedList<Item> list) {
		StringBuilder guids = new StringBuilder();
		for (int i = 0; i < list.size(); i++)
			guids.append(list.get(i).getGUID());
		return guids.toString();
	}
}
