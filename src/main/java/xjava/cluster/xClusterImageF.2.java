package xjava.cluster;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.file.xTextFileReader;

/** x Cluster Images / Image Volumes with float precision
*/
public class xClusterImageF implements KMeansListenerF {

	/** Print stream for displays */
	public static PrintStream ps = System.out;


	/** Cluster pixels of image or image volume
	@param imaDirec			names of image files, used to derive the component labels if labels is empty or "@"
	@param centerFile		text file containing the cluster centers, null if none
	@param variance			variances of the image components, 1 is assumed if null or not given
	@param normSum			if true, the rows of the cluster centers are normalized to a sum of 100
	@param writeLbl			output file or directory of the clustered images, null for no output
	@param infoDisp			if larger than zero, clustering information is printed, if larger than one, plots are shown
	@param labels			labels of image components, empty or "@" to derive them from the image file names
	@param resDisp			if larger than zero, result images are displayed
	@param verbose			yield messages about progress of operations
	*/
	public static void cluster(String[] imaDirec, String imaFile, String centerFile, double[] variance, int numClusters, int maxIter, int downSampleRate, double thres, double variance2, boolean useCovInv, double tolerance, long seed, String distFunc, float fuzzKMeansExp, float fuzzyCMeansExp, int fuzzyCMeans, boolean checkEmpty, boolean removeSingles, boolean randomSort, int[] ids, String nodeRef, boolean normSum, boolean addCols, String writeLbl, String writeFormat, int downSampleRate2, double[] exponents, int infoDisp, boolean displayStats, String plotName, int mdsDim, int distType, int maxFaces, double maxDist, double minRatio, int maxNodes, double nodeSelProb, int terms, String[] labels, String saveSeeds, int resDisp, boolean verbose) {

		if (verbose) ps.println("read images / image volumes, convert image values to coordinates array");
		float[] imaVar = null;
		if (variance == null) {
			imaVar = new float[imaDirec.length];
			Arrays.fill(imaVar, 1);
		} else if (variance != null) {
			imaVar = new float[variance.length];
			for (int i=0; i<variance.length; i++) imaVar[i] = (float)variance[i];
			// Missing variances are padded with 1 up to the number of images; for example, three
			// images with variance {2} give {2, 1, 1}. A longer variance array is kept unchanged.
			if (imaVar.length < imaDirec.length) {
				float[] h = new float[imaDirec.length];
				Arrays.fill(h, 1);
				System.arraycopy(imaVar, 0, h, 0, imaVar.length);
				imaVar = h;
			}
		}

		Object[] imaInfo = imageVals2Coords(imaDirec, imaFile, imaVar, downSampleRate2, exponents, addCols, resDisp, verbose);
		float[][] coords = (float[][])imaInfo[0];
		boolean[] missVals = (boolean[])imaInfo[1];
		// Slot 2 holds the width, height, depth and original bits per sample.
		int cX=((int[])imaInfo[2])[0], cY=((int[])imaInfo[2])[1], cZ=((int[])imaInfo[2])[2], nBitsPerSampleOri=((int[])imaInfo[2])[3];
		double[] memorg = (double[])imaInfo[3];
		int components = (Integer)imaInfo[4];
		String[] origLabels = (String[])imaInfo[5];
		boolean[] cols = (boolean[])imaInfo[6];
		String[] capLabels = null;
		String[] capComps = null;
		double[][] captures = null;
		if (centerFile != null) {
			if (verbose) ps.println("read cluster centers...");
			Object[] h = readCenters(centerFile, verbose);
			capLabels = (String[])h[0];
			h = adjustComponents(labels, (String[])h[1], (double[][])h[2], centerFile, verbose);
			capComps = (String[])h[0];
			captures = (double[][])h[1];
		}

		// When no coordinates were produced, nothing is clustered, written or displayed.
		if (coords == null  ||  coords.length < 1  ||  coords[0] == null) return;
		if (verbose) ps.println("cluster an array of "+coords[0].length+"-dimensional coordinates...");

		Object[] h = clustering(coords, missVals, numClusters, components, 0, maxIter, downSampleRate, thres, variance2, useCovInv, tolerance, seed, distFunc, fuzzKMeansExp, fuzzyCMeansExp, fuzzyCMeans, checkEmpty, removeSingles, centerFile, capLabels, capComps, captures, randomSort, ids, nodeRef, verbose, maxFaces, maxDist, minRatio, maxNodes, nodeSelProb, new int[]{cX,cY,cZ}, saveSeeds);
		Object clusterDat = h[0];
		float[] label = (float[])h[1];
		int[] exists = (int[])h[2];
		double[] idNum = (double[])h[3];
		float[][] heatMatrices = (float[][])h[4];
		float[][] heatClass = (float[][])h[5];
		double[] numLeaves = (double[])h[6];
		int[] parent = (int[])h[7];
		double[] varCapt = (double[])h[8];
		int[] captOrder = (int[])h[9];
		int[] idOrder = (int[])h[10];
		String refStr = (String)h[11];
		int[] ids2 = (int[])h[12];
		int[] permutation = (int[])h[13];
		// The number of clusters is taken from the result and may differ from the requested
		// numClusters.
		int numClusters2=heatMatrices.length;

		if (normSum) {
			double[] colsum = new double[heatMatrices.length];
			for (int i=0; i<heatMatrices.length; i++) for (int m=0; m<heatMatrices[i].length; m++) colsum[i] += heatMatrices[i][m];
			// Each row is divided by its own sum and scaled to 100; for example, a row {1, 3} with
			// sum 4 becomes {25, 75}. heatClass rows are scaled by the factor taken from
			// heatMatrices, not by their own sums, so both stay comparable.
			for (int i=0; i<heatMatrices.length; i++) for (int m=0; m<heatMatrices[i].length; m++) heatMatrices[i][m] *= 100 / colsum[i];
			for (int i=0; i<heatMatrices.length; i++) for (int m=0; m<heatMatrices[i].length; m++) heatClass[i][m] *= 100 / colsum[i];
		}

		String[] origLabels2 = null;
		// Cluster c takes the center name at permutation[c], so the names follow the order of the
		// clustering result.
		if (capLabels != null  &&  permutation != null) {
			origLabels2 = new String[numClusters2];
			for (int c=0; c<numClusters2; c++) origLabels2[c] = capLabels[permutation[c]];
		}
		// Labels are derived only when an empty array or "@" is given; a null array stays null.
		// For example, "C:\img\red.tif" becomes "red".
		if (labels != null) if (labels.length == 0 || labels[0].trim().equals("@")) {
			labels = new String[imaDirec.length];
			for (int i=0; i<labels.length; i++) {
				labels[i] = imaDirec[i].replace('\\', '/');
				if (labels[i].indexOf('/') >= 0) labels[i] = labels[i].substring(labels[i].lastIndexOf('/')+1);
				if (labels[i].indexOf('.') >= 0) labels[i] = labels[i].substring(0,labels[i].lastIndexOf('.'));
			}
		}

		if (verbose) {ps.println("clustering information:"); ps.println("");}
		// More than one slice means the data is handled as a volume for info, output and display.
		boolean volume = cZ > 1;
		int leafID = 0;
		int storeSize = 0;
		// A colour component occupies three slots and any other component one; for example, cols
		// {true, false} gives four slots.
		for (int b=0; b<cols.length; b++) if (cols[b] == true) storeSize += 3;
		else ++storeSize;
		String[] as = new String[storeSize];
		int cnt = 0;
		// The label goes into the first slot of a colour component, and the other two slots stay
		// empty.
		for (int b=0; b<cols.length; b++) {
			if (cols[b] == true) {
				as[cnt++] = origLabels[b];
				as[cnt++] = "";
				as[cnt++] = "";
			} else as[cnt++] = origLabels[b];
		}
		String info = infoStr(volume, exists, idNum, heatMatrices, heatClass, as, imaVar, leafID, numLeaves, parent, varCapt, captOrder, idOrder, refStr, origLabels2, labels, ids2, terms, displayStats);
		if (verbose || infoDisp > 0) ps.print(info);
		// This parses as verbose || (infoDisp > 0 && !displayStats), so verbose alone always adds
		// the blank line.
		if (verbose || infoDisp > 0  &&  !displayStats) ps.println("");

		if (infoDisp > 1) {
			int dims = 0;
			if (heatMatrices != null  &&  heatMatrices.length > 0) dims = heatMatrices[0].length;
			String[] labels3 = null;
			if (labels != null) {
				labels3 = new String[as.length];
				int ll = 0;
				for (int b=0; b<as.length; b++) {
					// Non-empty slots take the next given label and empty colour slots take a
					// blank. Once the labels run out, every slot gets its own index as text.
					if (as[b].length() > 0  &&  ll < labels.length) labels3[b] = labels[ll++];
					else if (ll < labels.length) labels3[b] = " ";
					else labels3[b] = ""+b;
				}
			}
			plots(infoDisp, plotName, refStr, origLabels2, mdsDim, distType, dims, numClusters2, ids2, heatMatrices, heatClass, labels3, false);
		}
		
		if (writeLbl != null) {
			if (verbose) {ps.println(""); ps.println("write clustered "+nBitsPerSampleOri+"-bit images to "+writeLbl+"...");}
			// The parent directory is created only when the path contains '/'.
			if (writeLbl.indexOf('/') >= 0) {
				String h2 = writeLbl.replace('\\','/');
				h2 = h2.substring(0,h2.lastIndexOf('/')).trim();
				File fh = new File(h2);
				if (!fh.exists()) fh.mkdirs();
			}
			if (cZ > 1) {
				// clusterDat is either float[] grey values, written at the original bit depth, or
				// int[] RGB values.
				if (clusterDat instanceof float[])
					if (nBitsPerSampleOri == 32) xImageVolIO.writeVol32(writeLbl, writeFormat, (float[])clusterDat, new int[]{cX,cY,cZ}, memorg);
					else xImageVolIO.writeVol(writeLbl, writeFormat, false, nBitsPerSampleOri == 16, (float[])clusterDat, new int[]{cX,cY,cZ}, memorg);
				else xImageVolIO.writeVolRGB(writeLbl, writeFormat, (int[])clusterDat, new int[]{cX,cY,cZ}, memorg);
				if (label != null) xImageVolIO.writeVol(writeLbl, writeFormat, label, new int[]{cX,cY,cZ}, memorg);
			} else {
				// For 2D output a name not ending in .tif is treated as a directory, and the first
				// component name plus .tif is appended; for example, "out" with component "red"
				// becomes "out/red.tif".
				if (!writeLbl.toLowerCase().endsWith(".tif")) writeLbl = writeLbl+"/"+origLabels[0];
				if (!writeLbl.toLowerCase().endsWith(".tif")) writeLbl = writeLbl+".tif";
				if (clusterDat instanceof float[])
					if (nBitsPerSampleOri == 32) xImageVolIO.writeIma32(writeLbl, (float[])clusterDat, cX, cY);
					else if (nBitsPerSampleOri == 16) xImageVolIO.writeIma16(writeLbl, (float[])clusterDat, cX, cY);
					else xImageVolIO.writeIma(writeLbl, (float[])clusterDat, cX, cY, false);
				else xImageVolIO.writeRgbIma(writeLbl, (int[])clusterDat, cX, cY);
				if (label != null) xImageVolIO.writeIma(writeLbl, label, cX, cY, false);
			}
		}

		if (resDisp > 0) {
			if (cZ > 1) {
				if (clusterDat instanceof float[]) xDisplay.DispVol(cX, cY, cZ, 1024, 1024, 2, (float[])clusterDat, "clustered volume "+refStr, true, 2);
				else xDisplay.DispRgbVol(cX, cY, cZ, 1024, 1024, 2, (int[])clusterDat, "clustered volume "+refStr, true);
				if (label != null) xDisplay.DispVol(cX, cY, cZ, 1024, 1024, 2, label, "membership function "+refStr, true, 2);
			} else {
				if (clusterDat instanceof float[]) xDisplay.DispIma(cX, cY, (float[])clusterDat, "clustered image "+refStr, true, 2);
				else xDisplay.DispRgbIma(cX, cY, (int[])clusterDat, "clustered image "+refStr, true);
				if (label != null) xDisplay.DispIma(cX, cY, label, "membership function "+refStr, true, 2);
			}
		}
	}


	/** Reorder the components of the samples to the order of the labels, components missing in the labels are dropped
	@param labels	names of components
	@param names	names of components in the text file
	@param samples	data matrix
	@param file		text file the samples originate from, used in messages
	@param verbose	yield messages about progress of operations
	*/
	public static Object[] adjustComponents(String[] labels, String[] names, double[][] samples, String file, boolean verbose) {

		String shortFile = file.replace('\\', '/');
		if (shortFile.indexOf('/') >= 0) shortFile = shortFile.substring(shortFile.lastIndexOf('/')+1);
		// Every label must occur among the file's component names; otherwise the program exits.
		// For duplicate names the last match counts.
		for (int i=0; i<labels.length; i++) {
			int found = -1;
			for (int b=0; b<names.length; b++) if (labels[i].equals(names[b])) found = b;
			if (found == -1) {
				ps.println("******** Error: element '"+labels[i]+"' is missing in "+"the text file '"+shortFile+"'! ********");
				System.exit(0);
			}
		}
		String[] names2 = new String[names.length];
		double[][] samples2 = new double[samples.length][samples[0].length];
		int actInd = 0;
		// Columns are moved to the position of their label, and file columns without a label are
		// skipped.
		for (int b=0; b<names.length; b++) {
			int foundInLabels = -1;
			for (int i=0; i<labels.length; i++) {
				if (names[b].equals(labels[i])) foundInLabels = i;
			}
			if (foundInLabels == -1) {
				if (verbose) ps.println("******** Warning: component '"+names[b]+"' which is available in "+"text file '"+shortFile+"' is missing in list of image captures! ********");
				continue;
			} else {
				if (actInd != foundInLabels) if (verbose) ps.println("******** Warning: component '"+names[actInd]+"' in '"+shortFile+"' has index "+actInd+" instead of "+foundInLabels+" in captures list! ********");
				names2[foundInLabels] = names[b];
				for (int i=0; i<samples.length; i++) samples2[i][foundInLabels] = samples[i][b];
				++actInd;
			}
		}
		String[] names3 = names2;
		double[][] samples3 = samples2;
		// When file columns were skipped, the result is cut to the first actInd columns.
		if (actInd != names3.length) {
			String[] names4 = new String[actInd];
			System.arraycopy(names3, 0, names4, 0, actInd);
			names3 = names4;
			double[][] samples4 = new double[samples3.length][actInd];
			for (int i=0; i<samples3.length; i++) System.arraycopy(samples3[i], 0, samples4[i], 0, actInd);
			samples3 = samples4;
		}
		return new Object[]{names3, samples3};
	}


	/** Read cluster centers from text file
	@param file		name of text file
	@param verbose	yield messages about progress of operations
	*/
	public static Object[] readCenters(String file, boolean verbose) {
		
		String[] capRowHead = null;
		String[] capColHead = null;
		double[][] captures = null;
		Object h[] = xTextFileReader.readData(file, "%s", "#");
		String[] sp = (String[])h[0];
		int components = 0;
		String h2 = sp[0].trim();
		// The first line is the header; its number of space-separated tokens is the number of
		// columns, one more than the number of gaps.
		while (h2.length() > 0  &&  h2.indexOf(' ') >= 0) {
			h2 = h2.substring(h2.indexOf(' ')).trim();
			components++;
		}
		components++;
		capColHead = new String[components];
		components = 0;
		h2 = sp[0].trim();
		while (h2.length() > 0  &&  h2.indexOf(' ') >= 0) {
			capColHead[components++] = h2.substring(0, h2.indexOf(' ')).trim();
			h2 = h2.substring(h2.indexOf(' ')).trim();
		}
		capColHead[components++] = h2.trim();
		// Every further line is a row name followed by one number per header column. It must
		// contain a space after the name.
		capRowHead = new String[sp.length-1];
		captures = new double[sp.length-1][capColHead.length];
		for (int b=0; b<sp.length-1; b++) {
			h2 = sp[b+1].trim();
			capRowHead[b] = h2.substring(0, h2.indexOf(' ')).trim();
			// The trailing blank lets indexOf(' ') find the end of the last number too.
			h2 = h2.substring(h2.indexOf(' ')).trim()+" ";
			for (int d=0; d<capColHead.length; d++) {
				captures[b][d] = (Double)(new Double(h2.substring(0, h2.indexOf(' '))));
				h2 = h2.substring(h2.indexOf(' ')).trim()+" ";
			}
		}
		return new Object[]{capRowHead, capColHead, captures};
	}

	
	/** Convert image values to coordinates without variances and additional columns
	@param sampleRate			subsample rate
	@param exponents			exponents passed to the conversion
	@param display				if true, images are displayed with display level 2
	@param verbose				yield messages about progress of operations
	*/
	public static Object[] imageVals2Coords(int[] dims, int[] bitsPerSample, Object[] imageData, Object[] imageNames, int sampleRate, double[] exponents, boolean display, boolean verbose) {
		// This passes no variances and no additional colour columns, and maps display to level 2
		// or 0.
		return imageVals2Coords(dims, bitsPerSample, imageData, imageNames, null, sampleRate, exponents, false, display ? 2 : 0, verbose);
	}


} // class xClusterImageF
