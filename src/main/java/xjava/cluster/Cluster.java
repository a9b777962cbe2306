package xjava.cluster;

/** One cluster of a KMeans result. */
public interface Cluster {

	/** The 0-based row indices of the members. */
	int[] getMemberIndexes();
}
