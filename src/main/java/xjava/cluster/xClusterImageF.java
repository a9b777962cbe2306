package xjava.cluster;

import java.awt.Color;
import java.io.PrintStream;
import java.util.Calendar;
import xjava.utilities.xArgs;
import xjava.utilities.xList;
import xjava.utilities.xTimer;

/**
 * This program provides clustering on one or more gray level or RGB images and volumes.<BR> 
 * The first image or image volume specified is considered as the main image or image volume.<BR> 
 * The clustered output image or image volume refers to this main data.
 */
public class xClusterImageF implements KMeansListenerF {

	/**
	 * Shared output stream for all messages. It is public and static, so it can be redirected
	 * before main runs.
	 */
	public static PrintStream ps = System.out;

	private KMeansF mKMeans;
	private boolean doLog;

	/**
	 * Program starter.
	 */
	public static void main(String[] argv) {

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
		// This takes the default of maxIter at declaration time (500), so giving -m does not
		// change the k-means initialization count for EM clustering; only -ek does.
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
		int numDigits = -1;
		int doDisplay = 0;
		// This single-element array only holds the display default for the help text.
		int[] displayDefault = new int[] { doDisplay };
		boolean verbose = false;

		// With no arguments, the usage text is printed instead of running.
		if (argv.length == 0)
			argv = new String[] { "-u" };

		// The help texts concatenate the current values of the variables, so they must keep their
		// defaults until this call; they are overwritten only after it returns.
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
						.put("-cf  <preamble>", 's', "Path to file containing the cluster centers for clustering by minimizing the distance to predefined cluster centers, see option -t 3.  (Default: '"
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

		// Each slot of argObject matches one put() call above, in the same order, so the index is
		// advanced once per option whether or not the option was given. Adding, removing or
		// reordering an option above without doing the same here shifts every later value onto the
		// wrong variable.
		int argObjectIndex = 0;

		// Backslashes become forward slashes so Windows-style paths work on every platform. The
		// centers path and the preamble are kept as given.
		if (argObject[argObjectIndex++] != null) {
			inputPaths = (String[]) argObject[argObjectIndex - 1];
			for (int i = 0; i < inputPaths.length; i++)
				inputPaths[i] = inputPaths[i].replace('\\', '/');
		}

		if (argObject[argObjectIndex++] != null)
			outPath = ((String) argObject[argObjectIndex - 1]).replace('\\', '/');

		if (argObject[argObjectIndex++] != null)
			preamble = (String) argObject[argObjectIndex - 1];

		if (argObject[argObjectIndex++] != null)
			maskPath = ((String) argObject[argObjectIndex - 1]).replace('\\', '/');

		if (argObject[argObjectIndex++] != null)
			clustImaPath = ((String) argObject[argObjectIndex - 1]).replace('\\', '/');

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

		// The seed arrives as an Integer, so only seeds in the int range can be given, though the
		// variable is a long.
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

		// Boolean options take no value: giving the option flips its default, so for -ca, whose
		// default is true, giving the option turns factor correction off.
		if (argObject[argObjectIndex++] != null)
			calcMembership = !calcMembership;

		// The option value is a Double; it is unboxed before being narrowed to float, since a
		// Double cannot be cast to float directly.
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

		// Trimmed and lowercased so that " M " and "m" select the same sort mode.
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

		// Phase colors are read as a flat list. A negative value, or a value with fewer than two
		// others after it, is taken as one packed color as it stands. Otherwise three values are
		// read as R, G, B and packed with full alpha, e.g. "255 0 0 -1" gives -65536 and -1. Color
		// rejects components outside 0..255 with an IllegalArgumentException.
		if (argObject[argObjectIndex++] != null) {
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
			// phaseArray is sized for the worst case of one entry per value, so only the first pi
			// entries are kept.
			phaseColors = new int[pi];
			System.arraycopy(phaseArray, 0, phaseColors, 0, pi);
		}
		if (argObject[argObjectIndex++] != null)
			captures = (String[]) argObject[argObjectIndex - 1];

		if (argObject[argObjectIndex++] != null)
			plotPath = ((String) argObject[argObjectIndex - 1]).replace('\\', '/');

		// One value gives a square plot, e.g. "-w 800" gives 800 x 800. Two or more values take
		// the array as given, so only the first two are used. With zero values the 1024 x 1024
		// default stays.
		if (argObject[argObjectIndex++] != null) {
			// This local array shadows the static stream ps inside this block only.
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

		// The surface ratio is given in percent and stored as a fraction, e.g. 25 becomes 0.25.
		// The default of positive infinity is left unscaled and still means no restriction.
		if (argObject[argObjectIndex++] != null)
			limitRatSurf = ((Double) argObject[argObjectIndex - 1] / 100);

		if (argObject[argObjectIndex++] != null)
			numDigits = (Integer) argObject[argObjectIndex - 1];

		// Giving -d with no value turns display on at level 1; a value given after it replaces
		// that level.
		if (argObject[argObjectIndex++] != null) {
			doDisplay = 1;
			int[] displayArgs = (int[]) argObject[argObjectIndex - 1];
			if (displayArgs.length >= 1)
				doDisplay = displayArgs[0];
		}

		if (argObject[argObjectIndex++] != null)
			verbose = !verbose;

		if (verbose) {
			String cmdLine = "java xjava.cluster.xClusterImageF";
			for (int i = 0; i < argv.length; i++)
				cmdLine += " " + argv[i];
			ps.println("Call: " + cmdLine);
			ps.println();
		}

		// Zero or a negative count means one process per available processor.
		if (numProcesses <= 0) {
			numProcesses =((Runtime.getRuntime().availableProcessors()));
		}

		if (verbose) {
			ps.println("File paths for clustering:");
			ps.println("--------------------------");
			if (inputPaths != null) {
				if (weights == null)
					for (int i = 0; i < inputPaths.length; i++) {
						ps.println(i + ": " + inputPaths[i]);
					}
				else {
					for (int i = 0; i < inputPaths.length; i++) {
						ps.println(i + ": " + inputPaths[i] + ", weight " + weights[i]);
					}
				}
			}
			ps.println();
			ps.println("Output path: " + outPath);
			ps.println("Preamble: " + preamble);
			ps.println("Mask path: " + maskPath);
			ps.println("Path to already clustered image: " + clustImaPath);
			if (type == 3)
				ps.println("Cluster centers: " + centersPath);
			String[] modes = new String[] { "cluster each image separately", "one single set at the same location", "cluster on 3D volume" };
			ps.println("Clustering mode: " + modes[mode]);
			String[] types = new String[] { "K-means clustering", "fuzzy C-means clustering", "mean shift clustering", "expectation-maximization clustering",
					"predefined cluster centers", "no clustering", "K-means clustering parallel", "ELKI clustering" };
			ps.println("Clustering type: " + types[type]);
			ps.println("Number of container bins: " + numBins);
			ps.println("Constrict to minimal value: " + minVal);
			ps.println("Constrict to maximal value: " + maxVal);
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
			// K-means falls through into the mean shift branch to print seed and iteration limit
			// as well; the kernel radius is printed only for mean shift.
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

		// Without -i, nothing can be clustered, so the run stops after the optional verbose
		// listing.
		if (inputPaths == null) {
			ps.println("******** error: no input images are defined!");
			return;
		}

		// Unset bounds stay NaN. The pair is passed as {min, max} to every clustering call.
		double[] limits = new double[] { minVal, maxVal };

		// The given input paths are expanded into the list of image files used by modes 0 and 1.
		String[] filePaths = xList.listFiles(inputPaths, false);
		if (verbose)
			for (int i = 0; i < filePaths.length; i++)
				ps.println("image " + i + ": " + filePaths[i]);

		// Start time for the total duration printed at the end when verbose.
		long startTime = System.currentTimeMillis();
		if (verbose)
			ps.println("Start at " + Calendar.getInstance().getTime());

		if (mode == 0) {
			// cluster each image separately
			if (verbose)
				ps.println("cluster each image separately...");
			// Mode 0 clusters each file on its own by passing a one-element array per call, so
			// every call gets the same options and output path.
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
			// Mode 1 passes all files together, so their values at each pixel form one feature
			// vector for a single clustering.
			cluster(filePaths, maskPath, centersPath, weights, type, numClusters, maxIter, fuzziness, epsilon, calcMembership, bandWidth, seed, elkiParams, normFactor, maxErrorLimit,
					kmeansIterations, factorCorrection, offsetCorrection, grayLevel, phaseColors, sortMode, normalizeMeanPercentage, normalizeImages, outPath, preamble, numBins, limits, infoType,
					readableFormat, plotPath, plotSize[0], plotSize[1], numProcesses, limitMinDiffTot, limitMinDiffMax, limitClustPix, limitRatSurf, numDigits, captures, clustImaPath, doDisplay,
					verbose);
		} else if (mode == 2) {
			// 3D volumes where clustering is performed
			if (verbose)
				ps.println("3D volumes where clustering is performed...");
			// Mode 2 passes the input paths as given rather than the expanded file list.
			cluster(inputPaths, maskPath, centersPath, weights, type, numClusters, maxIter, fuzziness, epsilon, calcMembership, bandWidth, seed, elkiParams, normFactor, maxErrorLimit,
					kmeansIterations, factorCorrection, offsetCorrection, grayLevel, phaseColors, sortMode, normalizeMeanPercentage, normalizeImages, outPath, preamble, numBins, limits, infoType,
					readableFormat, plotPath, plotSize[0], plotSize[1], numProcesses, limitMinDiffTot, limitMinDiffMax, limitClustPix, limitRatSurf, numDigits, captures, clustImaPath, doDisplay,
					verbose);
		} else {
			ps.println("******** error xClusterImageF: wrong clustering mode " + mode + " ********");
		}

		if (verbose)
			ps.println("total processing time: " + xTimer.calcDHMS(System.currentTimeMillis() - startTime));

	}

}
