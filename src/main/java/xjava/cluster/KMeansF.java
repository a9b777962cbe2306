package xjava.cluster;

/**
 * A K-means run on float data: run() clusters synchronously, then getClusters() gives the
 * result (null after a failed run). Listeners hear the messages, the end and errors.
 */
public interface KMeansF extends Runnable {

	void addKMeansListener(KMeansListenerF l);

	void removeKMeansListener(KMeansListenerF l);

	/**
	 * Null after a failed run; every run replaces the earlier result.
	 */
	ClusterF[] getClusters();
}
