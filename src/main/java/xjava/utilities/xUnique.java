package xjava.utilities;

import java.util.Arrays;

/**
 * getUniqueInd returns Object[]{distinct values sorted ascending, index of each element's value in
 * them}. For chunked input (as xBigArr*.get() gives it) the index comes in the same chunks.
 * Float and int values go through double, which holds each of them exactly.
 */
public class xUnique {

	public static Object[] getUniqueInd(double[] x) {
		Object[] o = getUniqueInd(new double[][]{x});
		return new Object[]{o[0], ((int[][]) o[1])[0]};
	}

	public static Object[] getUniqueInd(float[] x) {
		Object[] o = getUniqueInd(new float[][]{x});
		return new Object[]{o[0], ((int[][]) o[1])[0]};
	}

	public static Object[] getUniqueInd(int[] x) {
		Object[] o = getUniqueInd(new int[][]{x});
		return new Object[]{o[0], ((int[][]) o[1])[0]};
	}

	public static Object[] getUniqueInd(double[][] x) {
		// distinct values of each chunk, then of all of them together
		double[][] u = new double[x.length][];
		int n = 0;
		for (int k = 0; k < x.length; k++) {
			// Sorting a clone leaves the input order intact; distinct values per chunk keep the
			// merged array small.
			u[k] = distinct(x[k].clone());
			n += u[k].length;
		}
		double[] all = new double[n];
		n = 0;
		for (double[] c : u) {
			System.arraycopy(c, 0, all, n, c.length);
			n += c.length;
		}
		// The union of the chunks' distinct values, sorted. Chunks {3,1,3} and {2,3} give uniq
		// {1,2,3} and ind {2,0,2},{1,2}.
		double[] uniq = distinct(all);
		int[][] ind = new int[x.length][];
		for (int k = 0; k < x.length; k++) {
			ind[k] = new int[x[k].length];
			for (int i = 0; i < x[k].length; i++)
				ind[k][i] = Arrays.binarySearch(uniq, x[k][i]);
		}
		return new Object[]{uniq, ind};
	}

	public static Object[] getUniqueInd(float[][] x) {
		double[][] d = new double[x.length][];
		for (int k = 0; k < x.length; k++) {
			d[k] = new double[x[k].length];
			for (int i = 0; i < x[k].length; i++)
				d[k][i] = x[k][i];
		}
		Object[] o = getUniqueInd(d);
		double[] u = (double[]) o[0];
		float[] uniq = new float[u.length];
		for (int i = 0; i < u.length; i++)
			uniq[i] = (float) u[i];
		return new Object[]{uniq, o[1]};
	}

	public static Object[] getUniqueInd(int[][] x) {
		double[][] d = new double[x.length][];
		for (int k = 0; k < x.length; k++) {
			d[k] = new double[x[k].length];
			for (int i = 0; i < x[k].length; i++)
				d[k][i] = x[k][i];
		}
		Object[] o = getUniqueInd(d);
		double[] u = (double[]) o[0];
		int[] uniq = new int[u.length];
		for (int i = 0; i < u.length; i++)
			uniq[i] = (int) u[i];
		return new Object[]{uniq, o[1]};
	}

	/** Sorts s in place and returns its distinct values (NaN and -0.0 as Arrays.sort orders them). */
	private static double[] distinct(double[] s) {
		Arrays.sort(s);
		int n = 0;
		for (int i = 0; i < s.length; i++)
			if (n == 0 || Double.compare(s[i], s[n - 1]) != 0)
				s[n++] = s[i];
		// Trims the array to the distinct values collected at its front.
		return Arrays.copyOf(s, n);
	}
}
