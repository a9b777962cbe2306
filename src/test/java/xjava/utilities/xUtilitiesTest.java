package xjava.utilities;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class xUtilitiesTest {

	@Test
	void parseNvariablesInt() {
		assertArrayEquals(new int[] {1, 2, 3, 5, 4, 6, 7}, xInputArgs.parseNvariablesInt("1:3,5,4,6:7"));
		for (String s : new String[] {"s", "m", "n"})
			assertThrows(NumberFormatException.class, () -> xInputArgs.parseNvariablesInt(s));
	}

	@Test
	void listFiles(@TempDir Path dir) throws Exception {
		Path vol = Files.createDirectory(dir.resolve("vol"));
		for (String n : new String[] {"s10.tif", "s02.tif", "s01.png", "info.txt"})
			Files.createFile(vol.resolve(n));
		Files.createDirectory(vol.resolve("sub.tif"));
		Path txt = Files.createFile(dir.resolve("data.txt"));
		String v = vol.toString() + File.separator;
		// a named file is kept as given; a folder gives its images sorted by name
		assertArrayEquals(new String[] {txt.toString(), v + "s01.png", v + "s02.tif", v + "s10.tif"},
				xList.listFiles(new String[] {txt.toString(), vol.toString()}, new xListImageFilter(), false));
		assertArrayEquals(new String[] {v + "s02.tif", v + "s10.tif"},
				xList.listFiles(v + "s*.tif", new xListImageFilter(), false));
	}

	@Test
	void meanStdDev() {
		assertArrayEquals(new double[] {5, Math.sqrt(32.0 / 7)}, xStatistics.meanStdDev(new double[] {2, 4, 4, 4, 5, 5, 7, 9}), 1e-12);
		assertArrayEquals(new double[] {3, 0}, xStatistics.meanStdDev(new float[] {3}));
		double[] e = xStatistics.meanStdDev(new float[0]);
		assertTrue(Double.isNaN(e[0]) && Double.isNaN(e[1]));
	}
}
