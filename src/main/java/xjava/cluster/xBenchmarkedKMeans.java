package xjava.cluster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.function.Consumer;

/**
 * Euclidean Lloyd K-means on the rows of a double matrix. The start centres are k distinct rows
 * drawn with the seed (k-means++); the run stops when no row changes its cluster or after maxIter
 * assignment steps. Progress and phase times go to kmeansMessage, the total time to
 * kmeansComplete. Empty clusters are dropped.
 */
public class xBenchmarkedKMeans implements KMeans {

	private final double[][] data;
	private final int k, maxIter;
	private final long seed;
	private final ArrayList<KMeansListener> listeners = new ArrayList<>();
	private Cluster[] clusters;

	public xBenchmarkedKMeans(double[][] data, int k, int maxIter, long seed) {
		this.data = data;
		this.k = k;
		this.maxIter = maxIter;
		this.seed = seed;
	}

	public void addKMeansListener(KMeansListener l) {
		listeners.add(l);
	}

	public void removeKMeansListener(KMeansListener l) {
		listeners.remove(l);
	}

	public Cluster[] getClusters() {
		return clusters;
	}

	// listeners are called over a copy: they may remove themselves in their callback
	public void run() {
		// Cleared first, so a failed run leaves null and not the previous result.
		clusters = null;
		long t0 = System.currentTimeMillis();
		int[][] m;
		try {
			m = lloyd(new xRows(data), k, maxIter, seed, s -> {
				for (KMeansListener l : new ArrayList<>(listeners)) l.kmeansMessage(s);
			});
		} catch (OutOfMemoryError e) {
			error(new InsufficientMemoryException("******** Error K-means: insufficient memory ********"));
			return;
		} catch (RuntimeException e) {
			error(e);
			return;
		}
		Cluster[] cl = new Cluster[m.length];
		for (int c = 0; c < m.length; c++) {
			int[] mc = m[c];
			// Each cluster hands out the same array on every call, so changing it changes the
			// stored result.
			cl[c] = () -> mc;
		}
		clusters = cl;
		long t = System.currentTimeMillis() - t0;
		for (KMeansListener l : new ArrayList<>(listeners)) l.kmeansComplete(cl, t);
	}

	private void error(Throwable t) {
		for (KMeansListener l : new ArrayList<>(listeners)) l.kmeansError(t);
	}

	/** Lloyd K-means (shared with xBenchmarkedKMeansF): the member lists, empty ones dropped. */
	static int[][] lloyd(xRows r, int k, int maxIter, long seed, Consumer<String> msg) {
		// maxIter below 1 is not rejected: the do-while still makes one assignment step.
		if (k < 1)
			throw new IllegalArgumentException("******** Error K-means: number of clusters " + k + " < 1 ********");
		long t = System.currentTimeMillis();
		double[][] cen = startRows(r, k, new Random(seed));
		// k can shrink to the number of distinct rows, and to 0 for no rows.
		k = cen.length;
		msg.accept("K-means: " + k + " distinct start rows of " + r.n + " rows chosen (" + (System.currentTimeMillis() - t) + " ms)");
		int[] lab = new int[r.n];
		// With -1 every row counts as moved in the first step, so that step reports n moves.
		Arrays.fill(lab, -1);
		int it = 0, moved;
		do {
			long ti = System.currentTimeMillis();
			// The first step assigns to the start rows themselves; later steps first move the
			// centres.
			if (it > 0) {
				// new centres; an empty cluster keeps its centre
				double[][] s = new double[k][r.dim];
				int[] cnt = new int[k];
				for (int i = 0; i < r.n; i++) { r.add(i, 1, s[lab[i]]); cnt[lab[i]]++; }
				for (int c = 0; c < k; c++)
					if (cnt[c] > 0)
						for (int j = 0; j < r.dim; j++) cen[c][j] = s[c][j] / cnt[c];
			}
			// each row to its nearest centre
			moved = 0;
			for (int i = 0; i < r.n; i++) {
				int best = 0;
				double bd = r.dist2(i, cen[0]);
				for (int c = 1; c < k; c++) {
					double dc = r.dist2(i, cen[c]);
					// Strict <: on a tie the lower cluster index wins.
					if (dc < bd) { bd = dc; best = c; }
				}
				if (lab[i] != best) { lab[i] = best; moved++; }
			}
			it++;
			msg.accept("K-means iteration " + it + ": " + moved + " rows moved (" + (System.currentTimeMillis() - ti) + " ms)");
		} while (moved > 0 && it < maxIter);
		msg.accept("K-means: " + it + " iterations, " + ((moved == 0) ? "converged" : "stopped at the maximum") + " (" + (System.currentTimeMillis() - t) + " ms)");
		// Empty clusters are dropped, so the result can hold fewer than k lists, renumbered in
		// order.
		return xRows.members(lab, k);
	}

	/**
	 * Up to k distinct start rows (also for xKmeans, EM and fuzzy C-means), drawn with the seed
	 * as in k-means++: each next row with a chance in proportion to its squared distance to the
	 * nearest row taken, so a row equal to one taken is never drawn again (fewer than k when
	 * there are fewer distinct rows).
	 */
	static double[][] startRows(xRows r, int k, Random rnd) {
		double[][] c = new double[k][];
		// No rows give no start rows, whatever k is.
		if (r.n == 0) return new double[0][];
		// The first row is uniform; only the later ones are distance-weighted.
		c[0] = r.row(rnd.nextInt(r.n));
		double[] d2 = new double[r.n];
		for (int i = 0; i < r.n; i++) d2[i] = r.dist2(i, c[0]);
		int m = 1;
		while (m < k) {
			double sum = 0;
			for (int i = 0; i < r.n; i++) sum += d2[i];
			// A zero sum means every row equals a taken row, so fewer than k rows come out.
			if (sum == 0) break;
			double x = rnd.nextDouble() * sum;
			int p = -1;
			for (int i = 0; i < r.n; i++)
				if (d2[i] > 0) { p = i; if ((x -= d2[i]) < 0) break; }
			c[m++] = r.row(p);
			// d2 keeps each row's squared distance to its nearest taken row; the row just taken
			// drops to 0.
			for (int i = 0; i < r.n; i++) d2[i] = Math.min(d2[i], r.dist2(i, c[m - 1]));
		}
		return Arrays.copyOf(c, m);
	}
}
