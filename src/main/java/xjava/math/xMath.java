package xjava.math;

/**
 * Small math helpers.
 */
public class xMath{
	//! -1 for negative values, else 1
	public static double sign( double x ){
		// Zero, -0.0 and NaN all give 1, never 0.
		return x < 0. ? -1. : 1. ;
	}
}
