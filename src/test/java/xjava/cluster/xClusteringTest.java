/*
 * Runs k-means (double and float), fuzzy c-means and mean shift on fixed synthetic data and checks
 * that each recovers the known groups and repeats its result from run to run. blobs() and
 * twoValues() build the inputs, members() turns cluster objects into row-index lists, and
 * assertBlobs() checks those lists against the blob layout. Two tests drive the k-means listener
 * callbacks through the Rec recorder: one where a listener removes itself mid-run, one where a run
 * fails.
 */
package xjava.cluster;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

class xClusteringTest {

	/**
	 * Rows per blob, so each generated set has 600 rows and row i belongs to blob i / N.
	 */
	static final int N = 200;

	// three blobs of N 2-D points around (0,0), (10,0), (0,10): row i is in blob i/N; more than
	// xMeanShift.MAX_SEEDS rows, so mean shift samples its seeds
	static double[][] blobs() {
		// The fixed seed makes every call return the same rows, which lets tests compare separate
		// runs cluster for cluster.
		Random r = new Random(7);
		double[][] d = new double[3 * N][];
		for (int i = 0; i < 3 * N; i++)
			d[i] = new double[] {(i / N == 1 ? 10 : 0) + r.nextGaussian(), (i / N == 2 ? 10 : 0) + r.nextGaussian()};
		return d;
	}

	static float[][] toF(double[][] d) {
		float[][] f = new float[d.length][];
		for (int i = 0; i < d.length; i++) f[i] = new float[] {(float)d[i][0], (float)d[i][1]};
		return f;
	}

	// the member lists are the three blobs (any order), each row once
	static void assertBlobs(int[][] m) {
		assertEquals(3, m.length);
		boolean[] seen = new boolean[3 * N];
		for (int[] c : m) {
			assertEquals(N, c.length);
			for (int i : c) {
				// A member must share the blob of the list's first member, so a list mixing rows
				// 10 and 210 fails here.
				assertEquals(c[0] / N, i / N);
				// A row listed in two clusters trips this; with three lists of N and no repeats,
				// all 600 rows are covered exactly once.
				assertFalse(seen[i]);
				seen[i] = true;
			}
		}
	}

	static int[][] members(Object[] clusters) {
		int[][] m = new int[clusters.length][];
		for (int c = 0; c < m.length; c++)
			m[c] = (clusters[c] instanceof Cluster) ? ((Cluster)clusters[c]).getMemberIndexes() : ((ClusterF)clusters[c]).getMemberIndexes();
		return m;
	}

	static int[][] kmeans(double[][] d, int k) {
		KMeans km = new xBenchmarkedKMeans(d, k, 100, 5);
		km.run();
		return members(km.getClusters());
	}

	// two distinct rows, each 10 times
	static double[][] twoValues() {
		double[][] d = new double[20][];
		for (int i = 0; i < 20; i++) d[i] = new double[] {i % 2, i % 2};
		return d;
	}

	@Test
	void kMeansFindsBlobsRepeatsAndDropsEmptyClusters() {
		int[][] m = kmeans(blobs(), 3);
		assertBlobs(m);
		// A second run on freshly generated but identical data must give the same lists in the
		// same order.
		assertArrayEquals(m, kmeans(blobs(), 3));
		KMeansF kf = new xBenchmarkedKMeansF(toF(blobs()), 3, 100, 5);
		kf.run();
		// The float variant must agree with the double one row for row, not just up to
		// relabelling.
		assertArrayEquals(m, members(kf.getClusters()));
		// k = 3 on two distinct rows: two clusters, split by value
		m = kmeans(twoValues(), 3);
		assertEquals(2, m.length);
		for (int[] c : m) {
			assertEquals(10, c.length);
			// Row i holds the value i % 2 in both columns, so c[0] % 2 is the value every member
			// must share.
			for (int i : c) assertEquals(c[0] % 2, i % 2);
		}
	}

	// records the calls; removes itself from km in its first kmeansComplete when km is set
	static class Rec implements KMeansListener, KMeansListenerF {
		final ArrayList<String> calls = new ArrayList<>();
		KMeans km;
		/**
		 * Only the first message is kept, so the list starts with "message" however many messages
		 * a run sends.
		 */
		public void kmeansMessage(String s) { if (calls.isEmpty()) calls.add("message"); }
		public void kmeansComplete(Cluster[] c, long t) {
			calls.add("complete " + c.length);
			// Removing itself inside the callback must not disturb delivery to the other listener
			// still being notified.
			if (km != null) km.removeKMeansListener(this);
		}
		public void kmeansComplete(ClusterF[] c, long t) { calls.add("complete " + c.length); }
		public void kmeansError(Throwable t) { calls.add(t.getClass().getSimpleName()); }
	}

	@Test
	void listenerMayRemoveItselfInItsCallback() {
		KMeans km = new xBenchmarkedKMeans(blobs(), 3, 100, 5);
		Rec self = new Rec(), other = new Rec();
		self.km = km;
		km.addKMeansListener(self);
		km.addKMeansListener(other);
		km.run();
		// The second run shows the removal held: self records one completion, other records two.
		km.run();
		assertEquals(List.of("message", "complete 3"), self.calls);
		assertEquals(List.of("message", "complete 3", "complete 3"), other.calls);
	}

	@Test
	void failedRunCallsKmeansErrorAndLeavesNoClusters() {
		// k < 1: IllegalArgumentException; k too large for an array: InsufficientMemoryException
		for (int k : new int[] {0, Integer.MAX_VALUE}) {
			Rec l = new Rec();
			KMeans km = new xBenchmarkedKMeans(blobs(), k, 100, 5);
			km.addKMeansListener(l);
			km.run();
			assertNull(km.getClusters());
			// The last recorded call is the simple class name of the error passed to kmeansError.
			assertEquals(k == 0 ? "IllegalArgumentException" : "InsufficientMemoryException", l.calls.get(l.calls.size() - 1));
			KMeansF kf = new xBenchmarkedKMeansF(toF(blobs()), k, 100, 5);
			kf.addKMeansListener(l);
			kf.run();
			assertNull(kf.getClusters());
			// l is shared with the double run, so this holds only if that run logged its error
			// before any message; the float run must then end with the same exception name.
			assertEquals(l.calls.get(0), l.calls.get(l.calls.size() - 1));
		}
	}

	@Test
	void fuzzyCMeansFindsBlobsWithMembershipsAndRepeats() {
		xFuzzyCMeansClustering fcm = new xFuzzyCMeansClustering(blobs(), 3, 500, 2.0, 0.0);
		fcm.setRandomSeed(5);
		fcm.run();
		int[][] m = fcm.getAllMemberIndices(0);
		assertBlobs(m);
		double[] mf = fcm.getRankedMFData(0);
		assertEquals(3 * N, mf.length);
		// Fuzzy memberships of a row sum to 1 over three clusters, so its top-ranked membership is
		// above 1/3 unless all three are equal.
		for (double u : mf) assertTrue(u > 1.0 / 3 && u <= 1, "membership " + u);
		xFuzzyCMeansClusteringF ff = new xFuzzyCMeansClusteringF(toF(blobs()), 3, 500, 2.0f, 0.0);
		ff.setRandomSeed(5);
		ff.run();
		assertArrayEquals(m, ff.getAllMemberIndices(0));
		float[] mff = ff.getRankedMFData(0);
		// The tolerance allows for float rounding in the float variant.
		for (int i = 0; i < 3 * N; i++) assertEquals(mf[i], mff[i], 1e-5);
		// c = 3 on two distinct rows: two clusters, each row fully in its own
		fcm = new xFuzzyCMeansClustering(twoValues(), 3, 500, 2.0, 0.0);
		fcm.run();
		assertEquals(2, fcm.getAllMemberIndices(0).length);
		// Every row sits exactly on one of the two centres, so each top membership is exactly 1.0.
		for (double u : fcm.getRankedMFData(0)) assertEquals(1.0, u);
	}

	@Test
	void meanShiftFindsBlobsAndRepeats() {
		// few distinct rows: each one a seed
		assertEquals(2, ((int[][])new xMeanShift().meanShiftCluster(twoValues(), 0.5, 5)[2]).length);
		Object[] o = new xMeanShift().meanShiftCluster(blobs(), 3.0, 5);
		int[][] m = (int[][])o[2];
		assertBlobs(m);
		// Element 0 holds one centre per cluster and element 1 a label per row, which must equal
		// the index of the row's member list.
		assertEquals(3, ((double[][])o[0]).length);
		int[] lab = (int[])o[1];
		for (int c = 0; c < m.length; c++)
			for (int i : m[c]) assertEquals(c, lab[i]);
		assertArrayEquals(m, (int[][])new xMeanShift().meanShiftCluster(blobs(), 3.0, 5)[2]);
		assertArrayEquals(m, (int[][])new xMeanShiftF().meanShiftCluster(toF(blobs()), 3.0, 5)[2]);
	}
}
