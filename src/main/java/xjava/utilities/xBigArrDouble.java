package xjava.utilities;

/**
 * A double array with long indices, kept in chunks of CHUNK values (the last chunk may be shorter).
 */
public class xBigArrDouble {

	// values per chunk, the same in every xBigArr class
	private static final int CHUNK = 1 << 20;

	public long length;
	private double[][] a;

	public xBigArrDouble(long n) {
		length = n;
		// Ceiling division: n = 2,500,000 gives 3 chunks, the last 402,848 long, and n = 0 gives
		// no chunks.
		a = new double[(int) ((n + CHUNK - 1) / CHUNK)][];
		for (int k = 0; k < a.length; k++)
			a[k] = new double[(int) Math.min(CHUNK, n - (long) k * CHUNK)];
	}

	public double get(long i) {
		return a[(int) (i / CHUNK)][(int) (i % CHUNK)];
	}

	public void set(long i, double v) {
		a[(int) (i / CHUNK)][(int) (i % CHUNK)] = v;
	}

	/** The chunks themselves, not a copy. */
	public double[][] get() {
		// Writes into the returned chunks change this array.
		return a;
	}
}
