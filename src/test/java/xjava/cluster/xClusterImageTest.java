package xjava.cluster;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;
import xjava.utilities.xBigArrDouble2;

/** xClusterImage.cluster as main calls it, on 24x24 images with three bands of columns. */
class xClusterImageTest {

	static final int W = 24;
	/**
	 * Opaque red, green and blue in ARGB, so the hex in the -hh line drops the leading ff.
	 */
	static final int[] RED = { 0xffff0000, 0xff00ff00, 0xff0000ff };

	@TempDir
	Path dir;
	String g1, g2;

	// band of column x: 6 dark, 8 middle, 10 bright columns (three sizes, three means)
	static int band(int x) {
		// 6, 8 and 10 columns of 24 rows give 144, 192 and 240 pixels, the counts that the
		// pixel-count and -ln checks rely on.
		return x < 6 ? 0 : x < 14 ? 1 : 2;
	}

	@BeforeEach
	void images() {
		double[] a = new double[W * W], b = new double[W * W];
		for (int i = 0; i < a.length; i++) {
			// n cycles through -2..2, so no band is constant, yet the band means stay 88 and 92
			// apart.
			int k = band(i % W), n = (i * 7) % 5 - 2;
			a[i] = new double[] { 40, 128, 220 }[k] + n;
			b[i] = new double[] { 200, 60, 120 }[k] - n;
		}
		g1 = p("g1.tif");
		g2 = p("g2.tif");
		xImageVolIO.writeIma(g1, a, W, W, false);
		xImageVolIO.writeIma(g2, b, W, W, false);
	}

	String p(String name) {
		return dir.resolve(name).toString();
	}

	/** cluster(...) with main's defaults; k = 3, mean shift radius 30. */
	static void run(String[] files, String mask, String cf, int type, boolean memb, String elki, boolean gray, int[] colors,
			String sort, String out, int info, boolean hh, String plot, double lt, double lm, int ln, double ls, String[] caps,
			String cl) {
		// Every argument not taken from the parameters is fixed here for all tests. A radius of 30
		// is far wider than the ±2 noise and far narrower than the gaps between bands.
		xClusterImage.cluster(files, mask, cf, null, type, 3, 500, 2.0, 0.0, memb, 30.0, 0, elki, 1, 1e-9, 500, false, false,
				gray, colors, sort, false, false, out, "x", 0, new double[] { Double.NaN, Double.NaN }, info, hh, plot, 800, 600,
				1, lt, lm, ln, ls, -1, caps, cl, 0, false);
	}

	static void run(String[] files, int type, String out) {
		// Zero limits and an infinite surface ratio limit leave all three clusters unjoined.
		run(files, null, null, type, false, null, false, null, "s", out, 0, false, null, 0, 0, 0, Double.POSITIVE_INFINITY, null,
				null);
	}

	/** The values in each band of a w x w x d image or volume; column x of slice z has band(x). */
	static Set<Integer>[] bands(int[] px, int w, int d) {
		@SuppressWarnings("unchecked")
		Set<Integer>[] s = new Set[] { new HashSet<>(), new HashSet<>(), new HashSet<>() };
		// i % w is the column in every slice, because a slice holds w * w values.
		for (int i = 0; i < px.length; i++)
			s[band(i % w)].add(px[i]);
		return s;
	}

	/** One value per band, three different ones. */
	static void assertThree(Set<Integer>[] s, String what) {
		Set<Integer> all = new HashSet<>();
		for (Set<Integer> b : s) {
			// One value per band means no band was split between clusters. Three values in all
			// means no two bands were joined.
			assertEquals(1, b.size(), what + ": " + b);
			all.addAll(b);
		}
		assertEquals(3, all.size(), what);
	}

	static int[] read(String f) {
		return xImageVolIO.readIma(f)[0];
	}

	@Test
	void modesEachImageAllImagesAndVolume() {
		// -a 0: one image; the output name is the folder plus the image name
		run(new String[] { g1 }, 0, p("a0"));
		assertThree(bands(read(p("a0/g1.tif")), W, 1), "-a 0");
		// -a 1: two images as channels
		run(new String[] { g1, g2 }, 0, p("a1.tif"));
		assertThree(bands(read(p("a1.tif")), W, 1), "-a 1");
		// -a 2: a volume folder of three slices, written as slices x0.tif ...
		double[] v = new double[W * W * 3];
		for (int i = 0; i < v.length; i++)
			v[i] = new double[] { 40, 128, 220 }[band(i % W)] + i % 3;
		xImageVolIO.writeVol(p("vol"), "s", v, new int[] { W, W, 3 }, new double[] { 1, 1, 1 });
		run(new String[] { p("vol") }, 0, p("a2"));
		Object[] o = xImageVolIO.readVol(p("a2"), 'i', false);
		// o[2] is the slice count, and the three slices must come back.
		assertEquals(3, (int) (Integer) o[2]);
		assertThree(bands((int[]) o[3], W, 3), "-a 2");
		// an empty mask is refused
		xImageVolIO.writeIma(p("empty.tif"), new double[W * W], W, W, false);
		// All-zero values select no pixel.
		assertThrows(IllegalArgumentException.class, () -> run(new String[] { g1 }, p("empty.tif"), null, 0, false, null, false,
				null, "s", p("e.tif"), 0, false, null, 0, 0, 0, Double.POSITIVE_INFINITY, null, null));
	}

	@Test
	void everyTypeFindsTheThreeBands() throws Exception {
		String[] two = { g1, g2 };
		// Types 4, 5 and 7 need a centres file, a clustered image or ELKI parameters, so they run
		// separately below.
		for (int t : new int[] { 0, 1, 2, 3, 6 }) {
			run(two, t, p("t" + t + ".tif"));
			assertThree(bands(read(p("t" + t + ".tif")), W, 1), "-t " + t);
		}
		// The seed is fixed so that the ELKI run repeats.
		run(two, null, null, 7, false, "-algorithm clustering.kmeans.KMeansLloyd -kmeans.k 3 -kmeans.seed 3", false, null, "s", p("t7.tif"), 0,
				false, null, 0, 0, 0, Double.POSITIVE_INFINITY, null, null);
		assertThree(bands(read(p("t7.tif")), W, 1), "-t 7");
		// -t 4: centres file, columns named by the captions
		Files.writeString(dir.resolve("c.txt"), "# centres\ng1 g2\nlow 40 200\nmid 128 60\nhigh 220 120\n");
		run(two, null, p("c.txt"), 4, false, null, false, null, "s", p("t4.tif"), 0, false, null, 0, 0, 0,
				Double.POSITIVE_INFINITY, new String[] { "g1", "g2" }, null);
		assertThree(bands(read(p("t4.tif")), W, 1), "-t 4");
		// -t 5 with a clustered image (-cl), and without: the image's own values are the clusters
		run(two, null, null, 5, false, null, false, null, "s", p("t5cl.tif"), 0, false, null, 0, 0, 0,
				Double.POSITIVE_INFINITY, null, p("t0.tif"));
		assertThree(bands(read(p("t5cl.tif")), W, 1), "-t 5 -cl");
		run(new String[] { p("t0.tif") }, 5, p("t5.tif"));
		assertThree(bands(read(p("t5.tif")), W, 1), "-t 5");
		// -t 1 -r: the membership image goes beside the clustered one
		run(two, null, null, 1, true, null, false, null, "s", p("t1r.tif"), 0, false, null, 0, 0, 0,
				Double.POSITIVE_INFINITY, null, null);
		assertThree(bands(read(p("t1r.tif")), W, 1), "-t 1 -r");
		// Memberships are scaled to 0..255. With three clusters the largest is at least 1/3, which
		// gives 255 / 3 = 85.
		for (int m : read(p("t1r_membership.tif")))
			assertTrue(m >= 85 && m <= 255, "membership " + m);
	}

	@Test
	void grayOutputAndSortingByMeanSizeAndList() {
		String[] one = { g1 };
		// -g: each band gets its cluster's mean value
		run(one, null, null, 0, false, null, true, null, "s", p("g.tif"), 0, false, null, 0, 0, 0, Double.POSITIVE_INFINITY,
				null, null);
		Set<Integer>[] g = bands(read(p("g.tif")), W, 1);
		// The ±2 noise must average out to the exact band value after rounding.
		assertEquals(Set.of(40), g[0]);
		assertEquals(Set.of(128), g[1]);
		assertEquals(Set.of(220), g[2]);
		// -co red, green, blue go to the clusters in sorted order
		int[] m = colours(one, "m"), s = colours(one, "s"), n = colours(one, "n"), l = colours(one, "2,0,1");
		assertArrayEquals(RED, m); // ascending mean: dark, middle, bright
		assertArrayEquals(new int[] { RED[2], RED[1], RED[0] }, s); // descending size: bright (10 columns) first
		int[] order = { 2, 0, 1 }; // list: position i takes the unsorted cluster order[i]
		// The band that had colour RED[order[i]] when unsorted must get RED[i] under the list
		// 2,0,1.
		for (int b = 0; b < 3; b++)
			for (int i = 0; i < 3; i++)
				if (n[b] == RED[order[i]])
					assertEquals(RED[i], l[b], "band " + b);
	}

	@Test
	void maskWithLabelImageAndMemberships() {
		// mask: the dark and middle bands; label image: red, green, blue bands
		double[] m = new double[W * W];
		int[] lab = new int[W * W];
		for (int i = 0; i < m.length; i++) {
			// 255 keeps the dark and middle bands and 0 leaves out the bright one.
			m[i] = band(i % W) < 2 ? 255 : 0;
			lab[i] = RED[band(i % W)];
		}
		xImageVolIO.writeIma(p("m.tif"), m, W, W, false);
		xImageVolIO.writeRgbIma(p("lab.tif"), lab, W, W);
		// -t 5 -cl: each band keeps its label colour when sorted by mean; the surface ratios (on image
		// positions) stay under -ls 50, so nothing is joined
		run(new String[] { g1 }, p("m.tif"), null, 5, false, null, false, null, "m", p("cl.tif"), 0, false, null, 0, 0, 0, 0.5,
				null, p("lab.tif"));
		Set<Integer>[] s = bands(read(p("cl.tif")), W, 1);
		assertEquals(Set.of(RED[0]), s[0]);
		assertEquals(Set.of(RED[1]), s[1]);
		// -t 1 -r: the memberships fill the image, 0 outside the mask
		run(new String[] { g1 }, p("m.tif"), null, 1, true, null, false, null, "s", p("r.tif"), 0, false, null, 0, 0, 0,
				Double.POSITIVE_INFINITY, null, null);
		int[] r = read(p("r_membership.tif"));
		assertEquals(W * W, r.length);
		// Column 0 is inside the mask and column 23 lies in the masked-out bright band.
		assertTrue(r[0] > 0 && r[W - 1] == 0);
	}

	int[] colours(String[] files, String sort) {
		// Commas are replaced so that a list sort gives its own file name.
		String out = p("s" + sort.replace(',', '_') + ".tif");
		run(files, null, null, 0, false, null, false, RED, sort, out, 0, false, null, 0, 0, 0, Double.POSITIVE_INFINITY, null,
				null);
		Set<Integer>[] s = bands(read(out), W, 1);
		assertThree(s, sort);
		return new int[] { s[0].iterator().next(), s[1].iterator().next(), s[2].iterator().next() };
	}

	static int count(String f) {
		Set<Integer> s = new HashSet<>();
		for (int v : read(f))
			s.add(v);
		return s.size();
	}

	@Test
	void joiningLimits() {
		String[] one = { g1 };
		double inf = Double.POSITIVE_INFINITY;
		// means 40, 128, 220: distances 88 and 92
		run(one, null, null, 0, false, null, false, null, "s", p("lt.tif"), 0, false, null, 90, 0, 0, inf, null, null);
		// 88 is below 90 and 92 is not, so only dark and middle join.
		assertEquals(2, count(p("lt.tif")));
		Set<Integer>[] lt = bands(read(p("lt.tif")), W, 1);
		assertEquals(lt[0], lt[1]); // dark and middle joined
		run(one, null, null, 0, false, null, false, null, "s", p("lm.tif"), 0, false, null, 0, 89, 0, inf, null, null);
		assertEquals(2, count(p("lm.tif")));
		run(one, null, null, 0, false, null, false, null, "s", p("lm2.tif"), 0, false, null, 0, 85, 0, inf, null, null);
		assertEquals(3, count(p("lm2.tif"))); // limit not reached
		// -ln 200: 144 and 192 pixels are too few; the smallest joins its closest, then 336 and 240 stay
		run(one, null, null, 0, false, null, false, null, "s", p("ln.tif"), 0, false, null, 0, 0, 200, inf, null, null);
		assertEquals(2, count(p("ln.tif")));
		run(one, null, null, 0, false, null, false, null, "s", p("ln2.tif"), 0, false, null, 0, 0, 300, inf, null, null);
		// 240 is also below 300, so everything ends in one cluster.
		assertEquals(1, count(p("ln2.tif")));
		// -ls: a surface ratio limit of 0 joins until one cluster is left
		run(one, null, null, 0, false, null, false, null, "s", p("ls.tif"), 0, false, null, 0, 0, 0, 0.0, null, null);
		assertEquals(1, count(p("ls.tif")));
	}

	@Test
	void infoTextReadableFormatAndPlotFile() {
		String[] two = { g1, g2 };
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Output goes to a buffer, and the finally block puts the old stream back even when an
		// assertion fails.
		PrintStream old = xClusterImage.ps;
		xClusterImage.ps = new PrintStream(b, true);
		try {
			run(two, null, null, 0, false, null, false, RED, "m", null, 1, false, null, 0, 0, 0, Double.POSITIVE_INFINITY, null,
					null);
			String t = b.toString();
			assertTrue(t.contains("Clustering with K-means #3, max=500"), t);
			assertTrue(t.contains("1 - g2.tif, weight 1.0"), t);
			// Sorting by mean puts dark (144 pixels) first in red and bright (240 pixels) last in
			// blue.
			assertTrue(t.matches("(?s).*No\\. 0 .*mean \\(std\\): +40\\.\\d+ .* # pixels: 144 .*color: 255, +0, +0.*"), t);
			assertTrue(t.matches("(?s).*No\\. 2 .*mean \\(std\\): 220\\.\\d+ .* # pixels: 240 .*color: +0, +0, 255.*"), t);
			b.reset();
			// -hh: one line per cluster, pixel count and colour, then the means
			run(two, null, null, 0, false, null, false, RED, "m", null, 1, true, null, 0, 0, 0, Double.POSITIVE_INFINITY, null,
					null);
			assertTrue(b.toString().matches("(?s).*\npix144_FF0000 +40\\.\\d+ +200\\.\\d+.*\npix240_0000FF +220\\.\\d+ +120\\.\\d+.*"),
					b.toString());
			// -h 7 -z plot.png -w 800 600 (headless): each cluster is drawn in its default colour, which
			// keeps well away from the white background
			b.reset();
			run(two, null, null, 0, false, null, false, null, "s", null, 7, false, p("plot.png"), 0, 0, 0,
					Double.POSITIVE_INFINITY, null, null);
			BufferedImage img = ImageIO.read(new File(p("plot.png")));
			assertEquals(800, img.getWidth());
			Matcher c = Pattern.compile("color: +(\\d+), +(\\d+), +(\\d+)").matcher(b.toString());
			for (int n = 0; n < 3; n++) {
				assertTrue(c.find(), b.toString());
				int[] rgb = { Integer.parseInt(c.group(1)), Integer.parseInt(c.group(2)), Integer.parseInt(c.group(3)) };
				// The colour must be more than 100 away from white in RGB space.
				assertTrue(Math.hypot(255 - rgb[0], Math.hypot(255 - rgb[1], 255 - rgb[2])) > 100, c.group());
				// getRGB returns opaque ARGB, so the alpha byte is added before comparing.
				int col = 0xff000000 | rgb[0] << 16 | rgb[1] << 8 | rgb[2], seen = 0;
				for (int x = 0; x < 800; x++)
					for (int y = 0; y < 600; y++)
						seen += img.getRGB(x, y) == col ? 1 : 0;
				// More than 20 pixels of the exact colour show that the cluster was drawn.
				assertTrue(seen > 20, c.group() + ": " + seen + " pixels");
			}
		} catch (Exception e) {
			fail(e);
		} finally {
			xClusterImage.ps = old;
		}
	}

	@Test
	void centresMatchFileNamesAndSortListFillsMissingClusters() throws Exception {
		// -t 4 without captions, with none (-cp) or "@": the centre columns are named by the file names
		Files.writeString(dir.resolve("c.txt"), "# centres\ng1 g2\nlow 40 200\nmid 128 60\nhigh 220 120\n");
		// A null caption array, an empty one and "@" must all fall back to the file names.
		for (String[] caps : new String[][] { null, {}, { "@" } }) {
			run(new String[] { g1, g2 }, null, p("c.txt"), 4, false, null, false, null, "s", p("c4.tif"), 0, false, null, 0, 0,
					0, Double.POSITIVE_INFINITY, caps, null);
			assertThree(bands(read(p("c4.tif")), W, 1), "-t 4 -cp " + Arrays.toString(caps));
		}
		// -l 2,0 with three clusters means 2,0,1
		assertArrayEquals(colours(new String[] { g1 }, "2,0,1"), colours(new String[] { g1 }, "2,0"));
	}

	static double[] col(int[] bands, Object[] imgs, Object[] masks, boolean norm) {
		// Every call describes a 2x2x2 volume, and only the first column of the coordinates is
		// kept.
		double[][] x = (double[][]) xClusterImage.imageVals2Coords(new int[] { 2, 2, 2 }, bands, imgs, masks, null, 0,
				new double[] { Double.NaN, Double.NaN }, norm, 0, false)[0];
		double[] c = new double[x.length];
		for (int i = 0; i < x.length; i++)
			c[i] = x[i][0];
		return c;
	}

	@Test
	void coordsOfFlatAndSlicedVolumesWithMasks() {
		// 2x2x2 volumes; voxel i holds -1-i (red i for the colours)
		byte[] b = new byte[8];
		double[] d = new double[8], v = new double[8], n = new double[8];
		int[] rgb = new int[8], red = new int[8];
		for (int i = 0; i < 8; i++) {
			// The bytes hold -1..-8 as signed values.
			b[i] = (byte) (-1 - i);
			d[i] = v[i] = -1 - i;
			// The scale runs from -8 to -1, so -1 maps to 255 and -8 maps to 0.
			n[i] = 255 * (7 - i) / 7.0;
			// Only the red channel is set, so it equals i.
			rgb[i] = i << 16;
			red[i] = i;
		}
		boolean[][] m2 = { { true, true, true, true }, { true, true, true, true } };
		boolean[] m1 = new boolean[8];
		m1[7] = true; // slice 1, voxel 3
		int[] one = { 1 }, three = { 3 };
		// flat volumes with a mask per slice take every slice
		assertArrayEquals(v, col(one, new Object[] { b }, new Object[] { m2 }, false));
		assertArrayEquals(v, col(one, new Object[] { d }, new Object[] { m2 }, false));
		assertArrayEquals(Arrays.stream(red).asDoubleStream().toArray(), col(three, new Object[] { rgb }, new Object[] { m2 }, false));
		// all negative values normalize onto 0..255
		assertArrayEquals(n, col(one, new Object[] { b }, new Object[] { m2 }, true), 1e-4);
		assertArrayEquals(n, col(one, new Object[] { d }, new Object[] { m2 }, true), 1e-4);
		// a constant image normalizes to 0, not NaN
		assertArrayEquals(new double[8], col(one, new Object[] { new double[8] }, new Object[] { m2 }, true));
		// slices with a flat mask: only the last voxel
		byte[][] b2 = { Arrays.copyOf(b, 4), Arrays.copyOfRange(b, 4, 8) };
		int[][] rgb2 = { Arrays.copyOf(rgb, 4), Arrays.copyOfRange(rgb, 4, 8) };
		// Only m1[7] is set, which selects b[7] = -8 and red 7.
		assertArrayEquals(new double[] { -8 }, col(one, new Object[] { b2 }, new Object[] { m1 }, false));
		assertArrayEquals(new double[] { 7 }, col(three, new Object[] { rgb2 }, new Object[] { m1 }, false));
		// a gray group declared with three bands gets its one column
		assertArrayEquals(v, col(three, new Object[] { d }, new Object[] { m2 }, false));
		// two groups with the same mask: one row per masked voxel
		assertEquals(8, col(new int[] { 1, 1 }, new Object[] { b, d }, new Object[] { m2, m2 }, false).length);
	}

	@Test
	void noClusteringKeepsEveryCombinationAndMinDistWithFewVectors() {
		// four bands of 256 values: rows r and r+256 differ in the last band only
		double[][] x = new double[512][4];
		for (int r = 0; r < 512; r++)
			x[r] = new double[] { r % 256, r % 256, r % 256, r / 256 };
		// All 512 rows are distinct. The first three bands alone have only 256 combinations.
		assertEquals(512, ((int[][]) xClusterImage.noClustering(x)[0]).length);
		assertEquals(512, ((Object[]) xClusterImage.noClusteringB(new xBigArrDouble2(new double[][][] { x }))[0]).length);
		// one vector, three centres
		double[][] c = { { 0 }, { 1 }, { 2 } };
		int[][] nom = (int[][]) xClusterImage.clusterMinDist(new double[][] { { 1 } }, null, c, false, false, false)[0];
		// Value 1 equals centre 1, so row 0 is listed under cluster 1.
		assertArrayEquals(new int[] { 0 }, nom[1]);
		nom = (int[][]) xClusterImage.clusterMinDist2(new double[][] { { 2 } }, null, c, false, false, false)[0];
		assertArrayEquals(new int[] { 0 }, nom[2]);
	}

	@Test
	void infoMarksMissingSurfaceRatioAsNaN() {
		double[][] m = { { 1 }, { 2 } };
		// Float.MAX_VALUE marks a missing ratio and must print as NaN, while 0.5 prints as 50
		// percent.
		String t = xClusterImage.infoStr(false, new int[] { 5, 6 }, new double[] { 0.5, Float.MAX_VALUE }, m, m,
				new String[] { "a" }, new double[] { 1 }, 0, new double[] { 1, 1 }, new int[] { 1, 0 }, new double[] { 1, 1 },
				new int[] { 1, 0 }, new int[] { 0, 0 }, "m", null, null, null, -1, false);
		assertTrue(t.contains("ratSurfProc: 50.00000") && t.contains("ratSurfProc: NaN"), t);
	}
}
