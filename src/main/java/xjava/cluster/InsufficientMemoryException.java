package xjava.cluster;

/** Passed to kmeansError when a K-means run ran out of memory. */
public class InsufficientMemoryException extends Exception {

	/**
	 * Only the message is kept; the OutOfMemoryError it replaces is not attached as its cause.
	 */
	public InsufficientMemoryException(String message) {
		super(message);
	}
}
