/*
 * Clusters the pixels or voxels of gray-level or RGB images and volumes. main turns command-line
 * options into settings and calls cluster once per file, once for all files, or once for the
 * volume paths. cluster builds a coordinate matrix with one row per selected pixel and one column
 * per gray image or three per RGB image, then passes it to clustering, which runs the chosen
 * algorithm, joins clusters that break the limits, sorts them and maps every pixel to a colour or
 * value. cluster then prints infoStr text, draws plots, and writes and shows the result; all
 * messages go through the shared stream ps.
 */
package xjava.cluster;

import java.awt.Color;
import java.io.PrintStream;
import java.util.Calendar;
import xjava.utilities.xArgs;
import xjava.utilities.xList;
import xjava.utilities.xTimer;
import java.io.File;
import java.util.Arrays;
import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.file.xTextFileReader;
import xjava.utilities.xListImageFilter;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xRandomRGB;
import xjava.utilities.xBigArrFloat;
import xjava.utilities.xBigArrFloat2;
import xjava.utilities.xBigArrInt;
import xjava.utilities.xBigArrLong;
import xjava.utilities.xStatistics;
import xjava.utilities.xUnique;
import java.io.PrintWriter;
import java.io.StringWriter;
import xjava.utilities.xInputArgs;
import xjava.utilities.xSort;
import xjava.display.xPlot;
import xjava.utilities.xConvertBase;

/**
 * This program provides clustering on one or more gray level or RGB images and volumes.<BR> 
 * The first image or image volume specified is considered as the main image or image volume.<BR> 
 * The clustered output image or image volume refers to this main data.
 */
public class xClusterImageF implements KMeansListenerF {

	/**
	 * Shared print stream for every message in the class, including the K-means listener
	 * callbacks; case 6 of clustering also hands it to xKmeans, so pointing ps elsewhere redirects
	 * all text output of a run.
	 */
	public static PrintStream ps = System.out;

	/**
	 * The K-means run this listener instance is registered with; case 0 of clustering sets it, and
	 * cleanupAfterKMeans unregisters the listener and clears the field so a later callback has
	 * nothing left to remove.
	 */
	private KMeansF mKMeans;
	/**
	 * Copied from the doLog argument of clustering in case 0; kmeansMessage and kmeansComplete
	 * print only when it is true, while kmeansError prints in every case.
	 */
	private boolean doLog;

	/**
	 * Program starter.
	 */
	public static void main(String[] argv) {

		// Every setting starts at its default here; the same variables are concatenated into the
		// option help strings below, so the defaults shown by the help text are these values, and
		// an option given on the command line then overwrites its variable.
		String[] inputPaths = null;
		String outPath = null;
		String preamble = "x";
		String maskPath = null;
		String clustImaPath = null;
		String centersPath = null;
		int mode = 0;
		int type = 0;
		double[] weights = null;
		int numBins = 0;
		double minVal = Double.NaN;
		double maxVal = Double.NaN;
		int numClusters = 2;
		long seed = 0;
		String elkiParams = null;
		int maxIter = 500;
		double bandWidth = 2;
		double fuzziness = 2;
		double epsilon = 0;
		int numProcesses = 1;
		boolean calcMembership = false;
		float normFactor = 1f;
		float maxErrorLimit = 1e-9f;
		int kmeansIterations = maxIter;
		boolean factorCorrection = true;
		boolean offsetCorrection = false;
		boolean grayLevel = false;
		String sortMode = "s";
		boolean normalizeMeanPercentage = false;
		boolean normalizeImages = false;
		int infoType = 0;
		boolean readableFormat = false;
		int[] phaseColors = null;
		String[] captures = null;
		String plotPath = null;
		int[] plotSize = new int[] { 1024, 1024 };
		double limitMinDiffTot = 0; // 0 means no restriction
		double limitMinDiffMax = 0; // 0 means no restriction
		int limitClustPix = 0; // 0 means no restriction
		double limitRatSurf = Double.POSITIVE_INFINITY; // + inf means no restriction
		// A negative digit count makes infoStr derive the decimals of each column from its largest
		// value, e.g. a largest surface percentage of 45 is printed with five decimals in a
		// nine-character field.
		int numDigits = -1;
		int doDisplay = 0;
		// Holds only the starting display level for the help string; doDisplay itself is set from
		// the -d option further down.
		int[] displayDefault = new int[] { doDisplay };
		boolean verbose = false;

		// An empty argument list is replaced by the single option -u before parsing, so xArgs
		// always receives at least one option.
		if (argv.length == 0)
			argv = new String[] { "-u" };

		// The entries of argObject are read below strictly in the order of these put calls, one
		// entry per option and null when the option was absent; a new option has to be inserted at
		// the same position in both places, or every later value lands in the wrong variable.
		Object[] argObject = xArgs.getArgs(argv, "xjava.cluster.xClusterImageF", "This program provides clustering on one or more gray level or RGB images and volumes."
				+ "  The first image or image volume specified is considered as the main image or image volume. "
				+ " The clustered output image or image volume refers to this main data.", new xArgs() //
						.put("-i  <inputPath>", 's', "Input image path (more than one is possible).  (Default: '" + inputPaths + "')", 0) //
						.put("-o  <outPath>", 's', "Path for output image (folder, or file name if multiple image mode is selected).  (Default: '" + outPath + "')") //
						.put("-p  <preamble>", 's', "Preamble for the output image name (in case of image volumes).  (Default: '" + preamble + "')") //
						.put("-n  <maskPath>", 's',
								"Path for mask image (folder, or file name if multiple image mode is selected): if a mask image is defined, "
										+ "the clustering is determined at the masked regions only.  (Default: '" + maskPath + "')") //
						.put("-cl  <clustImaPath>", 's', "Image path to already clustered image or image volume (optional, e.g. in combination "
								+ "with the calculation of the cluster information for program 'xClosestToCluster' by using option -hh).  (Default: '" + clustImaPath + "')") //
						.put("-cf  <preamble>", 's', "Path to file containing the cluster centers for clustering by minimizing the distance to predefined cluster centers, see option -t 4.  (Default: '"
								+ centersPath + "')") //
						.put("-a  <mode>", 'i', "Clustering mode: \n0: cluster each image separately\n" 
								+ " 1: all images of the set are supposed to be images of the same location, so they hold information for one single clustering process\n"
						 		+ " 2: 3D volumes where clustering is performed\n  (Default: '" + mode + "')") //
						.put("-t  <type>", 'i', "Clustering type: " 
								+ "\n0: K-means clustering\n" 
								+ " 1: fuzzy C-means clustering\n" 
								+ " 2: mean shift clustering\n" 
						 		+ " 3: expectation-maximization clustering\n"
						 		+ " 4: predefined cluster centers\n" 
						 		+ "  5: no clustering\n" 
						 		+ "  6: K-means clustering parallel processing\n" 
						 		+ "  7: ELKI clustering\n" 
						 		+ "  (Default: '" + type + "')") //
						.put("-wt  <weight0 weight1...>", 'd',
								"Optional weights for preferring or putting back the selected images.  Per default, the weights are all 1.  (Default: '" + weights + "')", 0) //
						.put("-q  <anzbin>", 'i', "Number of bins for the image data value containers sent to clusterization "
								+ "(<= 0 means: take original, non-binned image data).  (Default: '" + numBins + "')") //
						.put("-x  <minval>", 'd', "Limit image values to this minimal value.  (Default: '" + minVal + "')") //
						.put("-y  <maxval>", 'd', "Limit image values to this maximal value.  (Default: '" + maxVal + "')") //
						.put("-c  <cluster>", 'i', "Number of clusters required.  (Default: '" + numClusters + "')") //
						.put("-s  <seed>", 'i', "Seed for random number.  (Default: '" + seed + "')") //
						.put("-ep <params>", 's', "Parameters for ELKI clustering (e.g. \"-algorithm clustering.em.EM -em.k 7\").  (Default: '" + elkiParams + "')") //
						.put("-m  <maxIter>", 'i', "Maximal number of iterations.  (Default: '" + maxIter + "')") //
						.put("-b  <bandWidth>", 'd', "Kernel radius for mean shift clustering.  (Default: '" + bandWidth + "')") //
						.put("-f  <fuzziness>", 'd', "Fuzziness for C-Means clustering.  (Default: '" + fuzziness + "')") //
						.put("-e  <epsilon>", 'd',
								"Epsilon for C-Means and OPTICS clustering: small value, if the difference of the cluster \"quality\" does not change beyond this value, "
										+ "the clustering is considered to be converged.  (Default: '" + epsilon + "')") //
						.put("-qq <#process>", 'i',
								"Number of parallel processes (K-means only).  If <= 0, "
										+ "the number of parallel threads is set to the number of available processors.  (Default: '" + numProcesses + "')") //
						.put("-r", 'b', "For C-Means clustering: calculate membership function?  (Default: '" + calcMembership + "')") //
						.put("-en", 'd', "Normalization factor for data prior to EM-clustering.  (Default: '" + normFactor + "')") //
						.put("-er", 'd', "Maximal error limit for EM-clustering.  (Default: '" + maxErrorLimit + "')") //
						.put("-ek", 'i', "Initialize EM-clustering by using k-means (if > 0) and provide maximal number of iterations for k-means clustering.  (Default: '"
								+ kmeansIterations + "')") //
						.put("-ca", 'b', "For predefined cluster centers: perform optimization with factor correction (default and recommended)?  (Default: " + factorCorrection + ")") //
						.put("-cb", 'b', "For predefined cluster centers: perform optimization with offset correction (not default and questionable)?  (Default: " + offsetCorrection
								+ ")") //
						.put("-g", 'b', "Create gray level instead of RGB clustering images?  (Default: '" + grayLevel + "')") //
						.put("-l  <mode>", 's',
								"Sort clusters indices according to mean value of main image (\"m\"), cluster sizes (\"s\"), or no sorting (\"n\"), "
										+ "or an index list in Matlab notation (e.g. \"1:3,5,4,6:7\").  (Default: '" + sortMode + "')") //
						.put("-j", 'b', "Normalize mean and standard deviation values to 100% per phase.  (Default: " + normalizeMeanPercentage + ")") //
						.put("-k", 'b', "Normalize each original image to a range of [0-100].  (Default: " + normalizeImages + ")") //
						.put("-h  <type>", 'i', "Provide information about clusters: \n0: none\n" + "1: text only\n"
								+ "2: text, linear graph, no sdt.dev. bars, all in one\n" + "3: text, linear graph with sdt.dev. bars, all in one\n"
								+ "4: text, Gaussian graph, no sdt.dev. bars, all in one\n" + "5: text, Gaussian graph with sdt.dev. bars, all in one\n"
								+ "6: text, linear graph, no sdt.dev. bars, separated\n" + "7: text, linear graph with sdt.dev. bars, separated\n"
								+ "8: text, Gaussian graph, no sdt.dev. bars, separated\n" + "9: text, Gaussian graph with sdt.dev. bars, separated\n" + "(Default: '" + infoType
								+ "')") //
						.put("-hh", 'b', "Print cluster information in a format that is readable for the program 'xClosestToCluster' for seeking the chemical pattern of the clusters?  (Default: '" + readableFormat
								+ "')") //

						.put("-co  <Rval0 Gval0 Bval0 Rval1...>", 'i', "Colors of phases (R, G, B).  (Default: " + phaseColors + ")", 0) //
						.put("-cp  <cap0 cap1...>", 's', "Optional captures for plot of x-axis."
								+ "  If zero arguments are specified, the file names of the input images are taken as captures.  (Default: '" + captures + "')", 0) //
						.put("-z  <plotFilepath>", 's', "Plot graph to file instead of displaying it (.png or .eps files).  (Default: " + plotPath + ")") //
						.put("-w  <widx [widy]>", 'i', "Plot size in x and y.  (Default: " + plotSize[0] + ", " + plotSize[1] + ")", 2) //

						.put("-lt  <limitMinDiffTot>", 'd',
								"Minimally required distance of each cluster to closest neighbour cluster (0 for no restrictions).  (Default: '" + limitMinDiffTot + "')") //
						.put("-lm  <limitMinDiffMax>", 'd',
								"Minimally required distance of each cluster to closest neighbour cluster (0 for no restrictions).  (Default: '" + limitMinDiffMax + "')") //
						.put("-ln  <limitClustPix>", 'i', "Minimally required number of pixels or voxels in a cluster (0 for no restrictions).  (Default: '" + limitClustPix + "')") //
						.put("-ls  <limitRatSurf>", 'd',
								"Maximally allowed ratio of surface pixels in percent [0..100] (infinity for no restrictions).  (Default: '" + limitRatSurf + "')") //
						.put("-zd  <numDigits>", 'i',
								"Number of digits after comma for floating point values (if < 0, automatic determination is achieved).  (Default: " + numDigits + ")") //
						.put("-d  <[doDisp]>", 'i', "Display images (0: no, 1: only results, 2: all images).  (Default: '" + displayDefault[0] + "')", 0) //
						.put("-v", 'b', "Verbose?  (Default: '" + verbose + "')"));

		// Each read post-increments this index and then looks at argObject[argObjectIndex - 1], so
		// exactly one step is taken per option whether or not it was given.
		int argObjectIndex = 0;

		if (argObject[argObjectIndex++] != null) {
			inputPaths = (String[]) argObject[argObjectIndex - 1];
			// Backslashes become forward slashes so that the later splitting of paths on '/' also
			// handles Windows-style input.
			for (int i = 0; i < inputPaths.length; i++)
				inputPaths[i] = inputPaths[i].replace('\\', '/');
		}

		// The output path also gets forward slashes, which cluster relies on when it creates the
		// parent folder from the part before the last '/'.
		if (argObject[argObjectIndex++] != null)
			outPath = ((String) argObject[argObjectIndex - 1]).replace('\\', '/');

		if (argObject[argObjectIndex++] != null)
			preamble = (String) argObject[argObjectIndex - 1];

		if (argObject[argObjectIndex++] != null)
			maskPath = ((String) argObject[argObjectIndex - 1]).replace('\\', '/');

		if (argObject[argObjectIndex++] != null)
			clustImaPath = ((String) argObject[argObjectIndex - 1]).replace('\\', '/');

		// The center file path is kept as given; adjustComponents turns backslashes into slashes
		// only for the file name it prints in messages.
		if (argObject[argObjectIndex++] != null)
			centersPath = (String) argObject[argObjectIndex - 1];

		if (argObject[argObjectIndex++] != null)
			mode = (Integer) argObject[argObjectIndex - 1];

		if (argObject[argObjectIndex++] != null)
			type = (Integer) argObject[argObjectIndex - 1];

		if (argObject[argObjectIndex++] != null)
			weights = (double[]) argObject[argObjectIndex - 1];

		if (argObject[argObjectIndex++] != null)
			numBins = (Integer) argObject[argObjectIndex - 1];

		if (argObject[argObjectIndex++] != null)
			minVal = (Double) argObject[argObjectIndex - 1];

		if (argObject[argObjectIndex++] != null)
			maxVal = (Double) argObject[argObjectIndex - 1];

		if (argObject[argObjectIndex++] != null)
			numClusters = (Integer) argObject[argObjectIndex - 1];

		// The seed option is parsed as an Integer and widened to the long seed passed to every
		// algorithm.
		if (argObject[argObjectIndex++] != null)
			seed = (Integer) argObject[argObjectIndex - 1];

		if (argObject[argObjectIndex++] != null)
			elkiParams = (String) argObject[argObjectIndex - 1];

		if (argObject[argObjectIndex++] != null)
			maxIter = (Integer) argObject[argObjectIndex - 1];

		if (argObject[argObjectIndex++] != null)
			bandWidth = (Double) argObject[argObjectIndex - 1];

		if (argObject[argObjectIndex++] != null)
			fuzziness = (Double) argObject[argObjectIndex - 1];

		if (argObject[argObjectIndex++] != null)
			epsilon = (Double) argObject[argObjectIndex - 1];

		if (argObject[argObjectIndex++] != null)
			numProcesses = (Integer) argObject[argObjectIndex - 1];

		// Flag options carry no value: their presence flips the default, so -r turns membership
		// output on, while -ca, whose default is true, turns factor correction off.
		if (argObject[argObjectIndex++] != null)
			calcMembership = !calcMembership;

		// The parsed Double is unboxed and narrowed to float because the EM settings are passed on
		// as floats.
		if (argObject[argObjectIndex++] != null)
			normFactor = (float) (double) (Double) argObject[argObjectIndex - 1];

		if (argObject[argObjectIndex++] != null)
			maxErrorLimit = (float) (double) (Double) argObject[argObjectIndex - 1];

		if (argObject[argObjectIndex++] != null)
			kmeansIterations = (Integer) argObject[argObjectIndex - 1];

		if (argObject[argObjectIndex++] != null)
			factorCorrection = !factorCorrection;

		if (argObject[argObjectIndex++] != null)
			offsetCorrection = !offsetCorrection;

		if (argObject[argObjectIndex++] != null)
			grayLevel = !grayLevel;

		// The sort mode is trimmed and lower-cased, so ' M ' also selects ordering by magnitude;
		// sortClustData looks only at its first character for 'm' or 's'.
		if (argObject[argObjectIndex++] != null)
			sortMode = ((String) argObject[argObjectIndex - 1]).trim().toLowerCase();

		if (argObject[argObjectIndex++] != null)
			normalizeMeanPercentage = !normalizeMeanPercentage;

		if (argObject[argObjectIndex++] != null)
			normalizeImages = !normalizeImages;

		if (argObject[argObjectIndex++] != null)
			infoType = (Integer) argObject[argObjectIndex - 1];

		if (argObject[argObjectIndex++] != null)
			readableFormat = !readableFormat;

		if (argObject[argObjectIndex++] != null) {
			// Colour values are consumed as R, G, B triples and packed with Color.getRGB, which
			// throws for a component outside 0..255. A negative value, or a tail of fewer than
			// three values, is copied unchanged as one colour of its own; for example {255, 0, 0,
			// -1, 10, 20} gives {0xFFFF0000, -1, 10, 20}.
			int[] colors = (int[]) argObject[argObjectIndex - 1];
			int n = colors.length, i = 0, pi = 0;
			int[] phaseArray = new int[n];
			while (i < n) {
				if (colors[i] < 0 || n - i < 3) {
					phaseArray[pi++] = colors[i + 0];
					i += 1;
				} else {
					phaseArray[pi++] = new Color(colors[i + 0], colors[i + 1], colors[i + 2]).getRGB();
					i += 3;
				}
			}
			// Only the filled part of the work array is kept, so phaseColors has one entry per
			// colour rather than one per value given.
			phaseColors = new int[pi];
			System.arraycopy(phaseArray, 0, phaseColors, 0, pi);
		}
		if (argObject[argObjectIndex++] != null)
			captures = (String[]) argObject[argObjectIndex - 1];

		if (argObject[argObjectIndex++] != null)
			plotPath = ((String) argObject[argObjectIndex - 1]).replace('\\', '/');

		if (argObject[argObjectIndex++] != null) {
			// This local ps shadows the static stream inside the block. One value gives a square
			// plot, e.g. 800 gives 800 by 800; an empty list keeps the 1024 by 1024 default.
			int[] ps = (int[]) argObject[argObjectIndex - 1];
			if (ps.length >= 2)
				plotSize = ps;
			else if (ps.length >= 1)
				plotSize = new int[] { ps[0], ps[0] };
		}

		if (argObject[argObjectIndex++] != null)
			limitMinDiffTot = (Double) argObject[argObjectIndex - 1];

		if (argObject[argObjectIndex++] != null)
			limitMinDiffMax = (Double) argObject[argObjectIndex - 1];

		if (argObject[argObjectIndex++] != null)
			limitClustPix = (Integer) argObject[argObjectIndex - 1];

		// The percentage is turned into a fraction, e.g. 25 becomes 0.25, because clustering
		// compares it with ratioSurface results, which lie between 0 and 1; the infinite default
		// stays infinite.
		if (argObject[argObjectIndex++] != null)
			limitRatSurf = ((Double) argObject[argObjectIndex - 1] / 100);

		if (argObject[argObjectIndex++] != null)
			numDigits = (Integer) argObject[argObjectIndex - 1];

		if (argObject[argObjectIndex++] != null) {
			// Giving -d without a number means level 1; a first number replaces it, and level 2
			// also shows every input image and mask while the coordinates are built.
			doDisplay = 1;
			int[] displayArgs = (int[]) argObject[argObjectIndex - 1];
			if (displayArgs.length >= 1)
				doDisplay = displayArgs[0];
		}

		if (argObject[argObjectIndex++] != null)
			verbose = !verbose;

		// With verbose the command is echoed from argv, which holds the single option -u when no
		// arguments were given.
		if (verbose) {
			String cmdLine = "java xjava.cluster.xClusterImageF";
			for (int i = 0; i < argv.length; i++)
				cmdLine += " " + argv[i];
			ps.println("Call: " + cmdLine);
			ps.println();
		}

		// Zero or negative means one thread per available processor; the count only reaches the
		// expectation-maximization and parallel K-means types.
		if (numProcesses <= 0) {
			numProcesses =((Runtime.getRuntime().availableProcessors()));
		}

		// The echo reads the values after parsing, so it shows defaults and options together, and
		// lists the algorithm settings of the chosen type only.
		if (verbose) {
			ps.println("File paths for clustering:");
			ps.println("--------------------------");
			if (inputPaths != null) {
				// Images beyond the end of the weights array are listed with weight 1.0, matching
				// the padding cluster applies.
				if (weights == null)
					for (int i = 0; i < inputPaths.length; i++) {
						ps.println(i + ": " + inputPaths[i]);
					}
				else {
					for (int i = 0; i < inputPaths.length; i++) {
						ps.println(i + ": " + inputPaths[i] + ", weight " + (i < weights.length ? weights[i] : 1.0));
					}
				}
			}
			ps.println();
			ps.println("Output path: " + outPath);
			ps.println("Preamble: " + preamble);
			ps.println("Mask path: " + maskPath);
			ps.println("Path to already clustered image: " + clustImaPath);
			if (type == 4)
				ps.println("Cluster centers: " + centersPath);
			String[] modes = new String[] { "cluster each image separately", "one single set at the same location", "cluster on 3D volume" };
			// Modes outside 0..2 print as their number; main then stops with an error message for
			// them further down.
			ps.println("Clustering mode: " + (mode >= 0 && mode < modes.length ? modes[mode] : mode));
			String[] types = new String[] { "K-means clustering", "fuzzy C-means clustering", "mean shift clustering", "expectation-maximization clustering",
					"predefined cluster centers", "no clustering", "K-means clustering parallel", "ELKI clustering" };
			ps.println("Clustering type: " + types[type]);
			ps.println("Number of container bins: " + numBins);
			ps.println("Constrict to minimal value: " + minVal);
			ps.println("Constrict to maximal value: " + maxVal);
			// Type 0 prints its cluster count and then falls into the mean shift case for seed and
			// iteration limit; the bandwidth line is limited to type 2 inside that shared branch.
			switch (type) {
			case 1:
				ps.println("Number of clusters: " + numClusters);
				ps.println("Seed for random number: " + seed);
				ps.println("Maximal number of iterations: " + maxIter);
				ps.println("Fuzziness: " + fuzziness);
				ps.println("Epsilon: " + epsilon);
				ps.println("Calculate membership function? " + calcMembership);
				break;
			case 3:
				ps.println("Number of clusters: " + numClusters);
				ps.println("Seed for random number: " + seed);
				ps.println("Maximal number of iterations: " + maxIter);
				ps.println("Normalization factor for data: " + normFactor);
				ps.println("Maximal error limit: " + maxErrorLimit);
				ps.println("K-means initialization iterations: " + kmeansIterations);
				break;
			case 4:
				ps.println("Number of clusters: " + numClusters);
				ps.println("Optimization with factor correction? " + factorCorrection);
				ps.println("Optimization with offset correction? " + offsetCorrection);
				break;
			case 7:
				ps.println("Parameters for ELKI clustering: " + elkiParams);
				break;
			case 6:
				ps.println("Number of clusters: " + numClusters);
				ps.println("Seed for random number: " + seed);
				ps.println("Maximal number of iterations: " + maxIter);
				break;
			case 0:
				ps.println("Number of clusters: " + numClusters);
				// falls through
			case 2:
				ps.println("Seed for random number: " + seed);
				ps.println("Maximal number of iterations: " + maxIter);
				if (type == 2)
					ps.println("Kernel radius: " + bandWidth);
				break;
			}
			ps.println("Number of parallel processes: " + numProcesses);
			ps.println("Create gray level clustering images? " + grayLevel);
			ps.println("Sort clusters according to what: \"" + sortMode + "\"");
			ps.println("Normalize mean values to 100%? " + normalizeMeanPercentage);
			ps.println("Normalize images to [0-100]? " + normalizeImages);
			// Index i of this table describes information type i, so the printed text matches the
			// -h help text.
			String[] infos = new String[] { "0: none", "1: text only", "2: text, linear graph, no sdt.dev. bars, all in one", "3: text, linear graph with sdt.dev. bars, all in one",
					"4: text, Gaussian graph, no sdt.dev. bars, all in one", "5: text, Gaussian graph with sdt.dev. bars, all in one", "6: text, linear graph, no sdt.dev. bars, separated",
					"7: text, linear graph with sdt.dev. bars, separated", "8: text, Gaussian graph, no sdt.dev. bars, separated", "9: text, Gaussian graph with sdt.dev. bars, separated" };
			ps.println("Provide information: " + infos[infoType]);
			ps.println("Print format readable for 'xClosestToCluster'? " + readableFormat);
			if (phaseColors != null) {
				ps.println("Phase colors: ");
				for (int i = 0; i < phaseColors.length; i++)
					ps.print(phaseColors[i] + " ");
				ps.println();
			}
			if (captures != null)
				ps.println("Number of given captures: " + captures.length);
			ps.println("Plot graph to file: " + plotPath);
			ps.println("Plot size in x and y: " + plotSize[0] + ", " + plotSize[1]);
			ps.println("Required total distance to closest cluster: " + limitMinDiffTot);
			ps.println("Required maximal distance to closest cluster: " + limitMinDiffMax);
			ps.println("Required number of cluster pixels: " + limitClustPix);
			ps.println("Maximally allowed ratio of surface pixels: " + limitRatSurf);
			ps.println("Number of digits after comma for float output: " + numDigits);
			ps.println("Display images: " + doDisplay);
			ps.println("Verbose? " + verbose);
			ps.println();
		}

		// Without input paths nothing can be read, so the run ends here, after the optional echo
		// of the settings.
		if (inputPaths == null) {
			ps.println("******** error: no input images are defined!");
			return;
		}

		// NaN in either slot means no clipping on that side; the coordinate builders test each
		// slot separately with isNaN.
		double[] limits = new double[] { minVal, maxVal };

		// The input paths are expanded into a file list by xList.listFiles; modes 0 and 1 use this
		// list, while mode 2 passes the paths unexpanded.
		String[] filePaths = xList.listFiles(inputPaths, false);
		if (verbose)
			for (int i = 0; i < filePaths.length; i++)
				ps.println("image " + i + ": " + filePaths[i]);

		// The start time is kept for the total time printed at the end when verbose is on.
		long startTime = System.currentTimeMillis();
		if (verbose)
			ps.println("Start at " + Calendar.getInstance().getTime());

		// Mode 0 calls cluster once per file with a one-element array, so each file is clustered,
		// summarised and written on its own with the same settings.
		if (mode == 0) {
			// cluster each image separately
			if (verbose)
				ps.println("cluster each image separately...");
			for (int i = 0; i < filePaths.length; i++) {
				cluster(new String[] { filePaths[i] }, maskPath, centersPath, weights, type, numClusters, maxIter, fuzziness, epsilon, calcMembership, bandWidth, seed, elkiParams, normFactor,
						maxErrorLimit, kmeansIterations, factorCorrection, offsetCorrection, grayLevel, phaseColors, sortMode, normalizeMeanPercentage, normalizeImages, outPath, preamble, numBins,
						limits, infoType, readableFormat, plotPath, plotSize[0], plotSize[1], numProcesses, limitMinDiffTot, limitMinDiffMax, limitClustPix, limitRatSurf, numDigits, captures,
						clustImaPath, doDisplay, verbose);
			}
		} else if (mode == 1) {
			// all images of the set are supposed to be images of the same location,
			// so they hold information for one single clustering process
			if (verbose) {
				ps.println("all images of the set are supposed to be images of the same location, ");
				ps.println("so they hold information for one single clustering process...");
			}
			// Mode 1 makes every file one component of a single coordinate matrix, so all files
			// must share width and height, and each pixel is clustered on its values across all of
			// them.
			cluster(filePaths, maskPath, centersPath, weights, type, numClusters, maxIter, fuzziness, epsilon, calcMembership, bandWidth, seed, elkiParams, normFactor, maxErrorLimit,
					kmeansIterations, factorCorrection, offsetCorrection, grayLevel, phaseColors, sortMode, normalizeMeanPercentage, normalizeImages, outPath, preamble, numBins, limits, infoType,
					readableFormat, plotPath, plotSize[0], plotSize[1], numProcesses, limitMinDiffTot, limitMinDiffMax, limitClustPix, limitRatSurf, numDigits, captures, clustImaPath, doDisplay,
					verbose);
		} else if (mode == 2) {
			// 3D volumes where clustering is performed
			if (verbose)
				ps.println("3D volumes where clustering is performed...");
			// Mode 2 passes the raw paths, so a directory is read by imageVals2Coords as a stack
			// of slices and becomes one volume component.
			cluster(inputPaths, maskPath, centersPath, weights, type, numClusters, maxIter, fuzziness, epsilon, calcMembership, bandWidth, seed, elkiParams, normFactor, maxErrorLimit,
					kmeansIterations, factorCorrection, offsetCorrection, grayLevel, phaseColors, sortMode, normalizeMeanPercentage, normalizeImages, outPath, preamble, numBins, limits, infoType,
					readableFormat, plotPath, plotSize[0], plotSize[1], numProcesses, limitMinDiffTot, limitMinDiffMax, limitClustPix, limitRatSurf, numDigits, captures, clustImaPath, doDisplay,
					verbose);
		} else {
			// Any other mode only prints an error; nothing is read or written.
			ps.println("******** error xClusterImageF: wrong clustering mode " + mode + " ********");
		}

		// The elapsed milliseconds are formatted by xTimer.calcDHMS.
		if (verbose)
			ps.println("total processing time: " + xTimer.calcDHMS(System.currentTimeMillis() - startTime));

	}


	/** Cluster pixels of image or image volume
	@param files			names of image files, used to derive the component labels if labels is empty or "@"
	@param centerFile		text file containing the cluster centers, null if none
	@param weights			weights of the image components, 1 is assumed if null or not given
	@param normSum			if true, the rows of the cluster centers are normalized to a sum of 100
	@param outPath			output file or directory of the clustered images, null for no output
	@param infoType			if larger than zero, clustering information is printed, if larger than one, plots are shown
	@param labels			labels of image components, empty or "@" to derive them from the image file names
	@param doDisp			if larger than zero, result images are displayed
	@param verbose			yield messages about progress of operations
	*/
	public static void cluster(String[] files, String maskPath, String centerFile, double[] weights, int type, int numClusters, int maxIter, double fuzziness, double epsilon, boolean calcMembership, double bandWidth, long seed, String elkiParams, float normFactor, float maxError, int kmeansInitIter, boolean optimizeFactor, boolean optimizeOffset, boolean grayLevel, int[] phaseColors, String sortMode, boolean normSum, boolean normImages, String outPath, String preamble, int numBins, double[] limits, int infoType, boolean printReadable, String plotPath, int plotWidth, int plotHeight, int numProcesses, double limitMinDiffTot, double limitMinDiffMax, int limitClustPix, double limitRatSurf, int numDigits, String[] labels, String clustImaPath, int doDisp, boolean verbose) {

		// The steps below run in a fixed order: weights, reading, optional centers, clustering,
		// optional percentage scaling, text and plots, then writing and display; every later step
		// depends on the sizes, names and colour flags produced by the reading step.
		if (verbose) ps.println("read images / image volumes, convert image values to coordinates array");
		float[] imaVar = null;
		// imaVar holds one weight per image; imageVals2Coords multiplies each coordinate column of
		// an image by it, and infoStr lists it next to the image name.
		if (weights == null) {
			imaVar = new float[files.length];
			Arrays.fill(imaVar, 1);
		} else if (weights != null) {
			imaVar = new float[weights.length];
			for (int i=0; i<weights.length; i++) imaVar[i] = (float)weights[i];
			// Missing weights are padded with 1 up to the number of images; for example, three
			// images with weights {2} give {2, 1, 1}. A longer weights array is kept unchanged.
			if (imaVar.length < files.length) {
				float[] h = new float[files.length];
				Arrays.fill(h, 1);
				System.arraycopy(imaVar, 0, h, 0, imaVar.length);
				imaVar = h;
			}
		}

		// The reader's result is positional: coordinates, mask, {width, height, depth, bits},
		// voxel size, colour mode, file names with extension and one RGB flag per image.
		Object[] imaInfo = imageVals2Coords(files, maskPath, imaVar, numBins, limits, normImages, doDisp, verbose);
		float[][] coords = (float[][])imaInfo[0];
		boolean[] mask = (boolean[])imaInfo[1];
		// cZ is 1 for single images; nBitsPerSampleOri is the bit depth of the last image read and
		// picks the writer used for the result.
		int cX=((int[])imaInfo[2])[0], cY=((int[])imaInfo[2])[1], cZ=((int[])imaInfo[2])[2], nBitsPerSampleOri=((int[])imaInfo[2])[3];
		double[] voxelSize = (double[])imaInfo[3];
		// components is 4 when the first image is RGB and 2 otherwise; clustering uses it to pick
		// between packed mean colours and mean values in the sorted result.
		int components = (Integer)imaInfo[4];
		String[] origLabels = (String[])imaInfo[5];
		boolean[] isColor = (boolean[])imaInfo[6];
		// Labels are derived when an empty array or "@" is given, or when a null array is given with
		// a center file, whose components they name; otherwise a null array stays null.
		// For example, "C:\img\red.tif" becomes "red".
		if (labels != null ? labels.length == 0 || labels[0].trim().equals("@") : centerFile != null) {
			// Only the last path segment without its final extension is kept, so 'a/b.c.tif'
			// becomes 'b.c'; one label is made per file.
			labels = new String[files.length];
			for (int i=0; i<labels.length; i++) {
				labels[i] = files[i].replace('\\', '/');
				if (labels[i].indexOf('/') >= 0) labels[i] = labels[i].substring(labels[i].lastIndexOf('/')+1);
				if (labels[i].indexOf('.') >= 0) labels[i] = labels[i].substring(0,labels[i].lastIndexOf('.'));
			}
		}
		String[] startVals_name = null;
		String[] startVals_comp = null;
		double[][] startVals = null;
		// With a center file the center rows are read and their columns reordered to the label
		// order; every label must be a column heading of the file, or adjustComponents ends the
		// program.
		if (centerFile != null) {
			if (verbose) ps.println("read cluster centers...");
			Object[] h = readCenters(centerFile, verbose);
			startVals_name = (String[])h[0];
			// adjustComponents returns the kept column names and the reordered center values; the
			// row names read above stay in file order and later name the clusters.
			h = adjustComponents(labels, (String[])h[1], (double[][])h[2], centerFile, verbose);
			startVals_comp = (String[])h[0];
			startVals = (double[][])h[1];
		}

		// Without coordinates there is nothing to cluster, so the call returns without any output.
		if (coords == null  ||  coords.length < 1  ||  coords[0] == null) return;
		if (verbose) ps.println("cluster an array of "+coords[0].length+"-dimensional coordinates...");

		// Arguments map by position: components is the result code, 0 the value column, grayLevel
		// the sort flag that chooses per-pixel cluster values over a colour table, phaseColors the
		// colours of the first clusters and sortMode the order; the image size makes surface
		// ratios available.
		Object[] h = clustering(coords, mask, type, components, 0, numClusters, maxIter, fuzziness, epsilon, calcMembership, bandWidth, seed, elkiParams, normFactor, maxError, kmeansInitIter, optimizeFactor, optimizeOffset, centerFile, startVals_name, startVals_comp, startVals, grayLevel, phaseColors, sortMode, verbose, numProcesses, limitMinDiffTot, limitMinDiffMax, limitClustPix, limitRatSurf, new int[]{cX,cY,cZ}, clustImaPath);
		// The result is positional. clusterDat is int[] for the colour-table image or for packed
		// mean colours of an RGB first image, and float[] for mean values otherwise; that type
		// decides how it is written and shown below.
		Object clusterDat = h[0];
		float[] membership = (float[])h[1];
		int[] pixelCounts = (int[])h[2];
		double[] surfaceRatios = (double[])h[3];
		float[][] meanDistributionCent = (float[][])h[4];
		float[][] stdDistribCent = (float[][])h[5];
		double[] minDiffTot = (double[])h[6];
		int[] clustOfTot = (int[])h[7];
		// minDiffMax holds, per cluster, the smallest over the other clusters of their largest
		// single-column mean difference; clustOfMax is the cluster giving it.
		double[] minDiffMax = (double[])h[8];
		int[] clustOfMax = (int[])h[9];
		// imageOfMax holds, per cluster, the coordinate column in which that largest difference
		// lies; an RGB image spans three such columns.
		int[] imageOfMax = (int[])h[10];
		String description = (String)h[11];
		int[] colours = (int[])h[12];
		// centerIndices holds, per sorted cluster, the first center row of its name group, or null
		// when no centers were used.
		int[] centerIndices = (int[])h[13];
		// clusterCount is the number of clusters left after joining.
		int clusterCount=meanDistributionCent.length;

		if (normSum) {
			// One total per cluster is summed over its component means before the rows are scaled
			// below; a zero total gives infinite or NaN percentages.
			double[] colsum = new double[meanDistributionCent.length];
			for (int i=0; i<meanDistributionCent.length; i++) for (int m=0; m<meanDistributionCent[i].length; m++) colsum[i] += meanDistributionCent[i][m];
			// Each row is divided by its own sum and scaled to 100; for example, a row {1, 3} with
			// sum 4 becomes {25, 75}. stdDistribCent rows are scaled by the factor taken from
			// meanDistributionCent, not by their own sums, so both stay comparable.
			for (int i=0; i<meanDistributionCent.length; i++) for (int m=0; m<meanDistributionCent[i].length; m++) meanDistributionCent[i][m] *= 100 / colsum[i];
			for (int i=0; i<meanDistributionCent.length; i++) for (int m=0; m<meanDistributionCent[i].length; m++) stdDistribCent[i][m] *= 100 / colsum[i];
		}

		String[] centerNames = null;
		// Cluster c takes the center name at centerIndices[c], so the names follow the order of the
		// clustering result.
		if (startVals_name != null  &&  centerIndices != null) {
			centerNames = new String[clusterCount];
			for (int c=0; c<clusterCount; c++) centerNames[c] = startVals_name[centerIndices[c]];
		}

		if (verbose) {ps.println("clustering information:"); ps.println("");}
		// A depth above 1 makes infoStr head the image list with "Image volumes" instead of
		// "Single images".
		boolean volume = cZ > 1;
		// firstCaption selects the caption that infoStr names as main data; here it is the first
		// image.
		int firstCaption = 0;
		int captionCount = 0;
		// A colour component occupies three slots and any other component one; for example, isColor
		// {true, false} gives four slots.
		for (int b=0; b<isColor.length; b++) if (isColor[b] == true) captionCount += 3;
		else ++captionCount;
		String[] captions = new String[captionCount];
		int cnt = 0;
		// Each colour image puts its name in the first of its three slots and empty strings in the
		// other two, so captions line up with coordinate columns; infoStr drops the empty ones
		// from its image list.
		for (int b=0; b<isColor.length; b++) {
			if (isColor[b] == true) {
				captions[cnt++] = origLabels[b];
				captions[cnt++] = "";
				captions[cnt++] = "";
			} else captions[cnt++] = origLabels[b];
		}
		// labels name the caption columns in the heading, centerNames the cluster rows, and
		// colours add an RGB column when the colour-table result is used.
		String info = infoStr(volume, pixelCounts, surfaceRatios, meanDistributionCent, stdDistribCent, captions, imaVar, firstCaption, minDiffTot, clustOfTot, minDiffMax, clustOfMax, imageOfMax, description, centerNames, labels, colours, numDigits, printReadable);
		// The summary text is printed when verbose is on or any information type is chosen.
		if (verbose || infoType > 0) ps.print(info);
		// This parses as verbose || (infoType > 0 && !printReadable), so verbose alone always adds
		// the blank line.
		if (verbose || infoType > 0  &&  !printReadable) ps.println("");

		// Information types 2 to 9 also plot; dims is the number of coordinate columns, giving one
		// curve point per column.
		if (infoType > 1) {
			int dims = 0;
			if (meanDistributionCent != null  &&  meanDistributionCent.length > 0) dims = meanDistributionCent[0].length;
			String[] labels3 = null;
			// labels3 has one entry per caption: a non-empty caption takes the next label, an
			// empty colour slot a blank, and slots beyond the labels their number. For captions
			// {"rgb", "", "", "fe"} and labels {"rgb", "fe"} it is {"rgb", " ", " ", "fe"}.
			if (labels != null) {
				labels3 = new String[captions.length];
				int ll = 0;
				for (int b=0; b<captions.length; b++) {
					if (captions[b].length() > 0  &&  ll < labels.length) labels3[b] = labels[ll++];
					else if (ll < labels.length) labels3[b] = " ";
					else labels3[b] = ""+b;
				}
			}
			// exitOnClose is false, so closing the plot window does not end the program.
			plots(infoType, plotPath, description, centerNames, plotWidth, plotHeight, dims, clusterCount, colours, meanDistributionCent, stdDistribCent, labels3, false);
		}
		
		// Nothing is written without an output path; the parent folder is created before any
		// writer runs.
		if (outPath != null) {
			if (verbose) {ps.println(""); ps.println("write clustered "+nBitsPerSampleOri+"-bit images to "+outPath+"...");}
			// Only the part before the last '/' is created, so 'res/out.tif' makes the folder
			// 'res'; a path without '/' creates nothing.
			if (outPath.indexOf('/') >= 0) {
				String h2 = outPath.replace('\\','/');
				h2 = h2.substring(0,h2.lastIndexOf('/')).trim();
				File fh = new File(h2);
				if (!fh.exists()) fh.mkdirs();
			}
			// Volumes go to writeVol32 for 32-bit input and otherwise to writeVol, whose 16-bit
			// flag is true only for 16-bit input; int[] results go to writeVolRGB.
			if (cZ > 1) {
				if (clusterDat instanceof float[])
					if (nBitsPerSampleOri == 32) xImageVolIO.writeVol32(outPath, preamble, (float[])clusterDat, new int[]{cX,cY,cZ}, voxelSize);
					else xImageVolIO.writeVol(outPath, preamble, false, nBitsPerSampleOri == 16, (float[])clusterDat, new int[]{cX,cY,cZ}, voxelSize);
				else xImageVolIO.writeVolRGB(outPath, preamble, (int[])clusterDat, new int[]{cX,cY,cZ}, voxelSize);
				// membership volume into its own folder, beside the clustered slices
				if (membership != null) xImageVolIO.writeVol(outPath + "_membership", preamble, membership, new int[]{cX,cY,cZ}, voxelSize);
			} else {
				// A path not ending in .tif is treated as a folder and gets the first image's file
				// name: 'res' with 'a.tif' gives 'res/a.tif', while 'a.png' gives 'res/a.png' and
				// then 'res/a.png.tif'.
				if (!outPath.toLowerCase().endsWith(".tif")) outPath = outPath+"/"+origLabels[0];
				if (!outPath.toLowerCase().endsWith(".tif")) outPath = outPath+".tif";
				// Float results use writeIma32 for 32-bit input, writeIma16 for 16-bit input and
				// writeIma otherwise; int[] results are written by writeRgbIma.
				if (clusterDat instanceof float[])
					if (nBitsPerSampleOri == 32) xImageVolIO.writeIma32(outPath, (float[])clusterDat, cX, cY);
					else if (nBitsPerSampleOri == 16) xImageVolIO.writeIma16(outPath, (float[])clusterDat, cX, cY);
					else xImageVolIO.writeIma(outPath, (float[])clusterDat, cX, cY, false);
				else xImageVolIO.writeRgbIma(outPath, (int[])clusterDat, cX, cY);
				// membership image beside it
				if (membership != null) xImageVolIO.writeIma(outPath.substring(0, outPath.length() - 4) + "_membership.tif", membership, cX, cY, false);
			}
		}

		// Volumes are shown in a 1024 by 1024 view; a membership window appears only when fuzzy
		// C-means returned ranked memberships.
		if (doDisp > 0) {
			if (cZ > 1) {
				if (clusterDat instanceof float[]) xDisplay.DispVol(cX, cY, cZ, 1024, 1024, 2, (float[])clusterDat, "clustered volume "+description, true, 2);
				else xDisplay.DispRgbVol(cX, cY, cZ, 1024, 1024, 2, (int[])clusterDat, "clustered volume "+description, true);
				if (membership != null) xDisplay.DispVol(cX, cY, cZ, 1024, 1024, 2, membership, "membership function "+description, true, 2);
			} else {
				if (clusterDat instanceof float[]) xDisplay.DispIma(cX, cY, (float[])clusterDat, "clustered image "+description, true, 2);
				else xDisplay.DispRgbIma(cX, cY, (int[])clusterDat, "clustered image "+description, true);
				if (membership != null) xDisplay.DispIma(cX, cY, membership, "membership function "+description, true, 2);
			}
		}
	}


	/** Reorder the components of the samples to the order of the labels, components missing in the labels are dropped
	@param labels	names of components
	@param names	names of components in the text file
	@param samples	data matrix
	@param file		text file the samples originate from, used in messages
	@param verbose	yield messages about progress of operations
	*/
	public static Object[] adjustComponents(String[] labels, String[] names, double[][] samples, String file, boolean verbose) {

		// Only the file name part appears in messages, e.g. 'C:\c\centers.txt' is printed as
		// 'centers.txt'.
		String shortFile = file.replace('\\', '/');
		if (shortFile.indexOf('/') >= 0) shortFile = shortFile.substring(shortFile.lastIndexOf('/')+1);
		// Every label must occur among the names; a missing one prints an error and ends the
		// program with exit status 0, so a returned result covers every label.
		for (int i=0; i<labels.length; i++) {
			int found = -1;
			for (int b=0; b<names.length; b++) if (labels[i].equals(names[b])) found = b;
			if (found == -1) {
				ps.println("******** Error: element '"+labels[i]+"' is missing in "+"the text file '"+shortFile+"'! ********");
				System.exit(0);
			}
		}
		// Column b moves to the position of its label, and names missing from the labels are
		// skipped with a warning. For labels {a, b} and names {b, x, a} the result is names {a,
		// b}, with the sample columns of a and b moved into that order and x dropped.
		String[] names2 = new String[names.length];
		double[][] samples2 = new double[samples.length][samples[0].length];
		int actInd = 0;
		for (int b=0; b<names.length; b++) {
			int foundInLabels = -1;
			for (int i=0; i<labels.length; i++) {
				if (names[b].equals(labels[i])) foundInLabels = i;
			}
			if (foundInLabels == -1) {
				if (verbose) ps.println("******** Warning: component '"+names[b]+"' which is available in "+"text file '"+shortFile+"' is missing in list of image captures! ********");
				continue;
			} else {
				// actInd counts the names matched so far; a differing label position only causes a
				// warning, and the value still goes to the label's column.
				if (actInd != foundInLabels) if (verbose) ps.println("******** Warning: component '"+names[actInd]+"' in '"+shortFile+"' has index "+actInd+" instead of "+foundInLabels+" in captures list! ********");
				names2[foundInLabels] = names[b];
				for (int i=0; i<samples.length; i++) samples2[i][foundInLabels] = samples[i][b];
				++actInd;
			}
		}
		String[] names3 = names2;
		double[][] samples3 = samples2;
		// Trailing columns are cut to the number of matched names; with distinct names and labels
		// the kept columns are exactly the label positions 0 to labels.length - 1.
		if (actInd != names3.length) {
			String[] names4 = new String[actInd];
			System.arraycopy(names3, 0, names4, 0, actInd);
			names3 = names4;
			double[][] samples4 = new double[samples3.length][actInd];
			for (int i=0; i<samples3.length; i++) System.arraycopy(samples3[i], 0, samples4[i], 0, actInd);
			samples3 = samples4;
		}
		return new Object[]{names3, samples3};
	}


	/** Read cluster centers from text file
	@param file		name of text file
	@param verbose	yield messages about progress of operations
	*/
	public static Object[] readCenters(String file, boolean verbose) {
		
		String[] capRowHead = null;
		String[] capColHead = null;
		double[][] values = null;
		Object h[] = xTextFileReader.readData(file, "%s", "#");
		String[] lines = (String[])h[0];
		int components = 0;
		// The number of headings is the number of space-separated tokens; trimming after each cut
		// makes runs of spaces count as one. For 'Fe Si O' the loop counts 2 and the final
		// increment gives 3.
		String h2 = lines[0].trim();
		while (h2.length() > 0  &&  h2.indexOf(' ') >= 0) {
			h2 = h2.substring(h2.indexOf(' ')).trim();
			components++;
		}
		components++;
		capColHead = new String[components];
		components = 0;
		h2 = lines[0].trim();
		while (h2.length() > 0  &&  h2.indexOf(' ') >= 0) {
			capColHead[components++] = h2.substring(0, h2.indexOf(' ')).trim();
			h2 = h2.substring(h2.indexOf(' ')).trim();
		}
		// The last heading has no trailing space, so it is added after the loop.
		capColHead[components++] = h2.trim();
		// Each center line holds a name followed by one number per heading, so the header has no
		// cell above the name column. For header 'Fe Si O' and line 'quartz 0 46 53' the name is
		// quartz and the values are {0, 46, 53}.
		capRowHead = new String[lines.length-1];
		values = new double[lines.length-1][capColHead.length];
		for (int b=0; b<lines.length-1; b++) {
			h2 = lines[b+1].trim();
			capRowHead[b] = h2.substring(0, h2.indexOf(' ')).trim();
			// A space is appended after each cut so indexOf(' ') also ends the last number. A line
			// with fewer numbers than headings makes the Double conversion of an empty string
			// throw, and a line holding only a name makes substring throw.
			h2 = h2.substring(h2.indexOf(' ')).trim()+" ";
			for (int d=0; d<capColHead.length; d++) {
				values[b][d] = new Double(h2.substring(0, h2.indexOf(' '))).doubleValue();
				h2 = h2.substring(h2.indexOf(' ')).trim()+" ";
			}
		}
		return new Object[]{capRowHead, capColHead, values};
	}

	
	/** Convert image values to coordinates without weights and additional columns
	@param numBins			number of bins for coarsening
	@param limits			lower and upper limit of the image values
	@param display				if true, images are displayed with display level 2
	@param verbose				yield messages about progress of operations
	*/
	public static Object[] imageVals2Coords(int[] sizes, int[] bands, Object[] images, Object[] masks, int numBins, double[] limits, boolean display, boolean verbose) {
		// This passes no weights and no additional colour columns, and maps display to level 2
		// or 0.
		return imageVals2Coords(sizes, bands, images, masks, null, numBins, limits, false, display ? 2 : 0, verbose);
	}


	
	
    /**
     * convert image values into coordinates for clustering
     * @dim              image dimensions {x, y} or {x, y, z}
     * @bands            band number for each image, e.g. new int[]{1,1,1,3}
     * @masks            array of masks for images
     * "weights"        weights for each image, e.g. new float[]{1f,2f,3f,4f}
     * "bins"           bin number for clustering
     * "limits"         lower limit and upper limit for clustering, e.g. new double[]{100d,Double.NaN} means values below 100 are raised to 100
     * "normalize"      "true"/"false" - normalize image values to byte range(0~255) for clustering            
     *            
     */       
    public static Object[] imageVals2Coords(int[] dim, int[] bands, Object[] imas, Object[] masks, float[] weights, int bins, double[] limits, boolean normalize, int display_level, boolean verbose){
        // dimension becomes 4 when the first image is a colour image and stays 2 otherwise; it is
        // returned as the colour flag next to the coordinates.
        Integer dimension = new Integer(2);
        String[] cdef=new String[imas.length];
    	// A two-element dim means one slice, and every image is then addressed as ix*iy values.
    	int ix=dim[0], iy=dim[1], iz=1;
    	if(dim.length>2)iz=dim[2];
        int Ndata=0;
        boolean[] isColor=new boolean[imas.length];
        boolean isStack=(iz>1)?true:false;
        if(verbose)ps.println("check input data");
        // Counts the coordinate columns: three for a band-3 image stored as packed int RGB, one
        // for any other image. A band-3 image of another array type only triggers an error message
        // and is then treated as gray.
        for(int nT=0; nT<imas.length; ++nT){
        	if(bands[nT]==3){
        		if((imas[nT] instanceof int[]) || (imas[nT] instanceof int[][])){
        			isColor[nT]=true;
        			Ndata+=3;
        			if(nT==0)dimension = new Integer(4);
        		}
        		else{
        			ps.println("******** error imageVals2Coords: number of bands is 3 but the image is not a color image!");
        			++Ndata;
        		}
        	}
        	else{
        		isColor[nT]=false;
        		++Ndata;
        	}
        }   
        
        // count the points selected by the image masks
        int numClustering=0;
        // numClustering is the number of coordinate rows. With masks it is the largest count of
        // true entries in one mask, since every image fills its rows from row 0 with its own
        // mask; without masks every voxel becomes a row.
        if(masks!=null){
            if(verbose)ps.println("provide image masks");
            // Flat masks and slice-by-slice masks are counted alike; from display level 2 each
            // mask is also shown.
            for(int nmask=0; nmask<masks.length; nmask++){
            	int nSelected=0;
            	if(masks[nmask] instanceof boolean[]){
                    for(int nMask=0; nMask<((boolean[])masks[nmask]).length; nMask++)
                    	if(((boolean[])masks[nmask])[nMask]==true)++nSelected;
                    if(display_level>1){
                    	if(iz==1)xDisplay.DispIma(ix, iy, (boolean[])masks[nmask], "mask image "+nmask, false);
                    	else xDisplay.DispVol(ix, iy, iz, 1024, 1024, 2, (boolean[])masks[nmask], "mask volume "+nmask, false);
                    }
            	}
            	else if(masks[nmask] instanceof boolean[][]){
                    for(int nMask1=0; nMask1<((boolean[][])masks[nmask]).length; nMask1++){
                    	for(int nMask2=0; nMask2<((boolean[][])masks[nmask])[nMask1].length; nMask2++)
                        	if(((boolean[][])masks[nmask])[nMask1][nMask2]==true)++nSelected;                    
                    }
                    if(display_level>1)xDisplay.DispVol(ix, iy, 1024, 1024, 2, (boolean[][])masks[nmask], "mask volume "+nmask, false);
            	}
            	// The row count is the largest selection of any single mask.
            	numClustering=Math.max(numClustering, nSelected);
            }
        }
        else numClustering=ix*iy*iz;
        // A mask without any selected pixel would give no rows, so it is refused before the matrix
        // is allocated.
        if(numClustering==0)
        	throw new IllegalArgumentException("******** Error imageVals2Coords: empty clustering mask ********");
  
        // fill in coordinates for clustering
        if(verbose)ps.println("fill in coordinates for clustering");
        // coord has one row per selected pixel and one column per component; Java fills it with
        // zeros, so rows an image's mask does not reach keep 0 in that image's columns.
        float[][] coord=new float[numClustering][Ndata];
        // Missing weights count as 1: no weights give all ones, and {2} for three images gives {2,
        // 1, 1}.
        if(weights==null){
        	weights=new float[imas.length];
        	Arrays.fill(weights, 1f);
        }
        else if(weights.length<imas.length){
        	float[] tmp_weights=new float[imas.length];
        	Arrays.fill(tmp_weights, 1f);
        	System.arraycopy(weights, 0, tmp_weights, 0, weights.length);     	
        	weights=tmp_weights;	
        }
        // iterate image bands, fill in coordinates
        for(int nchannel=0, ndata=0; nchannel<imas.length; nchannel++){
            // From display level 2 each input image or volume is shown before its values are
            // copied.
            if(display_level>1){
            	if(isStack){
            		if(isColor[nchannel]){
            			if(imas[nchannel] instanceof int[])
            				xDisplay.DispRgbVol(ix, iy, iz, 1024, 1024, 2, (int[])imas[nchannel], "original volume "+nchannel, false);
            		    else if(imas[nchannel] instanceof int[][])
            		        xDisplay.DispRgbVol(ix, iy, 1024, 1024, 2, (int[][])imas[nchannel], "original volume "+nchannel, false);	
            		}else{
            			if(imas[nchannel] instanceof byte[])
            				xDisplay.DispVol(ix, iy, iz, 1024, 1024, 2, (byte[])imas[nchannel], "original volume "+nchannel, false, 2);
            			else if(imas[nchannel] instanceof short[])
			    	    	xDisplay.DispVol(ix, iy, iz, 1024, 1024, 2, (short[])imas[nchannel], "original volume "+nchannel, false, 2);
            			else if(imas[nchannel] instanceof int[])
			    	    	xDisplay.DispVol(ix, iy, iz, 1024, 1024, 2, (int[])imas[nchannel], "original volume "+nchannel, false, 2);
            			else if(imas[nchannel] instanceof float[])
			    	    	xDisplay.DispVol(ix, iy, iz, 1024, 1024, 2, (float[])imas[nchannel], "original volume "+nchannel, false, 2);
            			else if(imas[nchannel] instanceof double[])
			    	    	xDisplay.DispVol(ix, iy, iz, 1024, 1024, 2, (double[])imas[nchannel], "original volume "+nchannel, false, 2);
            		}
          	
            	}
            	else{
            		if(isColor[nchannel]){
            		    if(imas[nchannel] instanceof int[])
            			    xDisplay.DispRgbIma(ix, iy, (int[])imas[nchannel], "original image "+nchannel, false);
            		}
                    else
            			xDisplay.DispIma(ix, iy, imas[nchannel], "original image "+nchannel, false, 2);
            	}
            }
            // Colour pixels are split with java.awt.Color into red, green and blue, ignoring the
            // alpha byte; each channel is multiplied by the image's weight and, with normalize,
            // gets its own stretch.
            if(isColor[nchannel]){ // RGB       
            	int ndatanew=0;
            	if(imas[nchannel] instanceof int[]){    
            		if(masks==null || (masks[nchannel] instanceof boolean[])){
            			if(masks==null){
            		        // Normalising stretches each channel to 0..255 times the weight: with
            		        // red values from 10 to 60, a red of 35 becomes 255*25/50 = 127.5. A
            		        // flat channel divides by 1 instead of 0, so all its values become 0.
            		        if(normalize){
	            		        float mini_R=Float.MAX_VALUE, mini_G=Float.MAX_VALUE, mini_B=Float.MAX_VALUE;
	            		        float maxi_R=-Float.MAX_VALUE, maxi_G=-Float.MAX_VALUE, maxi_B=-Float.MAX_VALUE;
	            		        for(int nz=0; nz<(ix*iy*iz); nz++){
	            		        	Color jc=new Color( ((int[]) imas[nchannel])[nz] );
	            		            mini_R = (jc.getRed()<mini_R)?jc.getRed():mini_R;
	            		            mini_G = (jc.getGreen()<mini_G)?jc.getGreen():mini_G;
	            		            mini_B = (jc.getBlue()<mini_B)?jc.getBlue():mini_B;	            		                     
	            		            maxi_R = (jc.getRed()>maxi_R)?jc.getRed():maxi_R;
	            		            maxi_G = (jc.getGreen()>maxi_G)?jc.getGreen():maxi_G;
	            		            maxi_B = (jc.getBlue()>maxi_B)?jc.getBlue():maxi_B;	            		   	                
	            		        }
	            		        for(int nz=0; nz<(ix*iy*iz); nz++){
	            		        	Color jc=new Color( ((int[]) imas[nchannel])[nz]);
	            		            coord[ndatanew][ndata+0]=(weights[nchannel]*255*(jc.getRed()-mini_R)/(maxi_R>mini_R ? maxi_R-mini_R : 1));
	            		            coord[ndatanew][ndata+1]=(weights[nchannel]*255*(jc.getGreen()-mini_G)/(maxi_G>mini_G ? maxi_G-mini_G : 1));
	            		            coord[ndatanew++][ndata+2]=(weights[nchannel]*255*(jc.getBlue()-mini_B)/(maxi_B>mini_B ? maxi_B-mini_B : 1));          		                      		              		                     
	            		        }
            		        }else{
	            		        for(int nz=0; nz<(ix*iy*iz); nz++){
	            		        	Color jc=new Color( ((int[]) imas[nchannel])[nz] );
	            		            coord[ndatanew][ndata+0]=(weights[nchannel]*jc.getRed());
	            		            coord[ndatanew][ndata+1]=(weights[nchannel]*jc.getGreen());
	            		            coord[ndatanew++][ndata+2]=(weights[nchannel]*jc.getBlue());
	            		        }            		        	
            		        }
            		    }
            			else{
            		        // With a flat mask the minimum and maximum come from selected pixels
            		        // only, so unselected values cannot widen the stretched range.
            		        if(normalize){
	            		        float mini_R=Float.MAX_VALUE, mini_G=Float.MAX_VALUE, mini_B=Float.MAX_VALUE;
	            		        float maxi_R=-Float.MAX_VALUE, maxi_G=-Float.MAX_VALUE, maxi_B=-Float.MAX_VALUE;
	            		        for(int nz=0; nz<(ix*iy*iz); nz++){
	            		        	Color jc=new Color( ((int[]) imas[nchannel])[nz] );
	            		        	if(masks==null || ((boolean[])masks[nchannel])[nz]){	            		            
		            		            mini_R = (jc.getRed()<mini_R)?jc.getRed():mini_R;
		            		            mini_G = (jc.getGreen()<mini_G)?jc.getGreen():mini_G;
		            		            mini_B = (jc.getBlue()<mini_B)?jc.getBlue():mini_B;	            		                     
		            		            maxi_R = (jc.getRed()>maxi_R)?jc.getRed():maxi_R;
		            		            maxi_G = (jc.getGreen()>maxi_G)?jc.getGreen():maxi_G;
		            		            maxi_B = (jc.getBlue()>maxi_B)?jc.getBlue():maxi_B;	
	            		        	}
	            		        }
	            		        for(int nz=0; nz<(ix*iy*iz); nz++){
	            		        	Color jc=new Color( ((int[]) imas[nchannel])[nz] );	            		        	
	            		        	if(masks==null || ((boolean[])masks[nchannel])[nz]){
		            		            coord[ndatanew][ndata+0]=(weights[nchannel]*255*(jc.getRed()-mini_R)/(maxi_R>mini_R ? maxi_R-mini_R : 1));
		            		            coord[ndatanew][ndata+1]=(weights[nchannel]*255*(jc.getGreen()-mini_G)/(maxi_G>mini_G ? maxi_G-mini_G : 1));
		            		            coord[ndatanew++][ndata+2]=(weights[nchannel]*255*(jc.getBlue()-mini_B)/(maxi_B>mini_B ? maxi_B-mini_B : 1));
	            		        	}
	            		        }
            		        }else{
	            		        for(int nz=0; nz<(ix*iy*iz); nz++){	            		        	
	            		        	Color jc=new Color( ((int[]) imas[nchannel])[nz] );
	            		            if(masks==null || ((boolean[])masks[nchannel])[nz]){
		            		            coord[ndatanew][ndata+0]=(weights[nchannel]*(jc.getRed()));
		            		            coord[ndatanew][ndata+1]=(weights[nchannel]*(jc.getGreen()));
		            		            coord[ndatanew++][ndata+2]=(weights[nchannel]*(jc.getBlue()));
	            		            }
	            		        }            		        	
            		        }            		                  		
            			}            		
            		}
            		else if(masks[nchannel] instanceof boolean[][]){ // mask given slice by slice
            		    if(normalize){
            		        float mini_R=Float.MAX_VALUE, mini_G=Float.MAX_VALUE, mini_B=Float.MAX_VALUE;
            		        float maxi_R=-Float.MAX_VALUE, maxi_G=-Float.MAX_VALUE, maxi_B=-Float.MAX_VALUE;
            		        // The slice mask is read as [slice][pixel], which matches the flat
            		        // image position nxy + nz*ix*iy used for the pixel value.
            		        for(int nz=0; nz<iz; nz++){
            		            for(int nxy=0; nxy<(ix*iy); nxy++){
            		                Color jc=new Color( ((int[]) imas[nchannel])[nxy+nz*ix*iy] );
            		                if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy]){
            		                    mini_R = (jc.getRed()<mini_R)?jc.getRed():mini_R;
            		                    mini_G = (jc.getGreen()<mini_G)?jc.getGreen():mini_G;
            		                    mini_B = (jc.getBlue()<mini_B)?jc.getBlue():mini_B;
            		                    maxi_R = (jc.getRed()>maxi_R)?jc.getRed():maxi_R;
            		                    maxi_G = (jc.getGreen()>maxi_G)?jc.getGreen():maxi_G;
            		                    maxi_B = (jc.getBlue()>maxi_B)?jc.getBlue():maxi_B;
            		                }
            		            }
            		        }
            		        for(int nz=0; nz<iz; nz++){
            		            for(int nxy=0; nxy<(ix*iy); nxy++){
            		                Color jc=new Color( ((int[]) imas[nchannel])[nxy+nz*ix*iy] );
            		                if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy]){
            		                    coord[ndatanew][ndata+0]=(weights[nchannel]*255*(jc.getRed()-mini_R)/(maxi_R>mini_R ? maxi_R-mini_R : 1));
            		                    coord[ndatanew][ndata+1]=(weights[nchannel]*255*(jc.getGreen()-mini_G)/(maxi_G>mini_G ? maxi_G-mini_G : 1));
            		                    coord[ndatanew++][ndata+2]=(weights[nchannel]*255*(jc.getBlue()-mini_B)/(maxi_B>mini_B ? maxi_B-mini_B : 1));
            		                }
            		            }
            		        }
            		    }else{
            		        for(int nz=0; nz<iz; nz++){
            		            for(int nxy=0; nxy<(ix*iy); nxy++){
            		                Color jc=new Color( ((int[]) imas[nchannel])[nxy+nz*ix*iy] );
            		                if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy]){
            		                    coord[ndatanew][ndata+0]=(weights[nchannel]*jc.getRed());
            		                    coord[ndatanew][ndata+1]=(weights[nchannel]*jc.getGreen());
            		                    coord[ndatanew++][ndata+2]=(weights[nchannel]*jc.getBlue());
            		                }
            		            }
            		        }
            		    }
            		}
            	}
            	else if(imas[nchannel] instanceof int[][]){
            		// Slice-wise colour data is read as [slice][pixel]; the branches below mirror
            		// the flat int[] case with that indexing.
            		if(masks==null || (masks[nchannel] instanceof boolean[])){
            			if(masks==null){
            		        if(normalize){
	            		        float mini_R=Float.MAX_VALUE, mini_G=Float.MAX_VALUE, mini_B=Float.MAX_VALUE;
	            		        float maxi_R=-Float.MAX_VALUE, maxi_G=-Float.MAX_VALUE, maxi_B=-Float.MAX_VALUE;
	            		        for(int nz=0; nz<iz; nz++){
	            		            for(int nxy=0; nxy<(ix*iy); nxy++){
		            		        	Color jc=new Color( ((int[][]) imas[nchannel])[nz][nxy] );
		            		            mini_R = (jc.getRed()<mini_R)?jc.getRed():mini_R;
		            		            mini_G = (jc.getGreen()<mini_G)?jc.getGreen():mini_G;
		            		            mini_B = (jc.getBlue()<mini_B)?jc.getBlue():mini_B;	            		                     
		            		            maxi_R = (jc.getRed()>maxi_R)?jc.getRed():maxi_R;
		            		            maxi_G = (jc.getGreen()>maxi_G)?jc.getGreen():maxi_G;
		            		            maxi_B = (jc.getBlue()>maxi_B)?jc.getBlue():maxi_B;	            		   	                
	            		            }
	            		        }
	            		        for(int nz=0; nz<iz; nz++){
	            		            for(int nxy=0; nxy<(ix*iy); nxy++){
		            		        	Color jc=new Color( ((int[][]) imas[nchannel])[nz][nxy] );
		            		            coord[ndatanew][ndata+0]=(weights[nchannel]*255*(jc.getRed()-mini_R)/(maxi_R>mini_R ? maxi_R-mini_R : 1));
		            		            coord[ndatanew][ndata+1]=(weights[nchannel]*255*(jc.getGreen()-mini_G)/(maxi_G>mini_G ? maxi_G-mini_G : 1));
		            		            coord[ndatanew++][ndata+2]=(weights[nchannel]*255*(jc.getBlue()-mini_B)/(maxi_B>mini_B ? maxi_B-mini_B : 1));         		                      		              		                     
	            		            }
	            		        }
            		        }else{
            		            for(int nz=0; nz<iz; ++nz){
            		                for(int nxy=0; nxy<(ix*iy); ++nxy){
                	        		    Color jc=new Color( ((int[][]) imas[nchannel])[nz][nxy] );
                	        		    coord[ndatanew][ndata+0]=(weights[nchannel]*jc.getRed());
            		                    coord[ndatanew][ndata+1]=(weights[nchannel]*jc.getGreen());
            		                    coord[ndatanew++][ndata+2]=(weights[nchannel]*jc.getBlue());
            		            	}
            		            }
            		        }
            		    }
            			else{
            		        if(normalize){
	            		        float mini_R=Float.MAX_VALUE, mini_G=Float.MAX_VALUE, mini_B=Float.MAX_VALUE;
	            		        float maxi_R=-Float.MAX_VALUE, maxi_G=-Float.MAX_VALUE, maxi_B=-Float.MAX_VALUE;
	            		        for(int nz=0; nz<iz; nz++){
	            		            for(int nxy=0; nxy<(ix*iy); nxy++){
	            		        	    Color jc=new Color( ((int[][]) imas[nchannel])[nz][nxy] );
	            		        	    // A flat mask for slice-wise data is addressed at nxy +
	            		        	    // nz*ix*iy, the position of pixel nxy in slice nz.
	            		        	    if(masks==null || ((boolean[])masks[nchannel])[nxy+nz*ix*iy]){	            		            
		            		        	    mini_R = (jc.getRed()<mini_R)?jc.getRed():mini_R;
		            		        	    mini_G = (jc.getGreen()<mini_G)?jc.getGreen():mini_G;
		            		        	    mini_B = (jc.getBlue()<mini_B)?jc.getBlue():mini_B;	            		                     
		            		        	    maxi_R = (jc.getRed()>maxi_R)?jc.getRed():maxi_R;
		            		        	    maxi_G = (jc.getGreen()>maxi_G)?jc.getGreen():maxi_G;
		            		        	    maxi_B = (jc.getBlue()>maxi_B)?jc.getBlue():maxi_B;	
	            		        	    }
	            		            }
	            		        }
	            		        for(int nz=0; nz<iz; nz++){
	            		            for(int nxy=0; nxy<(ix*iy); nxy++){
            		        	        Color jc=new Color( ((int[][]) imas[nchannel])[nz][nxy] );	            		        	
            		        	        if(masks==null || ((boolean[])masks[nchannel])[nxy+nz*ix*iy]){
		            		        	    coord[ndatanew][ndata+0]=(weights[nchannel]*255*(jc.getRed()-mini_R)/(maxi_R>mini_R ? maxi_R-mini_R : 1));
		            		        	    coord[ndatanew][ndata+1]=(weights[nchannel]*255*(jc.getGreen()-mini_G)/(maxi_G>mini_G ? maxi_G-mini_G : 1));
		            		        	    coord[ndatanew++][ndata+2]=(weights[nchannel]*255*(jc.getBlue()-mini_B)/(maxi_B>mini_B ? maxi_B-mini_B : 1));
            		        	        }
	            		            }
	            		        }
            		        }else{
	            		        for(int nz=0; nz<iz; nz++){
	            		            for(int nxy=0; nxy<(ix*iy); nxy++){	            		        	
	            		        	    Color jc=new Color( ((int[][]) imas[nchannel])[nz][nxy] );
	            		        	    if(masks==null || ((boolean[])masks[nchannel])[nxy+nz*ix*iy]){
		            		        	    coord[ndatanew][ndata+0]=(weights[nchannel]*jc.getRed());
		            		        	    coord[ndatanew][ndata+1]=(weights[nchannel]*jc.getGreen());
		            		        	    coord[ndatanew++][ndata+2]=(weights[nchannel]*jc.getBlue());
	            		        	    }
	            		            }
	            		        }          		        	
            		        }            		                  		
            			}            		
            		}
            		else if(masks[nchannel] instanceof boolean[][]){
            		    if(normalize){
            		        float mini_R=Float.MAX_VALUE, mini_G=Float.MAX_VALUE, mini_B=Float.MAX_VALUE;
            		        float maxi_R=-Float.MAX_VALUE, maxi_G=-Float.MAX_VALUE, maxi_B=-Float.MAX_VALUE;
            		        for(int nz=0; nz<iz; nz++){
            		            for(int nxy=0; nxy<(ix*iy); nxy++){
            		                Color jc=new Color( ((int[][]) imas[nchannel])[nz][nxy] );
            		                if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy]){
            		                    mini_R = (jc.getRed()<mini_R)?jc.getRed():mini_R;
            		                    mini_G = (jc.getGreen()<mini_G)?jc.getGreen():mini_G;
            		                    mini_B = (jc.getBlue()<mini_B)?jc.getBlue():mini_B;
            		                    maxi_R = (jc.getRed()>maxi_R)?jc.getRed():maxi_R;
            		                    maxi_G = (jc.getGreen()>maxi_G)?jc.getGreen():maxi_G;
            		                    maxi_B = (jc.getBlue()>maxi_B)?jc.getBlue():maxi_B;
            		                }
            		            }
            		        }
            		        for(int nz=0; nz<iz; nz++){
            		            for(int nxy=0; nxy<(ix*iy); nxy++){
            		                Color jc=new Color( ((int[][]) imas[nchannel])[nz][nxy] );
            		                if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy]){
            		                    coord[ndatanew][ndata+0]=(weights[nchannel]*255*(jc.getRed()-mini_R)/(maxi_R>mini_R ? maxi_R-mini_R : 1));
            		                    coord[ndatanew][ndata+1]=(weights[nchannel]*255*(jc.getGreen()-mini_G)/(maxi_G>mini_G ? maxi_G-mini_G : 1));
            		                    coord[ndatanew++][ndata+2]=(weights[nchannel]*255*(jc.getBlue()-mini_B)/(maxi_B>mini_B ? maxi_B-mini_B : 1));
            		                }
            		            }
            		        }
            		    }else{
            		        for(int nz=0; nz<iz; nz++){
            		            for(int nxy=0; nxy<(ix*iy); nxy++){
            		                Color jc=new Color( ((int[][]) imas[nchannel])[nz][nxy] );
            		                if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy]){
            		                    coord[ndatanew][ndata+0]=(weights[nchannel]*jc.getRed());
            		                    coord[ndatanew][ndata+1]=(weights[nchannel]*jc.getGreen());
            		                    coord[ndatanew++][ndata+2]=(weights[nchannel]*jc.getBlue());
            		                }
            		            }
            		        }
            		    }
            		}
            	}
            	// A colour image occupies three columns.
            	ndata+=3;
            }
            else{ // grayscale image
            	// Gray images of every element type follow one pattern with one column: a first
            	// pass for the range when normalising, a second pass copying selected values. An
            	// element type not listed here copies nothing, so its column stays 0.
            	int ndatanew=0;
            	// Java bytes are signed, so a raw byte pixel enters the matrix as a value from
            	// -128 to 127 before weighting.
            	if(imas[nchannel] instanceof byte[]){
            		if(masks==null || (masks[nchannel] instanceof boolean[])){
            			if(masks==null){
            		        if(normalize){
            		        	float mini = Float.MAX_VALUE;
                                float maxi = -Float.MAX_VALUE;
                                for(int nz=0; nz<(ix*iy*iz); nz++){
                                    mini = ((byte[]) imas[nchannel])[nz]<mini ? ((byte[]) imas[nchannel])[nz] : mini;
                                    maxi = ((byte[]) imas[nchannel])[nz]>maxi ? ((byte[]) imas[nchannel])[nz] : maxi; 
                                }
                                for(int nz=0; nz<(ix*iy*iz); nz++){
                                    coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((byte[]) imas[nchannel])[nz]-mini))/(maxi>mini ? maxi-mini : 1); // normalize to 0~255
                                }
            		        }else{
            		        	for(int nz=0; nz<(ix*iy*iz); ++nz)coord[ndatanew++][ndata+0]=(weights[nchannel]*((byte[]) imas[nchannel])[nz]);
            		        }           		      
            			}
            		    else{
            		        if(normalize){
            		        	float mini = Float.MAX_VALUE;
                                float maxi = -Float.MAX_VALUE;
                                for(int nz=0; nz<(ix*iy*iz); nz++){
                                	if(masks==null || ((boolean[])masks[nchannel])[nz]){
	                                    mini = ((byte[]) imas[nchannel])[nz]<mini ? ((byte[]) imas[nchannel])[nz] : mini;
	                                    maxi = ((byte[]) imas[nchannel])[nz]>maxi ? ((byte[]) imas[nchannel])[nz] : maxi;
                                	}
                                }
                                for(int nz=0; nz<(ix*iy*iz); nz++){
                                	if(masks==null || ((boolean[])masks[nchannel])[nz])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((byte[]) imas[nchannel])[nz]-mini))/(maxi>mini ? maxi-mini : 1); // normalize to 0~255
                                }  
            		        }
            		        else{
            		        	for(int nz=0; nz<(ix*iy*iz); nz++){
                                	if(masks==null || ((boolean[])masks[nchannel])[nz])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*((byte[]) imas[nchannel])[nz]);            		        		
            		        	}
            		        }            		          		
            		    }		
            		}
            		else if(masks[nchannel] instanceof boolean[][]){
            		    if(normalize){
            		        float mini = Float.MAX_VALUE;
                            float maxi = -Float.MAX_VALUE;
                            for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy]){
                                        mini = ((byte[]) imas[nchannel])[nxy+nz*ix*iy]<mini ? ((byte[]) imas[nchannel])[nxy+nz*ix*iy] : mini;
                                        maxi = ((byte[]) imas[nchannel])[nxy+nz*ix*iy]>maxi ? ((byte[]) imas[nchannel])[nxy+nz*ix*iy] : maxi;
                                    }
                                }
                            }
                            for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((byte[]) imas[nchannel])[nxy+nz*ix*iy]-mini))/(maxi>mini ? maxi-mini : 1);
                                }
                            }
            		    }
            		    else{
            		        for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*((byte[]) imas[nchannel])[nxy+nz*ix*iy]);
                                }
            		        }
            		    }
            		}
            	}
            	else if(imas[nchannel] instanceof byte[][]){
            		// Slice-wise byte arrays are read as [slice][pixel], while a flat mask for
            		// them is addressed at nxy + ix*iy*nz.
            		if(masks==null || (masks[nchannel] instanceof boolean[])){
            			if(masks==null){
            		        if(normalize){
            		        	float mini = Float.MAX_VALUE;
                                float maxi = -Float.MAX_VALUE;
                                for(int nz=0; nz<iz; nz++){
                                    for(int nxy=0; nxy<(ix*iy); nxy++){
                                        mini = ((byte[][]) imas[nchannel])[nz][nxy]<mini ? ((byte[][]) imas[nchannel])[nz][nxy] : mini;
                                        maxi = ((byte[][]) imas[nchannel])[nz][nxy]>maxi ? ((byte[][]) imas[nchannel])[nz][nxy] : maxi; 
                                    }
                                }
                                for(int nz=0; nz<iz; nz++){
                                    for(int nxy=0; nxy<(ix*iy); nxy++)
                                    	coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((byte[][]) imas[nchannel])[nz][nxy]-mini))/(maxi>mini ? maxi-mini : 1); // normalize to 0~255
                                }
            		        }else{
            		        	for(int nz=0; nz<iz; ++nz){
            		        		for(int nxy=0; nxy<(ix*iy); ++nxy)
            		        		    coord[ndatanew++][ndata+0]=(weights[nchannel]*((byte[][]) imas[nchannel])[nz][nxy]);
            		        	}
            		        }            		      
            			}
            		    else{
            		        if(normalize){
            		        	float mini = Float.MAX_VALUE;
                                float maxi = -Float.MAX_VALUE;
                                for(int nz=0; nz<iz; nz++){
                                    for(int nxy=0; nxy<(ix*iy); nxy++){
                                    	if(masks==null || ((boolean[])masks[nchannel])[nxy+ix*iy*nz]){
	                                        mini = ((byte[][]) imas[nchannel])[nz][nxy]<mini ? ((byte[][]) imas[nchannel])[nz][nxy] : mini;
	                                        maxi = ((byte[][]) imas[nchannel])[nz][nxy]>maxi ? ((byte[][]) imas[nchannel])[nz][nxy] : maxi;
                                    	}
                                    }
                                }
                                for(int nz=0; nz<iz; nz++){
                                    for(int nxy=0; nxy<(ix*iy); nxy++){ 
                                    	if(masks==null || ((boolean[])masks[nchannel])[nxy+ix*iy*nz])
                                    	    coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((byte[][]) imas[nchannel])[nz][nxy]-mini))/(maxi>mini ? maxi-mini : 1);
                                    }
                                }
            		        }
            		        else{
            		        	for(int nz=0; nz<iz; nz++){
                                    for(int nxy=0; nxy<(ix*iy); nxy++){ 
                                    	if(masks==null || ((boolean[])masks[nchannel])[nxy+ix*iy*nz])
                                    	    coord[ndatanew++][ndata+0]=(weights[nchannel]*((byte[][]) imas[nchannel])[nz][nxy]);
            		        	    }
            		        	}
            		        }            		          		
            		    }		
            		}
            		else if(masks[nchannel] instanceof boolean[][]){
            		    if(normalize){
            		        float mini = Float.MAX_VALUE;
                            float maxi = -Float.MAX_VALUE;
                            for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy]){
                                        mini = ((byte[][]) imas[nchannel])[nz][nxy]<mini ? ((byte[][]) imas[nchannel])[nz][nxy] : mini;
                                        maxi = ((byte[][]) imas[nchannel])[nz][nxy]>maxi ? ((byte[][]) imas[nchannel])[nz][nxy] : maxi;
                                    }
                                }
                            }
                            for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((byte[][]) imas[nchannel])[nz][nxy]-mini))/(maxi>mini ? maxi-mini : 1);
                                }
                            }
            		    }
            		    else{
            		        for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*((byte[][]) imas[nchannel])[nz][nxy]);
                                }
            		        }
            		    }
            		}
            	}
            	else if(imas[nchannel] instanceof short[]){
            		// Java shorts are signed as well, so raw short values range from -32768 to
            		// 32767.
            		if(masks==null || (masks[nchannel] instanceof boolean[])){
            			if(masks==null){
            		        if(normalize){
	            		        float mini = Float.MAX_VALUE;
                                float maxi = -Float.MAX_VALUE;
                                for(int nz=0; nz<(ix*iy*iz); nz++){
	                                    mini = ((short[]) imas[nchannel])[nz]<mini ? ((short[]) imas[nchannel])[nz] : mini;
	                                    maxi = ((short[]) imas[nchannel])[nz]>maxi ? ((short[]) imas[nchannel])[nz] : maxi;                              
                                }
                                for(int nz=0; nz<(ix*iy*iz); nz++){
                                	    coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((short[]) imas[nchannel])[nz]-mini))/(maxi>mini ? maxi-mini : 1); 
                                }
            		        }
            		        else{
            		        	for(int nz=0; nz<(ix*iy*iz); nz++){
	                                coord[ndatanew++][ndata+0]=(weights[nchannel]*((short[]) imas[nchannel])[nz]); 
	            		        }
            		        }            		
            			}
               		    else{
               		        if(normalize){
	           		        	float mini = Float.MAX_VALUE;
	                            float maxi = -Float.MAX_VALUE;
	                            for(int nz=0; nz<(ix*iy*iz); nz++){
	                            	if(masks==null || ((boolean[])masks[nchannel])[nz]){
		                                mini = ((short[]) imas[nchannel])[nz]<mini ? ((short[]) imas[nchannel])[nz] : mini;
		                                maxi = ((short[]) imas[nchannel])[nz]>maxi ? ((short[]) imas[nchannel])[nz] : maxi;
	                            	}
	                            }
	                            for(int nz=0; nz<(ix*iy*iz); nz++){
	                            	if(masks==null || ((boolean[])masks[nchannel])[nz])
	                                    coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((short[]) imas[nchannel])[nz]-mini))/(maxi>mini ? maxi-mini : 1); 
	                            }  
               		        }
               		        else{
               		        	for(int nz=0; nz<(ix*iy*iz); nz++){
	                            	if(masks==null || ((boolean[])masks[nchannel])[nz])
		                            	coord[ndatanew++][ndata+0]=(weights[nchannel]*((short[]) imas[nchannel])[nz]);               		        		
               		        	}
               		        }            		          		
               		    }
            		}
            		else if(masks[nchannel] instanceof boolean[][]){
            		    if(normalize){
            		        float mini = Float.MAX_VALUE;
                            float maxi = -Float.MAX_VALUE;
                            for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy]){
                                        mini = ((short[]) imas[nchannel])[nxy+nz*ix*iy]<mini ? ((short[]) imas[nchannel])[nxy+nz*ix*iy] : mini;
                                        maxi = ((short[]) imas[nchannel])[nxy+nz*ix*iy]>maxi ? ((short[]) imas[nchannel])[nxy+nz*ix*iy] : maxi;
                                    }
                                }
                            }
                            for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((short[]) imas[nchannel])[nxy+nz*ix*iy]-mini))/(maxi>mini ? maxi-mini : 1);
                                }
                            }
            		    }
            		    else{
            		        for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*((short[]) imas[nchannel])[nxy+nz*ix*iy]);
                                }
            		        }
            		    }
            		}
            	}
            	else if(imas[nchannel] instanceof short[][]){
            		if(masks==null || (masks[nchannel] instanceof boolean[])){
            			if(masks==null){
            		        if(normalize){
            		        	float mini = Float.MAX_VALUE;
                                float maxi = -Float.MAX_VALUE;
                                for(int nz=0; nz<iz; nz++){
                                    for(int nxy=0; nxy<(ix*iy); nxy++){
                                        mini = ((short[][]) imas[nchannel])[nz][nxy]<mini ? ((short[][]) imas[nchannel])[nz][nxy] : mini;
                                        maxi = ((short[][]) imas[nchannel])[nz][nxy]>maxi ? ((short[][]) imas[nchannel])[nz][nxy] : maxi; 
                                    }
                                }
                                for(int nz=0; nz<iz; nz++){
                                    for(int nxy=0; nxy<(ix*iy); nxy++)
                                    	coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((short[][]) imas[nchannel])[nz][nxy]-mini))/(maxi>mini ? maxi-mini : 1); // normalize to 0~255
                                }
            		        }
            		        else{
            		        	for(int nz=0; nz<iz; nz++){
                                    for(int nxy=0; nxy<(ix*iy); nxy++)
                                    	coord[ndatanew++][ndata+0]=(weights[nchannel]*((short[][]) imas[nchannel])[nz][nxy]);           		        		
            		        	}
            		        }           		      
            			}
            		    else{
            		        if(normalize){
            		        	float mini = Float.MAX_VALUE;
                                float maxi = -Float.MAX_VALUE;
                                for(int nz=0; nz<iz; nz++){
                                    for(int nxy=0; nxy<(ix*iy); nxy++){
                                    	if(masks==null || ((boolean[])masks[nchannel])[nxy+ix*iy*nz]){
	                                        mini = ((short[][]) imas[nchannel])[nz][nxy]<mini ? ((short[][]) imas[nchannel])[nz][nxy] : mini;
	                                        maxi = ((short[][]) imas[nchannel])[nz][nxy]>maxi ? ((short[][]) imas[nchannel])[nz][nxy] : maxi;
                                    	}
                                    }
                                }
                                for(int nz=0; nz<iz; nz++){
                                    for(int nxy=0; nxy<(ix*iy); nxy++){ 
                                    	if(masks==null || ((boolean[])masks[nchannel])[nxy+ix*iy*nz])
                                    	    coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((short[][]) imas[nchannel])[nz][nxy]-mini))/(maxi>mini ? maxi-mini : 1);
                                    }
                                }
            		        }
            		        else{
            		        	for(int nz=0; nz<iz; nz++){
                                    for(int nxy=0; nxy<(ix*iy); nxy++){ 
                                    	if(masks==null || ((boolean[])masks[nchannel])[nxy+ix*iy*nz])
                                    		coord[ndatanew++][ndata+0]=(weights[nchannel]*((short[][]) imas[nchannel])[nz][nxy]);               		        		
            		        	    }
            		        	}
            		        }            		          		
            		    }		
            		}
            		else if(masks[nchannel] instanceof boolean[][]){
            		    if(normalize){
            		        float mini = Float.MAX_VALUE;
                            float maxi = -Float.MAX_VALUE;
                            for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy]){
                                        mini = ((short[][]) imas[nchannel])[nz][nxy]<mini ? ((short[][]) imas[nchannel])[nz][nxy] : mini;
                                        maxi = ((short[][]) imas[nchannel])[nz][nxy]>maxi ? ((short[][]) imas[nchannel])[nz][nxy] : maxi;
                                    }
                                }
                            }
                            for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((short[][]) imas[nchannel])[nz][nxy]-mini))/(maxi>mini ? maxi-mini : 1);
                                }
                            }
            		    }
            		    else{
            		        for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*((short[][]) imas[nchannel])[nz][nxy]);
                                }
            		        }
            		    }
            		}
            	}
            	else if(imas[nchannel] instanceof int[]){
            		// A gray int[] is taken as plain numbers, unlike the colour case where the
            		// same type holds packed RGB; the band count decides which reading applies.
            		if(masks==null || (masks[nchannel] instanceof boolean[])){
            			if(masks==null){
            		        if(normalize){
		        	            float mini = Float.MAX_VALUE;
		                        float maxi = -Float.MAX_VALUE;
		                        for(int nz=0; nz<(ix*iy*iz); nz++){
		                            mini = ((int[]) imas[nchannel])[nz]<mini ? ((int[]) imas[nchannel])[nz] : mini;
		                            maxi = ((int[]) imas[nchannel])[nz]>maxi ? ((int[]) imas[nchannel])[nz] : maxi;
		                        }
		                        for(int nz=0; nz<(ix*iy*iz); nz++)
		                            coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((int[]) imas[nchannel])[nz]-mini))/(maxi>mini ? maxi-mini : 1); 
            		        }
            		        else{
		        	            for(int nz=0; nz<(ix*iy*iz); nz++)
		                            coord[ndatanew++][ndata+0]=(weights[nchannel]*((int[]) imas[nchannel])[nz]);
            		        }
            		    }
		        	    else{
		        	    	if(normalize){
		        	    	    float mini = Float.MAX_VALUE;
			                    float maxi = -Float.MAX_VALUE;
			                    for(int nz=0; nz<(ix*iy*iz); nz++){
			                        if(masks==null || ((boolean[])masks[nchannel])[nz]){
		                                mini = ((int[]) imas[nchannel])[nz]<mini ? ((int[]) imas[nchannel])[nz] : mini;
		                                maxi = ((int[]) imas[nchannel])[nz]>maxi ? ((int[]) imas[nchannel])[nz] : maxi;
			                        }
			                    }
			                    for(int nz=0; nz<(ix*iy*iz); nz++){
			                    	if(masks==null || ((boolean[])masks[nchannel])[nz])
			                            coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((int[]) imas[nchannel])[nz]-mini))/(maxi>mini ? maxi-mini : 1); 
			                    }
		        	    	}
		        	    	else{
		        	    		for(int nz=0; nz<(ix*iy*iz); nz++){
			                    	if(masks==null || ((boolean[])masks[nchannel])[nz])
			                            coord[ndatanew++][ndata+0]=(weights[nchannel]*((int[]) imas[nchannel])[nz]);
			                    }
		        	    	 }
            		    }		
            		}
            		else if(masks[nchannel] instanceof boolean[][]){
            		    if(normalize){
            		        float mini = Float.MAX_VALUE;
                            float maxi = -Float.MAX_VALUE;
                            for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy]){
                                        mini = ((int[]) imas[nchannel])[nxy+nz*ix*iy]<mini ? ((int[]) imas[nchannel])[nxy+nz*ix*iy] : mini;
                                        maxi = ((int[]) imas[nchannel])[nxy+nz*ix*iy]>maxi ? ((int[]) imas[nchannel])[nxy+nz*ix*iy] : maxi;
                                    }
                                }
                            }
                            for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((int[]) imas[nchannel])[nxy+nz*ix*iy]-mini))/(maxi>mini ? maxi-mini : 1);
                                }
                            }
            		    }
            		    else{
            		        for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*((int[]) imas[nchannel])[nxy+nz*ix*iy]);
                                }
            		        }
            		    }
            		}
            	}
            	else if(imas[nchannel] instanceof int[][]){
            		if(masks==null || (masks[nchannel] instanceof boolean[])){
            			if(masks==null){
            		        if(normalize){
		                        float mini = Float.MAX_VALUE;
		                        float maxi = -Float.MAX_VALUE;
		                        for(int nz=0; nz<iz; nz++){
		                            for(int nxy=0; nxy<(ix*iy); nxy++){
		                                mini = ((int[][]) imas[nchannel])[nz][nxy]<mini ? ((int[][]) imas[nchannel])[nz][nxy] : mini;
		                                maxi = ((int[][]) imas[nchannel])[nz][nxy]>maxi ? ((int[][]) imas[nchannel])[nz][nxy] : maxi; 
		                            }
		                        }
		                        for(int nz=0; nz<iz; nz++){
		                            for(int nxy=0; nxy<(ix*iy); nxy++)
		                                coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((int[][]) imas[nchannel])[nz][nxy]-mini))/(maxi>mini ? maxi-mini : 1); // normalize to 0~255
		                        }
            		        }
            		        else{
            		        	for(int nz=0; nz<iz; nz++){
		                            for(int nxy=0; nxy<(ix*iy); nxy++)
		                                coord[ndatanew++][ndata+0]=(weights[nchannel]*((int[][]) imas[nchannel])[nz][nxy]);
		                        }
            		        }            		      
            			}
            		    else{
            		    	if(normalize){
            		    		float mini = Float.MAX_VALUE;
		                        float maxi = -Float.MAX_VALUE;
		                        for(int nz=0; nz<iz; nz++){
		                            for(int nxy=0; nxy<(ix*iy); nxy++){
		                                if(masks==null || ((boolean[])masks[nchannel])[nxy+nz*ix*iy]){
			                                mini = ((int[][]) imas[nchannel])[nz][nxy]<mini ? ((int[][]) imas[nchannel])[nz][nxy] : mini;
			                                maxi = ((int[][]) imas[nchannel])[nz][nxy]>maxi ? ((int[][]) imas[nchannel])[nz][nxy] : maxi;
		                                }
		                            }
		                        }
		                        for(int nz=0; nz<iz; nz++){
		                            for(int nxy=0; nxy<(ix*iy); nxy++){
		                                if(masks==null || ((boolean[])masks[nchannel])[nxy+nz*ix*iy])
		                                    coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((int[][]) imas[nchannel])[nz][nxy]-mini))/(maxi>mini ? maxi-mini : 1);
		                            }
		                        }
            		    	}
            		    	else{
            		    		 for(int nz=0; nz<iz; nz++){
			                        for(int nxy=0; nxy<(ix*iy); nxy++){
			                        	if(masks==null || ((boolean[])masks[nchannel])[nxy+nz*ix*iy])
			                                coord[ndatanew++][ndata+0]=(weights[nchannel]*((int[][]) imas[nchannel])[nz][nxy]);
			                        }
		                      }
            		    	}  		    	
            		    }		
            		}
            		else if(masks[nchannel] instanceof boolean[][]){
            		    if(normalize){
            		        float mini = Float.MAX_VALUE;
                            float maxi = -Float.MAX_VALUE;
                            for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy]){
                                        mini = ((int[][]) imas[nchannel])[nz][nxy]<mini ? ((int[][]) imas[nchannel])[nz][nxy] : mini;
                                        maxi = ((int[][]) imas[nchannel])[nz][nxy]>maxi ? ((int[][]) imas[nchannel])[nz][nxy] : maxi;
                                    }
                                }
                            }
                            for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((int[][]) imas[nchannel])[nz][nxy]-mini))/(maxi>mini ? maxi-mini : 1);
                                }
                            }
            		    }
            		    else{
            		        for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*((int[][]) imas[nchannel])[nz][nxy]);
                                }
            		        }
            		    }
            		}
            	}
            	else if(imas[nchannel] instanceof float[]){
            		// Float data is copied as it is apart from weighting and the optional stretch.
            		if(masks==null || (masks[nchannel] instanceof boolean[])){
            			if(masks==null){
            				if(normalize){
		        	            float mini = Float.MAX_VALUE;
		                        float maxi = -Float.MAX_VALUE;
		                        for(int nz=0; nz<(ix*iy*iz); nz++){
		                            mini = ((float[]) imas[nchannel])[nz]<mini ? ((float[]) imas[nchannel])[nz] : mini;
		                            maxi = ((float[]) imas[nchannel])[nz]>maxi ? ((float[]) imas[nchannel])[nz] : maxi;
		                        }
		                        for(int nz=0; nz<(ix*iy*iz); nz++)
		                            coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((float[]) imas[nchannel])[nz]-mini))/(maxi>mini ? maxi-mini : 1); 
            		        }
            		        else{
		        	            for(int nz=0; nz<(ix*iy*iz); nz++)
		                            coord[ndatanew++][ndata+0]=(weights[nchannel]*((float[]) imas[nchannel])[nz]);
            		        }
            		    }
		        	    else{
		        	    	if(normalize){
		        	    		float mini = Float.MAX_VALUE;
			                    float maxi = -Float.MAX_VALUE;
			                    for(int nz=0; nz<(ix*iy*iz); nz++){
			                        if(masks==null || ((boolean[])masks[nchannel])[nz]){
		                                mini = ((float[]) imas[nchannel])[nz]<mini ? ((float[]) imas[nchannel])[nz] : mini;
		                                maxi = ((float[]) imas[nchannel])[nz]>maxi ? ((float[]) imas[nchannel])[nz] : maxi;
			                        }
			                    }
			                    for(int nz=0; nz<(ix*iy*iz); nz++){
			                    	if(masks==null || ((boolean[])masks[nchannel])[nz])
			                            coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((float[]) imas[nchannel])[nz]-mini))/(maxi>mini ? maxi-mini : 1); 
			                    }
		        	    	}
		        	    	else{
		        	    		for(int nz=0; nz<(ix*iy*iz); nz++){
			                    	if(masks==null || ((boolean[])masks[nchannel])[nz])
			                            coord[ndatanew++][ndata+0]=(weights[nchannel]*((float[]) imas[nchannel])[nz]);
			                    }
		        	    	 }
            		    }		
            		}
            		else if(masks[nchannel] instanceof boolean[][]){
            		    if(normalize){
            		        float mini = Float.MAX_VALUE;
                            float maxi = -Float.MAX_VALUE;
                            for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy]){
                                        mini = ((float[]) imas[nchannel])[nxy+nz*ix*iy]<mini ? ((float[]) imas[nchannel])[nxy+nz*ix*iy] : mini;
                                        maxi = ((float[]) imas[nchannel])[nxy+nz*ix*iy]>maxi ? ((float[]) imas[nchannel])[nxy+nz*ix*iy] : maxi;
                                    }
                                }
                            }
                            for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((float[]) imas[nchannel])[nxy+nz*ix*iy]-mini))/(maxi>mini ? maxi-mini : 1);
                                }
                            }
            		    }
            		    else{
            		        for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*((float[]) imas[nchannel])[nxy+nz*ix*iy]);
                                }
            		        }
            		    }
            		}
            	}
            	else if(imas[nchannel] instanceof float[][]){
            		if(masks==null || (masks[nchannel] instanceof boolean[])){
            			if(masks==null){
            		        if(normalize){
		                        float mini = Float.MAX_VALUE;
		                        float maxi = -Float.MAX_VALUE;
		                        for(int nz=0; nz<iz; nz++){
		                            for(int nxy=0; nxy<(ix*iy); nxy++){
		                                mini = ((float[][]) imas[nchannel])[nz][nxy]<mini ? ((float[][]) imas[nchannel])[nz][nxy] : mini;
		                                maxi = ((float[][]) imas[nchannel])[nz][nxy]>maxi ? ((float[][]) imas[nchannel])[nz][nxy] : maxi; 
		                            }
		                        }
		                        for(int nz=0; nz<iz; nz++){
		                            for(int nxy=0; nxy<(ix*iy); nxy++)
		                                coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((float[][]) imas[nchannel])[nz][nxy]-mini))/(maxi>mini ? maxi-mini : 1); // normalize to 0~255
		                        }
            		        }
            		        else{
            		        	for(int nz=0; nz<iz; nz++){
		                            for(int nxy=0; nxy<(ix*iy); nxy++)
		                                coord[ndatanew++][ndata+0]=(weights[nchannel]*((float[][]) imas[nchannel])[nz][nxy]);
		                        }
            		        }            		      
            			}
            		    else{
            		    	if(normalize){
            		    		float mini = Float.MAX_VALUE;
		                        float maxi = -Float.MAX_VALUE;
		                        for(int nz=0; nz<iz; nz++){
		                            for(int nxy=0; nxy<(ix*iy); nxy++){
		                                if(masks==null || ((boolean[])masks[nchannel])[nxy+nz*ix*iy]){
			                                mini = ((float[][]) imas[nchannel])[nz][nxy]<mini ? ((float[][]) imas[nchannel])[nz][nxy] : mini;
			                                maxi = ((float[][]) imas[nchannel])[nz][nxy]>maxi ? ((float[][]) imas[nchannel])[nz][nxy] : maxi;
		                                }
		                            }
		                        }
		                        for(int nz=0; nz<iz; nz++){
		                            for(int nxy=0; nxy<(ix*iy); nxy++){
		                                if(masks==null || ((boolean[])masks[nchannel])[nxy+nz*ix*iy])
		                                    coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((float[][]) imas[nchannel])[nz][nxy]-mini))/(maxi>mini ? maxi-mini : 1);
		                            }
		                        }
            		    	}
            		    	else{
            		    		 for(int nz=0; nz<iz; nz++){
			                        for(int nxy=0; nxy<(ix*iy); nxy++){
			                        	if(masks==null || ((boolean[])masks[nchannel])[nxy+nz*ix*iy])
			                                coord[ndatanew++][ndata+0]=(weights[nchannel]*((float[][]) imas[nchannel])[nz][nxy]);
			                        }
		                      }
            		    	}  		    	
            		    }		
            		}
            		else if(masks[nchannel] instanceof boolean[][]){
            		    if(normalize){
            		        float mini = Float.MAX_VALUE;
                            float maxi = -Float.MAX_VALUE;
                            for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy]){
                                        mini = ((float[][]) imas[nchannel])[nz][nxy]<mini ? ((float[][]) imas[nchannel])[nz][nxy] : mini;
                                        maxi = ((float[][]) imas[nchannel])[nz][nxy]>maxi ? ((float[][]) imas[nchannel])[nz][nxy] : maxi;
                                    }
                                }
                            }
                            for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((float[][]) imas[nchannel])[nz][nxy]-mini))/(maxi>mini ? maxi-mini : 1);
                                }
                            }
            		    }
            		    else{
            		        for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*((float[][]) imas[nchannel])[nz][nxy]);
                                }
            		        }
            		    }
            		}
            	}
            	else if(imas[nchannel] instanceof double[]){
            		// Double data is stretched in double precision, and only the final value is
            		// narrowed to float.
            		if(masks==null || (masks[nchannel] instanceof boolean[])){
            			if(masks==null){
            		        if(normalize){
            		        	double mini = Double.MAX_VALUE;
                                double maxi = -Double.MAX_VALUE;
                                for(int nz=0; nz<(ix*iy*iz); nz++){
                                    mini = ((double[]) imas[nchannel])[nz]<mini ? ((double[]) imas[nchannel])[nz] : mini;
                                    maxi = ((double[]) imas[nchannel])[nz]>maxi ? ((double[]) imas[nchannel])[nz] : maxi; 
                                }
                                for(int nz=0; nz<(ix*iy*iz); nz++){
                                    coord[ndatanew++][ndata+0]=(weights[nchannel]*(float)(255*(((double[]) imas[nchannel])[nz]-mini)/(maxi>mini ? maxi-mini : 1))); // normalize to 0~255
                                }
            		        }else{
            		        	for(int nz=0; nz<(ix*iy*iz); ++nz)coord[ndatanew++][ndata+0]=(weights[nchannel]*(float)((double[]) imas[nchannel])[nz]);
            		        }            		      
            			}
            		    else{
            		        if(normalize){
            		        	double mini = Double.MAX_VALUE;
                                double maxi = -Double.MAX_VALUE;
                                for(int nz=0; nz<(ix*iy*iz); nz++){
                                	if(masks==null || ((boolean[])masks[nchannel])[nz]){
	                                    mini = ((double[]) imas[nchannel])[nz]<mini ? ((double[]) imas[nchannel])[nz] : mini;
	                                    maxi = ((double[]) imas[nchannel])[nz]>maxi ? ((double[]) imas[nchannel])[nz] : maxi;
                                	}
                                }
                                for(int nz=0; nz<(ix*iy*iz); nz++){
                                	if(masks==null || ((boolean[])masks[nchannel])[nz])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*(float)(255*(((double[]) imas[nchannel])[nz]-mini)/(maxi>mini ? maxi-mini : 1))); // normalize to 0~255
                                }  
            		        }
            		        else{
            		        	for(int nz=0; nz<(ix*iy*iz); nz++){
                                	if(masks==null || ((boolean[])masks[nchannel])[nz])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*(float)((double[]) imas[nchannel])[nz]);            		        		
            		        	}
            		        }            		          		
            		    }
            		}
            		else if(masks[nchannel] instanceof boolean[][]){
            		    if(normalize){
            		        double mini = Double.MAX_VALUE;
                            double maxi = -Double.MAX_VALUE;
                            for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy]){
                                        mini = ((double[]) imas[nchannel])[nxy+nz*ix*iy]<mini ? ((double[]) imas[nchannel])[nxy+nz*ix*iy] : mini;
                                        maxi = ((double[]) imas[nchannel])[nxy+nz*ix*iy]>maxi ? ((double[]) imas[nchannel])[nxy+nz*ix*iy] : maxi;
                                    }
                                }
                            }
                            for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*(float)(255*(((double[]) imas[nchannel])[nxy+nz*ix*iy]-mini)/(maxi>mini ? maxi-mini : 1)));
                                }
                            }
            		    }
            		    else{
            		        for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*(float)((double[]) imas[nchannel])[nxy+nz*ix*iy]);
                                }
            		        }
            		    }
            		}
            	}
            	else if(imas[nchannel] instanceof double[][]){
            		if(masks==null || (masks[nchannel] instanceof boolean[])){
            			if(masks==null){
            		        if(normalize){
            		        	double mini = Double.MAX_VALUE;
                                double maxi = -Double.MAX_VALUE;
                                for(int nz=0; nz<iz; nz++){
                                    for(int nxy=0; nxy<(ix*iy); nxy++){
                                        mini = ((double[][]) imas[nchannel])[nz][nxy]<mini ? ((double[][]) imas[nchannel])[nz][nxy] : mini;
                                        maxi = ((double[][]) imas[nchannel])[nz][nxy]>maxi ? ((double[][]) imas[nchannel])[nz][nxy] : maxi; 
                                    }
                                }
                                for(int nz=0; nz<iz; nz++){
                                    for(int nxy=0; nxy<(ix*iy); nxy++)
                                    	coord[ndatanew++][ndata+0]=(weights[nchannel]*(float)(255*(((double[][]) imas[nchannel])[nz][nxy]-mini)/(maxi>mini ? maxi-mini : 1))); // normalize to 0~255
                                }
            		        }else{
            		        	for(int nz=0; nz<iz; ++nz){
            		        		for(int nxy=0; nxy<(ix*iy); ++nxy) coord[ndatanew++][ndata+0]=(weights[nchannel]*(float)((double[][]) imas[nchannel])[nz][nxy]);
            		        	}
            		        }            		      
            			}
            		    else{
            		    	if(normalize){
            		    		double mini = Double.MAX_VALUE;
                                double maxi = -Double.MAX_VALUE;
                                for(int nz=0; nz<iz; nz++){
                                    for(int nxy=0; nxy<(ix*iy); nxy++){
                                    	if(masks==null || ((boolean[])masks[nchannel])[nxy+ix*iy*nz]){
	                                        mini = ((double[][]) imas[nchannel])[nz][nxy]<mini ? ((double[][]) imas[nchannel])[nz][nxy] : mini;
	                                        maxi = ((double[][]) imas[nchannel])[nz][nxy]>maxi ? ((double[][]) imas[nchannel])[nz][nxy] : maxi;
                                    	}
                                    }
                                }
                                for(int nz=0; nz<iz; nz++){
                                    for(int nxy=0; nxy<(ix*iy); nxy++){ 
                                    	if(masks==null || ((boolean[])masks[nchannel])[nxy+ix*iy*nz])
                                    	    coord[ndatanew++][ndata+0]=(weights[nchannel]*(float)(255*(((double[][]) imas[nchannel])[nz][nxy]-mini)/(maxi>mini ? maxi-mini : 1)));
                                    }
                                }
            		    	}
            		    	else{
            		    		for(int nz=0; nz<iz; nz++){
                                    for(int nxy=0; nxy<(ix*iy); nxy++){ 
                                    	if(masks==null || ((boolean[])masks[nchannel])[nxy+ix*iy*nz])
                                    		coord[ndatanew++][ndata+0]=(weights[nchannel]*(float)((double[][]) imas[nchannel])[nz][nxy]);               		        		
            		        	    }
            		    	    }
            		    	}
            		    }		
            		}
            		else if(masks[nchannel] instanceof boolean[][]){
            		    if(normalize){
            		        double mini = Double.MAX_VALUE;
                            double maxi = -Double.MAX_VALUE;
                            for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy]){
                                        mini = ((double[][]) imas[nchannel])[nz][nxy]<mini ? ((double[][]) imas[nchannel])[nz][nxy] : mini;
                                        maxi = ((double[][]) imas[nchannel])[nz][nxy]>maxi ? ((double[][]) imas[nchannel])[nz][nxy] : maxi;
                                    }
                                }
                            }
                            for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*(float)(255*(((double[][]) imas[nchannel])[nz][nxy]-mini)/(maxi>mini ? maxi-mini : 1)));
                                }
                            }
            		    }
            		    else{
            		        for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*(float)((double[][]) imas[nchannel])[nz][nxy]);
                                }
            		        }
            		    }
            		}
            	}
            	// A gray image occupies one column.
            	++ndata;
            }	     
        }
       
        // make sure there are coordinates to cluster
        if(coord[0].length==0)
        	throw new IllegalArgumentException("******** Error imageVals2Coords: no image points for clustering ********");      

        // apply lower and upper boundary for clustering
        if(! (new Double(limits[0]).isNaN()) ){
        	// Clipping works on the finished coordinates, after weighting and stretching, so the
        	// limits are in coordinate units rather than raw image values; with limits {10, NaN} a
        	// coordinate of 4 becomes 10 and larger values stay.
        	float lowerlimit=(float)limits[0];
            for(int ncoord=0; ncoord<coord[0].length; ncoord++)
            	for(int ndata=0; ndata<coord.length; ndata++)
            		coord[ndata][ncoord]=(coord[ndata][ncoord]>=lowerlimit) ? coord[ndata][ncoord] : lowerlimit; 
        }
        // The upper limit works the same way from above, e.g. with limits {NaN, 200} a coordinate
        // of 255 becomes 200.
        if( !(new Double(limits[1]).isNaN()) ){
        	float upperlimit=(float)limits[1];
            for(int ncoord=0; ncoord<coord[0].length; ncoord++)
            	for(int ndata=0; ndata<coord.length; ndata++)
            		coord[ndata][ncoord]=(coord[ndata][ncoord]<=upperlimit) ? coord[ndata][ncoord] : upperlimit;           
        } 
        
        // binning
        if(verbose && (bins>0) ) ps.println("bin data...");
        // Each column is binned on its own range: with values 0 to 100 and 4 bins the width is 25,
        // so 37 becomes round(1.48)*25 + 0 = 25 and 90 becomes 100. Without bins the range is only
        // printed.
        for(int ncoord=0; ncoord<coord[0].length; ncoord++){
            float mini=Float.MAX_VALUE, maxi=-Float.MAX_VALUE;
            for(int ndata=0; ndata<coord.length; ndata++){
                mini = coord[ndata][ncoord]<mini ? coord[ndata][ncoord] : mini;
                maxi = coord[ndata][ncoord]>maxi ? coord[ndata][ncoord] : maxi;               
            }
            // With 0 bins this width is not finite, but it is then only printed and never applied.
            float binwidthT=(maxi-mini)/(float)bins; // calculate binwidth
            if(verbose){
            	if(bins>0) ps.println("image group No."+ncoord+": mini="+mini+", maxi="+maxi+", binrange="+binwidthT);
            	else ps.println("image group No."+ncoord+": mini="+mini+", maxi="+maxi);
            }
            if(bins>0){ // do binning
                for(int ndata=0; ndata<coord.length; ndata++){
                	// A flat column with bins gives 0/0; Math.round turns that NaN into 0, so
                	// every value stays at the minimum.
                	coord[ndata][ncoord] = java.lang.Math.round((coord[ndata][ncoord]-mini)/binwidthT)*binwidthT + mini;               
                }              
            }
        }
       
        // Only the matrix and the colour flag are returned, unlike the file-based overload, which
        // also returns sizes, mask, names and RGB flags.
        return new Object[] {coord, dimension }; // return coordinates and dimension flag
    }
    

  /**
   * <code>public static Object[] imageVals2Coords(String[] images, String mask, float[]
   * imageWeights, int binNum, double[] clipRange, boolean normalize, int display, 
   * boolean print)</code> puts the values of a set
   * of images (one pixel per row) 
   *
   * @param mask a <code>String</code> value
   * @param images a <code>String[]</code> value
   * @param display an <code>int</code> value
   * @param binNum an <code>int</code> value (number of bins to quantize each image)
   * @param normalize a <code>boolean</code> value (normalize images) 
   * @param clipRange a <code>double[]</code> value
   * @param imageWeights a <code>float[]</code> value
   * @param print a <code>boolean</code> value
   * @return an <code>Object[]</code> value 
   */
  public static Object[] imageVals2Coords(String[] images, String mask, float[] imageWeights,
                                          int binNum, double[] clipRange, boolean normalize,
                                          int display, boolean print) {
    
    // colorMode becomes 4 when the first image has three bands and stays 2 otherwise.
    Integer colorMode=new Integer(2); 
    String[] names = new String[images.length];
    // Sizes start at -1 and are fixed by the first image; every later image must match them or an
    // IllegalArgumentException is thrown.
    int mx=-1;
    int my=-1;
    int mz=-1;
    int numBits=-1;
    int numBands=-1; 
    // voxSize stays {1, 1, 1} for single images and is taken from each directory read, so the last
    // volume decides it.
    double[] voxSize = {1, 1, 1};
    
    /*
     check the dimension of input images.
    */    
    int totalRed = 0;
    boolean[] isRGB = new boolean[images.length];//for reserve each images color information
    boolean[] isDirectory = new boolean[images.length];
    if(print) ps.println("check input images");
    for(int k = 0; k < images.length; k++) {
      // A trailing slash is removed so the directory test and the name extraction see the last
      // real path segment.
      if(images[k].replace('\\', '/').endsWith("/")) 
        images[k]=images[k].substring(0, images[k].length()-1);
      isDirectory[k] = new File(images[k]).isDirectory();
      
      // A directory is one volume: its image files are its slices, their count is the depth, and
      // the first slice gives width, height, bit depth and band count.
      if(isDirectory[k]) {
        voxSize = xImageVolIO.readVoxSiz(images[k]);
        String[] names1 = xList.listFiles(images[k], new xListImageFilter(), false);    
        if(mz < 0) mz = names1.length;   else if(mz != names1.length)   throw new IllegalArgumentException("******** Error # slices must agree in all volumes!");   
        
        int[][] IMA  = xImageVolIO.readIma(names1[0]);
        if(mx  < 0) mx = IMA[1][0];  else if(mx != IMA[1][0])  throw new IllegalArgumentException("******** Error mx must agree in all volumes!"); 
        if(my  < 0) my = IMA[1][1];  else if(my != IMA[1][1])  throw new IllegalArgumentException("******** Error my must agree in all volumes!");   
        // numBits and numBands are overwritten for every image, so the returned bit depth is that
        // of the last image.
        numBits=IMA[2][0]; numBands=IMA[2][1];
        if(print) ps.println("mx, my, mz: ("+ mx  + ", " + my  + ", " + mz + ")");
        if(print) ps.println("numBits, numBands: ("+ numBits  + ", " + numBands  + ")");
        
        // totalRed counts coordinate columns: three for a three-band image, one otherwise.
        if(numBands==3) { isRGB[k]=true; totalRed+=3; }
        else { isRGB[k]=false; totalRed+=1; }
        
        if((k==0)&&(numBands==3)) {
          colorMode=new Integer(4);
        }
      } else {
        int[][] IMA  = xImageVolIO.readIma(images[k]);
        if(mx  < 0) mx = IMA[1][0];  else if(mx != IMA[1][0])  throw new IllegalArgumentException("******** Error mx must agree in all volumes!"); 
        if(my  < 0) my = IMA[1][1];  else if(my != IMA[1][1])  throw new IllegalArgumentException("******** Error my must agree in all volumes!");   
        // A single image counts as depth 1, so mixing it with a multi-slice volume fails this
        // check.
        if(mz < 0) mz = 1;   else if(mz != 1)   throw new IllegalArgumentException("******** Error # slices must agree in all volumes!");
        numBits=IMA[2][0]; numBands=IMA[2][1];
        if(print) ps.println("mx, my, mz: ("+ mx  + ", " + my  + ")");
        if(print) ps.println("numBits, numBands: ("+ numBits  + ", " + numBands  + ")");
        
        if(numBands==3) { isRGB[k]=true; totalRed+=3; }
        else { isRGB[k]=false; totalRed+=1; }

        if((k==0)&&(numBands==3)) {
          colorMode=new Integer(4);
        }
      }
      
      // names keep the file extension, e.g. 'dir/a.tif' gives 'a.tif'; cluster uses the first one
      // to name its output file.
      names[k] = images[k].replace('\\', '/');
      
      if(names[k].indexOf('/')>=0) names[k] = names[k].substring(names[k].lastIndexOf('/')+1);
    }
    
    /*
     load and check mask
     */

    int masksize=0;
    boolean[] mask1D = null;
    if(mask != null) {
      if(print) ps.println("read image mask");
      int[] values = null; 
      // 3D mask
      int maskBits=-1; 
      // A directory mask is read as a volume of int values and must match all three sizes; a file
      // mask must match width and height only.
      if(new File(mask).isDirectory()) {
        Object[] TRIPLET = xImageVolIO.readVol(mask, 'i', false);         
        
        int tmx1 = ((Integer)TRIPLET[0]).intValue();
        int tmy1 = ((Integer)TRIPLET[1]).intValue();
        int tmz1 = ((Integer)TRIPLET[2]).intValue();
        values = (int[])TRIPLET[3];
        // The bit depth of a volume mask is taken from one of two positions of readVol's result,
        // chosen by the result's length.
        if(TRIPLET.length>9) maskBits = ((Integer)TRIPLET[11]).intValue(); 
        else  maskBits = ((Integer)TRIPLET[8]).intValue();
        
        if(mx  != tmx1)  throw new IllegalArgumentException("******** Error mx of mask must agree with mx of volume!"); 
        if(my  != tmy1)  throw new IllegalArgumentException("******** Error my of mask must agree with my of volume!"); 
        if(mz  != tmz1)  throw new IllegalArgumentException("******** Error mz of mask must agree with mz of volume!"); 
        
        
      } else {
        // 2D mask
        int tmx1 = -1;
        int tmy1 = -1;
        int[][] IMA = xImageVolIO.readIma(mask); 
        values = (int[])IMA[0];
        tmx1 = IMA[1][0];
        tmy1 = IMA[1][1];      
        maskBits = IMA[2][1]; 
        
        
        if(mx  != tmx1)  throw new IllegalArgumentException("******** Error mx of mask must agree with mx of volume!"); 
        if(my  != tmy1)  throw new IllegalArgumentException("******** Error my of mask must agree with my of volume!"); 
      
      
      }
      if(print) ps.println("fill mask");
      // A pixel is selected when its value is nonzero for a 1-bit mask, or differs from 0xFF000000
      // for any other depth; masksize counts the selected pixels and becomes the row count.
      mask1D = new boolean[values.length];
      if(maskBits == 1) {
        for(int k=0; k<values.length; k++)  if(values[k]!=0)  { masksize++; mask1D[k]=true; }
      } else {
        for(int k=0; k<values.length; k++)  if(values[k]!=0xFF000000)  { masksize++; mask1D[k]=true; }
      }
      
      // From display level 2 the mask is shown as an image or a volume.
      if(display > 1) {
        if(mz==1) {
          xDisplay.DispIma(mx, my, mask1D, "mask image", false);
        } else {
          xDisplay.DispVol(mx,my,mz,1024,1024, 2, mask1D, "mask volume", false);
        }
      }
    } else {
      // Without a mask every voxel becomes a row.
      masksize=mx*my*mz;  
    }
    // An empty mask or no readable band cannot give a matrix, so both are refused with an
    // IllegalArgumentException.
    if(masksize <= 0) throw new IllegalArgumentException("******** Error imageVals2Coords: empty clustering mask "+masksize+"********");      
    if(totalRed <= 0) throw new IllegalArgumentException("******** Error imageVals2Coords: empty clustering dimension "+totalRed+"********");      
    
    /*
      read images
    */
    if(print) ps.println("fill in coordinates for clustering");
    // coords has one row per selected voxel and one column per gray image or three per RGB image.
    float[][] coords = new float[masksize][totalRed];
    //reset the image weights array
    if(imageWeights == null) {
      // Without weights every image weighs 1, and a short weights array is padded with 1 up to the
      // image count.
      imageWeights = new float[images.length];
      Arrays.fill(imageWeights, 1.0F);
	//fill in value 1.0 as weights
    } else if (imageWeights.length < images.length) {  //missing weights default to 1.0
      float[] tmp=new float[images.length];
      Arrays.fill(tmp, 1.0F);
      System.arraycopy(imageWeights, 0, tmp, 0, imageWeights.length); 
      imageWeights=tmp;
    } 
    //put image file values in coords
    int thisdim = 0;
    // Each file is read again in full: RGB as packed ints, gray as floats, either from one image
    // or from a slice directory; thisdim is the first column of the current image.
    for(int f = 0; f < images.length; f++) {
      float[] image_float = null;
      int[]   image_int   = null;
      // Single files and slice directories need different readers; the RGB flag from the checking
      // pass picks the packed or the float form.
      if(!isDirectory[f]) {
        if(isRGB[f]) {
          image_int = (int[])xImageVolIO.readIma(images[f])[0];
          if(display > 1) xDisplay.DispRgbIma(mx, my, image_int, "original image " + f, false);
        } else {
          image_float = (float[])xImageVolIO.readImaF(images[f])[0];
          if(display > 1) xDisplay.DispIma(mx, my, image_float, "original image " + f, false, 2);
        }
      } else {
        if(isRGB[f]) {
          image_int = (int[])xImageVolIO.readVol(images[f], 'i', false)[3];
          if(display > 1) xDisplay.DispRgbVol(mx,my,mz,1024,1024, 2, image_int, "original volume " + f, false);
        } else {
          image_float = (float[])xImageVolIO.readVol(images[f], 'f', false)[3];
          if(display > 1) xDisplay.DispVol(mx,my,mz,1024,1024, 2, image_float, "original volume " + f, false, 2);
        }
      }

//normalize every gray level color image and gray value image.
      if(isRGB[f]) {
        // pos restarts at 0 for every image and advances only on selected voxels, so row k holds
        // the k-th selected voxel for every image, the order masktab in clustering relies on.
        int pos = 0;
		  // Normalising stretches each colour channel of the selected voxels to 0..255 times the
		  // weight; a flat channel divides by 1, so its values become 0.
		  if(normalize){ //look for min max do normalization in RGB
			  float RmiN = Float.MAX_VALUE;
			  float GmiN = Float.MAX_VALUE;
			  float BmiN = Float.MAX_VALUE;	      
			  float RmaX = -Float.MAX_VALUE;
			  float GmaX = -Float.MAX_VALUE;
			  float BmaX = -Float.MAX_VALUE;
			  
        for(int i = 0; i < mx*my*mz; i++) {
          Color color = new Color(image_int[i]);
          if(mask1D == null || mask1D[i]) {
            RmiN = (color.getRed()   < RmiN ? color.getRed()   : RmiN);
            GmiN = (color.getGreen() < GmiN ? color.getGreen() : GmiN);
				BmiN = (color.getBlue()  < BmiN ? color.getBlue()  : BmiN);
				RmaX = (color.getRed()   > RmaX ? color.getRed()   : RmaX);
				GmaX = (color.getGreen() > GmaX ? color.getGreen() : GmaX);
				BmaX = (color.getBlue()  > BmaX ? color.getBlue()  : BmaX);
			 }
		  }

        // The second pass writes only selected voxels, in scan order, three columns per voxel.
        for(int i = 0; i < mx*my*mz; i++) {
          Color color = new Color(image_int[i]);
          if(mask1D == null || mask1D[i]) {
            coords[pos][thisdim+0] = imageWeights[f]*255*(color.getRed()   - RmiN)/(RmaX>RmiN ? RmaX-RmiN : 1);
            coords[pos][thisdim+1] = imageWeights[f]*255*(color.getGreen() - GmiN)/(GmaX>GmiN ? GmaX-GmiN : 1);
            coords[pos++][thisdim+2] = imageWeights[f]*255*(color.getBlue()  - BmiN)/(BmaX>BmiN ? BmaX-BmiN : 1);			          
          }
        }
		  } else {
		  for(int i = 0; i < mx*my*mz; i++) {
          Color color = new Color(image_int[i]);
          if(mask1D == null || mask1D[i]) {
            coords[pos][thisdim+0] = imageWeights[f]*color.getRed();
            coords[pos][thisdim+1] = imageWeights[f]*color.getGreen();
            coords[pos++][thisdim+2] = imageWeights[f]*color.getBlue();			      
          }
        }		  
		  }
        thisdim += 3;

      } else {
        // Gray images take one column; with normalize the selected values are stretched to 0..255
        // times the weight, e.g. values from 100 to 300 put 200 at 127.5.
        int pos = 0;
        if(normalize){//do normalization in gray value image 		
			float Mini = Float.MAX_VALUE;	      
			float Maxi = -Float.MAX_VALUE;
			
        for(int i = 0; i < mx*my*mz; i++) {		  
          if(mask1D == null || mask1D[i]) {
            Mini = (image_float[i]   < Mini ? image_float[i]   : Mini);             
				Maxi = (image_float[i]   > Maxi ? image_float[i]   : Maxi);            
			 }
		  }

        for(int i = 0; i < mx*my*mz; i++) {		  
          if(mask1D == null || mask1D[i]) {
            coords[pos++][thisdim+0] = imageWeights[f]*255*(image_float[i] - Mini)/(Maxi>Mini ? Maxi-Mini : 1);		
          }
        }

		  } else {//if not normalization 
		  // Without normalize the gray value is only multiplied by the weight.
		  for(int i = 0; i < mx*my*mz; i++) {
          if(mask1D == null || mask1D[i]) {
            coords[pos++][thisdim+0] = imageWeights[f]*image_float[i]; 	            			
          }
        }		  
		  }
        thisdim += 1;    
      }
    }

	 // A matrix without columns cannot be clustered.
	 if(coords[0].length == 0) throw new IllegalArgumentException("******** Error imageVals2Coords: no image points for clustering ********");      

    //Cliping
    if(!new Double(clipRange[0]).isNaN()) {
      // Clipping acts on the weighted, possibly stretched coordinates of every column.
      float mini = (float)clipRange[0];
      for(int i = 0; i < coords[0].length; i++) {
        for(int j = 0; j < coords.length; j++) coords[j][i] = coords[j][i] >= mini ? coords[j][i] : mini;
      }
    }
    if(!new Double(clipRange[1]).isNaN()) {
      float maxi = (float)clipRange[1];
      for(int i = 0; i < coords[0].length; i++) {
        for(int j = 0; j < coords.length; j++) coords[j][i] =  coords[j][i] <= maxi ? coords[j][i] : maxi;
      }
    }
    //Binning
    if(print && binNum > 0) ps.println("bin data...");
    // Binning is per column: with values 0 to 100 and 4 bins the width is 25, and 62 becomes
    // round(2.48)*25 = 50. A flat column gives NaN, which Math.round turns into 0, so its values
    // stay at the minimum.
    for(int i = 0; i < coords[0].length; i++) {
      float mini = Float.MAX_VALUE;
      float maxi = -Float.MAX_VALUE;
      for(int j = 0; j < coords.length; j++) {
        mini = (coords[j][i] < mini ? coords[j][i] : mini);
        maxi = (coords[j][i] > maxi ? coords[j][i] : maxi);
      }
      float binrange = (maxi-mini)/binNum;

      if(print) {
        if(binNum > 0) {
          ps.println("image group No."+i+": mini="+mini+", maxi="+maxi+", binrange="+binrange);
        } else {
          ps.println("image group No."+i+": mini="+mini+", maxi="+maxi);
        }
      }

      if(binNum > 0) {
        for(int j = 0; j < coords.length; j++) coords[j][i] = (float)Math.round((coords[j][i]-mini)/binrange)*binrange+mini;   
      }
    }

    // The result layout is what cluster unpacks: coordinates, mask or null, {width, height, depth,
    // bits}, voxel size, colour mode, names and RGB flags.
    return  new Object[] {coords, mask1D, new int[] {mx, my, mz, numBits}, voxSize, colorMode, names, isRGB};
  }

  /**
   * Convenience method for clustering that passes default values for the
   * remaining parameters of the full clustering method.
   */
  public static Object[] clustering(float[][] coords, boolean[] mask, int type, int components,
                                    int channel, int numClusters, int maxIter, double fuzziness, double epsilon,
                                    boolean calcMembership, double bandWidth, long seed, String elkiParams, boolean grayLevel,
                                    boolean verbose, int numThreads, String clustImaPath) {
    // Fills the remaining options of the full clustering call with fixed defaults and reuses
    // maxIter for the iterations of the k-means start.
    return clustering(	coords, mask, type, components, channel, numClusters, maxIter,
				fuzziness, epsilon, calcMembership, bandWidth, seed, elkiParams, 	1.0F, 1e-9f,  maxIter, true, false, null, null, null,
				(double[][]) null, grayLevel, null, null, verbose, numThreads, 0., 0., 0, Double.POSITIVE_INFINITY, 
				null, clustImaPath); 
  }


    /*---------------------------------------------------
     * Clustering given a number of data representations
     *---------------------------------------------------*/

    /**
     * @param clMeth 0: K-means,  1: Fuzzy c-Means,  2: Mean-Shift,
     * 3: Expectation-Maximization of mixture of Gaussians,
     * 4: minimum distance to the cluster centers clusterCenters, 
     * 5: clusters are given already (by images if clusterImagesFilenameTemplate is set),
     * 6: K-means 2, 7: ELKI (clusterParameter needed)  
     * @param clRescod kind of result, for sorted clusters 4 gives integer cluster values
     * @param clReschannel component of the sorted result
     * @param nclus number of clusters for K-means, expectation-maximization, 
     * and fuzzy C-means, ignored for mean-shift and clMeth 4
     * @param nclusIterations  where to stop clustering after the number of iterations
     * @param fuzzyfier fuzzification exponent for fuzzy C-means
     * @param fuzzyEta clustering convergence criterion for fuzzy C-means
     * @param useRankedMF whether to save ranked membership function for fuzzy C-means 
     * clustering
     * @param meanShiftKernelRadius neighborhood radius for mean shift clustering
     * @param randomSeed seed for clustering
     * @param clusterParameter parameters for ELKI clustering
     * @param normFactor normalization factor of the data (clMeth == 3)
     * @param maxError error limit where expectation-maximization stops (clMeth == 3)
     * @param kmeansInitIter iterations of the k-means start (clMeth == 3)
     * @param normalizevec whether to scale the cluster centers to the coordinates (clMeth == 4)
     * @param centeredvec whether to remove the average difference to the cluster centers (clMeth == 4)
     * @param centersFile name of the cluster centers used in the description
     * @param clusterCenters array of cluster centers, i.e., cluster components
     * each center contains one value for each image
     * @param isSortClusters whether to sort the clusters to give a ranked result 
     * based on some deviation criterion 
     * @param clusterColors colours of the first clusters of the unsorted result
     * @param doLog plot log information
     * @param numThreads number of threads for expectation-maximization and K-means 2 clustering
     * @param limitMinDiffTot for fine clustering, when to join clusters based on 
     * smallest total minimum difference
     * @param limitMinDiffMax for fine clustering, when to join clusters based on 
     * smallest maximum minimum difference
     * @param limitClustPix for fine clustering, when to join clusters based on smallest 
     * number of pixels
     * @param limitRatSurf for fine clustering, when to join clusters based on biggest 
     * minimum ratio to surrounding
     * @return result for every coordinate (colorized cluster labels if unsorted, 
     * otherwise values of the sorted clusters), ranked membership probabilities 
     * 255*fuzzy C-means memberships, the sorted cluster data, the description,
     * the colour table (unsorted only) and the number of clusters before joining
     */

    public static Object[] clustering(
            float[][] clusterArr,
            boolean[] maskArr,
            int clMeth,
            int clRescod,
            int clReschannel,
            int nclus,
            int nclusIterations,
            double fuzzyfier, 
            double fuzzyEta,
            boolean useRankedMF,
            double meanShiftKernelRadius,
            long randomSeed,
            String clusterParameter,
            float normFactor,
            float maxError,
            int kmeansInitIter,
            boolean normalizevec,
            boolean centeredvec,
            String centersFile,
            String[] centersName,
            String[] sourceName,
            double[][] clusterCenters,
            boolean isSortClusters,
            int[] clusterColors,
            String sortTableName,
            boolean doLog,
            int numThreads,
            double limitMinDiffTot,
            double limitMinDiffMax,
            int limitClustPix,
            double limitRatSurf,
            int[] imsize,
            String clusterImagesFilenameTemplate
            )
    {
        // clusterResults is used only by the colour-table branch at the end.
        int[] clusterResults;
        // Filled only by fuzzy C-means with ranked memberships; it is scaled by 255 and later
        // spread over image positions.
        float[] clRank1Arr = null;
        int[] pixColors = null; // case 5: the colour of each pixel's cluster
        double[] devaltotArr, devalmaxArr;
        float[][] devminArr, devmaxArr;
        int[] idevtotArr, idevmaxArr, auxArr1, auxArr2, npixArr;
        // cliqTab is the central table: one array of coordinate row indices per cluster. Each
        // algorithm case fills it, and the join loop and sorting replace it with new tables.
        int[][] cliqTab = null;
        // Only predefined centers fill this: per cluster, the first center row of its name group,
        // carried through joining and sorting to name the clusters.
        int[] centersNumLongArr = null;

        // description collects the method and its settings; the join limits are appended after
        // clustering, and the text heads the summary and the window titles.
        String description = "";
        long time = System.currentTimeMillis();

        // clMeth picks how cliqTab is filled; apart from memberships and preset colours, the code
        // after the switch uses only these member lists.
        switch(clMeth)
        {

        /*------------------------------
         * K-means clustering benchmark 
         *------------------------------*/
        case 0:
        {
            // K-means builds a listener instance that holds this run and the log flag, so its
            // callbacks can print and unregister themselves.
            description = "K-means #" + nclus + ", max=" + nclusIterations;
            if (doLog) ps.println("clustering " + description);
            KMeansF kMeans;
            kMeans = new xBenchmarkedKMeansF(clusterArr, 
                    nclus, nclusIterations, randomSeed);
            KMeansListenerF kMeansListener = new xClusterImageF();
            ((xClusterImageF)kMeansListener).mKMeans = kMeans;
            ((xClusterImageF)kMeansListener).doLog = doLog;
            kMeans.addKMeansListener(kMeansListener);
            if (kMeans == null)
                throw new IllegalArgumentException("******** Error " +
                        "BenchmarkedKMeans failed");
            System.gc();
            // run is called on this thread, and the clusters are read from the run object
            // afterwards.
            kMeans.run();
            ClusterF[] origClusterArr = kMeans.getClusters();
            if (origClusterArr == null)
                throw new IllegalArgumentException("******** Error " +
                        "getting clusters in KMeans failed");
            // Each K-means cluster contributes the row indices of its members.
            cliqTab = new int[origClusterArr.length][];
            for (int i=0; i<cliqTab.length; i++)
                cliqTab[i] = origClusterArr[i].getMemberIndexes();
            break;
        }

        /*-----------------------------
         * Fuzzy C-means clustering 
         *-----------------------------*/            
        case 1:
        {
            description = "fuzzy C-means #" + nclus + ", fz=" + fuzzyfier +
                ", max=" + nclusIterations;
            if (doLog) ps.println("clustering " + description);
            xFuzzyCMeansClusteringF fuzzyCmeans = 
                new xFuzzyCMeansClusteringF(clusterArr, 
                        nclus, nclusIterations, (float)fuzzyfier, 
                        fuzzyEta);
            fuzzyCmeans.setRandomSeed(randomSeed);
            System.gc();
            fuzzyCmeans.run();
            // Member lists come from getAllMemberIndices(0); with ranked memberships the values
            // from getRankedMFData(0) are multiplied by 255 in place.
            cliqTab = fuzzyCmeans.getAllMemberIndices(0);
            if (useRankedMF)
            {
                clRank1Arr = fuzzyCmeans.getRankedMFData(0);
                for (int i=0; i<clRank1Arr.length; i++)
                    clRank1Arr[i] *= 255;
            }
            break;
        }

        /*-----------------------------
         * Mean-Shift clustering        
         *-----------------------------*/
        case 2:
        {
            description = "mean shift r=" + meanShiftKernelRadius + 
                ", max=" + nclusIterations;
            if (doLog) ps.println("clustering " + description);
            // Mean shift gets no cluster count: the number of clusters follows from the data and
            // the kernel radius, and the third entry of its result holds the member lists.
            Object[] oarr = new xMeanShiftF().meanShiftCluster(clusterArr,
                    meanShiftKernelRadius, randomSeed);
            cliqTab = (int[][])oarr[2];
            break;
        }

        /*-----------------------------------
         * Expectation-Maximization clustering
         *-----------------------------------*/          
        case 3:
        {
            description = "expectation-maximization #" + nclus + ", max=" +
                nclusIterations;
            if (doLog) ps.println("clustering " + description);
            float[][] meansarr1 = null;
            int nplot =- 1;
            if (doLog) nplot = 10;
            // Arguments go in the order data, cluster count, normalisation factor, no initial
            // means, k-means start iterations, seed, iteration limit, error limit, plot setting
            // and thread count; nplot is 10 with logging and -1 otherwise.
            Object[] oEMarr1 = xnExpectationMaximization.cluster(
                    clusterArr, 
                    nclus, 
                    normFactor,
                    meansarr1, // clusters without using previous means
                    kmeansInitIter,
                    randomSeed, // seed for clustering
                    nclusIterations,
                    maxError,
                    nplot,
                    numThreads
                    );
            int[] classArrSpectral = (int[])oEMarr1[0];
            double[][] vec_means = (double[][])oEMarr1[1];
            double[][] cov = (double[][])oEMarr1[2];
            double[][][] inv = (double[][][])oEMarr1[3];
            double[] detarr = (double[])oEMarr1[4];
            int loglik = ((Integer)oEMarr1[5]).intValue();
            // Expectation-Maximization gives class arrays and we convert 
            // it to cluster arrays
            cliqTab = xnExpectationMaximization.clind2clustind(classArrSpectral);
            break;
        }

            /*--------------------
             * ELKI clustering       
             *--------------------*/     
        case 7: 
        {
            description = "ELKI clustering parameters \""+
            clusterParameter + "\"";
            if (doLog) ps.println(description);
            // ELKI returns one class per row; transformToIndices of xClusterImage groups equal
            // classes into member lists.
            int[] elkiClassArr = (int[])xElkiClustering.clusterByElki(
                    clusterArr, 
                    clusterParameter,
                    doLog);
            cliqTab = (int[][])xClusterImage.transformToIndices(elkiClassArr)[0];
            break;
        }

            /*------------------------------
             *  clustering to closest center 
             *------------------------------*/            
        case 4:
        {
            description = "minimizing the distance to cluster centers " + 
               "predefined in \"" +centersFile + "\"";
            if (doLog) ps.println(description);
            // Each center needs exactly one value per coordinate column, so three gray images need
            // three-value centers and an RGB image counts as three columns.
            if (clusterArr[0].length != clusterCenters[0].length)
                throw new IllegalArgumentException("******** Error " +
                        "vector the number of source images for clustering " +
                        clusterArr[0].length + " is not the " +
                        "same as the vector dimension of " +
                        "the cluster centers " + clusterCenters[0].length);
            Object[] oarr = 
                clusterMinDist(
                        clusterArr,
                        centersName,
                        clusterCenters, normalizevec, centeredvec,
                        doLog);
            cliqTab = (int[][])oarr[0];  // now int[][]
            // Per name group, the first center row; it names the clusters after joining and
            // sorting.
            centersNumLongArr = (int[])oarr[1];
            if (doLog && centersName != null)
            {
                ps.println("components:");
                ps.println("-----------");
                // With logging the name of each center group is listed in group order.
                for (int i=0; i<centersNumLongArr.length; i++)
                    ps.println(centersName[centersNumLongArr[i]]);
            }
            break;
        }

            /*---------------------------------------------
             * if coordinate lists are given by files ... 
             *---------------------------------------------*/
        case 5: 
        {
            description = "assuming images to be already clustered";
            if (doLog) ps.println(description);
            Object[] oarr;
            // Without a template each distinct combination of coordinate values becomes one
            // cluster; with one, a ready cluster map is read from that image or volume and reduced
            // to the masked pixels.
            if (clusterImagesFilenameTemplate == null)
            {
                if (doLog) ps.println("read cluster just from coordinates");
                oarr = noClustering(clusterArr);
            } else
            {
                if (doLog) ps.println("read cluster from external images");
                oarr = clusterFromFiles(clusterImagesFilenameTemplate, 
                        maskArr, imsize);
            }
            cliqTab = (int[][])oarr[0];
            // Colours found by the case 5 readers replace the clusterColors passed in by the
            // caller. Each pixel keeps the colour of its cluster, so the colours follow joining
            // and sorting.
            pixColors = new int[clusterArr.length];
            // The second result entry holds one value per cluster, the unique values found, and
            // these serve as the cluster colours.
            for (int i = 0; i < cliqTab.length; i++)
                for (int p : cliqTab[i]) pixColors[p] = ((int[])oarr[1])[i];
            break;
        }

            /*------------------
             *  K-means 2         
             *------------------*/
        case 6:
        {
            description = "k-means2 #" + nclus + ", max="+ nclusIterations;
            if (doLog) ps.println("clustering " + description);
            float[][] meansarr = null;
            int nplot=- 1;
            if (doLog) nplot = 1;
            // xKmeans prints through the same stream as this class.
            xKmeans.ps = ps;
            Object[] oarr1 = xKmeans.cluster(
                    clusterArr, 
                    nclus, 
                    meansarr, // clusters without using previous means
                    randomSeed, // seed for clustering
                    nclusIterations,
                    nplot,
                    numThreads
                    );
            int[] clsArr = (int[])oarr1[0];
            double[][] vmeans = (double[][])oarr1[1];
            int loglik1 = ((Integer)oarr1[2]).intValue();
            // K-means 2 gives class arrays and we convert 
            // it to cluster arrays
            cliqTab = xnExpectationMaximization.clind2clustind(clsArr);
            break;
        }

        default:
            break;
            
        } // case(clMeth)

        if (doLog)
            ps.println("clustering time: " + 
                    xTimer.calcDHMS(System.currentTimeMillis() - time));
        // nClustersOriginal records the count before joining and is returned as the last result
        // element.
        int nClustersOriginal = cliqTab.length;

        // The join limits are added to the description so the printed summary shows them.
        description += ", limitMinDiffTot=" + limitMinDiffTot + 
        ", limitMinDiffMax=" + limitMinDiffMax + ", limitClustPix=" + 
        limitClustPix + ", limitRatSurf=" + limitRatSurf;

        /*---------------------------
         * translation table to mask
         *---------------------------*/
        int[] masktab = null;
        // masktab[k] is the image position of coordinate row k, the k-th true mask entry, matching
        // the order in which rows were filled; for mask {false, true, true} it is {1, 2}. The mask
        // must select exactly as many positions as there are rows.
        if (maskArr != null)
        {
            if (doLog)
                ps.println("translation table since mask is available" +
                        " at " + java.util.Calendar.getInstance().getTime());
            masktab = new int[clusterArr.length];
            // restore the positions before masking, i.e., in the full image
            int imTot = 0;
            for (int j = 0; j < maskArr.length; j++)
            {
                if (maskArr[j])
                {
                    masktab[imTot++] = j;           
                }
            }
            // the memberships go to image positions as well, 0 outside the mask
            if (clRank1Arr != null)
            {
                float[] r = new float[maskArr.length];
                for (int k = 0; k < masktab.length; k++) r[masktab[k]] = clRank1Arr[k];
                clRank1Arr = r;
            }
        }

        /*------------------------------------
         * calculate standard deviation values 
         *------------------------------------*/
        if (doLog) ps.println("# clusters: " + cliqTab.length);

        if (doLog) ps.println("calculate mean values and standard " + 
                "deviations at " + Calendar.getInstance().getTime());
        Object[] oarr = (Object[])null;
        Object[] oarr1 = (Object[])null;
        double[] clRatArr = null;
        int joinClust1 = -1, joinClust2 = -1;
        char joinMethod = ' ';
        int nJoinClusters = 0;
        // Each pass recomputes the statistics of the current clusters, picks at most one pair and
        // merges it; the loop ends on the first pass without a candidate, so one pass removes at
        // most one cluster.
        do
        {
            // On the first pass clRatArr is null and every surface ratio is computed; later passes
            // hand in the kept ratios, so only the last cluster, where a merge is placed, is
            // recomputed.
            oarr = calcMinDeviations(
                    clusterArr, 
                    cliqTab, clRescod, clReschannel, 
                    isSortClusters,
                    imsize,
                    clRatArr, masktab);
            devminArr = (float[][])oarr[0];
            devmaxArr = (float[][])oarr[1];
            devaltotArr = (double[])oarr[2];
            idevtotArr = (int[])oarr[3];
            devalmaxArr = (double[])oarr[4];
            idevmaxArr = (int[])oarr[5];
            auxArr1 = (int[])oarr[6];
            auxArr2 = (int[])oarr[7];
            npixArr = (int[])oarr[8];
            clRatArr = (double[])oarr[9];  // null, when not needed
            // Without an image size no ratios are computed; an array of zeros is used instead, so
            // the surface test never fires and the join code can still copy entries.
            if (clRatArr == null)
                clRatArr = new double[cliqTab.length];
            cliqTab = (int[][])oarr[10];
            // look for the clusters that are candidates to be joined
            joinClust1=-1;
            joinClust2=-1;
            joinMethod = ' ';
            // With the default limits, infinite for the surface and zero for the other three, none
            // of the four tests can pass and nothing is joined.
            double devalmaxArrMin = Double.MAX_VALUE;
            double devaltotArrMin = Double.MAX_VALUE;
            int npixel = Integer.MAX_VALUE;
            double surfmax = 0.;
            // Each cluster is tested against four limits. Each test keeps its own extreme, but all
            // four write the same pair and method, so the pair from the last update in scan order
            // is the one joined. The partner is the nearest-mean neighbour for the first three
            // tests and the column-wise neighbour for the last.
            for (int ii=0; ii<cliqTab.length; ii++)
            {
                // Surface test: a cluster whose share of boundary pixels exceeds limitRatSurf;
                // within this test the largest share wins.
                if (clRatArr != null && clRatArr[ii] > limitRatSurf)
                    if (clRatArr[ii] > surfmax)
                    {
                        surfmax = clRatArr[ii];
                        joinMethod = 's'; // surface
                        joinClust1 = ii;
                        joinClust2 = idevtotArr[ii];
                    }
                // Size test: fewer pixels than limitClustPix; within this test the smallest
                // cluster wins.
                if (npixArr[ii] < limitClustPix) // small cluster, candidate to join, too few elements
                    if (npixArr[ii] < npixel)
                    {
                        npixel = npixArr[ii];
                        joinMethod = 'n'; // number of pixels
                        joinClust1 = ii;
                        joinClust2 = idevtotArr[ii];
                    }
                // Distance test: a nearest-mean distance below limitMinDiffTot; within this test
                // the smallest distance wins.
                if (devaltotArr[ii] < limitMinDiffTot)
                    if (devaltotArr[ii] < devaltotArrMin)
                    {
                        devaltotArrMin = devaltotArr[ii];
                        joinMethod = 't'; // total minimum difference
                        joinClust1 = ii;
                        joinClust2 = idevtotArr[ii];
                    }
                // Column test: a smallest largest-column difference below limitMinDiffMax; within
                // this test the smallest value wins.
                if (devalmaxArr[ii] < limitMinDiffMax)
                    if (devalmaxArr[ii] < devalmaxArrMin)
                    {
                        devalmaxArrMin = devalmaxArr[ii];
                        joinMethod = 'm'; // maximum minimum difference
                        joinClust1 = ii;
                        joinClust2 = idevmaxArr[ii];
                    }
            }
            if (joinClust1 >= 0)
            {
                nJoinClusters += 1;
                if (doLog)
                {
                    //  get 1-, 2-, 3-, ... valued digit numbers    
                    int ndez = (int)Math.ceil(Math.log(nClustersOriginal + 1.e-4)/
                            Math.log(10));
                    // Joins are logged as 'a - b (method)', eight per line; ndez is the digit
                    // count of the original number of clusters, e.g. 12 clusters give width 2.
                    if (nJoinClusters == 1)
                        xFormat.printf("join clusters:\n%" +
                                ndez + "d - %" + ndez + "d (%s)", 
                                new xParam().put(joinClust1).
                                put(joinClust2).put(joinMethod));
                    else if (nJoinClusters % 8 == 0)
                        xFormat.printf(", %" + ndez + "d - %" + ndez + 
                                "d (%s)\n", new xParam().put(joinClust1).
                                put(joinClust2).put(joinMethod));
                    else if (nJoinClusters % 8 == 1)
                        xFormat.printf("%" + ndez + "d - %" + ndez + 
                                "d (%s)", new xParam().put(joinClust1).
                                put(joinClust2).put(joinMethod));
                    else
                        xFormat.printf(", %" + ndez + "d - %" + ndez + 
                                "d (%s)", new xParam().put(joinClust1).
                                put(joinClust2).put(joinMethod));
                }
                // join the two clusters, applies to any search method
                int[] longArr = new int[cliqTab[joinClust1].length +
                                        cliqTab[joinClust2].length];
                // The merged list holds the rows of joinClust1 followed by those of joinClust2, so
                // it is not ordered by row.
                int nlongindex = 0;
                for (int i=0; i< cliqTab[joinClust1].length;  i++)
                    longArr[nlongindex++] = cliqTab[joinClust1][i];
                for (int i=0; i< cliqTab[joinClust2].length;  i++)
                    longArr[nlongindex++] = cliqTab[joinClust2][i];
                // and reduce the table by the two joined clusters
                int[][] next = new int[cliqTab.length - 1][];
                // The other clusters keep their order and stored surface ratio; the merged cluster
                // goes last with ratio 0 until the next pass recomputes it.
                double[] nextRatSurf = new double[cliqTab.length - 1];
                int[] nextCenterNum = (int[])null;
                if (centersNumLongArr != null)
                    nextCenterNum = new int[cliqTab.length - 1];
                int next1 = 0;
                for (int i=0; i<cliqTab.length; i++) 
                {
                    if (i != joinClust1 && i != joinClust2) // skip the two joined clusters
                    {
                        next[next1] = cliqTab[i];
                        nextRatSurf[next1] = clRatArr[i];
                        if (centersNumLongArr != null)
                            nextCenterNum[next1] = centersNumLongArr[i];
                        next1++;
                    }
                }
                next[next1] = longArr;
                // now replace cliqTab and clRatArr by the reduced tables
                cliqTab = next;
                clRatArr = nextRatSurf;
                if (centersNumLongArr != null)
                {
                    // The merged cluster keeps the center number of its partner joinClust2.
                    nextCenterNum[next1] = 
                    centersNumLongArr[joinClust2];
                    centersNumLongArr = nextCenterNum;
                }
            }
        } while (joinClust1 >= 0);
        // Ends the line of logged joins.
        if (doLog && nJoinClusters > 0) ps.println();


        /*-------------------------------------------
         * order clusters based on the above values
         *-------------------------------------------*/
        oarr1 = sortClustData(
                sortTableName,
                devminArr, 
                devmaxArr, 
                clRatArr, 
                centersNumLongArr, 
                cliqTab, 
                clusterArr,
                isSortClusters,
                clRescod,
                clReschannel
                );
        // sortClustData returns the order, sorted means and deviations, recomputed neighbour
        // distances with their clusters and columns, mean colours, member counts, surface ratios,
        // center numbers and member lists, in that order.
        int[] longArr = (int[])oarr1[0];
        devminArr = (float[][])oarr1[1]; // devminArr, devmaxArr sorted
        devmaxArr = (float[][])oarr1[2];
        devaltotArr = (double[])oarr1[3];
        idevtotArr = (int[])oarr1[4];
        devalmaxArr = (double[])oarr1[5];
        idevmaxArr = (int[])oarr1[6];
        auxArr1 = (int[])oarr1[7];
        auxArr2 = (int[])oarr1[8];
        npixArr = (int[])oarr1[9];
        // clRatArr2 and longArr2 are the surface ratios and center numbers in sorted order.
        double[] clRatArr2 = (double[])oarr1[10];
        int[] longArr2 = (int[])oarr1[11];
        cliqTab = (int[][])oarr1[12];
        // Preset clusters take the colour of their first member row, so every cluster must have at
        // least one member here.
        if (pixColors != null)
        {
            clusterColors = new int[cliqTab.length];
            for (int i = 0; i < cliqTab.length; i++)
                clusterColors[i] = pixColors[cliqTab[i][0]];
        }


        // write the index 1, 2, 3, ... of the cluster each pixel belongs to
        int[] clusterindexes;
        // clusterindexes holds, per image position, the 1-based number of its sorted cluster; 0
        // marks positions outside the mask.
        if (maskArr == null) 
            clusterindexes = new int[clusterArr.length];
        else
            clusterindexes = new int[maskArr.length];
        int im1;
        for (int i=0; i<cliqTab.length; i++) 
        {
            int[] clpi = cliqTab[i];
            if (maskArr == null)
            {
                for (int k=0; k<clpi.length; k++)
                {
                    clusterindexes[clpi[k]] = i+1;
                }
            } else
            {
                for (int k=0; k<clpi.length; k++)
                {
                    // With a mask, row numbers are turned into image positions through masktab.
                    im1 = masktab[clpi[k]];
                    clusterindexes[im1] = i+1;
                }
            }
        }

        // The flag that cluster fills from grayLevel picks between a colour-table image and an
        // image of per-cluster values.
        if (!isSortClusters)
        {
            /*-----------------
             * unsorted result
             *-----------------*/
            int ncluster = cliqTab.length;
            int[] colorInts;
            // More than 255 clusters use ncolorTable and fewer use colorTable; only the first
            // ncluster colours are kept.
            if (ncluster > 255)
                colorInts = xRandomRGB.ncolorTable (ncluster, 0.3);
            else
                colorInts = xRandomRGB.colorTable(ncluster, 20., 95.);

            int[] colorInts1 = new int[ncluster];
            System.arraycopy(colorInts, 0, colorInts1, 0, 
                    colorInts1.length);
            // Given colours replace the first table entries: two colours for five clusters set
            // clusters 0 and 1 and leave 2 to 4 from the table.
            if (clusterColors != null)
                System.arraycopy(clusterColors, 0, colorInts1, 0, 
                        clusterColors.length < ncluster ?
                                clusterColors.length : ncluster);
            clusterResults = xRandomRGB.colorizeLabels(clusterindexes, colorInts1);
            // The colour-table result also returns the colours used, so the summary can print
            // them.
            return new Object[]{clusterResults, clRank1Arr, npixArr, 
                    clRatArr2, devminArr, devmaxArr, 
                    devaltotArr, idevtotArr, devalmaxArr,
                    idevmaxArr, auxArr1, description, colorInts1, 
                    longArr2, new Integer(nClustersOriginal)};
        }
        else // sort clusters according to difference to mean
        {
            /*-------------------------
             * colorization for sorted
             *-------------------------*/
            if (clRescod == 4)
            {
                // Code 4, an RGB first image, gives each selected pixel the packed mean colour of
                // its cluster; other pixels stay 0.
                int[] clusterResultsd = new int[clusterindexes.length];
                for (int i=0; i<clusterindexes.length; i++)
                    if (maskArr==null || maskArr[i]) // i.e., only the available
                        clusterResultsd[i] = auxArr2[clusterindexes[i]-1];
                return new Object[]{clusterResultsd, clRank1Arr, npixArr, 
                        clRatArr2, devminArr, devmaxArr, 
                        devaltotArr, idevtotArr, devalmaxArr,
                        idevmaxArr, auxArr1, description, null,
                        longArr2, new Integer(nClustersOriginal)};
            } else
            {
                // Otherwise each selected pixel gets its cluster's mean in column clReschannel,
                // e.g. column 0 for the first gray image; other pixels stay 0.
                float[] clusterResultsf = new float[clusterindexes.length];
                for (int i=0; i<clusterindexes.length; i++)
                    if (maskArr==null || maskArr[i]) // i.e., only the available
                    {
                        clusterResultsf[i] = (float)devminArr[clusterindexes[i]-1][clReschannel]; 
                    }
                return new Object[]{clusterResultsf, clRank1Arr, npixArr, clRatArr2, 
                        devminArr, devmaxArr, devaltotArr, idevtotArr,
                        devalmaxArr, idevmaxArr, auxArr1, description, null, longArr2, 
                        new Integer(nClustersOriginal)};
            }
        }

    } //  clustering


    /**
     * Assigns every coordinate row to its nearest center and groups the rows by center, or by name
     * group when names are given. The distance is the sum of squared differences after the
     * optional scaling and centring below, and ties keep the earlier center. Returns the member
     * lists and, with names, the first row of each group.
     */
    public static Object[] clusterMinDist(
            float[][] clusterArr,
            String[] clusterCentersName,
            double[][] clusterCenters,
            boolean normalizeVector,
            boolean centeredVector,
            boolean doLog)
    {
        if (doLog) ps.println("extract unique cluster names");
        int[] refLongArr = null;
        int[] centersNumLongArr = null;
        int nclusterNames = clusterCenters.length;
        // Consecutive equal names form one group, so only runs merge: names {a, a, b, a} give
        // three groups starting at rows {0, 2, 3}, and refLongArr maps the centers to {0, 0, 1,
        // 2}.
        if (clusterCentersName != null)
        {
            refLongArr = new int[clusterCentersName.length];
            centersNumLongArr = new int[clusterCentersName.length];
            centersNumLongArr[0] = 0;
            nclusterNames = 1;
            for (int i=1; i<clusterCentersName.length; i++)
            {
                if (!clusterCentersName[i].equals(clusterCentersName[i-1]))
                    centersNumLongArr[nclusterNames++] = i;
                refLongArr[i] = nclusterNames-1; // references start with 0, i.e, it is the index in centersNumLongArr
            }
            int[] shortArr = new int[nclusterNames];
            System.arraycopy(centersNumLongArr, 0, shortArr, 0, 
                    nclusterNames);
            centersNumLongArr = shortArr;
        }
        if (doLog) ps.println("assign coordinates to their closest cluster");
        int nind = clusterCenters.length;
        if (clusterCentersName != null) nind = nclusterNames;
        // Lists start at an even share of the rows and grow below; the final loop trims them to
        // their counts.
        int[][] cliqTab = new int[nind][clusterArr.length / nind]; // results in return variables, sorted only by the coordinate indexes
        int[] clellArr = new int[nind];  // number of elements in each cluster
        // for every pixel we get the lowest distance to any one of the clusters
        double mindist, dist, norm;
        double dotpro = 0.;
        int ncluster = 0;
        for (int i=0; i<clusterArr.length; i++) // loop over pixel/coordinates
        {
            mindist = Double.MAX_VALUE;
            ncluster = 0;
            for (int j=0; j<clusterCenters.length; j++) // loop over all cluster centers
            {
                dist = 0.;
                norm = 1.;
                // With normalizeVector the center is scaled by (c·x)/(c·c), the least-squares
                // factor; for c = {1, 2} and x = {2, 4} the factor is 2 and the distance is 0.
                if (normalizeVector) // normalized cluster
                {
                    dotpro = 0.;
                    norm = 0.;
                    for (int k=0; k<clusterCenters[j].length; k++) 
                    {
                        dotpro += clusterCenters[j][k] * clusterArr[i][k];
                        norm += Math.pow((double)clusterCenters[j][k], 2.);
                    }
                    norm = dotpro / norm;
                }                    
                double meanDifLin = 0;
                // With centeredVector the mean offset between the scaled center and the pixel is
                // removed: c = {1, 1} and x = {3, 3} give offset -2 and distance 0.
                if (centeredVector) // average difference of the pixel to its cluster center
                {
                    meanDifLin = 0.;
                    for (int k=0; k<clusterCenters[j].length; k++)
                        meanDifLin += norm *(double)clusterCenters[j][k] - clusterArr[i][k];
                    meanDifLin /= (double)clusterCenters[j].length;
                }
                // now calculate the sum of square differences in each component k
                for (int k=0; k<clusterCenters[j].length; k++)
                {                       
                    dist += Math.pow((double)(clusterArr[i][k] -
                            norm * (double)clusterCenters[j][k]+ 
                            meanDifLin), 2.);
                } // for k, components
                // The strict comparison keeps the first center on ties.
                if (dist < mindist) 
                {
                    ncluster = j;
                    mindist = dist;
                } // if dist
            } // for j, components
            // Every 10000th row logs its distance as a square root.
            if (doLog) if (i % 10000 == 0)
            {
                ps.println("pixel No. " + i + ": mindist = " +
                        Math.sqrt(mindist));
            }
            // With names the center number is replaced by its group number.
            if (clusterCentersName != null)
                ncluster = refLongArr[ncluster];
            // put coordinate number i into the proper clique array
            if (clellArr[ncluster] >= cliqTab[ncluster].length - 1)
            {
                // double the vector size
                int newLength = 2*cliqTab[ncluster].length > Integer.MAX_VALUE ? Integer.MAX_VALUE : 2*cliqTab[ncluster].length;
                if (newLength == 0) newLength = 1; // an empty vector cannot be doubled
                int[] shortArr = new int[newLength];
                for (int j=0; j<cliqTab[ncluster].length; j++)
                    shortArr[j] = cliqTab[ncluster][j];
                cliqTab[ncluster] = shortArr;
            }
            // Rows are appended in increasing order, so every member list is sorted.
            cliqTab[ncluster][clellArr[ncluster]++] = i;
        } // for i, pixel
        // generate packed arrays
        for (int i=0; i<cliqTab.length; i++)
        {
            int[] shorterArr = new int[clellArr[i]]; 
            for (int j=0; j<shorterArr.length; j++) shorterArr[j] = cliqTab[i][j];
            cliqTab[i] = shorterArr;
        }
        // The second entry is null when no names were given.
        return new Object[]{cliqTab, centersNumLongArr};
    }

    /**
     * Same assignment as clusterMinDist for data stored the other way round: clusterArr[k][i] is
     * component k of pixel i, so the pixel count is clusterArr[0].length and the component count
     * clusterArr.length.
     */
    public static Object[] clusterMinDist2(
            float[][] clusterArr,
            String[] clusterCentersName,
            double[][] clusterCenters,
            boolean normalizeVector,
            boolean centeredVector,
            boolean doLog)
    {
        if (doLog) ps.println("extract unique cluster names");
        int[] refLongArr = null;
        int[] centersNumLongArr = null;
        int nclusterNames = clusterCenters.length;
        if (clusterCentersName != null)
        {
            refLongArr = new int[clusterCentersName.length];
            centersNumLongArr = new int[clusterCentersName.length];
            centersNumLongArr[0] = 0;
            nclusterNames = 1;
            for (int i=1; i<clusterCentersName.length; i++)
            {
                if (!clusterCentersName[i].equals(clusterCentersName[i-1]))
                    centersNumLongArr[nclusterNames++] = i;
                refLongArr[i] = nclusterNames-1; // references start with 0, i.e, it is the index in centersNumLongArr
            }
            int[] shortArr = new int[nclusterNames];
            System.arraycopy(centersNumLongArr, 0, shortArr, 0, 
                    nclusterNames);
            centersNumLongArr = shortArr;
        }
        if (doLog) ps.println("assign coordinates to their closest cluster");
        int nind = clusterCenters.length;
        if (clusterCentersName != null) nind = nclusterNames;
        int[][] cliqTab = new int[nind][clusterArr[0].length / nind]; // results in return variables, sorted only by the coordinate indexes
        int[] clellArr = new int[nind];  // number of elements in each cluster
        // for every pixel we get the lowest distance to any one of the clusters
        double mindist, dist, norm;
        double dotpro = 0.;
        int ncluster = 0;
        for (int i=0; i<clusterArr[0].length; i++) // loop over pixel
        {
            mindist = Double.MAX_VALUE;
            ncluster = 0;
            for (int j=0; j<clusterCenters.length; j++) // loop over all cluster centers
            {
                dist = 0.;
                norm = 1.;
                if (normalizeVector) // normalized cluster
                {
                    dotpro = 0.;
                    norm = 0.;
                    for (int k=0; k<clusterCenters[j].length; k++) 
                    {
                        dotpro += clusterCenters[j][k] * clusterArr[k][i];
                        norm += Math.pow((double)clusterCenters[j][k], 2.);
                    }
                    norm = dotpro / norm;
                }                    
                double meanDifLin = 0;
                if (centeredVector) // average difference of the pixel to its cluster center
                {
                    meanDifLin = 0.;
                    for (int k=0; k<clusterCenters[j].length; k++)
                        meanDifLin += norm *(double)clusterCenters[j][k] - clusterArr[k][i];
                    meanDifLin /= (double)clusterCenters[j].length;
                }
                // now calculate the sum of square differences in each component k
                for (int k=0; k<clusterCenters[j].length; k++)
                {                       
                    dist += Math.pow((double)(clusterArr[k][i] -
                            norm * (double)clusterCenters[j][k]+ 
                            meanDifLin), 2.);
                } // for k, components
                if (dist < mindist) 
                {
                    ncluster = j;
                    mindist = dist;
                } // if dist
            } // for j, components
            if (doLog) if (i % 10000 == 0)
            {
                ps.println("pixel No. " + i + ": mindist = " +
                        Math.sqrt(mindist));
            }
            if (clusterCentersName != null)
                ncluster = refLongArr[ncluster];
            // put coordinate number i into the proper clique array
            if (clellArr[ncluster] >= cliqTab[ncluster].length - 1)
            {
                // double the vector size
                int newLength = 2*cliqTab[ncluster].length > Integer.MAX_VALUE ? Integer.MAX_VALUE : 2*cliqTab[ncluster].length;
                if (newLength == 0) newLength = 1; // an empty vector cannot be doubled
                int[] shortArr = new int[newLength];
                for (int j=0; j<cliqTab[ncluster].length; j++)
                    shortArr[j] = cliqTab[ncluster][j];
                cliqTab[ncluster] = shortArr;
            }
            cliqTab[ncluster][clellArr[ncluster]++] = i;
        } // for i, pixel
        // generate packed arrays
        for (int i=0; i<cliqTab.length; i++)
        {
            int[] shorterArr = new int[clellArr[i]]; 
            for (int j=0; j<shorterArr.length; j++) shorterArr[j] = cliqTab[i][j];
            cliqTab[i] = shorterArr;
        }
        return new Object[]{cliqTab, centersNumLongArr};
    }


  //////////////////////////////
  // polimorph clustering
  //////////////////////////////

  public static Object[] clusterMinDistB(xBigArrFloat2 pixels, String[] clusterNames, double[][] clusterVectors, boolean normalize, boolean centre, boolean verbose) {
    // Same nearest-center assignment as clusterMinDist over an xBigArrFloat2 with long pixel
    // indices; member lists are xBigArrLong objects grown with redim and returned in place of int
    // arrays.
    int i;

    if (verbose) ps.println("extract unique cluster names");
    int[] iClusterNames = null;
    int[] clusterStartsPos = null;
    int countCl = clusterVectors.length;
    // Name groups are built as in clusterMinDist: only runs of equal consecutive names merge.
    if (clusterNames != null) {
      iClusterNames = new int[clusterNames.length];
      int[] clusterStartsPosAux = new int[clusterNames.length];
      countCl = 1;
      clusterStartsPosAux[0] = 0;
      for (i = 1; i < clusterNames.length; i++) {
        if (!clusterNames[i].equals(clusterNames[i - 1])) {
          clusterStartsPosAux[countCl++] = i;
        }
        iClusterNames[i] = countCl - 1;
      }
      int[] clusterStartsPosAux2 = new int[countCl];
      System.arraycopy(clusterStartsPosAux, 0, clusterStartsPosAux2, 0, countCl);
      clusterStartsPos = clusterStartsPosAux2;
    }

    if (verbose) ps.println("assign coordinates to their closest cluster");
    xBigArrLong[] pixLabel = new xBigArrLong[countCl];
    for (i = 0; i < countCl; i++) {
      // The initial capacity is only an even-split guess, at least 1 so that doubling grows it;
      // the lists grow below as needed.
      pixLabel[i] = new xBigArrLong(Math.max(1, pixels.length / countCl));
    }
    long[] countPix = new long[countCl];
    for (long p = 0; p < pixels.length; p++) {

      double mindist = Double.MAX_VALUE;
      int iCluster = 0;
      float[] pixel = pixels.get(p);
      for (int iCl = 0; iCl < clusterVectors.length; iCl++) {

        // normalizable cluster (besides just centering)?
        double gamma = 1;
        // gamma and alpha are the scaling and centring of clusterMinDist, computed per pixel and
        // center.
        if (normalize) {
          double sp = 0;
          double sc = 0;
          for (int b = 0; b < clusterVectors[iCl].length; b++) {
            sp += clusterVectors[iCl][b] * pixel[b];
            sc += Math.pow(clusterVectors[iCl][b], 2);
          }
          gamma = sp / sc;
        }

        // move cluster by alpha
        double alpha = 0;
        if (centre) {
          for (int b = 0; b < clusterVectors[iCl].length; b++) {
            alpha += (clusterVectors[iCl][b] * gamma - pixel[b]);
          }
          alpha = alpha / clusterVectors[iCl].length;
        }

        // distance to the hyperplane in the spectral space
        double dist = 0;
        for (int b = 0; b < clusterVectors[iCl].length; b++) {
          dist += Math.pow(pixel[b] - clusterVectors[iCl][b] * gamma + alpha, 2);
        }
        if (dist < mindist) {
          mindist = dist;
          iCluster = iCl;
        }
      }
      if (verbose && p % 10000 == 0) ps.println("pixel No. " + p + ": mindist = " + Math.sqrt(mindist));
      int clnum = iCluster;
      if (clusterNames != null) clnum = iClusterNames[iCluster];
      // A list doubles when one free slot is left; the loop after the pixels trims each list to
      // its count.
      if (countPix[clnum] >= pixLabel[clnum].length - 1) {
        pixLabel[clnum].redim(2 * pixLabel[clnum].length);
      }
      pixLabel[clnum].set(countPix[clnum]++, p);
    }
    for (i = 0; i < pixLabel.length; i++) {
      pixLabel[i].redim(countPix[i]);
    }
    return new Object[]{pixLabel, clusterStartsPos};
  }

  /**
   * Variant of clusterMinDistB for band-separated data: bands[b] holds component b of every pixel,
   * and each pixel vector is gathered from all bands before the distance loop.
   */
  public static Object[] clusterMinDistB2(xBigArrFloat[] bands, String[] clusterNames, double[][] clusterVectors, boolean normalize, boolean centre, boolean verbose) {
    int i;

    if (verbose) ps.println("extract unique cluster names");
    int[] iClusterNames = null;
    int[] clusterStartsPos = null;
    int countCl = clusterVectors.length;
    if (clusterNames != null) {
      iClusterNames = new int[clusterNames.length];
      int[] clusterStartsPosAux = new int[clusterNames.length];
      countCl = 1;
      clusterStartsPosAux[0] = 0;
      for (i = 1; i < clusterNames.length; i++) {
        if (!clusterNames[i].equals(clusterNames[i - 1])) {
          clusterStartsPosAux[countCl++] = i;
        }
        iClusterNames[i] = countCl - 1;
      }
      int[] clusterStartsPosAux2 = new int[countCl];
      System.arraycopy(clusterStartsPosAux, 0, clusterStartsPosAux2, 0, countCl);
      clusterStartsPos = clusterStartsPosAux2;
    }

    if (verbose) ps.println("assign coordinates to their closest cluster");
    xBigArrLong[] pixLabel = new xBigArrLong[countCl];
    for (i = 0; i < countCl; i++) pixLabel[i] = new xBigArrLong(Math.max(1, bands[0].length / countCl));
    long[] countPix = new long[countCl];
    for (long p = 0; p < bands[0].length; p++) {

      double mindist = Double.MAX_VALUE;
      int iCluster = 0;
      // A fresh pixel array is built for each pixel from its band values.
      float[] pixel = new float[bands.length];
      for (int b = 0; b < bands.length; b++) pixel[b] = bands[b].get(p);
      for (int iCl = 0; iCl < clusterVectors.length; iCl++) {

        // normalizable cluster (besides just centering)?
        double gamma = 1;
        if (normalize) {
          double sp = 0;
          double sc = 0;
          for (int b = 0; b < clusterVectors[iCl].length; b++) {
            sp += clusterVectors[iCl][b] * pixel[b];
            sc += Math.pow(clusterVectors[iCl][b], 2);
          }
          gamma = sp / sc;
        }

        // move cluster by alpha
        double alpha = 0;
        if (centre) {
          for (int b = 0; b < clusterVectors[iCl].length; b++) {
            alpha += (clusterVectors[iCl][b] * gamma - pixel[b]);
          }
          alpha = alpha / clusterVectors[iCl].length;
        }

        // distance to the hyperplane in the spectral space
        double dist = 0;
        for (int b = 0; b < clusterVectors[iCl].length; b++) {
          dist += Math.pow(pixel[b] - clusterVectors[iCl][b] * gamma + alpha, 2);
        }
        if (dist < mindist) {
          mindist = dist;
          iCluster = iCl;
        }
      }
      if (verbose && p % 10000 == 0) ps.println("pixel No. " + p + ": mindist = " + Math.sqrt(mindist));
      int clnum = iCluster;
      if (clusterNames != null) clnum = iClusterNames[iCluster];
      if (countPix[clnum] >= pixLabel[clnum].length - 1) {
        pixLabel[clnum].redim(2 * pixLabel[clnum].length);
      }
      pixLabel[clnum].set(countPix[clnum]++, p);
    }
    for (i = 0; i < pixLabel.length; i++) {
      pixLabel[i].redim(countPix[i]);
    }
    return new Object[]{pixLabel, clusterStartsPos};
  }

  /**
   * Groups rows with identical values in every column into one cluster. Each column's values are
   * replaced by their index among its unique values, and these indices form one code with base
   * countsMax, the largest unique count of any column. With two columns and countsMax 3, indices
   * (1, 2) give 1*3 + 2*9 = 21; transformToIndices then makes one cluster per distinct code.
   */
  public static Object[] noClustering(float[][] data) {
    int j, i;
    int[][] iCtvs = new int[data[0].length][]; // unique categorical values
    int countsMax = 0;
    for (j = 0; j < data[0].length; j++) {
      float[] values = new float[data.length];
      for (i = 0; i < data.length; i++) {
        values[i] = data[i][j];
      }
      Object[] ctv = xUnique.getUniqueInd(values);
      float[] ctvs = (float[]) ctv[0];
      iCtvs[j] = (int[]) ctv[1];
      countsMax = (ctvs.length > countsMax) ? ctvs.length : countsMax;
    }
    // count is multiplied before use, so the first column is weighted by countsMax rather than 1;
    // distinct index tuples still give distinct codes.
    int count = 1;
    int[] pix2cl = new int[data.length];
    for (j = 0; j < data[0].length; j++) {
      count *= countsMax;
      for (i = 0; i < data.length; i++) {
        pix2cl[i] += iCtvs[j][i] * count;
      }
    }
    return transformToIndices(pix2cl);
  }

  /**
   * Transposed variant of noClustering: data[i] holds one component over all pixels, and the code
   * of pixel i combines data[j][i] over j.
   */
  public static Object[] noClustering2(float[][] data) {
    int j, i;
    int[][] iCtvs = new int[data.length][]; // unique categorical values
    int countsMax = 0;
    for (i = 0; i < data.length; i++) {
      float[] values = new float[data[i].length];
      for (j = 0; j < data[i].length; j++) {
        values[j] = data[i][j];
      }
      Object[] ctv = xUnique.getUniqueInd(values);
      float[] ctvs = (float[]) ctv[0];
      iCtvs[i] = (int[]) ctv[1];
      countsMax = (ctvs.length > countsMax) ? ctvs.length : countsMax;
    }
    int count = 1;
    int[] pix2cl = new int[data[0].length];
    for (j = 0; j < data.length; j++) {
      count *= countsMax;
      for (i = 0; i < data[j].length; i++) {
        pix2cl[i] += iCtvs[j][i] * count;
      }
    }
    return transformToIndices(pix2cl);
  }

  /**
   * Big-array variant of noClustering for xBigArrFloat2 input; the unique indices are wrapped as
   * xBigArrInt and the codes grouped by transformToIndicesB.
   */
  public static Object[] noClusteringB(xBigArrFloat2 pixels) {
    int j;
    long i;
    xBigArrInt[] iCtvs = new xBigArrInt[pixels.get(0).length]; // unique categorical values
    int countsMax = 0;
    for (j = 0; j < pixels.get(0).length; j++) {
      xBigArrFloat values = new xBigArrFloat(pixels.length);
      for (i = 0; i < pixels.length; i++) {
        values.set(i, pixels.get(i, j));
      }
      Object[] ctv = xUnique.getUniqueInd(values.get());
      float[] ctvs = (float[]) ctv[0];
      iCtvs[j] = new xBigArrInt((int[][]) ctv[1]);
      countsMax = (ctvs.length > countsMax) ? ctvs.length : countsMax;
    }
    int count = 1;
    xBigArrInt pix2cl = new xBigArrInt(pixels.length);
    for (j = 0; j < pixels.get(0).length; j++) {
      count *= countsMax;
      for (i = 0; i < pixels.length; i++) {
        pix2cl.set(i, pix2cl.get(i) + iCtvs[j].get(i) * count);
      }
    }
    return transformToIndicesB(pix2cl);
  }

  /**
   * Band-separated variant of noClusteringB: bands[j] holds component j of every pixel.
   */
  public static Object[] noClusteringB2(xBigArrFloat[] bands) {
    int j;
    long i;
    xBigArrInt[] iCtvs = new xBigArrInt[bands.length]; // unique categorical values
    int countsMax = 0;
    for (j = 0; j < bands.length; j++) {
      Object[] ctv = xUnique.getUniqueInd(bands[j].get());
      float[] ctvs = (float[]) ctv[0];
      iCtvs[j] = new xBigArrInt((int[][]) ctv[1]);
      countsMax = (ctvs.length > countsMax) ? ctvs.length : countsMax;
    }
    int count = 1;
    xBigArrInt pix2cl = new xBigArrInt(bands[0].length);
    for (j = 0; j < bands.length; j++) {
      count *= countsMax;
      for (i = 0; i < bands[j].length; i++) {
        pix2cl.set(i, pix2cl.get(i) + iCtvs[j].get(i) * count);
      }
    }
    return transformToIndicesB(pix2cl);
  }

  /**
   * Groups element positions by class value. xUnique.getUniqueInd supplies the unique classes and
   * each element's index into them; list i holds, in increasing order, every position whose index
   * is i. For classes {7, 3, 7} one list is {0, 2} and the other {1}. Returns the lists and the
   * unique classes.
   */
  public static Object[] transformToIndices(int[] classes) {
    int i, x;
    Object[] ctv = xUnique.getUniqueInd(classes);
    int[] ctvs = (int[]) ctv[0];
    int[] iCtv = (int[]) ctv[1];
    int[][] px = new int[ctvs.length][];
    for (i = 0; i < ctvs.length; i++) {
      // Each list starts at full length and is trimmed, and every class scans all elements, so
      // time grows with elements times classes.
      px[i] = new int[iCtv.length];
      int cnt = 0;
      for (x = 0; x < iCtv.length; x++) {
        if (iCtv[x] == i) px[i][cnt++] = x;
      }
      int[] aa = new int[cnt];
      System.arraycopy(px[i], 0, aa, 0, cnt);
      px[i] = aa;
    }
    return new Object[]{px, ctvs};
  }

  /**
   * Big-array variant of transformToIndices: lists are xBigArrLong objects trimmed with redim.
   */
  public static Object[] transformToIndicesB(xBigArrInt classes) {
    long i, x;
    Object[] ctv = xUnique.getUniqueInd(classes.get());
    int[] ctvs = (int[]) ctv[0];
    xBigArrInt iCtv = new xBigArrInt((int[][]) ctv[1]);
    xBigArrLong[] px = new xBigArrLong[ctvs.length];
    for (i = 0; i < ctvs.length; i++) {
      px[(int) i] = new xBigArrLong(iCtv.length);
      long cnt = 0;
      for (x = 0; x < iCtv.length; x++) {
        if (iCtv.get(x) == i) px[(int) i].set(cnt++, x);
      }
      px[(int) i].redim(cnt);
    }
    return new Object[]{px, ctvs};
  }

  /**
   * Reads a ready cluster map from an image file or a slice directory and makes each distinct
   * pixel value one cluster. With a size the map must match it; with a selection mask only
   * selected pixels are kept in scan order, so list entries are coordinate rows, not image
   * positions.
   */
  public static Object[] clusterFromFiles(String clusterPath, boolean[] select, int[] size) {
    int[] clusterMap = null;
    if ((new File(clusterPath)).isDirectory()) {
      Object[] clBandI = xImageVolIO.readVol(clusterPath, 'i', false);
      int sizeX = (Integer) clBandI[0];
      int sizeY = (Integer) clBandI[1];
      int sizeZ = (Integer) clBandI[2];
      clusterMap = (int[]) clBandI[3];
      if (size != null && (sizeX != size[0] || sizeY != size[1] || sizeZ != size[2])) {
        throw new IllegalArgumentException("******** Error clustering: predefined cluster volume with other size (" + sizeX + ", " + sizeY + ", " + sizeZ + ") than maps (" + size[0] + ", " + size[1] + ", " + size[2] + ")********");
      }
    } else {
      int[][] image = xImageVolIO.readIma(clusterPath);
      clusterMap = image[0];
      int columns = image[1][0];
      int rows = image[1][1];
      int bands = image[2][1];
      // For an image file the third size must be 1.
      if (size != null && (columns != size[0] || rows != size[1] || 1 != size[2])) {
        throw new IllegalArgumentException("******** Error clustering: predefined cluster image \"" + clusterPath + "\" with other size" + " (" + columns + ", " + rows + ") than " + "maps (" + size[0] + ", " + size[1] + ")********");
      }
    }
    // select must cover the whole map, one flag per pixel.
    if (select != null) {
      if (select.length != clusterMap.length) {
        throw new IllegalArgumentException("******** Error clustering: mask " + select.length + "has not " + "the same length as images " + clusterMap.length + ")********");
      }
      int cnt = 0;
      int[] aa = new int[clusterMap.length];
      for (int n = 0; n < select.length; n++) {
        if (select[n]) aa[cnt++] = clusterMap[n];
      }
      clusterMap = new int[cnt];
      for (cnt = 0; cnt < clusterMap.length; cnt++) {
        clusterMap[cnt] = aa[cnt];
      }
    }
    return transformToIndices(clusterMap);
  }

  /**
   * Computes per-cluster statistics: mean and standard deviation of every column, the nearest
   * cluster by Euclidean mean distance, the cluster with the smallest largest single-column
   * difference and that column, optional mean colours, member counts and surface ratios. The
   * member table is returned unchanged as the last entry.
   */
  public static Object[] calcMinDeviations(float[][] data, int[][] dt2cl, int bands, int offsetRGB, boolean classify, int[] size, double[] surfaces, int[] positions) {
    int i, j;
    int m;
    int d;

    // mean and stdev per cluster
    float[][] mean = new float[dt2cl.length][data[0].length];
    float[][] stdev = new float[dt2cl.length][data[0].length];
    for (i = 0; i < dt2cl.length; i++) {
      int[] pix = dt2cl[i];
      double[] stats;
      for (d = 0; d < data[0].length; d++) {
        // All member values of one column are gathered and passed to xStatistics.meanStdDev; its
        // entries 0 and 1 are stored as mean and standard deviation.
        float[] pix1dim = new float[pix.length];
        for (j = 0; j < pix.length; j++) {
          pix1dim[j] += data[pix[j]][d];
        }
        stats = xStatistics.meanStdDev(pix1dim);
        mean[i][d] = (float) stats[0];
        stdev[i][d] = (float) stats[1];
      }
    }

    // minimum distance between clusters
    double[] dist2DimMin = new double[dt2cl.length];
    Arrays.fill(dist2DimMin, Double.MAX_VALUE);
    int[] neighbor = new int[dt2cl.length];
    double[] mindist2Dim = new double[dt2cl.length];
    Arrays.fill(mindist2Dim, Double.MAX_VALUE);
    int[] neighbor2Dim = new int[dt2cl.length];
    int[] mindim2Dim = new int[dt2cl.length];
    // For means A = {0, 0}, B = {3, 4} and C = {1, 6}, cluster A gets neighbour B at distance 5;
    // its largest column differences are 4 to B and 6 to C, so its column-wise neighbour is B with
    // value 4 in column 1.
    for (i = 0; i < dt2cl.length; i++) {
      double[] dist = new double[dt2cl.length];
      double[] dist2Dim = new double[dt2cl.length];
      int[] maxDim2Dim = new int[dt2cl.length];
      for (j = 0; j < dt2cl.length; j++) {
        for (d = 0; d < mean[i].length; d++) {
          double dta = mean[i][d] - mean[j][d];
          dist[j] += Math.pow(dta, 2);
          // Only differences to other clusters count, so a cluster's own entry stays 0 and is
          // skipped below.
          if (i != j && Math.abs(dta) > dist2Dim[j]) {
            dist2Dim[j] = Math.abs(dta);
            maxDim2Dim[j] = d;
          }
        }
        dist[j] = Math.sqrt(dist[j]);
      }
      // neighbors
      for (j = 0; j < dt2cl.length; j++) {
        // With a single cluster no other cluster exists, so both distances keep the MAX_VALUE
        // marker and both neighbours stay 0.
        if (i != j && dist[j] < dist2DimMin[i]) {
          dist2DimMin[i] = dist[j];
          neighbor[i] = j;
        }
        if (i != j && dist2Dim[j] < mindist2Dim[i]) {
          mindist2Dim[i] = dist2Dim[j];
          neighbor2Dim[i] = j;
          mindim2Dim[i] = maxDim2Dim[j];
        }
      }
    }

    // assess colors to their associated clusters (assuming they should be RGB classes)
    int[] colors = null;
    // Mean colours are made only when classify is set and the result code is 4; the mean of each
    // channel must lie in 0..255 or the Color constructor throws.
    if (classify && bands == 4) {
      colors = new int[dt2cl.length];
      for (i = 0; i < dt2cl.length; i++) {
        int[] pix = dt2cl[i];
        float[] pixR = new float[pix.length];
        float[] pixG = new float[pix.length];
        float[] pixB = new float[pix.length];
        for (j = 0; j < pix.length; j++) {
          // Each value is truncated to int before averaging.
          pixR[j] += (int) data[pix[j]][offsetRGB + 0];
          pixG[j] += (int) data[pix[j]][offsetRGB + 1];
          pixB[j] += (int) data[pix[j]][offsetRGB + 2];
        }
        double[] statsR = xStatistics.meanStdDev(pixR);
        double[] statsG = xStatistics.meanStdDev(pixG);
        double[] statsB = xStatistics.meanStdDev(pixB);
        colors[i] = (new Color((int) statsR[0], (int) statsG[0], (int) statsB[0])).getRGB();
      }
    }

    // saving pixels per cluster
    int[] pixPerClass = new int[dt2cl.length];
    // pixPerClass is the member count of each cluster.
    for (i = 0; i < dt2cl.length; i++) {
      pixPerClass[i] = dt2cl[i].length;
    }

    // calculating cluster connectivity considering all pixels (and not only learning samples)
    int mm = dt2cl.length - 1;
    // The full volume mask takes image positions: with a mask, positions gives the image position
    // of each data row, without one the pixel indices in dt2cl are image positions.
    if (size != null) {
      // On a first call every ratio is computed; when surfaces is passed in, only the last
      // cluster, where a merge is placed, is recomputed and the others keep their values.
      int from = 0;
      int to = dt2cl.length - 1;
      if (surfaces == null) {
        surfaces = new double[dt2cl.length];
      } else {
        to = mm;
        from = mm;
      }
      for (m = from; m <= to; m++) {
        // A full-size flag volume is built for each computed cluster, e.g. 512 by 512 by 100 flags
        // per cluster.
        boolean[] single = new boolean[size[0] * size[1] * size[2]];
        int[] aclass = dt2cl[m];
        for (i = 0; i < aclass.length; i++) {
          // positions translates a row into its image position when a mask was used.
          single[positions == null ? aclass[i] : positions[aclass[i]]] = true;
        }
        surfaces[m] = ratioSurface(size[0], size[1], size[2], single);
      }
    }

    // The order matches what clustering unpacks: means, deviations, nearest distances and
    // clusters, column-wise values, clusters and columns, colours, counts, ratios and member
    // lists.
    return new Object[]{mean, stdev, dist2DimMin, neighbor, mindist2Dim, neighbor2Dim, mindim2Dim, colors, pixPerClass, surfaces, dt2cl};
  }


  
  
  /**
   *  This method sorts the cluster data.
   *
   * @param order : sort order; a list of cluster indices, or starting with 'm' (by magnitude) or 's' (by size, descending)
   * @param means : array of means for all clusters
   * @param stddevs : array of standard deviations for all clusters
   * @param weights : array of cluster weights
   * @param labels : array of cluster labels
   * @param members : array of assignments for all data point to clusters
   * @param colors : 2-D image
   * @param hasColor : true if it is a color image
   * @param imageType : image type; 4 selects three color bands starting at stride
   * @param stride : stride value according to the image size
   * @return newDat : return description of all sorted data (0: order, 1: means, 2: stddevs, 3: minDist,
   *         4: minDistI, 5: maxDim, 6: maxDimI, 7: maxDimD, 8: colors, 9: member counts, 10: weights,
   *         11: labels, 12: members)
   */
  
  public static Object[] sortClustData(String order, float[][] means,
            float[][] stddevs, double[] weights, int[] labels,
            int[][] members, float[][] colors, boolean hasColor, int imageType, int stride) {
            
    // mag is the magnitude used for 'm' ordering: for code 4 the Euclidean norm of the three
    // colour means from column stride, e.g. {3, 4, 0} gives 5; otherwise the mean in column
    // stride.
    float[] mag = new float[members.length];
    if (imageType == 4)
      for (int i = 0; i < members.length; i++) {
        mag[i] = (float) Math.sqrt(Math.pow(means[i][stride + 0], 2) +
            Math.pow(means[i][stride + 1], 2) + Math.pow(means[i][stride + 2], 2));
      } else
        for (int i = 0; i < members.length; i++)
          mag[i] = means[i][stride];
          
    int[] sort = new int[members.length];
    for (int i = 0; i < members.length; i++)
      sort[i] = i;
    // Without an order the identity is kept. Text that fails to parse leaves the identity, a
    // parsed list shorter than the cluster count is padded with identity indices, and text
    // starting with 'm' or 's' then replaces the order.
    if (order != null) {
      try {
        sort = xInputArgs.parseNvariablesInt(order);
      } catch (Exception ex2) {
      }
      // For 4 clusters a parsed list {a, b} becomes {a, b, 2, 3}.
      if (sort.length < members.length) {
        int[] s = new int[members.length];
        System.arraycopy(sort, 0, s, 0, sort.length);
        for (int i = sort.length; i < members.length; i++)
          s[i] = i;
        sort = s;
      }
      if (order.charAt(0) == 'm') // magnitude
        sort = xSort.sort(mag);
      else if (order.charAt(0) == 's') { // size
        // The size order is the reverse of the order xSort.sort gives for the member counts.
        int[] sz = new int[members.length];
        for (int i = 0; i < members.length; i++)
          sz[i] = members[i].length;
        int[] mo = xSort.sort(sz);
        sort = new int[sz.length];
        for (int i = 0; i < sort.length; i++)
          sort[i] = mo[sort.length - 1 - i];
      }
    }
    // Indices past the last cluster are clamped to it.
    for (int i = 0; i < members.length; i++)
      if (sort[i] >= members.length)
        sort[i] = members.length - 1;
        
    // Entry i of every sorted table takes old cluster sort[i], so sort lists old cluster numbers
    // in their new order.
    int[][] newMembers = new int[members.length][];
    for (int i = 0; i < members.length; i++)
      newMembers[i] = members[sort[i]];
    members = newMembers;
    newMembers = null;
    float[][] newMeans = new float[members.length][];
    for (int i = 0; i < members.length; i++)
      newMeans[i] = means[sort[i]];
    means = newMeans;
    float[][] newStdDevs = new float[members.length][];
    for (int i = 0; i < members.length; i++)
      newStdDevs[i] = stddevs[sort[i]];
    stddevs = newStdDevs;
    // Surface ratios and center numbers follow the same reordering when present.
    if (weights != null) {
      double[] w = new double[members.length];
      for (int i = 0; i < members.length; i++)
        w[i] = weights[sort[i]];
      weights = w;
    }
    if (labels != null) {
      int[] l = new int[members.length];
      for (int i = 0; i < members.length; i++)
        l[i] = labels[sort[i]];
      labels = l;
    }
    // Neighbour distances are recomputed on the sorted means, since the cluster numbers they refer
    // to have changed; the rules match calcMinDeviations.
    double[] minDist = new double[members.length];
    Arrays.fill(minDist, Double.MAX_VALUE);
    int[] minDistI = new int[members.length];
    double[] maxDim = new double[members.length];
    Arrays.fill(maxDim, Double.MAX_VALUE);
    int[] maxDimI = new int[members.length];
    int[] maxDimD = new int[members.length];
    for (int i = 0; i < members.length; i++) {
      double[] distI = new double[members.length];
      double[] distD = new double[members.length];
      int[] distDim = new int[members.length];
      for (int j = 0; j < members.length; j++)
        for (int d = 0; d < means[i].length; d++) {
          double dist = means[i][d] - means[j][d];
          distI[j] += Math.pow(dist, 2);
          if (i != j && Math.abs(dist) > distD[j]) {
            distD[j] = Math.abs(dist);
            distDim[j] = d;
          }
        }
      for (int j = 0; j < members.length; j++)
        distI[j] = Math.sqrt(distI[j]);
      for (int j = 0; j < members.length; j++) {
        if (i != j && distI[j] < minDist[i]) {
          minDist[i] = distI[j];
          minDistI[i] = j;
        }
        if (i != j && distD[j] < maxDim[i]) {
          maxDim[i] = distD[j];
          maxDimI[i] = j;
          maxDimD[i] = distDim[j];
        }
      }
    }
    
    // color prototype of each cluster as RGB value
    
    int[] newColors = null;
    // Mean colours come from the coordinate data at columns stride to stride + 2 and are computed
    // when hasColor is set and the code is 4; each mean must lie in 0..255 for the Color
    // constructor.
    if (hasColor && imageType == 4) {
      newColors = new int[members.length];
      for (int i = 0; i < members.length; i++) {
        int[] memb = members[i];
        // use averaging of color values of all member vectors as the color prototype
        float[] colorsR = new float[memb.length];
        float[] colorsG = new float[memb.length];
        float[] colorsB = new float[memb.length];
        for (int m = 0; m < memb.length; m++) {
          colorsR[m] += (int) colors[memb[m]][stride + 0];
          colorsG[m] += (int) colors[memb[m]][stride + 1];
          colorsB[m] += (int) colors[memb[m]][stride + 2];
        }
        double[] meanR = xStatistics.meanStdDev(colorsR);
        double[] meanG = xStatistics.meanStdDev(colorsG);
        double[] meanB = xStatistics.meanStdDev(colorsB);
        newColors[i] = new Color((int) meanR[0], (int) meanG[0], (int) meanB[0]).getRGB();
      }
    }
    
    // initialize member tables
    
    int[] memClass = new int[members.length];
    // memClass is the member count of each sorted cluster.
    for (int m = 0; m < members.length; m++)
      memClass[m] = members[m].length;
      
    return new Object[] {sort, means, stddevs, minDist, minDistI, maxDim,
        maxDimI, maxDimD, newColors, memClass, weights, labels, members};
  }
  
  /**
   *  Computing the surface-to-size ratio of a (binary) region with specified connectivity.
   *
   * @param width : image width
   * @param height : image height
   * @param depth : image depth
   * @param mask : include a point in the computation
   * @return ratio : value of surface to size ratio
   */
  
  public static double ratioSurface(int width, int height, int depth, boolean[] mask) {
    // The ratio is boundary members over all members, where a member is boundary if a 4-neighbour
    // in 2D or 6-neighbour in 3D inside the image is not a member; neighbours outside the image
    // are ignored. A 3 by 3 block inside a 5 by 5 image has 8 boundary pixels of 9, ratio 0.889;
    // an empty mask gives 0/0, NaN.
    int surface = 0;
    int size = 0;
    if (depth == 1) {
      Object[] neigh = createNeighbours(width, height);
      int[] offset = (int[]) neigh[0];
      int[] incX = (int[]) neigh[1];
      int[] incY = (int[]) neigh[2];
      int p = 0;
      for (int y = 0; y < height; y++)
        for (int x = 0; x < width; x++) {
          if (mask[p]) {
            size++;
            boolean surf = false;
            // The bounds test checks the neighbour's coordinates, so p + offset[n] never wraps
            // into the next row.
            for (int n = 0; !surf && n < offset.length; n++)
              if ((0 <= x + incX[n] && x + incX[n] < width) && (0 <= y + incY[n] && y + incY[n] < height) && !mask[p + offset[n]])
                surf = true;
            if (surf)
              surface++;
          }
          p++;
        }
    } else {
      // In 3D the six face neighbours are checked with the same bounds test on all three axes.
      Object[] neigh = createNeighbours(width, height, depth);
      int[] offset = (int[]) neigh[0];
      int[] incX = (int[]) neigh[1];
      int[] incY = (int[]) neigh[2];
      int[] incZ = (int[]) neigh[3];
      int p = 0;
      for (int z = 0; z < depth; z++)
        for (int y = 0; y < height; y++)
          for (int x = 0; x < width; x++) {
            if (mask[p]) {
              size++;
              boolean surf = false;
              for (int n = 0; !surf && n < offset.length; n++)
                if ((0 <= x + incX[n] && x + incX[n] < width) && (0 <= y + incY[n] && y + incY[n] < height) && (0 <= z + incZ[n] && z + incZ[n] < depth) && !mask[p + offset[n]])
                  surf = true;
              if (surf)
                surface++;
            }
            p++;
          }
    }
    return surface / (double) size;
  } // ratioSurface
  
  /**
   *  Create array for n neighbours. Utility function, needed by <i>ratioSurface()</i>
   *
   *  @see #ratioSurface(int, int, int, boolean[])
   *
   * @param width : image width
   * @param height : image height
   * @return a set of 3 arrays : always 4 neighbours, Conn1
   */
  
  public static Object[] createNeighbours(int width, int height) {
    // The four neighbours come out as (0,-1), (-1,0), (1,0), (0,1); for width 5 the offsets are
    // {-5, -1, 1, 5}.
    int[] incX;
    int[] incY;
    int[] offsets;
    int conn = 1; // connectivity : neighbours at city-block distance 1
    incX = new int[4];
    incY = new int[incX.length];
    // create templates for neighbours
    int curr = 0;
    for (int y = -1; y <= 1; y++)
      for (int x = -1; x <= 1; x++)
        if ((x == 0 || y == 0) && (Math.abs(x) + Math.abs(y) == conn)) {
          incX[curr] = x;
          incY[curr] = y;
          curr++;
        }
    offsets = new int[incX.length];
    for (int n = 0; n < offsets.length; n++)
      offsets[n] = incX[n] + incY[n] * width;
    return new Object[] {offsets, incX, incY};
  }
  
  /**
   *  Same as above, but for 3D. Utility function, needed by <i>ratioSurface()</i>
   *
   *  @see #ratioSurface(int, int, int, boolean[])
   *
   * @param width : image width
   * @param height : image height
   * @param depth : image depth
   * @return a set of 4 arrays
   */
  
  public static Object[] createNeighbours(int width, int height, int depth) {
    // The six face neighbours come out in z, y, x order; for width 5 and height 4 the offsets are
    // {-20, -5, -1, 1, 5, 20}.
    int[] incX;
    int[] incY;
    int[] incZ;
    int[] offsets;
    int conn = 1; // connectivity : neighbours at city-block distance 1
    incX = new int[6];
    incY = new int[incX.length];
    incZ = new int[incX.length];
    // create templates for neighbours
    int curr = 0;
    for (int z = -1; z <= 1; z++)
      for (int y = -1; y <= 1; y++)
        for (int x = -1; x <= 1; x++)
          if ((x == 0 || y == 0 || z == 0) && (Math.abs(x) + Math.abs(y) + Math.abs(z) == conn)) {
            incX[curr] = x;
            incY[curr] = y;
            incZ[curr] = z;
            curr++;
          }
    offsets = new int[incX.length];
    for (int n = 0; n < offsets.length; n++)
      offsets[n] = incX[n] + incY[n] * width + incZ[n] * width * height;
    return new Object[] {offsets, incX, incY, incZ};
  }
  
  /**
   * Notifies that a message was sent by a K-Means object.  This
   * method is called by a KMeansF object.
   *
   * @param msg String representation of the message.
   *
   */
  public void kmeansMessage(String msg) {
    // K-means progress messages are printed only when logging was asked for.
    if (doLog) ps.println(msg);
  }
  
  /**
   * Notifies that the K-Means object came to an end.  This
   * method is called by a KMeansF object.
   *
   * @param kmc ClusterF[] array obtained as result of KMeans.
   * @param time Time taken to complete K-Means (in milliseconds).
   * @see ClusterF
   */
  public void kmeansComplete(ClusterF[] kmc, long time) {
    // Completion logs time and cluster count when logging, then unregisters the listener.
    if (doLog) {
      ps.println("K-Means complete: processing time (ms) = " + time);
      ps.println("Number of clusters: " + kmc.length);
    }
    cleanupAfterKMeans();
  }
  
  /**
   * Unregisters this listener once; clearing mKMeans makes a second call do nothing.
   */
  private void cleanupAfterKMeans() {
    if (mKMeans != null) {
      mKMeans.removeKMeansListener(this);
      mKMeans = null;
    }
  }
  
  /**
   * Notifies that K-Means was aborted for some reason.  This
   * method is called by a KMeansF object.
   *
   * @param t Throwable representing the cause of the problem.
   */
  public void kmeansError(Throwable t) {
    // The listener is removed first, then the cause is reported whatever the log flag: an
    // InsufficientMemoryException gets a short hint, any other throwable its full stack trace.
    cleanupAfterKMeans();
    if (t instanceof InsufficientMemoryException) {
      ps.println("K-Means aborted because of insufficient memory.");
      ps.println("Insufficient memory is available.  Try reducing the \n" +
          "number of coordinates and/or the number of clusters.");
    } else {
      // Print stack trace to the log stream.
      StringWriter sw = new StringWriter();
      t.printStackTrace(new PrintWriter(sw));
      ps.println(sw.toString());
    }
  }
  


// text summary of the clusters, full or compact
  public static String infoStr(boolean isVolume,int[] nPix,double[] ratSurfPix,float[][] gVal,float[][] gStd,String[] volLabel,float[] weight,int refIdx,double[] minSdTot,
          int[] minSdTotMi,double[] minSdMax,int[] minSdMaxPi,int[] minSdMaxIi,String method,String[] pixLabel,String[] groupName,int[] colRGB,int dec,boolean compact) {

    // The surface ratios are copied and turned into percent, so the caller's fractions stay
    // unchanged; 0.125 is printed as 12.5.
    double[] aSurfPix=new double[ratSurfPix.length];
    System.arraycopy(ratSurfPix, 0, aSurfPix, 0, ratSurfPix.length);
    for (int ci=0;ci<aSurfPix.length;ci++) aSurfPix[ci]*=100;
    // maxima used to size every data column; the MAX_VALUE no-value markers, printed as NaN, are
    // left out
    int siz=1;
    // The maxima start at 1, so every width derived from them is at least 2.
    double max=1;
    double max2=1;
    int dig2= 1;
    double max4= 1;
    int dig4= 1;
    int max6= 1;
    double maxS=1;
    double maxST=1;
    // dig2, dig4 and max6 track the largest cluster and column indices printed, so those columns
    // get wide enough as well.
    for (int ci=0;ci<nPix.length;ci++) {
      siz=nPix[ci]>siz? nPix[ci]:siz;
      max=aSurfPix[ci]>max && ratSurfPix[ci]!=Float.MAX_VALUE? aSurfPix[ci]:max;
      max2=minSdTot[ci]>max2 && minSdTot[ci]!=Double.MAX_VALUE? minSdTot[ci]:max2;
      dig2=minSdTotMi[ci]>dig2? minSdTotMi[ci]:dig2;
      max4=minSdMax[ci]>max4 && minSdMax[ci]!=Double.MAX_VALUE? minSdMax[ci]:max4;
      dig4=minSdMaxPi[ci]>dig4? minSdMaxPi[ci]:dig4;
      max6=minSdMaxIi[ci]>max6? minSdMaxIi[ci]:max6;
      for (int ca=0;ca<gVal[ci].length;ca++) {
        maxS=Math.abs(gVal[ci][ca])>maxS?Math.abs(gVal[ci][ca]):maxS;
        maxST=Math.abs(gStd[ci][ca])>maxST?Math.abs(gStd[ci][ca]):maxST;
      }
    }
    // Widths follow ceil(log10(x + 0.0001)) + 1: 12 clusters give 3, and a largest count of 1500
    // pixels gives 5.
    int dig0= (int)(Math.ceil(Math.log(nPix.length+0.0001)/Math.log(10))+1); // digits per cluster number
    int digp=0;
    if (pixLabel!=null) for (int i=0;i<pixLabel.length;i++)
      digp=pixLabel[i].length()>digp? pixLabel[i].length():digp;
    int dig= (int)(Math.ceil(Math.log(siz+0.0001)/Math.log(10))+1); // digits per pixel
    int dig3= (int)(Math.ceil(Math.log(max+0.0001)/Math.log(10))+1); // digits per ratSurfProc
    int dig5= (int)(Math.ceil(Math.log(max2+0.0001)/Math.log(10))+1); // digits per minSdTot
    int dig6= (int)(Math.ceil(Math.log(dig2+0.0001)/Math.log(10))+1); // digits per cluster for minSdTot
    int dig7= (int)(Math.ceil(Math.log(max4+0.0001)/Math.log(10))+1); // digits per minSdMax
    int dig8= (int)(Math.ceil(Math.log(dig4+0.0001)/Math.log(10))+1); // digits per cluster for minSdMax
    int dig9= (int)(Math.ceil(Math.log(max6+0.0001)/Math.log(10))+1); // digits per volume for minSdMax
    int dig10= (int)(Math.ceil(Math.log(maxS+0.0001)/Math.log(10))+1); // digits per mean[volume]
    int dig11= (int)(Math.ceil(Math.log(maxST+0.0001)/Math.log(10))+1);// digits per std[volume]

    String info="";
    String format0;
    // non-empty volume labels only
    int nVol=0;
    // Only non-empty captions are listed, so each colour image appears once in the image list.
    for (int i=0;i<volLabel.length;i++) if (volLabel[i].length()>0) nVol++;
    String[] volLabels=new String[nVol];
    int vi=0;
    for (int i=0;i<volLabel.length;i++) if (volLabel[i].length()>0) volLabels[vi++]=volLabel[i];

    if (!compact) {
    	
	    // The full form starts with the method, the list of images with weights and the main
	    // image, then a heading row and one row per cluster.
	    info="Clustering with "+method+"\n\n";
	    
    	if (!isVolume) info+="Single images:\n";
	    else info+="Image volumes:\n";
	    info+=volLabel[refIdx]+"\n";
	    // Image numbers are zero-padded to the digit count of the number of images, e.g. 12 images
	    // give '03'.
	    int digv=(int)(Math.ceil(Math.log((double)volLabels.length+0.0001)/Math.log(10)));
	    // weight and groupName are indexed by position in the non-empty list, so a colour image
	    // uses a single weight entry.
	    for (int i=0;i<volLabels.length;i++)
	    	if ((groupName!=null)&&(i<groupName.length))
	    		info+=xFormat.sprintf("%0"+digv+"d - %s - %s, weight %f\n",new xParam().put(i).put(groupName[i]).put(volLabels[i]).put(weight[i]));
	    	else
	    		info+=xFormat.sprintf("%0"+digv+"d - %s, weight %f\n",new xParam().put(i).put(volLabels[i]).put(weight[i]));
	    info+="\n";
      info+="Main data for clustering: ";
      info+=volLabel[refIdx]+"\n\n";
	    
    if (pixLabel==null) format0="No.%"+dig0+"d    mean (std):";
    else      format0="No.%"+dig0+"d %"+digp+"s:    mean (std):";
    String format1="    # pixels:%"+dig+"d";
    // With dec < 0 a value field is nine characters with 8 - digits decimals; a largest percentage
    // of 45 gives dig3 = 3 and '%9.5f', while dec = 2 gives '%6.2f'.
    String format3=(dec<0)? ("    ratSurfProc:%9."+(8-dig3)+"f"):("    ratSurfProc:%"+((dig3+1)+dec)+"."+dec+"f");
    String format5=(dec<0)? ("    minDiffTot:%9."+(8-dig5)+"f (@clust%"+(dig6)+"d)"):("    minDiffTot:%"+((dig5+1)+dec)+"."+dec+"f (@clust%"+(dig6)+"d)");
    String format7=(dec<0)? ("    minDiffMax:%9."+(8-dig7)+"f (@clust%"+(dig8)+"d, @ima%"+(dig9)+"d)"):("    minDiffMax:%"+((dig7+1)+dec)+"."+dec+"f (@clust%"+(dig8)+"d, @ima%"+(dig9)+"d)");
    String format9=(dec<0)? ("%9."+(8-dig10)+"f (%9."+(8-dig11)+"f)  "):("%"+((dig10+1)+dec)+"."+dec+"f (%"+((dig11+1)+dec)+"."+dec+"f)  ");

    // len00 is the width of the row prefix and len01 that of one mean (std) cell, measured by
    // formatting sample values; the heading is built from them.
    int len00; if (pixLabel==null) len00=xFormat.sprintf(format0,new xParam().put(0)).length();
    else           len00=xFormat.sprintf(format0,new xParam().put(0).put(" ")).length();
    int len01= xFormat.sprintf(format9,new xParam().put(gVal[0][0]).put(gStd[0][0])).length();
    // The heading starts as blanks under the row prefix; each column caption is then padded or cut
    // to one cell width minus the separating space, so it lines up with the values.
    String gap="                                                        ".substring(0,len00);

    if (groupName!=null){
	    int gco=0;
	    for (int gi=0;gi<volLabel.length;gi++)
		    if ((gco<groupName.length)&&(volLabel[gi].length()>0))
		    gap+=" "+(groupName[gco++]+"                                ").substring(0,len01-1);
	    else
		    gap+=" "+("                                ").substring(0,len01-1);
    }
    else
    for (int gi=0;gi<volLabel.length;gi++)
    gap+=" "+(volLabel[gi]+"                                ").substring(0,len01-1);

    info+=gap+"\n";

  for (int Pi=0;Pi<nPix.length;Pi++)  {

// write the column of mean global values 
    if (pixLabel==null) info+=xFormat.sprintf(format0,new xParam().put(Pi));		
    else 		info+=xFormat.sprintf(format0,new xParam().put(Pi).put(pixLabel[Pi]));
    String dum="";
    for (int ca=0;ca<gVal[Pi].length;ca++)
    	dum+=xFormat.sprintf(format9,new xParam().put(gVal[Pi][ca]).put(gStd[Pi][ca]));
    info+=dum+xFormat.sprintf(format1,new xParam().put(nPix[Pi]));

    // A ratio still at the float maximum is printed as NaN.
    if (ratSurfPix[Pi]==Float.MAX_VALUE) info+="    ratSurfProc: NaN";
    else info+=xFormat.sprintf(format3,new xParam().put(aSurfPix[Pi]));

    // A cluster without another cluster keeps the MAX_VALUE marker from the distance step and is
    // printed as NaN with cluster 0.
    if (minSdTot[Pi]==Double.MAX_VALUE) info+="    minDiffTot: NaN (@clust 0)";
    else                                info+=xFormat.sprintf(format5,
  	                                                                                new xParam().put(minSdTot[Pi]).put(minSdTotMi[Pi]));
    if (minSdMax[Pi]==Double.MAX_VALUE) info+="    minDiffMax: NaN (@clust 0)";
    else                                info+=xFormat.sprintf(format7,
  	                                                                                new xParam().put(minSdMax[Pi]).put(minSdMaxPi[Pi]).put(minSdMaxIi[Pi]));
// color of the cluster (none for gray-level output)
    if (colRGB!=null) {
    // The colour column shows the cluster colour as three channels from 0 to 255.
    Color col=new Color(colRGB[Pi]);
    info+=xFormat.sprintf("    color:%4d,%4d,%4d\n",new xParam().put(col.getRed()).put(col.getGreen()).put(col.getBlue()));
    } else info+="\n"; // the line still ends without a colour
    }
    } else {
	    // In the compact form each row starts with the pixel count, zero-padded, plus the colour
	    // as six hex digits when colours exist, or with the cluster label.
	    String format1; if (pixLabel==null) {
		    if (colRGB!=null) format1="pix%0"+(dig-1)+"d_%s";
		    else							format1="pix%0"+(dig-1)+"d";
	    } else format1="%"+digp+"s";


	    String format9=(dec<0)? ("%9."+(8-dig10)+"f  "):("%"+((dig10+1)+dec)+"."+dec+"f  ");
    int len00; if (pixLabel==null) len00=xFormat.sprintf(format1,new xParam().put(siz)).length();
    else           len00=xFormat.sprintf(format1,new xParam().put(" ")).length();
      int len01=xFormat.sprintf(format9,new xParam().put(gVal[0][0])).length();

    // The heading line starts with '#'.
    String gap="#                                                        ".substring(0,len00+1);

    if (groupName!=null){
      int gco=0;
      for (int gi=0;gi<volLabel.length;gi++)
        if ((gco<groupName.length)&&(volLabel[gi].length()>0))
          gap+=" "+(groupName[gco++]+"                                ").substring(0,len01-1);
        else
          gap+=" "+("                                ").substring(0,len01-1);
    }
    else
      for (int gi=0;gi<volLabel.length;gi++)
        gap+=" "+(volLabel[gi]+"                                ").substring(0,len01-1);

    // header with collapsed spaces, then the aligned one
    String gapShort=gap;
    // The first heading line repeats the second with every run of spaces cut to one, e.g. 'a   b'
    // becomes 'a b'.
    while (gapShort.indexOf("  ")>=0)
      gapShort=gapShort.substring(0,gapShort.indexOf("  "))+gapShort.substring(gapShort.indexOf("  ")+1);
    info+=gapShort+"\n";
    info+=gap+"\n";

    for (int Pi=0;Pi<nPix.length;Pi++)  {
      if (pixLabel==null) {
      	String dum=""; if (colRGB!=null) { 
      		// Adding 2^24 strips the alpha byte of a packed opaque colour: red, -65536, gives
      		// 16711680, whose base-16 form has six digits; the zero prefix and the last six
      		// characters keep the field at six digits for colours with smaller values too.
      		dum=""+((int)(Math.pow(2,24))+colRGB[Pi]);
      		dum="000000"+xConvertBase.xConvertBaseN(dum,10,16);
      		dum=dum.substring(dum.length()-6);
      		info+=xFormat.sprintf(format1,new xParam().put(nPix[Pi]).put(dum));		
      	} else 
      		info+=xFormat.sprintf(format1,new xParam().put(nPix[Pi]));		
      }	else 	info+=xFormat.sprintf(format1,new xParam().put(pixLabel[Pi]));
      
      String dum1="";
      for (int ca=0;ca<gVal[Pi].length;ca++) {
      	dum1+=xFormat.sprintf(format9,new xParam().put(gVal[Pi][ca]));
      } info+=dum1+"\n";
    }
  }
  return info;
}
/*  plots the mean values (and optionally the std bars) of each cluster per image */
public static void plots(
    int nGplot,
    String plotPath,
    String id,
    String[] labels,
    int sizX,
    int sizY,
    int taiV,
    int n,
    int[] colRGB,
    float gVal[][],
    float gStd[][],
    String[] caps,
    boolean exitOnClose)
{

  // nGplot selects the style: 4, 5, 8 and 9 use the sampled (Gaussian) curves, 6 and up use one panel per cluster,
  // and 3, 5, 7 and 9 add std bars.
  if (nGplot>1){

    // All drawing goes through one xPlot window whose frame holds one shared panel or, for types
    // above 5, one panel per cluster.
    xPlot plotW;

    // n is cut to the number of clusters that have means.
    if (gVal.length<n) n=gVal.length;
    String titStr="cluster image "+id;
    plotW=new xPlot(titStr,plotPath,sizX,sizY);
    // frame.fakty is set to 1 minus 0.025 per extra cluster, e.g. 0.9 for five clusters.
    plotW.frame.fakty=1-(n-1)*0.025;
    plotW.caps=caps;
    if (nGplot>5) plotW.frame.setNumXY(1,n);

    // Without captions the x axis reads 'image No.'.
    plotW.unitX="image"; if (caps==null) plotW.unitX+=" No.";
    plotW.unitY="Value";

    // gray-level output has no colour table: xPlot's own colours are used
    Color[] colCle=(colRGB==null)?null:new Color[colRGB.length];
    for (int cnt=0;colRGB!=null && cnt<colRGB.length;cnt++) colCle[cnt]=new Color(colRGB[cnt]);
    plotW.cols=colCle;

    // Gaussian curves for 4, 5, 8, 9 only
    Object[] params=graphFunct(taiV,n,gVal,nGplot==4 || nGplot==5 || nGplot>=8);
    double[] tabX=(double[])params[0];
    double[][] tabY=(double[][])params[1];
    String[] labe=null;
    // Clusters without labels are called c0, c1 and so on.
    if (labels==null) {
      labe=new String[n];
      for (int i=0;i<n;i++) labe[i]="c"+i;
    }
    else labe=labels;

    plotW.labels=labe;
    plotW.labPos=2;
    plotW.doGrid=true;

    double[] extY=null, extYmin=null;
    // For separate panels each cluster's column of tabY is drawn in its own panel with its own
    // colour and label; the y extent of each panel is kept for the std bars.
    if (nGplot>5) {
      extY=new double[n];
      extYmin=new double[n];
      for (int c=0;c<n;c++) {
        double[] tabYC=new double[tabY.length];
        for (int gg=0;gg<tabY.length;gg++) {
          tabYC[gg]=tabY[gg][c];
          
        }
        Color[] colCle1=new Color[1];
        colCle1[0]=(colRGB==null)?Color.black:new Color(colRGB[c]);
        plotW.cols=colCle1;
        String[] Lafr=new String[1];
        Lafr[0]=labe[c];
        plotW.labels=Lafr;
        plotW.frame.setPosXY(0,c);
        
        // A panel whose values are all NaN is not drawn, though its extent is still read
        // afterwards.
        boolean isOK=false;
        for (int gg=0;gg<tabY.length;gg++) {
        	Double Db=new Double(tabYC[gg]);
          if (!Db.isNaN())		isOK=true;
        }  
        if (isOK)   plotW.plotVals(tabX,tabYC);
        extY[c]=plotW.maxvalY;
        extYmin[c]=plotW.minvalY;
      }
    }else plotW.plotVals(tabX,tabY);

    // gray-level output has no colour table: the std bars take the curves' colours (black without curves)
    if (colCle==null) { colCle=new Color[n]; for (int c=0;c<n;c++) colCle[c]=(plotW.cols==null)?Color.black:plotW.cols[c%plotW.cols.length]; }
    // Types 3, 5, 7 and 9 add a bar from mean - std to mean + std at each column, with a small
    // triangle at each end.
    if ((nGplot==3)||(nGplot==5)||(nGplot==7)||(nGplot==9))
      for (int c=0;c<n;c++){
        if (nGplot>5) {
          plotW.frame.setPosXY(0,c);
          plotW.maxvalY=extY[c];
          plotW.minvalY=extYmin[c];
        }
        for (int i=0;i<taiV;i++){
          // In a shared panel the bars of different clusters are shifted sideways by 0.01 per
          // cluster around the middle: with 4 clusters the offsets are -0.02, -0.01, 0 and 0.01.
          double offsetX=(c-n/2)*0.01;
          if (nGplot>5) offsetX=0.0;
          double[] xD=new double[3];
          double[] yD=new double[3];
          xD[0]=xD[1]=xD[2]=i+offsetX;
          yD[0]=gVal[c][i]-gStd[c][i];
          yD[1]=gVal[c][i];
          yD[2]=gVal[c][i]+gStd[c][i];
          plotW.frame.setThick(2);
          plotW.frame.setColor(colCle[c]);
          plotW.plotFunct(xD,yD);

          // Each end mark is a triangle spanning 1/50 of the largest x value, pointing inward by
          // 1/50 of the largest y value.
          double[][] traceF=new double[3][2];
          traceF[0][0]=i-plotW.maxvalX/100+offsetX;traceF[1][0]=i+plotW.maxvalX/100+offsetX;traceF[2][0]=i+offsetX;
          traceF[0][1]=traceF[1][1]=traceF[2][1]=gVal[c][i]-gStd[c][i];
          traceF[2][1]+=plotW.maxvalY/50;
          plotW.frame.setColor(colCle[c]);
          plotW.plotShape(traceF,colCle[c]);

          traceF[0][0]=i-plotW.maxvalX/100+offsetX;traceF[1][0]=i+plotW.maxvalX/100+offsetX;traceF[2][0]=i+offsetX;
          traceF[0][1]=traceF[1][1]=traceF[2][1]=gVal[c][i]+gStd[c][i];
          traceF[2][1]-=plotW.maxvalY/50;
          plotW.frame.setColor(colCle[c]);
          plotW.plotShape(traceF,colCle[c]);
        }
      }

    // Stretching and shifting the frame happens only when plotPath is null.
    if ((nGplot>5)&&(plotPath==null)){
      plotW.frame.stretch(0.0,5.0,0.0,0.0);
      plotW.frame.shift(-30.0,5.0);
    }
    // The window ends the program on closing only when exitOnClose is true.
    plotW.frame.exitOnClose=exitOnClose;
    plotW.frame.plotNow();
  }
}
/*  curves per cluster, optionally smoothed with gaussian kernels */
private static Object[] graphFunct(int taiV,int n,float[][] gVal,boolean isSpline){
  // Returns the x positions and a [point][cluster] table of y values.
  double[] tabX=null;
  double[][] tabY=null;
  // Without smoothing each column index i is one point with the cluster means as y.
  if (!isSpline) {
    tabX=new double[taiV];
    tabY=new double[taiV][n];
    for (int i=0;i<taiV;i++){
      tabX[i]=i;
      for (int c=0;c<n;c++)
        tabY[i][c]=gVal[c][i];
    }
  } else {
    // Smoothing samples 100 points per column and sums Gaussian kernels of width 0.1 around each
    // mean; at x = i the other kernels add exp(-50) or less, so the curve passes through each
    // mean. Three columns give 300 points from 0 to 2.99.
    int ratR=100; // interp ratio
    double bandW0=0.1;
    tabX=new double[ratR*taiV];
    tabY=new double[ratR*taiV][n];
    for (int c=0;c<n;c++) {
      for (int i1=0;i1<ratR*taiV;i1++) {
        tabX[i1]=(double)i1/ratR;
        tabY[i1][c]=0;
        for (int i=0;i<taiV;i++) {
          tabY[i1][c]+=gVal[c][i]*Math.exp(-Math.pow(tabX[i1]-i,2)/(2*bandW0*bandW0));
        }
      }
    }
  }
  Object[] toRe=new Object[2];
  toRe[0]=tabX;
  toRe[1]=tabY;
  return toRe;
}

  //--- prints the points, grouped by cluster when indices are given
  public static void printPointsList(float[][] dataPoints,int[][] indexClusters,String title)
  {
	    // With index lists each cluster prints an optional title line and then its member rows;
	    // negative indices and null lists are skipped.
	    if (indexClusters != null) {
	      int k0 = indexClusters.length;
	      for (int k = 0; k < k0; k++) {
	        int[] indexCluster = indexClusters[k];
	        if (indexCluster!=null){
	          if (title!=null) ps.println(title+" "+k+":");
	          int n0 = indexCluster.length;
	          for (int i = 0; i < n0; i++) {
	            int j=indexCluster[i];
	            if (j>=0) {
	              int dim0 = dataPoints[j].length;
	              for (int d = 0; d < dim0 - 1; d++)
	                ps.print(dataPoints[j][d] + ", ");
	              // The last value of a row ends the line without a trailing comma.
	              ps.println(dataPoints[j][dim0 - 1]);
	            }
	          }
	        }
	      }
	    }
	    else {
	      // Without index lists every non-null row is printed in order.
	      int n0 = dataPoints.length;
	      for (int i = 0; i < n0; i++) {
	        float[] coord = dataPoints[i];
	        if (coord!=null){
	          int dim0 = coord.length;
	          for (int d = 0; d < dim0 - 1; d++)
	            ps.print(coord[d] + ", ");
	          ps.println(coord[dim0 - 1]);
	        }
	      }
	    }
	  }


}
