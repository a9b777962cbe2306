package xjava.cluster;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import xjava.file.xImageVolIO;

/** xClusterImageF's float paths run from main on a 24x24 image of three vertical bands. */
class xClusterImageFTest {

	static final int W = 24;

	@TempDir
	File dir;

	// band of pixel i: x < 8, < 16, else
	static int band(int i) {
		// The column decides the band: x 0-7, 8-15 or 16-23, the same in every row.
		return (i % W) / 8;
	}

	// gray values 50, 128, 210 (times scale) plus noise
	static double[] bands(double scale) {
		// A fixed seed keeps the noise, and so the results, the same on every run.
		Random r = new Random(3);
		double[] v = new double[W * W];
		for (int i = 0; i < v.length; i++)
			v[i] = (new double[] {50, 128, 210}[band(i)] + r.nextInt(9) - 4) * scale;
		return v;
	}

	String path(String name) {
		return new File(dir, name).getPath();
	}

	// runs main with ps caught; returns what it printed
	static String run(String... args) {
		// ps is a shared static; restoring it in finally stops a failing run from sending later
		// output into this buffer.
		PrintStream old = xClusterImageF.ps;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		xClusterImageF.ps = new PrintStream(out, true);
		try {
			xClusterImageF.main(args);
		} finally {
			xClusterImageF.ps = old;
		}
		return out.toString();
	}

	// the three bands carry three different values, each band one value; returns them
	static double[] assertThreeBands(double[] px) {
		double[] val = new double[3];
		for (int i = 0; i < px.length; i++) {
			// Row 0 fixes each band's value, and every later pixel of that band must equal it
			// exactly.
			if (i < W) // row 0 gives each band's value
				val[band(i)] = px[i];
			assertEquals(val[band(i)], px[i], 0, "pixel " + i);
		}
		// The three values must differ, so no two bands share a cluster.
		assertEquals(3, new HashSet<>(List.of(val[0], val[1], val[2])).size());
		return val;
	}

	static double[] toD(float[] f) {
		double[] d = new double[f.length];
		for (int i = 0; i < f.length; i++)
			d[i] = f[i];
		return d;
	}

	/**
	 * Each type's run must print the text in its third column.
	 */
	@ParameterizedTest // float K-means with its listener, fuzzy C-means, mean shift, EM, xKmeans, ELKI
	@CsvSource(delimiter = ';', value = {"0; -c 3 -v; K-Means complete", "1; -c 3 -r; fuzzy C-means #3",
			"2; -b 20; mean shift r=20.0", "3; -c 3; expectation-maximization #3", "6; -c 3 -qq 2; k-means2 #3",
			"7; -ep; ELKI clustering"})
	void floatAlgorithmsFindTheThreeBands(int type, String opts, String seen) {
		xImageVolIO.writeIma(path("a.tif"), bands(1), W, W, false);
		// The ELKI options stay one argument after -ep and are not split on spaces.
		String out = type == 7
				? run("-i", path("a.tif"), "-o", path("o.tif"), "-t", "7", "-h", "1", "-ep",
						"-algorithm clustering.kmeans.KMeansLloyd -kmeans.k 3 -kmeans.seed 3")
				: run(("-i " + path("a.tif") + " -o " + path("o.tif") + " -h 1 -t " + type + " " + opts).split(" "));
		assertTrue(out.contains(seen), out);
		int[] px = xImageVolIO.readIma(path("o.tif"))[0];
		assertThreeBands(java.util.Arrays.stream(px).asDoubleStream().toArray());
		// "_membership" goes before the extension, so o.tif gives o_membership.tif.
		if (opts.contains("-r")) // the membership image goes beside the clustered one, not over it
			assertEquals(W, xImageVolIO.readIma(path("o_membership.tif"))[1][0]);
	}

	@Test // a mask over two bands with -t 5 -cl (label colours, surface ratios under -ls 50) and with -t 1 -r
	void maskWithLabelImageAndMemberships() {
		double[] m = new double[W * W];
		int[] lab = new int[W * W];
		for (int i = 0; i < m.length; i++) {
			// The mask keeps bands 0 and 1 (255) and drops band 2 (0).
			m[i] = band(i) < 2 ? 255 : 0;
			// Each band gets its own label colour: red, green, blue.
			lab[i] = new int[] {0xffff0000, 0xff00ff00, 0xff0000ff}[band(i)];
		}
		xImageVolIO.writeIma(path("a.tif"), bands(1), W, W, false);
		xImageVolIO.writeIma(path("m.tif"), m, W, W, false);
		xImageVolIO.writeRgbIma(path("lab.tif"), lab, W, W);
		run("-i", path("a.tif"), "-n", path("m.tif"), "-t", "5", "-cl", path("lab.tif"), "-l", "m", "-ls", "50", "-o", path("cl.tif"));
		int[] px = xImageVolIO.readIma(path("cl.tif"))[0];
		// Pixels 0 and 8 lie in bands 0 and 1 and must carry those bands' label colours.
		assertArrayEquals(new int[] {lab[0], lab[8]}, new int[] {px[0], px[8]});
		run("-i", path("a.tif"), "-n", path("m.tif"), "-t", "1", "-c", "3", "-r", "-o", path("r.tif"));
		int[] r = xImageVolIO.readIma(path("r_membership.tif"))[0];
		assertEquals(W * W, r.length);
		// Pixel 0 is inside the mask and gets a membership; pixel W - 1 is in band 2, outside it,
		// and stays 0.
		assertTrue(r[0] > 0 && r[W - 1] == 0);
	}

	@Test // -g: cluster means written by the float writers (8-bit volume as two channels, 32-bit image), info lines and a plot
	void grayOutputGivesClusterMeans() throws Exception {
		double[] v = bands(1);
		double[] vol = new double[3 * v.length];
		// Three identical slices, so every slice must give the same three bands.
		for (int z = 0; z < 3; z++)
			System.arraycopy(v, 0, vol, z * v.length, v.length);
		// The 3 slices and the z value 2 come back in back[2] and back[6] below.
		xImageVolIO.writeVol(path("vol"), "s", vol, new int[] {W, W, 3}, new double[] {1, 1, 2});
		run("-i", path("vol"), path("vol"), "-a", "2", "-p", "c", "-o", path("ov"), "-c", "3", "-g", "-h", "3", "-z",
				path("p.png"), "-w", "300", "200");
		java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new File(path("p.png")));
		int red = 0; // without a colour table (-g) the curves take xPlot's colours, the first one red
		for (int x = 0; x < 300; x++)
			for (int y = 0; y < 200; y++)
				red += img.getRGB(x, y) == 0xffff0000 ? 1 : 0;
		// More than 20 pure red pixels show that the first curve was drawn.
		assertTrue(red > 20, red + " red pixels");
		Object[] back = xImageVolIO.readVol(path("ov"), 'f', false);
		assertEquals(3, back[2]);
		assertEquals(2.0, back[6]);
		double[] m = assertThreeBands(toD((float[]) back[3]));
		// Cluster means of noise from -4 to 4 stay within 1 of the band levels.
		assertEquals(50, m[0], 1);
		assertEquals(210, m[2], 1);

		// Scaled by 0.01, the levels are 0.5, 1.28 and 2.1, so whole-number output would merge or
		// distort them.
		xImageVolIO.writeIma32(path("f.tif"), bands(0.01), W, W);
		String out = run("-i", path("f.tif"), "-o", path("of.tif"), "-c", "3", "-g", "-h", "1");
		assertEquals(3, out.lines().filter(l -> l.startsWith("No.")).count(), out); // one line per cluster
		Object[] f = xImageVolIO.readImaF(path("of.tif"));
		// The result must still be a 32-bit image.
		assertEquals(32, ((int[]) f[2])[0]);
		m = assertThreeBands(toD((float[]) f[0]));
		assertEquals(1.28, m[1], 0.01);
		assertNotEquals(Math.round(m[1]), m[1]); // not rounded to whole numbers
	}

	@Test // -cf without -cp, or with an empty -cp: the component names come from the image names
	void centerFileWithoutCaptures() throws Exception {
		xImageVolIO.writeIma(path("a.tif"), bands(1), W, W, false);
		// The first line, a, matches the image a.tif; each further line gives a name and a value,
		// here the three band levels.
		java.nio.file.Files.writeString(new File(path("c.txt")).toPath(), "a\nlow 50\nmid 128\nhigh 210\n");
		// One run without -cp and one with -cp and nothing after it.
		for (String cp : new String[] {"", " -cp"}) {
			String out = run(("-i " + path("a.tif") + " -t 4 -ca -cf " + path("c.txt") + cp + " -h 1 -o " + path("o.tif")).split(" "));
			assertTrue(out.contains("low") && out.contains("high"), out);
			assertThreeBands(java.util.Arrays.stream(xImageVolIO.readIma(path("o.tif"))[0]).asDoubleStream().toArray());
		}
	}

	// column 0 of imageVals2Coords on 2x2x2 arrays
	static float[] col0(int[] bands, boolean normalize, Object[] imas, Object[] masks) {
		// A 2x2x2 volume: rows are points and columns are channels, and column 0 is the first
		// channel.
		float[][] c = (float[][]) xClusterImageF.imageVals2Coords(new int[] {2, 2, 2}, bands, imas, masks, null, 0,
				new double[] {Double.NaN, Double.NaN}, normalize, 0, false)[0];
		float[] v = new float[c.length];
		for (int r = 0; r < c.length; r++)
			v[r] = c[r][0];
		return v;
	}

	@Test // slice z of a flat volume or flat mask starts at z*ix*iy; one row per point of one mask
	void volumeSlicesAndMaskRows() {
		// The flat arrays hold all 8 values as one volume; the sliced ones hold the same values as
		// two slices of 4.
		Object[] flat = {new byte[8], new short[8], new int[8], new float[8], new double[8]};
		Object[] sliced = {new byte[2][4], new short[2][4], new int[2][4], new float[2][4], new double[2][4], new int[2][4]};
		int[] rgb = new int[8];
		boolean[] second = new boolean[8]; // slice 1 only
		for (int i = 0; i < 8; i++) {
			for (Object a : flat)
				java.lang.reflect.Array.setByte(a, i, (byte) (i + 1));
			for (Object a : sliced)
				java.lang.reflect.Array.setByte(java.lang.reflect.Array.get(a, i / 4), i % 4, (byte) (i + 1));
			// (i + 1) * 0x10101 puts i + 1 in each colour channel, so the expected values match
			// those of the gray arrays.
			rgb[i] = ((int[][]) sliced[5])[i / 4][i % 4] = (i + 1) * 0x10101; // the last per-slice one is RGB
			second[i] = i >= 4;
		}
		boolean[][] all = {{true, true, true, true}, {true, true, true, true}};
		for (boolean norm : new boolean[] {false, true}) {
			for (Object a : flat)
				assertRows(col0(new int[] {1}, norm, new Object[] {a}, new Object[] {all}), 1, norm);
			assertRows(col0(new int[] {3}, norm, new Object[] {rgb}, new Object[] {all}), 1, norm);
			for (Object a : sliced)
				assertRows(col0(new int[] {a == sliced[5] ? 3 : 1}, norm, new Object[] {a}, new Object[] {second}), 5, norm);
			// Two channels under their own masks still give one row per masked point.
			assertRows(col0(new int[] {1, 1}, norm, new Object[] {flat[3], flat[3]}, new Object[] {second, second}), 5, norm);
		}
	}

	// rows first, first+1, ... or, normalized, 0..255
	static void assertRows(float[] v, int first, boolean norm) {
		assertEquals(9 - first, v.length);
		for (int r = 0; r < v.length; r++)
			assertEquals(norm ? 255f * r / (v.length - 1) : first + r, v[r], 1e-3, "row " + r);
	}

	@Test // normalizing all-negative values spans 0..255; a constant image or channel gives 0, not NaN
	void normalizeNegativeAndConstant() {
		float[] neg = new float[8];
		double[] negD = new double[8];
		for (int i = 0; i < 8; i++)
			negD[i] = neg[i] = i - 8;
		// A float array, a double array and the same doubles as two slices of 4.
		for (Object a : new Object[] {neg, negD, new double[][] {Arrays.copyOf(negD, 4), Arrays.copyOfRange(negD, 4, 8)}})
			assertRows(col0(new int[] {1}, true, new Object[] {a}, null), 1, true);
		// Zero-range channels must normalize to 0, not 0/0 = NaN.
		assertArrayEquals(new float[8], col0(new int[] {1, 3}, true, new Object[] {new float[8], new int[8]}, null));
		xImageVolIO.writeIma(path("g.tif"), new double[4], 2, 2, false);
		// A colour image with a single colour, so every channel is constant.
		xImageVolIO.writeRgbIma(path("c.tif"), new int[] {0xff102030, 0xff102030, 0xff102030, 0xff102030}, 2, 2);
		float[][] c = (float[][]) xClusterImageF.imageVals2Coords(new String[] {path("g.tif"), path("c.tif")}, null, null, 0,
				new double[] {Double.NaN, Double.NaN}, true, 0, false)[0];
		// Each pixel row has 4 columns, one gray plus three colour channels, all 0.
		for (float[] row : c)
			assertArrayEquals(new float[4], row);
	}

	@Test // the no-value markers print as NaN and do not widen the columns
	void infoMarkersPrintNaN() {
		// Float.MAX_VALUE and Double.MAX_VALUE are the markers that must print as NaN.
		String info = xClusterImageF.infoStr(false, new int[] {5, 5}, new double[] {Float.MAX_VALUE, 0.2}, new float[][] {{1}, {2}},
				new float[][] {{0}, {0}}, new String[] {"a"}, new float[] {1}, 0, new double[] {Double.MAX_VALUE, 1}, new int[2],
				new double[] {Double.MAX_VALUE, 1}, new int[2], new int[2], "x", null, null, null, 2, false);
		String[] lines = info.split("\n");
		String last = lines[lines.length - 1];
		assertTrue(lines[lines.length - 2].contains("ratSurfProc: NaN"), info);
		// 0.2 prints as 20.00; the length bound shows that the markers did not widen the columns.
		assertTrue(last.contains("ratSurfProc: 20.00") && last.contains("minDiffTot: 1.00 ") && last.length() < 200, info);
	}
}
