package xjava.utilities;

/**
 * Rows of float vectors with a long row index, kept in chunks of CHUNK rows.
 * No caller builds one yet, so there is no constructor.
 */
public class xBigArrFloat2 {

	// rows per chunk, the same in every xBigArr class
	private static final int CHUNK = 1 << 20;

	public long length;
	private float[][][] rows;

	/** The vector of the given row. */
	public float[] get(long row) {
		return rows[(int) (row / CHUNK)][(int) (row % CHUNK)];
	}

	public float get(long row, int col) {
		return get(row)[col];
	}
}
