package xjava.utilities;

/**
 * Converts a whole number written as a string from one base to another (bases 2..62).
 */
public class xConvertBase{
	//! default digits: 0-9, A-Z, a-z
	private static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz" ;

	//! converts number from base fromBase to base toBase with the default digits
	public static String xConvertBaseN( String number, int fromBase, int toBase ){
		return xConvertBaseN( number, fromBase, toBase, null, null ) ;
	}

	//! converts number from base fromBase to base toBase; null digit sets mean the default digits
	public static String xConvertBaseN( String number, int fromBase, int toBase, String fromDigits, String toDigits ){
		if ( fromDigits == null ) fromDigits = DIGITS ;
		if ( toDigits == null ) toDigits = DIGITS ;
		// read the value (callers pass non-negative numbers)
		long val = 0 ;
		for ( int i = 0 ; i < number.length() ; ++i )
			val = val * fromBase + fromDigits.indexOf( number.charAt( i ) ) ;
		// write the value, the lowest digit first
		String res = "" ;
		// A do-while loop, so zero writes as one zero digit and never as an empty result.
		do {
			res = toDigits.charAt( (int)( val % toBase ) ) + res ;
			val /= toBase ;
		} while ( val > 0 ) ;
		return res ;
	}
}
