package xjava.cluster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

/**
 * Mean shift with a flat kernel on the rows of a double matrix. Each seed (a distinct row, or
 * a seeded random sample of the distinct rows when there are many) moves to the mean of the
 * rows within the radius until it settles; modes within the radius of a stronger one are
 * merged, and every row joins its nearest mode.
 */
public class xMeanShift {

	static final int MAX_SEEDS = 500; // most seeds taken
	static final int MAX_ITER = 100; // most shifts per seed

	/** Returns {double[][] modes, int[] labels (0-based), int[][] member rows per mode}; radius in data units. */
	public Object[] meanShiftCluster(double[][] data, double radius, long seed) {
		return shift(new xRows(data), radius, seed);
	}

	// shared with xMeanShiftF
	static Object[] shift(xRows r, double radius, long seed) {
		// the distinct rows (rep: first row of each), their counts, and the distinct row of each row
		HashMap<Object, Integer> map = new HashMap<>();
		int[] which = new int[r.n], rep = new int[r.n], cnt = new int[r.n];
		int nd = 0;
		for (int i = 0; i < r.n; i++) {
			// Keys compare row values, so equal rows share one index; putIfAbsent returns null
			// only for a new one.
			Integer q = map.putIfAbsent(r.key(i), nd);
			if (q == null) { rep[nd] = i; q = nd++; }
			which[i] = q;
			cnt[q]++;
		}
		// Drops the map before the costly shifting.
		map = null;
		// seeds: all distinct rows, or a seeded random sample of them
		int[] seeds = new int[nd];
		for (int q = 0; q < nd; q++) seeds[q] = q;
		int ns = Math.min(nd, MAX_SEEDS);
		// A partial Fisher-Yates shuffle: the first ns entries are a seeded sample without
		// repeats.
		if (nd > ns) {
			Random rnd = new Random(seed);
			for (int s = 0; s < ns; s++) {
				int p = s + rnd.nextInt(nd - s), t = seeds[p];
				seeds[p] = seeds[s];
				seeds[s] = t;
			}
		}
		// shift each seed to the mean of the rows within the radius
		double r2 = radius * radius, tol2 = 1e-6 * r2;
		double[][] modes = new double[ns][];
		double[] sup = new double[ns];
		for (int s = 0; s < ns; s++) {
			double[] x = r.row(rep[seeds[s]]);
			for (int it = 0; it < MAX_ITER; it++) {
				double[] y = new double[r.dim];
				double w = 0;
				for (int q = 0; q < nd; q++)
					if (r.dist2(rep[q], x) <= r2) { r.add(rep[q], cnt[q], y); w += cnt[q]; }
				// If no row is within the radius, the seed keeps its last position and support.
				if (w == 0) break;
				double sh = 0;
				for (int j = 0; j < r.dim; j++) { y[j] /= w; sh += (y[j] - x[j]) * (y[j] - x[j]); }
				x = y;
				// Support is the row count around the position before this shift.
				sup[s] = w;
				if (sh <= tol2) break;
			}
			modes[s] = x;
		}
		// merge: strongest modes first, one within the radius of a kept mode is dropped
		Integer[] ord = new Integer[ns];
		for (int s = 0; s < ns; s++) ord[s] = s;
		// The object sort is stable, so equal supports keep seed order.
		Arrays.sort(ord, (a, b) -> Double.compare(sup[b], sup[a]));
		ArrayList<double[]> kept = new ArrayList<>();
		for (int s : ord) {
			boolean near = false;
			for (double[] c : kept) {
				double dd = 0;
				for (int j = 0; j < r.dim; j++) dd += (c[j] - modes[s][j]) * (c[j] - modes[s][j]);
				// Modes exactly radius apart merge too.
				if (dd <= r2) { near = true; break; }
			}
			if (!near) kept.add(modes[s]);
		}
		// every row joins its nearest mode (worked out once per distinct row)
		int[] dl = new int[nd];
		for (int q = 0; q < nd; q++) {
			double bd = Double.POSITIVE_INFINITY;
			for (int c = 0; c < kept.size(); c++) {
				double dc = r.dist2(rep[q], kept.get(c));
				// The first kept mode is never dropped, so every row gets a mode when there are
				// rows.
				if (dc < bd) { bd = dc; dl[q] = c; }
			}
		}
		int[] lab = new int[r.n];
		for (int i = 0; i < r.n; i++) lab[i] = dl[which[i]];
		// modes without rows are dropped; labels follow the remaining ones
		int[][] mem = xRows.members(lab, kept.size());
		double[][] md = new double[mem.length][];
		for (int c = 0; c < mem.length; c++) {
			// Members come in label order, so the first member's old label gives the mode. The
			// labels are then renumbered to 0..mem.length-1.
			md[c] = kept.get(lab[mem[c][0]]);
			for (int i : mem[c]) lab[i] = c;
		}
		return new Object[] {md, lab, mem};
	}
}
