package xjava.cluster;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;

/** xClusterImage.cluster as main calls it, on 24x24 images with three bands of columns. */
class xClusterImageTest {

	static final int W = 24;
	static final int[] RED = { 0xffff0000, 0xff00ff00, 0xff0000ff };

	@TempDir
	Path dir;
	String g1, g2;

	// band of column x: 6 dark, 8 middle, 10 bright columns (three sizes, three means)
	static int band(int x) {
		return x < 6 ? 0 : x < 14 ? 1 : 2;
	}

	@BeforeEach
	void images() {
		double[] a = new double[W * W], b = new double[W * W];
		for (int i = 0; i < a.length; i++) {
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
		xClusterImage.cluster(files, mask, cf, null, type, 3, 500, 2.0, 0.0, memb, 30.0, 0, elki, 1, 1e-9, 500, false, false,
				gray, colors, sort, false, false, out, "x", 0, new double[] { Double.NaN, Double.NaN }, info, hh, plot, 800, 600,
				1, lt, lm, ln, ls, -1, caps, cl, 0, false);
	}

	static void run(String[] files, int type, String out) {
		run(files, null, null, type, false, null, false, null, "s", out, 0, false, null, 0, 0, 0, Double.POSITIVE_INFINITY, null,
				null);
	}

	/** The values in each band of a w x w x d image or volume; column x of slice z has band(x). */
	static Set<Integer>[] bands(int[] px, int w, int d) {
		@SuppressWarnings("unchecked")
		Set<Integer>[] s = new Set[] { new HashSet<>(), new HashSet<>(), new HashSet<>() };
		for (int i = 0; i < px.length; i++)
			s[band(i % w)].add(px[i]);
		return s;
	}

	/** One value per band, three different ones. */
	static void assertThree(Set<Integer>[] s, String what) {
		Set<Integer> all = new HashSet<>();
		for (Set<Integer> b : s) {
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
		assertEquals(3, (int) (Integer) o[2]);
		assertThree(bands((int[]) o[3], W, 3), "-a 2");
		// an empty mask is refused
		xImageVolIO.writeIma(p("empty.tif"), new double[W * W], W, W, false);
		assertThrows(IllegalArgumentException.class, () -> run(new String[] { g1 }, p("empty.tif"), null, 0, false, null, false,
				null, "s", p("e.tif"), 0, false, null, 0, 0, 0, Double.POSITIVE_INFINITY, null, null));
	}

	@Test
	void everyTypeFindsTheThreeBands() throws Exception {
		String[] two = { g1, g2 };
		for (int t : new int[] { 0, 1, 2, 3, 6 }) {
			run(two, t, p("t" + t + ".tif"));
			assertThree(bands(read(p("t" + t + ".tif")), W, 1), "-t " + t);
		}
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
		assertEquals(Set.of(40), g[0]);
		assertEquals(Set.of(128), g[1]);
		assertEquals(Set.of(220), g[2]);
		// -co red, green, blue go to the clusters in sorted order
		int[] m = colours(one, "m"), s = colours(one, "s"), n = colours(one, "n"), l = colours(one, "2,0,1");
		assertArrayEquals(RED, m); // ascending mean: dark, middle, bright
		assertArrayEquals(new int[] { RED[2], RED[1], RED[0] }, s); // descending size: bright (10 columns) first
		int[] order = { 2, 0, 1 }; // list: position i takes the unsorted cluster order[i]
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
		assertTrue(r[0] > 0 && r[W - 1] == 0);
	}

	int[] colours(String[] files, String sort) {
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
		assertEquals(1, count(p("ln2.tif")));
		// -ls: a surface ratio limit of 0 joins until one cluster is left
		run(one, null, null, 0, false, null, false, null, "s", p("ls.tif"), 0, false, null, 0, 0, 0, 0.0, null, null);
		assertEquals(1, count(p("ls.tif")));
	}

	@Test
	void infoTextReadableFormatAndPlotFile() {
		String[] two = { g1, g2 };
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		PrintStream old = xClusterImage.ps;
		xClusterImage.ps = new PrintStream(b, true);
		try {
			run(two, null, null, 0, false, null, false, RED, "m", null, 1, false, null, 0, 0, 0, Double.POSITIVE_INFINITY, null,
					null);
			String t = b.toString();
			assertTrue(t.contains("Clustering with K-means #3, max=500"), t);
			assertTrue(t.contains("1 - g2.tif, weight 1.0"), t);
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
				assertTrue(Math.hypot(255 - rgb[0], Math.hypot(255 - rgb[1], 255 - rgb[2])) > 100, c.group());
				int col = 0xff000000 | rgb[0] << 16 | rgb[1] << 8 | rgb[2], seen = 0;
				for (int x = 0; x < 800; x++)
					for (int y = 0; y < 600; y++)
						seen += img.getRGB(x, y) == col ? 1 : 0;
				assertTrue(seen > 20, c.group() + ": " + seen + " pixels");
			}
		} catch (Exception e) {
			fail(e);
		} finally {
			xClusterImage.ps = old;
		}
	}
}
