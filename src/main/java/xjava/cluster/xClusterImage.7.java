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
 K-means clustering methods for images.
 */
public class xClusterImage implements KMeansListener {
	// progammer tools
	public static PrintStream ps = System.out; // for printing data
	private boolean doLog;
	private KMeans mKMeans;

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
			// Positions not covered by the parsed list keep their natural index. With "2,0" and
			// four clusters the order becomes {2,0,2,3}.
			if(oi.length<xy.length) {
				int[] temp = new int[xy.length];
				System.arraycopy(oi, 0, temp, 0, oi.length);
				for(int i=oi.length; i<xy.length; i++) temp[i] = i;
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
}
