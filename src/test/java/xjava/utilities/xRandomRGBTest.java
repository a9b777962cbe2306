package xjava.utilities;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class xRandomRGBTest {

	@Test
	void colorizeLabelsGivesBlackForZeroAndTheTableColourOtherwise() {
		int[] colours = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF};
		assertArrayEquals(new int[]{0xFF000000, 0xFFFF0000, 0xFF0000FF, 0xFF00FF00},
			xRandomRGB.colorizeLabels(new int[]{0, 1, 3, 2}, colours));
	}

	@Test
	void colourTablesAreDistinctOpaqueAndRepeatable() {
		int[] t = xRandomRGB.colorTable(255, 20.0, 95.0);
		int[] n = xRandomRGB.ncolorTable(1000, 0.3);
		for (int[] c : new int[][]{t, n}) {
			assertEquals(c.length, Arrays.stream(c).distinct().count());
			assertTrue(Arrays.stream(c).allMatch(v -> v >>> 24 == 255));
			assertFalse(Arrays.stream(c).anyMatch(v -> v == 0xFF000000)); // black means label 0
		}
		assertArrayEquals(t, xRandomRGB.colorTable(255, 20.0, 95.0));
		assertArrayEquals(n, xRandomRGB.ncolorTable(1000, 0.3));
		// lightness (max+min)/2 stays within 20..95 percent
		for (int v : t) {
			int r = v >> 16 & 255, g = v >> 8 & 255, b = v & 255;
			double l = (Math.max(r, Math.max(g, b)) + Math.min(r, Math.min(g, b))) / 5.1;
			assertTrue(l >= 20 && l <= 95, Integer.toHexString(v));
		}
	}
}
