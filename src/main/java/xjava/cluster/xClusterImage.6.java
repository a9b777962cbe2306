package xjava.cluster;

import java.awt.Color;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import xjava.file.xImageVolIO;
import xjava.utilities.xBigArrDouble;
import xjava.utilities.xBigArrDouble2;
import xjava.utilities.xBigArrInt;
import xjava.utilities.xBigArrLong;
import xjava.utilities.xStatistics;
import xjava.utilities.xUnique;


/**
 * Assigns pixels to clusters by nearest centre or by exact value combinations, and reports
 * per-class statistics.
 */
public class xClusterImage implements KMeansListener {


    /**
     * Stream for the verbose progress messages. It can be reassigned to redirect them.
     */
    public static PrintStream ps = System.out;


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
            coords2[i] = new xBigArrLong(xbad.length/nlabs);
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
            coords2[i] = new xBigArrLong(xbads[0].length/nlabs);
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
        // combine the per-band unique indices into one code per pixel
        int[] unique = new int[data.length];
        int mult = 1;
        for (int b=0; b<data[0].length; b++) {
            mult *= maxuniq;
            for (int i=0; i<data.length; i++) {
               unique[i] += band[b][i]*mult;
            }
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
        int mult = 1;
        for (int b=0; b<data.length; b++) {
            mult *= maxuniq;
            for (int i=0; i<data[b].length; i++) {
               unique[i] += band[b][i]*mult;
            }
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
        int mult = 1;
        xBigArrInt unique = new xBigArrInt(xbad.length);
        for (int b=0; b<xbad.get(0L).length; b++) {
            mult *= maxuniq;
            for (long i=0; i<xbad.length; i++) {
               unique.set(i, unique.get(i)+band[b].get(i)*mult);
            }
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
        int mult = 1;
        xBigArrInt unique = new xBigArrInt(xbads[0].length);
        for (int b=0; b<xbads.length; b++) {
            mult *= maxuniq;
            for (long i=0; i<xbads[b].length; i++) {
               unique.set(i, unique.get(i)+band[b].get(i)*mult);
            }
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


    public static Object[] clusterFromFiles(String cmap, boolean[] maparr, int[] imsize) {

        int dimet = 1;
        int dimel = 1;
        int dimetim = 1;
        int[] cluster = null;
        if ((new File(cmap)).isDirectory()) {
            Object[] o = xImageVolIO.readVol(cmap, 'i', false);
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
            int[][] perm = xImageVolIO.readIma(cmap);
            cluster = perm[0];
            dimet = perm[1][0];
            dimel = perm[1][1];
            // A single image has one slice, so imsize[2] must be 1 here, while dimetim is taken
            // from the file header.
            dimetim = perm[2][1];
            if (imsize != null && (dimet != imsize[0] || dimel != imsize[1] || 1 != imsize[2])) {
                throw new IllegalArgumentException(
                    "******** Error clustering: predefined cluster image \""+
                    cmap+"\" with other size"+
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


    public static Object[] calcMinDeviations(double[][] data, int[][] classes, int nDimData, int offsetc, boolean colour, int[] imsize, double[] surface_ratio) {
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
                // usedd covers the whole imsize volume, so the class entries here must be
                // positions in the full image and not positions among masked pixels.
                boolean[] usedd = new boolean[imsize[0]*imsize[1]*imsize[2]];
                int[] classi = classes[i];
                for (int j=0; j<classi.length; j++) {
                    usedd[classi[j]] = true;
                }
                surface_ratio[i] = ratioSurface(imsize[0], imsize[1], imsize[2], usedd);
            }
        }
        return new Object[]{means, stds, distance, distind, mindist, mindistind, mindistdim, colours, nclasses, surface_ratio, classes};
    }



}
