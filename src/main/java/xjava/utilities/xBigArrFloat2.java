package xjava.utilities;

/**
 * Rows of float vectors with a long row index, kept in chunks of CHUNK rows.
 */
public class xBigArrFloat2 {

	// rows per chunk, the same in every xBigArr class
	private static final int CHUNK = 1 << 20;

	public long length;
	private float[][][] rows;

	/** Wraps chunks of rows (all CHUNK rows long but the last). */
	public xBigArrFloat2(float[][][] chunks) {
		rows = chunks;
		// length is the sum of the chunk sizes; row lookup assumes every chunk but the last has
		// exactly CHUNK rows.
		for (float[][] c : chunks)
			length += c.length;
	}

	/** The vector of the given row. */
	public float[] get(long row) {
		return rows[(int) (row / CHUNK)][(int) (row % CHUNK)];
	}

	public float get(long row, int col) {
		return get(row)[col];
	}
}
