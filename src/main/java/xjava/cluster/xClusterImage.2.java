package xjava.cluster;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.file.xTextFileReader;

/**
* Image / image volume clustering class contains static methods for image / image volume clustering
* (cluster the values of an arbitrary number of image components)
*/
public class xClusterImage implements KMeansListener
{
	// output print stream
	public static PrintStream ps = System.out;

	/**
	* clusters the values of images / image volumes; the result is printed, plotted,
	* written to tif image(s) / image volumes and displayed as requested
	*
	* @param  files                         image/s to cluster (complete path included, including extension)
	* @param  startValuesFile               text file with start cluster centers (null: none)
	* @param  labels                        component labels; empty array or "@" as first element: file names used
	* @param  ClusterImagePath              output path for the clustered image/s (null: nothing written)
	* @param  displayWindow                 &gt; 0: display the clustered result
	* @param  debug                         progress output
	*/

	// cluster images

	public static void cluster(String[] files, String inputPath, String startValuesFile, double weights[], int amount,
		int maxIterations, int ClusteringStarts, double EtaStart, double EtaEnd, boolean statisticalWeights,
		double PolyhedricMetricsExpansion, long randomNumberSeed, String statisticalModel, double VSmallSigma,
		double VBigSigma, int AbortIterations, boolean LongTestRun, boolean WriteNECMLog, boolean weights_estimate,
		int[] rtcs, String useAlternativeSegEstimation, boolean normalizeCenters, boolean transparency,
		String ClusterImagePath, String outputPrefName, int coordinateMode, double[] weights_y, int plotMode,
		boolean compactInfo, String plotTitle, int plotWidth, int plotHeight, int scmPara, double delta_th0,
		double prob_th, int prob_tab_p, double delta_ch, int infoMode, String labels[], String infoTxt,
		int displayWindow, boolean debug)
	{
		if (debug)
			ps.println("read images / image volumes, convert image values to coordinates array");

		// weights
		if (weights == null)
		{
			// Without weights every component gets weight 1, one entry per file.
			weights = new double[files.length];
			Arrays.fill(weights, 1);
		} else
		{
			// The caller's array is copied so it is never modified, then padded with weight 1 up
			// to one weight per file; for example {2, 3} with four files becomes {2, 3, 1, 1}.
			double[] h = weights;
			weights = new double[h.length];
			for (int h2 = 0; h2 < h.length; h2++)
				weights[h2] = h[h2];
			if (weights.length < files.length)
			{
				h = new double[files.length];
				Arrays.fill(h, 1);
				System.arraycopy(weights, 0, h, 0, weights.length);
				weights = h;
			}
		}

		// get coordinates
		Object imageO[] = imageVals2Coords(files, inputPath,
			weights, coordinateMode, weights_y, transparency, displayWindow,
			debug);

		// extract results
		double[][] coordinate = (double[][]) imageO[0];
		boolean[] color = (boolean[]) imageO[1];
		int[] coordinate_x = (int[]) imageO[2];
		// Entries 0 to 2 are passed on as the image dimensions (a third entry above 1 means a
		// volume); entry 3 selects the output bit depth: 32, 16 or anything else.
		int bit = coordinate_x[3];
		double[] minmax = (double[]) imageO[3];
		int components = ((Integer) imageO[4]).intValue();
		String[] shortName = (String[]) imageO[5];
		boolean[] dimThere = (boolean[]) imageO[6];

		// read start cluster centers
		String[] startVals_name = null;
		String[] startVals_comp = null;
		double[][] startVals = (double[][]) null;
		if (startValuesFile != null)
		{
			if (debug)
				ps.println("read cluster centers...");
			Object[] objs = readCenters(startValuesFile, debug);
			startVals_name = (String[]) objs[0];

			// Start centers are matched against the labels as passed in, before an empty or "@"
			// label list is replaced by file names below.
			objs = adjustComponents(labels, (String[]) objs[1],
				(double[][]) objs[2], startValuesFile, debug);
			startVals_comp = (String[]) objs[0];
			startVals = (double[][]) objs[1];

		}

		// Returns without printing, writing or displaying anything, although start centers may
		// already have been read.
		if ((coordinate == null) || (coordinate.length < 1) || (coordinate[0] == null))
		{
			return;
		}

		if (debug)
			ps.println("cluster an array of " + coordinate[0].length +
				"-dimensional coordinates...");
		Object[] results_write = clustering(coordinate, color, amount, components,
			0, maxIterations,
			ClusteringStarts, EtaStart, EtaEnd, statisticalWeights,
			PolyhedricMetricsExpansion, randomNumberSeed,
			statisticalModel, VSmallSigma, VBigSigma, AbortIterations,
			LongTestRun,
			WriteNECMLog, startValuesFile,
			startVals_name, startVals_comp, startVals, weights_estimate, rtcs, useAlternativeSegEstimation, debug,
			scmPara, delta_th0, prob_th, prob_tab_p, delta_ch, new int[]
		{
			coordinate_x[0], coordinate_x[1], coordinate_x[2]
		}, infoTxt);

		// ret vals:
		Object res_coordinate = results_write[0];
		double[] membership = (double[]) results_write[1];
		int[] clusterAssignment = (int[]) results_write[2];
		double[] meanDistribution = (double[]) results_write[3];
		double[][] meanDistributionCent = (double[][]) results_write[4];
		double[][] stdDistribCent = (double[][]) results_write[5];
		double[] stdDist = (double[]) results_write[6];
		int[] stdDistCount = (int[]) results_write[7];
		double[] delta_chV = (double[]) results_write[8];
		int[] prob_tabV = (int[]) results_write[9];
		int[] hierarchyList = (int[]) results_write[10];
		String _desc_ = (String) results_write[11];
		int[] clusterNum = (int[]) results_write[12];
		int[] centerIndices = (int[]) results_write[13];
		int clusterCount = meanDistributionCent.length;

		// scale cluster centers and deviations to percent of the center's sum
		if (normalizeCenters)
		{
			// Each center is scaled so its components sum to 100, and its deviations by the same
			// factor: center {1, 3} with deviations {0.2, 0.4} becomes {25, 75} and {5, 10}. A
			// center summing to zero gives infinite or NaN values.
			double[] sums = new double[meanDistributionCent.length];
			for (int i = 0; i < meanDistributionCent.length; i++)
			{
				for (int j = 0; j < meanDistributionCent[i].length; j++)
				{
					sums[i] += meanDistributionCent[i][j];
				}
			}
			for (int i = 0; i < meanDistributionCent.length; i++)
			{
				for (int j = 0; j < meanDistributionCent[i].length; j++)
				{
					meanDistributionCent[i][j] *= 100.0 / sums[i];
					stdDistribCent[i][j] *= 100.0 / sums[i];
				}
			}
		}

		// names of the start centers the clusters belong to
		String[] _labels_ = null;
		// centerIndices maps each cluster to the row of the start center file it came from.
		if (startVals_name != null && centerIndices != null)
		{
			_labels_ = new String[clusterCount];
			for (int h = 0; h < clusterCount; h++)
				_labels_[h] = startVals_name[centerIndices[h]];
		}

		// Labels are derived from the file names by dropping the directory and the last extension,
		// so "C:\data\red.band.tif" gives "red.band". A null label array stays null.
		if (labels != null && (labels.length == 0 || labels[0].trim().equals("@")))
		{
			// file names
			labels = new String[files.length];
			for (int l = 0; l < labels.length; l++)
			{
				String s = files[l].replace('\\', '/');
				if (s.indexOf('/') >= 0)
					s = s.substring(s.lastIndexOf('/') + 1);
				if (s.indexOf('.') >= 0)
					s = s.substring(0, s.lastIndexOf('.'));
				labels[l] = s;
			}
		}

		if (debug)
		{
			ps.println("clustering information:");
			ps.println("");
		}

		boolean planes = coordinate_x[2] > 1;
		int firstCaption = 0;

		// captions: three entries for each flagged component, one for the others
		int captionCount = 0;
		// A flagged component takes three caption slots (its name and two blanks), any other takes
		// one; {true, false} gives four captions: name0, "", "", name1.
		for (int h = 0; h < dimThere.length; h++)
		{
			if (dimThere[h])
				captionCount += 3;
			else
				captionCount++;
		}
		String infoGraph[] = new String[captionCount];
		int h2 = 0;
		for (int h = 0; h < dimThere.length; h++)
		{
			if (dimThere[h])
			{
				infoGraph[h2++] = shortName[h];
				infoGraph[h2++] = "";
				infoGraph[h2++] = "";
			} else
				infoGraph[h2++] = shortName[h];
		}

		String info = infoStr(planes, clusterAssignment, meanDistribution, meanDistributionCent, stdDistribCent,
			infoGraph, weights, firstCaption, stdDist, stdDistCount, delta_chV, prob_tabV,
			hierarchyList, _desc_, _labels_, labels, clusterNum, infoMode, compactInfo);

		if (debug || plotMode > 0)
			ps.print(info);

		// Reads as debug || (plotMode > 0 && !compactInfo), since && binds tighter.
		if (debug || plotMode > 0 && !compactInfo)
			ps.println("");

		if (plotMode > 1)
		{
			// plots
			int dimens = 0;
			if (meanDistributionCent != null && meanDistributionCent.length > 0)
				dimens = meanDistributionCent[0].length;

			// information labels
			String labels_info[] = null;
			if (labels != null)
			{
				labels_info = new String[infoGraph.length];
				int i = 0;
				// Named captions take the next label, blank ones get " " while labels remain; once
				// labels run out, the caption index is used.
				for (int j = 0; j < infoGraph.length; j++)
				{
					if (infoGraph[j].length() > 0 && i < labels.length)
						labels_info[j] = labels[i++];
					else if (i < labels.length)
						labels_info[j] = " ";
					else
						labels_info[j] = "" + j;
				}
			}
			plots(plotMode, plotTitle, _desc_, _labels_, plotWidth, plotHeight, dimens, clusterCount, clusterNum,
				meanDistributionCent, stdDistribCent, labels_info, false);
		}

		// write images image volume
		if (ClusterImagePath != null)
		{
			if (debug)
			{
				ps.println("");
				ps.println("write clustered " + bit + "-bit images to " + ClusterImagePath + "...");
			}

			// The parent directory is created only when the given path contains a forward slash.
			if (ClusterImagePath.indexOf('/') >= 0)
			{
				File f = new File(ClusterImagePath.replace('\\', '/').substring(0,
					ClusterImagePath.replace('\\', '/').lastIndexOf('/')).trim());
				if (!f.exists())
					f.mkdirs();
			}

			if (coordinate_x[2] > 1)
			{
				// The clustered result is either a double[] of gray values or an int[] of RGB
				// values, and the writer and display are chosen to match.
				if (res_coordinate instanceof double[])
				{
					if (bit == 32)
						xImageVolIO.writeVol32(ClusterImagePath, outputPrefName, (double[]) res_coordinate,
							new int[]
							{
								coordinate_x[0], coordinate_x[1], coordinate_x[2]
							},
							minmax);
					else
						xImageVolIO.writeVol(ClusterImagePath, outputPrefName, false, bit == 16,
							(double[]) res_coordinate,
							new int[]
							{
								coordinate_x[0], coordinate_x[1], coordinate_x[2]
							},
							minmax);
				} else
				{
					xImageVolIO.writeVolRGB(ClusterImagePath, outputPrefName, (int[]) res_coordinate,
						new int[]
						{
							coordinate_x[0], coordinate_x[1], coordinate_x[2]
						},
						minmax);
				}
				if (membership != null)
					xImageVolIO.writeVol(ClusterImagePath, outputPrefName, membership, new int[]
					{
						coordinate_x[0], coordinate_x[1], coordinate_x[2]
					},
						minmax);
			} else
			{
				// A path not ending in ".tif" is taken as a directory, and the first component's
				// short name is added: "out" and "red" give "out/red.tif".
				String fileName = ClusterImagePath;
				if (!fileName.toLowerCase().endsWith(".tif"))
					fileName = fileName + "/" + shortName[0];
				if (!fileName.toLowerCase().endsWith(".tif"))
					fileName = fileName + ".tif";

				if (res_coordinate instanceof double[])
				{
					if (bit == 32)
						xImageVolIO.writeIma32(fileName, (double[]) res_coordinate,
							coordinate_x[0], coordinate_x[1]);
					else if (bit == 16)
						xImageVolIO.writeIma16(fileName, (double[]) res_coordinate,
							coordinate_x[0], coordinate_x[1]);
					else
						xImageVolIO.writeIma(fileName, (double[]) res_coordinate,
							coordinate_x[0], coordinate_x[1], false);
				} else
				{
					xImageVolIO.writeRgbIma(fileName, (int[]) res_coordinate,
						coordinate_x[0], coordinate_x[1]);
				}
				if (membership != null)
					xImageVolIO.writeIma(fileName, membership, coordinate_x[0], coordinate_x[1], false);
			}
		}

		// display window
		if (displayWindow > 0)
		{
			if (coordinate_x[2] > 1)
			{
				if (res_coordinate instanceof double[])
					xDisplay.DispVol(coordinate_x[0], coordinate_x[1], coordinate_x[2], 1024, 1024, 2,
						(double[]) res_coordinate, "clustered volume " + _desc_, true, 2);
				else
					xDisplay.DispRgbVol(coordinate_x[0], coordinate_x[1], coordinate_x[2], 1024, 1024, 2, (int[]) res_coordinate, "clustered volume " + _desc_, true);
				if (membership != null)
				{
					xDisplay.DispVol(coordinate_x[0], coordinate_x[1], coordinate_x[2], 1024, 1024, 2, membership, "membership function " + _desc_, true, 2);
				}
			} else
			{
				if (res_coordinate instanceof double[])
					xDisplay.DispIma(coordinate_x[0], coordinate_x[1], (double[]) res_coordinate, "clustered image " + _desc_, true, 2);
				else
					xDisplay.DispRgbIma(coordinate_x[0], coordinate_x[1], (int[]) res_coordinate, "clustered image " + _desc_, true);
				if (membership != null)
				{
					xDisplay.DispIma(coordinate_x[0], coordinate_x[1], membership, "membership function " + _desc_, true, 2);
				}
			}
		}
	}

	/*
	reorders the cluster center components of a text file to the order of the given component names
	*/

	public static Object[] adjustComponents(String componentName[], String compName[],
		double cluster_centers[][], String textFileName, boolean warn)
	{
		// get pure text file name
		String textName = textFileName.replace('\\', '/');
		if (textName.indexOf('/') >= 0)
			textName = textName.substring(textName.lastIndexOf('/') + 1);

		// check whether all captures are in the text file
		for (int i = 0; i < componentName.length; i++)
		{
			// Every caption must occur among the file's component names, otherwise the whole
			// process exits with status 0. With duplicate names the last match wins.
			int j = -1;
			for (int i2 = 0; i2 < compName.length; i2++)
				if (componentName[i].equals(compName[i2]))
					j = i2;
			if (j == -1)
			{
				// error message
				ps.println("******** Error: element '" + componentName[i] + "' is missing in " +
					"the text file '" + textName + "'! ********");
				System.exit(0);
			}
		}

		// adjust components to capture order
		String outputCompName[] = new String[compName.length];
		// Sized for all file columns; at least one center row is required.
		double outputClusterCenters[][] = new double[cluster_centers.length][cluster_centers[0].length];
		int j = 0;
		for (int i = 0; i < compName.length; i++)
		{
			int j2 = -1;
			for (int i2 = 0; i2 < componentName.length; i2++)
				if (compName[i].equals(componentName[i2]))
					j2 = i2;
			if (j2 == -1)
			{
				if (warn)
				{
					ps.println("******** Warning: component '" + compName[i] + "' " +
						"which is available in text file '" + textName + "' is missing in list of image captures! ********");
				}
			} else
			{
				if (j != j2)
				{
					if (warn)
					{
						ps.println("******** Warning: component '" + compName[j] + "' in '" + textName + "' has index " + j +
							" instead of " + j2 + " in captures list! ********");
					}
				}
				// File column i is moved to the position j2 of the matching caption.
				outputCompName[j2] = compName[i];
				for (int i2 = 0; i2 < cluster_centers.length; i2++)
					outputClusterCenters[i2][j2] = cluster_centers[i2][i];
				j++;
			}
		}

		// shorten info in array if necessary
		if (j != outputCompName.length)
		{
			String help[] = outputCompName;
			outputCompName = new String[j];
			System.arraycopy(help, 0, outputCompName, 0, j);
			double help2[][] = outputClusterCenters;
			outputClusterCenters = new double[help2.length][j];
			for (int i = 0; i < help2.length; i++)
				System.arraycopy(help2[i], 0, outputClusterCenters[i], 0, j);
		}
		return new Object[]
			{
				outputCompName, outputClusterCenters
			};
	}

	/**
	* cluster centers reading routine, reads cluster centers text file
	*
	* @param fileName              file name (complete path included)
	* @param debug                 debug info output
	* @return                      [0]: names, [1]: title, [2]: cluster center values
	*/

	public static Object[] readCenters(String fileName, boolean debug)
	{
		String names[] = null;
		String title[] = null;
		double values[][] = null;

		// read file content
		Object cols[] = xTextFileReader.readData(fileName, "%s", "#");
		// Each non-comment line ("#" starts a comment) comes back as one string.
		String fileNames[] = (String[]) cols[0];

		// count header columns
		String s = fileNames[0].trim();
		// The header holds only the component titles, separated by blanks; "R G B" gives n = 3. A
		// single token gives n = 1.
		int n = 0;
		while ((s.length() > 0) && (s.indexOf(' ') >= 0))
		{
			s = s.substring(s.indexOf(' ')).trim();
			n++;
		}
		n++; // last column

		// extract titles
		title = new String[n];
		s = fileNames[0].trim();
		for (int i = 0; (s.length() > 0) && (s.indexOf(' ') >= 0); i++, s =
			 s.substring(s.indexOf(' ')).trim())
			title[i] = s.substring(0, s.indexOf(' ')).trim();
		title[title.length - 1] = s.trim();

		// extract values
		names = new String[fileNames.length - 1];
		// Each row after the header is a name followed by at least n values, for example "c1 10 20
		// 30"; extra values are ignored, and fewer values or a row without a blank throw an
		// exception.
		values = new double[fileNames.length - 1][n];
		for (int i = 0; i < fileNames.length - 1; i++)
		{
			// extract name
			s = fileNames[i + 1].trim();
			names[i] = s.substring(0, s.indexOf(' ')).trim();

			// extract values
			s = s.substring(s.indexOf(' ')).trim() + ' ';
			for (int j = 0; j < n; j++)
			{
				double x1 = new Double(s.substring(0, s.indexOf(' '))).doubleValue();
				values[i][j] = x1;
				s = s.substring(s.indexOf(' ')).trim() + ' ';
			}
		}

		return new Object[]
			{
				names, title, values
			};
	}

	/**
	* image values to coordinates without weights; display level 2 if display is set, otherwise 0
	*/
	public static Object[] imageVals2Coords(int[] values, int[] dims, Object[] images, Object[] names,
		int coordinateMode, double[] weights_y, boolean display, boolean debug)
	{
		// This overload uses no weights and no transparency, and maps display to display level 2,
		// or 0 when it is off.
		return imageVals2Coords(values, dims, images, names, null, coordinateMode, weights_y, false,
			display ? 2 : 0, debug);
	}
}
