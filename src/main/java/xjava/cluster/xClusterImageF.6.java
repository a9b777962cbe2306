package xjava.cluster;

import java.awt.Color;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import xjava.file.xImageVolIO;
import xjava.utilities.xBigArrFloat;
import xjava.utilities.xBigArrFloat2;
import xjava.utilities.xBigArrInt;
import xjava.utilities.xBigArrLong;
import xjava.utilities.xStatistics;
import xjava.utilities.xUnique;

/**
 * Static helpers that group pixels into clusters, either by nearest reference vector or by exact
 * value combinations, and compute per-cluster statistics.
 */
public class xClusterImageF implements KMeansListenerF {

  /**
   * Progress output goes here; reassign it to redirect or silence verbose messages.
   */
  public static PrintStream ps = System.out;

  //////////////////////////////
  // polimorph clustering
  //////////////////////////////

  public static Object[] clusterMinDistB(xBigArrFloat2 pixels, String[] clusterNames, double[][] clusterVectors, boolean normalize, boolean centre, boolean verbose) {
    int i;

    if (verbose) ps.println("extract unique cluster names");
    int[] iClusterNames = null;
    int[] clusterStartsPos = null;
    int countCl = clusterVectors.length;
    // Only consecutive equal names are merged, so names must already be grouped; a name that
    // reappears after another name starts a new group.
    if (clusterNames != null) {
      iClusterNames = new int[clusterNames.length];
      int[] clusterStartsPosAux = new int[clusterNames.length];
      countCl = 1;
      clusterStartsPosAux[0] = 0;
      for (i = 1; i < clusterNames.length; i++) {
        if (!clusterNames[i].equals(clusterNames[i - 1])) {
          clusterStartsPosAux[countCl++] = i;
        }
        // Maps each vector index to its name group; index 0 keeps the default group 0.
        iClusterNames[i] = countCl - 1;
      }
      int[] clusterStartsPosAux2 = new int[countCl];
      System.arraycopy(clusterStartsPosAux, 0, clusterStartsPosAux2, 0, countCl);
      clusterStartsPos = clusterStartsPosAux2;
    }

    if (verbose) ps.println("assign coordinates to their closest cluster");
    xBigArrLong[] pixLabel = new xBigArrLong[countCl];
    for (i = 0; i < countCl; i++) {
      // The initial capacity is only an even-split guess; the lists grow below as needed.
      pixLabel[i] = new xBigArrLong(pixels.length / countCl);
    }
    long[] countPix = new long[countCl];
    for (long p = 0; p < pixels.length; p++) {

      double mindist = Double.MAX_VALUE;
      int iCluster = 0;
      float[] pixel = pixels.get(p);
      // Every vector is read over its own length, so each pixel needs at least that many bands.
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
          // Least-squares scale of the vector onto the pixel, e.g. vector (1,2) and pixel (2,4)
          // give sp=10, sc=5, gamma=2 and distance 0. An all-zero vector makes gamma NaN, so its
          // distance never beats mindist.
          gamma = sp / sc;
        }

        // move cluster by alpha
        double alpha = 0;
        if (centre) {
          for (int b = 0; b < clusterVectors[iCl].length; b++) {
            alpha += (clusterVectors[iCl][b] * gamma - pixel[b]);
          }
          // Mean band offset between the scaled vector and the pixel; adding it below cancels a
          // constant shift, e.g. vector (1,1) and pixel (3,3) give alpha=-2 and distance 0.
          alpha = alpha / clusterVectors[iCl].length;
        }

        // distance to the hyperplane in the spectral space
        double dist = 0;
        for (int b = 0; b < clusterVectors[iCl].length; b++) {
          dist += Math.pow(pixel[b] - clusterVectors[iCl][b] * gamma + alpha, 2);
        }
        // Strict comparison keeps the first vector on ties; if every distance is NaN the pixel
        // falls to vector 0.
        if (dist < mindist) {
          mindist = dist;
          iCluster = iCl;
        }
      }
      if (verbose && p % 10000 == 0) ps.println("pixel No. " + p + ": mindist = " + Math.sqrt(mindist));
      int clnum = iCluster;
      if (clusterNames != null) clnum = iClusterNames[iCluster];
      // Doubles capacity before the write so the index stays in range.
      if (countPix[clnum] >= pixLabel[clnum].length - 1) {
        pixLabel[clnum].redim(2 * pixLabel[clnum].length);
      }
      pixLabel[clnum].set(countPix[clnum]++, p);
    }
    for (i = 0; i < pixLabel.length; i++) {
      // Trims each list to the number of pixels actually stored.
      pixLabel[i].redim(countPix[i]);
    }
    return new Object[]{pixLabel, clusterStartsPos};
  }

  /**
   * Same as clusterMinDistB, but pixel values come from one array per band, all as long as
   * bands[0].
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
    for (i = 0; i < countCl; i++) pixLabel[i] = new xBigArrLong(bands[0].length / countCl);
    long[] countPix = new long[countCl];
    for (long p = 0; p < bands[0].length; p++) {

      double mindist = Double.MAX_VALUE;
      int iCluster = 0;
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
   * Clusters rows of data[pixel][band] by their exact value combination. Each band's value rank is
   * a digit in base countsMax. The weights start at countsMax, not 1, which still keeps codes
   * distinct. For example, with countsMax=3, ranks (2,1) give 2*3+1*9=15. Codes stay distinct only
   * while countsMax to the power (bands+1) fits in an int.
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
   * Same as noClustering, but data is indexed [band][pixel], and every band row must be as long as
   * data[0].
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
   * Big-array variant of noClustering; the per-band ranks stay aligned with the pixel index.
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
   * Big-array variant of noClustering2; every band must be as long as bands[0].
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
   * Returns {pixel indices per distinct value, distinct values}; px[i] lists, in ascending order,
   * the positions whose value is ctvs[i]. The cost is distinct values times length.
   */
  public static Object[] transformToIndices(int[] intWord) {
    int i, x;
    Object[] ctv = xUnique.getUniqueInd(intWord);
    int[] ctvs = (int[]) ctv[0];
    int[] iCtv = (int[]) ctv[1];
    int[][] px = new int[ctvs.length][];
    for (i = 0; i < ctvs.length; i++) {
      // Sized for the worst case, then trimmed to cnt.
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

  public static Object[] transformToIndicesB(xBigArrInt intWord) {
    long i, x;
    Object[] ctv = xUnique.getUniqueInd(intWord.get());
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
   * Reads a predefined cluster map, as a volume from a directory or else as a single image, and
   * groups its positions by label.
   */
  public static Object[] clusterFromFiles(String inStr, boolean[] select, int[] size) {
    int[] clusterMap = null;
    if ((new File(inStr)).isDirectory()) {
      Object[] clBandI = xImageVolIO.readVol(inStr, 'i', false);
      int sizeX = (Integer) clBandI[0];
      int sizeY = (Integer) clBandI[1];
      int sizeZ = (Integer) clBandI[2];
      clusterMap = (int[]) clBandI[3];
      if (size != null && (sizeX != size[0] || sizeY != size[1] || sizeZ != size[2])) {
        throw new IllegalArgumentException("******** Error clustering: predefined cluster volume with other size (" + sizeX + ", " + sizeY + ", " + sizeZ + ") than maps (" + size[0] + ", " + size[1] + ", " + size[2] + ")********");
      }
    } else {
      int[][] clBandI = xImageVolIO.readIma(inStr);
      clusterMap = (int[]) clBandI[0];
      int columns = ((int[]) clBandI[1])[0];
      int rows = ((int[]) clBandI[1])[1];
      int bands = ((int[]) clBandI[2])[1];
      // A single image counts as depth 1, so the expected size must have size[2] == 1.
      if (size != null && (columns != size[0] || rows != size[1] || 1 != size[2])) {
        throw new IllegalArgumentException("******** Error clustering: predefined cluster image \"" + inStr + "\" with other size" + " (" + columns + ", " + rows + ") than " + "maps (" + size[0] + ", " + size[1] + ")********");
      }
    }
    // The mask keeps the selected positions in order, so the returned indices refer to the
    // compacted, masked positions rather than to image positions.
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
   * Per-cluster statistics over data[pixel][dimension]. The result order is {mean, stdev,
   * Euclidean distance to the nearest cluster, that neighbor, smallest maximum per-dimension gap,
   * that neighbor, the dimension of that gap, colors, pixel counts, surfaces, dt2cl}.
   */
  public static Object[] calcMinDeviations(float[][] data, int[][] dt2cl, int bands, int offsetRGB, boolean classify, int[] size, double[] surfaces) {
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
        float[] pix1dim = new float[pix.length];
        for (j = 0; j < pix.length; j++) {
          // Adds to a zero-filled array, so this acts as a plain copy.
          pix1dim[j] += data[pix[j]][d];
        }
        stats = xStatistics.meanStdDev(pix1dim);
        mean[i][d] = (float) stats[0];
        stdev[i][d] = (float) stats[1];
      }
    }

    // minimum distance between clusters
    double[] dist2DimMin = new double[dt2cl.length];
    // With only one cluster, these keep MAX_VALUE and the neighbor stays 0.
    Arrays.fill(dist2DimMin, Double.MAX_VALUE);
    int[] neighbor = new int[dt2cl.length];
    double[] mindist2Dim = new double[dt2cl.length];
    Arrays.fill(mindist2Dim, Double.MAX_VALUE);
    int[] neighbor2Dim = new int[dt2cl.length];
    int[] mindim2Dim = new int[dt2cl.length];
    for (i = 0; i < dt2cl.length; i++) {
      double[] dist = new double[dt2cl.length];
      double[] dist2Dim = new double[dt2cl.length];
      int[] maxDim2Dim = new int[dt2cl.length];
      for (j = 0; j < dt2cl.length; j++) {
        for (d = 0; d < mean[i].length; d++) {
          double dta = mean[i][d] - mean[j][d];
          dist[j] += Math.pow(dta, 2);
          // dist2Dim[j] is the largest absolute difference in a single dimension (Chebyshev
          // distance), and maxDim2Dim[j] is the dimension where it occurs.
          if (i != j && Math.abs(dta) > dist2Dim[j]) {
            dist2Dim[j] = Math.abs(dta);
            maxDim2Dim[j] = d;
          }
        }
        dist[j] = Math.sqrt(dist[j]);
      }
      // neighbors
      for (j = 0; j < dt2cl.length; j++) {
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
    // Assumes the three dimensions from offsetRGB onward are R, G and B. The values are truncated
    // to int before averaging, and java.awt.Color throws if a mean lies outside 0..255.
    if (classify && bands == 4) {
      colors = new int[dt2cl.length];
      for (i = 0; i < dt2cl.length; i++) {
        int[] pix = dt2cl[i];
        float[] pixR = new float[pix.length];
        float[] pixG = new float[pix.length];
        float[] pixB = new float[pix.length];
        for (j = 0; j < pix.length; j++) {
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
    for (i = 0; i < dt2cl.length; i++) {
      pixPerClass[i] = dt2cl[i].length;
    }

    // calculating cluster connectivity considering all pixels (and not only learning samples)
    int mm = dt2cl.length - 1;
    // The pixel indices in dt2cl must lie within size[0]*size[1]*size[2], since they index the
    // full volume mask.
    if (size != null) {
      int from = 0;
      int to = dt2cl.length - 1;
      // Without given surfaces all clusters are computed; with given surfaces only the last
      // cluster is recomputed and the others are kept as passed in.
      if (surfaces == null) {
        surfaces = new double[dt2cl.length];
      } else {
        to = mm;
        from = mm;
      }
      for (m = from; m <= to; m++) {
        boolean[] single = new boolean[size[0] * size[1] * size[2]];
        int[] aclass = dt2cl[m];
        for (i = 0; i < aclass.length; i++) {
          single[aclass[i]] = true;
        }
        surfaces[m] = ratioSurface(size[0], size[1], size[2], single);
      }
    }

    return new Object[]{mean, stdev, dist2DimMin, neighbor, mindist2Dim, neighbor2Dim, mindim2Dim, colors, pixPerClass, surfaces, dt2cl};
  }

}
