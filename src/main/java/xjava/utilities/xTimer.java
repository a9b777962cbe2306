package xjava.utilities;

import java.util.Locale;

/** Time helpers. */
public class xTimer {

	/** A duration in ms as e.g. "1 d 2 h 3 min 4.567 s"; leading zero units are left out. */
	public static String calcDHMS(long ms) {
		// 93,784,567 ms gives "1 d 2 h 3 min 4.567 s". Locale.ROOT keeps a decimal point.
		long d = ms / 86400000, h = ms / 3600000 % 24, m = ms / 60000 % 60;
		String s = String.format(Locale.ROOT, "%.3f s", (ms % 60000) / 1000.0);
		if (d > 0) return d + " d " + h + " h " + m + " min " + s;
		if (h > 0) return h + " h " + m + " min " + s;
		if (m > 0) return m + " min " + s;
		return s;
	}
}
