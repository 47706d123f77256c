/*
 * Resolves a numeric key to a string that depends on the key alone, never on the cache array; for
 * example, 42 gives "42".
 */
package app.strings;

/**
 * Stand-in for the program's string table, which this project does not have. It decodes
 * nothing: a key resolves to its own digits, so equal keys give equal strings and different
 * keys different ones.
 */
class Tables {

	static String lookup(long value, String[] cache) {
		return Long.toString(value);
	}

}
