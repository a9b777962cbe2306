package xjava.cluster;

import java.awt.Color;
import java.io.PrintStream;
import java.util.Calendar;
import xjava.utilities.xArgs;
import xjava.utilities.xList;
import xjava.utilities.xTimer;

/**
 * Command-line front end that reads the options, prints them in verbose mode and runs the selected
 * clustering once per image, once for the whole image set, or on volumes.
 */
public class xClusterImage implements KMeansListener {

   /**
    * Public and static so that all output from this class can be redirected to another stream.
    */
   public static PrintStream ps = System.out;
   private KMeans mKMeans;
   private boolean doLog;
 
   // the main program   
   public static void main(String[] args) {
      // get input arguments
      String[] inputPaths = null;
      String outPath = null; // output path
      String preamble = "x";
      String maskPath  = null;
      String clustImaPath = null;
      String centersPath = null;
      int mode = 0; // clustering mode (0: cluster each image separately, 1: one single set at the same location, 2: cluster on 3D volume)
      int type = 0; // clustering type (0: K-means, 1: fuzzy C-means, 2: mean shift clustering, 3: expectation-maximization, 4: predefined cluster centers, 5: no clustering, 6: K-means parallel, 7: ELKI clustering)
      double[] weights = null; // set of weights (how to prefer or putback individual images in the set of images in clustering)
      int numBins = 0;
      double minVal = Double.NaN; // minimal value for constricting the input image
      double maxVal = Double.NaN; // maximal value for constricting the input image
      int numClusters = 2;   // number of clusters required
      long seed = 0;  // seed for random number
      String elkiParams = null;  // parameters for the ELKI clustering
      int maxIter = 500;      // maximal number of iterations
      double bandWidth = 2.0; // kernel bandwidth for mean shift clustering
      double fuzziness = 2.0; // fuzziness parameter for C-fuzzy means clustering
      double epsilon = 0.0;   // epsilon parameter for C-fuzzy means clustering
      int numProcesses = 1; // number of parallel processes
      boolean membership = false; // calculate membership function for C-fuzzy means clustering?
      double normFactor = 1; // normalization factor for data prior to EM-clustering
      double maxError = 1e-09;  // maximal error for EM-clustering
      // This copies maxIter's initial value of 500 at declaration time. A later -m does not change
      // it; only -ek does.
      int kmeansInitIter = maxIter; // initialize with k-means for EM-clustering (>0) or not (=0) and maximal number of iterations for k-means
      boolean optimizeFactor = true; // perform optimization with factor correction for cluster centers (default and recommended)
      boolean optimizeOffset = false; // perform optimization with offset correction for cluster centers (not default and questionable)
      boolean grayLevel = false; // create gray level instead of RGB image?
      String sortMode = "s"; // sort clusters indices according to (m)ean value of main image, (s)ize, (n)o sorting, or according to an index list in Matlab notation (e.g. "1:3,5,4,6:7")
      boolean normMeanPct = false; // normalize mean and standard deviation values to 100%
      boolean normImages = false; // normalize original image to [0 100] before clustering
      int infoType = 0; // provide information about cluster properties (0: none, 1: text only, 2-9: text and graphs)
      boolean printReadable = false; // print readable format for xClosestToCluster?
      int[] phaseColors = null; // for RGB image: phase colors
      String[] captures = null; // optional captures for plot of x-axis (if == null, the image names for the cluster pattern are taken)
      String plotPath = null; // plot graph to file?
      int[] plotSize = {1024, 1024}; // plot size in x and y
      double limitMinDiffTot    = 0.0;  // minimal required difference sum of a cluster to neighbour clusters
      double limitMinDiffMax    = 0.0;  // minimal required difference max of a cluster to neighbour clusters
      int    limitClustPix      = 0;  // required minimal number of cluster pixels
      double limitRatSurf       = java.lang.Double.POSITIVE_INFINITY;  // maximally allowed ratio of surface pixels
      int numDigits = -1; // number of digits for float output (if < 0, automatic determination is achieved)
      int doDisp = 0; // display images (0: no, 1: only results, 2: also intermediate images)
      // The one-element array carries the default into the usage text. It is replaced wholesale
      // when -d is given.
      int[] doDispArr = {doDisp};
      boolean verbose = false;
      // if no arguments are provided, show usage
      if (args.length == 0) {
         args = new String[1];
         args[0] = "-u";
      }
      // get input arguments
      Object[] argout = xArgs.getArgs(args, "xjava.cluster.xClusterImage", "This program provides clustering on one or more gray level or RGB images and volumes.  The first image or image volume specified is considered as the main image or image volume.  The clustered output image or image volume refers to this main data.", 
             new xArgs().put("-i  <inputPath>", 's', "Input image path (more than one is possible).  (Default: '"+inputPaths+"')", 0)
                        .put("-o  <outPath>", 's', "Path for output image (folder, or file name if multiple image mode is selected).  (Default: '"+outPath+"')")
                        .put("-p  <preamble>", 's', "Preamble for the output image name (in case of image volumes).  (Default: '"+preamble+"')")
                        .put("-n  <maskPath>", 's', "Path for mask image (folder, or file name if multiple image mode is selected): if a mask image is defined, the clustering is determined at the masked regions only.  (Default: '"+maskPath+"')")
                        .put("-cl  <clustImaPath>", 's', "Image path to already clustered image or image volume (optional, e.g. in combination with the calculation of the cluster information for program 'xClosestToCluster' by using option -hh).  (Default: '"+clustImaPath+"')")
                        .put("-cf  <preamble>", 's', "Path to file containing the cluster centers for clustering by minimizing the distance to predefined cluster centers, see option -t 3.  (Default: '"+centersPath+"')")
                        .put("-a  <mode>", 'i', "Clustering mode: \n0: cluster each image separately\n 1: all images of the set are supposed to be images of the same location, so they hold information for one single clustering process\n 2: 3D volumes where clustering is performed\n  (Default: '"+mode+"')")
                        .put("-t  <type>", 'i', "Clustering type: \n0: K-means clustering\n 1: fuzzy C-means clustering\n 2: mean shift clustering\n 3: expectation-maximization clustering\n 4: predefined cluster centers\n  5: no clustering\n  6: K-means clustering parallel processing\n  7: ELKI clustering\n  (Default: '"+type+"')")
                        .put("-wt  <weight0 weight1...>", 'd', "Optional weights for preferring or putting back the selected images.  Per default, the weights are all 1.  (Default: '"+weights+"')", 0)
                        .put("-q  <anzbin>", 'i', "Number of bins for the image data value containers sent to clusterization (<= 0 means: take original, non-binned image data).  (Default: '"+numBins+"')")
                        .put("-x  <minval>", 'd', "Limit image values to this minimal value.  (Default: '"+minVal+"')")
                        .put("-y  <maxval>", 'd', "Limit image values to this maximal value.  (Default: '"+maxVal+"')")
                        .put("-c  <cluster>", 'i', "Number of clusters required.  (Default: '"+numClusters+"')")
                        .put("-s  <seed>", 'i', "Seed for random number.  (Default: '"+seed+"')")
                        .put("-ep <params>", 's', "Parameters for ELKI clustering (e.g. \"-algorithm clustering.em.EM -em.k 7\").  (Default: '"+elkiParams+"')")
                        .put("-m  <maxIter>", 'i', "Maximal number of iterations.  (Default: '"+maxIter+"')")
                        .put("-b  <bandWidth>", 'd', "Kernel radius for mean shift clustering.  (Default: '"+bandWidth+"')")
                        .put("-f  <fuzziness>", 'd', "Fuzziness for C-Means clustering.  (Default: '"+fuzziness+"')")
                        .put("-e  <epsilon>", 'd', "Epsilon for C-Means and OPTICS clustering: small value, if the difference of the cluster \"quality\" does not change beyond this value, the clustering is considered to be converged.  (Default: '"+epsilon+"')")
                        .put("-qq <#process>", 'i', "Number of parallel processes (K-means only).  If <= 0, the number of parallel threads is set to the number of available processors.  (Default: '"+numProcesses+"')")
                        .put("-r", 'b', "For C-Means clustering: calculate membership function?  (Default: '"+membership+"')")
                        .put("-en", 'd', "Normalization factor for data prior to EM-clustering.  (Default: '"+normFactor+"')")
                        .put("-er", 'd', "Maximal error limit for EM-clustering.  (Default: '"+maxError+"')")
                        .put("-ek", 'i', "Initialize EM-clustering by using k-means (if > 0) and provide maximal number of iterations for k-means clustering.  (Default: '"+kmeansInitIter+"')")
                        .put("-ca", 'b', "For predefined cluster centers: perform optimization with factor correction (default and recommended)?  (Default: "+optimizeFactor+")")
                        .put("-cb", 'b', "For predefined cluster centers: perform optimization with offset correction (not default and questionable)?  (Default: "+optimizeOffset+")")
                        .put("-g", 'b', "Create gray level instead of RGB clustering images?  (Default: '"+grayLevel+"')")
                        .put("-l  <mode>", 's', "Sort clusters indices according to mean value of main image (\"m\"), cluster sizes (\"s\"), or no sorting (\"n\"), or an index list in Matlab notation (e.g. \"1:3,5,4,6:7\").  (Default: '"+sortMode+"')")
                        .put("-j", 'b', "Normalize mean and standard deviation values to 100% per phase.  (Default: "+normMeanPct+")")
                        .put("-k", 'b', "Normalize each original image to a range of [0-100].  (Default: "+normImages+")")
                        .put("-h  <type>", 'i', "Provide information about clusters: \n0: none\n1: text only\n2: text, linear graph, no sdt.dev. bars, all in one\n3: text, linear graph with sdt.dev. bars, all in one\n4: text, Gaussian graph, no sdt.dev. bars, all in one\n5: text, Gaussian graph with sdt.dev. bars, all in one\n6: text, linear graph, no sdt.dev. bars, separated\n7: text, linear graph with sdt.dev. bars, separated\n8: text, Gaussian graph, no sdt.dev. bars, separated\n9: text, Gaussian graph with sdt.dev. bars, separated\n(Default: '"+infoType+"')")
                        .put("-hh", 'b', "Print cluster information in a format that is readable for the program 'xClosestToCluster' for seeking the chemical pattern of the clusters?  (Default: '"+printReadable+"')")
                        .put("-co  <Rval0 Gval0 Bval0 Rval1...>", 'i', "Colors of phases (R, G, B).  (Default: "+phaseColors+")", 0)
                        .put("-cp  <cap0 cap1...>", 's', "Optional captures for plot of x-axis.  If zero arguments are specified, the file names of the input images are taken as captures.  (Default: '"+captures+"')", 0)
                        .put("-z  <plotFilepath>", 's', "Plot graph to file instead of displaying it (.png or .eps files).  (Default: "+plotPath+")")
                        .put("-w  <widx [widy]>", 'i', "Plot size in x and y.  (Default: "+plotSize[0]+", "+plotSize[1]+")", 2)
                        .put("-lt  <limitMinDiffTot>", 'd', "Minimally required distance of each cluster to closest neighbour cluster (0 for no restrictions).  (Default: '"+limitMinDiffTot+"')")
                        .put("-lm  <limitMinDiffMax>", 'd', "Minimally required distance of each cluster to closest neighbour cluster (0 for no restrictions).  (Default: '"+limitMinDiffMax+"')")
                        .put("-ln  <limitClustPix>", 'i', "Minimally required number of pixels or voxels in a cluster (0 for no restrictions).  (Default: '"+limitClustPix+"')")
                        .put("-ls  <limitRatSurf>", 'd', "Maximally allowed ratio of surface pixels in percent [0..100] (infinity for no restrictions).  (Default: '"+limitRatSurf+"')")
                        .put("-zd  <numDigits>", 'i', "Number of digits after comma for floating point values (if < 0, automatic determination is achieved).  (Default: "+numDigits+")")
                        .put("-d  <[doDisp]>", 'i', "Display images (0: no, 1: only results, 2: all images).  (Default: '"+doDispArr[0]+"')", 0)
                        .put("-v", 'b', "Verbose?  (Default: '"+verbose+"')")
                 );
      // interpret the arguments
      int acount = 0;
      // Each argout slot is read in the same order as the options were put into xArgs, and acount
      // advances once per option whether or not it was given. Adding, removing or reordering an
      // option means changing both lists at the same position, or every later value is cast from
      // the wrong slot.
      if (argout[acount++] != null) {inputPaths = (String[])argout[acount-1]; for (int i = 0; i < inputPaths.length; i++) inputPaths[i] = inputPaths[i].replace('\\','/');}
      // Backslashes are turned into forward slashes so that paths given in Windows notation work
      // on every platform. The same is done for the other path options.
      if (argout[acount++] != null) outPath = (((String)argout[acount-1]).replace('\\','/'));
      if (argout[acount++] != null) preamble = (String)argout[acount-1];
      if (argout[acount++] != null) maskPath = (((String)argout[acount-1]).replace('\\','/'));
      if (argout[acount++] != null) clustImaPath = (((String)argout[acount-1]).replace('\\','/'));
      if (argout[acount++] != null) centersPath = (String)argout[acount-1];
      if (argout[acount++] != null) mode = (Integer)argout[acount-1];
      if (argout[acount++] != null) type = (Integer)argout[acount-1];
      if (argout[acount++] != null) weights = ((double[])argout[acount-1]);
      if (argout[acount++] != null) numBins = (Integer)argout[acount-1];
      if (argout[acount++] != null) minVal = (Double)argout[acount-1];
      if (argout[acount++] != null) maxVal = (Double)argout[acount-1];
      if (argout[acount++] != null) numClusters = (Integer)argout[acount-1];
      // The seed is read as an Integer, so only values in int range can be set, although the field
      // is a long.
      if (argout[acount++] != null) seed = ((Integer)argout[acount-1]).intValue();
      if (argout[acount++] != null) elkiParams = (String)argout[acount-1];
      if (argout[acount++] != null) maxIter = (Integer)argout[acount-1];
      if (argout[acount++] != null) bandWidth = (Double)argout[acount-1];
      if (argout[acount++] != null) fuzziness = (Double)argout[acount-1];
      if (argout[acount++] != null) epsilon = (Double)argout[acount-1];
      if (argout[acount++] != null) numProcesses = (Integer)argout[acount-1];
      // A boolean option carries no value; its presence flips the default. So -r turns membership
      // on, while -ca turns optimizeFactor off because that default is true.
      if (argout[acount++] != null) membership = !membership;
      if (argout[acount++] != null) normFactor = (Double)argout[acount-1];
      if (argout[acount++] != null) maxError = (Double)argout[acount-1];
      if (argout[acount++] != null) kmeansInitIter = (Integer)argout[acount-1];
      // The default here is true, so giving -ca disables factor correction.
      if (argout[acount++] != null) optimizeFactor = !optimizeFactor;
      if (argout[acount++] != null) optimizeOffset = !optimizeOffset;
      if (argout[acount++] != null) grayLevel = !grayLevel;
      // Trimmed and lower-cased so "M", " s " and similar match the single-letter modes. Index
      // lists such as "1:3,5" contain no letters and are unaffected.
      if (argout[acount++] != null) sortMode = (((String)argout[acount-1]).trim().toLowerCase());
      if (argout[acount++] != null) normMeanPct = !normMeanPct;
      if (argout[acount++] != null) normImages = !normImages;
      if (argout[acount++] != null) infoType = (Integer)argout[acount-1];
      if (argout[acount++] != null) printReadable = !printReadable;
      if (argout[acount++] != null) {
         int[] ints = ((int[])argout[acount-1]);
         int count = ints.length;
         int k = 0, idx = 0;
         // Each entry uses at least one input value, so count is an upper bound on the number of
         // colours. The array is trimmed to k afterwards.
         int[] rgb = new int[count];
         while (idx < count) {
            // A negative value, or a value with fewer than three values left after it, is taken as
            // one raw entry. Otherwise three values make one packed RGB colour. Example: "-co 255
            // 0 0 -5 10" gives three phase colours: opaque red, -5, and 10.
            if ((ints[idx] < 0) || (count-idx < 3)) {
               // show gray level values directly
               rgb[k++] = ints[idx+0];
               idx++;
            } else {
               // get RGB color
               rgb[k++] = (new Color(ints[idx+0], ints[idx+1], ints[idx+2])).getRGB();
               idx += 3;
            }
         }
         // Only the k entries actually filled are kept.
         phaseColors = new int[k];
         System.arraycopy(rgb, 0, phaseColors, 0, k);
      }
      // Captures label the x-axis of the cluster plots. If none are given, the image names are
      // used instead.
      if (argout[acount++] != null) captures = ((String[])argout[acount-1]);
      if (argout[acount++] != null) plotPath = (((String)argout[acount-1]).replace('\\','/'));
      if (argout[acount++] != null) {
         int[] ints = ((int[])argout[acount-1]);
         // Two or more values are used as given, and only the first two are read later. A single
         // value gives a square plot, e.g. "-w 800" gives 800 x 800. Zero values keep the 1024 x
         // 1024 default.
         if (ints.length >= 2) plotSize = ints;
         else if (ints.length >= 1) plotSize = new int[] {ints[0], ints[0]};
      }
      if (argout[acount++] != null) limitMinDiffTot = (Double)argout[acount-1];
      if (argout[acount++] != null) limitMinDiffMax = (Double)argout[acount-1];
      if (argout[acount++] != null) limitClustPix = (Integer)argout[acount-1];
      // The option is entered in percent and stored as a fraction, e.g. 25 becomes 0.25. If the
      // option is absent, the default of positive infinity stays and means no restriction.
      if (argout[acount++] != null) limitRatSurf = (Double)argout[acount-1] / 100.0;
      if (argout[acount++] != null) numDigits = (Integer)argout[acount-1];
      if (argout[acount++] != null) {
         // get display flags
         doDispArr = ((int[])argout[acount-1]);
         // "-d" given without a value means 1 (results only). A given value overrides this.
         doDisp = 1;
         if (doDispArr.length >= 1) doDisp = doDispArr[0]; 
      }
      if (argout[acount++] != null) verbose = !verbose;
      
      // print out the call
      if (verbose) {
         // The call is echoed with its arguments in the given order. When the program was started
         // without arguments, this shows the substituted "-u".
         String cmd = "java xjava.cluster.xClusterImage";
         for (int i = 0; i < args.length; i++) cmd += (" " + args[i]);
         ps.println("Call: " + cmd);
         ps.println();
      }
      // get the number of processes
      if (numProcesses <= 0) {
         numProcesses = Runtime.getRuntime().availableProcessors();
      }
      // print out all values
      if (verbose) {
         ps.println("File paths for clustering:");
         ps.println("--------------------------");
         if (inputPaths != null) {
            // Weights pair with input paths by index, so weights[i] belongs to inputPaths[i].
            if (weights == null) {
               for (int i = 0; i < inputPaths.length; i++) {
                  ps.println(i + ": " + inputPaths[i]);
               }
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
         if (type == 3) ps.println("Cluster centers: " + centersPath);
         // These name tables are indexed directly by mode, type and infoType. They must stay in
         // step with the numbering of the -a, -t and -h options.
         String[] modeNames = new String[] {"cluster each image separately", "one single set at the same location", "cluster on 3D volume"};
         ps.println("Clustering mode: " + modeNames[mode]);
         String[] typeNames = new String[] {"K-means clustering", "fuzzy C-means clustering", "mean shift clustering", "expectation-maximization clustering", "predefined cluster centers", "no clustering", "K-means clustering parallel", "ELKI clustering"};
         ps.println("Clustering type: " + typeNames[type]);
         ps.println("Number of container bins: " + numBins);
         ps.println("Constrict to minimal value: " + minVal);
         ps.println("Constrict to maximal value: " + maxVal);
         switch (type) {
            case 0 : // KMeans clustering
               ps.println("Number of clusters: " + numClusters); 
               ps.println("Seed for random number: " + seed);    
               ps.println("Maximal number of iterations: " + maxIter); 
               break; 
            case 1 : // fuzzy C-means clustering
               ps.println("Number of clusters: " + numClusters); 
               ps.println("Seed for random number: " + seed);    
               ps.println("Maximal number of iterations: " + maxIter); 
               ps.println("Fuzziness: " + fuzziness);    
               ps.println("Epsilon: " + epsilon); 
               ps.println("Calculate membership function? " + membership);
               break; 
            case 2 : // mean shift clustering
               ps.println("Seed for random number: " + seed);    
               ps.println("Maximal number of iterations: " + maxIter); 
               if (type == 2) ps.println("Kernel radius: " + bandWidth); 
               break; 
            case 3 : // expectation-maximization clustering
               ps.println("Number of clusters: " + numClusters); 
               ps.println("Seed for random number: " + seed);    
               ps.println("Maximal number of iterations: " + maxIter); 
               ps.println("Normalization factor for data: " + normFactor);    
               ps.println("Maximal error limit: " + maxError); 
               ps.println("K-means initialization iterations: " + kmeansInitIter); 
               break; 
            case 4: // predefined cluster centers                
               ps.println("Number of clusters: " + numClusters);    
               ps.println("Optimization with factor correction? " + optimizeFactor); 
               ps.println("Optimization with offset correction? " + optimizeOffset); 
               break; 
            case 6 : // KMeans clustering parallel
               ps.println("Number of clusters: " + numClusters); 
               ps.println("Seed for random number: " + seed);    
               ps.println("Maximal number of iterations: " + maxIter); 
               break; 
            case 7 : // ELKI clustering
               ps.println("Parameters for ELKI clustering: " + elkiParams); 
               break; 
         }
         ps.println("Number of parallel processes: " + numProcesses); 
         ps.println("Create gray level clustering images? " + grayLevel);
         ps.println("Sort clusters according to what: \"" + sortMode + "\"");
         ps.println("Normalize mean values to 100%? " + normMeanPct);
         ps.println("Normalize images to [0-100]? " + normImages);
         String[] infoNames = new String[] {"0: none", "1: text only", "2: text, linear graph, no sdt.dev. bars, all in one", "3: text, linear graph with sdt.dev. bars, all in one", 
                                            "4: text, Gaussian graph, no sdt.dev. bars, all in one", "5: text, Gaussian graph with sdt.dev. bars, all in one", 
                                            "6: text, linear graph, no sdt.dev. bars, separated", "7: text, linear graph with sdt.dev. bars, separated",
                                            "8: text, Gaussian graph, no sdt.dev. bars, separated", "9: text, Gaussian graph with sdt.dev. bars, separated"};
         ps.println("Provide information: " + infoNames[infoType]);
         ps.println("Print format readable for 'xClosestToCluster'? " + printReadable);
         if (phaseColors != null) {
            ps.println("Phase colors: ");
            for (int i = 0; i < phaseColors.length; i++) ps.print(phaseColors[i] + " ");
            ps.println();
         }
         if (captures != null) ps.println("Number of given captures: " + captures.length);
         ps.println("Plot graph to file: " + plotPath);
         ps.println("Plot size in x and y: " + plotSize[0] + ", " + plotSize[1]);
         ps.println("Required total distance to closest cluster: " + limitMinDiffTot);
         ps.println("Required maximal distance to closest cluster: " + limitMinDiffMax);
         ps.println("Required number of cluster pixels: " + limitClustPix);
         ps.println("Maximally allowed ratio of surface pixels: " + limitRatSurf);
         ps.println("Number of digits after comma for float output: " + numDigits);
         ps.println("Display images: " + doDisp);
         ps.println("Verbose? " + verbose);
         ps.println();
      }
      
      // check the input
      if (inputPaths == null) {
         ps.println("******** error: no input images are defined!");
         return;
      }
      // do clustering
      double[] limits = {minVal, maxVal};
      // Input paths are expanded into a list of image files for modes 0 and 1. Mode 2 passes the
      // original inputPaths unchanged, as volume paths.
      String[] imageFiles = xList.listFiles(inputPaths, false);
      if (verbose) for (int i = 0; i < imageFiles.length; i++) ps.println("image " + i + ": " + imageFiles[i]);
      // Start time for the total processing time printed at the end in verbose mode.
      long starttime = System.currentTimeMillis();
      if (verbose) ps.println("Start at " + Calendar.getInstance().getTime());
      if (mode == 0) {
         // cluster each image separately
         if (verbose) ps.println("cluster each image separately...");
         for (int i = 0; i < imageFiles.length; i++) {
            // Mode 0 runs one separate clustering per file, each with a one-element file array.
            // All other settings are shared by every run.
            cluster(new String[] {imageFiles[i]}, maskPath, centersPath, weights, type, numClusters, maxIter, fuzziness, epsilon, membership, bandWidth, seed, elkiParams, normFactor, maxError, kmeansInitIter, optimizeFactor, optimizeOffset, grayLevel, 
                    phaseColors, sortMode, normMeanPct, normImages, outPath, preamble, numBins, limits, infoType, printReadable, plotPath, plotSize[0], plotSize[1], numProcesses, limitMinDiffTot, limitMinDiffMax, limitClustPix, limitRatSurf, numDigits, captures, clustImaPath, doDisp, verbose);
         }
      }
      else if (mode == 1) {
         // one single clustering process
         if (verbose) {
            ps.println("all images of the set are supposed to be images of the same location, ");
            ps.println("so they hold information for one single clustering process...");
         }
         // Mode 1 treats all files as channels of one location and runs a single clustering over
         // all of them.
         cluster(imageFiles, maskPath, centersPath, weights, type, numClusters, maxIter, fuzziness, epsilon, membership, bandWidth, seed, elkiParams, normFactor, maxError, kmeansInitIter, optimizeFactor, optimizeOffset, grayLevel, 
                 phaseColors, sortMode, normMeanPct, normImages, outPath, preamble, numBins, limits, infoType, printReadable, plotPath, plotSize[0], plotSize[1], numProcesses, limitMinDiffTot, limitMinDiffMax, limitClustPix, limitRatSurf, numDigits, captures, clustImaPath, doDisp, verbose); 
      }
      else if (mode == 2) {
         // cluster on 3D volume
         if (verbose) ps.println("3D volumes where clustering is performed...");
         cluster(inputPaths, maskPath, centersPath, weights, type, numClusters, maxIter, fuzziness, epsilon, membership, bandWidth, seed, elkiParams, normFactor, maxError, kmeansInitIter, optimizeFactor, optimizeOffset, grayLevel, 
                 phaseColors, sortMode, normMeanPct, normImages, outPath, preamble, numBins, limits, infoType, printReadable, plotPath, plotSize[0], plotSize[1], numProcesses, limitMinDiffTot, limitMinDiffMax, limitClustPix, limitRatSurf, numDigits, captures, clustImaPath, doDisp, verbose); 
      }
      else ps.println("******** error xClusterImage: wrong clustering mode " + mode + " ********");
      if (verbose) ps.println("total processing time: " + xTimer.calcDHMS(System.currentTimeMillis()-starttime));
   }

}
