package xjava.utilities;

/**
 * A float array with long indices, kept in chunks of CHUNK values (the last chunk may be shorter).
 */
public class xBigArrFloat {

	// values per chunk, the same in every xBigArr class
	private static final int CHUNK = 1 << 20;

	public long length;
	private float[][] a;

	public xBigArrFloat(long n) {
		length = n;
		// Ceiling division: n = 3 * CHUNK + 1 gives 4 chunks, the last holding a single value.
		a = new float[(int) ((n + CHUNK - 1) / CHUNK)][];
		for (int k = 0; k < a.length; k++)
			a[k] = new float[(int) Math.min(CHUNK, n - (long) k * CHUNK)];
	}

	public float get(long i) {
		return a[(int) (i / CHUNK)][(int) (i % CHUNK)];
	}

	public void set(long i, float v) {
		a[(int) (i / CHUNK)][(int) (i % CHUNK)] = v;
	}

	/** The chunks themselves, not a copy. */
	public float[][] get() {
		// Writes into the returned chunks change this array.
		return a;
	}
}
