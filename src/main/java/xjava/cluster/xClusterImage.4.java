package xjava.cluster;

import java.awt.Color;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.utilities.xList;
import xjava.utilities.xListImageFilter;

public class xClusterImage implements KMeansListener {

	public static PrintStream ps = System.out;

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
				// A single image counts as one slice.
				mz = 1;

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
							// it. Example: red spanning 50..150 maps 100 to 127.5*wt.
							x[k][dimID + 0] = wt[iVol] * 255.
									* (imgCol.getRed() - mx01) / (mxi1 - mx01);
							x[k][dimID + 1] = wt[iVol] * 255.
									* (imgCol.getGreen() - mx02) / (mxi2 - mx02);
							x[k++][dimID + 2] = wt[iVol] * 255.
									* (imgCol.getBlue() - mx03) / (mxi3 - mx03);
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
					double mx01 = Double.MAX_VALUE, mxi1 = Double.MIN_VALUE;
					for (int i = 0; i < mx * my * mz; i++) {
						if (mask == null || mask[i]) {
							mx01 = d[i] < mx01 ? d[i] : mx01;
							mxi1 = d[i] > mxi1 ? d[i] : mxi1;
						}
					}
					for (int i = 0; i < mx * my * mz; i++) {
						if (mask == null || mask[i])
							x[k++][dimID] = wt[iVol] * 255.
									* (d[i] - mx01) / (mxi1 - mx01);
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
	 * @param isColor
	 *            boolean[]: whether the x[] images are gray or color. the size
	 *            of the array is the number of images.
	 * @param k
	 *            int: the number of clusters
	 * @param maxIter
	 *            int: the maximum iteration
	 * @param nTries
	 *            int: the maximum trials for a good clustering
	 * @param maxPoints
	 *            int: the maximum points accepted for clustering.
	 * @param minPoints
	 *            int: the minimum points accepted.
	 * @param toleranceRate
	 *            double: the tolerance rate
	 * @param t_used
	 *            double
	 * @param normalizeData
	 *            boolean: whether to normalize the data.
	 * @param bootStrapPct
	 *            double: the bootstrap percentage
	 * @param seed_v
	 *            long: the random seed value
	 * @param outputPrefix
	 *            String: the prefix of the output files
	 * @param bVerbose
	 *            boolean; display extra information if true
	 * @param outputFiles
	 *            boolean: whether to write output files
	 * @param nThreads
	 *            int: the number of threads in the calculation
	 * @param outputDir
	 *            String; the working directory
	 * @return Object[] the result of the clustering
	 */
	public static Object[] clustering(double x[][], boolean isColor[], int k,
			int maxIter, int nTries, int maxPoints, int minPoints,
			double toleranceRate, double t_used,
			boolean normalizeData, double bootStrapPct, long seed_v,
			String outputPrefix, boolean bVerbose, boolean outputFiles,
			int nThreads, String outputDir) {
		// Delegates to the full overload, filling every extra setting with a fixed default.
		return clustering(x, isColor, k, maxIter, nTries, maxPoints, minPoints,
				toleranceRate, t_used, normalizeData,
				bootStrapPct, seed_v, outputPrefix, 1.0, 1E-9, minPoints, true,
				false, null, null, null, (double[][]) null, bVerbose, null, null,
				outputFiles, nThreads, 0.0, 0.0, 0, Double.POSITIVE_INFINITY, null,
				outputDir);
	}
}
