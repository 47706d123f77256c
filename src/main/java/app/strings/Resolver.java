package app.strings;

/**
 * Resolves a string constant by its numeric key, using this class's own table.
 */
public class Resolver {

	private static final String[] cache = new String[1];

	static {
		cache[0] = "";
	}

	public static String resolve(long value) {
		return Tables.lookup(value, cache);
	}

}
