package xjava.utilities;

import java.util.Random;

/**
 * Tables of distinct, opaque ARGB colours for cluster labels, the same on every call.
 */
public class xRandomRGB {

	/**
	 * n (up to 255) well-separated colours whose lightness (max+min)/2 lies between a and b percent.
	 * Candidates are a 16-level grid of the RGB cube; each next colour is the candidate farthest
	 * from those already taken and from black and white, the backgrounds of label images and plots.
	 */
	public static int[] colorTable(int n, double a, double b) {
		int[] pool = new int[4096];
		int m = 0;
		for (int c = 0; c < 4096; c++) {
			// c holds three 4-bit levels 0..15, and multiplying by 17 spreads them over 0..255 (15
			// * 17 = 255).
			int r = (c >> 8) * 17, g = (c >> 4 & 15) * 17, bl = (c & 15) * 17;
			// max + min runs 0..510, and dividing by 5.1 halves it and scales it to percent: white
			// gives 100.
			double l = (Math.max(r, Math.max(g, bl)) + Math.min(r, Math.min(g, bl))) / 5.1;
			if (l >= a && l <= b)
				pool[m++] = 0xFF000000 | r << 16 | g << 8 | bl;
		}
		double[] d = new double[m]; // distance of each candidate to the nearest colour taken, black and white included
		int next = 0;
		for (int j = 0; j < m; j++) {
			// The first pick is the candidate farthest from both black and white.
			d[j] = Math.min(dist(pool[j], 0), dist(pool[j], 0xFFFFFF));
			if (d[j] > d[next])
				next = j;
		}
		int[] t = new int[n];
		for (int i = 0; i < n; i++) {
			t[i] = pool[next];
			double max = -1;
			for (int j = 0; j < m; j++) {
				// Each pick lowers every candidate's distance to the nearest colour taken; the
				// taken candidate drops to 0.
				d[j] = Math.min(d[j], dist(pool[j], t[i]));
				if (d[j] > max) {
					max = d[j];
					next = j;
				}
			}
		}
		return t;
	}

	/**
	 * n colours for many labels: the RGB cube is cut into k*k*k cells (the black one left out), each
	 * colour lies at a random place in its own cell, leaving the last share a of the cell free along
	 * each axis, so two colours are at least about a cell widths apart. Cells come in a fixed random
	 * order.
	 */
	public static int[] ncolorTable(int n, double a) {
		int k = 2;
		// The smallest k whose k^3 cells, less the black one, hold n colours: n = 30 gives k = 4
		// with 63 cells.
		while (k * k * k - 1 < n)
			k++;
		int[] cells = new int[k * k * k - 1];
		for (int i = 0; i < cells.length; i++)
			cells[i] = i + 1;
		// A fixed seed, so the shuffle and the in-cell offsets are the same on every call.
		Random rnd = new Random(1);
		for (int i = cells.length - 1; i > 0; i--) {
			int j = rnd.nextInt(i + 1), c = cells[i];
			cells[i] = cells[j];
			cells[j] = c;
		}
		int[] t = new int[n];
		for (int i = 0; i < n; i++) {
			int c = cells[i];
			// Cell c splits into red c / k^2, green c / k mod k and blue c mod k; cell 0 (black)
			// was left out.
			t[i] = 0xFF000000 | inCell(c / (k * k), k, a, rnd) << 16 | inCell(c / k % k, k, a, rnd) << 8
				| inCell(c % k, k, a, rnd);
		}
		return t;
	}

	/** Label L >= 1 gets colours[L-1], label 0 opaque black. */
	public static int[] colorizeLabels(int[] labels, int[] colours) {
		int[] out = new int[labels.length];
		for (int i = 0; i < labels.length; i++)
			out[i] = labels[i] == 0 ? 0xFF000000 : colours[labels[i] - 1];
		return out;
	}

	// a channel value in cell i of k along one axis
	private static int inCell(int i, int k, double a, Random rnd) {
		// Cell i spans [i*256/k, (i+1)*256/k): k = 3 gives 0..84, 85..169 and 170..255. Only the
		// first (1 - a) of the width is drawn from, at least one value.
		int o = i * 256 / k, w = (i + 1) * 256 / k - o;
		return o + rnd.nextInt(Math.max(1, (int) Math.round((1 - a) * w)));
	}

	private static double dist(int p, int q) {
		int r = (p >> 16 & 255) - (q >> 16 & 255), g = (p >> 8 & 255) - (q >> 8 & 255), b = (p & 255) - (q & 255);
		return Math.sqrt(r * r + g * g + b * b);
	}
}
