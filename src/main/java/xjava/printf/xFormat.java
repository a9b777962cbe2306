package xjava.printf;

import java.io.PrintStream;

import xjava.math.xMath;

/*

		xFormat.java

		print formatted values and strings to standard output


@@@@@@@@@@@ SYNOPSIS @@@@@@@@@@@

  xFormat.printf( <format_string> );
  xFormat.printf( <format_string> , <xParam> );
  String xFormat.sprintf( <format_string> , <xParam> );
  String xFormat.sprintf( <format_string> );


@@@@@@@@@@@ METHODS @@@@@@@@@@@

public static void printf( String fmt )
public static void printf( String fmt , xParam par )
public static String xFormat.sprintf( String fmt )
public static String xFormat.sprintf( String fmt , xParam par )


@@@@@@@@@@@ FORMAT STRING @@@@@@@@@@@

  A format string contains text that is copied unchanged to output and
  conversion specifications, each of which takes the next parameter,
  formats it and writes the result to output.

  A conversion specification consists of :

    %c                        :   first character of the parameter
    %[<width>]s               :   string
    %[0][<width>]d            :   integer, a leading 0 pads with zeros
    %[<width>][.<precision>]f :   double
    %[<width>][.<precision>]e :   double in exponential format
    %%                        :   a single '%'

  ( in brackets : optional )

@@@@@@@@@@@ NOTES @@@@@@@@@@@

	class used xParam and xStrQueue

*/
//
public class xFormat{
//  $$$$$ parameters
private   static	final	boolean	DEBUG = false ;
//! standard output stream
public static PrintStream ps = System.out ;
//
//! demonstration of the formatting functions
public static void main( String[] argv ){
//
xParam par = new xParam() ;
printf( "was %c%c%c das? %f\n", 
        par.put('i') . put('s') . put('t') . put(3.1415927f) ) ;
System.out.println( 
  sprintf( "!%8.2f%saa%s%1s%%%%ga%3Fga%%%d", 
  par.put( 144.234 ).put("Aa").put("|").put("Bb").put(3.1415926).put( 77 ) ) ) ;
System.out.println( "|" +       doubleFormat( "%.3f" , 33.54566767 ) + "|" ) ;
System.out.println( "|" +       doubleFormat( "%.4f" , 33. ) + "|" ) ;
System.out.println( "|" +      doubleFormat( "%8.3f" , 1234.54566 ) + "|" ) ;
System.out.println( "|" +      doubleFormat( "%8.3f" , 33.54566767 ) + "|" ) ;
System.out.println( "|" +      doubleFormat( "%4f" , 1.23453354566767E06 ) + "|" ) ;
System.out.println( "|" +      doubleFormat( "%8f" , 1.2345678335456676E09 ) + "|" ) ;
System.out.println( "|" +      doubleFormat( "%f" , 33.54566767 ) + "|" ) ;
System.out.println( "|" +      longFormat( "%d" , 5456L ) + "|" ) ;
System.out.println( "|" +      longFormat( "%8d" , 5456L ) + "|" ) ;
System.out.println( "|" +      longFormat( "%2d" , 5456L ) + "|" ) ;
System.out.println( "|" +      stringFormat( "%8s" , "0123456789" ) + "|" ) ;
System.out.println( "|" +      stringFormat( "%8s" , "012" ) + "|" ) ;
System.out.println( "|" +      stringFormat( "%s" , "012" ) + "|" ) ;
printf( "|%7.3f, %4f, %4d|\n", par.put(77.777).put(88.888f).put( 11 ) ) ;
printf( "|%7.3f, %3f, %20.3f, %20.12f, %20f, %4d|\n", par.put(5.55555555E18).put(6.6123456789E21).put(6.6123456789E21).put(6.6123456789E21).put(6.6123456789E21).put( 77 ) ) ;
//
printf("\n");
//
double okexa = 1.23456789 ;
printf("|9.4f|12f|  |%9.4f|%12f|\n", new xParam().put(okexa).put(okexa) ) ;
okexa = -1.23456789 ;
printf("|9.4f|12f|  |%9.4f|%12f|\n", new xParam().put(okexa).put(okexa) ) ;
//
okexa = 0.000123456789 ;
printf("|9.4f|12f|  |%9.4f|%12f|\n", new xParam().put(okexa).put(okexa) ) ;
okexa = -0.000123456789 ;
printf("|9.4f|12f|  |%9.4f|%12f|\n", new xParam().put(okexa).put(okexa) ) ;
okexa = 12345678.9 ;
printf("|8.3f|12f|  |%7.3f|%12f|\n", new xParam().put(okexa).put(okexa) ) ;
okexa = -12345678.9 ;
printf("|8.3f|12f|  |%7.3f|%12f|\n", new xParam().put(okexa).put(okexa) ) ;
okexa = 123456789. ;
printf("|7.3f|10f|  |%5.3f|%10f|\n", new xParam().put(okexa).put(okexa) ) ;
okexa = -123456789. ;
printf("|7.3f|10f|  |%5.3f|%10f|\n", new xParam().put(okexa).put(okexa) ) ;
//!!!!!!!!!!!!
printf("\n");
//!!!!!!!!!!!  experimental
okexa = 1.23456789 ;
printf("|9.4e|12e|  |%9.4e|%12e|\n", new xParam().put(okexa).put(okexa) ) ;
okexa = -1.23456789 ;
printf("|9.4e|12e|  |%9.4e|%12e|\n", new xParam().put(okexa).put(okexa) ) ;
//
okexa = 0.000123456789 ;
printf("|9.4e|12e|  |%9.4e|%12e|\n", new xParam().put(okexa).put(okexa) ) ;
okexa = -0.000123456789 ;
printf("|9.4e|12e|  |%9.4e|%12e|\n", new xParam().put(okexa).put(okexa) ) ;
okexa = 12345678.9 ;
printf("|8.3e|12e|  |%16.3e|%12e|\n", new xParam().put(okexa).put(okexa) ) ;
okexa = -12345678.9 ;
printf("|8.3e|12e|  |%16.3e|%12e|\n", new xParam().put(okexa).put(okexa) ) ;
okexa = 123456789. ;
printf("|7.3e|10e|  |%5.3e|%10e|\n", new xParam().put(okexa).put(okexa) ) ;
okexa = -123456789. ;
printf("|7.3e|10e|  |%5.3e|%10e|\n", new xParam().put(okexa).put(okexa) ) ;
//!!!!!!!!!!!!
//
printf("|%8.1f|%8.4f|%8.4f|\n", new xParam().put(91.11111111).put(-.07111111).put(-.04111111)) ;
printf("|%8.1f|%8.4f|%8.4f|\n", new xParam().put(99.99999999).put(-.07999999).put(-.04999999)) ;
//!!!!!!!!!!!!
//
System.out.println( sprintf( "|%03d|", new xParam().put(1234) ) ) ;
System.out.println( sprintf( "|%04d|", new xParam().put(1234) ) ) ;
System.out.println( sprintf( "|%05d|", new xParam().put(1234) ) ) ;
System.out.println( sprintf( "|%06d|", new xParam().put(1234) ) ) ;
System.out.println( sprintf( "|%07d|", new xParam().put(1234) ) ) ;
System.out.println( sprintf( "|%08d|", new xParam().put(1234) ) ) ;
System.out.println( sprintf( "|%09d|", new xParam().put(1234) ) ) ;
System.out.println( sprintf( "|%010d|", new xParam().put(1234) ) ) ;
System.out.println( sprintf( "|%011d|", new xParam().put(1234) ) ) ;
System.out.println( sprintf( "|%012d|", new xParam().put(1234) ) ) ;
return ;
}
//
//! print formatted output to the standard output
public static void printf( String f ){
System.out.print( sprintf( f ) ) ;
}
//! print formatted output to the standard output
public static void printf( String f, xParam p ){
System.out.print( sprintf( f, p ) ) ;
}
//
//! return a formated String
public static String sprintf( String f ){
xParam p = new xParam() ;
return sprintf( f, p ) ;
}
//
//! return a formated string
public static String sprintf( String f, xParam p ){
//
String	rest = f, buf, conv ; 
xStrQueue	textQueue = new xStrQueue(),// text chunks without the conversions
				specQueue = new xStrQueue(),// the conversion specifications
				textNode = textQueue, specNode = specQueue ; 
int	searchFrom = 0, percent ;
int	j, k ;
//
// split the format string into the chunks of text and the queue of formats,
// dealing with % and %% correctly
//
while ( (	percent = rest.indexOf( '%', searchFrom) ) >= 0 ){
// skip "%%"
	if ( percent == rest.indexOf("%%", percent ) ) {
		// Jump past "%%" without shortening rest. The pair is collapsed to one '%' later, when its
		// text chunk is stored.
		searchFrom = rest.indexOf("%%", percent ) + 2 ;
		continue ;
	}
// text in front of the conversion, "%%" reduced to "%"
	buf = rest.substring( 0, percent ) ;
	j = 0 ;
	// Each "%%" becomes "%". j restarts just after the kept '%', so "%%%%" gives "%%".
	while ( (j = buf.indexOf("%%", j) + 1 ) > 0 )
		{ buf = buf.substring( 0, j - 1 ) + buf.substring( j ) ; }
	textNode = textNode.put( buf ) ;
//
	rest = rest.substring(percent) ;
	buf = rest.toLowerCase() ;
	// This tests the whole remaining string, not just the part up to the next '%'. A conversion
	// letter further on is enough to pass.
	if ( buf.indexOf('c') < 0  &&  buf.indexOf('s') < 0  && buf.indexOf('d') < 0	&& buf.indexOf('f') < 0 && buf.indexOf('e') < 0 ){
		System.out.println( "wrong format --> " + buf ) ;
		return "" ;
	}
	// find the conversion character
	for ( k = 0 ; k < buf.length() && buf.charAt( k ) != 'c' && buf.charAt( k ) != 's'
			&& buf.charAt( k ) != 'd' && buf.charAt( k ) != 'f' && buf.charAt( k ) != 'e' ; ++ k ){}
	if ( k < buf.length() ){
    buf = buf.substring( 0, k + 1 ) ;
    rest = rest.substring( k + 1 ) ;
  }else{ buf = "" ; }
	specNode = specNode.put( buf  ) ;
  // restart searching from the beginning
  searchFrom = 0 ;
	
}
//!
// string containing the postfix
buf = rest ;
j = 0 ;
while ( (j = buf.indexOf("%%", j) + 1 ) > 0 )
	{ buf = buf.substring( 0, j - 1 ) + buf.substring( j ) ; }
textNode.put( buf ) ;
//!
buf = "" ;
// Both queues start with an empty head node, so the first chunk and the first format are next. A
// chunk list always holds one more entry than the format list.
textNode = textQueue.next ;
specNode = specQueue.next ;
// p is the last parameter put, p.next the list head, p.next.next the first parameter
p = p.next.next ;
// A key of 0 marks the head, so the loop runs once per conversion and stops when it wraps around.
while ( specNode.key != 0 ){
	switch( specNode.str.charAt(  specNode.str.length() -1  ) ){

		case 'c':  
      // Only the first character of the parameter's string is used, so that string must not be
      // empty.
      conv = stringFormat( "%s", p.str. substring( 0, 1  ) ) ; 
      break ;
		case 'd': { conv = longFormat( specNode.str, p. lng ) ; 
                // A '0' right after '%' turns the space padding into zeros. For "%06d" and 1234, "
                // 1234" becomes "001234". A minus sign goes in front of the zeros, -12 gives "-00012".
                if ( specNode.str.substring( 1, 2 ).equals("0") )
                  { conv = conv.replace(' ', '0') ;
                    if ( p. lng < 0 ) { conv = "-" + conv.replace("-", "") ; } }
                break ;
}
		case 'e': 
			conv = doubleFormat( specNode.str, p. dbl ) ; 
      break ;

		case 'f': 
			conv = doubleFormat( specNode.str, p. dbl ) ;  
      break ;
		case 's': { conv = stringFormat( specNode.str, p. str ) ; break ; }
		default : {
			System.out.println( "wrong format " + specNode.str.charAt(  specNode.str.length() - 1  ) ) ; 
			return "" ;
		}
	} ;
	// Each conversion is preceded by the text chunk that stood in front of it.
	buf += textNode.str + conv ; 
	textNode = textNode.next ;
	specNode = specNode.next ;
	p = p.next ;
}
// This appends the text after the last conversion.
buf += textNode.str ; 
// unlink the used parameters from the list head
p.next = p ;
return buf ;
}
//! format a string, fmtstr is [width]s, longer strings are cut to the width
private static String stringFormat( String fmtstr, String valstr	){
String fmts ;
int	width ;
//
try	{
  // A leading '%' and the trailing conversion letter are stripped, and whatever remains must be
  // the width.
  fmtstr = fmtstr. trim() ;
  if ( fmtstr. charAt( 0 ) == '%' )	{ fmtstr = fmtstr. substring( 1 ) ; }

  fmts = fmtstr. toLowerCase() ;
  if ( fmts. charAt( fmts. length() -1) == 's' )
		 { fmtstr = fmtstr. substring( 0, fmtstr. length() - 1 ) ; } 
	// With no width, the string is returned unchanged.
	if( fmtstr. length() == 0 ) { return valstr ; }
	width = Integer. parseInt( fmtstr ) ;
  } catch(Exception e){ 
	return "!!! invalid string format '" + fmtstr + "' !!!" ;
}
//
fmts	=	valstr; 
int	slen = fmts. length() ;
// Shorter strings are padded with spaces on the left, and longer ones are cut. "%8s" with
// "0123456789" gives "01234567".
if( width > slen ){
  for( int xy = 0 ; xy < width - slen ; xy ++ )	
		{ fmts =" " +fmts; }
} else fmts = fmts. substring( 0, width ) ;
return fmts ;
}
//
//! format a long, fmtstr is [width]d, longer numbers are not cut
private static String longFormat( String fmtstr, long value ){
//
int	width = 0;
//
String	fmts;
//!
try	{ fmtstr = fmtstr. trim() ;
	  if ( fmtstr. charAt(  0 ) == '%'	)
		{ fmtstr = fmtstr. substring( 1 ) ; }

		fmts = fmtstr. toLowerCase() ;
		if ( fmts. charAt(fmts. length() -1) == 'd' )
			 { fmtstr = fmtstr. substring(0, fmtstr. length() - 1 ) ; } 
		// With no width, the plain decimal form is returned.
		if( fmtstr. length() == 0 ) { return Long. toString( value ) ; }
		width = Integer. parseInt( fmtstr ) ;
		} catch(Exception e){ 
			return "!!! invalid long format '" + fmtstr + "' !!!" ;
		}
	fmts	=	Long. toString( value ) ; 
	int	slen = fmts. length() ;
	// Numbers wider than the width are kept whole. "%2d" with 5456 gives "5456".
	if( width > slen ){
		for( int xy = 0 ; xy < width - slen ; xy ++ )	
			{ fmts =" " + fmts ; }
	}
	return fmts ;
}
//
//! method to format doubles, fmtstr is [width][.precision]f or [width][.precision]e
private static String doubleFormat( String fmtstr, double value ){
int	width, precision;
int	fpPos = 0, fmt = 0, sgn;
double	round;
String	fmts, rest, a, exp = "", result = "";
//
try	{ 
  fmtstr = fmtstr. trim() ;
  if ( fmtstr. charAt( 0 ) == '%' )
    { fmtstr = fmtstr. substring( 1 ) ; }

  if ( fmtstr. toLowerCase(). charAt( fmtstr. length() -1 ) == 'f' ){
    fmt  = 0 ;
    fmtstr = fmtstr. substring( 0, fmtstr. length() - 1 ) ;
  }else if ( fmtstr. toLowerCase(). charAt( fmtstr. length() -1 ) == 'e' ){
    fmt  = 1 ;
    fmtstr = fmtstr. substring( 0, fmtstr. length() - 1 ) ;
  }

  // If nothing stands before the '.', width is -1 and no padding or shortening happens. If there
  // is no '.', precision is -1 and the digits are not cut.
  if ( fmtstr. indexOf('.') >= 0 ) {
	if( fmtstr. indexOf('.')	> 0 )
    { width = Integer. parseInt( fmtstr. substring(0, fmtstr. indexOf('.') ) ) ; } 
    else width = -1 ;
    precision = Integer. parseInt( fmtstr. substring(fmtstr. indexOf('.') + 1 ) ) ; 
  } else{
    // A bare "%f" or "%e" returns Double.toString unchanged, with neither width nor precision
    // applied.
    if( fmtstr. length() == 0 ) { return ( Double. toString( value ) ) ; }
    width = Integer. parseInt( fmtstr ) ;
    precision = -1 ; 
  }
}
catch(Exception e){	
  return  "!!! invalid double format '" + fmtstr + "' !!!" ;
}
//!
// rounding to the precision
if (	precision > 0)	{ 
  int digits = precision ;
  // for the exponential format subtract the decimal exponent of the first digit; zero and
  // infinite values have none
  if( fmt != 0 && value != 0. && !Double.isInfinite( value ) ) { digits -= (int) Math.floor( Math.log10( Math.abs( value ) ) ) ; }
  round = Math.pow( 10., digits ) ;
  value = Math.rint( value * round ) / round ;
}
//
fmts	= Double.toString( value );
//
if ( value >= 0. ){ sgn = 1 ; }
else { sgn = -1 ; }
//
// split off the exponent
if ( fmts. toLowerCase(). indexOf('e') >= 0 ){
  exp	= fmts. substring( fmts. toLowerCase(). indexOf( 'e' ) + 1, fmts. length() );
  fmts	= fmts. substring(0, fmts. toLowerCase(). indexOf('e') ) ;
  // fpPos starts as the exponent. Adding the integer digits gives the point position in the digit
  // string. For 1.2345678335456676E9 that is 9 + 1 = 10.
  fpPos = Integer. parseInt( exp ) ;
}
// split at the decimal point
if ( fmts. indexOf('.') >= 0 ){
  rest	 = fmts. substring( fmts. toLowerCase(). indexOf( '.' ) + 1, fmts. length() );
  a	 = fmts. substring(0, fmts. toLowerCase(). indexOf('.') );
} else {	
  a = fmts ;
  rest = "";
}
//!remove negative sign in the first string
if ( a. indexOf( '-' ) == 0 )
  { a = a. substring(1) ; }
//
// position of the decimal point in the digit string
fpPos = fpPos + a. length() ;
//
fmts	=	a + rest ;
//
if ( fmt == 0  ) {
// NaN and Infinity are right-aligned to the width. The sign column is included, so these become
// "NaN", " Infinity" or "-Infinity".
if ( fmts. trim().equals("NaN") )	{
	for(int xy = 0; xy
      < width - 3; xy ++) {	result = result +" " ; }
	result = result	+ "NaN";
}else if( fmts. trim().equals("Infinity")	)	{
	for(int xy = 0; xy
      < width - 9; xy ++) {	result = result +" " ; }
	if ( sgn < 0	) { 
    result = result	+ "-Infinity" ; 
	}
	else 
    { result = result	+ " Infinity" ; 
    }
}else{
  // enough zeros for the integer part, the width and the precision
  int fill = fpPos > width ? fpPos : width ;
  fill = fill > precision ? fill : precision ;
  for(int xy = 0; xy < fill; xy ++) {	
		fmts = fmts + "0" ;
	}
  if ( fpPos > 0 ) {
    if ( sgn < 0 ) {
      result	= "-" + fmts	. substring(0, fpPos	)
                 +"."+ fmts	. substring(   fpPos	) ;
    }else{ 
      result	= " " + fmts	. substring(0, fpPos	)
                 +"."+ fmts	. substring(   fpPos   	) ;
    }
  }else{
		// For a value below 1, fpPos is 0 or negative, and that many zeros go between the point
		// and the digits.
		for( int i = 0 ; i < -fpPos ; ++i ) { fmts ="0" +fmts; }
    if ( sgn < 0 ) {
				result	= "-0."	+ fmts;
		} else result	= " 0."	+ fmts;
	}
  if ( precision >= 0 ) {
    // cut to the precision, the last digit cut off decides on rounding up
    int cut = Integer. parseInt( result. substring( result. length() - 1 ) ) ;
    while ( result. length() - result. indexOf('.') - 1 - precision > 0 ) {
      cut = Integer. parseInt( result. substring( result. length() - 1 ) ) ;
      result = result. substring( 0, result. length() - 1 ) ;
    }
    if ( cut >= 5 ) {
      double decimals = result. substring( result. indexOf('.') + 1 ). length() ;
      double scaled = Double. parseDouble( result ) * Math.pow( 10., decimals ) ;
      double rounded = xMath.sign( scaled ) * ( Math.abs( scaled ) + 1. ) / Math.pow( 10., decimals ) ;
      // Formatting the double again drops the leading space. The form is never exponential and
      // the point is kept, also with no decimals.
      result = String.format( java.util.Locale.ROOT, "%#." + (int) decimals + "f", rounded ) ;
    }
    while ( result. length() - result. indexOf('.') - 1 - precision > 0 ) {
      result = result. substring( 0, result. length() - 1 ) ;
    }
  }
  if ( width > 0 ) {
    // shorten to the width, but never into the integer part
    while ( result. length() > width && result. charAt( result. length() - 1 ) != '.' ) {
      result = result. substring( 0, result. length() - 1 ) ;
    }
    while ( result. length() < width ) { result = " " + result ; }
  }
}
}
//!
//!
if ( fmt == 1  ) {
  if ( fmts. trim().equals("NaN") )	{
  	for(int xy = 0; xy
        < width - 3; xy ++) {	result = result +" " ; }
  	result = result	+ "NaN";
  }else if( fmts. trim().equals("Infinity")	)	{
  	for(int xy = 0; xy
        < width - 9; xy ++) {	result = result +" " ; }
  	if ( sgn < 0	) { 
      result = result	+ "-Infinity" ; 
  	}
  	else 
      { result = result	+ " Infinity" ; 
      }
  } else {
    // exponent of the first digit; for a value below 1 the leading zeros are not digits of the
    // mantissa
    if ( value != 0. ) { while ( fmts. charAt( 0 ) == '0' ) { fmts = fmts. substring( 1 ) ; fpPos-- ; } }
    fpPos-- ;
    if ( fpPos != 0 )  { exp	= "E"+Integer.toString( fpPos ) ; }
    if ( sgn < 0 ) {
      a	=	"-" + fmts. substring(0, 1	)
                 +"."+ fmts. substring( 1   	) ;
    }else{ 
      a	=	" " + fmts. substring(0, 1	)
                 +"."+ fmts. substring( 1   	) ;
    }
    //! fill up, to the precision if there is one
    for( int i = 0 ; i < ( precision >= 0 ? precision : width ); ++i )	{ a = a + "0" ;}
    // The minimum is the sign, one digit, the point and the exponent text.
    if ( width < 2 + 1 + exp. length() ){ width = 2 + 1 + exp. length() ; }
    // Mantissa digits are cut from the right until the mantissa and exponent together fit the
    // width, or with a precision until that many digits follow the point; spaces pad to the width.
    while ( precision < 0 ? a. length()
                                   + exp. length()> width : a. length() > 3 + precision ){ 
      a	= a. substring(0, a. length() -1 ) ;
    }
    while ( a. length() + exp. length() < width ) { a = " " + a ; }
    result = a	+ exp ;
  }
}
return result ;
}
}
