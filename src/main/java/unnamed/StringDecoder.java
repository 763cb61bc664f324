package unnamed;

/**
 * The call that the code makes around its hidden strings.
 * The strings were erased from this tree: it hands back its argument unchanged.
 */
public final class StringDecoder {

	private StringDecoder() {
	}

	public static String decode(String s) {
		return s;
	}
}
