package xjava.utilities;

/**
 * Rows of double vectors with a long row index, kept in chunks of CHUNK rows.
 */
public class xBigArrDouble2 {

	// rows per chunk, the same in every xBigArr class
	private static final int CHUNK = 1 << 20;

	public long length;
	private double[][][] rows;

	/** Wraps chunks of rows (all CHUNK rows long but the last). */
	public xBigArrDouble2(double[][][] chunks) {
		rows = chunks;
		// length is the sum of the chunk sizes; get maps rows correctly only if every chunk but
		// the last holds CHUNK rows.
		for (double[][] c : chunks)
			length += c.length;
	}

	/** The vector of the given row. */
	public double[] get(long row) {
		return rows[(int) (row / CHUNK)][(int) (row % CHUNK)];
	}

	public double get(long row, int col) {
		return get(row)[col];
	}
}
