package xjava.cluster;

/** Hears a KMeans run: progress messages, the clusters with the time taken (ms), or the error. */
public interface KMeansListener {

	void kmeansMessage(String message);

	/**
	 * time counts milliseconds from the start of run() until the clusters are built.
	 */
	void kmeansComplete(Cluster[] clusters, long time);

	/**
	 * Called instead of kmeansComplete; the run then has no clusters.
	 */
	void kmeansError(Throwable t);
}
