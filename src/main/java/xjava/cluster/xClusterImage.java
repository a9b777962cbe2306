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
import xjava.utilities.xBigArrDouble;
import xjava.utilities.xBigArrDouble2;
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
                        .put("-cf  <preamble>", 's', "Path to file containing the cluster centers for clustering by minimizing the distance to predefined cluster centers, see option -t 4.  (Default: '"+centersPath+"')")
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
         if (type == 4) ps.println("Cluster centers: " + centersPath);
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

	// output print stream

	/**
	* clusters the values of images / image volumes; the result is printed, plotted,
	* written to tif image(s) / image volumes and displayed as requested
	*
	* @param  files                         image/s to cluster (complete path included, including extension)
	* @param  startValuesFile               text file with start cluster centers (null: none)
	* @param  labels                        component labels; empty array or "@" as first element: file names used
	* @param  outPath                       output path for the clustered image/s (null: nothing written)
	* @param  doDisp                        &gt; 0: display the clustered result
	* @param  debug                         progress output
	*/

	// cluster images

	public static void cluster(String[] files, String maskPath, String startValuesFile, double weights[], int type,
		int numClusters, int maxIter, double fuzziness, double epsilon, boolean calcMembership,
		double bandWidth, long seed, String elkiParams, double normFactor,
		double maxError, int kmeansInitIter, boolean optimizeFactor, boolean optimizeOffset, boolean grayLevel,
		int[] phaseColors, String sortMode, boolean normalizeCenters, boolean normImages,
		String outPath, String preamble, int numBins, double[] limits, int infoType,
		boolean printReadable, String plotPath, int plotWidth, int plotHeight, int numProcesses, double limitMinDiffTot,
		double limitMinDiffMax, int limitClustPix, double limitRatSurf, int numDigits, String labels[], String clustImaPath,
		int doDisp, boolean debug)
	{
		if (debug)
			ps.println("read images / image volumes, convert image values to coordinates array");

		// weights
		if (weights == null)
		{
			// Without weights every component gets weight 1, one entry per file.
			weights = new double[files.length];
			Arrays.fill(weights, 1);
		} else
		{
			// The caller's array is copied so it is never modified, then padded with weight 1 up
			// to one weight per file; for example {2, 3} with four files becomes {2, 3, 1, 1}.
			double[] h = weights;
			weights = new double[h.length];
			for (int h2 = 0; h2 < h.length; h2++)
				weights[h2] = h[h2];
			if (weights.length < files.length)
			{
				h = new double[files.length];
				Arrays.fill(h, 1);
				System.arraycopy(weights, 0, h, 0, weights.length);
				weights = h;
			}
		}

		// get coordinates
		Object imageO[] = imageVals2Coords(files, maskPath,
			weights, numBins, limits, normImages, doDisp,
			debug);

		// extract results
		double[][] coordinate = (double[][]) imageO[0];
		boolean[] mask = (boolean[]) imageO[1];
		int[] coordinate_x = (int[]) imageO[2];
		// Entries 0 to 2 are passed on as the image dimensions (a third entry above 1 means a
		// volume); entry 3 selects the output bit depth: 32, 16 or anything else.
		int bit = coordinate_x[3];
		double[] voxelSize = (double[]) imageO[3];
		int components = ((Integer) imageO[4]).intValue();
		String[] shortName = (String[]) imageO[5];
		boolean[] isColor = (boolean[]) imageO[6];

		// Labels are derived from the file names by dropping the directory and the last extension,
		// so "C:\data\red.band.tif" gives "red.band". A null label array stays null, but the start
		// centers are then matched against the file names as well.
		String[] centerLabels = labels;
		if (labels == null || labels.length == 0 || labels[0].trim().equals("@"))
		{
			// file names
			centerLabels = new String[files.length];
			for (int l = 0; l < centerLabels.length; l++)
			{
				String s = files[l].replace('\\', '/');
				if (s.indexOf('/') >= 0)
					s = s.substring(s.lastIndexOf('/') + 1);
				if (s.indexOf('.') >= 0)
					s = s.substring(0, s.lastIndexOf('.'));
				centerLabels[l] = s;
			}
			if (labels != null)
				labels = centerLabels;
		}

		// read start cluster centers
		String[] startVals_name = null;
		String[] startVals_comp = null;
		double[][] startVals = (double[][]) null;
		if (startValuesFile != null)
		{
			if (debug)
				ps.println("read cluster centers...");
			Object[] objs = readCenters(startValuesFile, debug);
			startVals_name = (String[]) objs[0];

			objs = adjustComponents(centerLabels, (String[]) objs[1],
				(double[][]) objs[2], startValuesFile, debug);
			startVals_comp = (String[]) objs[0];
			startVals = (double[][]) objs[1];

		}

		// Returns without printing, writing or displaying anything, although start centers may
		// already have been read.
		if ((coordinate == null) || (coordinate.length < 1) || (coordinate[0] == null))
		{
			return;
		}

		if (debug)
			ps.println("cluster an array of " + coordinate[0].length +
				"-dimensional coordinates...");
		Object[] results_write = clustering(coordinate, mask, type, components,
			0, numClusters,
			maxIter, fuzziness, epsilon, calcMembership,
			bandWidth, seed,
			elkiParams, normFactor, maxError, kmeansInitIter,
			optimizeFactor,
			optimizeOffset, startValuesFile,
			startVals_name, startVals_comp, startVals, grayLevel, phaseColors, sortMode, debug,
			numProcesses, limitMinDiffTot, limitMinDiffMax, limitClustPix, limitRatSurf, new int[]
		{
			coordinate_x[0], coordinate_x[1], coordinate_x[2]
		}, clustImaPath);

		// ret vals:
		Object res_coordinate = results_write[0];
		double[] membership = (double[]) results_write[1];
		int[] pixelCounts = (int[]) results_write[2];
		double[] surfaceRatios = (double[]) results_write[3];
		double[][] meanDistributionCent = (double[][]) results_write[4];
		double[][] stdDistribCent = (double[][]) results_write[5];
		double[] minDiffTot = (double[]) results_write[6];
		int[] clustOfTot = (int[]) results_write[7];
		double[] minDiffMax = (double[]) results_write[8];
		int[] clustOfMax = (int[]) results_write[9];
		int[] imageOfMax = (int[]) results_write[10];
		String description = (String) results_write[11];
		int[] colours = (int[]) results_write[12];
		int[] centerIndices = (int[]) results_write[13];
		int clusterCount = meanDistributionCent.length;

		// scale cluster centers and deviations to percent of the center's sum
		if (normalizeCenters)
		{
			// Each center is scaled so its components sum to 100, and its deviations by the same
			// factor: center {1, 3} with deviations {0.2, 0.4} becomes {25, 75} and {5, 10}. A
			// center summing to zero gives infinite or NaN values.
			double[] sums = new double[meanDistributionCent.length];
			for (int i = 0; i < meanDistributionCent.length; i++)
			{
				for (int j = 0; j < meanDistributionCent[i].length; j++)
				{
					sums[i] += meanDistributionCent[i][j];
				}
			}
			for (int i = 0; i < meanDistributionCent.length; i++)
			{
				for (int j = 0; j < meanDistributionCent[i].length; j++)
				{
					meanDistributionCent[i][j] *= 100.0 / sums[i];
					stdDistribCent[i][j] *= 100.0 / sums[i];
				}
			}
		}

		// names of the start centers the clusters belong to
		String[] centerNames = null;
		// centerIndices maps each cluster to the row of the start center file it came from.
		if (startVals_name != null && centerIndices != null)
		{
			centerNames = new String[clusterCount];
			for (int h = 0; h < clusterCount; h++)
				centerNames[h] = startVals_name[centerIndices[h]];
		}

		if (debug)
		{
			ps.println("clustering information:");
			ps.println("");
		}

		boolean volume = coordinate_x[2] > 1;
		int firstCaption = 0;

		// captions: three entries for each flagged component, one for the others
		int captionCount = 0;
		// A flagged component takes three caption slots (its name and two blanks), any other takes
		// one; {true, false} gives four captions: name0, "", "", name1.
		for (int h = 0; h < isColor.length; h++)
		{
			if (isColor[h])
				captionCount += 3;
			else
				captionCount++;
		}
		String captions[] = new String[captionCount];
		int h2 = 0;
		for (int h = 0; h < isColor.length; h++)
		{
			if (isColor[h])
			{
				captions[h2++] = shortName[h];
				captions[h2++] = "";
				captions[h2++] = "";
			} else
				captions[h2++] = shortName[h];
		}

		String info = infoStr(volume, pixelCounts, surfaceRatios, meanDistributionCent, stdDistribCent,
			captions, weights, firstCaption, minDiffTot, clustOfTot, minDiffMax, clustOfMax,
			imageOfMax, description, centerNames, labels, colours, numDigits, printReadable);

		if (debug || infoType > 0)
			ps.print(info);

		// Reads as debug || (infoType > 0 && !printReadable), since && binds tighter.
		if (debug || infoType > 0 && !printReadable)
			ps.println("");

		if (infoType > 1)
		{
			// plots
			int dimens = 0;
			if (meanDistributionCent != null && meanDistributionCent.length > 0)
				dimens = meanDistributionCent[0].length;

			// information labels
			String labels_info[] = null;
			if (labels != null)
			{
				labels_info = new String[captions.length];
				int i = 0;
				// Named captions take the next label, blank ones get " " while labels remain; once
				// labels run out, the caption index is used.
				for (int j = 0; j < captions.length; j++)
				{
					if (captions[j].length() > 0 && i < labels.length)
						labels_info[j] = labels[i++];
					else if (i < labels.length)
						labels_info[j] = " ";
					else
						labels_info[j] = "" + j;
				}
			}
			plots(infoType, plotPath, description, centerNames, plotWidth, plotHeight, dimens, clusterCount, colours,
				meanDistributionCent, stdDistribCent, labels_info, false);
		}

		// write images image volume
		if (outPath != null)
		{
			if (debug)
			{
				ps.println("");
				ps.println("write clustered " + bit + "-bit images to " + outPath + "...");
			}

			// The parent directory is created only when the given path contains a forward or a
			// backward slash.
			if (outPath.replace('\\', '/').indexOf('/') >= 0)
			{
				File f = new File(outPath.replace('\\', '/').substring(0,
					outPath.replace('\\', '/').lastIndexOf('/')).trim());
				if (!f.exists())
					f.mkdirs();
			}

			if (coordinate_x[2] > 1)
			{
				// The clustered result is either a double[] of gray values or an int[] of RGB
				// values, and the writer and display are chosen to match.
				if (res_coordinate instanceof double[])
				{
					if (bit == 32)
						xImageVolIO.writeVol32(outPath, preamble, (double[]) res_coordinate,
							new int[]
							{
								coordinate_x[0], coordinate_x[1], coordinate_x[2]
							},
							voxelSize);
					else
						xImageVolIO.writeVol(outPath, preamble, false, bit == 16,
							(double[]) res_coordinate,
							new int[]
							{
								coordinate_x[0], coordinate_x[1], coordinate_x[2]
							},
							voxelSize);
				} else
				{
					xImageVolIO.writeVolRGB(outPath, preamble, (int[]) res_coordinate,
						new int[]
						{
							coordinate_x[0], coordinate_x[1], coordinate_x[2]
						},
						voxelSize);
				}
				// membership volume into its own folder, beside the clustered slices
				if (membership != null)
					xImageVolIO.writeVol(outPath + "_membership", preamble, membership, new int[]
					{
						coordinate_x[0], coordinate_x[1], coordinate_x[2]
					},
						voxelSize);
			} else
			{
				// A path not ending in ".tif" is taken as a directory, and the first component's
				// short name is added: "out" and "red" give "out/red.tif".
				String fileName = outPath;
				if (!fileName.toLowerCase().endsWith(".tif"))
					fileName = fileName + "/" + shortName[0];
				if (!fileName.toLowerCase().endsWith(".tif"))
					fileName = fileName + ".tif";

				if (res_coordinate instanceof double[])
				{
					if (bit == 32)
						xImageVolIO.writeIma32(fileName, (double[]) res_coordinate,
							coordinate_x[0], coordinate_x[1]);
					else if (bit == 16)
						xImageVolIO.writeIma16(fileName, (double[]) res_coordinate,
							coordinate_x[0], coordinate_x[1]);
					else
						xImageVolIO.writeIma(fileName, (double[]) res_coordinate,
							coordinate_x[0], coordinate_x[1], false);
				} else
				{
					xImageVolIO.writeRgbIma(fileName, (int[]) res_coordinate,
						coordinate_x[0], coordinate_x[1]);
				}
				// membership image beside it
				if (membership != null)
					xImageVolIO.writeIma(fileName.substring(0, fileName.length() - 4) + "_membership.tif", membership, coordinate_x[0], coordinate_x[1], false);
			}
		}

		// display window
		if (doDisp > 0)
		{
			if (coordinate_x[2] > 1)
			{
				if (res_coordinate instanceof double[])
					xDisplay.DispVol(coordinate_x[0], coordinate_x[1], coordinate_x[2], 1024, 1024, 2,
						(double[]) res_coordinate, "clustered volume " + description, true, 2);
				else
					xDisplay.DispRgbVol(coordinate_x[0], coordinate_x[1], coordinate_x[2], 1024, 1024, 2, (int[]) res_coordinate, "clustered volume " + description, true);
				if (membership != null)
				{
					xDisplay.DispVol(coordinate_x[0], coordinate_x[1], coordinate_x[2], 1024, 1024, 2, membership, "membership function " + description, true, 2);
				}
			} else
			{
				if (res_coordinate instanceof double[])
					xDisplay.DispIma(coordinate_x[0], coordinate_x[1], (double[]) res_coordinate, "clustered image " + description, true, 2);
				else
					xDisplay.DispRgbIma(coordinate_x[0], coordinate_x[1], (int[]) res_coordinate, "clustered image " + description, true);
				if (membership != null)
				{
					xDisplay.DispIma(coordinate_x[0], coordinate_x[1], membership, "membership function " + description, true, 2);
				}
			}
		}
	}

	/*
	reorders the cluster center components of a text file to the order of the given component names
	*/

	public static Object[] adjustComponents(String componentName[], String compName[],
		double cluster_centers[][], String textFileName, boolean warn)
	{
		// get pure text file name
		String textName = textFileName.replace('\\', '/');
		if (textName.indexOf('/') >= 0)
			textName = textName.substring(textName.lastIndexOf('/') + 1);

		// check whether all captures are in the text file
		for (int i = 0; i < componentName.length; i++)
		{
			// Every caption must occur among the file's component names, otherwise the whole
			// process exits with status 0. With duplicate names the last match wins.
			int j = -1;
			for (int i2 = 0; i2 < compName.length; i2++)
				if (componentName[i].equals(compName[i2]))
					j = i2;
			if (j == -1)
			{
				// error message
				ps.println("******** Error: element '" + componentName[i] + "' is missing in " +
					"the text file '" + textName + "'! ********");
				System.exit(0);
			}
		}

		// adjust components to capture order
		String outputCompName[] = new String[compName.length];
		// Sized for all file columns; at least one center row is required.
		double outputClusterCenters[][] = new double[cluster_centers.length][cluster_centers[0].length];
		int j = 0;
		for (int i = 0; i < compName.length; i++)
		{
			int j2 = -1;
			for (int i2 = 0; i2 < componentName.length; i2++)
				if (compName[i].equals(componentName[i2]))
					j2 = i2;
			if (j2 == -1)
			{
				if (warn)
				{
					ps.println("******** Warning: component '" + compName[i] + "' " +
						"which is available in text file '" + textName + "' is missing in list of image captures! ********");
				}
			} else
			{
				if (j != j2)
				{
					if (warn)
					{
						ps.println("******** Warning: component '" + compName[j] + "' in '" + textName + "' has index " + j +
							" instead of " + j2 + " in captures list! ********");
					}
				}
				// File column i is moved to the position j2 of the matching caption.
				outputCompName[j2] = compName[i];
				for (int i2 = 0; i2 < cluster_centers.length; i2++)
					outputClusterCenters[i2][j2] = cluster_centers[i2][i];
				j++;
			}
		}

		// shorten info in array if necessary
		if (j != outputCompName.length)
		{
			String help[] = outputCompName;
			outputCompName = new String[j];
			System.arraycopy(help, 0, outputCompName, 0, j);
			double help2[][] = outputClusterCenters;
			outputClusterCenters = new double[help2.length][j];
			for (int i = 0; i < help2.length; i++)
				System.arraycopy(help2[i], 0, outputClusterCenters[i], 0, j);
		}
		return new Object[]
			{
				outputCompName, outputClusterCenters
			};
	}

	/**
	* cluster centers reading routine, reads cluster centers text file
	*
	* @param fileName              file name (complete path included)
	* @param debug                 debug info output
	* @return                      [0]: names, [1]: title, [2]: cluster center values
	*/

	public static Object[] readCenters(String fileName, boolean debug)
	{
		String names[] = null;
		String title[] = null;
		double values[][] = null;

		// read file content
		Object cols[] = xTextFileReader.readData(fileName, "%s", "#");
		// Each non-comment line ("#" starts a comment) comes back as one string.
		String lines[] = (String[]) cols[0];

		// count header columns
		String s = lines[0].trim();
		// The header holds only the component titles, separated by blanks; "R G B" gives n = 3. A
		// single token gives n = 1.
		int n = 0;
		while ((s.length() > 0) && (s.indexOf(' ') >= 0))
		{
			s = s.substring(s.indexOf(' ')).trim();
			n++;
		}
		n++; // last column

		// extract titles
		title = new String[n];
		s = lines[0].trim();
		for (int i = 0; (s.length() > 0) && (s.indexOf(' ') >= 0); i++, s =
			 s.substring(s.indexOf(' ')).trim())
			title[i] = s.substring(0, s.indexOf(' ')).trim();
		title[title.length - 1] = s.trim();

		// extract values
		names = new String[lines.length - 1];
		// Each row after the header is a name followed by at least n values, for example "c1 10 20
		// 30"; extra values are ignored, and fewer values or a row without a blank throw an
		// exception.
		values = new double[lines.length - 1][n];
		for (int i = 0; i < lines.length - 1; i++)
		{
			// extract name
			s = lines[i + 1].trim();
			names[i] = s.substring(0, s.indexOf(' ')).trim();

			// extract values
			s = s.substring(s.indexOf(' ')).trim() + ' ';
			for (int j = 0; j < n; j++)
			{
				values[i][j] = new Double(s.substring(0, s.indexOf(' '))).doubleValue();
				s = s.substring(s.indexOf(' ')).trim() + ' ';
			}
		}

		return new Object[]
			{
				names, title, values
			};
	}

	/**
	* image values to coordinates without weights; display level 2 if display is set, otherwise 0
	*/
	public static Object[] imageVals2Coords(int[] sizes, int[] bands, Object[] images, Object[] masks,
		int numBins, double[] limits, boolean display, boolean debug)
	{
		// This overload uses no weights and no transparency, and maps display to display level 2,
		// or 0 when it is off.
		return imageVals2Coords(sizes, bands, images, masks, null, numBins, limits, false,
			display ? 2 : 0, debug);
	}


  /**
   * create coordinate data from images or volumes
   *
   * @param sizes           {width, height} or {width, height, depth}
   * @param bands           1 for gray values, otherwise 3 for color images
   * @param images          image groups, size = bands.length
   * @param imaMasks        image masks, must have same dimensions as clustering images
   * @param weights         weight for each image
   * @param numBins         grey-value number for coarsening
   * @param limits          {lowVal, highVal} : intensity truncations, e.g. {0.,255.} or {Double.NaN,255.}
   * @param normalize       if true, normlize images to [0.,255.]
   * @param displayLevel    above 1, input images and masks are displayed
   * @param verbose         print progress messages
   * @return [0] coords,[1] opti=Integer(color type)
   */
  static public Object[] imageVals2Coords(int[] sizes, int[] bands, Object[] images, Object[] imaMasks,
                                          double[] weights, int numBins, double[] limits,
                                          boolean normalize, int displayLevel, boolean verbose)
  {
    // Rows of the returned matrix are the voxels the masks select, or every voxel without masks.
    // Columns are one per gray group and three per color group, filled group by group from left to
    // right. result[0] receives the matrix and result[1] the color type.
    Object[] result = new Object[2];
    // The color type stays 2 unless the first group is a color group, which makes it 4; later
    // color groups do not change it.
    Integer optional = new Integer(2);
    String[] titles = new String[images.length];
    int width = sizes[0];
    int height = sizes[1];
    // A two-element sizes array means a single slice, so depth 1 keeps every width*height*depth
    // product valid.
    int depth = 1;
    if (sizes.length > 2)
      depth = sizes[2];
    int tlen = 0;  // number of coordinate columns
    boolean[] colorGrp = new boolean[images.length];
    // volmod only chooses between volume and image display below.
    boolean volmod = depth > 1;
    if (verbose) ps.println("check input data");
    // Columns are counted before any allocation: bands {3,1,1} gives tlen 3+1+1 = 5. bands needs
    // at least images.length entries or this loop throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < images.length; i++) {
      if (bands[i] == 3) {
        // A group declared with 3 bands must hold packed RGB ints. Otherwise a message is printed,
        // colorGrp stays false, and the one column its gray branch writes is counted.
        if (!(images[i] instanceof int[]) && !(images[i] instanceof int[][])) {
          ps.println("******** error imageVals2Coords: number of bands is 3 but the image is not a color image!");
          tlen++;
          continue;
        }
        colorGrp[i] = true;
        tlen += 3;
        if (i == 0) optional = new Integer(4);
      } else {
        colorGrp[i] = false;
        tlen++;
      }
    }
    // With masks, each group fills one row per true entry of its own mask, so the row count is
    // the largest number of true entries of one mask. Example: masks with 120 and 80 true entries
    // give 120 rows.
    int maxCoords = 0;
    // number of coordinates and points for clustering
    if (imaMasks != null) {
      if (verbose) ps.println("provide image masks");
      for (int j = 0; j < imaMasks.length; j++) {
        int count = 0;
        // Only boolean[] and boolean[][] masks are counted; a mask of any other type adds no rows.
        if (imaMasks[j] instanceof boolean[]) {
          for (int q = 0; q < ((boolean[]) imaMasks[j]).length; q++) {
            if (((boolean[]) imaMasks[j])[q]) count++;
          }
          // Masks are displayed only above display level 1.
          if (displayLevel > 1) {
            if (depth == 1)
              xDisplay.DispIma(width, height, (boolean[]) imaMasks[j], "mask image " + j, false);
            else
              xDisplay.DispVol(width, height, depth, 1024, 1024, 2, (boolean[]) imaMasks[j], "mask volume " + j, false);
          }
        } else if (imaMasks[j] instanceof boolean[][]) {
          for (int q = 0; q < ((boolean[][]) imaMasks[j]).length; q++)
            for (int w = 0; w < ((boolean[][]) imaMasks[j])[q].length; w++) {
              if (((boolean[][]) imaMasks[j])[q][w]) count++;
            }
          if (displayLevel > 1)
            xDisplay.DispVol(width, height, 1024, 1024, 2, (boolean[][]) imaMasks[j], "mask volume " + j, false);
        }
        maxCoords = Math.max(maxCoords, count);
      }
    } else {
      // Without masks every voxel becomes a row: 256x256x10 gives 655360 rows.
      maxCoords = width * height * depth;
    }
    // Stops before allocation when no voxel is selected, so the matrix always has at least one
    // row.
    if (maxCoords == 0)
      throw new IllegalArgumentException("******** Error imageVals2Coords: empty clustering mask ********");
    if (verbose) ps.println("fill in coordinates for clustering");
    // Column offset of the group being written. It advances by 3 after a color group and by 1
    // after a gray group, whether or not anything was written.
    int points = 0;
    //input coords
    double[][] inCoords = new double[maxCoords][tlen];
    // Missing weights mean every group counts with weight 1.
    if (weights == null) {
      weights = new double[images.length];
      Arrays.fill(weights, 1.);
    } else if (weights.length < images.length) {
      double[] tmpd = new double[images.length];
      Arrays.fill(tmpd, 1.);
      System.arraycopy(weights, 0, tmpd, 0, weights.length);
      weights = tmpd;
    }
    for (int i = 0; i < images.length; i++) {
      // Display only; nothing in this block changes the coordinates.
      if (displayLevel > 1)  // display input images
      {
        if (volmod) {
          if (colorGrp[i]) {
            if (images[i] instanceof int[])
              xDisplay.DispRgbVol(width, height, depth, 1024, 1024, 2, (int[]) images[i], "original volume " + i, false);
            else if (images[i] instanceof int[][])
              xDisplay.DispRgbVol(width, height, 1024, 1024, 2, (int[][]) images[i], "original volume " + i, false);
          } else if (images[i] instanceof byte[])
            xDisplay.DispVol(width, height, depth, 1024, 1024, 2, (byte[]) images[i], "original volume " + i, false, 2);
          else if (images[i] instanceof short[])
            xDisplay.DispVol(width, height, depth, 1024, 1024, 2, (short[]) images[i], "original volume " + i, false, 2);
          else if (images[i] instanceof int[])
            xDisplay.DispVol(width, height, depth, 1024, 1024, 2, (int[]) images[i], "original volume " + i, false, 2);
          else if (images[i] instanceof float[])
            xDisplay.DispVol(width, height, depth, 1024, 1024, 2, (float[]) images[i], "original volume " + i, false, 2);
          else if (images[i] instanceof double[])
            xDisplay.DispVol(width, height, depth, 1024, 1024, 2, (double[]) images[i], "original volume " + i, false, 2);
        } else {
          // For a single slice, a color group is displayed only when it is an int[].
          if (colorGrp[i]) {
            if (images[i] instanceof int[])
              xDisplay.DispRgbIma(width, height, (int[]) images[i], "original image " + i, false);
          } else {
            xDisplay.DispIma(width, height, images[i], "original image " + i, false, 2);
          }
        }
      }
      if (colorGrp[i]) {
        // The row index restarts at 0 for each group, so row r of every group holds that group's
        // r-th selected voxel in scan order.
        int position = 0;
        if (images[i] instanceof int[]) {
          // Taken when masks exist and this group's mask is not a boolean[].
          if (imaMasks != null && !(imaMasks[i] instanceof boolean[])) // with a boolean[][] mask
          {
            // A mask that is neither boolean[] nor boolean[][] writes nothing for this group. Its
            // three columns stay 0, but the column offset still advances.
            if (imaMasks != null && !(imaMasks[i] instanceof boolean[][])) {
            } else {
              // Normalization makes two passes over the same selected voxels. The first finds each
              // channel's min and max; the second maps each channel to 0..255 and then scales it
              // by the group weight.
              if (normalize) {
                float redMin = Float.MAX_VALUE;
                float blueMin = Float.MAX_VALUE;
                float greenMin = Float.MAX_VALUE;
                float redMax = Float.MIN_VALUE;
                float blueMax = Float.MIN_VALUE;
                float greenMax = Float.MIN_VALUE;
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    // Color(int) reads red from bits 16-23, green from bits 8-15 and blue from
                    // bits 0-7, and ignores the top byte, so each channel lies in 0..255.
                    Color co = new Color(((int[]) images[i])[q + z * width * height]);
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      redMin = (co.getRed() < redMin) ? co.getRed() : redMin;
                      greenMin = (co.getGreen() < greenMin) ? co.getGreen() : greenMin;
                      blueMin = (co.getBlue() < blueMin) ? co.getBlue() : blueMin;
                      redMax = (co.getRed() > redMax) ? co.getRed() : redMax;
                      greenMax = (co.getGreen() > greenMax) ? co.getGreen() : greenMax;
                      blueMax = (co.getBlue() > blueMax) ? co.getBlue() : blueMax;
                    }
                  }
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    Color co = new Color(((int[]) images[i])[q + z * width * height]);
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      // Example: red spanning 40..200, a red of 120 and weight 2 give
                      // 2*255*(120-40)/160 = 255. A channel holding a single value gives 0.
                      inCoords[position][points + 0] = weights[i] * 255. * (co.getRed() - redMin) / (redMax > redMin ? redMax - redMin : 1);
                      inCoords[position][points + 1] = weights[i] * 255. * (co.getGreen() - greenMin) / (greenMax > greenMin ? greenMax - greenMin : 1);
                      inCoords[position++][points + 2] = weights[i] * 255. * (co.getBlue() - blueMin) / (blueMax > blueMin ? blueMax - blueMin : 1);
                    }
                  }
              }  else {
                // Without normalization each channel keeps its 0..255 value, multiplied by the
                // weight.
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    Color co = new Color(((int[]) images[i])[q + z * width * height]);
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position][points + 0] = weights[i] * co.getRed();
                      inCoords[position][points + 1] = weights[i] * co.getGreen();
                      inCoords[position++][points + 2] = weights[i] * co.getBlue();
                    }
                  }
              }
            }
          } else if (normalize) {
            float redMin = Float.MAX_VALUE;
            float blueMin = Float.MAX_VALUE;
            float greenMin = Float.MAX_VALUE;
            float redMax = Float.MIN_VALUE;
            float blueMax = Float.MIN_VALUE;
            float greenMax = Float.MIN_VALUE;
            for (int q = 0; q < width * height * depth; q++) {
              Color co = new Color(((int[]) images[i])[q]);
              if (imaMasks == null || ((boolean[]) imaMasks[i])[q]) {
                redMin = (co.getRed() < redMin) ? co.getRed() : redMin;
                greenMin = (co.getGreen() < greenMin) ? co.getGreen() : greenMin;
                blueMin = (co.getBlue() < blueMin) ? co.getBlue() : blueMin;
                redMax = (co.getRed() > redMax) ? co.getRed() : redMax;
                greenMax = (co.getGreen() > greenMax) ? co.getGreen() : greenMax;
                blueMax = (co.getBlue() > blueMax) ? co.getBlue() : blueMax;
              }
            }
            for (int q = 0; q < width * height * depth; q++) {
              Color co = new Color(((int[]) images[i])[q]);
              if (imaMasks == null || ((boolean[]) imaMasks[i])[q]) {
                inCoords[position][points + 0] = weights[i] * 255. * (co.getRed() - redMin) / (redMax > redMin ? redMax - redMin : 1);
                inCoords[position][points + 1] = weights[i] * 255. * (co.getGreen() - greenMin) / (greenMax > greenMin ? greenMax - greenMin : 1);
                inCoords[position++][points + 2] = weights[i] * 255. * (co.getBlue() - blueMin) / (blueMax > blueMin ? blueMax - blueMin : 1);
              }
            }
          }
          else {
            for (int q = 0; q < width * height * depth; q++) {
              Color co = new Color(((int[]) images[i])[q]);
              if (imaMasks == null || ((boolean[]) imaMasks[i])[q]) {
                inCoords[position][points + 0] = weights[i] * co.getRed();
                inCoords[position][points + 1] = weights[i] * co.getGreen();
                inCoords[position++][points + 2] = weights[i] * co.getBlue();
              }
            }
          }
        } else if (images[i] instanceof int[][]) {
          if (imaMasks != null && !(imaMasks[i] instanceof boolean[])) // with a boolean[][] mask
          {
            if (imaMasks != null && !(imaMasks[i] instanceof boolean[][])) {
            } else {
              if (normalize) {
                float redMin = Float.MAX_VALUE;
                float blueMin = Float.MAX_VALUE;
                float greenMin = Float.MAX_VALUE;
                float redMax = Float.MIN_VALUE;
                float blueMax = Float.MIN_VALUE;
                float greenMax = Float.MIN_VALUE;
                // first loop
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    Color co = new Color(((int[][]) images[i])[z][q]);
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      redMin = (co.getRed() < redMin) ? co.getRed() : redMin;
                      greenMin = (co.getGreen() < greenMin) ? co.getGreen() : greenMin;
                      blueMin = (co.getBlue() < blueMin) ? co.getBlue() : blueMin;
                      redMax = (co.getRed() > redMax) ? co.getRed() : redMax;
                      greenMax = (co.getGreen() > greenMax) ? co.getGreen() : greenMax;
                      blueMax = (co.getBlue() > blueMax) ? co.getBlue() : blueMax;
                    }
                  }
                // second loop
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    Color co = new Color(((int[][]) images[i])[z][q]);
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position][points + 0] = weights[i] * 255. * (co.getRed() - redMin) / (redMax > redMin ? redMax - redMin : 1);
                      inCoords[position][points + 1] = weights[i] * 255. * (co.getGreen() - greenMin) / (greenMax > greenMin ? greenMax - greenMin : 1);
                      inCoords[position++][points + 2] = weights[i] * 255. * (co.getBlue() - blueMin) / (blueMax > blueMin ? blueMax - blueMin : 1);
                    }
                  }
              } else {
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    Color co = new Color(((int[][]) images[i])[z][q]);
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position][points + 0] = weights[i] * co.getRed();
                      inCoords[position][points + 1] = weights[i] * co.getGreen();
                      inCoords[position++][points + 2] = weights[i] * co.getBlue();
                    }
                  }
              }
            }
          } else {
            if (normalize) {
              float redMin = Float.MAX_VALUE;
              float blueMin = Float.MAX_VALUE;
              float greenMin = Float.MAX_VALUE;
              float redMax = Float.MIN_VALUE;
              float blueMax = Float.MIN_VALUE;
              float greenMax = Float.MIN_VALUE;
              // first loop
              for (int z = 0; z < depth; z++)
                for (int q = 0; q < width * height; q++) {
                  Color co = new Color(((int[][]) images[i])[z][q]);
                  if (imaMasks == null || ((boolean[]) imaMasks[i])[q + z * width * height]) {
                    redMin = (co.getRed() < redMin) ? co.getRed() : redMin;
                    greenMin = (co.getGreen() < greenMin) ? co.getGreen() : greenMin;
                    blueMin = (co.getBlue() < blueMin) ? co.getBlue() : blueMin;
                    redMax = (co.getRed() > redMax) ? co.getRed() : redMax;
                    greenMax = (co.getGreen() > greenMax) ? co.getGreen() : greenMax;
                    blueMax = (co.getBlue() > blueMax) ? co.getBlue() : blueMax;
                  }
                }
              // second loop
              for (int z = 0; z < depth; z++)
                for (int q = 0; q < width * height; q++) {
                  Color co = new Color(((int[][]) images[i])[z][q]);
                  if (imaMasks == null || ((boolean[]) imaMasks[i])[q + z * width * height]) {
                    inCoords[position][points + 0] = weights[i] * 255. * (co.getRed() - redMin) / (redMax > redMin ? redMax - redMin : 1);
                    inCoords[position][points + 1] = weights[i] * 255. * (co.getGreen() - greenMin) / (greenMax > greenMin ? greenMax - greenMin : 1);
                    inCoords[position++][points + 2] = weights[i] * 255. * (co.getBlue() - blueMin) / (blueMax > blueMin ? blueMax - blueMin : 1);
                  }
                }
            } else {
              for (int z = 0; z < depth; z++)
                for (int q = 0; q < width * height; q++) {
                  Color co = new Color(((int[][]) images[i])[z][q]);
                  if (imaMasks == null || ((boolean[]) imaMasks[i])[q + z * width * height]) {
                    inCoords[position][points + 0] = weights[i] * co.getRed();
                    inCoords[position][points + 1] = weights[i] * co.getGreen();
                    inCoords[position++][points + 2] = weights[i] * co.getBlue();
                  }
                }
            }
          }
        }
        // Three columns are reserved for every color group, written or not.
        points = points + 3;
      } else {
        int position = 0;
        // Java bytes are signed, so raw values run from -128 to 127 and the bit pattern 0xFF
        // enters as -1. Min, max and the stored values all use the signed value.
        if (images[i] instanceof byte[]) {
          if (imaMasks != null && !(imaMasks[i] instanceof boolean[])) // with a boolean[][] mask
          {
            if (imaMasks != null && !(imaMasks[i] instanceof boolean[][])) {
            } else {
              if (normalize) {
                float min = Float.MAX_VALUE;
                float max = -Float.MAX_VALUE;
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      min = (((byte[]) images[i])[q + z * width * height] < min) ? ((byte[]) images[i])[q + z * width * height] : min;
                      max = (((byte[]) images[i])[q + z * width * height] > max) ? ((byte[]) images[i])[q + z * width * height] : max;
                    }
                  }
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      // Example: min -10, max 90, value 40 and weight 1 give 255*50/100 = 127.5.
                      inCoords[position++][points] = weights[i] * 255. * (((byte[]) images[i])[q + z * width * height] - min) / (max > min ? max - min : 1);
                    }
                  }
              } else {
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position++][points] = weights[i] * ((byte[]) images[i])[q + z * width * height];
                    }
                  }
              }
            }
          } else {
            if (normalize) {
              float min = Float.MAX_VALUE;
              float max = -Float.MAX_VALUE;
              // first loop
              for (int q = 0; q < width * height * depth; q++) {
                if (imaMasks == null || ((boolean[]) imaMasks[i])[q]) {
                  min = (((byte[]) images[i])[q] < min) ? ((byte[]) images[i])[q] : min;
                  max = (((byte[]) images[i])[q] > max) ? ((byte[]) images[i])[q] : max;
                }
              }
              for (int q = 0; q < width * height * depth; q++) {
                if (imaMasks == null || ((boolean[]) imaMasks[i])[q]) {
                  inCoords[position++][points] = weights[i] * 255. * (((byte[]) images[i])[q] - min) / (max > min ? max - min : 1);
                }
              }
            } else {
              for (int q = 0; q < width * height * depth; q++) {
                if (imaMasks == null || ((boolean[]) imaMasks[i])[q]) {
                  inCoords[position++][points] = weights[i] * ((byte[]) images[i])[q];
                }
              }
            }
          }
        } else if (images[i] instanceof byte[][]) {
          if (imaMasks != null && !(imaMasks[i] instanceof boolean[])) // with a boolean[][] mask
          {
            if (imaMasks != null && !(imaMasks[i] instanceof boolean[][])) {
            } else {
              if (normalize) {
                float min = Float.MAX_VALUE;
                float max = -Float.MAX_VALUE;
                // first loop
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      min = (((byte[][]) images[i])[z][q] < min) ? ((byte[][]) images[i])[z][q] : min;
                      max = (((byte[][]) images[i])[z][q] > max) ? ((byte[][]) images[i])[z][q] : max;
                    }
                  }
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position++][points] = weights[i] * 255. * (((byte[][]) images[i])[z][q] - min) / (max > min ? max - min : 1);
                    }
                  }
              } else {
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position++][points] = weights[i] * ((byte[][]) images[i])[z][q];
                    }
                  }
              }
            }
          } else {
            if (normalize) {
              float min = Float.MAX_VALUE;
              float max = -Float.MAX_VALUE;
              // first loop
              for (int z = 0; z < depth; z++)
                for (int q = 0; q < width * height; q++) {
                  if (imaMasks == null || ((boolean[]) imaMasks[i])[q + z * width * height]) {
                    min = (((byte[][]) images[i])[z][q] < min) ? ((byte[][]) images[i])[z][q] : min;
                    max = (((byte[][]) images[i])[z][q] > max) ? ((byte[][]) images[i])[z][q] : max;
                  }
                }
              for (int z = 0; z < depth; z++)
                for (int q = 0; q < width * height; q++) {
                  if (imaMasks == null || ((boolean[]) imaMasks[i])[q + z * width * height]) {
                    inCoords[position++][points] = weights[i] * 255. * (((byte[][]) images[i])[z][q] - min) / (max > min ? max - min : 1);
                  }
                }
            } else {
              for (int z = 0; z < depth; z++)
                for (int q = 0; q < width * height; q++) {
                  if (imaMasks == null || ((boolean[]) imaMasks[i])[q + z * width * height]) {
                    inCoords[position++][points] = weights[i] * ((byte[][]) images[i])[z][q];
                  }
                }
            }
          }
        } else if (images[i] instanceof short[]) {
          // Java shorts are signed, -32768..32767, and are stored and normalized with that sign.
          if (imaMasks != null && !(imaMasks[i] instanceof boolean[])) // with a boolean[][] mask
          {
            if (imaMasks != null && !(imaMasks[i] instanceof boolean[][])) {
            } else {
              if (normalize) {
                float min = Float.MAX_VALUE;
                float max = -Float.MAX_VALUE;
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      min = (((short[]) images[i])[q + z * width * height] < min) ? ((short[]) images[i])[q + z * width * height] : min;
                      max = (((short[]) images[i])[q + z * width * height] > max) ? ((short[]) images[i])[q + z * width * height] : max;
                    }
                  }
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position++][points] = weights[i] * 255. * (((short[]) images[i])[q + z * width * height] - min) / (max > min ? max - min : 1);
                    }
                  }
              } else {
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position++][points] = weights[i] * ((short[]) images[i])[q + z * width * height];
                    }
                  }
              }
            }
          } else {
            if (normalize) {
              float min = Float.MAX_VALUE;
              float max = -Float.MAX_VALUE;
              // first loop
              for (int q = 0; q < width * height * depth; q++) {
                if (imaMasks == null || ((boolean[]) imaMasks[i])[q]) {
                  min = (((short[]) images[i])[q] < min) ? ((short[]) images[i])[q] : min;
                  max = (((short[]) images[i])[q] > max) ? ((short[]) images[i])[q] : max;
                }
              }
              for (int q = 0; q < width * height * depth; q++) {
                if (imaMasks == null || ((boolean[]) imaMasks[i])[q]) {
                  inCoords[position++][points] = weights[i] * 255. * (((short[]) images[i])[q] - min) / (max > min ? max - min : 1);
                }
              }
            } else {
              for (int q = 0; q < width * height * depth; q++) {
                if (imaMasks == null || ((boolean[]) imaMasks[i])[q]) {
                  inCoords[position++][points] = weights[i] * ((short[]) images[i])[q];
                }
              }
            }
          }
        } else if (images[i] instanceof short[][]) {
          if (imaMasks != null && !(imaMasks[i] instanceof boolean[])) // with a boolean[][] mask
          {
            if (imaMasks != null && !(imaMasks[i] instanceof boolean[][])) {
            } else {
              if (normalize) {
                float min = Float.MAX_VALUE;
                float max = -Float.MAX_VALUE;
                // first loop
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      min = (((short[][]) images[i])[z][q] < min) ? ((short[][]) images[i])[z][q] : min;
                      max = (((short[][]) images[i])[z][q] > max) ? ((short[][]) images[i])[z][q] : max;
                    }
                  }
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position++][points] = weights[i] * 255. * (((short[][]) images[i])[z][q] - min) / (max > min ? max - min : 1);
                    }
                  }
              } else {
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position++][points] = weights[i] * ((short[][]) images[i])[z][q];
                    }
                  }
              }
            }
          } else {
            if (normalize) {
              float min = Float.MAX_VALUE;
              float max = -Float.MAX_VALUE;
              // first loop
              for (int z = 0; z < depth; z++)
                for (int q = 0; q < width * height; q++) {
                  if (imaMasks == null || ((boolean[]) imaMasks[i])[q + z * width * height]) {
                    min = (((short[][]) images[i])[z][q] < min) ? ((short[][]) images[i])[z][q] : min;
                    max = (((short[][]) images[i])[z][q] > max) ? ((short[][]) images[i])[z][q] : max;
                  }
                }
              for (int z = 0; z < depth; z++)
                for (int q = 0; q < width * height; q++) {
                  if (imaMasks == null || ((boolean[]) imaMasks[i])[q + z * width * height]) {
                    inCoords[position++][points] = weights[i] * 255. * (((short[][]) images[i])[z][q] - min) / (max > min ? max - min : 1);
                  }
                }
            } else {
              for (int z = 0; z < depth; z++)
                for (int q = 0; q < width * height; q++) {
                  if (imaMasks == null || ((boolean[]) imaMasks[i])[q + z * width * height]) {
                    inCoords[position++][points] = weights[i] * ((short[][]) images[i])[z][q];
                  }
                }
            }
          }
        } else if (images[i] instanceof int[]) {
          // A gray group may also be an int[]; its ints are taken as plain gray values, not
          // unpacked into channels.
          if (imaMasks != null && !(imaMasks[i] instanceof boolean[])) // with a boolean[][] mask
          {
            if (imaMasks != null && !(imaMasks[i] instanceof boolean[][])) {
            } else {
              if (normalize) {
                float min = Float.MAX_VALUE;
                float max = -Float.MAX_VALUE;
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      min = (((int[]) images[i])[q + z * width * height] < min) ? ((int[]) images[i])[q + z * width * height] : min;
                      max = (((int[]) images[i])[q + z * width * height] > max) ? ((int[]) images[i])[q + z * width * height] : max;
                    }
                  }
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position++][points] = weights[i] * 255. * (((int[]) images[i])[q + z * width * height] - min) / (max > min ? max - min : 1);
                    }
                  }
              } else {
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position++][points] = weights[i] * ((int[]) images[i])[q + z * width * height];
                    }
                  }
              }
            }
          } else {
            if (normalize) {
              float min = Float.MAX_VALUE;
              float max = -Float.MAX_VALUE;
              // first loop
              for (int q = 0; q < width * height * depth; q++) {
                if (imaMasks == null || ((boolean[]) imaMasks[i])[q]) {
                  min = (((int[]) images[i])[q] < min) ? ((int[]) images[i])[q] : min;
                  max = (((int[]) images[i])[q] > max) ? ((int[]) images[i])[q] : max;
                }
              }
              for (int q = 0; q < width * height * depth; q++) {
                if (imaMasks == null || ((boolean[]) imaMasks[i])[q]) {
                  inCoords[position++][points] = weights[i] * 255. * (((int[]) images[i])[q] - min) / (max > min ? max - min : 1);
                }
              }
            } else {
              for (int q = 0; q < width * height * depth; q++) {
                if (imaMasks == null || ((boolean[]) imaMasks[i])[q]) {
                  inCoords[position++][points] = weights[i] * ((int[]) images[i])[q];
                }
              }
            }
          }
        } else if (images[i] instanceof int[][]) {
          if (imaMasks != null && !(imaMasks[i] instanceof boolean[])) // with a boolean[][] mask
          {
            if (imaMasks != null && !(imaMasks[i] instanceof boolean[][])) {
            } else {
              if (normalize) {
                float min = Float.MAX_VALUE;
                float max = -Float.MAX_VALUE;
                // first loop
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      min = (((int[][]) images[i])[z][q] < min) ? ((int[][]) images[i])[z][q] : min;
                      max = (((int[][]) images[i])[z][q] > max) ? ((int[][]) images[i])[z][q] : max;
                    }
                  }
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position++][points] = weights[i] * 255. * (((int[][]) images[i])[z][q] - min) / (max > min ? max - min : 1);
                    }
                  }
              } else {
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position++][points] = weights[i] * ((int[][]) images[i])[z][q];
                    }
                  }
              }
            }
          } else {
            if (normalize) {
              float min = Float.MAX_VALUE;
              float max = -Float.MAX_VALUE;
              // first loop
              for (int z = 0; z < depth; z++)
                for (int q = 0; q < width * height; q++) {
                  if (imaMasks == null || ((boolean[]) imaMasks[i])[q + z * width * height]) {
                    min = (((int[][]) images[i])[z][q] < min) ? ((int[][]) images[i])[z][q] : min;
                    max = (((int[][]) images[i])[z][q] > max) ? ((int[][]) images[i])[z][q] : max;
                  }
                }
              for (int z = 0; z < depth; z++)
                for (int q = 0; q < width * height; q++) {
                  if (imaMasks == null || ((boolean[]) imaMasks[i])[q + z * width * height]) {
                    inCoords[position++][points] = weights[i] * 255. * (((int[][]) images[i])[z][q] - min) / (max > min ? max - min : 1);
                  }
                }
            } else {
              for (int z = 0; z < depth; z++)
                for (int q = 0; q < width * height; q++) {
                  if (imaMasks == null || ((boolean[]) imaMasks[i])[q + z * width * height]) {
                    inCoords[position++][points] = weights[i] * ((int[][]) images[i])[z][q];
                  }
                }
            }
          }
        } else if (images[i] instanceof float[]) {
          if (imaMasks != null && !(imaMasks[i] instanceof boolean[])) // with a boolean[][] mask
          {
            if (imaMasks != null && !(imaMasks[i] instanceof boolean[][])) {
            } else {
              if (normalize) {
                float min = Float.MAX_VALUE;
                float max = -Float.MAX_VALUE;
                // first loop
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      min = (((float[]) images[i])[q + z * width * height] < min) ? ((float[]) images[i])[q + z * width * height] : min;
                      max = (((float[]) images[i])[q + z * width * height] > max) ? ((float[]) images[i])[q + z * width * height] : max;
                    }
                  }
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position++][points] = weights[i] * 255. * (((float[]) images[i])[q + z * width * height] - min) / (max > min ? max - min : 1);
                    }
                  }
              } else {
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position++][points] = weights[i] * ((float[]) images[i])[q + z * width * height];
                    }
                  }
              }
            }
          } else {
            if (normalize) {
              float min = Float.MAX_VALUE;
              float max = -Float.MAX_VALUE;
              // first loop
              for (int q = 0; q < width * height * depth; q++) {
                if (imaMasks == null || ((boolean[]) imaMasks[i])[q]) {
                  min = (((float[]) images[i])[q] < min) ? ((float[]) images[i])[q] : min;
                  max = (((float[]) images[i])[q] > max) ? ((float[]) images[i])[q] : max;
                }
              }
              for (int q = 0; q < width * height * depth; q++) {
                if (imaMasks == null || ((boolean[]) imaMasks[i])[q]) {
                  inCoords[position++][points] = weights[i] * 255. * (((float[]) images[i])[q] - min) / (max > min ? max - min : 1);
                }
              }
            } else {
              for (int q = 0; q < width * height * depth; q++) {
                if (imaMasks == null || ((boolean[]) imaMasks[i])[q]) {
                  inCoords[position++][points] = weights[i] * ((float[]) images[i])[q];
                }
              }
            }
          }
        } else if (images[i] instanceof float[][]) {
          if (imaMasks != null && !(imaMasks[i] instanceof boolean[])) // with a boolean[][] mask
          {
            if (imaMasks != null && !(imaMasks[i] instanceof boolean[][])) {
            } else {
              if (normalize) {
                float min = Float.MAX_VALUE;
                float max = -Float.MAX_VALUE;
                // first loop
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      min = (((float[][]) images[i])[z][q] < min) ? ((float[][]) images[i])[z][q] : min;
                      max = (((float[][]) images[i])[z][q] > max) ? ((float[][]) images[i])[z][q] : max;
                    }
                  }
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position++][points] = weights[i] * 255. * (((float[][]) images[i])[z][q] - min) / (max > min ? max - min : 1);
                    }
                  }
              } else {
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position++][points] = weights[i] * ((float[][]) images[i])[z][q];
                    }
                  }
              }
            }
          } else {
            if (normalize) {
              float min = Float.MAX_VALUE;
              float max = -Float.MAX_VALUE;
              // first loop
              for (int z = 0; z < depth; z++)
                for (int q = 0; q < width * height; q++) {
                  if (imaMasks == null || ((boolean[]) imaMasks[i])[q + z * width * height]) {
                    min = (((float[][]) images[i])[z][q] < min) ? ((float[][]) images[i])[z][q] : min;
                    max = (((float[][]) images[i])[z][q] > max) ? ((float[][]) images[i])[z][q] : max;
                  }
                }
              for (int z = 0; z < depth; z++)
                for (int q = 0; q < width * height; q++) {
                  if (imaMasks == null || ((boolean[]) imaMasks[i])[q + z * width * height]) {
                    inCoords[position++][points] = weights[i] * 255. * (((float[][]) images[i])[z][q] - min) / (max > min ? max - min : 1);
                  }
                }
            } else {
              for (int z = 0; z < depth; z++)
                for (int q = 0; q < width * height; q++) {
                  if (imaMasks == null || ((boolean[]) imaMasks[i])[q + z * width * height]) {
                    inCoords[position++][points] = weights[i] * ((float[][]) images[i])[z][q];
                  }
                }
            }
          }
        } else if (images[i] instanceof double[]) {
          if (imaMasks != null && !(imaMasks[i] instanceof boolean[])) // with a boolean[][] mask
          {
            if (imaMasks != null && !(imaMasks[i] instanceof boolean[][])) {
            } else {
              if (normalize) {
                double min = Double.MAX_VALUE;
                double max = -Double.MAX_VALUE;
                // first loop
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      min = (((double[]) images[i])[q + z * width * height] < min) ? ((double[]) images[i])[q + z * width * height] : min;
                      max = (((double[]) images[i])[q + z * width * height] > max) ? ((double[]) images[i])[q + z * width * height] : max;
                    }
                  }
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      // The normalized double is narrowed to float before weighting, so the stored
                      // value has float precision even though the matrix holds doubles.
                      inCoords[position++][points] = (weights[i] * (float) (255. * (((double[]) images[i])[q + z * width * height] - min)
                              / (max > min ? max - min : 1)));
                    }
                  }
              } else {
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position++][points] = weights[i] * (float) ((((double[]) images[i])[q + z * width * height]));
                    }
                  }
              }
            }
          } else {
            if (normalize) {
              double min = Double.MAX_VALUE;
              double max = -Double.MAX_VALUE;
              // first loop
              for (int q = 0; q < width * height * depth; q++) {
                if (imaMasks == null || ((boolean[]) imaMasks[i])[q]) {
                  min = (((double[]) images[i])[q] < min) ? ((double[]) images[i])[q] : min;
                  max = (((double[]) images[i])[q] > max) ? ((double[]) images[i])[q] : max;
                }
              }
              for (int q = 0; q < width * height * depth; q++) {
                if (imaMasks == null || ((boolean[]) imaMasks[i])[q]) {
                  inCoords[position++][points] = weights[i] * (float) (255. * (((double[]) images[i])[q] - min)
                          / (max > min ? max - min : 1));
                }
              }
            } else {
              for (int q = 0; q < width * height * depth; q++) {
                if (imaMasks == null || ((boolean[]) imaMasks[i])[q]) {
                  // Raw doubles are narrowed to float as well; magnitudes beyond the float range
                  // become infinite.
                  inCoords[position++][points] = weights[i] * (float) (((double[]) images[i])[q]);
                }
              }
            }
          }
        } else if (images[i] instanceof double[][]) {
          if (imaMasks != null && !(imaMasks[i] instanceof boolean[])) // with a boolean[][] mask
          {
            if (imaMasks != null && !(imaMasks[i] instanceof boolean[][])) {
            } else {
              if (normalize) {
                double min = Double.MAX_VALUE;
                double max = -Double.MAX_VALUE;
                // first loop
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      min = (((double[][]) images[i])[z][q] < min) ? ((double[][]) images[i])[z][q] : min;
                      max = (((double[][]) images[i])[z][q] > max) ? ((double[][]) images[i])[z][q] : max;
                    }
                  }
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position++][points] = (weights[i] * (float) (255. * (((double[][]) images[i])[z][q] - min)
                              / (max > min ? max - min : 1)));
                    }
                  }
              } else {
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position++][points] = weights[i] * (float) (((double[][]) images[i])[z][q]);
                    }
                  }
              }
            }
          } else {
            if (normalize) {
              double min = Double.MAX_VALUE;
              double max = -Double.MAX_VALUE;
              // first loop
              for (int z = 0; z < depth; z++)
                for (int q = 0; q < width * height; q++) {
                  if (imaMasks == null || ((boolean[]) imaMasks[i])[q + z * width * height]) {
                    min = (((double[][]) images[i])[z][q] < min) ? ((double[][]) images[i])[z][q] : min;
                    max = (((double[][]) images[i])[z][q] > max) ? ((double[][]) images[i])[z][q] : max;
                  }
                }
              for (int z = 0; z < depth; z++)
                for (int q = 0; q < width * height; q++) {
                  if (imaMasks == null || ((boolean[]) imaMasks[i])[q + z * width * height]) {
                    inCoords[position++][points] = weights[i] * (float) (255. * (((double[][]) images[i])[z][q] - min)
                            / (max > min ? max - min : 1));
                  }
                }
            } else {
              for (int z = 0; z < depth; z++)
                for (int q = 0; q < width * height; q++) {
                  if (imaMasks == null || ((boolean[]) imaMasks[i])[q + z * width * height]) {
                    inCoords[position++][points] = weights[i] * (float) (((double[][]) images[i])[z][q]);
                  }
                }
            }
          }
        }
        // One column per gray group, written or not.
        points++;
      }
    }
    // inCoords[0].length equals tlen, so this fires when no group contributed a column, for
    // example when the only group is a 3-band group that was not a color image.
    if (inCoords[0].length == 0)
      throw new IllegalArgumentException("******** Error imageVals2Coords: no image points for clustering ********");

    // truncatations
    if (!new Double(limits[0]).isNaN()) {
      // maxVal holds limits[0] narrowed to float; values below it are raised to it. Example:
      // limits {10., NaN} turns 4 into 10 and leaves 300 as it is.
      float maxVal = (float) limits[0];
      for (int v = 0; v < inCoords[0].length; v++)
        for (int o = 0; o < inCoords.length; o++) {
          inCoords[o][v] = inCoords[o][v] >= maxVal ? inCoords[o][v] : maxVal;
        }
    }
    if (!new Double(limits[1]).isNaN()) {
      // minVal holds limits[1]; values above it are lowered to it, so {NaN, 255.} caps every
      // column at 255.
      float minVal = (float) limits[1];
      for (int v = 0; v < inCoords[0].length; v++)
        for (int o = 0; o < inCoords.length; o++) {
          inCoords[o][v] = inCoords[o][v] <= minVal ? inCoords[o][v] : minVal;
        }
    }

    // decrease grey value numbers
    if (verbose && numBins > 0) ps.println("bin data...");
    // Binning works column by column over every row, so each column gets its own min, max and bin
    // width.
    for (int v = 0; v < inCoords[0].length; v++) {
      // Starting at the float extremes lets any finite value replace them. NaN entries never do,
      // because every comparison with NaN is false.
      double min = Float.MAX_VALUE;
      double max = -Float.MAX_VALUE;
      for (int o = 0; o < inCoords.length; o++) {
        min = (inCoords[o][v] < min) ? inCoords[o][v] : min;
        max = (inCoords[o][v] > max) ? inCoords[o][v] : max;
      }
      // Width of one bin in this column. When numBins is 0 or less, this value is never used for
      // rounding.
      double range = (max - min) / numBins;
      // The else belongs to the inner if, so the bin width is printed only when binning.
      if (verbose)
        if (numBins > 0) ps.println("image group No." + v + ": mini=" + min + ", maxi=" + max + ", binrange=" + range);
        else ps.println("image group No." + v + ": mini=" + min + ", maxi=" + max);
      if (numBins > 0)
        for (int o = 0; o < inCoords.length; o++) {
          // Snaps each value to the nearest of numBins+1 evenly spaced levels from min to max.
          // Example: min 0, max 255 and numBins 5 give width 51, so 130 becomes round(2.549)*51 =
          // 153. A constant column has width 0; 0/0 is NaN, Math.round(NaN) is 0, and the value
          // becomes min. NaN values also become min the same way.
          inCoords[o][v] = Math.round((inCoords[o][v] - min) / range) * range + min;
        }
    }
    // The matrix itself is returned, sized [maxCoords][tlen].
    result[0] = inCoords;
    result[1] = optional;
    return result;
  }


	/**
	 * Read the clustering images and the mask image and put the values into
	 * the points for clustering in the format of per point per dimension: (0,1
	 * ... nPoints-1; 0,1 ... nDimension-1). A clustering mask will be returned
	 * based on the imgMask.
	 * 
	 * @param imgNames
	 *            String[] The names of the input images or volumes for
	 *            clustering.
	 * @param imgMask
	 *            String The name of the mask image or volume. It can be null
	 *            for no mask.
	 * @param wts
	 *            the weight for each of the input volumes. It can be null for
	 *            equal weight
	 * @param levels:
	 *            the number of levels for each dimension. Not used if not
	 *            positive.
	 * @param range:
	 *            the lower and upper limit of the input dimensions. NaN if not
	 *            used.
	 * @param normalizeData:
	 *            true if input data is normalized to 0..255.
	 * @param nDebugLevel
	 *            int: >1 display the mask and the input data
	 * @param bVerbose
	 *            boolean; display extra information if true
	 * @return Object[] {[0]-double[][] coordinates for clustering: (0,1 ...
	 *         nPoints-1; 0,1 ... nDimension-1) [1]-boolean[] mask (null if no
	 *         mask) [2]-int[] mx,my,mz,nBits [3]-double[] voxelSize
	 *         [4]-Integer point size [5]-String[] image names without path
	 *         [6]-boolean[] color flags }
	 */
	public static Object[] imageVals2Coords(String[] imgNames, String imgMask,
			double[] wts, int levels, double[] range, boolean normalizeData,
			int nDebugLevel, boolean bVerbose) {

		boolean bIsColor[]; // input image is color. if true for volume, there
		// are 3 dimensions for this volume
		boolean bIsVol[];
		double wt[];
		double voxelSize[] = { 1., 1., 1. };

		int ndims; // the dimension of the image for clustering
		Object imgData;
		String imgNamAry[];
		Integer pointSiz = new Integer(2);
		Color imgCol;
		// -1 means "not yet set", so the first input defines mx, my and mz and later inputs must
		// match them.
		int mx = -1, my = -1, mz = -1, nBits = -1, nbands = -1;

		int rgbArray0[];
		String a;
		int mx0[], my0[], nBits0[], err;
		boolean mask[];
		int mx_msk, my_msk, mz_msk, nbands_msk;
		int[] arr;

		int totalAr, k;

		if (bVerbose)
			ps.println("check input images");

		// check the input images
		ndims = 0;
		imgNamAry = new String[imgNames.length];

		bIsColor = new boolean[imgNames.length];
		bIsVol = new boolean[imgNames.length];
		for (err = 0; err < imgNames.length; err++) {
			// check
			a = imgNames[err].replace('\\', '/');
			// Drops a trailing separator. Without this, the name taken after the last '/' would be
			// empty.
			if (a.endsWith("/"))
				imgNames[err] = imgNames[err].substring(0,
						imgNames[err].length() - 1);

			if (new File(imgNames[err]).isDirectory()) {
				bIsVol[err] = true;

				// Each volume overwrites voxelSize, so the last volume read decides it. Plain
				// images leave it at 1,1,1.
				voxelSize = xImageVolIO.readVoxSiz(imgNames[err]);

				// list file in the volume
				String fileNames[] = xList.listFiles(imgNames[err],
						new xListImageFilter(), false);

				// The first volume fixes the slice count; any other volume with a different count
				// is rejected.
				if (mz < 0) {
					mz = fileNames.length;
				} else if (mz != fileNames.length) {
					throw new IllegalArgumentException(
							"******** Error # slices must agree in all volumes!");
				}

				// Only the first slice is read for the header. Its size and band count stand for
				// the whole volume.
				imgData = xImageVolIO.readIma(fileNames[0]); // read the first slice

				// check the head information
				mx0 = ((int[][]) imgData)[1];
				if (mx < 0) {
					mx = mx0[0];
				} else if (mx != mx0[0]) {
					throw new IllegalArgumentException(
							"******** Error mx must agree in all volumes!");
				}
				my0 = ((int[][]) imgData)[1];
				if (my < 0) {
					my = my0[1];
				} else if (my != my0[1]) {
					throw new IllegalArgumentException(
							"******** Error my must agree in all volumes!");
				}
				// nBits is overwritten by every input, so the returned value is the last input's.
				nBits0 = ((int[][]) imgData)[2];
				nBits = nBits0[0]; // the number of bits
				nbands = nBits0[1]; // the number of bands

				if (bVerbose)
					ps.println("mx, my, mz: (" + mx + ", " + my + ", " + mz
							+ ")");
				if (bVerbose)
					ps.println("numBits, numBands: (" + nBits + ", " + nbands
							+ ")");
				// A three-band input contributes three dimensions (R, G, B); any other band count
				// contributes one.
				if (nbands == 3) // color
				{
					bIsColor[err] = true;
					ndims += 3;
				} else {// gray
					bIsColor[err] = false;
					ndims++;
				}

				// The point size becomes 4 only when the first input is color; otherwise it stays
				// 2.
				if (err == 0 && nbands == 3)
					pointSiz = new Integer(4);

			} else // a image
			{
				bIsVol[err] = false;

				imgData = xImageVolIO.readIma(imgNames[err]);

				// check
				mx0 = ((int[][]) imgData)[1];
				if (mx < 0) {
					mx = mx0[0];
				} else if (mx != mx0[0]) {
					throw new IllegalArgumentException(
							"******** Error mx must agree in all volumes!");
				}
				my0 = ((int[][]) imgData)[1];
				if (my < 0) {
					my = my0[1];
				} else if (my != my0[1]) {
					throw new IllegalArgumentException(
							"******** Error my must agree in all volumes!");
				}
				// A single image counts as one slice, which must agree with the volumes.
				if (mz < 0) {
					mz = 1;
				} else if (mz != 1) {
					throw new IllegalArgumentException(
							"******** Error # slices must agree in all volumes!");
				}

				nBits0 = ((int[][]) imgData)[2];
				nBits = nBits0[0]; // the number of bits
				nbands = nBits0[1]; // the number of bands

				if (bVerbose)
					ps.println("mx, my, mz: (" + mx + ", " + my + ")");
				if (bVerbose)
					ps.println("numBits, numBands: (" + nBits + ", " + nbands
							+ ")");
				if (nbands == 3) // color
				{
					bIsColor[err] = true;
					ndims += 3;

				} else {// gray
					bIsColor[err] = false;
					ndims += 1;
				}
				if (err == 0 && nbands == 3)
					pointSiz = new Integer(4);
			}

			// using the file name without the path
			imgNamAry[err] = imgNames[err].replace('\\', '/');
			// For a volume, this keeps the directory name.
			if (imgNamAry[err].indexOf('/') >= 0) {
				imgNamAry[err] = imgNamAry[err].substring(imgNamAry[err]
						.lastIndexOf('/') + 1);

			}
		}

		// clustering mask image
		totalAr = 0;
		mask = null;
		if (imgMask != null) {
			if (bVerbose)
				ps.println("read image mask");
			if (new File(imgMask).isDirectory()) // volume
			{
				imgData = xImageVolIO.readVol(imgMask, 'i', false);
				mx_msk = (Integer) ((Object[]) imgData)[0];
				my_msk = (Integer) ((Object[]) imgData)[1];
				mz_msk = (Integer) ((Object[]) imgData)[2];
				arr = (int[]) ((Object[]) imgData)[3];
				// The band count sits at index 11 or 8, depending on the length of the returned
				// array.
				if (((Object[]) imgData).length > 9)
					nbands_msk = (Integer) ((Object[]) imgData)[11];
				else
					nbands_msk = (Integer) ((Object[]) imgData)[8];
				if (mx != mx_msk) {
					throw new IllegalArgumentException(
							"******** Error mx of mask must agree with mx of volume!");
				}
				if (my != my_msk) {
					throw new IllegalArgumentException(
							"******** Error my of mask must agree with my of volume!");
				}
				if (mz != mz_msk) {
					throw new IllegalArgumentException(
							"******** Error mz of mask must agree with mz of volume!");
				}
			} else // image

			{
				imgData = xImageVolIO.readIma(imgMask);
				arr = (int[]) ((int[][]) imgData)[0];
				mx_msk = ((int[][]) imgData)[1][0];
				my_msk = ((int[][]) imgData)[1][1];
				nbands_msk = ((int[][]) imgData)[2][1];

				if (mx != mx_msk) {
					throw new IllegalArgumentException(
							"******** Error mx of mask must agree with mx of volume!");
				}
				if (my != my_msk) {
					throw new IllegalArgumentException(
							"******** Error my of mask must agree with my of volume!");
				}
			}
			// fill the mask
			if (bVerbose)
				ps.println("fill mask");
			mask = new boolean[arr.length];
			// A gray mask selects every nonzero voxel. A color mask selects everything except
			// opaque black (0xff000000). totalAr becomes the row count of x.
			if (nbands_msk == 1) // gray image
			{
				for (k = 0; k < arr.length; k++) {
					if (arr[k] != 0) {
						totalAr++; // count the total pixel number for the
						// clustering image
						mask[k] = true; // mask
					}
				}
			} else // color image
			{
				for (k = 0; k < arr.length; k++) {
					if (arr[k] != 0xff000000) {
						totalAr++; // count the total pixel number for the
						// clustering image
						mask[k] = true;
					}
				}
			}
			if (nDebugLevel > 1) {
				if (mz == 1)
					xDisplay.DispIma(mx, my, mask, "mask image", false);
				else
					xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, mask,
							"mask volume", false);
			}
		} else

			totalAr = mx * my * mz;

		// Rejects an empty selection before x is allocated.
		if (totalAr <= 0) {
			throw new IllegalArgumentException(
					"******** Error imageVals2Coords: empty clustering mask "
							+ totalAr + "********");
		}

		if (ndims <= 0) {
			throw new IllegalArgumentException(
					"******** Error imageVals2Coords: empty clustering dimension "
							+ ndims + "********");
		}

		// imgVals2Coords
		if (bVerbose)
			ps.println("fill in coordinates for clustering");

		// Rows are the selected voxels in raster order. Every fill loop walks the voxels in that
		// same order and advances k only on selected ones, so row r refers to the same voxel in
		// every column. Columns advance by 3 for a color input and by 1 for a gray one.
		double[][] x = new double[totalAr][ndims];
		// Missing weights default to 1. A wts array shorter than imgNames is padded, so wts={2}
		// with three images gives {2,1,1}.
		if (wts == null) {
			wt = new double[imgNames.length];
			Arrays.fill(wt, 1.);
		} else {
			wt = wts;
			if (wt.length < imgNames.length) {
				double d[] = new double[imgNames.length];
				Arrays.fill(d, 1.);
				System.arraycopy(wt, 0, d, 0, wt.length);
				wt = d;
			}
		}
		int dimID = 0;
		double[] d = null;
		for (int iVol = 0; iVol < imgNames.length; iVol++) {
			rgbArray0 = null;
			if (bIsVol[iVol]) // volume data
			{
				if (bIsColor[iVol]) {
					d = null;
					rgbArray0 = (int[]) ((Object[]) xImageVolIO.readVol(
							imgNames[iVol], 'i', false))[3];
					if (nDebugLevel > 1)
						xDisplay.DispRgbVol(mx, my, mz, 1024, 1024, 2,
								rgbArray0, "original volume " + iVol, false);
				} else {
					rgbArray0 = null;
					d = (double[]) ((Object[]) xImageVolIO.readVol(
							imgNames[iVol], 'd', false))[3];
					if (nDebugLevel > 1)
						xDisplay
								.DispVol(mx, my, mz, 1024, 1024, 2, d,
										"original volume " + iVol, false, 2);
				}
			} else // image data
			{
				if (bIsColor[iVol]) {
					d = null;
					rgbArray0 = (int[]) xImageVolIO.readIma(imgNames[iVol])[0];
					if (nDebugLevel > 1) {
						xDisplay.DispRgbIma(mx, my, rgbArray0,
								"original image " + iVol, false);
					}
				} else {// gray scale
					rgbArray0 = null;
					d = (double[]) xImageVolIO.readImaD(imgNames[iVol])[0];
					if (nDebugLevel > 1)
						xDisplay.DispIma(mx, my, d, "original image " + iVol,
								false, 2);
				}
			}

			if (bIsColor[iVol]) {
				k = 0;
				if (normalizeData) {
					float mx01 = Float.MAX_VALUE, mx02 = Float.MAX_VALUE, mx03 = Float.MAX_VALUE;
					float mxi1 = Float.MIN_VALUE, mxi2 = Float.MIN_VALUE, mxi3 = Float.MIN_VALUE;
					for (int i = 0; i < mx * my * mz; i++) {
						imgCol = new Color(rgbArray0[i]); // RGB
						if (mask == null || mask[i]) {
							mx01 = imgCol.getRed() < mx01 ? imgCol.getRed()
									: mx01;
							mx02 = imgCol.getGreen() < mx02 ? imgCol.getGreen()
									: mx02;
							mx03 = imgCol.getBlue() < mx03 ? imgCol.getBlue()
									: mx03;
							mxi1 = imgCol.getRed() > mxi1 ? imgCol.getRed()
									: mxi1;
							mxi2 = imgCol.getGreen() > mxi2 ? imgCol.getGreen()
									: mxi2;
							mxi3 = imgCol.getBlue() > mxi3 ? imgCol.getBlue()
									: mxi3;

						}
					}
					for (int i = 0; i < mx * my * mz; i++) {
						// Color(int) drops the alpha byte, so each channel is in 0..255.
						imgCol = new Color(rgbArray0[i]);
						if (mask == null || mask[i]) {
							// Maps the masked min..max of each channel onto 0..255, then weights
							// it. Example: red spanning 50..150 maps 100 to 127.5*wt; a constant channel gives 0.
							x[k][dimID + 0] = wt[iVol] * 255.
									* (imgCol.getRed() - mx01) / (mxi1 > mx01 ? mxi1 - mx01 : 1);
							x[k][dimID + 1] = wt[iVol] * 255.
									* (imgCol.getGreen() - mx02) / (mxi2 > mx02 ? mxi2 - mx02 : 1);
							x[k++][dimID + 2] = wt[iVol] * 255.
									* (imgCol.getBlue() - mx03) / (mxi3 > mx03 ? mxi3 - mx03 : 1);
						}
					}
				} else {// no normalization
					for (int i = 0; i < mx * my * mz; i++) {
						imgCol = new Color(rgbArray0[i]);
						if (mask == null || mask[i]) {
							x[k][dimID + 0] = wt[iVol] * imgCol.getRed();
							x[k][dimID + 1] = wt[iVol] * imgCol.getGreen();
							x[k++][dimID + 2] = wt[iVol] * imgCol.getBlue();
						}
					}
				}
				dimID += 3;
			} else {
				k = 0;
				if (normalizeData) {
					double mx01 = Double.MAX_VALUE, mxi1 = -Double.MAX_VALUE;
					for (int i = 0; i < mx * my * mz; i++) {
						if (mask == null || mask[i]) {
							mx01 = d[i] < mx01 ? d[i] : mx01;
							mxi1 = d[i] > mxi1 ? d[i] : mxi1;
						}
					}
					for (int i = 0; i < mx * my * mz; i++) {
						if (mask == null || mask[i])
							x[k++][dimID] = wt[iVol] * 255.
									* (d[i] - mx01) / (mxi1 > mx01 ? mxi1 - mx01 : 1);
					}
				} else {
					for (int i = 0; i < mx * my * mz; i++) {
						if (mask == null || mask[i])
							x[k++][dimID] = wt[iVol] * d[i];
					}
				}
				dimID++;
			}
		}

		if (x[0].length == 0) {
			throw new IllegalArgumentException(
					"******** Error imageVals2Coords: no image points for clustering ********");
		}

		// using range to compress the data
		if (!(new Double(range[0])).isNaN()) {
			double mn = range[0];
			for (int k1 = 0; k1 < x[0].length; k1++)
				for (int i = 0; i < x.length; i++) {
					x[i][k1] = x[i][k1] >= mn ? x[i][k1] : mn;
				}
		}
		if (!(new Double(range[1])).isNaN()) {
			double mxr = range[1];
			for (int k1 = 0; k1 < x[0].length; k1++)
				for (int i = 0; i < x.length; i++) {
					x[i][k1] = x[i][k1] <= mxr ? x[i][k1] : mxr;
				}
		}
		// adjust the x for the given levels
		if (bVerbose && levels > 0)
			ps.println("bin data...");
		// Quantizes each column to levels steps over its own min..max. Example: mi=0, ma=255,
		// levels=4 gives bins=63.75, and 100 becomes round(1.57)*63.75 = 127.5. At most levels+1
		// distinct values remain. When levels <= 0, bins is computed but never applied.
		for (int k1 = 0; k1 < x[0].length; k1++) {
			// get the range of the data
			double mi = Double.MAX_VALUE;
			// Starts at the lowest finite double so the first value always replaces it.
			double ma = -Double.MAX_VALUE;
			for (int i = 0; i < x.length; i++) {
				mi = x[i][k1] < mi ? x[i][k1] : mi;
				ma = x[i][k1] > ma ? x[i][k1] : ma;
			}
			double bins = (ma - mi) / levels;
			if (bVerbose) {
				if (levels > 0)
					ps.println("image group No." + k1 + ": mini=" + mi
							+ ", maxi=" + ma + ", binrange=" + bins);
				else
					ps.println("image group No." + k1 + ": mini=" + mi
							+ ", maxi=" + ma);
			}

			if (levels > 0)
				for (int i = 0; i < x.length; i++) {
					x[i][k1] = Math.round((x[i][k1] - mi) / bins) * bins + mi; // rounding
					// to
					// nearest
					// bin
				}
		}

		// nBits here is the last input's value. mask is null when no mask was given.
		return new Object[] { x, mask, new int[] { mx, my, mz, nBits },
				voxelSize, pointSiz, imgNamAry, bIsColor };

	}

	/**
	 * clustering is a function to carry out the k-means clustering for imaging
	 * data with default values for the remaining settings.
	 * 
	 * @param x
	 *            double[][]: the coordinates of the images for clustering: (0,1
	 *            ... nPoints-1; 0,1 ... nDim-1)
	 * @param mask
	 *            boolean[]: the pixels to cluster, with the length of the original
	 *            image, or null for no mask
	 * @param type
	 *            int: the clustering method, numbered as in the full overload
	 * @param components
	 *            int: the calculation method for the cluster statistics
	 * @param channel
	 *            int: the channel whose cluster values are returned
	 * @param numClusters
	 *            int: the number of clusters
	 * @param maxIter
	 *            int: the maximum number of iterations, also of the k-means start
	 * @param fuzziness
	 *            double: the fuzziness for fuzzy C-means
	 * @param epsilon
	 *            double: the termination rate for fuzzy C-means
	 * @param calcMembership
	 *            boolean: whether fuzzy C-means also returns the ranks
	 * @param bandWidth
	 *            double: the radius for mean shift
	 * @param seed
	 *            long: the random seed value
	 * @param elkiParams
	 *            String: the parameters for ELKI clustering
	 * @param grayLevel
	 *            boolean: if true, the pixels get cluster values instead of colours
	 * @param verbose
	 *            boolean: whether messages are printed
	 * @param numThreads
	 *            int: the number of threads in the calculation
	 * @param clustImaPath
	 *            String: the directory of already clustered images, or null
	 * @return Object[] the result of the clustering
	 */
	public static Object[] clustering(double x[][], boolean mask[], int type,
			int components, int channel, int numClusters, int maxIter,
			double fuzziness, double epsilon,
			boolean calcMembership, double bandWidth, long seed,
			String elkiParams, boolean grayLevel, boolean verbose,
			int numThreads, String clustImaPath) {
		// Delegates to the full overload, filling every extra setting with a fixed default.
		return clustering(x, mask, type, components, channel, numClusters, maxIter,
				fuzziness, epsilon, calcMembership,
				bandWidth, seed, elkiParams, 1.0, 1E-9, maxIter, true,
				false, null, null, null, (double[][]) null, grayLevel, null, null,
				verbose, numThreads, 0.0, 0.0, 0, Double.POSITIVE_INFINITY, null,
				clustImaPath);
	}

//-----------------------------------------------------------------------
// Clusters the given vectors and then joins clusters as long as one of
// the limits below applies.
//
// In:
// pc_channels : the vectors to cluster, one per pixel
// mask        : optional mask selecting the clustered pixels, with the
//               length of the original image, or null for no mask
// do_cl       : the clustering method
//               0: K-means
//               1: fuzzy C-means
//               2: mean shift
//               3: expectation maximization
//               4: minimum distance to predefined cluster centers
//               5: already clustered (from coordinates or external images)
//               6: k-means2
//               7: ELKI clustering
// mi          : calculation method for the cluster statistics
// pc_index    : the channel whose cluster values are returned if ret_vals is true
// noOfClust   : the number of clusters
// iter        : the maximum number of iterations
// fz          : the fuzziness for fuzzy C-means
// rate        : the termination rate for fuzzy C-means
// ret_rank    : if true, fuzzy C-means also returns the ranks scaled to 0..255
// mb          : the radius for mean shift
// seed        : the random seed
// elki_param  : the parameters for ELKI clustering
// normFactor, maxError, kmeansInitIter : parameters for expectation maximization
// normalize   : minimum distance only: scale the centers to the compared vector
// offset      : minimum distance only: shift the centers by the mean difference
// kMeansCntStartFrom : source of the predefined cluster centers (for messages)
// pixel_coord : names of the predefined cluster centers; neighbouring equal
//               names form one cluster
// sNames      : not used here
// starta      : the predefined cluster centers
// ret_vals    : if true, the pixels get cluster values instead of colours
// userColors  : colours replacing the first entries of the colour table, or null
// indexSegment: passed on for sorting the cluster data
// dolog       : if true, messages are printed
// numThreads  : the number of threads for methods 3 and 6
// limit_min_diff_tot, limit_min_diff_max, limit_clust_pix :
//               a cluster falling below one of these is joined with another
// limit_rat_surf : a cluster exceeding this is joined with another
// imsize      : the image size for the cluster statistics and external clusters
// clusteredTifDir : directory of already clustered images for method 5, or null
//
// Out:
// Object[0], the labels as colours or the cluster values per pixel
// Object[1], the ranks of fuzzy C-means or null
// Object[2-10], the sorted cluster data
// Object[11], the description of the clustering
// Object[12], the colour table or null
// Object[13], further sorted cluster data
// Object[14], the number of clusters before joining
public static Object[] clustering (double[][] pc_channels, boolean[] mask, int do_cl, int mi,
			    int pc_index, int noOfClust, int iter, double fz,
			    double rate, boolean ret_rank, double mb, long seed,
			    String elki_param, double normFactor, double maxError, int kmeansInitIter, 
			    boolean normalize, boolean offset,
			    String kMeansCntStartFrom, String[] pixel_coord, String[] sNames, double[][] starta, boolean ret_vals,
			    int[] userColors, String indexSegment, boolean dolog, int numThreads, double limit_min_diff_tot,
			    double limit_min_diff_max, int limit_clust_pix, double limit_rat_surf, int[] imsize,
			    String clusteredTifDir)
{
 int[][] clusters = null;
 int[] nameIdx = null;
 int[] pixColors = null; // method 5: the colour of each pixel's cluster
 double[] ranks = null;
 String clcals = "";
 
 long timeCalc = System.currentTimeMillis();
 
 switch (do_cl) {

 //--------------------------------
 // K-means
 //--------------------------------
 case 0:
  clcals = "K-means #"+noOfClust+", max="+iter;
  if (dolog)
   ps.println("clustering "+clcals);
  
  KMeans km = new xBenchmarkedKMeans (pc_channels, noOfClust, iter, seed);
   
  xClusterImage d1 = new xClusterImage ();
  
  d1.mKMeans = km; 
  d1.doLog = dolog;
  km.addKMeansListener(d1);
  
  if (km == null)
   throw new IllegalArgumentException ("******** Error BenchmarkedKMeans failed");
  System.gc ();
  km.run();
  Cluster[] cf = km.getClusters();
  if (cf == null)
   throw new IllegalArgumentException ("******** Error getting clusters in KMeans failed");
  clusters = new int [cf.length][];
  for (int i = 0; i < clusters.length; i++)
   clusters[i] = cf[i].getMemberIndexes();
  break;
 //--------------------------------
 // fuzzy C-means
 //--------------------------------
 case 1:
  clcals = "fuzzy C-means #"+noOfClust+", fz="+fz+", max="+iter;
  if (dolog)
   ps.println ("clustering "+clcals);
  xFuzzyCMeansClustering fcm =
   new xFuzzyCMeansClustering (pc_channels, noOfClust, iter, fz, rate);
  fcm.setRandomSeed(seed);
  System.gc();
  fcm.run();
  clusters = fcm.getAllMemberIndices(0);
  if (ret_rank) {
   // Ranks are multiplied by 255 to give the 0..255 scale named in the header.
   ranks = fcm.getRankedMFData(0);
   for (int i = 0; i < ranks.length; i++)
    ranks[i] *= 255.0D;
  }
  break;
 //--------------------------------
 // mean shift
 //--------------------------------
 case 2:
  clcals = "mean shift r="+mb+", max="+iter;
  if (dolog)
   ps.println ("clustering "+clcals);
  Object[] o = new xMeanShift().meanShiftCluster (pc_channels, mb, seed);
  clusters = (int[][])o[2];
  break;
 //--------------------------------
 // expectation maximization
 //--------------------------------
 case 3:
  clcals = "expectation-maximization #"+noOfClust+", max="+iter;
  if (dolog)
   ps.println ("clustering "+clcals);
  double[][] original_means = null;
  int prt = -1;
  if (dolog)
   prt = 10;
  Object[] em_res = xnExpectationMaximization.cluster (pc_channels,
  	 noOfClust, normFactor, original_means, kmeansInitIter, seed, iter, maxError, prt, numThreads);
  int[] labels = (int[]) em_res[0];
  double[][] means = (double[][]) em_res[1];
  double[][] stddevs = (double[][]) em_res[2];
  double[][][] responsibilities = (double[][][]) em_res[3];
  double[] llh_values = (double[]) em_res[4];
  int iters = ((Integer) em_res[5]).intValue();
  clusters = xnExpectationMaximization.clind2clustind(labels);
  break;
 //--------------------------------
 // minimum distance to predefined cluster centers
 //--------------------------------
 case 4:
  clcals = "minimizing the distance to cluster centers "+
                "predefined in \""+kMeansCntStartFrom+"\"";
  if (dolog)
   ps.println (clcals);
  // Only the first vector and the first center are compared. All rows are assumed to have these
  // lengths.
  if (pc_channels[0].length != starta[0].length)
   throw new IllegalArgumentException (
    "******** "+
    "Error vector the number of source images for clustering "+
    pc_channels[0].length+" is not the same as the vector dimension of "+
    "the cluster centers "+starta[0].length);
  Object[] nom = clusterMinDist (pc_channels, pixel_coord, starta, normalize, offset, dolog);
  clusters = (int[][])nom[0];
  nameIdx = (int[]) nom[1];
  if (dolog && pixel_coord != null) {  
   ps.println("components:");
   ps.println("-----------");
   for (int i = 0; i < nameIdx.length; i++)
    ps.println(pixel_coord[nameIdx[i]]);
  }
  break;
 //--------------------------------
 // already clustered external image/pixel coordinates
 //--------------------------------
 case 5:
  clcals = "assuming images to be already clustered";
  if (dolog)
   ps.println (clcals);
  Object[] opti = null;
  if (clusteredTifDir == null) {// read cluster just from coordinates
   if (dolog)
    ps.println ("read cluster just from coordinates");
   opti = noClustering (pc_channels);
  } else { // read cluster from external images
   if (dolog)
    ps.println ("read cluster from external images");
   opti = clusterFromFiles (clusteredTifDir, mask, imsize);
  }
  clusters = (int[][])opti[0];
  // Method 5 replaces any given userColors with the colours that come with the clusters. Each
  // pixel keeps the colour of its cluster, so the colours follow joining and sorting.
  pixColors = new int[pc_channels.length];
  for (int i = 0; i < clusters.length; i++)
   for (int p : clusters[i]) pixColors[p] = ((int[]) opti[1])[i];
  break;
 //--------------------------------
 // k-means2
 //--------------------------------
 case 6:
  clcals = "k-means2 #"+noOfClust+", max="+iter;
  if (dolog)
   ps.println ("clustering "+clcals);
  double[][] origMeans = null;
  int printMod = -1;
  if (dolog)
   printMod = 1;
  
  xKmeans.ps = ps;
  
  Object[] km2Res = xKmeans.cluster (
  	 pc_channels, noOfClust, origMeans, seed, iter, printMod, numThreads);
  int[] km2Labels = (int[]) km2Res[0];
  double[][] km2Means = (double[][]) km2Res[1];
  int km2Iters = ((Integer) km2Res[2]).intValue();
  clusters = xnExpectationMaximization.clind2clustind(km2Labels);
  break;
 //--------------------------------
 // ELKI clustering
 //--------------------------------
 case 7:
  clcals = "ELKI clustering parameters \""+elki_param+"\"";
  if (dolog)
   ps.println(clcals);
  clusters = (int[][])transformToIndices(
  	      (int[])xElkiClustering.clusterByElki(pc_channels, elki_param, dolog))[0];
  break;
 default:
  break;
 }

 if (dolog)
  ps.println ("clustering time: "+xTimer.calcDHMS(
  			System.currentTimeMillis()-timeCalc));

 // The count before joining is kept for Object[14].
 int clustno = clusters.length;
 
 clcals += ", limitMinDiffTot="+limit_min_diff_tot+", limitMinDiffMax="+limit_min_diff_max+
		", limitClustPix="+limit_clust_pix+", limitRatSurf="+limit_rat_surf;
 if (dolog)
  ps.println ("# clusters: "+clusters.length);
 
 if (dolog)
  ps.println ("calculate mean values and standard deviations at "+
			Calendar.getInstance().getTime());
 
 double[][] mm = null; // cluster statistics
 double[][] mmi = null;
 double[] roundness = null;

 // translation from masked to image indices
 int[] retcl = null;
 // retcl maps the k-th selected pixel to its image index. For mask {F,T,F,T} it is {1,3}. The
 // number of true entries must equal pc_channels.length.
 if (mask != null) {
  if (dolog)
   ps.println("translation table since mask is available at "+
			Calendar.getInstance().getTime());
  retcl = new int[pc_channels.length];
  int we = 0;
  for (int ra = 0; ra < mask.length; ra++)
   if (mask[ra]) {
    retcl[we] = ra;
    we++;
   }
  // the memberships go to image positions as well, 0 outside the mask
  if (ranks != null) {
   double[] r = new double[mask.length];
   for (int k = 0; k < retcl.length; k++) r[retcl[k]] = ranks[k];
   ranks = r;
  }
 }

 // join clusters as long as one of them violates a limit
 int join = 0;
 int join_a;
 do {
  Object[] o1 = calcMinDeviations (pc_channels,
 				clusters, mi, pc_index, ret_vals,
 				imsize, roundness, retcl);
  mm = (double[][]) o1[0];
  mmi = (double[][]) o1[1];
  double[] min_diff_tot = (double[]) o1[2];
  int[] min_diff_tot_i = (int[]) o1[3];
  double[] min_diff_max = (double[]) o1[4];
  int[] min_diff_max_i = (int[]) o1[5];
  int[] aux_a = (int[]) o1[6];
  int[] aux_b = (int[]) o1[7];
  int[] pix_num = (int[]) o1[8];
  roundness = (double[]) o1[9];
  // A null roundness is replaced by zeros, so the loop can index it for every cluster.
  if (roundness == null)
   roundness = new double[clusters.length];
  // calcMinDeviations may return a changed cluster array. All statistics above refer to this
  // array, not to the previous one.
  clusters = (int[][]) o1[10];

  double mio = Double.MAX_VALUE;
  double cro = Double.MAX_VALUE;
  int xhr = Integer.MAX_VALUE;
  double mmi2r = 0.0;
  join_a = -1;
  int join_b = -1;
  char join_flag = ' '; // for debug messages
  // Each criterion keeps its own extreme (largest roundness, smallest pixel count, smallest
  // distances), but every hit overwrites join_a and join_b. So the pair that is joined comes from
  // whichever check fired last in this scan: for one r, 'm' beats 't', 'n' and 's', and a later r
  // beats an earlier one.
  for (int r = 0; r < clusters.length; r++) {
   // Roundness must exceed both the limit and mmi2r, which starts at 0.0. A cluster with roundness
   // 0.0, including every cluster after the zero fill below, never triggers the surface limit.
   if (roundness[r] > limit_rat_surf && roundness[r] > mmi2r) {
    mmi2r = roundness[r];
    join_a = r;
    join_b = min_diff_tot_i[r];
    join_flag = 's';
   }
   if (pix_num[r] < limit_clust_pix && pix_num[r] < xhr) {
    xhr = pix_num[r];
    join_a = r;
    join_b = min_diff_tot_i[r];
    join_flag = 'n';
   }
   if (min_diff_tot[r] < limit_min_diff_tot && min_diff_tot[r] < mio) {
    mio = min_diff_tot[r];
    join_a = r;
    join_b = min_diff_tot_i[r];
    join_flag = 't';
   }
   if (min_diff_max[r] < limit_min_diff_max && min_diff_max[r] < cro) {
    cro = min_diff_max[r];
    join_a = r;
    join_b = min_diff_max_i[r];
    join_flag = 'm';
   }
  }
  if (join_a >= 0) {
   join++;
   if (dolog) {
    // This is the digit width of the cluster numbers. For clustno=150, log10(150.0001)=2.18 gives
    // 3. The +0.0001 makes exact powers of ten get one extra digit, so 100 gives 3 as well. Eight
    // pairs are printed per line.
    int w = (int) Math.ceil(Math.log(clustno+0.0001)/Math.log(10.0));
    if (join == 1)
     xFormat.printf("join clusters:\n%"+w+"d - %"+w+"d (%s)",
      new xParam().put(join_a).put(join_b).put(join_flag));
    else if (join % 8 == 0)
     xFormat.printf(", %"+w+"d - %"+w+"d (%s)\n",
      new xParam().put(join_a).put(join_b).put(join_flag));
    else if (join % 8 == 1)
     xFormat.printf("%"+w+"d - %"+w+"d (%s)",
      new xParam().put(join_a).put(join_b).put(join_flag));
    else
     xFormat.printf(", %"+w+"d - %"+w+"d (%s)",
      new xParam().put(join_a).put(join_b).put(join_flag));
   }
   int clen = clusters[join_a].length+clusters[join_b].length;
   int p = 0;
   int[] cls = new int [clen];
   for (int is = 0; is < clusters[join_a].length; is++)
    cls[p++] = clusters[join_a][is];
   for (int is1 = 0; is1 < clusters[join_b].length; is1++)
    cls[p++] = clusters[join_b][is1];
   // The new arrays are exactly one slot shorter, so join_b must differ from join_a. Each pass
   // removes two clusters and appends their union as the last entry, so the count drops by one per
   // join.
   int[][] veri = new int [clusters.length-1][];
   double[] rrl = new double [clusters.length-1];
   int[] nameIdxNew = new int[clusters.length-1];
   int clun = 0;
   for (int clcl = 0; clcl < clusters.length; clcl++) {
    if (clcl != join_a && clcl != join_b) {
     veri[clun] = clusters[clcl];
     rrl[clun] = roundness[clcl];
     if (nameIdx != null)
      nameIdxNew[clun] = nameIdx[clcl];
     clun++;
    }
   }
   // The joined cluster goes to the last slot. Its roundness in rrl stays 0.0 until
   // calcMinDeviations runs again in the next pass.
   veri[clun] = cls;
   clusters = veri;
   roundness = rrl;
   if (nameIdx != null) {
    // The joined cluster keeps the name index of join_b.
    nameIdxNew[clun] = nameIdx[join_b];
    nameIdx = nameIdxNew;
   }
  }
 } while (join_a >= 0);
 if (dolog && join > 0)
  ps.println();

 // Sorting reorders the clusters together with their statistics. The labels written below follow
 // this sorted order.
 Object[] o5 = sortClustData (indexSegment, mm, mmi, roundness,
					nameIdx, clusters, pc_channels, ret_vals, mi, pc_index);

 int[] s_order = (int[]) o5[0];
 mm = (double[][]) o5[1];
 mmi = (double[][]) o5[2];
 double[] s_min_diff_tot = (double[]) o5[3];
 int[] s_min_diff_tot_i = (int[]) o5[4];
 double[] s_min_diff_max = (double[]) o5[5];
 int[] s_min_diff_max_i = (int[]) o5[6];
 int[] s_aux_a = (int[]) o5[7];
 int[] s_aux_b = (int[]) o5[8];
 int[] s_pix_num = (int[]) o5[9];
 double[] s_roundness = (double[]) o5[10];
 int[] s_name_idx = (int[]) o5[11];
 clusters = (int[][])o5[12];
 if (pixColors != null) {
  userColors = new int[clusters.length];
  for (int i = 0; i < clusters.length; i++)
   userColors[i] = pixColors[clusters[i][0]];
 }


 int retlen = pc_channels.length;
 if (mask != null)
  retlen = mask.length;
 int[] ret = new int[retlen];
 
 // cluster labels starting with 1, 0 for masked pixels
 for (int zz = 0; zz < clusters.length; zz++) {
  int[] as1 = clusters[zz];
  if (mask == null)
   for (int kk = 0; kk < as1.length; kk++)
    ret[as1[kk]] = zz+1;
  else
   for (int kk = 0; kk < as1.length; kk++)
    ret[retcl[as1[kk]]] = zz+1;
 }

 if (ret_vals) {
  // mi==4 returns the per-cluster aux value (s_aux_b). Every other method returns the mean of
  // channel pc_index. In both cases, slot 12 (the colour table) is null.
  if (mi != 4) {
   double[] ret1 = new double[ret.length];
   for (int ra1 = 0; ra1 < ret.length; ra1++) {
    if (mask == null || mask[ra1]) {
     ret1[ra1] = mm[ret[ra1]-1][pc_index]; // take pc channel
    }
   }
   return new Object[]{ret1, ranks, s_pix_num, s_roundness, mm, mmi, s_min_diff_tot, s_min_diff_tot_i,
    s_min_diff_max, s_min_diff_max_i, s_aux_a, clcals, null, s_name_idx, new Integer(clustno)};
  }
  int[] ret1 = new int[ret.length];
  for (int ra1 = 0; ra1 < ret.length; ra1++) {
   if (mask == null || mask[ra1]) {
    ret1[ra1] = s_aux_b[ret[ra1]-1];
   }
  }
  return new Object[]{ret1, ranks, s_pix_num, s_roundness, mm, mmi, s_min_diff_tot, s_min_diff_tot_i,
   s_min_diff_max, s_min_diff_max_i, s_aux_a, clcals, null, s_name_idx, new Integer(clustno)};
 }

 int[] colour_table;
 // More than 255 clusters use the other table generator.
 if (clusters.length > 255)
  colour_table = xRandomRGB.ncolorTable (clusters.length, 0.3);
 else
  colour_table = xRandomRGB.colorTable (clusters.length, 20.0, 95.0);
 int[] colours = new int[clusters.length];
 System.arraycopy (colour_table, 0, colours, 0, colours.length);
 // given colours replace the first ones of the table
 if (userColors != null)
  System.arraycopy (userColors, 0, colours, 0,
   userColors.length < clusters.length ? userColors.length : clusters.length);
 ret = xRandomRGB.colorizeLabels (ret, colours);

 return new Object[]{ret, ranks, s_pix_num, s_roundness, mm, mmi, s_min_diff_tot, s_min_diff_tot_i,
  s_min_diff_max, s_min_diff_max_i, s_aux_a, clcals, colours, s_name_idx, new Integer(clustno)};
}

//-----------------------------------------------------------------------
// Assigns each vector source[u] to its closest cluster center.
// Neighbouring centers with equal names in pixel_coord form one cluster.
// Returns the member indices of the clusters and the first center index
// of each name (or null).
public static Object[] clusterMinDist (double[][] source, String[] pixel_coord, double[][] starta, boolean normalize, boolean offset, boolean dolog)
{
 if (dolog)
  ps.println("extract unique cluster names");
 int[] nivas = null;
 int[] nivds1 = null;
 int nivask = starta.length;
 if (pixel_coord != null) {
  nivas = new int[pixel_coord.length];
  int[] nivds1i = new int[pixel_coord.length];
  nivask = 1;
  nivds1i[0] = 0;
  // Only neighbouring equal names merge. For pixel_coord {"a","a","b","a"} this gives nivas
  // {0,0,1,2}, nivds1 {0,2,3} and nivask 3, so the trailing "a" is a cluster of its own. nivas[0]
  // stays 0. pixel_coord needs an entry for every center in starta.
  for (int niva = 1; niva < pixel_coord.length; niva++) {
   if (! pixel_coord[niva].equals(pixel_coord[niva-1]))
    nivds1i[nivask++] = niva;
   nivas[niva] = nivask-1;
  }
  nivds1 = new int[nivask];
  System.arraycopy (nivds1i, 0, nivds1, 0, nivask);
 }
 if (dolog)
  ps.println("assign coordinates to their closest cluster");
 int[][] nom = new int[nivask][Math.max(1, source.length / nivask)];
 int[] count = new int[nivask];
 for (int u = 0; u < source.length; u++) {
  double minimal_distance = Double.MAX_VALUE;
  int irets = 0;
  for (int j = 0; j < starta.length; j++) {
   double m2 = 1.0;
   if (normalize) {
    double prod = 0.0D;
    double norm = 0.0D;
    for (int eero = 0; eero < starta[j].length; eero++) {
     prod += starta[j][eero]*source[u][eero];
     norm += Math.pow(starta[j][eero], 2.0);
    }
    // m2 is the factor that scales the center closest to the vector in the least-squares sense.
    // For center (1,2) and source (2,4): prod=10, norm=5, m2=2, so the distance becomes 0.
    m2 = prod / norm;
   }
   double sabag = 0.0D;
   if (offset) {
    for (int eero = 0; eero < starta[j].length; eero++)
     sabag += starta[j][eero]*m2 - source[u][eero];
    // sabag is the mean of (scaled center - source). Adding it in the distance cancels a constant
    // shift. For scaled center (3,5) and source (1,3), sabag=2 and both residuals are 0.
    sabag /= (double) starta[j].length;
   }
   double amould = 0.0D;
   // This is the squared distance, which keeps the same order as the distance, so no sqrt is
   // needed for the comparison. Strict < keeps the lowest center index on ties.
   for (int eero = 0; eero < starta[j].length; eero++)
    amould += Math.pow(source[u][eero] - starta[j][eero]*m2 + sabag, 2.0); // Euclid
   if (amould < minimal_distance) {
    minimal_distance = amould;
    irets = j;
   }
  }
  if (dolog && u % 10000 == 0)
   ps.println("pixel No. "+u+": mindist = "+Math.sqrt(minimal_distance));
  // The winning center index is mapped to its name group, so clusters are counted per name, not
  // per center.
  if (pixel_coord != null)
   irets = nivas[irets];
  // The buffer doubles once it is one short of full. It is trimmed to the exact count after the
  // loop, so each returned array holds only the members.
  if (count[irets] >= nom[irets].length - 1) {
   int newlen = 2 * nom[irets].length;
   if (newlen > Integer.MAX_VALUE)
    newlen = Integer.MAX_VALUE;
   int[] grown = new int[newlen];
   for (int k = 0; k < nom[irets].length; k++)
    grown[k] = nom[irets][k];
   nom[irets] = grown;
  }
  nom[irets][count[irets]++] = u;
 }
 // Groups with no member become empty arrays, not null.
 for (int c = 0; c < nom.length; c++) {
  int[] trimmed = new int[count[c]];
  for (int k = 0; k < count[c]; k++)
   trimmed[k] = nom[c][k];
  nom[c] = trimmed;
 }
 return new Object[]{nom, nivds1};
}

//-----------------------------------------------------------------------
// Same as clusterMinDist, but source holds one row per channel,
// i.e. the vector of pixel u is source[*][u].
public static Object[] clusterMinDist2 (double[][] source, String[] pixel_coord, double[][] starta, boolean normalize, boolean offset, boolean dolog)
{
 if (dolog)
  ps.println("extract unique cluster names");
 int[] nivas = null;
 int[] nivds1 = null;
 int nivask = starta.length;
 if (pixel_coord != null) {
  nivas = new int[pixel_coord.length];
  int[] nivds1i = new int[pixel_coord.length];
  nivask = 1;
  nivds1i[0] = 0;
  for (int niva = 1; niva < pixel_coord.length; niva++) {
   if (! pixel_coord[niva].equals(pixel_coord[niva-1]))
    nivds1i[nivask++] = niva;
   nivas[niva] = nivask-1;
  }
  nivds1 = new int[nivask];
  System.arraycopy (nivds1i, 0, nivds1, 0, nivask);
 }
 if (dolog)
  ps.println("assign coordinates to their closest cluster");
 int[][] nom = new int[nivask][Math.max(1, source[0].length / nivask)];
 int[] count = new int[nivask];
 for (int u = 0; u < source[0].length; u++) {
  double minimal_distance = Double.MAX_VALUE;
  int irets = 0;
  for (int j = 0; j < starta.length; j++) {
   double m2 = 1.0;
   if (normalize) {
    double prod = 0.0D;
    double norm = 0.0D;
    for (int eero = 0; eero < starta[j].length; eero++) {
     prod += starta[j][eero]*source[eero][u];
     norm += Math.pow(starta[j][eero], 2.0);
    }
    m2 = prod / norm;
   }
   double sabag = 0.0D;
   if (offset) {
    for (int eero = 0; eero < starta[j].length; eero++)
     sabag += starta[j][eero]*m2 - source[eero][u];
    sabag /= (double) starta[j].length;
   }
   double amould = 0.0D;
   for (int eero = 0; eero < starta[j].length; eero++)
    amould += Math.pow(source[eero][u] - starta[j][eero]*m2 + sabag, 2.0); // Euclid
   if (amould < minimal_distance) {
    minimal_distance = amould;
    irets = j;
   }
  }
  if (dolog && u % 10000 == 0)
   ps.println("pixel No. "+u+": mindist = "+Math.sqrt(minimal_distance));
  if (pixel_coord != null)
   irets = nivas[irets];
  if (count[irets] >= nom[irets].length - 1) {
   int newlen = 2 * nom[irets].length;
   if (newlen > Integer.MAX_VALUE)
    newlen = Integer.MAX_VALUE;
   int[] grown = new int[newlen];
   for (int k = 0; k < nom[irets].length; k++)
    grown[k] = nom[irets][k];
   nom[irets] = grown;
  }
  nom[irets][count[irets]++] = u;
 }
 for (int c = 0; c < nom.length; c++) {
  int[] trimmed = new int[count[c]];
  for (int k = 0; k < count[c]; k++)
   trimmed[k] = nom[c][k];
  nom[c] = trimmed;
 }
 return new Object[]{nom, nivds1};
}


    public static Object[] clusterMinDistB(xBigArrDouble2 xbad, String[] labels, double[][] centers, boolean project, boolean centre, boolean verbose) {
        if (verbose) ps.println("extract unique cluster names");
        int nlabels = 0;
        int nlabs = 0;
        int[] starts = null;
        int[] clus = null;
        nlabels = centers.length;
        if (labels != null) {
            clus = new int[labels.length];
            starts  = new int[labels.length];
            nlabels = 1;
            starts[0] = 0;
            // Labels must come grouped, with equal names next to each other: each run of equal
            // names becomes one group, and starts keeps the first centre index of each run. Labels
            // "a,a,b" give starts {0,2} and clus {0,0,1}. There must be at least as many labels as
            // centres, because clus is later indexed by centre.
            for (int i=1; i<labels.length; i++) {
                if (!labels[i].equals(labels[i-1])) {
                    starts[nlabels++] = i;
                }
                clus[i] = nlabels-1;
            }
            int[] tmpstarts1 = new int[nlabels];
            System.arraycopy(starts, 0, tmpstarts1, 0, nlabels);
            starts = tmpstarts1;
        }
        nlabs = nlabels;
        if (verbose) ps.println("assign coordinates to their closest cluster");

        xBigArrLong[] coords2 = new xBigArrLong[nlabs];
        for (int i=0; i<nlabs; i++) {
            coords2[i] = new xBigArrLong(Math.max(1, xbad.length/nlabs));
        }
        long[] coordind = new long[nlabs];

        for (long c = 0; c < xbad.length; c++) {
            double minDist = Double.MAX_VALUE;
            int cluster = 0;
            double[] crd = xbad.get(c);
            for (int i=0; i<centers.length; i++) {
                // optional scaling of the centre onto the pixel vector
                double a = 1.;
                if (project) {
                    a = 0.;
                    double b = 0.;
                    for (int k=0; k<centers[i].length; k++) {
                        a += centers[i][k]*crd[k];
                        b += Math.pow(centers[i][k], 2.);
                    }
                    a /= b;
                }
                // optional mean offset between scaled centre and pixel
                double d = 0.;
                if (centre) {
                    for (int k=0; k<centers[i].length; k++) {
                        d += centers[i][k]*a-crd[k];
                    }
                    d /= centers[i].length;
                }
                double dist = 0.;
                for (int k=0; k<centers[i].length; k++) {
                    dist += Math.pow(crd[k] - centers[i][k] * a + d, 2);
                }
                // The strict < keeps the lowest centre index when distances tie.
                if (dist < minDist) {
                    minDist = dist;
                    cluster = i;
                }
            }
            if (verbose && c % 10000 == 0) {
                ps.println("pixel No. " + c + ": mindist = " + Math.sqrt(minDist));
            }
            if (labels != null) cluster = clus[cluster];
            // The capacity doubles once the write index reaches length−1, and line 97 trims each
            // list to its real count. The starting capacity xbad.length/nlabs assumes roughly even
            // groups.
            if (coordind[cluster]>=coords2[cluster].length-1) {
                coords2[cluster].redim(2*coords2[cluster].length);
            }
            coords2[cluster].set(coordind[cluster]++, c);
        }
        for (int i=0; i<coords2.length; i++) {
            coords2[i].redim(coordind[i]);
        }
        // coords2[g] lists pixel indices in ascending order for group g, where g is a centre index
        // or a label group. starts is null without labels.
        return new Object[]{coords2, starts};    
    }


    /**
     * Same as clusterMinDistB, but each band sits in its own array of equal length. No centre may
     * be longer than the number of bands.
     */
    public static Object[] clusterMinDistB2(xBigArrDouble[] xbads, String[] labels, double[][] centers, boolean project, boolean centre, boolean verbose) {
        if (verbose) ps.println("extract unique cluster names");
        int nlabels = 0;
        int nlabs = 0;
        int[] starts = null;
        int[] clus = null;
        nlabels = centers.length;
        if (labels != null) {
            clus = new int[labels.length];
            starts  = new int[labels.length];
            nlabels = 1;
            starts[0] = 0;
            for (int i=1; i<labels.length; i++) {
                if (!labels[i].equals(labels[i-1])) {
                    starts[nlabels++] = i;
                }
                clus[i] = nlabels-1;
            }
            int[] tmpstarts1 = new int[nlabels];
            System.arraycopy(starts, 0, tmpstarts1, 0, nlabels);
            starts = tmpstarts1;
        }
        nlabs = nlabels;
        if (verbose) ps.println("assign coordinates to their closest cluster");

        xBigArrLong[] coords2 = new xBigArrLong[nlabs];
        for (int i=0; i<nlabs; i++) {
            coords2[i] = new xBigArrLong(Math.max(1, xbads[0].length/nlabs));
        }
        long[] coordind = new long[nlabs];

        for (long c = 0; c < xbads[0].length; c++) {
            double minDist = Double.MAX_VALUE;
            int cluster = 0;
            double[] crd = new double[xbads.length];
            for (int i=0; i<crd.length; i++) {
                crd[i] = xbads[i].get(c);
            }
            for (int i=0; i<centers.length; i++) {
                double a = 1.;
                if (project) {
                    a = 0.;
                    double b = 0.;
                    for (int k=0; k<centers[i].length; k++) {
                        a += centers[i][k]*crd[k];
                        b += Math.pow(centers[i][k], 2.);
                    }
                    a /= b;
                }
                double d = 0.;
                if (centre) {
                    for (int k=0; k<centers[i].length; k++) {
                        d += centers[i][k]*a-crd[k];
                    }
                    d /= centers[i].length;
                }
                double dist = 0.;
                for (int k=0; k<centers[i].length; k++) {
                    dist += Math.pow(crd[k] - centers[i][k] * a + d, 2);
                }
                if (dist < minDist) {
                    minDist = dist;
                    cluster = i;
                }
            }
            if (verbose && c % 10000 == 0) {
                ps.println("pixel No. " + c + ": mindist = " + Math.sqrt(minDist));
            }
            if (labels != null) cluster = clus[cluster];
            if (coordind[cluster]>=coords2[cluster].length-1) {
                coords2[cluster].redim(2*coords2[cluster].length);
            }
            coords2[cluster].set(coordind[cluster]++, c);
        }
        for (int i=0; i<coords2.length; i++) {
            coords2[i].redim(coordind[i]);
        }
        return new Object[]{coords2, starts};    
    }


    /**
     * data is indexed [pixel][band]. Each distinct combination of band values becomes its own
     * class.
     */
    public static Object[] noClustering(double[][] data) {
        int[][] band = new int[data[0].length][];
        int maxuniq = 0;
        for (int b=0; b<data[0].length; b++) {
            double[] band1 = new double[data.length];
            for (int c=0; c<data.length; c++) {
                band1[c] = data[c][b];
            }
            Object[] o = xUnique.getUniqueInd(band1);
            double[] unique = (double[])o[0];
            band[b] = (int[])o[1];
            maxuniq = (unique.length > maxuniq)? unique.length : maxuniq;
        }
        // combine the per-band unique indices into one code per pixel; the codes are ranked after
        // each band, so they stay below the pixel count and do not overflow
        int[] unique = new int[data.length];
        for (int b=0; b<data[0].length; b++) {
            double[] code = new double[data.length];
            for (int i=0; i<data.length; i++) {
               code[i] = (double)unique[i]*maxuniq + band[b][i];
            }
            unique = (int[])xUnique.getUniqueInd(code)[1];
        }
        return xClusterImageF.transformToIndices(unique);
    }


    /**
     * Same as noClustering, with data indexed [band][pixel].
     */
    public static Object[] noClustering2(double[][] data) {
        int[][] band = new int[data.length][];
        int maxuniq = 0;
        for (int b=0; b<data.length; b++) {
            double[] band1 = new double[data[b].length];
            for (int c=0; c<data[b].length; c++) {
                band1[c] = data[b][c];
            }
            Object[] o = xUnique.getUniqueInd(band1);
            double[] unique = (double[])o[0];
            band[b] = (int[])o[1];
            maxuniq = (unique.length > maxuniq)? unique.length : maxuniq;
        }
        int[] unique = new int[data[0].length];
        for (int b=0; b<data.length; b++) {
            double[] code = new double[data[0].length];
            for (int i=0; i<data[b].length; i++) {
               code[i] = (double)unique[i]*maxuniq + band[b][i];
            }
            unique = (int[])xUnique.getUniqueInd(code)[1];
        }
        return xClusterImageF.transformToIndices(unique);
    }


    public static Object[] noClusteringB(xBigArrDouble2 xbad) {
        xBigArrInt[] band = new xBigArrInt[xbad.get(0L).length];
        int maxuniq = 0;
        for (int b=0; b<xbad.get(0L).length; b++) {
            xBigArrDouble band1 = new xBigArrDouble(xbad.length);
            for (long c=0; c<xbad.length; c++) {
                band1.set(c, xbad.get(c, b));
            }
            Object[] o = xUnique.getUniqueInd(band1.get());
            double[] unique = (double[])o[0];
            band[b] = new xBigArrInt((int[][])o[1]);
            maxuniq = (unique.length > maxuniq)? unique.length : maxuniq;
        }
        xBigArrInt unique = new xBigArrInt(xbad.length);
        for (int b=0; b<xbad.get(0L).length; b++) {
            xBigArrDouble code = new xBigArrDouble(xbad.length);
            for (long i=0; i<xbad.length; i++) {
               code.set(i, (double)unique.get(i)*maxuniq + band[b].get(i));
            }
            unique = new xBigArrInt((int[][])xUnique.getUniqueInd(code.get())[1]);
        }
        return xClusterImageF.transformToIndicesB(unique);
    }


    public static Object[] noClusteringB2(xBigArrDouble[] xbads) {
        xBigArrInt[] band = new xBigArrInt[xbads.length];
        int maxuniq = 0;
        for (int b=0; b<xbads.length; b++) {
            Object[] o = xUnique.getUniqueInd(xbads[b].get());
            double[] unique = (double[])o[0];
            band[b] = new xBigArrInt((int[][])o[1]);
            maxuniq = (unique.length > maxuniq)? unique.length : maxuniq;
        }
        xBigArrInt unique = new xBigArrInt(xbads[0].length);
        for (int b=0; b<xbads.length; b++) {
            xBigArrDouble code = new xBigArrDouble(xbads[0].length);
            for (long i=0; i<xbads[b].length; i++) {
               code.set(i, (double)unique.get(i)*maxuniq + band[b].get(i));
            }
            unique = new xBigArrInt((int[][])xUnique.getUniqueInd(code.get())[1]);
        }
        return xClusterImageF.transformToIndicesB(unique);
    }


    /**
     * Returns, for each distinct class value in classuniq, the ascending positions holding it.
     * This scans all values once per class, so it costs classes × length.
     */
    public static Object[] transformToIndices(int[] classes) {
        Object[] classu = xUnique.getUniqueInd(classes);
        int[] classuniq = (int[])classu[0];
        int[] classind = (int[])classu[1];
        int[][] classes2 = new int[classuniq.length][];
        for (int i=0; i<classuniq.length; i++) {
            classes2[i] = new int[classind.length];
            int ind = 0;
            for (int j=0; j<classind.length; j++) {
                if (classind[j]==i) classes2[i][ind++] = j;
            }
            int[] s = new int[ind];
            System.arraycopy(classes2[i], 0, s, 0, ind);
            classes2[i] = s;
        }
        return new Object[]{classes2, classuniq};
    }


    /**
     * Same as transformToIndices for big arrays. Each list is allocated at full length and then
     * trimmed to its count.
     */
    public static Object[] transformToIndicesB(xBigArrInt classes) {
        Object[] classu = xUnique.getUniqueInd(classes.get());
        int[] classuniq = (int[])classu[0];
        xBigArrInt classind = new xBigArrInt((int[][])classu[1]);
        xBigArrLong[] classes2 = new xBigArrLong[classuniq.length];
        for (int i=0; i<classuniq.length; i++) {
            classes2[i] = new xBigArrLong(classind.length);
            long ind = 0;
            for (long j=0; j<classind.length; j++) {
                if (classind.get(j)==i) classes2[i].set(ind++, j);
            }
            classes2[i].redim(ind);
        }
        return new Object[]{classes2, classuniq};
    }


    public static Object[] clusterFromFiles(String clusterPath, boolean[] maparr, int[] imsize) {

        int dimet = 1;
        int dimel = 1;
        int dimetim = 1;
        int[] cluster = null;
        if ((new File(clusterPath)).isDirectory()) {
            Object[] o = xImageVolIO.readVol(clusterPath, 'i', false);
            dimet = (Integer)o[0];
            dimel = (Integer)o[1];
            dimetim = (Integer)o[2];
            cluster = (int[])o[3];
            if (imsize != null && (dimet !=imsize[0] || dimel != imsize[1] || dimetim != imsize[2])) {
                throw new IllegalArgumentException(
                    "******** Error clustering: predefined cluster volume with other size"+
                    " ("+dimet+", "+dimel+", "+dimetim+")"+
                    " than maps ("+imsize[0]+", "+imsize[1]+", "+imsize[2]+")********"
                );
            }
        } else {
            int[][] image = xImageVolIO.readIma(clusterPath);
            cluster = image[0];
            dimet = image[1][0];
            dimel = image[1][1];
            // A single image has one slice, so imsize[2] must be 1 here, while dimetim is taken
            // from the file header.
            dimetim = image[2][1];
            if (imsize != null && (dimet != imsize[0] || dimel != imsize[1] || 1 != imsize[2])) {
                throw new IllegalArgumentException(
                    "******** Error clustering: predefined cluster image \""+
                    clusterPath+"\" with other size"+
                    " ("+dimet+", "+dimel+")"+
                    " than maps ("+imsize[0]+", "+imsize[1]+")********"
                );
            }
        }

        // The mask keeps only the cluster values of true pixels, in order. The resulting indices
        // then count masked pixels and not image positions.
        if (maparr != null) {
            if (maparr.length != cluster.length) {
                throw new IllegalArgumentException("******** Error clustering: mask "+maparr.length+"has not"+
                    " the same length as images "+cluster.length+")********");
            }
            int[] cl = new int[cluster.length];
            int ind = 0;
            for (int i=0; i<maparr.length; i++) {
                if (maparr[i]) cl[ind++] = cluster[i];
            }
            cluster = new int[ind];
            for (int i=0; i<cluster.length; i++) {
                cluster[i] = cl[i];
            }
        }
        return transformToIndices(cluster);
    }


    public static Object[] calcMinDeviations(double[][] data, int[][] classes, int nDimData, int offsetc, boolean colour, int[] imsize, double[] surface_ratio, int[] positions) {
        // means and stds are computed per class and band over the pixels the class lists.
        double[][] means = new double[classes.length][data[0].length];
        double[][] stds  = new double[classes.length][data[0].length];
        for (int i=0; i<classes.length; i++) {
            int[] classi = classes[i];
            double classstd = 0f;
            for (int band=0; band<data[0].length; band++) {
                double[] npoints = new double[classi.length];
                for (int j=0; j<classi.length; j++) {
                    npoints[j]+=data[classi[j]][band];
                }
                double[] ms = xStatistics.meanStdDev(npoints);
                means[i][band] = ms[0];
                stds [i][band] = ms[1];
            }
        }

        double[] distance = new double[classes.length];
        Arrays.fill(distance, Double.MAX_VALUE);
        int[] distind  = new int[classes.length];
        double[] mindist   = new double[classes.length];
        Arrays.fill(mindist, Double.MAX_VALUE);
        int[] mindistind   = new int[classes.length];
        int[] mindistdim = new int[classes.length];

        for (int i=0; i<classes.length; i++) {
            double[] dists = new double[classes.length];
            double[] distd = new double[classes.length];
            int[]    distdind = new int[classes.length];
            for (int j=0; j<classes.length; j++) {
                for (int k=0; k<means[i].length; k++) {
                    double dd = means[i][k]-means[j][k];
                    dists[j] += Math.pow(dd, 2);
                    // distd[j] keeps the largest absolute band difference of the means, and
                    // distdind[j] keeps the band where it occurs. For i==j both stay 0.
                    if (i!=j && Math.abs(dd)>distd[j])  {
                        distd[j] = Math.abs(dd);
                        distdind[j] = k;
                    }
                }
                dists[j] = Math.sqrt(dists[j]);
            }
            // distance is the Euclidean distance to the nearest other class mean, and distind is
            // that class's index.
            for (int j=0; j<classes.length; j++) {
                if (i!=j && dists[j]<distance[i])  {
                    distance[i] = dists[j];
                    distind[i] = j;
                }
                // mindist is the smallest, over the other classes, of that largest band
                // difference, and mindistdim is the band where it occurs. With a single class,
                // distance and mindist stay at Double.MAX_VALUE and the indices stay 0.
                if (i!=j && distd[j]<mindist[i])  {
                    mindist[i] = distd[j];
                    mindistind[i] = j;
                    mindistdim[i] = distdind[j];
                }
            }
        }

        int[] colours = null;
        // Colour uses the three bands starting at offsetc. The values are truncated to int, then
        // the mean is truncated again. Color throws IllegalArgumentException if a mean falls
        // outside 0–255.
        if (colour && nDimData==4) {
            colours = new int[classes.length];
            for (int i=0; i<classes.length; i++) {
                int[] classi = classes[i];
                float[] r = new float[classi.length];
                float[] g = new float[classi.length];
                float[] b = new float[classi.length];
                for (int j=0; j<classi.length; j++) {
                    r[j] += (int)(data[classi[j]][offsetc]);
                    g[j] += (int)(data[classi[j]][offsetc+1]);
                    b[j] += (int)(data[classi[j]][offsetc+2]);
                }
                double[] mr = xStatistics.meanStdDev(r);
                double[] mg = xStatistics.meanStdDev(g);
                double[] mb = xStatistics.meanStdDev(b);
                colours[i] = new Color((int)mr[0], (int)mg[0], (int)mb[0]).getRGB();
            }
        }

        int[] nclasses = new int[classes.length];
        for (int i=0; i<classes.length; i++) {
            nclasses[i] = classes[i].length;
        }

        // with a given surface_ratio array only the last class is recomputed
        int len = classes.length-1;
        if (imsize != null) {
            int from = 0;
            int to   = classes.length-1;
            if (surface_ratio == null) {
                surface_ratio = new double[classes.length];
            } else {
                from = len;
                to   = len;
            }
            for (int i=from; i<=to; i++) {
                // usedd covers the whole imsize volume: with a mask, positions gives the image
                // position of each data row, without one the class entries are image positions.
                boolean[] usedd = new boolean[imsize[0]*imsize[1]*imsize[2]];
                int[] classi = classes[i];
                for (int j=0; j<classi.length; j++) {
                    usedd[positions == null ? classi[j] : positions[classi[j]]] = true;
                }
                surface_ratio[i] = ratioSurface(imsize[0], imsize[1], imsize[2], usedd);
            }
        }
        return new Object[]{means, stds, distance, distind, mindist, mindistind, mindistdim, colours, nclasses, surface_ratio, classes};
    }


	// progammer tools

	/**
	 * Sort the result data so that cluster centre's get sorted relative to the mean
	 * and clusters are ordered relative to the mean or the size of the clusters.
	 * The nearest cluster 'cj' (by comparing cluster centre's) is also found and  maximum separation
	 * between these cluster and the dimension where this occurs.
	 * @param sortBy 's' sort by cluster population size, 'm' by distance to the mean
	 * @param coords [item#][dim#] dim = variables considered in K-Means cluster analysis
	 * @param extras [item#][dim#] dim = recorded variables not considered in K-Means cluster analysis
	 * @param cluster [property#] 
	 * @param nonOutlier [item#] 
	 * @param xy [item#][dim of (i,j,k)] image coordinates from x,y,z of each non-outlier
	 * @param addColor add a colour description for each cluster based
	 * on the mean colour of each item within the cluster
	 * @param nFeatures number of K-Means features
	 * @param nCoords number of Coordinates
	 * @return Object[] [0] = int[] oi the sort order of coords[] etc
	 * [1] = double[][] sorted 'coords'
	 * [2] = double[][] sorted 'extras'
	 * [3] = double[] in order of cluster centers, its distance to the cluster center
	 * [4] = int[] in order of cluster centers (has the property "nearestClusterIndex") holding the cluster index at the shortest distance. 
	 * [5] = double[] in order of cluster centers, most separate dimension distance to the cluster center
	 * [6] = int[] in order of cluster centers (has the property "mostSeparateIndex")  holding the cluster index
	 * [7] = int[] in order of cluster centers (has the property "mostSeparateDim") holding the dimension at the maximum separation
	 * [8] = int[] mean colors of clusters or null if not addColor param is not true
	 * [9] = int[] size of population of each cluster
	 * [10] = double[] sorted cluster
	 * [11] = int[] sorted nonOutlier
	 * [12] = int[][] sorted xy (sorted image coordinates (y,x))
	 */
	public static Object[] sortClustData(String sortBy, double[][] coords,double[][] extras,double[] cluster,int[] nonOutlier,int[][] xy,double[][] image,boolean addColor,int nFeatures,int nCoords) {
		// distances from mean to cluster center
		double[] distScaleAdj = new double[xy.length];
		// With four features, the value is the length of the three colour components. For example,
		// (3,4,0) gives 5. Otherwise it is the single feature value at nCoords.
		if(nFeatures==4) { // three colour components starting at nCoords
			for(int i=0; i<xy.length; i++) distScaleAdj[i] = Math.sqrt( Math.pow(coords[i][nCoords+0],2) + Math.pow(coords[i][nCoords+1],2) + Math.pow(coords[i][nCoords+2],2) );
		}
		else {
			for(int i=0; i<xy.length; i++) distScaleAdj[i] = coords[i][nCoords];
		}
		
		// natural order
		int[] oi = new int[xy.length];
		for(int i=0; i<xy.length; i++) oi[i] = i;
		
		if(sortBy != null) {
			// order by mean distance or size?
			try {oi = xInputArgs.parseNvariablesInt(sortBy);}
			catch (Exception es) {}
			// Positions not covered by the parsed list take the indices missing from it in natural
			// order. With "2,0" and four clusters the order becomes {2,0,1,3}.
			if(oi.length<xy.length) {
				int[] temp = new int[xy.length];
				System.arraycopy(oi, 0, temp, 0, oi.length);
				for(int i=oi.length, j=0; i<xy.length; j++) {
					boolean listed = false;
					for(int l=0; l<oi.length; l++) listed |= oi[l]==j;
					if(!listed) temp[i++] = j;
				}
				oi = temp;
			}
			//if the first character in the mode parameter is 'm' or 's' then set the sort order
			if(sortBy.charAt(0) == 'm') {
				oi = xSort.sort(distScaleAdj);
			}
			else if(sortBy.charAt(0) == 's') {
				int[] intArr = new int[xy.length];
				// A cluster's size is the number of member entries in xy[i].
				for(int i=0; i<xy.length; i++) intArr[i] = xy[i].length;
				oi = xSort.sort(intArr);
				int[] temp = new int[intArr.length];
				// This reverses the index order xSort.sort returned for the member counts, so 's'
				// runs the opposite way to that sort.
				for(int i=0; i<temp.length; i++) temp[i] = oi[temp.length-1-i];
				oi = temp;
			}
		}

		// ensure order list has all possible indices
		for(int i=0; i<xy.length; i++) if(oi[i] >= xy.length) oi[i] = xy.length-1;
		
		// create sorted coords etc (these indices refer to clusters)
		// sort coords by the order list
		double[][] tCoords = new double[xy.length][];
		// coords, extras, cluster and nonOutlier must have at least xy.length entries. All are
		// reordered by the same oi, so index i refers to the same cluster in every returned array.
		for(int i=0; i<xy.length; i++) tCoords[i] = coords[oi[i]];
		coords = tCoords;
		tCoords = new double[coords.length][];
		for(int i=0; i<coords.length; i++) tCoords[i] = extras[oi[i]];
		extras = tCoords;
		if(cluster != null) { double[] tc = new double[coords.length];
		for(int i=0; i<coords.length; i++) tc[i] = cluster[oi[i]]; cluster = tc;}
		if(nonOutlier != null) { int[] tc = new int[coords.length];
		for(int i=0; i<coords.length; i++) tc[i] = nonOutlier[oi[i]]; nonOutlier = tc;}
		int[][] txy = new int[coords.length][];
		for(int i=0; i<coords.length; i++) txy[i] = xy[oi[i]];
		xy = txy;


		// keep a cluster list with property parallel to coordinates
		// get nearest cluster index and cluster separation and its dimension recorded
		double[] nearestDist = new double[coords.length];
		// Starting at MAX_VALUE lets the first j != i replace it. With a single cluster the
		// distance stays MAX_VALUE and the index stays 0.
		Arrays.fill(nearestDist,Double.MAX_VALUE);
		int[] nearestCj = new int[coords.length];
		double[] maxDist = new double[coords.length];
		Arrays.fill(maxDist,Double.MAX_VALUE);
		int[] maxDistClusterIndx = new int[coords.length];
		int[] maxSepDim = new int[coords.length];
		for(int i=0; i<coords.length; i++) {
			// get separations
			double[] sepDist = new double[coords.length];
			double[] sepDistOnDim = new double[coords.length];
			int[] dimAt = new int[coords.length];
			for(int j=0; j<coords.length; j++) {
				for(int d=0; d<coords[i].length; d++) {
					double dif =  coords[i][d] - coords[j][d];
					sepDist[j] += Math.pow(dif,2);
					// sepDistOnDim[j] keeps the largest single-dimension difference to cluster j,
					// and dimAt[j] the dimension where it occurs. Only a strictly larger
					// difference replaces it, so on a tie the lower dimension is kept.
					if(i!=j && Math.abs(dif) > sepDistOnDim[j]) {
						sepDistOnDim[j] = Math.abs(dif);
						dimAt[j] = d;
					}
				}
				sepDist[j] = Math.sqrt(sepDist[j]);
			}
			// get most separate coordinate
			for(int j=0; j<coords.length; j++) {
				if(i!=j && sepDist[j] < nearestDist[i]) { nearestDist[i] = sepDist[j]; nearestCj[i] = j; }
				// This picks the j whose largest per-dimension difference is smallest. For
				// differences (1,5) to j and (3,3) to k, k wins with 3 at dimension 0. Indices
				// refer to the sorted order, because the arrays were reordered above.
				if(i!=j && sepDistOnDim[j] < maxDist[i]) { maxDist[i] = sepDistOnDim[j]; maxDistClusterIndx[i] = j; maxSepDim[i] = dimAt[j]; }
			}
		}
		
		// get mean colours of each cluster
		int[] clusterColor=null;
		if(addColor && nFeatures==4) {
			clusterColor = new int[coords.length];
			for(int i=0; i<coords.length; i++) {
				int[] memberList = xy[i];
				float[] r = new float[memberList.length];
				float[] g = new float[memberList.length];
				float[] b = new float[memberList.length];
				for(int m=0; m<memberList.length; m++) {
					// Each member indexes a row of image, and the components are truncated to int
					// before averaging. Color throws IllegalArgumentException if a mean falls
					// outside 0..255.
					r[m] += (int) image[ memberList[m] ][nCoords+0];
					g[m] += (int) image[ memberList[m] ][nCoords+1];
					b[m] += (int) image[ memberList[m] ][nCoords+2];
				}
				double[] rr = xStatistics.meanStdDev(r);
				double[] gg = xStatistics.meanStdDev(g);
				double[] bb = xStatistics.meanStdDev(b);
				clusterColor[i] = new Color((int) rr[0], (int) gg[0], (int) bb[0]).getRGB();
			}
		}

		int[] importance = new int[coords.length];
		for(int i=0; i<coords.length; i++) importance[i] = xy[i].length;
		
		Object[] obj = new Object[13];
		obj[0] = oi;
		obj[1] = coords;
		obj[2] = extras;
		obj[3] = nearestDist;
		obj[4] = nearestCj;
		obj[5] = maxDist;
		obj[6] = maxDistClusterIndx;
		obj[7] = maxSepDim;
		obj[8] = clusterColor;
		obj[9] = importance;
		obj[10] = cluster;
		obj[11] = nonOutlier;
		obj[12] = xy;

		return obj;
	}
	
	/**
	 * Get the density of the 'flood' region relative to the surface
	 * @param nCols number of columns
	 * @param nRows number of rows
	 * @param nFrames number of frames
	 * @param floodRegion
	 * @return ratio = surface/mass
	 */
	public static double ratioSurface(int nCols,int nRows,int nFrames,boolean[] floodRegion) {
		// calculate 'surface' using neighbourhood
		// 6 neighbourhood (dim=3) or 4 neighbourhood (dim=2)
		// a position is on the surface if one of its neighbours is outside the flood region
		int surface = 0;
		int mass = 0;
		// A single frame uses the 2D 4-neighbourhood. Any other frame count uses the 3D
		// 6-neighbourhood.
		if(nFrames == 1) { // 4 neighbourhood
			// get neighbour from index difference
			Object[] o = createNeighbours(nCols,nRows);
			int[] dtN = (int[]) o[0];
			int[] dx = (int[]) o[1];
			int[] dy = (int[]) o[2];
			int i = 0;
			for(int y=0; y<nRows; y++) {
				for(int x=0; x<nCols; x++,i++) {
					if(floodRegion[i]) {
						mass++;
						// if a neighbour isn't in flood region then is surface
						boolean onSurface = false;
						for(int n=0; !onSurface && n<dtN.length; n++) {
							// The x and y bounds checks stop the flat offset from wrapping to the
							// next row or past the array. A neighbour outside the image is
							// skipped, so the image border alone never makes a position surface.
							if( 0<=(x+dx[n]) && (x+dx[n])<nCols && 0<=(y+dy[n]) && (y+dy[n])<nRows && floodRegion[ i+dtN[n] ] == false) onSurface = true;
						}
						if(onSurface) surface++;
					}
				}
			}
		}
		else { // 6 neighbourhood
			Object[] o = createNeighbours(nCols,nRows,nFrames);
			int[] dtN = (int[]) o[0];
			int[] dx = (int[]) o[1];
			int[] dy = (int[]) o[2];
			int[] dz = (int[]) o[3];
			int i = 0;
			for(int z=0; z<nFrames; z++) {
				for(int y=0; y<nRows; y++) {
					for(int x=0; x<nCols; x++,i++) {
						if(floodRegion[i]) {
							mass++;
							// if a neighbour isn't in flood region then is surface
							boolean onSurface = false;
							for(int n=0; !onSurface && n<dtN.length; n++) {
								if( 0<=(x+dx[n]) && (x+dx[n])<nCols && 0<=(y+dy[n]) && (y+dy[n])<nRows && 0<=(z+dz[n]) && (z+dz[n])<nFrames && floodRegion[ i+dtN[n] ] == false) onSurface = true;
							}
							if(onSurface) surface++;
						}
					}
				}
			}
		}
		// An empty flood region gives 0/0, which is NaN. A filled 3x3 square inside a larger image
		// gives 8 surface over 9 mass, about 0.889.
		return ((double) surface) / mass; // margin density
	}
		
	/**
	 * Create dx,dy,dtN for a 4 neighbourhood in 2 dimensions
	 * @param nCols width in cols
	 * @param nRows height in rows
	 * @return Object[] int[] dtN, dx, dy 
	 */
	public static Object[] createNeighbours(int nCols,int nRows) {
		int[] dx = new int[4], dy = new int[4];
		int c = 0;
		for(int y=-1; y<=1; y++) for(int x=-1; x<=1; x++) {
			if(Math.abs(x)+Math.abs(y) == 1) { dx[c] = x; dy[c] = y; c++; } // 4-neighbourhood
		}
		// create dtN for all dimensions
		int[] dtN = new int[dx.length];
		// The offset to a neighbour in the row-major index. With nCols = 10, dtN is {-10,-1,1,10}
		// in loop order.
		for(int i=0; i<dtN.length; i++) dtN[i] = dx[i] + (dy[i]*nCols);
		return new Object[] {dtN,dx,dy};
	}
	/**
	 * Create dx,dy,dz,dtN for a 6 neighbourhood in 3 dimensions
	 * @param nCols width in cols
	 * @param nRows height in rows
	 * @param nLevels height in levels
	 * @return Object[] int[] dtN, dx, dy, dz
	 */
	public static Object[] createNeighbours(int nCols,int nRows,int nLevels) {
		// populate dx et al
		int[] dx = new int[6], dy = new int[6], dz = new int[6];
		int c = 0;
		for(int z=-1; z<=1; z++) for(int y=-1; y<=1; y++) for(int x=-1; x<=1; x++) {
			if(Math.abs(x)+Math.abs(y)+Math.abs(z) == 1) { dx[c] = x; dy[c] = y; dz[c] = z; c++; } // 6-neighbourhood
		}
		// create dtN for all dimensions
		int[] dtN = new int[dx.length];
		// Each frame spans nCols*nRows entries, so a z step moves one whole frame.
		for(int i=0; i<dtN.length; i++) dtN[i] = dx[i] + (dy[i]*nCols) + (dz[i]*nCols*nRows);
		return new Object[] {dtN,dx,dy,dz};
	}
	@Override
	public void kmeansMessage(String message) {
		if (doLog) {
			ps.println(message);
		}
	}

	@Override
	public void kmeansComplete(Cluster[] clusters,long time) {
		if (doLog) {
			ps.println("K-Means complete: processing time (ms) = " + time);
			ps.println("Number of clusters: " + clusters.length);
		}		
		// The listener is detached and the reference cleared. The null check makes repeated calls
		// harmless.
		cleanupAfterKMeans();
	}
	private void cleanupAfterKMeans() {
		if (mKMeans != null) {
			mKMeans.removeKMeansListener(this);
			mKMeans = null;
		}
	}
	@Override
	public void kmeansError(Throwable t) {
		// Cleanup runs before reporting. This error output is printed whether or not doLog is set.
		cleanupAfterKMeans();
		if (t instanceof InsufficientMemoryException) {
			ps.println("K-Means aborted because of insufficient memory.");
			ps.println("Insufficient memory is available.  Try reducing the \n" +
											"number of coordinates and/or the number of clusters.");
		} else {
			// unknown throwable
			Throwable tt = t;
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			tt.printStackTrace(pw);

			ps.println(sw.toString());
		}
	}


  /** Creates a String with information on the results of a
   * previously executed clustering operation
   * @param isVolume - do the image arrays contain multiple 2D images
   *   (=slices) to be considered as volumes?
   * @param counts - the number of pixels in each cluster
   * @param values - the ratio of the surface of the image-processed
   *   areas per cluster (printed as percentage)
   * @param means - the means of the values [cluster][channel]
   *   of the pixels of the different clusters
   * @param stds - the corresponding standard deviations
   * @param imageNames - the names of the images; empty names are
   *   ignored in the output
   * @param weights - the weights assigned to the different images
   * @param refIdx - the index of the reference image [0..n-1]
   * @param minDiffTot - the smallest total difference per cluster
   * @param clustOfTot - in what cluster does the minimal total
   *   difference occur?
   * @param minDiffMax - the smallest difference per cluster among
   *   the images to assess
   * @param clustOfMax - in what cluster does the minimal difference
   *   occur?
   * @param imageOfMax - in what image does the minimal difference
   *   occur?
   * @param method - the partition method (labels, k-means,
   *   kc-means, k++-means, amoeba, ...)
   *   -> this string may contain all important information on
   *   what the parameters and flags mean (k, kc, weights, ...)
   *   so that it can be used in reports
   * @param labels (for clustering) an optional array of string
   *   labels of any kind assigned to the different clusters.</br>
   *   Can also be null
   * @param groupNames optional names of the groups represented by
   *   the images; can be null
   * @param colors the representation colors of the clusters
   * @param precision - the precision of the values
   *   -> negative => (8-X) digits after the dot if X is the
   *     number of digits in front of the dot</br>
   *     otherwise the exact number of digits after the dot
   * @param tableOnly - flag for table-only listing of the means
   * @return a String with the information on the previously
   *   executed clustering operation
   *
   */
  public static String infoStr(boolean isVolume, int[] counts, double[] values, double[][] means, double[][] stds,  String[] imageNames,  double[] weights, int refIdx, double[] minDiffTot, int[] clustOfTot,  double[] minDiffMax, int[] clustOfMax, int[] imageOfMax,  String method, String[] labels, String[] groupNames, int[] colors, int precision, boolean tableOnly){
    // percentages; the copy leaves values unchanged. The maximum-value marker for missing data
    // becomes NaN, which keeps it out of the field widths.
    double[] pcts=new double[values.length];
    System.arraycopy(values, 0, pcts, 0, values.length);
    for (int i=0; i<pcts.length; i++){
      pcts[i]=(pcts[i]==Float.MAX_VALUE ? Double.NaN : pcts[i]*100);
    }
    // the maxima of the printed values
    //  -> needed for the lengths of the number-fields
    int maxCounts=1;
    // All maxima start at 1, so every field width below is at least 2 even for values below 1.
    double maxPcts=1;
    double maxminDiffTot=1;
    int maxclustOfTot=1;
    double maxminDiffMax=1;
    int maxclustOfMax=1;
    int maximageOfMax=1;
    double maxmean=1;
    double maxstd=1;
    // Every per-cluster array (values, minDiffTot, clustOfTot, minDiffMax, clustOfMax, imageOfMax,
    // means, stds) must be at least as long as counts.
    for (int i=0; i<counts.length; i++){
      maxCounts=(counts[i]>maxCounts ? counts[i]:maxCounts);
      maxPcts=(pcts   [i]>maxPcts    ? pcts   [i]:maxPcts);
      maxminDiffTot=(minDiffTot[i]>maxminDiffTot ? minDiffTot[i]:maxminDiffTot);
      maxclustOfTot=(clustOfTot[i]>maxclustOfTot ? clustOfTot[i]:maxclustOfTot);
      maxminDiffMax=(minDiffMax[i]>maxminDiffMax ? minDiffMax[i]:maxminDiffMax);
      maxclustOfMax=(clustOfMax[i]>maxclustOfMax ? clustOfMax[i]:maxclustOfMax);
      maximageOfMax=(imageOfMax[i]>maximageOfMax ? imageOfMax[i]:maximageOfMax);
      for (int ch=0; ch<means[i].length; ch++){
        maxmean=(Math.abs(means[i][ch])>maxmean ? Math.abs(means[i][ch]):maxmean);
        maxstd=(Math.abs(stds[i][ch])>maxstd ? Math.abs(stds[i][ch]):maxstd);
      }
    }
    /* the length of the number-field is needed for inserting the
     * integer-numbers with system functions */
    int napp=(int)Math.ceil(Math.log((double)counts.length+0.0001)/Math.log(10))+1;
    int napp2=0;
    if (labels!=null){
      for (int j=0; j<labels.length; j++){
        // Widest label sets the label column; labels must hold no null entries.
        napp2=(labels[j].length()>napp2 ? labels[j].length():napp2);
      }
    }
    int nappMaxCounts=(int)Math.ceil(Math.log((double)maxCounts+0.0001)/Math.log(10))+1;
    int nappMaxPcts   =(int)Math.ceil(Math.log((double)maxPcts   +0.0001)/Math.log(10))+1;
    int nappMaxminDiffTot=(int)Math.ceil(Math.log((double)maxminDiffTot+0.0001)/Math.log(10))+1;
    int nappMaxclustOfTot=(int)Math.ceil(Math.log((double)maxclustOfTot+0.0001)/Math.log(10))+1;
    int nappMaxminDiffMax=(int)Math.ceil(Math.log((double)maxminDiffMax+0.0001)/Math.log(10))+1;
    int nappMaxclustOfMax=(int)Math.ceil(Math.log((double)maxclustOfMax+0.0001)/Math.log(10))+1;
    int nappMaximageOfMax=(int)Math.ceil(Math.log((double)maximageOfMax+0.0001)/Math.log(10))+1;
    int nappMeans   =(int)Math.ceil(Math.log((double)maxmean   +0.0001)/Math.log(10))+1;
    int nappStds   =(int)Math.ceil(Math.log((double)maxstd   +0.0001)/Math.log(10))+1;
    // now needing the array with non-empty imageNames
    String[] infiles2;
    int ni2=0;
    for (int i=0; i<imageNames.length; i++){
      // Names must not be null; only non-empty names are kept, in their original order.
      if (imageNames[i].length()>0) ni2++;
    }
    infiles2=new String[ni2];
    ni2=0;
    for (int i=0; i<imageNames.length; i++) {
      if (imageNames[i].length()>0) infiles2[ni2++]=imageNames[i];
    }
    String outstr="";
    if (!tableOnly){
      String appstr1;
      if (isVolume==false) appstr1="Single images:\n";
      else appstr1="Image volumes:\n";
      /** printing the names of the images, weights and their
       * numbers that were taken into account for the
       * clustering */
      outstr="Clustering with "+method+"\n\n"+
             appstr1+infiles2[refIdx]+"\n";
      // No +1 here, so 5 images give "%01d" and 12 images give "%02d".
      int nappNum=(int)Math.ceil(Math.log((double)infiles2.length+0.0001)/Math.log(10));
      for (int i=0; i<infiles2.length; i++) {
        if (groupNames!=null && i<groupNames.length){
          // groupNames and weights are matched by position in the list of non-empty names.
          outstr+=xFormat.sprintf("%0"+nappNum+"d - %s - %s, weight %f\n",
                                  (new xParam()).
                                  put(i).
                                  put(groupNames[i]).
                                  put(infiles2[i]).
                                  put(weights[i]));
        } else{
          outstr+=xFormat.sprintf("%0"+nappNum+"d - %s, weight %f\n",
                                  (new xParam()).
                                  put(i).
                                  put(infiles2[i]).
                                  put(weights[i]));
        }
      }
      outstr+="\n";
      outstr+="Main data for clustering: "+infiles2[refIdx]+"\n\n";
      // the formats of the output line of a cluster
      String fmtNum=(labels==null ? "No.%"+napp+"d    mean (std):":"No.%"+napp+"d %"+napp2+"s:    mean (std):");
      String fmtCounts="    # pixels:%"+nappMaxCounts+"d";
      String fmtPcts;
      String fmtTot;
      String fmtMax;
      String fmtMean;
      if (precision<0){
        // (8-X) digits after the dot, X being the digits in front of it
        fmtPcts="    ratSurfProc:%9."+(8-nappMaxPcts)+"f";
        fmtTot="    minDiffTot:%9."+(8-nappMaxminDiffTot)+"f (@clust%"+nappMaxclustOfTot+"d)";
        fmtMax="    minDiffMax:%9."+(8-nappMaxminDiffMax)+"f (@clust%"+nappMaxclustOfMax+"d, @ima%"+nappMaximageOfMax+"d)";
        fmtMean="%9."+(8-nappMeans)+"f (%9."+(8-nappStds)+"f)  ";
      } else{
        // E.g. a maximum of 45 and precision 2 give width 3+1+2=6, so "%6.2f" prints " 45.00".
        fmtPcts="    ratSurfProc:%"+(nappMaxPcts+1+precision)+"."+precision+"f";
        fmtTot="    minDiffTot:%"+(nappMaxminDiffTot+1+precision)+"."+precision+"f (@clust%"+nappMaxclustOfTot+"d)";
        fmtMax="    minDiffMax:%"+(nappMaxminDiffMax+1+precision)+"."+precision+"f (@clust%"+nappMaxclustOfMax+"d, @ima%"+nappMaximageOfMax+"d)";
        fmtMean="%"+(nappMeans+1+precision)+"."+precision+"f (%"+(nappStds+1+precision)+"."+precision+"f)  ";
      }
      // the printed lengths of the cluster number and of one mean (std)
      int lenNum=(labels==null
                  ? xFormat.sprintf(fmtNum, (new xParam()).put(0))
                  : xFormat.sprintf(fmtNum, (new xParam()).put(0).put(" "))).length();
      // Requires at least one cluster with one channel; the fixed field widths make the first
      // entry stand for all.
      int lenMean=xFormat.sprintf(fmtMean, (new xParam()).put(means[0][0]).put(stds[0][0])).length();
      // adding the names, approximately above the means
      String app="                                                        ".substring(0, lenNum);
      if (groupNames!=null){
        int nai=0;
        for (int ic=0; ic<imageNames.length; ic++){
          // A group name is used only for a non-empty image name, keeping group names aligned with
          // the listed images; empty names get a blank column.
          if (nai<groupNames.length &&
              imageNames[ic].length()>0){
            // Names longer than lenMean-1 are cut; lenMean-1 must not exceed the name length plus
            // the 32 padding spaces.
            app+=" "+
                 (groupNames[nai++]+"                                ").
                 substring(0, lenMean-1);
          } else{
            app+=" "+
                 ("                                ").
                 substring(0, lenMean-1);
          }
        }
      } else{
        for (int ic=0; ic<imageNames.length; ic++){
          app+=" "+
              (imageNames[ic]+"                                ").
               substring(0, lenMean-1);
        }
      }
      outstr+=app+"\n";
      for (int i=0; i<counts.length; i++) {
        // print the number of the cluster
        if (labels==null)
          outstr+=xFormat.sprintf(fmtNum,
                                  (new xParam()).
                                  put(i));
        else
          outstr+=xFormat.sprintf(fmtNum,
                                  (new xParam()).
                                  put(i).
                                  put(labels[i]));
        // print the mean and std.-devs. for the channels
        for (int j=0; j<means[i].length; j++){
          outstr+=xFormat.sprintf(fmtMean,
                                  (new xParam()).
                                  put(means[i][j]).
                                  put(stds [i][j]));
        }
        // print the number of pixels in the cluster
        outstr+=xFormat.sprintf(fmtCounts,
                                (new xParam()).put(counts[i]));
        // print the ratio of significantly different pixels
        if (Double.isNaN(pcts[i])){
          outstr+="    ratSurfProc: NaN";
        } else{
          outstr+=xFormat.sprintf(fmtPcts,
                                  (new xParam()).
                                  put(pcts[i]));
        }
        // print the info on the totally minimal difference in the cluster
        if (minDiffTot[i]==Double.MAX_VALUE){
          outstr+="    minDiffTot: NaN (@clust 0)";
        } else{
          outstr+=xFormat.sprintf(fmtTot,
                                  (new xParam()).
                                  put(minDiffTot[i]).
                                  put(clustOfTot[i]));
        }
        // print the info on the minimal difference in the cluster
        if (minDiffMax[i]==Double.MAX_VALUE){
          outstr+="    minDiffMax: NaN (@clust 0)";
        } else{
          outstr+=xFormat.sprintf(fmtMax,
                                  (new xParam()).
                                  put(minDiffMax[i]).
                                  put(clustOfMax[i]).
                                  put(imageOfMax[i]));
        }
        if (colors!=null){
          // The int is read as RGB from its lower 24 bits.
          Color col=new Color(colors[i]);
          outstr+=
          xFormat.sprintf("    color:%4d,%4d,%4d",
                          (new xParam()).
                          put(col.getRed()).
                          put(col.getGreen()).
                          put(col.getBlue()))+"\n";
        } else outstr+="\n";
      }
    } else{
      /** a table of the means of the clusters:
       * header1 and header2 hold the image names, each row
       * starts with the number of pixels (or the label) of a
       * cluster */
      String nappnum;
      if (labels==null) {
        /** with colors the hex color code (6 letters) is
         * appended to the number of pixels */
        if (colors!=null) nappnum="pix%0"+(nappMaxCounts-1)+"d_%s";
        else              nappnum="pix%0"+(nappMaxCounts-1)+"d";
      } else nappnum="%"+napp2+"s";
      String nappmean;
      if (precision<0) nappmean="%9."+(8-nappMeans)+"f  ";
      else             nappmean="%"+(nappMeans+1+precision)+"."+precision+"f  ";
      // the printed lengths of the row start and of one mean
      int nappnum1=(labels==null
                    ? xFormat.sprintf(nappnum, (new xParam().put(maxCounts)))
                    : xFormat.sprintf(nappnum, (new xParam().put(" ")))).length();
      int napp2ch=xFormat.sprintf(nappmean, (new xParam().put(means[0][0]))).length();
      // adding the names of the images
      String app="#                                                        ".substring(0, nappnum1+1);
      if (groupNames!=null){
        int nai=0;
        for (int ic=0; ic<imageNames.length; ic++){
          if (nai<groupNames.length &&
              imageNames[ic].length()>0){
            app+=" "+
                 (groupNames[nai++]+"                                ").
                 substring(0, napp2ch-1);
          } else{
            app+=" "+
                 ("                                ").
                 substring(0, napp2ch-1);
          }
        }
      } else{
        for (int ic=0; ic<imageNames.length; ic++){
          app+=" "+
              (imageNames[ic]+"                                ").
               substring(0, napp2ch-1);
        }
      }
      /** header1: all double spaces replaced by one space
       * (for combined strings) */
      String header1=app;
      // Each pass removes one space of the first double space, so a run of n spaces shrinks to one
      // after n-1 passes, e.g. "a   b" becomes "a b".
      while (header1.indexOf("  ")>=0){
        header1=header1.substring(0, header1.indexOf("  "))+
                header1.substring(header1.indexOf("  ")+1);
      }
      outstr+=header1+"\n"+app+"\n";
      for (int i=0; i<counts.length; i++) {
        // print the number of pixels or the label of the cluster
        if (labels==null) {
          if (colors!=null){
            // Adding 2^24 maps an opaque ARGB int to its plain RGB value, e.g. 0xFF112233
            // (-15654349) + 16777216 = 1122867 = 0x112233; a value without alpha bits gets a
            // leading 1 instead, which is cut away below.
            String colhex=""+((int)Math.pow(2, 24)+colors[i]);
            // converting into hex
            colhex="000000"+xConvertBase.xConvertBaseN(colhex, 10, 16);
            // taking the last 6 digits
            colhex=colhex.substring(colhex.length()-6);
            outstr+=xFormat.sprintf(nappnum,
                                    (new xParam().
                                       put(counts[i]).
                                       put(colhex)));
          } else outstr+=xFormat.sprintf(nappnum,
                                         (new xParam().put(counts[i])));
        } else{
          outstr+=
          xFormat.sprintf(nappnum,(new xParam().put(labels[i])));
        }
        // print the means for the channels
        for (int j=0; j<means[i].length; j++){
          outstr+=xFormat.sprintf(nappmean, (new xParam().put(means[i][j])));
        }
        outstr+="\n";
      }
    }
    return outstr;
  }
  /** plotting distributions of images
   * @param mode - below 2: no graph
   *               2, 3: curves through the means
   *               4, 5: smoothed curves (sums of gauss-curves)
   *               6, 7: curves through the means, one plot per cluster
   *               8, 9: smoothed curves, one plot per cluster
   *               3, 5, 7, 9: additionally the standard-deviation
   *                  marks
   * @param plotPath the file the graph is written to (null: it is displayed)
   * @param id the id to set in the header
   * @param labels a string vector - containing the labels for
   *               signalizing the series with the plot,
   *               maybe null
   * @param width the width of the window to plot
   * @param height the height of the window to plot
   * @param len the number of X-values in the distribution
   *               to plot
   * @param lines the number of plotted clusters (at most
   *               means.length)
   * @param cols - an array of colors for plotting curves
   * @param means the means to plot
   *   [cluster][x-value]
   * @param stds the corresponding standard deviations
   *   [cluster][x-value]
   * @param caps a vector of String captions for the different
   *   values on the x-axis (can also be null)
   * @param exitOnClose flag specifying whether the program shall be
   *   exited on closing the plot-window -> just take false if you
   *   will go on working
   *
   */
  public static void plots(int mode, String plotPath, String id,
                           String[] labels,
                           int width, int height,
                           int len, int lines,
                           int[] cols,
                           double[][] means,
                           double[][] stds,
                           String[] caps,
                           boolean exitOnClose){
    // Modes below 2 draw nothing.
    if (mode<2) return;
    int ll=lines;
    // no more lines than clusters
    if (means.length<ll) ll=means.length;
    xPlot plt=new xPlot("cluster image "+id, plotPath, width, height);
    // Reduced by 0.025 per additional cluster, e.g. 5 clusters give 0.9.
    plt.frame.fakty=1-(ll-1)*0.025;
    plt.caps=caps;
    // One subplot row per cluster.
    if (mode>5) plt.frame.setNumXY(1, ll);
    plt.unitX="image";
    if (caps==null) plt.unitX+=" No.";
    plt.unitY="Value";
    // gray-level output has no colour table: xPlot's own colours are used
    Color[] colors=(cols==null)?null:new Color[cols.length];
    for (int i=0; cols!=null && i<cols.length; i++){
      colors[i]=new Color(cols[i]);
    }
    plt.cols=colors;
    // Gaussian curves for modes 4, 5, 8, 9 only
    Object[] disps=
      graphFunct(len, ll, means, mode==4 || mode==5 || mode>=8);
    double[] xv=(double[])disps[0];
    double[][] yv=(double[][])disps[1];
    if (labels==null){
      labels=new String[ll];
      // Default labels are "c0", "c1", ...
      for (int j=0; j<ll; j++) labels[j]="c"+j;
    }
    plt.labels=labels;
    plt.labPos=2;
    plt.doGrid=true;
    double[] maxvals=null, minvals=null;
    if (mode>5){
      // here we keep the distributions separate
      maxvals=new double[ll];
      minvals=new double[ll];
      for (int i=0; i<ll; i++){
        // Column i of yv is the curve of cluster i.
        double[] yvals=new double[yv.length];
        for (int j=0; j<yv.length; j++){
          yvals[j]=yv[j][i];
        }
        Color[] cols1=new Color[1];
        cols1[0]=(cols==null)?Color.black:new Color(cols[i]);
        plt.cols=cols1;
        String[] labels1=new String[1];
        labels1[0]=labels[i];
        plt.labels=labels1;
        plt.frame.setPosXY(0, i);
        // testing whether the graph is empty
        boolean doit=false;
        for (int k=0; k<yv.length; k++){
          if (!(new Double(yvals[k]).isNaN())) doit=true;
        }
        if (doit) plt.plotVals(xv, yvals);
        // Kept so the standard-deviation marks later use the Y scale of their own subplot.
        maxvals[i]=plt.maxvalY;
        minvals[i]=plt.minvalY;
      }
    } else{
      // here the combined plot of all clusters
      plt.plotVals(xv, yv);
    }
    // gray-level output has no colour table: the std bars take the curves' colours (black without curves)
    if (colors==null) { colors=new Color[ll]; for (int i=0; i<ll; i++) colors[i]=(plt.cols==null)?Color.black:plt.cols[i%plt.cols.length]; }
    /** plotting the data-points on top of the
     * distribution-curves */
    if (mode==3 || mode==5 || mode==7 || mode==9){
      for (int i=0; i<ll; i++){
        if (mode>5){
          plt.frame.setPosXY(0, i);
          plt.maxvalY=maxvals[i];
          plt.minvalY=minvals[i];
        }
        // Requires len not to exceed the rows of means and stds, and cols to hold at least ll
        // colors.
        for (int j=0; j<len; j++){
          /* small shift on the X-axis for telling the bars
           * of the different clusters apart in a combined plot */
          double shift0=0.01;
          if (mode>5) shift0=0;
          // Integer division centers the shifts, e.g. 4 clusters give -0.02, -0.01, 0 and 0.01.
          double shift=((i-ll/2))*shift0;
          // vertical line from mean-std to mean+std
          double[] xc=new double[]{ j+shift, j+shift, j+shift };
          double[] yc=new double[]{ (double)(means[i][j]-stds[i][j]),
                                    (double)(means[i][j]),
                                    (double)(means[i][j]+stds[i][j]) };
          plt.frame.setThick(2);
          plt.frame.setColor(colors[i]);
          plt.plotFunct(xc, yc);
          // triangle marks at mean-std and mean+std
          double[][] xyv=new double[3][2];
          // Triangle half as wide as 1% of the X range and 2% of the Y range high; the lower mark
          // points up, the upper mark below points down.
          xyv[0][0]=(double)j-(double)plt.maxvalX/100.+shift;
          xyv[1][0]=(double)j+(double)plt.maxvalX/100.+shift;
          xyv[2][0]=(double)j+shift;
          xyv[0][1]=xyv[1][1]=xyv[2][1]=
            (double)(means[i][j]-stds[i][j]);
          xyv[2][1]+=(double)plt.maxvalY/50.;
          plt.frame.setColor(colors[i]);
          plt.plotShape(xyv, colors[i]);
          xyv[0][0]=(double)j-(double)plt.maxvalX/100.+shift;
          xyv[1][0]=(double)j+(double)plt.maxvalX/100.+shift;
          xyv[2][0]=(double)j+shift;
          xyv[0][1]=xyv[1][1]=xyv[2][1]=
            (double)(means[i][j]+stds[i][j]);
          xyv[2][1]-=(double)plt.maxvalY/50.;
          plt.frame.setColor(colors[i]);
          plt.plotShape(xyv, colors[i]);
        }
      }
    }
    if (mode>5 && plotPath==null){
      plt.frame.stretch(0, 5, 0, 0);
      plt.frame.shift(-30, 5);
    }
    plt.frame.exitOnClose=exitOnClose;
    plt.frame.plotNow();
  }
  /** method for generating the data of the curves
   * @param nx - the number of x-values of the means
   * @param len the number of curves
   * @param means the means of the curves
   *   [curve][x-value]
   * @param smooth whether sums of gauss-curves shall be returned
   *   instead of the plain means
   * @return an object array consisting of the x-values (double[])
   *   and the y-values [x][curve] (double[][])
   */
  private static Object[] graphFunct(int nx,
                                     int len,
                                     double means[][],
                                     boolean smooth){
    double[]   xv=null;
    double[][] yv=null;
    // Plain mode: one x-value per image, means transposed from [curve][x] to [x][curve].
    if (smooth==false){
      xv=new double[nx];
      yv=new double[nx][len];
      for (int i=0; i<nx; i++){
        xv[i]=i;
        for (int j=0; j<len; j++){
          yv[i][j]=means[j][i];
        }
      }
    } else{
      // generating gauss-mixture distributions
      // here the number of points per x-value
      int x1=100;
      // the standard deviation
      double std=0.1;
      int i0;
      // 100 points per unit, so nx images give 100*nx x-values from 0 to nx-0.01.
      xv=new double[x1*nx];
      yv=new double[x1*nx][len];
      for (int i=0; i<len; i++){
        for (int x = 0; x < x1 * nx; x++) {
          xv[x] = (double) x / x1;
          yv[x][i] = 0;
          for (i0 = 0; i0 < nx; i0++) {
            // With std 0.1 a neighbour one unit away adds only exp(-50), so each peak height
            // equals its mean.
            yv[x][i] += means[i][i0] * Math.exp( -Math.pow(xv[x] - i0, 2) /
                                                (2 * std * std));
          }
        }
      }
    }
    Object[] disps={xv, yv};
    return disps;
  }
  /** little method for printing the points that are agglomerated
   * to the different clusters. Clusters that are null and
   * negative point-IDs are skipped.
   * @param points the points
   * @param clusts array of cluster-partitions containing the
   *   point-IDs (may be null -> all points are printed).
   *   Format: clusts[cluster][index] = point-ID
   * @param cmit optional: the clustering method, that was applied
   *   to generate the clusters
   */
  public static void printPointsList(double[][] points,
                                     int[][] clusts,
                                     String cmit){
    if (clusts!=null){
      for (int j=0; j<clusts.length; j++){
        if (clusts[j]!=null){
          if (cmit!=null) ps.println(cmit+" "+j+":");
          for (int i=0; i<clusts[j].length; i++){
            // The labeled block lets a negative point-ID skip just that point.
            all: {
              int i0=clusts[j][i];
              if (clusts[j][i]<0) break all;
              // format dependend on the dimension of the points
              for (int c=0; c<points[i0].length-1; c++){
                ps.print(""+points[i0][c]+", ");
              }
              ps.println(points[i0][points[i0].length-1]);
            }
          }
        }
      }
    } else{
      // no partitions: printing all points
      for (int i=0; i<points.length; i++){
        if (points[i]!=null){
          // format dependend on the dimension of the points
          for (int c=0; c<points[i].length-1; c++){
            ps.print(""+points[i][c]+", ");
          }
          ps.println(points[i][points[i].length-1]);
        }
      }
    }
  }
}
