package xjava.cluster;

import java.io.PrintStream;
import java.util.Calendar;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xRandomRGB;
import xjava.utilities.xTimer;

/**
 * A K-means listener holding the run it observes and its own log flag. The static methods perform
 * the clustering, the joining of similar clusters and the labelling of the result.
 */
public class xClusterImageF 
    implements KMeansListenerF
{

    /*------
     * Data
     *------*/

    private KMeansF mKMeans;
    private boolean doLog;
    /**
     * Shared by all static methods in this class.
     */
    public static PrintStream ps = System.out;  // may be replaced by the caller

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
     * @param expectationMaximizationStoppingTolerance (clMeth == 3)
     * @param minEigenvalueRatio of cov to avoid singularity, (fraction of maximum), single precision is enough
     * @param clusterInitMethod type of initialization (clMeth == 3)
     * @param normalizevec whether to scale the cluster centers to the coordinates (clMeth == 4)
     * @param centeredvec whether to remove the average difference to the cluster centers (clMeth == 4)
     * @param centersFile name of the cluster centers used in the description
     * @param clusterCenters array of cluster centers, i.e., cluster components
     * each center contains one value for each image
     * @param isSortClusters whether to sort the clusters to give a ranked result 
     * based on some deviation criterion 
     * @param clusterColors colours of the first clusters of the unsorted result
     * @param doLog plot log information
     * @param covarianceType passed to expectation-maximization and K-means 2 clustering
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
            float expectationMaximizationStoppingTolerance,
            float minEigenvalueRatio,
            int clusterInitMethod,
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
            int covarianceType,
            double limitMinDiffTot,
            double limitMinDiffMax,
            int limitClustPix,
            double limitRatSurf,
            int[] sortArr,
            String clusterImagesFilenameTemplate
            )
    {
        int[] clusterResults;
        float[] clRank1Arr = null;
        double[] devaltotArr, devalmaxArr;
        float[][] devminArr, devmaxArr;
        int[] idevtotArr, idevmaxArr, auxArr1, auxArr2, npixArr;
        int[][] cliqTab = null;
        int[] centersNumLongArr = null;

        String description = "";
        long time = System.currentTimeMillis();

        // Every method must leave cliqTab with one array per cluster holding row indices into
        // clusterArr. The joining and sorting below work only on this table.
        switch(clMeth)
        {

        /*------------------------------
         * K-means clustering benchmark 
         *------------------------------*/
        case 0:
        {
            description = "K-means #" + nclus + ", max=" + nclusIterations;
            if (doLog) ps.println("clustering " + description);
            KMeansF kMeans;
            kMeans = new xBenchmarkedKMeansF(clusterArr, 
                    nclus, nclusIterations, randomSeed);
            // A fresh listener carries the run's KMeansF and log flag, because the static method
            // has no instance of its own.
            KMeansListenerF kMeansListener = new xClusterImageF();
            ((xClusterImageF)kMeansListener).mKMeans = kMeans;
            ((xClusterImageF)kMeansListener).doLog = doLog;
            kMeans.addKMeansListener(kMeansListener);
            if (kMeans == null)
                throw new IllegalArgumentException("******** Error " +
                        "BenchmarkedKMeans failed");
            // Requests garbage collection before the memory-heavy run.
            System.gc();
            kMeans.run();
            ClusterF[] origClusterArr = kMeans.getClusters();
            if (origClusterArr == null)
                throw new IllegalArgumentException("******** Error " +
                        "getting clusters in KMeans failed");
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
            cliqTab = fuzzyCmeans.getAllMemberIndices(0);
            if (useRankedMF)
            {
                clRank1Arr = fuzzyCmeans.getRankedMFData(0);
                // Memberships are scaled to 0..255. For example, 0.4 becomes 102.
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
            // Only the index table in element 2 is used.
            Object[] oarr = new xMeanShiftF().meanShiftClusterPercent(clusterArr,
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
            // "=- 1" assigns -1, so plotting stays off unless logging raises nplot to 10.
            int nplot =- 1;
            if (doLog) nplot = 10;
            Object[] oEMarr1 = xnExpectationMaximization.cluster(
                    clusterArr, 
                    nclus, 
                    expectationMaximizationStoppingTolerance,
                    meansarr1, // clusters without using previous means
                    clusterInitMethod,
                    randomSeed, // seed for clustering
                    nclusIterations,
                    minEigenvalueRatio,
                    nplot,
                    covarianceType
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
            int[] elkiClassArr = (int[])xElkiClustering.clusterByElki(
                    clusterArr, 
                    clusterParameter,
                    doLog);
            // Element 0 of the conversion is the per-cluster index table.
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
            // Only the first coordinate and the first center are compared, and an empty clusterArr
            // or clusterCenters throws here.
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
            // For each name group, the index of its first center. This is null when centersName is
            // null, and it is carried through the joins and sorting.
            centersNumLongArr = (int[])oarr[1];
            if (doLog && centersName != null)
            {
                ps.println("components:");
                ps.println("-----------");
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
            if (clusterImagesFilenameTemplate == null)
            {
                if (doLog) ps.println("read cluster just from coordinates");
                oarr = noClustering(clusterArr);
            } else
            {
                if (doLog) ps.println("read cluster from external images");
                oarr = clusterFromFiles(clusterImagesFilenameTemplate, 
                        maskArr, sortArr);
            }
            cliqTab = (int[][])oarr[0];
            // Colours found by the case 5 readers replace the clusterColors passed in by the
            // caller.
            clusterColors = (int[])oarr[1];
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
            // As above, nplot is -1 unless logging sets it to 1.
            int nplot=- 1;
            if (doLog) nplot = 1;
            // The K-means 2 log goes to the same stream as this class.
            xKmeans.ps = ps;
            Object[] oarr1 = xKmeans.cluster(
                    clusterArr, 
                    nclus, 
                    meansarr, // clusters without using previous means
                    randomSeed, // seed for clustering
                    nclusIterations,
                    nplot,
                    covarianceType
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
        // Cluster count before any joins. It sets the log number width and is returned as the last
        // result element.
        int nClustersOriginal = cliqTab.length;

        description += ", limitMinDiffTot=" + limitMinDiffTot + 
        ", limitMinDiffMax=" + limitMinDiffMax + ", limitClustPix=" + 
        limitClustPix + ", limitRatSurf=" + limitRatSurf;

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
        // Each pass recomputes the deviations for the current table and joins at most one pair.
        // The table shrinks by one per join, so the loop ends when no cluster meets any of the
        // four limits, after at most n-1 joins.
        do
        {
            oarr = calcMinDeviations(
                    clusterArr, 
                    cliqTab, clRescod, clReschannel, 
                    isSortClusters,
                    sortArr,
                    clRatArr);
            devminArr = (float[][])oarr[0];
            devmaxArr = (float[][])oarr[1];
            devaltotArr = (double[])oarr[2];
            idevtotArr = (int[])oarr[3];
            devalmaxArr = (double[])oarr[4];
            idevmaxArr = (int[])oarr[5];
            auxArr1 = (int[])oarr[6];
            auxArr2 = (int[])oarr[7];
            npixArr = (int[])oarr[8];
            // The ratios go back into calcMinDeviations on the next pass. A zero array replaces
            // null so the copy into nextRatSurf works, and zeros never pass the surface test
            // because surfmax starts at 0.
            clRatArr = (double[])oarr[9];  // null, when not needed
            if (clRatArr == null)
                clRatArr = new double[cliqTab.length];
            cliqTab = (int[][])oarr[10];
            // look for the clusters that are candidates to be joined
            joinClust1=-1;
            joinClust2=-1;
            joinMethod = ' ';
            double devalmaxArrMin = Double.MAX_VALUE;
            double devaltotArrMin = Double.MAX_VALUE;
            int npixel = Integer.MAX_VALUE;
            double surfmax = 0.;
            // All four tests write the same join variables, so the pair kept is the one from the
            // last test met in scan order (by cluster, then s, n, t, m). A later cluster that
            // passes only the surface test can replace an earlier 'm' choice. Each criterion still
            // keeps its own running extreme.
            for (int ii=0; ii<cliqTab.length; ii++)
            {
                if (clRatArr != null && clRatArr[ii] > limitRatSurf)
                    if (clRatArr[ii] > surfmax)
                    {
                        surfmax = clRatArr[ii];
                        joinMethod = 's'; // surface
                        joinClust1 = ii;
                        // The partner is the cluster of smallest total minimum difference for the
                        // s, n and t tests. The m test uses idevmaxArr instead.
                        joinClust2 = idevtotArr[ii];
                    }
                if (npixArr[ii] < limitClustPix) // small cluster, candidate to join, too few elements
                    if (npixArr[ii] < npixel)
                    {
                        npixel = npixArr[ii];
                        joinMethod = 'n'; // number of pixels
                        joinClust1 = ii;
                        joinClust2 = idevtotArr[ii];
                    }
                if (devaltotArr[ii] < limitMinDiffTot)
                    if (devaltotArr[ii] < devaltotArrMin)
                    {
                        devaltotArrMin = devaltotArr[ii];
                        joinMethod = 't'; // total minimum difference
                        joinClust1 = ii;
                        joinClust2 = idevtotArr[ii];
                    }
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
                    // The first join opens the line with a header, every 8th join ends the line,
                    // and the join after that starts a new line without a leading comma.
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
                int nlongindex = 0;
                for (int i=0; i< cliqTab[joinClust1].length;  i++)
                    longArr[nlongindex++] = cliqTab[joinClust1][i];
                for (int i=0; i< cliqTab[joinClust2].length;  i++)
                    longArr[nlongindex++] = cliqTab[joinClust2][i];
                // and reduce the table by the two joined clusters
                int[][] next = new int[cliqTab.length - 1][];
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
                    // The merged cluster keeps the center number of joinClust2, the partner chosen
                    // by the deviation arrays.
                    nextCenterNum[next1] = 
                    centersNumLongArr[joinClust2];
                    centersNumLongArr = nextCenterNum;
                }
            }
        } while (joinClust1 >= 0);
        // Ends the last join log line.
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
        // From here on, cliqTab and all per-cluster arrays are in the order returned by
        // sortClustData, so label i+1 below refers to the sorted cluster i.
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
        double[] clRatArr2 = (double[])oarr1[10];
        int[] longArr2 = (int[])oarr1[11];
        cliqTab = (int[][])oarr1[12];

        /*---------------------------
         * translation table to mask
         *---------------------------*/
        int[] masktab = null;
        if (maskArr != null)
        {
            if (doLog)
                ps.println("translation table since mask is available" +
                        " at " + java.util.Calendar.getInstance().getTime());
            // masktab[n] is the full-image position of the n-th true entry of maskArr. The number
            // of true entries must equal clusterArr.length, or this overflows or leaves trailing
            // zeros.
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
        }

        // write the index 1, 2, 3, ... of the cluster each pixel belongs to
        int[] clusterindexes;
        // Labels start at 1, so 0 marks pixels that are masked out or not in any cluster.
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
                    im1 = masktab[clpi[k]];
                    clusterindexes[im1] = i+1;
                }
            }
        }

        if (!isSortClusters)
        {
            /*-----------------
             * unsorted result
             *-----------------*/
            int ncluster = cliqTab.length;
            int[] colorInts;
            // Above 255 clusters a different table generator is used.
            if (ncluster > 255)
                colorInts = xRandomRGB.ncolorTable (ncluster, 0.3);
            else
                colorInts = xRandomRGB.colorTable(ncluster, 20., 95.);

            int[] colorInts1 = new int[ncluster];
            System.arraycopy(colorInts, 0, colorInts1, 0, 
                    colorInts1.length);
            // Caller colours override only the first min(length, ncluster) entries. For example, 3
            // colours for 10 clusters replace entries 0 to 2.
            if (clusterColors != null)
                System.arraycopy(clusterColors, 0, colorInts1, 0, 
                        clusterColors.length < ncluster ?
                                clusterColors.length : ncluster);
            clusterResults = xRandomRGB.colorizeLabels(clusterindexes, colorInts1);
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
                int[] clusterResultsd = new int[clusterindexes.length];
                // Subtracting 1 from the label gives the 0-based sorted cluster. Masked pixels are
                // skipped and stay 0. An unmasked pixel with no cluster would index -1.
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
                float[] clusterResultsf = new float[clusterindexes.length];
                for (int i=0; i<clusterindexes.length; i++)
                    if (maskArr==null || maskArr[i]) // i.e., only the available
                    {
                        // Each pixel gets channel clReschannel of its cluster's minimum deviation.
                        // Masked pixels keep 0.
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
     * Assigns each row of clusterArr to the center with the smallest squared distance. Ties go to
     * the lower center index because the comparison is strict. With names, consecutive equal names
     * form one cluster, so a name that reappears after a different one starts a separate cluster.
     * Returns cliqTab and the first center index of each group, or null for the group array when
     * there are no names.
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
        if (clusterCentersName != null)
        {
            refLongArr = new int[clusterCentersName.length];
            centersNumLongArr = new int[clusterCentersName.length];
            // Group 0 starts at center 0, and refLongArr[0] keeps its default 0.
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
        // Starting capacity is an even share of the coordinates, for example 1000 rows over 4
        // clusters gives 250 each. Arrays grow by doubling and are trimmed at the end.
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
                // The center is scaled by the least-squares factor dot(c,x)/|c|^2, so only the
                // shape is compared. For example, c=(1,2) and x=(2,4) give norm = 10/5 = 2 and
                // distance 0.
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
                // Adding back the mean of (norm*c - x) removes a constant offset. For example,
                // x=(3,4), c=(1,2) and norm 1 give meanDifLin = -2, and both terms 3-1-2 and 4-2-2
                // are 0.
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
            // Maps the winning center to its name group, so every center with that name feeds one
            // cluster.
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

    /**
     * Same assignment as clusterMinDist, but clusterArr is component-major: clusterArr[k][i] is
     * component k of coordinate i. The coordinate count is clusterArr[0].length, and clusterArr
     * needs at least as many rows as a center has components.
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
        // The even share here is taken over the coordinate count clusterArr[0].length.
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
                        // Component k of coordinate i, read column-wise.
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

}
