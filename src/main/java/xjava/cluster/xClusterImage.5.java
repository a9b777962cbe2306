package xjava.cluster;
import java.io.PrintStream;
import java.util.Calendar;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xRandomRGB;
import xjava.utilities.xTimer;

/**
* This class performs different kinds of clustering
* on the predefined clusters.
* <p>
* @see KMeans
* @see xFuzzyCMeansClustering
* @see xMeanShift
*/
public class xClusterImage implements KMeansListener
{
public static PrintStream ps = System.out;
private KMeans mKMeans;
private boolean doLog;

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
// em_abort, em_like, em_inits : parameters for expectation maximization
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
// maxIterKMeans : the maximum number of k-means iterations for methods 3 and 6
// limit_min_diff_tot, limit_min_diff_max, limit_clust_pix :
//               a cluster falling below one of these is joined with another
// limit_rat_surf : a cluster exceeding this is joined with another
// clusterChannels : channels for the cluster statistics and external clusters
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
			    String elki_param, double em_abort, double em_like, int em_inits, 
			    boolean normalize, boolean offset,
			    String kMeansCntStartFrom, String[] pixel_coord, String[] sNames, double[][] starta, boolean ret_vals,
			    int[] userColors, String indexSegment, boolean dolog, int maxIterKMeans, double limit_min_diff_tot,
			    double limit_min_diff_max, int limit_clust_pix, double limit_rat_surf, int[] clusterChannels,
			    String clusteredTifDir)
{
 int[][] clusters = null;
 int[] nameIdx = null;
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
  Object[] o = new xMeanShift().meanShiftClusterPercent (pc_channels, mb, seed);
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
  	 noOfClust, em_abort, original_means, em_inits, seed, iter, em_like, prt, maxIterKMeans);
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
   opti = clusterFromFiles (clusteredTifDir, mask, clusterChannels);
  }
  clusters = (int[][])opti[0];
  // Method 5 replaces any given userColors with the colours that come with the clusters.
  userColors = (int[]) opti[1];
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
  
  xKmeans.ps = xClusterImageF.ps;
  
  Object[] km2Res = xKmeans.cluster (
  	 pc_channels, noOfClust, origMeans, seed, iter, printMod, maxIterKMeans);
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

 // join clusters as long as one of them violates a limit
 int join = 0;
 int join_a;
 do {
  Object[] o1 = calcMinDeviations (pc_channels,
 				clusters, mi, pc_index, ret_vals,
 				clusterChannels, roundness);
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
 int[][] nom = new int[nivask][source.length / nivask];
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
 int[][] nom = new int[nivask][source[0].length / nivask];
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

}
