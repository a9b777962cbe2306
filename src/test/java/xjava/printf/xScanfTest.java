package xjava.printf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class xScanfTest {

	@Test
	void scanfReadsIntDoubleAndString() {
		Object[] r = xScanf.scanf( "@%d%f (%f)%e %s", "@   1  +0.5 (0.0657)  -2.5e-3 Chirp/brst1" );
		assertArrayEquals( new Object[]{ 1, 0.5, 0.0657, -0.0025, "Chirp/brst1" }, r );
	}

	@Test
	void scanfThrowsXerrorOnMismatch() {
		String f = "@%d%f (%f)";
		for ( String line : new String[]{ "# 1 2.0 (3.0)", "@ 1 2.0 (3.0) rest", "@ x" } ) {
			IllegalArgumentException e = assertThrows( IllegalArgumentException.class, () -> xScanf.scanf( f, line ) );
			assertTrue( e.getMessage().startsWith( "xerror" ), e.getMessage() );
		}
		assertThrows( IllegalArgumentException.class, () -> xScanf.parseFormat( "%5" ) );
		assertThrows( IllegalArgumentException.class, () -> xScanf.scanf( "%s(%d)", "abc 12" ) );
	}

	@Test
	void scanfsStopsQuietly() {
		// a constant mismatch keeps the values read so far, nothing read gives null
		assertArrayEquals( new Object[]{ 1, null }, xScanf.scanfs( "%d;%d", "1,2" ) );
		assertNull( xScanf.scanfs( "%d", "abc" ) );
		assertArrayEquals( new Object[]{ Double.NaN }, xScanf.scanfs( "x%f", "xNaN" ) );
	}
}
