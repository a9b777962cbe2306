package xjava.cluster;

/** One cluster of a KMeansF result. */
public interface ClusterF {

	/** The 0-based row indices of the members. */
	int[] getMemberIndexes();
}
