/*
 * Checks xKmeans, xnExpectationMaximization and xElkiClustering on three seeded, well-separated
 * 2-D blobs, comparing the label arrays they return. Double and float inputs are compared, and so
 * are one and four threads. The tests also check EM output shapes, that bad ELKI parameter strings
 * are rejected, and the label-to-member-list conversion clind2clustind.
 */
package xjava.cluster;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Random;

import org.junit.jupiter.api.Test;

class xKmeansEmElkiTest {

	/** Three well-separated blobs of 50 rows each, rows 0-49, 50-99, 100-149. */
	static double[][] blobs() {
		// Seed 1 fixes the data; centres lie 10 apart with a spread of 0.5, so no blob overlaps
		// another.
		Random r = new Random(1);
		double[][] c = { { 0, 0 }, { 10, 0 }, { 0, 10 } };
		double[][] d = new double[150][];
		for (int i = 0; i < d.length; i++)
			d[i] = new double[] { c[i / 50][0] + 0.5 * r.nextGaussian(), c[i / 50][1] + 0.5 * r.nextGaussian() };
		return d;
	}

	static float[][] toFloat(double[][] d) {
		float[][] f = new float[d.length][2];
		for (int i = 0; i < d.length; i++)
			for (int j = 0; j < 2; j++)
				f[i][j] = (float) d[i][j];
		return f;
	}

	/** One label per blob, three different labels. */
	static void assertBlobs(int[] labels) {
		assertEquals(150, labels.length);
		for (int i = 0; i < 150; i++)
			assertEquals(labels[i / 50 * 50], labels[i], "row " + i);
		assertNotEquals(labels[0], labels[50]);
		assertNotEquals(labels[0], labels[100]);
		assertNotEquals(labels[50], labels[100]);
	}

	@Test
	void kmeansFindsBlobsWithSameLabelsOnOneAndFourThreads() {
		double[][] d = blobs();
		Object[] one = xKmeans.cluster(d, 3, null, 0, 100, -1, 1);
		Object[] four = xKmeans.cluster(d, 3, null, 0, 100, -1, 4);
		int[] labels = (int[]) one[0];
		assertBlobs(labels);
		for (int l : labels)
			assertTrue(l >= 0 && l < 3);
		// The four-thread run must give exactly the same labels as the one-thread run, not merely
		// the same grouping.
		assertArrayEquals(labels, (int[]) four[0]);
		assertEquals(3, ((double[][]) one[1]).length);
		// the float variant as xClusterImageF casts it
		Object[] f = xKmeans.cluster(toFloat(d), 3, null, 0, 100, -1, 2);
		assertArrayEquals(labels, (int[]) f[0]);
		// Centres come back as double rows of two columns even for float input.
		assertEquals(2, ((double[][]) f[1])[0].length);
		assertTrue(((Integer) f[2]).intValue() >= 1);
	}

	@Test
	void emFindsBlobsFromKmeansAndFromRandomStart() {
		double[][] d = blobs();
		Object[] km = xnExpectationMaximization.cluster(d, 3, 1.0, null, 50, 0, 500, 1e-9, -1, 1);
		int[] labels = (int[]) km[0];
		assertBlobs(labels);
		// k-means start: the labels are those of xKmeans with the same seed
		assertArrayEquals((int[]) xKmeans.cluster(d, 3, null, 0, 50, -1, 1)[0], labels);
		double[][] std = (double[][]) km[2];
		// The first blob's spread in x should come out near the generated 0.5, within 0.15.
		assertEquals(0.5, std[labels[0]][0], 0.15);
		assertEquals(3, ((double[][][]) km[3]).length);
		// Element 4 has one entry more than the count held in element 5.
		assertEquals(((Integer) km[5]) + 1, ((double[]) km[4]).length);

		// random start, float variant, data scaled by the normalisation factor
		Object[] rnd = xnExpectationMaximization.cluster(toFloat(d), 3, 10f, null, 0, 3, 500, 1e-9f, -1, 1);
		assertBlobs((int[]) rnd[0]);
		// With factor 10, blob 1's centre x of 10 is expected near 100, within 1.5.
		assertEquals(100, ((double[][]) rnd[1])[((int[]) rnd[0])[50]][0], 1.5);
	}

	@Test
	void elkiFindsBlobsAndRejectsBadParameters() {
		double[][] d = blobs();
		assertBlobs(xElkiClustering.clusterByElki(d, "-algorithm clustering.kmeans.KMeansLloyd -kmeans.k 3 -kmeans.seed 0", false));
		assertBlobs(xElkiClustering.clusterByElki(toFloat(d), "-algorithm clustering.em.EM -em.k 3 -kmeans.seed 0", false));
		// Rejected inputs: no parameters, k-means without k, an unknown algorithm, and an unknown
		// option.
		for (String p : new String[] { null, "-algorithm clustering.kmeans.KMeansLloyd", "-algorithm clustering.Nope",
				"-algorithm clustering.em.EM -em.k 3 -foo 1" }) {
			IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
					() -> xElkiClustering.clusterByElki(d, p, false));
			// The message must be framed by asterisk runs at both ends.
			assertTrue(e.getMessage().startsWith("******** Error") && e.getMessage().endsWith("********"), e.getMessage());
		}
	}

	@Test
	void clind2clustindListsRowsInAscendingLabelOrderWithoutEmptyClusters() {
		int[][] c = xnExpectationMaximization.clind2clustind(new int[] { 5, 0, 5, 2, 0 });
		// Label 0 holds rows 1 and 4, label 2 row 3, and label 5 rows 0 and 2; labels 1, 3 and 4
		// have no rows and get no list.
		assertArrayEquals(new int[][] { { 1, 4 }, { 3 }, { 0, 2 } }, c);
	}
}
