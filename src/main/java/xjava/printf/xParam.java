package xjava.printf;

/******************************************************************** 

		xParam.java

		 contains the arguments of the class xFormat

 
********************************************************************/
//! !class xParam
public class xParam{
//
//! position in the list, 0 for the list head
public int key ;
//! the value as a string
public String str ;
//! the value as an integer
public long lng ;
//! the value as a floating point number
public double dbl ;
//! next node of the circular list
public xParam next ;
//
//!		init
public xParam(){
	// A new node is a list head. Its key is 0 and next points to itself, so the list is empty.
	init();
}
//!		init
public void init(){
key = 0 ;
str = "" ;
lng = 0 ;
dbl = 0. ;
next = this ;
}
//
//******************** "construktor" functions
//!		massive put function overloading
public xParam put( boolean in ){
/*
 > str is "true" or "false", lng is 1 or 0
 > returned value is the new node
*/
xParam nx = new xParam() ;
// The new node goes directly after this one and takes the next key. The new node is returned, so
// chained puts keep the parameters in order.
nx.key = key + 1; 
if( in )	{
	nx.str ="true" ; nx.lng =1 ; 
}	else	{
	nx.str ="false"; nx.lng =0 ; 
} 
nx.dbl = 0. ;
// The new node takes over this node's successor, which closes the ring back to the head when this
// node was last.
nx.next=next ;
next = nx ;
return nx ;
}
//!		put
public xParam put( char in ){
/*
 > lng and dbl hold the numeric value of the character
 > returned value is the new node
*/
xParam nx = new xParam() ;
nx.key	= key + 1; 
nx.str = String.valueOf(in) ; 
// Character.getNumericValue gives 0 to 9 for digits and 10 to 35 for Latin letters. Other
// characters give -1, or -2 when the value is not a whole number.
nx.lng=Character.getNumericValue( in ) ;
nx.dbl=Character.getNumericValue( in ) ;
nx.next = next ;
next = nx ;
return nx ;
}
//!		put
public xParam put( String in ){
xParam nx = new xParam() ;
nx.key = key + 1; 
nx.str = in ; try{	
						// dbl is parsed first. A string like "3.5" fails only for lng, which stays
						// 0. Strings that are not numbers keep both at 0.
						nx.dbl = Double. parseDouble(in);
						nx.lng = Long. parseLong(in);
					} catch(Exception e){	}
nx.next = next ;
next = nx ;
return nx ;
}
//!		massive param put function
public xParam put( byte in ){
xParam nx = new xParam() ;
nx.key = key +1 ;
nx.str = Byte .toString( in ) ; 
nx.lng = in ;
nx.dbl = in ;
nx.next = next ;
next	= nx ;
return nx ;
}
//!		massive param put function
public xParam put( short in ){
xParam nx = new xParam() ;
nx.key = key +1 ;
nx.str = Short .toString( in ) ; 
nx.lng = in ;
nx.dbl = in ;
nx.next = next ;
next	= nx ;
return nx ;
}
//!		param put function
public xParam put( int in ){
xParam nx = new xParam() ;
nx.key = key +1 ;
nx.str = Integer .toString( in ) ; 
nx.lng = in ;
nx.dbl = in ;
nx.next = next ;
next	= nx ; return nx ;
}
//!		param put function
public xParam put( long in ){
xParam nx = new xParam() ;
nx.key = key +1 ;
nx.str = Long .toString( in ) ; 
nx.lng = in ;
nx.dbl = in ;
nx.next = next ;
next	= nx ; return nx ;
}
//!		param put function
public xParam put( float in ){
xParam nx = new xParam() ;
nx.key = key +1 ;
nx.str = Float. toString( in ) ; 
// The cast drops the fraction, so 88.888f gives an lng of 88.
nx.lng = (long )(in ) ;
nx.dbl = in ;
nx.next = next ;
next	= nx ; return nx ;
}
//!		param put function
public xParam put( double in ){
xParam nx = new xParam() ;
nx.key = key +1 ;
nx.str = Double .toString( in ) ; 
nx.lng = (long )(in ) ;
nx.dbl = in ;
nx.next = next ;
next	= nx ; return nx ;
}
//!		removes the node following this one
public void del(){
// This unlinks the node after this one. Called on the head of an empty list, it leaves the list
// unchanged.
next = next.next ;
}
}
