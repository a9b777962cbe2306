/*
 * Runs fuzzy C-means on float rows by passing every call to a double-based xFuzzyCMeansClustering.
 * run() must come before the getters, since they read the centres that run() sets.
 */
package xjava.cluster;

/** xFuzzyCMeansClustering for float data. */
public class xFuzzyCMeansClusteringF {

	private final xFuzzyCMeansClustering fcm;

	public xFuzzyCMeansClusteringF(float[][] data, int c, int maxIter, float m, double epsilon) {
		fcm = new xFuzzyCMeansClustering(new xRows(data), c, maxIter, m, epsilon);
	}

	public void setRandomSeed(long seed) {
		fcm.setRandomSeed(seed);
	}

	public void run() {
		fcm.run();
	}

	public int[][] getAllMemberIndices(int rank) {
		return fcm.getAllMemberIndices(rank);
	}

	public float[] getRankedMFData(int rank) {
		double[] v = fcm.getRankedMFData(rank);
		float[] r = new float[v.length];
		// The memberships are narrowed to float only here, so all the clustering stays in double.
		for (int i = 0; i < v.length; i++) r[i] = (float)v[i];
		return r;
	}
}
