/*
 * Exercises xClusterData end to end: generate runs main with -o pointing at a temporary folder,
 * then getData reads the written file back as {labels, float rows}, and those rows feed
 * clustering, whose result arrays feed infoStr. Each test that needs data therefore depends on
 * main writing a file under the exact name the test expects for its options.
 */
package xjava.cluster;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class xClusterDataTest {

	@TempDir
	Path tmp;

	// runs the generation job of main into tmp and reads the file back as main's clustering does
	Object[] generate(String name, String... opts) throws Exception {
		String[] a = new String[opts.length + 2];
		System.arraycopy(opts, 0, a, 0, opts.length);
		a[opts.length] = "-o";
		a[opts.length + 1] = tmp + "/";
		xClusterData.main(a);
		Path f = tmp.resolve(name);
		assertTrue(Files.exists(f), name);
		return xClusterData.getData(f.toString(), false);
	}

	/**
	 * Three of the four corners of a 2-dimensional square of side 6, the centres expected for -j 2
	 * -c 3 -d 6.
	 */
	static final double[][] CENTRES = {{0, 0}, {0, 6}, {6, 0}};

	@Test
	void generatesFileWithRowsAroundCubeCorners() throws Exception {
		Object[] d = generate("Mess_j2_c3_d6_n20.txt", "-k", "20", "30", "25", "-j", "2", "-c", "3", "-d", "6");
		float[][] rows = (float[][])d[1];
		// 20 + 30 + 25 rows, one -k count per cluster.
		assertEquals(75, rows.length);
		// Two null labels: the generated file carries no header names.
		assertArrayEquals(new String[2], (String[])d[0]);
		for (float[] r : rows) {
			double best = Double.POSITIVE_INFINITY;
			for (double[] c : CENTRES) best = Math.min(best, Math.hypot(r[0] - c[0], r[1] - c[1]));
			assertTrue(best < 4.5, "row far from every centre");
		}
	}

	@Test
	void eachClusteringTypeFindsTheGeneratedCentres() throws Exception {
		float[][] rows = (float[][])generate("Mess_j2_c3_d6_n20.txt", "-k", "20", "30", "25", "-j", "2", "-c", "3", "-d", "6")[1];
		// Types 0, 1 and 2 must each recover all three centres to within 1 and agree between the
		// member lists and each row's cluster index.
		for (int type = 0; type <= 2; type++) {
			Object[] r = xClusterData.clustering(rows, type, 0, 3, 500, 2., 0., true, 2., 0, false);
			int[] iC = (int[])r[1];
			int[][] mem = (int[][])r[3];
			int[] nMem = (int[])r[4];
			float[][] kerW = (float[][])r[5];
			assertEquals(3, kerW.length, "type " + type);
			boolean[] hit = new boolean[3];
			for (float[] k : kerW)
				for (int c = 0; c < 3; c++)
					if (Math.hypot(k[0] - CENTRES[c][0], k[1] - CENTRES[c][1]) < 1) hit[c] = true;
			assertArrayEquals(new boolean[] {true, true, true}, hit, "type " + type);
			assertEquals(75, nMem[0] + nMem[1] + nMem[2]);
			for (int k = 0; k < 3; k++)
				for (int i : mem[k]) assertEquals(k, iC[i]);
			// -r: fuzzy C-means memberships scaled to 0..255, else none
			float[] corr = (float[])r[2];
			// With 3 clusters a row's largest membership is at least 1/3, so scaled to 255 it
			// exceeds 85.
			if (type == 1)
				for (float u : corr) assertTrue(u > 255f / 3 && u <= 255.001f, "membership " + u);
			else
				assertNull(corr);
			String table = xClusterData.infoStr(nMem, kerW, (float[][])r[6], new String[2], 0, rows, iC, 1);
			// Splitting on the row prefix gives one more piece than there are matches, so 3 means
			// one table row per cluster 0..2.
			assertEquals(3, table.split("\n         [0-2]     ", -1).length - 1, table);
		}
	}

	@Test
	void clusterCountIsClampedAndLastSampleCountRepeats() throws Exception {
		// 2 dimensions give at most 4 corners; fewer than 2 clusters become 2; -k 5 serves every cluster
		assertEquals(20, ((float[][])generate("Mess_j2_c4_d4_n5.txt", "-k", "5", "-j", "2", "-c", "9")[1]).length);
		assertEquals(10, ((float[][])generate("Mess_j2_c2_d4_n5.txt", "-k", "5", "-j", "2", "-c", "1")[1]).length);
		// -k 3 7 with 3 clusters: 3 + 7 + 7 rows
		assertEquals(17, ((float[][])generate("Mess_j2_c3_d4_n3.txt", "-k", "3", "7", "-j", "2", "-c", "3")[1]).length);
	}

	@Test
	void headerLabelsSortChannelAndOutputSections() throws Exception {
		Path f = tmp.resolve("h.txt");
		Files.writeString(f, "# width\theight\n-5.5E-4\t9\n0.2\t9.2\n5\t1\n5.2\t1.2\n");
		Object[] d = xClusterData.getData(f.toString(), false);
		String[] label = (String[])d[0];
		float[][] rows = (float[][])d[1];
		assertArrayEquals(new String[] {"width", "height"}, label);
		assertEquals(4, rows.length);
		assertEquals(-5.5e-4f, rows[0][0]); // exponent form, as the generator writes small values
		// -n 1: clusters in ascending order of their channel-1 mean
		Object[] r = xClusterData.clustering(rows, 0, 1, 2, 500, 2., 0., false, 2., 0, false);
		float[][] kerW = (float[][])r[5];
		// Channel-1 means are (1 + 1.2) / 2 = 1.1 and (9 + 9.2) / 2 = 9.1, so the 1.1 cluster
		// comes first.
		assertEquals(1.1f, kerW[0][1], 1e-5);
		assertEquals(9.1f, kerW[1][1], 1e-5);
		// Rows 0 and 1 have heights near 9, so they fall in cluster 1.
		assertArrayEquals(new int[] {1, 1, 0, 0}, (int[])r[1]);
		// Entry 0 holds, per row, the channel-1 value of its cluster centre.
		assertArrayEquals(new float[] {9.1f, 9.1f, 1.1f, 1.1f}, (float[])r[0], 1e-5f);
		// -a (2) prints the data, -l (4) each row's cluster and its vector to the centre
		String s = xClusterData.infoStr((int[])r[4], kerW, (float[][])r[6], label, 1, rows, (int[])r[1], 7);
		assertTrue(s.startsWith("Original data:"), s);
		assertTrue(s.contains("height    # pixels"), s);
		assertTrue(s.contains("vector to cluster centre"), s);
		// Each of the four rows is listed once with its cluster index.
		assertEquals(4, s.split("\n         [01]\t\t", -1).length - 1, s);
	}

	@Test
	void longFirstLabelOrSingleColumnStillGivesTable() {
		float[][] one = {{1f}, {5f}};
		// A single-column table must still print its only label on a line of its own.
		String s = xClusterData.infoStr(new int[] {1, 1}, one, new float[2][1], new String[] {"x"}, 0, one, new int[] {0, 1}, 3);
		assertTrue(s.contains("\n         x\n"), s);
		float[][] two = {{1f, 2f}, {5f, 6f}};
		s = xClusterData.infoStr(new int[] {1, 1}, two, new float[2][2], new String[] {"temperature_K", "p"}, 0, two, new int[] {0, 1}, 3);
		assertTrue(s.contains("temperature_K"), s);
	}
}
