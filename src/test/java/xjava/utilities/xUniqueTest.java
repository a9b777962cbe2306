package xjava.utilities;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class xUniqueTest {

	@Test
	void getUniqueIndSortsTheDistinctValuesAndIndexesEachElement() {
		Object[] o = xUnique.getUniqueInd(new double[]{3.5, 1.0, 3.5, -2.0, Double.NaN});
		assertArrayEquals(new double[]{-2.0, 1.0, 3.5, Double.NaN}, (double[]) o[0]);
		assertArrayEquals(new int[]{2, 1, 2, 0, 3}, (int[]) o[1]);
		o = xUnique.getUniqueInd(new float[]{2f, 2f, 0.5f});
		assertArrayEquals(new float[]{0.5f, 2f}, (float[]) o[0]);
		assertArrayEquals(new int[]{1, 1, 0}, (int[]) o[1]);
		o = xUnique.getUniqueInd(new int[]{5, -1, 5, Integer.MAX_VALUE});
		assertArrayEquals(new int[]{-1, 5, Integer.MAX_VALUE}, (int[]) o[0]);
		assertArrayEquals(new int[]{1, 0, 1, 2}, (int[]) o[1]);
	}

	@Test
	void chunkedGetUniqueIndKeepsTheChunkLayout() {
		// values shared across chunks get one index; an empty chunk stays empty
		Object[] o = xUnique.getUniqueInd(new int[][]{{30, 10, 20}, {}, {10, 40}});
		assertArrayEquals(new int[]{10, 20, 30, 40}, (int[]) o[0]);
		assertArrayEquals(new int[][]{{2, 0, 1}, {}, {0, 3}}, (int[][]) o[1]);
		o = xUnique.getUniqueInd(new float[][]{{1f}, {1f, -1f}});
		assertArrayEquals(new float[]{-1f, 1f}, (float[]) o[0]);
		assertArrayEquals(new int[][]{{1}, {1, 0}}, (int[][]) o[1]);
		// through the big arrays as the callers use them: 2.5 million values span three chunks
		xBigArrDouble d = new xBigArrDouble(2_500_000L);
		for (long i = 0; i < d.length; i++)
			d.set(i, i % 7 * 0.5);
		o = xUnique.getUniqueInd(d.get());
		assertArrayEquals(new double[]{0, 0.5, 1, 1.5, 2, 2.5, 3}, (double[]) o[0]);
		xBigArrInt ind = new xBigArrInt((int[][]) o[1]);
		assertEquals(d.length, ind.length);
		for (long i : new long[]{0, 1_048_576, 2_499_999})
			assertEquals(i % 7, ind.get(i));
	}
}
