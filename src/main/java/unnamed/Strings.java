package unnamed;

/**
 * The calls that the code makes around its hidden strings.
 * The strings were erased from this tree: each hands back its argument unchanged.
 */
public final class Strings {

	private Strings() {
	}

	public static String decrypt(String s) {
		return s;
	}

	public static String text(String s) {
		return s;
	}
}
