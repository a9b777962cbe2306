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
		assertEquals(7, x.get(0));
		assertEquals(9, x.get(2));
		assertEquals(0, x.get(3));
		assertEquals(42, x.get(2_400_000L));
		x.redim(2);
		assertEquals(2, x.length);
		assertEquals(7, x.get(0));
		assertEquals(0, x.get(1));
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> x.get(2));
	}
}
