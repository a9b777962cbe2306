package xjava.cluster;

/**
 * A K-means run on double data: run() clusters synchronously, then getClusters() gives the
 * result (null after a failed run). Listeners hear the messages, the end and errors.
 */
public interface KMeans extends Runnable {

	void addKMeansListener(KMeansListener l);

	void removeKMeansListener(KMeansListener l);

	/**
	 * Null after a failed run; every run replaces the earlier result.
	 */
	Cluster[] getClusters();
}
