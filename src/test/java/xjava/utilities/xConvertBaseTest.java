package xjava.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class xConvertBaseTest {

	//! the "#RRGGBB" code as xClusterImage builds it from an opaque ARGB colour
	private static String rgbHex( int argb ) {
		String h = "000000" + xConvertBase.xConvertBaseN( "" + ( (int) Math.pow( 2, 24 ) + argb ), 10, 16 );
		return "#" + h.substring( h.length() - 6 );
	}

	@Test
	void hexColourCodes() {
		assertEquals( "#1122AB", rgbHex( 0xFF1122AB ) );
		assertEquals( "#0000FF", rgbHex( 0xFF0000FF ) );
		assertEquals( "#000000", rgbHex( 0xFF000000 ) );
	}

	@Test
	void otherBasesAndDefaultDigits() {
		assertEquals( "101", xConvertBase.xConvertBaseN( "5", 10, 2, null, null ) );
		assertEquals( "z", xConvertBase.xConvertBaseN( "61", 10, 62, null, null ) );
		assertEquals( "3844", xConvertBase.xConvertBaseN( "100", 62, 10 ) );
		assertEquals( "bab", xConvertBase.xConvertBaseN( "10", 10, 3, null, "abc" ) );
	}
}
