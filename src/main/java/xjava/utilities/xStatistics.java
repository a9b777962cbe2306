package xjava.utilities;

/** Statistics helpers. */
public class xStatistics {

	/** {mean, sample standard deviation (n-1)}; one value gives sd 0, an empty array NaN. */
	public static double[] meanStdDev(double[] x) {
		if (x.length == 0) return new double[] {Double.NaN, Double.NaN};
		double mean = 0, ss = 0;
		for (double v : x) mean += v;
		mean /= x.length;
		for (double v : x) ss += (v - mean) * (v - mean);
		// Divides by n - 1: {2,4,4,4,5,5,7,9} gives mean 5 and sd sqrt(32/7), about 2.14.
		return new double[] {mean, (x.length > 1) ? Math.sqrt(ss / (x.length - 1)) : 0};
	}

	public static double[] meanStdDev(float[] x) {
		double[] d = new double[x.length];
		// Every float widens to double exactly.
		for (int i = 0; i < x.length; i++) d[i] = x[i];
		return meanStdDev(d);
	}
}
