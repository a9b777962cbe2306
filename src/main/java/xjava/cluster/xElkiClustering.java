package xjava.cluster;

import java.util.List;
import java.util.logging.Level;

import de.lmu.ifi.dbs.elki.algorithm.Algorithm;
import de.lmu.ifi.dbs.elki.algorithm.clustering.ClusteringAlgorithm;
import de.lmu.ifi.dbs.elki.data.Cluster;
import de.lmu.ifi.dbs.elki.data.Clustering;
import de.lmu.ifi.dbs.elki.data.type.TypeUtil;
import de.lmu.ifi.dbs.elki.database.Database;
import de.lmu.ifi.dbs.elki.database.StaticArrayDatabase;
import de.lmu.ifi.dbs.elki.database.ids.DBIDIter;
import de.lmu.ifi.dbs.elki.database.ids.DBIDRange;
import de.lmu.ifi.dbs.elki.datasource.ArrayAdapterDatabaseConnection;
import de.lmu.ifi.dbs.elki.logging.Logging;
import de.lmu.ifi.dbs.elki.logging.LoggingConfiguration;
import de.lmu.ifi.dbs.elki.utilities.optionhandling.ParameterException;
import de.lmu.ifi.dbs.elki.utilities.optionhandling.parameterization.SerializedParameterization;
import de.lmu.ifi.dbs.elki.utilities.optionhandling.parameters.ObjectParameter;
import de.lmu.ifi.dbs.elki.workflow.AlgorithmStep;

/**
 * Clustering by an ELKI clustering algorithm on data held in memory.
 */
public class xElkiClustering {

	/**
	 * Clusters the rows of data with the ELKI algorithm and options given in params (e.g.
	 * "-algorithm clustering.kmeans.KMeansLloyd -kmeans.k 3"); verbose turns ELKI's log output on.
	 * @return one label per row: the index of its ELKI cluster (a noise cluster is a cluster too)
	 */
	public static int[] clusterByElki(double[][] data, String params, boolean verbose) {
		if (params == null)
			throw new IllegalArgumentException("******** Error ELKI clustering: no ELKI parameters given (option -ep) ********");
		// This sets ELKI's default log level, so it holds for later ELKI use too.
		LoggingConfiguration.setDefaultLevel(verbose ? Logging.Level.VERBOSE : Level.WARNING);

		// Tokens are split on runs of whitespace after trimming.
		SerializedParameterization config = new SerializedParameterization(params.trim().split("\\s+"));
		// Algorithm as restriction class: short names like "clustering.em.EM" resolve in its package
		ObjectParameter<Algorithm> algP = new ObjectParameter<>(AlgorithmStep.Parameterizer.ALGORITHM_ID, Algorithm.class);
		// alg stays null if the algorithm option cannot be read; the errors collected below report
		// why.
		Algorithm alg = config.grab(algP) ? algP.instantiateClass(config) : null;
		String msg = "";
		// All parameter errors are joined into one message, with newlines flattened to spaces.
		for (ParameterException e : config.getErrors())
			msg += (msg.isEmpty() ? "" : "; ") + e.getMessage().replace('\n', ' ');
		// Tokens left over are rejected rather than ignored.
		if (msg.isEmpty() && config.hasUnusedParameters())
			msg = "unused parameters " + config.getRemainingParameters();
		// This check comes last, so parameter errors are reported first.
		if (msg.isEmpty() && !(alg instanceof ClusteringAlgorithm))
			msg = alg.getClass().getName() + " is no clustering algorithm";
		if (!msg.isEmpty())
			throw new IllegalArgumentException("******** Error ELKI parameters \"" + params + "\": " + msg + " ********");

		Database db = new StaticArrayDatabase(new ArrayAdapterDatabaseConnection(data), null);
		db.initialize();
		// getOffset maps each ELKI ID back to its 0-based row in data.
		DBIDRange ids = (DBIDRange) db.getRelation(TypeUtil.NUMBER_VECTOR_FIELD).getDBIDs();
		Clustering<?> result = ((ClusteringAlgorithm<?>) alg).run(db);
		List<? extends Cluster<?>> clusters = result.getAllClusters();
		// A row listed in several clusters gets the last one's index; a row in none keeps 0.
		int[] labels = new int[data.length];
		for (int c = 0; c < clusters.size(); c++)
			for (DBIDIter it = clusters.get(c).getIDs().iter(); it.valid(); it.advance())
				labels[ids.getOffset(it)] = c;
		return labels;
	}

	/** The float variant: the data go to ELKI as doubles. */
	public static int[] clusterByElki(float[][] data, String params, boolean verbose) {
		// The whole matrix is copied to double first.
		return clusterByElki(xKmeans.toDouble(data), params, verbose);
	}
}
