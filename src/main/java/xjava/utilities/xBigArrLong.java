package xjava.utilities;

/**
 * A long array with long indices, kept in chunks of CHUNK values (the last chunk may be shorter).
 */
public class xBigArrLong {

	// values per chunk, the same in every xBigArr class
	private static final int CHUNK = 1 << 20;

	public long length;
	private long[][] a;

	public xBigArrLong(long n) {
		length = n;
		a = new long[(int) ((n + CHUNK - 1) / CHUNK)][];
		for (int k = 0; k < a.length; k++)
			a[k] = new long[(int) Math.min(CHUNK, n - (long) k * CHUNK)];
	}

	public long get(long i) {
		return a[(int) (i / CHUNK)][(int) (i % CHUNK)];
	}

	public void set(long i, long v) {
		a[(int) (i / CHUNK)][(int) (i % CHUNK)] = v;
	}

	/** Resizes to n values keeping the first min(n, length) ones; also used to trim. */
	public void redim(long n) {
		// A fresh zero-filled layout of n values. Chunk k starts at k * CHUNK in both layouts, so
		// copying the shorter length keeps the values in place. Growing adds zeros at the end;
		// shrinking drops the tail.
		long[][] b = new xBigArrLong(n).a;
		for (int k = 0; k < a.length && k < b.length; k++)
			System.arraycopy(a[k], 0, b[k], 0, Math.min(a[k].length, b[k].length));
		a = b;
		length = n;
	}
}
