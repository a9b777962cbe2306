/*
 * Runs the shared Lloyd K-means of xBenchmarkedKMeans on float rows read through xRows, then wraps
 * each member list as a ClusterF. run() first clears the previous result, so getClusters() gives
 * null while running and after a failed run. Messages and the end result go to the listeners. An
 * OutOfMemoryError reaches kmeansError as an InsufficientMemoryException, and other runtime
 * exceptions reach it as they are.
 */
package xjava.cluster;

import java.util.ArrayList;

/** xBenchmarkedKMeans for float data (the same algorithm, xBenchmarkedKMeans.lloyd). */
public class xBenchmarkedKMeansF implements KMeansF {

	private final float[][] data;
	private final int k, maxIter;
	private final long seed;
	private final ArrayList<KMeansListenerF> listeners = new ArrayList<>();
	private ClusterF[] clusters;

	public xBenchmarkedKMeansF(float[][] data, int k, int maxIter, long seed) {
		this.data = data;
		this.k = k;
		this.maxIter = maxIter;
		this.seed = seed;
	}

	public void addKMeansListener(KMeansListenerF l) {
		listeners.add(l);
	}

	public void removeKMeansListener(KMeansListenerF l) {
		listeners.remove(l);
	}

	public ClusterF[] getClusters() {
		return clusters;
	}

	// listeners are called over a copy: they may remove themselves in their callback
	public void run() {
		clusters = null;
		long t0 = System.currentTimeMillis();
		int[][] m;
		try {
			m = xBenchmarkedKMeans.lloyd(new xRows(data), k, maxIter, seed, s -> {
				for (KMeansListenerF l : new ArrayList<>(listeners)) l.kmeansMessage(s);
			});
		} catch (OutOfMemoryError e) {
			error(new InsufficientMemoryException("******** Error K-means: insufficient memory ********"));
			return;
		} catch (RuntimeException e) {
			error(e);
			return;
		}
		ClusterF[] cl = new ClusterF[m.length];
		for (int c = 0; c < m.length; c++) {
			int[] mc = m[c];
			// Each lambda holds its own member array from lloyd as is, so every ClusterF returns
			// that same array.
			cl[c] = () -> mc;
		}
		clusters = cl;
		// The time counts from before lloyd, so it includes the start rows and the wrapping.
		long t = System.currentTimeMillis() - t0;
		for (KMeansListenerF l : new ArrayList<>(listeners)) l.kmeansComplete(cl, t);
	}

	private void error(Throwable t) {
		for (KMeansListenerF l : new ArrayList<>(listeners)) l.kmeansError(t);
	}
}
