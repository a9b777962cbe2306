package xjava.utilities;

import java.util.ArrayList;

/** Small helpers for raw command line arguments. */
public class xInputArgs {

	/** The token after option name in args; "" when nothing follows; null when name is absent. */
	public static String getParam(String[] args, String name) {
		for (int i = 0; i < args.length; i++)
			if (args[i].equals(name)) return (i + 1 < args.length) ? args[i + 1] : "";
		return null;
	}

	/**
	 * An integer list in Matlab notation: "1:3,5,4,6:7" gives {1,2,3,5,4,6,7}. Anything that is
	 * not a number (e.g. "s") throws NumberFormatException.
	 */
	public static int[] parseNvariablesInt(String s) {
		ArrayList<Integer> v = new ArrayList<>();
		for (String part : s.split(",")) {
			String[] r = part.split(":");
			if (r.length > 2) throw new NumberFormatException("******** Error parseNvariablesInt: bad range '" + part + "' ********");
			int a = Integer.parseInt(r[0].trim());
			int b = (r.length == 2) ? Integer.parseInt(r[1].trim()) : a;
			// A descending range such as "5:3" adds nothing. Entries keep their order and their
			// duplicates: "1:3,2" gives {1,2,3,2}.
			for (int j = a; j <= b; j++) v.add(j);
		}
		int[] out = new int[v.size()];
		for (int j = 0; j < out.length; j++) out[j] = v.get(j);
		return out;
	}
}
