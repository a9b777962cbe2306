package xjava.cluster;

/** xMeanShift for float data (the modes come as double[][]). */
public class xMeanShiftF {

	/** Returns {double[][] modes, int[] labels (0-based), int[][] member rows per mode}; radius in data units. */
	public Object[] meanShiftCluster(float[][] data, double radius, long seed) {
		// The float rows are read as double through xRows, with no copy of the matrix.
		return xMeanShift.shift(new xRows(data), radius, seed);
	}
}
