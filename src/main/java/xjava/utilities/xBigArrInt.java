package xjava.utilities;

/**
 * An int array with long indices, kept in chunks of CHUNK values (the last chunk may be shorter).
 */
public class xBigArrInt {

	// values per chunk, the same in every xBigArr class
	private static final int CHUNK = 1 << 20;

	public long length;
	private int[][] a;

	public xBigArrInt(long n) {
		length = n;
		// Ceiling division: n = CHUNK gives one full chunk, and n = CHUNK + 1 gives a second chunk
		// of length 1.
		a = new int[(int) ((n + CHUNK - 1) / CHUNK)][];
		for (int k = 0; k < a.length; k++)
			a[k] = new int[(int) Math.min(CHUNK, n - (long) k * CHUNK)];
	}

	/** Wraps chunks laid out as get() gives them (all CHUNK long but the last). */
	public xBigArrInt(int[][] chunks) {
		// The chunks are shared, not copied, and length is their summed size.
		a = chunks;
		for (int[] c : chunks)
			length += c.length;
	}

	public int get(long i) {
		return a[(int) (i / CHUNK)][(int) (i % CHUNK)];
	}

	public void set(long i, int v) {
		a[(int) (i / CHUNK)][(int) (i % CHUNK)] = v;
	}

	/** The chunks themselves, not a copy. */
	public int[][] get() {
		return a;
	}
}
