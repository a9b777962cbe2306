package xjava.utilities;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class xBigArrLongTest {

	@Test
	void redimKeepsTheContentWhenGrowingAndTrimming() {
		xBigArrLong x = new xBigArrLong(3);
		x.set(0, 7);
		x.set(2, 9);
		x.redim(2_500_000L); // grows to three chunks
		x.set(2_400_000L, 42);
		assertEquals(2_500_000L, x.length);
		x.redim(2_400_001L);
		assertEquals(7, x.a[0][0]);
		assertEquals(9, x.a[0][2]);
		assertEquals(0, x.a[0][3]);
		assertEquals(42, x.a[2][x.a[2].length - 1]);
		x.redim(2);
		assertEquals(2, x.length);
		assertArrayEquals(new long[][]{{7, 0}}, x.a);
	}
}
