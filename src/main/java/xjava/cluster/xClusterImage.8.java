package xjava.cluster;

import java.awt.Color;
import java.io.PrintStream;
import xjava.display.xPlot;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xConvertBase;

/** Clustering operations on image data consisting of one or
 * several images per group.
 *
 */
public class xClusterImage implements KMeansListener{

  /**
   * Shared output stream of printPointsList; it is static, so replacing it redirects the printing
   * of every caller.
   */
  public static PrintStream ps=System.out;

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
    // percentages; the copy leaves values unchanged
    double[] pcts=new double[values.length];
    System.arraycopy(values, 0, pcts, 0, values.length);
    for (int i=0; i<pcts.length; i++){
      pcts[i]*=100;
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
      // Here refIdx indexes the full imageNames array.
      outstr+="Main data for clustering: "+imageNames[refIdx]+"\n\n";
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
        if (pcts[i]==Float.MAX_VALUE){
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
   *               above 5: smoothed curves, one plot per cluster
   *               3, 5, 7, 9: additionally the standard-deviation
   *                  marks
   * @param title the title of the graph (may be null)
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
  public static void plots(int mode, String title, String id,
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
    xPlot plt=new xPlot("cluster image "+id, title, width, height);
    // Reduced by 0.025 per additional cluster, e.g. 5 clusters give 0.9.
    plt.frame.fakty=1-(ll-1)*0.025;
    plt.caps=caps;
    // One subplot row per cluster.
    if (mode>5) plt.frame.setNumXY(1, ll);
    plt.unitX="image";
    if (caps==null) plt.unitX+=" No.";
    plt.unitY="Value";
    Color[] colors=new Color[cols.length];
    for (int i=0; i<cols.length; i++){
      colors[i]=new Color(cols[i]);
    }
    plt.cols=colors;
    Object[] disps=
      graphFunct(len, ll, means, mode>=4);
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
    double[] maxvals=null;
    if (mode>5){
      // here we keep the distributions separate
      maxvals=new double[ll];
      for (int i=0; i<ll; i++){
        // Column i of yv is the curve of cluster i.
        double[] yvals=new double[yv.length];
        for (int j=0; j<yv.length; j++){
          yvals[j]=yv[j][i];
        }
        Color[] cols1=new Color[1];
        cols1[0]=new Color(cols[i]);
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
      }
    } else{
      // here the combined plot of all clusters
      plt.plotVals(xv, yv);
    }
    /** plotting the data-points on top of the
     * distribution-curves */
    if (mode==3 || mode==5 || mode==7 || mode==9){
      for (int i=0; i<ll; i++){
        if (mode>5){
          plt.frame.setPosXY(0, i);
          plt.maxvalY=maxvals[i];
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
    if (mode>5 && title==null){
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
