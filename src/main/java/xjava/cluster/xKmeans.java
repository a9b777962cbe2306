package xjava.cluster;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Euclidean k-means (Lloyd) whose assignment step runs on several threads.
 */
public class xKmeans {

	/**
	 * Public and static, so it is shared by all calls and threads.
	 */
	public static PrintStream ps = System.out;

	/**
	 * Clusters the rows of data into k clusters.
	 * @param initMeans start means (k rows), or null for k distinct rows picked from seed (k-means++)
	 * @param printMod  print every printMod-th iteration to ps (<= 0: silent)
	 * @param numThreads number of threads of the assignment step
	 * @return {int[] labels (0..k-1), double[][] means, Integer iterations}
	 */
	public static Object[] cluster(double[][] data, int k, double[][] initMeans, long seed, int maxIter,
			int printMod, int numThreads) {
		int n = data.length;
		// initMeans is copied, so the updates never write into the caller's arrays. k becomes the
		// number of start means.
		double[][] means = (initMeans != null) ? copy(initMeans) : xBenchmarkedKMeans.startRows(new xRows(data), k, new Random(seed));
		k = means.length;
		int[] labels = new int[n];
		// With -1 the first pass counts every row as changed.
		Arrays.fill(labels, -1);
		int iter = 0;
		// There is a new pool per call, shut down in finally even after an error.
		ExecutorService pool = Executors.newFixedThreadPool(numThreads);
		try {
			while (true) {
				iter++;
				int changes = assign(data, means, labels, pool, numThreads);
				if (printMod > 0 && iter % printMod == 0)
					ps.println("k-means iteration " + iter + ": " + changes + " changed assignments");
				// The test comes after the assignment and before the update, so the labels
				// returned fit the means returned. maxIter below 1 still gives one pass.
				if (changes == 0 || iter >= maxIter)
					break;
				updateMeans(data, labels, means);
			}
		} finally {
			pool.shutdown();
		}
		return new Object[] { labels, means, Integer.valueOf(iter) };
	}

	/** The float variant: computed in double, the result as for double data. */
	public static Object[] cluster(float[][] data, int k, float[][] initMeans, long seed, int maxIter,
			int printMod, int numThreads) {
		return cluster(toDouble(data), k, initMeans == null ? null : toDouble(initMeans), seed, maxIter,
				printMod, numThreads);
	}

	static double[][] toDouble(float[][] a) {
		double[][] d = new double[a.length][];
		for (int i = 0; i < a.length; i++) {
			d[i] = new double[a[i].length];
			for (int j = 0; j < a[i].length; j++)
				d[i][j] = a[i][j];
		}
		return d;
	}

	private static double[][] copy(double[][] a) {
		double[][] c = new double[a.length][];
		for (int i = 0; i < a.length; i++)
			c[i] = a[i].clone();
		return c;
	}

	/** Each row to its nearest mean, the rows split in numThreads blocks; returns the number of changes. */
	private static int assign(double[][] data, double[][] means, int[] labels, ExecutorService pool,
			int numThreads) {
		int n = data.length;
		// Ceiling division: n = 10 and 4 threads give blocks 0-3, 3-6, 6-9 and 9-10.
		int block = (n + numThreads - 1) / numThreads;
		List<Future<Integer>> parts = new ArrayList<>();
		for (int s = 0; s < n; s += block) {
			final int from = s, to = Math.min(n, s + block);
			// The blocks are disjoint, so each task writes only its own label entries. Future.get
			// makes those writes visible here.
			parts.add(pool.submit(() -> {
				int changes = 0;
				for (int i = from; i < to; i++) {
					int best = nearest(data[i], means);
					if (best != labels[i]) {
						labels[i] = best;
						changes++;
					}
				}
				return changes;
			}));
		}
		int changes = 0;
		try {
			for (Future<Integer> f : parts)
				changes += f.get();
		} catch (Exception e) {
			throw new RuntimeException("******** Error in k-means assignment: " + e + " ********", e);
		}
		return changes;
	}

	private static int nearest(double[] x, double[][] means) {
		int best = 0;
		double bestD = Double.POSITIVE_INFINITY;
		for (int c = 0; c < means.length; c++) {
			double d = 0;
			for (int j = 0; j < x.length; j++) {
				double t = x[j] - means[c][j];
				d += t * t;
			}
			// Strict <: on a tie the lower index wins.
			if (d < bestD) {
				bestD = d;
				best = c;
			}
		}
		return best;
	}

	/** Means of the assigned rows; an empty cluster keeps its mean. */
	private static void updateMeans(double[][] data, int[] labels, double[][] means) {
		// means[0] needs at least one mean.
		int k = means.length, d = means[0].length;
		double[][] sum = new double[k][d];
		int[] cnt = new int[k];
		for (int i = 0; i < data.length; i++) {
			// The labels are all in 0..k-1 here, since at least one assignment pass has run.
			cnt[labels[i]]++;
			for (int j = 0; j < d; j++)
				sum[labels[i]][j] += data[i][j];
		}
		for (int c = 0; c < k; c++)
			if (cnt[c] > 0)
				for (int j = 0; j < d; j++)
					means[c][j] = sum[c][j] / cnt[c];
	}
}
