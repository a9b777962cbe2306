package xjava.cluster;

import java.util.Random;

/**
 * Fuzzy C-means on the rows of a double matrix, fuzziness m (> 1). The start centres are c
 * distinct rows drawn with the seed (as in xBenchmarkedKMeans); the run stops when the objective
 * sum(u^m * d^2) changes by at most epsilon, or after maxIter steps. Only the centres are kept:
 * memberships are worked out again from them when asked for.
 */
public class xFuzzyCMeansClustering {

	private final xRows rows;
	private final int c, maxIter;
	private final double m, epsilon;
	/**
	 * The seed is 0 unless setRandomSeed is called before run().
	 */
	private long seed;
	private double[][] cen;

	public xFuzzyCMeansClustering(double[][] data, int c, int maxIter, double m, double epsilon) {
		this(new xRows(data), c, maxIter, m, epsilon);
	}

	// shared with xFuzzyCMeansClusteringF
	xFuzzyCMeansClustering(xRows rows, int c, int maxIter, double m, double epsilon) {
		this.rows = rows;
		this.c = c;
		this.maxIter = maxIter;
		this.m = m;
		this.epsilon = epsilon;
	}

	public void setRandomSeed(long seed) {
		this.seed = seed;
	}

	public void run() {
		// c can shrink to the number of distinct rows.
		cen = xBenchmarkedKMeans.startRows(rows, c, new Random(seed));
		int k = cen.length;
		double[] u = new double[k], d2 = new double[k];
		// With NaN the first test fails, so convergence can be seen from the second pass on.
		double jOld = Double.NaN;
		for (int it = 0; it < maxIter; it++) {
			double[][] s = new double[k][rows.dim];
			double[] ws = new double[k];
			double obj = 0;
			for (int i = 0; i < rows.n; i++) {
				// Memberships use the centres of the previous pass; the centres change only after
				// the full pass.
				membership(i, u, d2);
				for (int q = 0; q < k; q++) {
					double w = Math.pow(u[q], m);
					obj += w * d2[q];
					ws[q] += w;
					rows.add(i, w, s[q]);
				}
			}
			// ws is zero only if no row weighs on the centre; that centre then stays.
			for (int q = 0; q < k; q++)
				if (ws[q] > 0)
					for (int j = 0; j < rows.dim; j++) cen[q][j] = s[q][j] / ws[q];
			// obj belongs to the centres in use before this update.
			if (Math.abs(obj - jOld) <= epsilon) break;
			jOld = obj;
		}
	}

	// memberships u of row i to the centres (sum 1), and the squared distances d2
	private void membership(int i, double[] u, double[] d2) {
		int k = cen.length, zeros = 0;
		double min = Double.POSITIVE_INFINITY, sum = 0;
		for (int q = 0; q < k; q++) {
			d2[q] = rows.dist2(i, cen[q]);
			if (d2[q] == 0) zeros++;
			min = Math.min(min, d2[q]);
		}
		// a row on a centre belongs to it alone (shared among equal centres)
		if (zeros > 0) {
			// Example: two equal centres both at distance 0 give 0.5 each.
			for (int q = 0; q < k; q++) u[q] = (d2[q] == 0) ? 1.0 / zeros : 0;
			return;
		}
		// u_q ~ d2_q^(-1/(m-1)); relative to the nearest centre, so that nothing overflows
		for (int q = 0; q < k; q++) { u[q] = Math.pow(d2[q] / min, -1 / (m - 1)); sum += u[q]; }
		for (int q = 0; q < k; q++) u[q] /= sum;
	}

	// the cluster of rank rank (0: highest membership) of each row, and that membership
	private Object[] ranked(int rank) {
		int k = cen.length;
		int[] lab = new int[rows.n];
		double[] mf = new double[rows.n], u = new double[k], d2 = new double[k];
		for (int i = 0; i < rows.n; i++) {
			membership(i, u, d2);
			int best = 0;
			// Each round takes the highest entry and sets it to -1, so round rank finds the
			// rank-th highest. Ties go to the lower index.
			for (int r = 0; r <= rank; r++) {
				best = 0;
				for (int q = 1; q < k; q++)
					if (u[q] > u[best]) best = q;
				mf[i] = u[best];
				u[best] = -1;
			}
			lab[i] = best;
		}
		return new Object[] {lab, mf};
	}

	/** Member lists (0-based rows): each row in its cluster of the given membership rank (0: highest); empty clusters dropped. */
	public int[][] getAllMemberIndices(int rank) {
		// run() must come first, since only it sets cen. Each call works out all memberships
		// again.
		return xRows.members((int[])ranked(rank)[0], cen.length);
	}

	/** The membership (0..1) of each row to its cluster of the given rank (0: highest). */
	public double[] getRankedMFData(int rank) {
		return (double[])ranked(rank)[1];
	}
}
