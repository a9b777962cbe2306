package xjava.cluster;

/** Hears a KMeansF run: progress messages, the clusters with the time taken (ms), or the error. */
public interface KMeansListenerF {

	void kmeansMessage(String message);

	/**
	 * time counts milliseconds from the start of run() until the clusters are built.
	 */
	void kmeansComplete(ClusterF[] clusters, long time);

	/**
	 * Called instead of kmeansComplete; the run then has no clusters.
	 */
	void kmeansError(Throwable t);
}
