package xjava.cluster;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Random;

/**
 * Expectation-maximization for a mixture of Gaussians with full covariance matrices.
 */
public class xnExpectationMaximization {

	/**
	 * Private, so iteration output always goes to System.out.
	 */
	private static PrintStream ps = System.out;

	/**
	 * Fits k Gaussians to the rows of data multiplied by normFactor; the model values returned
	 * are those of the scaled data.
	 * @param initMeans      start means (in data units), or null
	 * @param kmeansInitIter > 0: start from xKmeans with at most this many iterations; else from
	 *                       initMeans or k distinct rows picked at random from seed
	 * @param maxError       stop when the mean log-likelihood per row changes by less than this
	 * @param printLevel     print every printLevel-th iteration to ps (<= 0: silent)
	 * @param numThreads     threads of the k-means start
	 * @return {int[] labels (0..k-1), double[][] means, double[][] stdDevs, double[][][] inverse
	 *         covariances, double[] mean log-likelihood per row of each iteration, Integer iterations}
	 */
	public static Object[] cluster(double[][] data, int k, double normFactor, double[][] initMeans,
			int kmeansInitIter, long seed, int maxIter, double maxError, int printLevel, int numThreads) {
		// Needs at least one row; every row must have the length of row 0.
		int n = data.length, d = data[0].length;
		// A scaled copy, so data is never changed; everything after is in scaled units.
		double[][] x = scaled(data, normFactor);
		double[][] means = (initMeans != null) ? scaled(initMeans, normFactor) : null;

		// global mean and covariance: start covariance of every component, and the regularisation
		double[] gMean = new double[d];
		for (double[] r : x)
			for (int j = 0; j < d; j++)
				gMean[j] += r[j] / n;
		double[][] gCov = new double[d][d];
		for (double[] r : x)
			for (int a = 0; a < d; a++)
				for (int b = 0; b < d; b++)
					gCov[a][b] += (r[a] - gMean[a]) * (r[b] - gMean[b]) / n;
		double trace = 0;
		for (int j = 0; j < d; j++)
			trace += gCov[j][j];
		// reg is 1e-6 of the mean variance, plus 1e-12 so it stays positive on constant data.
		// Example: trace 4 and d 2 give 2e-6 + 1e-12.
		double reg = 1e-6 * trace / d + 1e-12;

		double[][] resp;
		if (kmeansInitIter > 0) {
			// initMeans, already scaled, seeds k-means; it can return fewer than k means.
			Object[] km = xKmeans.cluster(x, k, means, seed, kmeansInitIter, -1, numThreads);
			means = (double[][]) km[1];
			int[] lab = (int[]) km[0];
			resp = new double[n][means.length];
			for (int i = 0; i < n; i++)
				resp[i][lab[i]] = 1;
		} else {
			if (means == null)
				means = xBenchmarkedKMeans.startRows(new xRows(x), k, new Random(seed));
			resp = null;
		}
		// k follows the number of start means actually found.
		k = means.length;
		double[][][] cov = new double[k][][];
		double[] weights = new double[k];
		for (int c = 0; c < k; c++) {
			cov[c] = new double[d][];
			for (int a = 0; a < d; a++) {
				// Every component starts at the global covariance plus reg on the diagonal.
				cov[c][a] = gCov[a].clone();
				cov[c][a][a] += reg;
			}
			weights[c] = 1.0 / k;
		}
		if (resp != null)
			mStep(x, resp, means, cov, weights, reg);
		else
			resp = new double[n][k];

		int[] labels = new int[n];
		double[][][] inv = new double[k][][];
		// One slot per E-step; iter runs from 0 to maxIter.
		double[] llh = new double[maxIter + 1];
		int iter = 0;
		double prev = Double.NaN;
		while (true) {
			// The loop ends right after an E-step, so labels and inv match the means and
			// covariances returned.
			double cur = eStep(x, means, cov, weights, resp, labels, inv);
			llh[iter] = cur;
			if (printLevel > 0 && iter % printLevel == 0)
				ps.println("EM iteration " + iter + ": log-likelihood per row " + cur);
			// With prev NaN the first test fails; entry 0 is the start model.
			if (iter >= maxIter || Math.abs(cur - prev) < maxError)
				break;
			mStep(x, resp, means, cov, weights, reg);
			prev = cur;
			iter++;
		}
		double[][] std = new double[k][d];
		for (int c = 0; c < k; c++)
			for (int j = 0; j < d; j++)
				std[c][j] = Math.sqrt(cov[c][j][j]);
		return new Object[] { labels, means, std, inv, Arrays.copyOf(llh, iter + 1), Integer.valueOf(iter) };
	}

	/** The float variant: computed in double, the result as for double data. */
	public static Object[] cluster(float[][] data, int k, float normFactor, float[][] initMeans,
			int kmeansInitIter, long seed, int maxIter, float maxError, int printLevel, int numThreads) {
		return cluster(xKmeans.toDouble(data), k, normFactor, initMeans == null ? null : xKmeans.toDouble(initMeans),
				kmeansInitIter, seed, maxIter, maxError, printLevel, numThreads);
	}

	/**
	 * Member lists from labels: one list of row indices per label value, in ascending label order;
	 * labels no row has give no list.
	 */
	public static int[][] clind2clustind(int[] labels) {
		// Labels can be any ints, negative ones too; list c belongs to the c-th smallest value.
		int[] values = Arrays.stream(labels).distinct().sorted().toArray();
		int[] cnt = new int[values.length];
		for (int l : labels)
			cnt[Arrays.binarySearch(values, l)]++;
		int[][] clusters = new int[values.length][];
		for (int c = 0; c < values.length; c++)
			clusters[c] = new int[cnt[c]];
		Arrays.fill(cnt, 0);
		for (int i = 0; i < labels.length; i++) {
			int c = Arrays.binarySearch(values, labels[i]);
			clusters[c][cnt[c]++] = i;
		}
		return clusters;
	}

	private static double[][] scaled(double[][] a, double f) {
		double[][] s = new double[a.length][];
		for (int i = 0; i < a.length; i++) {
			s[i] = new double[a[i].length];
			for (int j = 0; j < a[i].length; j++)
				s[i][j] = a[i][j] * f;
		}
		return s;
	}

	/**
	 * Responsibilities, labels (most responsible component) and inverse covariances; returns the
	 * mean log-likelihood per row.
	 */
	private static double eStep(double[][] x, double[][] means, double[][][] cov, double[] weights,
			double[][] resp, int[] labels, double[][][] inv) {
		int n = x.length, k = means.length, d = means[0].length;
		double[] logNorm = new double[k];
		for (int c = 0; c < k; c++) {
			double[] logDet = new double[1];
			inv[c] = invert(cov[c], logDet);
			// The log of the weight times the Gaussian normalisation.
			logNorm[c] = Math.log(weights[c]) - 0.5 * (d * Math.log(2 * Math.PI) + logDet[0]);
		}
		double total = 0;
		double[] diff = new double[d];
		for (int i = 0; i < n; i++) {
			double max = Double.NEGATIVE_INFINITY;
			for (int c = 0; c < k; c++) {
				for (int j = 0; j < d; j++)
					diff[j] = x[i][j] - means[c][j];
				double q = 0;
				for (int a = 0; a < d; a++) {
					double s = 0;
					for (int b = 0; b < d; b++)
						s += inv[c][a][b] * diff[b];
					q += diff[a] * s;
				}
				// The log of weight times density of row i.
				resp[i][c] = logNorm[c] - 0.5 * q;
				if (resp[i][c] > max) {
					max = resp[i][c];
					// Label = highest log posterior; ties go to the lower index.
					labels[i] = c;
				}
			}
			double sum = 0;
			for (int c = 0; c < k; c++)
				sum += Math.exp(resp[i][c] - max);
			// Log-sum-exp: subtracting max keeps exp from underflowing. Example: -1000 and -1001
			// give sum 1 + e^-1 ≈ 1.368 and ll ≈ -999.687.
			double ll = max + Math.log(sum);
			for (int c = 0; c < k; c++)
				resp[i][c] = Math.exp(resp[i][c] - ll);
			total += ll;
		}
		return total / n;
	}

	/** New weights, means and covariances; a component without weight keeps its values. */
	private static void mStep(double[][] x, double[][] resp, double[][] means, double[][][] cov,
			double[] weights, double reg) {
		int n = x.length, k = means.length, d = means[0].length;
		for (int c = 0; c < k; c++) {
			double nk = 0;
			double[] m = new double[d];
			for (int i = 0; i < n; i++) {
				nk += resp[i][c];
				for (int j = 0; j < d; j++)
					m[j] += resp[i][c] * x[i][j];
			}
			// The component keeps its previous weight, mean and covariance.
			if (nk < 1e-10)
				continue;
			for (int j = 0; j < d; j++)
				m[j] /= nk;
			double[][] s = new double[d][d];
			for (int i = 0; i < n; i++)
				for (int a = 0; a < d; a++)
					for (int b = 0; b < d; b++)
						s[a][b] += resp[i][c] * (x[i][a] - m[a]) * (x[i][b] - m[b]);
			for (int a = 0; a < d; a++) {
				for (int b = 0; b < d; b++)
					s[a][b] /= nk;
				// reg keeps the matrix invertible in the next E-step.
				s[a][a] += reg;
			}
			weights[c] = nk / n;
			// The arrays are replaced, not written in place.
			means[c] = m;
			cov[c] = s;
		}
	}

	/** Inverse by Gauss-Jordan with partial pivoting; logDet[0] gets log |det(a)|. */
	private static double[][] invert(double[][] a, double[] logDet) {
		int d = a.length;
		double[][] m = new double[d][2 * d];
		for (int i = 0; i < d; i++) {
			System.arraycopy(a[i], 0, m[i], 0, d);
			m[i][d + i] = 1;
		}
		logDet[0] = 0;
		for (int c = 0; c < d; c++) {
			int p = c;
			// Partial pivoting takes the largest absolute value in the column.
			for (int r = c + 1; r < d; r++)
				if (Math.abs(m[r][c]) > Math.abs(m[p][c]))
					p = r;
			double[] t = m[c];
			m[c] = m[p];
			m[p] = t;
			double piv = m[c][c];
			// |det| is the product of the pivots; row swaps change only the sign.
			logDet[0] += Math.log(Math.abs(piv));
			for (int j = 0; j < 2 * d; j++)
				m[c][j] /= piv;
			for (int r = 0; r < d; r++)
				if (r != c && m[r][c] != 0) {
					double f = m[r][c];
					for (int j = 0; j < 2 * d; j++)
						m[r][j] -= f * m[c][j];
				}
		}
		double[][] inv = new double[d][d];
		for (int i = 0; i < d; i++)
			System.arraycopy(m[i], d, inv[i], 0, d);
		return inv;
	}
}
