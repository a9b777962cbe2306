package xjava.utilities;

import java.util.ArrayList;

/**
 * Command line options of a program. Each put() registers one option; getArgs() reads argv and
 * returns one slot per option, in put order, null where the option is absent.
 */
public class xArgs {

	private final ArrayList<String> keys = new ArrayList<>();   // "-opt  <placeholder>" as given
	private final ArrayList<String> names = new ArrayList<>();  // option name: first token of the key
	private final ArrayList<Character> types = new ArrayList<>(); // 's' String, 'i' Integer, 'd' Double, 'b' flag
	private final ArrayList<String> helps = new ArrayList<>();
	private final ArrayList<Integer> counts = new ArrayList<>(); // -1: one value, 0: any number, N: at most N

	/** Option with one value ('s', 'i', 'd') or none ('b'). */
	public xArgs put(String key, char type, String help) {
		return put(key, type, help, -1);
	}

	/** Option with a list of values: count 0 = any number (also none), N > 0 = at most N. */
	public xArgs put(String key, char type, String help, int count) {
		keys.add(key);
		names.add(key.trim().split("\\s+")[0]);
		types.add(type);
		helps.add(help);
		counts.add(count);
		return this;
	}

	/**
	 * Reads argv. A single value is a String, Integer or Double; a list is a String[], int[] or
	 * double[] (possibly empty); a flag gives Boolean.TRUE. A list ends at the next option name,
	 * so negative numbers are values. "-u" prints the usage and ends the program; an unknown
	 * option, a missing value or a bad number prints an error line and the usage, then ends it.
	 */
	public static Object[] getArgs(String[] argv, String className, String description, xArgs opts) {
		Object[] out = new Object[opts.names.size()];
		int i = 0;
		while (i < argv.length) {
			String a = argv[i++];
			if (a.equals("-u")) {
				usage(className, description, opts);
				System.exit(0);
			}
			// Matching is exact, so a stray value left over after an option's values is reported
			// as an unknown option.
			int k = opts.names.indexOf(a);
			// fail ends the program, so k is never -1 below.
			if (k < 0) fail("unknown option '" + a + "'", className, description, opts);
			char type = opts.types.get(k);
			int count = opts.counts.get(k);
			if (type == 'b') {
				// A flag takes no values; a repeated option of any type overwrites its slot.
				out[k] = Boolean.TRUE;
				continue;
			}
			// the values: up to the next option name, at most one (count -1) or count (N > 0)
			ArrayList<String> vals = new ArrayList<>();
			// Math.abs turns count -1 into a limit of one value, and count 0 skips the limit. With
			// count 0, "-k 1 -2 3 -o x" gives {1,-2,3}, because "-2" is not a registered name.
			while (i < argv.length && !isOption(argv[i], opts) && (count == 0 || vals.size() < Math.abs(count)))
				vals.add(argv[i++]);
			// Only single-value options need a value; a list option may end empty.
			if (count < 0 && vals.isEmpty()) fail("missing value for option '" + a + "'", className, description, opts);
			try {
				if (type == 'i') {
					int[] v = new int[vals.size()];
					for (int j = 0; j < v.length; j++) v[j] = Integer.parseInt(vals.get(j));
					// The Object cast boxes the single value; a list option keeps the whole array.
					out[k] = (count < 0) ? (Object) v[0] : v;
				} else if (type == 'd') {
					double[] v = new double[vals.size()];
					for (int j = 0; j < v.length; j++) v[j] = Double.parseDouble(vals.get(j));
					out[k] = (count < 0) ? (Object) v[0] : v;
				} else {
					out[k] = (count < 0) ? vals.get(0) : vals.toArray(new String[0]);
				}
			} catch (NumberFormatException e) {
				// The message shows all the values read, e.g. [1, x].
				fail("bad number for option '" + a + "': " + vals, className, description, opts);
			}
		}
		return out;
	}

	// true for a registered option name or -u
	private static boolean isOption(String s, xArgs opts) {
		// -u counts as an option so that it ends a value list instead of being read as a value.
		return s.equals("-u") || opts.names.contains(s);
	}

	private static void fail(String msg, String className, String description, xArgs opts) {
		System.out.println("******** Error xArgs: " + msg + " ********");
		usage(className, description, opts);
		System.exit(1);
	}

	private static void usage(String className, String description, xArgs opts) {
		System.out.println("Usage: java " + className + " [options]");
		System.out.println(description);
		System.out.println();
		System.out.println("Options:");
		for (int k = 0; k < opts.keys.size(); k++) {
			System.out.println("  " + opts.keys.get(k));
			// Help lines after the first are indented to the same column.
			System.out.println("        " + opts.helps.get(k).replace("\n", "\n        "));
		}
		System.out.println("  -u");
		System.out.println("        Show this usage.");
	}
}
