package xjava.cluster;

import java.util.Arrays;

/**
 * The rows of a double[][] or float[][] data matrix, read as double, so that the double and
 * float variants of the clustering classes share one implementation.
 */
class xRows {

	final double[][] d;
	final float[][] f;
	final int n, dim;

	xRows(double[][] d) {
		this.d = d;
		f = null;
		n = d.length;
		// Every row is taken to have the length of row 0.
		dim = (n > 0) ? d[0].length : 0;
	}

	xRows(float[][] f) {
		d = null;
		this.f = f;
		n = f.length;
		dim = (n > 0) ? f[0].length : 0;
	}

	// a copy of row i
	double[] row(int i) {
		double[] r = new double[dim];
		// The row is copied by adding it once to a zero array.
		add(i, 1, r);
		return r;
	}

	// squared Euclidean distance of row i to c
	double dist2(int i, double[] c) {
		double s = 0;
		if (d != null) {
			double[] r = d[i];
			for (int j = 0; j < dim; j++) { double t = r[j] - c[j]; s += t * t; }
		} else {
			float[] r = f[i];
			// Each float is widened to double before the subtraction.
			for (int j = 0; j < dim; j++) { double t = r[j] - c[j]; s += t * t; }
		}
		return s;
	}

	// s += w * row i
	void add(int i, double w, double[] s) {
		if (d != null) {
			double[] r = d[i];
			for (int j = 0; j < dim; j++) s[j] += w * r[j];
		} else {
			float[] r = f[i];
			for (int j = 0; j < dim; j++) s[j] += w * r[j];
		}
	}

	// a hash key that equals the key of any row with the same values
	Object key(int i) {
		return new Key(i);
	}

	private class Key {
		final int i;
		Key(int i) { this.i = i; }
		/**
		 * Arrays.equals on double compares bit patterns: NaN equals NaN, and 0.0 differs from
		 * -0.0.
		 */
		public int hashCode() { return (d != null) ? Arrays.hashCode(d[i]) : Arrays.hashCode(f[i]); }
		public boolean equals(Object o) {
			// The other object must be a Key over the same xRows.
			int j = ((Key)o).i;
			return (d != null) ? Arrays.equals(d[i], d[j]) : Arrays.equals(f[i], f[j]);
		}
	}

	/** Member lists (row indices) of the labels 0..k-1 in label order; empty ones are dropped. */
	static int[][] members(int[] labels, int k) {
		int[] cnt = new int[k];
		// Every label must lie in 0..k-1.
		for (int l : labels) cnt[l]++;
		int[][] m = new int[k][];
		for (int c = 0; c < k; c++) m[c] = new int[cnt[c]];
		Arrays.fill(cnt, 0);
		for (int i = 0; i < labels.length; i++) m[labels[i]][cnt[labels[i]]++] = i;
		int nm = 0;
		for (int c = 0; c < k; c++)
			if (m[c].length > 0) m[nm++] = m[c];
		return Arrays.copyOf(m, nm);
	}
}
