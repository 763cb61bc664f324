/*
 * Writes lines to a temporary file and reads them back through Config, checking how it treats
 * groups, case, comments, values and missing groups.
 */
package wfr.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The grouped settings files that WFRConfig and Resources read. */
public class ConfigTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each call makes a new file, so no two tests share settings.
	 */
	private Config read(String... lines) throws Exception {
		File f = folder.newFile();
		Files.write(f.toPath(), String.join("\n", lines).getBytes(Settings.CHARSET));
		return new Config(f.getPath());
	}

	@Test
	public void repeatedKeysMakeAListAcrossReopenedGroupsIgnoringCase() throws Exception {
		// [SKINS] reopens Skins, so its SKIN value joins the same list after blue; get returns the
		// first value, and the group name keeps its first spelling and is listed once.
		Config c = read("[Skins]", "skin=blue", "[other]", "x=1", "[SKINS]", "SKIN=green");
		assertEquals(Arrays.asList("blue", "green"), c.getList("skins", "Skin"));
		assertEquals("blue", c.get("skins", "skin"));
		assertEquals(Arrays.asList("Skins", "other"), c.getGroupsNames());
	}

	@Test
	public void valueKeepsItsEqualsSignsAndTrailingText() throws Exception {
		// Lines led by ; or # are comments; a value is split at its first =, trimmed at both ends
		// and keeps the " ; c" that follows; a line with no = is a key with an empty value.
		Config c = read("; database", "[db]", " url = jdbc:x://h/db?a=b ; c", "# url=ignored", "flag");
		assertEquals("jdbc:x://h/db?a=b ; c", c.get("db", "url"));
		assertEquals(Arrays.asList(""), c.getList("db", "flag"));
	}

	@Test
	public void itemsBeforeTheFirstGroupBelongToTheUnnamedGroup() throws Exception {
		// For =top, both the group name and the key are empty.
		Config c = read("=top", "name=a", "[g]", "name=b");
		assertEquals("top", c.get("", ""));
		assertEquals("a", c.get("", "name"));
	}

	@Test
	public void missingGroupIsNullOnlyForMapItems() throws Exception {
		// [proxy] is declared but empty, so it gives an empty map; system is never declared, which
		// gives null from getMapItems but an empty list from getList.
		Config c = read("[proxy]");
		assertTrue(c.getMapItems("proxy").isEmpty());
		assertNull(c.getMapItems("system"));
		assertTrue(c.getList("system").isEmpty());
	}

	@Test
	public void aPathThatIsNoFileIsAnEmptyConfiguration() {
		// WFRConfig passes its folder itself when the file name is not given
		Config c = new Config(folder.getRoot().getPath());
		// An absent key reads as an empty string rather than null.
		assertEquals("", c.get("c", "k"));
		assertTrue(c.getGroupsNames().isEmpty());
	}
}
