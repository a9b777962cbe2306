package xjava.utilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class xSortTest {

	@Test
	void sortGivesAscendingStableIndices() {
		assertArrayEquals( new int[]{ 4, 1, 3, 2, 0 }, xSort.sort( new int[]{ 30, 10, 20, 10, -5 } ) );
		assertArrayEquals( new int[]{ 1, 3, 0, 2 }, xSort.sort( new float[]{ 2.5f, -1f, 2.5f, 0f } ) );
		assertArrayEquals( new int[]{ 4, 1, 3, 2, 0 }, xSort.sort( new double[]{ 3, 1, 2, 1, -0.5 } ) );
		// NaN sorts last
		assertArrayEquals( new int[]{ 3, 2, 0, 1 }, xSort.sort( new float[]{ 2f, Float.NaN, 1f, 0f } ) );
		assertArrayEquals( new int[]{ 3, 2, 0, 1 }, xSort.sort( new double[]{ 2, Double.NaN, 1, 0 } ) );
	}
}
