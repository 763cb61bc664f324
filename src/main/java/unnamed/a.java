package unnamed;

/**
 * The call that the code makes around each of its hidden strings.
 * The strings were erased from this tree: it hands back its argument unchanged.
 */
public final class a {

	private a() {
	}

	public static String a(String s) {
		return s;
	}
}
