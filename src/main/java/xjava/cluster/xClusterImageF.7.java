package xjava.cluster;

import java.awt.Color;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import xjava.utilities.xInputArgs;
import xjava.utilities.xSort;
import xjava.utilities.xStatistics;

/**
*  Cluster image utilities and K-Means listener.
*
*  @see ClusterF
*/

public class xClusterImageF implements KMeansListenerF {

  /**
   * Shared by all instances; replacing it redirects every log and error output.
   */
  public static PrintStream ps = System.out;
  
  private KMeansF mKMeans;
  private boolean doLog;
  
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
            
    float[] mag = new float[members.length];
    // imageType 4 uses the length of the three bands starting at stride; any other type uses the
    // single band at stride.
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
    if (order != null) {
      try {
        // If parsing throws, the identity order is kept; parsed entries beyond the cluster count
        // are never read by the later loops.
        sort = xInputArgs.parseNvariablesInt(order);
      } catch (Exception ex2) {
      }
      // A short list is padded with identity indices, so an index can appear twice and that
      // cluster is then placed twice.
      if (sort.length < members.length) {
        int[] s = new int[members.length];
        System.arraycopy(sort, 0, s, 0, sort.length);
        for (int i = sort.length; i < members.length; i++)
          s[i] = i;
        sort = s;
      }
      // 'm' and 's' replace any parsed list entirely.
      if (order.charAt(0) == 'm') // magnitude
        sort = xSort.sort(mag);
      else if (order.charAt(0) == 's') { // size
        int[] sz = new int[members.length];
        for (int i = 0; i < members.length; i++)
          sz[i] = members[i].length;
        int[] mo = xSort.sort(sz);
        sort = new int[sz.length];
        // Reversing the ascending size order puts the largest cluster first.
        for (int i = 0; i < sort.length; i++)
          sort[i] = mo[sort.length - 1 - i];
      }
    }
    // Indices past the end map to the last cluster.
    for (int i = 0; i < members.length; i++)
      if (sort[i] >= members.length)
        sort[i] = members.length - 1;
        
    // sort[i] is the old index of the cluster placed at position i. Rows are re-referenced, not
    // copied, and the caller's outer arrays are left in their old order.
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
    double[] minDist = new double[members.length];
    Arrays.fill(minDist, Double.MAX_VALUE);
    int[] minDistI = new int[members.length];
    double[] maxDim = new double[members.length];
    Arrays.fill(maxDim, Double.MAX_VALUE);
    int[] maxDimI = new int[members.length];
    int[] maxDimD = new int[members.length];
    // For each cluster i, find the nearest other cluster by Euclidean distance of the means
    // (minDist, minDistI) and by smallest largest per-dimension difference (maxDim, maxDimI, with
    // maxDimD that dimension). Example: means (0,0) and (3,4) give distance 5 and largest
    // difference 4 in dimension 1. With one cluster the MAX_VALUE fills and index 0 stay. Indices
    // refer to the sorted order.
    for (int i = 0; i < members.length; i++) {
      double[] distI = new double[members.length];
      double[] distD = new double[members.length];
      int[] distDim = new int[members.length];
      for (int j = 0; j < members.length; j++)
        for (int d = 0; d < means[i].length; d++) {
          double dist = means[i][d] - means[j][d];
          distI[j] += Math.pow(dist, 2);
          // Skipping j == i keeps the self entry at 0, and a dimension whose difference is not
          // larger than the stored one leaves distDim unchanged.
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
    if (hasColor && imageType == 4) {
      newColors = new int[members.length];
      for (int i = 0; i < members.length; i++) {
        int[] memb = members[i];
        // use averaging of color values of all member vectors as the color prototype
        float[] colorsR = new float[memb.length];
        float[] colorsG = new float[memb.length];
        float[] colorsB = new float[memb.length];
        for (int m = 0; m < memb.length; m++) {
          // The (int) cast truncates each band before averaging; member entries are row indices
          // into colors.
          colorsR[m] += (int) colors[memb[m]][stride + 0];
          colorsG[m] += (int) colors[memb[m]][stride + 1];
          colorsB[m] += (int) colors[memb[m]][stride + 2];
        }
        double[] meanR = xStatistics.meanStdDev(colorsR);
        double[] meanG = xStatistics.meanStdDev(colorsG);
        double[] meanB = xStatistics.meanStdDev(colorsB);
        // Color requires each mean in 0..255 and throws IllegalArgumentException otherwise.
        newColors[i] = new Color((int) meanR[0], (int) meanG[0], (int) meanB[0]).getRGB();
      }
    }
    
    // initialize member tables
    
    int[] memClass = new int[members.length];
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
    int surface = 0;
    int size = 0;
    if (depth == 1) {
      Object[] neigh = createNeighbours(width, height);
      int[] offset = (int[]) neigh[0];
      int[] incX = (int[]) neigh[1];
      int[] incY = (int[]) neigh[2];
      // mask is read with x fastest, so p equals x + y*width here and x + y*width + z*width*height
      // in 3D.
      int p = 0;
      for (int y = 0; y < height; y++)
        for (int x = 0; x < width; x++) {
          if (mask[p]) {
            size++;
            boolean surf = false;
            // A mask point counts as surface if any in-image 4-neighbour (6 in 3D) is false; the
            // bounds test comes first because the offset alone would wrap into the next row. The
            // image border itself is not surface. Example: a 3x3 block inside an empty image gives
            // 8 surface points of 9, ratio about 0.89.
            for (int n = 0; !surf && n < offset.length; n++)
              if ((0 <= x + incX[n] && x + incX[n] < width) && (0 <= y + incY[n] && y + incY[n] < height) && !mask[p + offset[n]])
                surf = true;
            if (surf)
              surface++;
          }
          p++;
        }
    } else {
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
    // An empty mask gives 0/0, which is NaN.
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
    int[] incX;
    int[] incY;
    int[] offsets;
    int conn = 1; // connectivity : neighbours at city-block distance 1
    // The length 4 (and 6 in 3D) fits only conn = 1; another connectivity would need other
    // lengths.
    incX = new int[4];
    incY = new int[incX.length];
    // create templates for neighbours
    int curr = 0;
    // Fills the neighbours in the order (0,-1), (-1,0), (1,0), (0,1).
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
    if (doLog) {
      ps.println("K-Means complete: processing time (ms) = " + time);
      ps.println("Number of clusters: " + kmc.length);
    }
    // Detaching from mKMeans stops further notifications; the null check makes repeated calls
    // harmless.
    cleanupAfterKMeans();
  }
  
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
    cleanupAfterKMeans();
    // Errors are printed whether or not doLog is set.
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
  
}
