/*
 * Generates Gaussian test points around the corners of a hypercube, or clusters numeric text files
 * and prints a report for each. main picks the mode from whether -k is present. The generator
 * builds the sample rows and can write them as tab-separated lines. The clustering path passes
 * each input file through getData, then clustering, then infoStr. getData yields column labels and
 * a row-by-dimension float matrix; clustering turns the member lists of one of three algorithms
 * into centres and deviations ordered by one channel, which infoStr formats.
 */
package xjava.cluster;

import java.io.File;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import xjava.file.xFile;
import xjava.file.xTextFileReader;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;
import xjava.utilities.xConvertBase;
import xjava.utilities.xInputArgs;
import xjava.utilities.xList;
import xjava.utilities.xListImageFilter;
import xjava.utilities.xSort;
import xjava.utilities.xStatistics;
import xjava.utilities.xTimer;


// ---------------------------------------------------------------------------- class xClusterData

public class xClusterData {

    /**
     * Shared destination of every print in this class, including the verbose traces in getData;
     * reassigning it redirects all reports.
     */
    static  public  PrintStream ps = System.out;


// ---------------------------------------------------------------------------- main

    static  public  void main( String[] cmdArgs ) {
        // Only the presence of -k selects the generator; any other argument set goes to
        // clustering, where an empty command line is replaced by the single argument -u before
        // parsing.
        boolean genMode = (xInputArgs.getParam( cmdArgs, "-k" ) != null);

        if ( genMode ) {        // create testing data

            String  outPath  =  null;
            int     dim      =  3;           // # dimensions for clustering
            int     cluster  =  dim+1;       // provide this # of clusters
            int[]   np       =  {16};        // number of samples for each cluster
            int     dist     =  4;           // distance between clusters
            boolean verbose  =  false;

            if ( cmdArgs.length == 0 ) {
                cmdArgs = new String[]{"-u"};
            }
            // The reads below take the returned entries in the order of the put calls, treating a
            // null entry as an option that was not given.
            Object[] args = xArgs.getArgs( cmdArgs, "xjava.cluster.xClusterData", "This program provides random "+
                    "data for clustering.", new xArgs()
                    .put( "-j  <nDim>",                       'i', "Number of dimensions for clustering, i.e. "+
                            "vector size of clustering vector.  (Default: '"+dim+"')" )
                    .put( "-c  <nClust>",                    'i', "Provide this number of clusters.  (Default: '"+
                            cluster+"')" )
                    .put( "-k  <nSmp [nSmp2] [nSmp2]...>", 'i', "Number of samples for each cluster.  (Default: '"+
                            np[0]+"')", 0 )
                    .put( "-d  <dist>",                      'i', "Distance between clusters.  (Default: '"+
                            dist+"')" )
                    .put( "-o  <outPath>",                   's', "Path for output path (folder or file name).  "+
                            "(Default: '"+outPath+"')" )
                    .put( "-v", 'b', "Verbose?  (Default: '"+verbose+"')" )
                    );
            int n = 0;
            // Each read post-increments n and then looks at n-1, so the index stays aligned with
            // the option order even when an entry is null.
            if ( args[n++] != null )  dim = (Integer)args[n-1];
            if ( dim < 1 )  dim = 1;

            if ( args[n++] != null )  cluster = (Integer)args[n-1];
            // There is one candidate centre per hypercube corner, and dim 3 gives 8 corners.
            // cluster is therefore clamped to the range 2 to 2^dim.
            int nCorner = (int)Math.pow( 2, dim );
            if ( cluster > nCorner ) cluster = nCorner;
            if ( cluster < 2 )  cluster = 2;

            // -k values replace the default only when at least one count is given.
            if ( args[n++] != null  &&  ((int[])args[n-1]).length > 0 )  np = (int[])args[n-1];
            // Short count lists are padded by repeating their last value, so -k 10 20 with 4
            // clusters becomes {10, 20, 20, 20}. Longer lists keep their extra entries, which the
            // sampling loop never reads because it stops at the cluster count.
            if ( np.length < cluster ) {
                int[] npn = new int[cluster];
                System.arraycopy( np, 0, npn, 0, np.length );
                for ( int k = np.length; k < cluster; ++k )  npn[k] = np[np.length-1];
                np = npn;
            }
            if ( args[n++] != null )  dist = (Integer)args[n-1];
            if ( args[n++] != null )  outPath = ((String)args[n-1]).replace('\\','/');
            // Boolean flags toggle their default rather than parse a value, so giving -v turns
            // verbose on.
            if ( args[n++] != null )  verbose = (!verbose);

            if ( verbose ) {
                ps.println( "Create cluster data:" );
                ps.println( "# dimensions for clustering: "+dim );
                ps.println( "provide this # of clusters:  "+cluster );
                ps.print( "Number of samples for each cluster: " );
                for ( int k = 0; k < cluster; ++k )  ps.print( np[k]+"  " );
                ps.println();
                ps.println( "Distance between clusters: "+dist );
                ps.println( "Output path: "+outPath );
            }
            // nDegen records how many coordinates of each corner are nonzero.
            double[][] cent = new double[nCorner][dim];  // every combination, even, if cluster centre is degenerated
            int[]    nDegen = new int[nCorner];
            for ( int k = 0; k < nCorner; ++k ) {
                // Corner k takes its coordinates from the binary digits of k, left-padded with
                // zeros and cut to the last dim characters. Each '1' puts dist on that axis, so
                // dim 3, dist 4 and k 5 give "101", centre (4, 0, 4) and nDegen 2.
                String bin = xConvertBase.xConvertBaseN( ""+k, 10, 2, null, null );
                bin = "00000000000000000000000000000000" + bin;
                bin = bin.substring( bin.length()-dim, bin.length() );
                int n1 = 0;
                for ( int j = 0; j < dim; ++j )  if ( bin.charAt( j ) == '1' ) { cent[k][j] = dist; ++n1; }
                nDegen[k] = n1;
            }
            // Corners are ordered by xSort.sort over their 1-bit counts, and the first cluster
            // entries of that order become the centres, so cent shrinks from nCorner rows to
            // cluster rows.
            int[] iSort = xSort.sort( nDegen );
            double[][] cent2 = new double[cluster][];
            for ( int k = 0; k < cluster; ++k )  cent2[k] = cent[iSort[k]];
            cent = cent2;

            if ( verbose ) {
                for ( int n1 = 0; n1 < cent.length; ++n1 ) {
                    ps.print( "center " + n1 + ":   " );
                    for ( int n2 = 0; n2 < cent[n1].length; ++n2 )
                        ps.print( ((int)cent[n1][n2]) + "  " );
                    ps.println();
                }
            }
            Vector v = new Vector();
            // The fixed seed 0 makes repeated runs with the same options draw the same samples.
            Random random = new Random( 0 );
            for ( int k = 0; k < cent.length; ++k ) {
                for ( int j = 0; j < np[k]; ++j ) {
                    double[] ds = new double[dim];
                    // Each coordinate is its centre value plus a standard normal draw, so points
                    // scatter with unit spread around their corner.
                    for ( int n1 = 0; n1 < dim; ++n1 )  ds[n1] = cent[k][n1]+random.nextGaussian();
                    v.add( ds );
                }
            }
            // Rows are drawn from v by random index with replacement. The output has as many rows
            // as there are samples, but a sample may repeat or be absent, and clusters come out
            // interleaved. The inner arrays allocated here are replaced by the drawn vectors.
            double[][] data = new double[v.size()][np.length];        // array elements are vectors
            for ( int k = 0; k < data.length; ++k )
                data[k] = (double[])v.get( (int)(random.nextDouble()*v.size()) );

            String[] lines = new String[data.length];
            for ( int k = 0; k < data.length; ++k ) {
                String line = "";
                for ( int n1 = 0; n1 < data[k].length; ++n1 )
                    line += data[k][n1] + "\t";
                // Drops the trailing tab; since dim is at least 1, every line holds at least one
                // value.
                lines[k] = line.substring( 0, line.length()-1 );
            }
            if ( verbose ) {
                for ( int k = 0; k < data.length; ++k )  ps.println( lines[k] );
            }

            if ( outPath != null ) {
                // When outPath names an existing folder, a file name built from the options is
                // appended with no separator added. For example, dim 3, 4 clusters, dist 4 and
                // first count 16 give Mess_j3_c4_d4_n16.txt.
                if ( (new File(outPath)).isDirectory() ) {
                    outPath = outPath + "Mess_j" + dim + "_c" + cluster + "_d" +
                            dist + "_n" + np[0] + ".txt";
                }
                xFile f0 = new xFile();
                f0.open( "W", outPath );
                for ( int k = 0; k < data.length; ++k )  f0.write( lines[k] );
                f0.close();
            }

        } else {    // clustering

            String[]    inPath  = null;
            String      outPath = null;
            int         type    = 0;        // clustering type
            int         nClust  = 2;        // no. of cluster
            long        seed    = 0;        // random number seed
            int         max     = 500;      // max iteration
            double      radius  = 2.;       // kernel radius for clustering
            double      fuzz    = 2.;       // fuzziness for clustering
            double      epsilon = 0.;       // Epsilon for fuzzy cmeans
            boolean     csReturn= false;    // calculate membership function?
            int         noTh    = 0;        // channel no. for sorting the output
            boolean     printData = false;  // print original data?
            boolean     log     = false;    // log clustering results
            boolean     verbose = false;

            if ( cmdArgs.length == 0 ) {
                cmdArgs = new String[]{"-u"};
            }
            Object[] args = xArgs.getArgs( cmdArgs, "xjava.cluster.xClusterData",
                    "This program provides clustering on data from a text file.", new xArgs()
                    .put( "-i  <inputPath>",  's', "Input data path (more than one is possible).  (Default: '"+
                            inPath+"')", 0 )
                    .put( "-o  <outPath>",    's', "Path for output path (folder or file name).  (Default: '"+
                            outPath+"')" )
                    .put( "-t  <type>",       'i', "Clustering type: \n0: K-means clustering\n 1: fuzzy C-means "+
                            "clustering\n 2: mean shift clustering\n  (Default: '"+type+"')" )
                    .put( "-c  <cluster>",    'i', "Number of clusters required.  (Default: '"+
                            nClust+"')" )
                    .put( "-s  <seed>",       'i', "Seed for random number.  (Default: '"+
                            seed+"')" )
                    .put( "-m  <maxIter>",    'i', "Maximal number of iterations.  (Default: '"+
                            max+"')" )
                    .put( "-b  <bandWidth>",  'd', "Kernel radius for mean shift clustering.  (Default: '"+
                            radius+"')" )
                    .put( "-f  <fuzziness>",  'd', "Fuzziness for C-Means clustering.  (Default: '"+
                            fuzz+"')" )
                    .put( "-e  <epsilon>",    'd', "Epsilon for C-Means clustering: small value, if the "+
                            "difference of the cluster \"quality\" does not change beyond this value, the "+
                            "clustering is considered to be converged.  (Default: '"+epsilon+"')" )
                    .put( "-r",  'b', "For C-Means clustering: calculate membership function?  (Default: '"+
                            csReturn+"')" )
                    .put( "-n  <channelNo>",  'i', "Channel ID in the data for sorting output according to its "+
                            "mean values.  (Default: '"+noTh+"')" )
                    .put( "-a", 'b', "Print original data?  (Default: '"+printData+"')" )
                    .put( "-l", 'b', "Log clustering results?  (Default: '"+log+"')" )
                    .put( "-v", 'b', "Verbose?  (Default: '"+verbose+"')" )
                    );
            // Same order as the put calls above: args[0] is the -i list and args[13] the -v flag.
            int k = 0;
            if ( args[k++] != null ) {
                inPath = (String[])args[k-1];
                // Backslashes in every input path become forward slashes before the paths are
                // listed.
                for ( int j = 0; j < inPath.length; ++j )  inPath[j] = inPath[j].replace('\\','/');
            }
            if ( args[k++] != null )  outPath = ((String)args[k-1]).replace('\\','/');
            if ( args[k++] != null )  type = (Integer)args[k-1];
            if ( args[k++] != null )  nClust = (Integer)args[k-1];
            // The seed is parsed as an int and widened to long.
            if ( args[k++] != null )  seed = ((Integer)args[k-1]).intValue();
            if ( args[k++] != null )  max = (Integer)args[k-1];
            if ( args[k++] != null )  radius = (Double)args[k-1];
            if ( args[k++] != null )  fuzz = (Double)args[k-1];
            if ( args[k++] != null )  epsilon = (Double)args[k-1];
            if ( args[k++] != null )  csReturn = (!csReturn);
            if ( args[k++] != null )  noTh = (Integer)args[k-1];
            if ( args[k++] != null )  printData = (!printData);
            if ( args[k++] != null )  log = (!log);
            if ( args[k++] != null )  verbose = (!verbose);

            if ( verbose ) {
                ps.println( "File paths for clustering:" );
                ps.println( "--------------------------" );
                for ( int j = 0; j < inPath.length; ++j )  ps.println( j+": "+inPath[j] );
                ps.println();
                ps.println( "Output path: "+outPath );
                String[] prt = {"K-means clustering", "fuzzy C-means clustering", "mean shift clustering"};
                // type selects the name from three entries, so a type outside 0 to 2 fails here when
                // verbose.
                ps.println( "Clustering type: "+prt[type] );
                ps.println( "Number of clusters: "+nClust );
                ps.println( "Seed for random number: "+seed );
                ps.println( "Maximal number of iterations: "+max );
                if ( type == 2 )  ps.println( "Kernel radius: "+radius );
                if ( type == 1 ) {
                    ps.println( "Fuzziness: "+fuzz );
                    ps.println( "Epsilon: "+epsilon );
                }
                ps.println();
            }

            // get file names from input argument
            inPath = xList.listFiles( inPath, new xListImageFilter(), false );

            // Timing starts after argument handling and file listing, so the reported total covers
            // only reading, clustering and reporting.
            long startTime = System.currentTimeMillis();
            if ( verbose )  ps.println( "Start at " + Calendar.getInstance().getTime() );

            // Each listed file is processed on its own with the same options; k is reused from
            // argument parsing as the file index.
            for ( k = 0; k < inPath.length; ++k ) {

                // read file
                Object[] args1 = getData( inPath[k], verbose );
                // getData returns the labels at index 0 and the row-by-dimension feature matrix at
                // index 1.
                String[]  label   = (String[])args1[0];
                float[][] feature = (float[][])args1[1];

                // cluster
                args1 = clustering( feature, type, noTh, nClust, max, fuzz, epsilon, csReturn, radius, seed, verbose );
                float[] nth = (float[])args1[0];        // mean of the sort channel in the cluster of each vector in the data
                int[] iC = (int[])args1[1];             // cluster no of each data vector (= vector no in data array along first dimension)
                float[] corrVal = (float[])args1[2];    // corresponding membership function value of cluster
                int[][] mem = (int[][])args1[3];        // members: cluster no, member no
                int[] nMem = (int[])args1[4];           // no. of members of each cluster, = mem[k].length for cluster k
                float[][] kerW = (float[][])args1[5];   // cluster centres, columns = data dimension
                float[][] sdKerW = (float[][])args1[6]; // standard deviation of vector components, columns = data dimension

                // create output
                int attr = 1;
                // Bit 1 always requests the cluster table, bit 2 adds the original data and bit 4
                // adds each row's cluster index and offset, matching the tests in infoStr.
                if ( printData ) attr |= 2;
                if ( log )       attr |= 4;
                // infoStr returns the whole report as one string, printed after a blank line.
                String info = infoStr( nMem, kerW, sdKerW, label, noTh, feature, iC, attr );
                ps.println( "\n" + info );
            }

            if ( verbose )
                ps.println( "total processing time: "+xTimer.calcDHMS(System.currentTimeMillis()-startTime) );
        }
    }


// ---------------------------------------------------------------------------- getData

    static  public  Object[] getData( String filePath, boolean verbose ) {

        // The first pass reads every line as plain text only to find header names and the column
        // count. The numbers are read in a second pass, once the format string can be built.
        Object[] args = xTextFileReader.readData( filePath, "%s" );

        Vector heads = new Vector();
        int nDim = 0;
        for ( int k = 0; k < ((String[])args[0]).length; ++k ) {
            String line = ((String[])args[0])[k].trim();
            // A line starting with # is a header. Its tokens are split on tabs if the line has
            // any, otherwise on spaces, and appended to heads, so several header lines add up in
            // file order.
            if ( line.startsWith("#") ) {
                char ch = '\t';                 // split by tab?
                if ( line.indexOf(ch) < 0 )  ch = ' ';
                line = line.substring( 1 ).trim();
                // Trimming after each cut collapses runs of separators, so "a   b" yields two
                // names.
                while ( line.indexOf(ch) > 0  ) {
                    heads.add( line.substring(0,line.indexOf(ch)).trim() );
                    line = line.substring( line.indexOf(ch)+1 ).trim();
                }
                if ( line.length() > 0 )  heads.add( line );
            } else {
                // Only the first non-header line sets nDim, by counting its separators plus one:
                // "1.5 2.0 3.1" gives 3. Later rows are read with that same width.
                if ( nDim == 0 ) {
                    char ch = '\t';                 // split by tab?
                    if ( line.indexOf(ch) < 0 )  ch = ' ';
                    nDim = 1;
                    while ( line.indexOf(ch) > 0 ) {
                        line = line.substring( line.indexOf(ch)+1 ).trim();
                        ++nDim;
                    }
                }
            }
        }

        // Without header names every label stays null, which infoStr prints as "dimension k". With
        // names, the first nDim are used, so a header must supply at least nDim of them.
        String[] label = new String[nDim];     // init label array
        if ( heads.size() > 0 ) {
            for ( int k = 0; k < nDim; ++k )  label[k] = (String)heads.get( k );
        }

        if ( verbose ) {
            ps.println( "Number of clustering dimensions: "+nDim );
            ps.print( "Clustering dimensions: " );
            for ( int k = 0; k < nDim; ++k )  ps.print( label[k] + "  " );
            ps.println();
        }

        // Builds one %e per column, e.g. "%e%e%e" for three. The reader then returns one double
        // array per column, which is transposed into data[row][column] as floats.
        String fm = "";
        for ( int k = 0; k < nDim; ++k )  fm += "%e";
        args = xTextFileReader.readData( filePath, fm );
        // The row count comes from the first column's array.
        float[][] data = new float[((double[])args[0]).length][nDim];
        for ( int k = 0; k < ((double[])args[0]).length; ++k )
            for ( int j = 0; j < args.length; ++j )
                data[k][j] = (float)((double[])args[j])[k];

        return new Object[]{ label, data };
    }


// ---------------------------------------------------------------------------- clustering

    static  public  Object[] clustering( float[][] data, int type, int noTh, int clusters, int iterations,
                                double fuzz, double epsilon, boolean csReturn, double radius, long seed, boolean verbose ) {
        int[][] members = null;
        float[] corrVal = null;
        String label = "";

        // Each case only fills members, one array of data row indices per cluster. type must be 0,
        // 1 or 2, because members is dereferenced after the switch.
        switch ( type ) {

            case 0:     //  K-means clustering

                label = "K-means #" + clusters + ", max=" + iterations;
                // K-means uses the requested cluster count, iteration limit and seed.
                KMeansF kmeans = new xBenchmarkedKMeansF( data, clusters, iterations, seed );
                if ( kmeans == null )  throw new IllegalArgumentException( "******** Error BenchmarkedKMeans failed" );
                System.gc();
                kmeans.run();
                ClusterF[] clusterList = kmeans.getClusters();
                if ( clusterList == null )  throw new IllegalArgumentException( "******** Error getting clusters in KMeans failed" );
                members = new int[clusterList.length][];
                for ( int k = 0; k < members.length; ++k )  members[k] = clusterList[k].getMemberIndexes();
                break;

            case 1:     //  fuzzy C-means clustering

                label = "Fuzzy C-means #" + clusters + ", fz=" + fuzz + ", max=" + iterations;
                xFuzzyCMeansClusteringF fclust = new xFuzzyCMeansClusteringF( data, clusters, iterations, (float)fuzz, epsilon );
                fclust.setRandomSeed( seed );
                System.gc();
                fclust.run();
                // Members come from the fuzzy result at index 0. Only with csReturn are the ranked
                // membership values fetched and scaled by 255, so 0.5 becomes 127.5; otherwise
                // corrVal stays null.
                members = fclust.getAllMemberIndices( 0 );
                if ( csReturn ) {
                    corrVal = fclust.getRankedMFData( 0 );
                    for ( int k = 0; k < corrVal.length; ++k )  corrVal[k] *= 255;
                }
                break;

            case 2:     //  mean shift clustering

                label = "Mean shift r=" + radius + ", max=" + iterations;
                // Mean shift receives only data, radius and seed, so the cluster count comes from
                // its result, whose entry 2 holds the member lists.
                Object[] args = new xMeanShiftF().meanShiftCluster( data, radius, seed );
                members = (int[][])args[2];
                break;
        }

        // Rows follow cluster order and columns the data dimensions; data must contain at least
        // one row.
        float[][] kerW = new float[members.length][data[0].length];
        float[][] sdKerW = new float[members.length][data[0].length];
        // For each cluster and dimension, the member values are gathered into ds and reduced by
        // xStatistics.meanStdDev. Its first two results become the centre component and its
        // standard deviation.
        for ( int k = 0; k < members.length; ++k ) {        // for each cluster
            int[] mem = members[k];
            for ( int j = 0; j < data[0].length; ++j ) {    // for each dimension
                float[] ds = new float[mem.length];
                for ( int n1 = 0; n1 < mem.length; ++n1 )   // for each member of cluster k
                    ds[n1] += data[mem[n1]][j];
                double[] ms = xStatistics.meanStdDev( ds );
                kerW[k][j]   = (float)ms[0];
                sdKerW[k][j] = (float)ms[1];
            }
        }
        // Clusters are renumbered by xSort.sort over their mean in channel noTh, which must be a
        // valid column index. Members, centres and deviations are permuted with the same index
        // array, so row k of each still describes one cluster.
        float[] nth1 = new float[members.length];
        for ( int k = 0; k < members.length; ++k )  nth1[k] = kerW[k][noTh];
        int[] iTh = xSort.sort( nth1 );
        int[][] members0 = new int[members.length][];
        for ( int k = 0; k < members.length; ++k )  members0[k] = members[iTh[k]];
        members = members0;

        float[][] kerW0 = new float[members.length][];
        for ( int k = 0; k < members.length; ++k )  kerW0[k] = kerW[iTh[k]];
        kerW = kerW0;
        float[][] sdKerW0 = new float[members.length][];
        for ( int k = 0; k < members.length; ++k )  sdKerW0[k] = sdKerW[iTh[k]];
        sdKerW = sdKerW0;
        // nMem holds each cluster's member count after renumbering.
        int[] nMem = new int[members.length];
        for ( int k = 0; k < members.length; ++k )  nMem[k] = members[k].length;

        int[] iC = new int[data.length];    // cluster no of each data vector (= vector no in data array along first dimension)
        // A row listed in no cluster keeps cluster 0. A row listed in several clusters keeps the
        // last, highest-numbered one.
        for ( int k = 0; k < members.length; ++k ) {
            int[] mem = members[k];
            for ( int j = 0; j < mem.length; ++j )  iC[mem[j]] = k;
        }
        float[] nth = new float[iC.length];
        // Each row gets the noTh channel mean of its cluster after renumbering.
        for ( int k = 0; k < iC.length; ++k )  nth[k] = kerW[iC[k]][noTh];

        return  new Object[]{ nth,          // mean of the sort channel in the cluster of each vector in the data
                iC,           // cluster no of each data vector (= vector no in data array along first dimension)
                corrVal,      // corresponding membership function value of cluster
                members,      // members: cluster no, member no
                nMem,         // number of members of each cluster, = mem[k].length for cluster k
                kerW,         // cluster centres, columns = data dimension
                sdKerW };     // standard deviation of vector components, columns = data dimension
    }


// ---------------------------------------------------------------------------- infoStr

    static  public  String infoStr( int[] nMem, float[][] kerW, float[][] sdKerW,
                             String[] label, int noTh, float[][] data, int[] iC, int attr ) {

        // right-aligned column headers, 16 characters wide for the data, 21 for the cluster table
        String headCol = "", headStdCol = "";
        // Each label is left-padded with 32 spaces and cut to its last 16 characters for the data
        // header and its last 21 for the cluster header, so longer labels lose their leading
        // characters. Width 21 matches one "%8.4f (%s)  " cell: 8 + 2 + 8 + 1 + 2.
        for ( int k = 0; k < label.length; ++k ) {
            String padded = (label[k]==null ?
                    "                                "+"dimension "+k :
                    "                                "+label[k]);
            headCol += padded.substring( padded.length()-16 );
            headStdCol += padded.substring( padded.length()-21 );
        }
        headCol = headCol.trim();
        // pad the first label to a width of 10 characters (a single label ends the header)
        int n = headCol.indexOf(' ');
        if ( n < 0 )  n = headCol.length();
        // With labels x and y, headCol trims to "x", 15 spaces and "y". n is then 1 and 9 spaces
        // are prefixed, so x ends in column 10 above the first %10f value. A first label of 10 or
        // more characters gets no prefix.
        String topLine = ("          ".substring(Math.min(n,10))) + headCol;

        String conas = "";
        // This block prints a header and then every value as %10f, tab separated, with the
        // trailing tab dropped per row. headCol can be reused because topLine already holds the
        // aligned labels.
        if ( (attr & 2) > 0 ) {

            headCol = "Original data:\n\n";
            headCol += "------------------------------------------\n";

            headCol += topLine + "\n";
            headCol += "------------------------------------------\n";
            conas = headCol;

            for ( int k = 0; k < data.length; ++k ) {
                String conl = "";
                for ( int k1 = 0; k1 < data[k].length; ++k1 ) {
                    conl += xFormat.sprintf( "%10f\t", new xParam().put(data[k][k1]) );
                }
                conl = conl.substring(0,conl.length()-1);
                conas += conl + "\n";
            }
        }

        if ( (attr & 1) > 0 ) {

            if ( conas.length() > 0 )  conas += "\n\n";
            conas += "Clusters:\n\n";
            String header = "";

            // The dash rule is as long as this header line without its newline.
            String line = "cluster No   " + headStdCol + "    # pixels" + "\n";
            String dasch = "";
            for ( int k = 0; k < line.length()-1; ++k ) {
                dasch += "-";
            }
            dasch += "\n";
            header += dasch;
            header += line;
            header += dasch;
            conas += header;

            for ( n = 0; n < nMem.length; ++n ) {
                // Each row is the cluster index in 10 columns plus 5 spaces, then one 21-character
                // cell per dimension.
                String cona = xFormat.sprintf( "%10d     ", new xParam().put(n) );
                for ( int k = 0;  k < kerW[n].length; ++k ) {

                    String sdStr = xFormat.sprintf( "%10f", new xParam().put(sdKerW[n][k]) );
                    // The deviation is formatted as %10f, trimmed and cut to 8 characters. With
                    // six decimals, 1.2345678 gives "1.234568" and 12.5 gives "12.50000", and even
                    // zero gives the 8 characters "0.000000".
                    String sdCut = sdStr.trim().substring( 0, 8 );

                    cona += xFormat.sprintf( "%8.4f (%s)  ", new xParam()
                                         .put(kerW[n][k]).put(sdCut) );
                }
                conas += cona;

                // append no. of pixels in each cluster with necessary formatting
                String mem = "            "+nMem[n] + "\n";
                // Keeps the last 11 characters, newline included, so the count is right-aligned in
                // 10 columns; 42 becomes 8 spaces followed by 42.
                mem = (mem.substring( mem.length()-11 ));
                conas += mem;
            }
            conas += dasch;
        }

        // write No of each item, vectors to cluster centre
        if ( (attr & 4) > 0 ) {

            // Each row shows its cluster index from iC, then the row minus its cluster centre per
            // dimension, so members close to their centre show values near zero.
            if ( conas.length() > 0 )  conas += "\n\n";
            conas += "Cluster No of each item, vectors to cluster centre:\n\n\n";

            conas += "------------------------------------------------------------------\n";
            conas += "cluster No\t\tvector to cluster centre\n";
            conas += "------------------------------------------------------------------\n";
            for ( n = 0; n < data.length; ++n ) {
                String cona = xFormat.sprintf( "%10d\t\t", new xParam().put(iC[n]) );
                for ( int j = 0; j < data[n].length; ++j ) {
                    cona += xFormat.sprintf( "%10f\t", new xParam().put(data[n][j]-kerW[iC[n]][j]) );
                }
                conas += cona.substring(0,cona.length()-1) + "\n";
            }
        }

        // Blocks appear in the order data, clusters, per-row. Each is preceded by two blank lines
        // only when something comes before it, and attr 0 yields an empty string.
        return conas;
    }

}
