package xjava.printf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class xFormatTest {

	@Test
	void sprintfFormatsEachParameterInOrder() {
		assertEquals( "a|01234|  -0.0001|01234567|5% x",
			xFormat.sprintf( "a|%05d|%9.4f|%8s|%d%% %c",
				new xParam().put( 1234 ).put( -0.000123456789 ).put( "0123456789" ).put( 5 ).put( "xyz" ) ) );
	}

	@Test
	void roundingAndWidthRules() {
		// the digit cut off rounds up, also across the point; numbers are never cut into
		assertEquals( "|   100.0| -0.0800|5456|", xFormat.sprintf( "|%8.1f|%8.4f|%2d|",
			new xParam().put( 99.99999999 ).put( -.07999999 ).put( 5456 ) ) );
	}

	@Test
	void exponentialRoundsToPrecision() {
		assertEquals( " 0.000| Infinity| 1.235|      1.23| 1.3E1|   1.23E-3|-5.0E-1", xFormat.sprintf( "%.3e|%.3e|%.3e|%10.2e|%.1e|%10.2e|%.1e",
			new xParam().put( 0. ).put( Double.POSITIVE_INFINITY ).put( 1.23456 ).put( 1.23456 ).put( 12.56 ).put( 0.00123456 ).put( -0.5 ) ) );
	}

	@Test
	void zeroPaddedNegativeAndLargeValueWithoutDecimals() {
		assertEquals( "-00012|12345679.", xFormat.sprintf( "%06d|%.0f", new xParam().put( -12 ).put( 12345678.9 ) ) );
	}

	@Test
	void wrongFormatGivesEmptyString() {
		assertEquals( "", xFormat.sprintf( "value %5", new xParam().put( 1 ) ) );
	}
}
