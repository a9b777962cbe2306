package xjava.cluster;

import java.awt.Color;
import java.io.PrintStream;
import java.util.Arrays;

import xjava.display.xDisplay;

/**
 * Image Clustering Utilities
 */
public class xClusterImage implements KMeansListener
{

  /**
   * Shared output for the progress and error messages of every caller; assigning another stream
   * redirects them all, including the line printed for a mismatched color group.
   */
  static public PrintStream ps = System.out;

  /**
   * create coordinate data from images or volumes
   *
   * @param sizes           {width, height} or {width, height, depth}
   * @param bands           1 for gray values, otherwise 3 for color images
   * @param images          image groups, size = bands.length
   * @param imaMasks        image masks, must have same dimensions as clustering images
   * @param weights         weight for each image
   * @param numBins         grey-value number for coarsening
   * @param limits          {lowVal, highVal} : intensity truncations, e.g. {0.,255.} or {Double.NaN,255.}
   * @param normalize       if true, normlize images to [0.,255.]
   * @param displayLevel    above 1, input images and masks are displayed
   * @param verbose         print progress messages
   * @return [0] coords,[1] opti=Integer(color type)
   */
  static public Object[] imageVals2Coords(int[] sizes, int[] bands, Object[] images, Object[] imaMasks,
                                          double[] weights, int numBins, double[] limits,
                                          boolean normalize, int displayLevel, boolean verbose)
  {
    // Rows of the returned matrix are the voxels the masks select, or every voxel without masks.
    // Columns are one per gray group and three per color group, filled group by group from left to
    // right. result[0] receives the matrix and result[1] the color type.
    Object[] result = new Object[2];
    // The color type stays 2 unless the first group is a color group, which makes it 4; later
    // color groups do not change it.
    Integer optional = new Integer(2);
    String[] titles = new String[images.length];
    int width = sizes[0];
    int height = sizes[1];
    // A two-element sizes array means a single slice, so depth 1 keeps every width*height*depth
    // product valid.
    int depth = 1;
    if (sizes.length > 2)
      depth = sizes[2];
    int tlen = 0;  // number of coordinate columns
    boolean[] colorGrp = new boolean[images.length];
    // volmod only chooses between volume and image display below.
    boolean volmod = depth > 1;
    if (verbose) ps.println("check input data");
    // Columns are counted before any allocation: bands {3,1,1} gives tlen 3+1+1 = 5. bands needs
    // at least images.length entries or this loop throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < images.length; i++) {
      if (bands[i] == 3) {
        // A group declared with 3 bands must hold packed RGB ints. Otherwise a message is printed,
        // no column is counted for it here, and colorGrp stays false.
        if (!(images[i] instanceof int[]) && !(images[i] instanceof int[][])) {
          ps.println("******** error imageVals2Coords: number of bands is 3 but the image is not a color image!");
          continue;
        }
        colorGrp[i] = true;
        tlen += 3;
        if (i == 0) optional = new Integer(4);
      } else {
        colorGrp[i] = false;
        tlen++;
      }
    }
    // With masks, the row count is the total of true entries over all masks, each mask counted
    // once. Example: masks with 120 and 80 true entries give 200 rows.
    int maxCoords = 0;
    // number of coordinates and points for clustering
    if (imaMasks != null) {
      if (verbose) ps.println("provide image masks");
      for (int j = 0; j < imaMasks.length; j++) {
        // Only boolean[] and boolean[][] masks are counted; a mask of any other type adds no rows.
        if (imaMasks[j] instanceof boolean[]) {
          for (int q = 0; q < ((boolean[]) imaMasks[j]).length; q++) {
            if (((boolean[]) imaMasks[j])[q]) maxCoords++;
          }
          // Masks are displayed only above display level 1.
          if (displayLevel > 1) {
            if (depth == 1)
              xDisplay.DispIma(width, height, (boolean[]) imaMasks[j], "mask image " + j, false);
            else
              xDisplay.DispVol(width, height, depth, 1024, 1024, 2, (boolean[]) imaMasks[j], "mask volume " + j, false);
          }
        } else if (imaMasks[j] instanceof boolean[][]) {
          for (int q = 0; q < ((boolean[][]) imaMasks[j]).length; q++)
            for (int w = 0; w < ((boolean[][]) imaMasks[j])[q].length; w++) {
              if (((boolean[][]) imaMasks[j])[q][w]) maxCoords++;
            }
          if (displayLevel > 1)
            xDisplay.DispVol(width, height, 1024, 1024, 2, (boolean[][]) imaMasks[j], "mask volume " + j, false);
        }
      }
    } else {
      // Without masks every voxel becomes a row: 256x256x10 gives 655360 rows.
      maxCoords = width * height * depth;
    }
    // Stops before allocation when no voxel is selected, so the matrix always has at least one
    // row.
    if (maxCoords == 0)
      throw new IllegalArgumentException("******** Error imageVals2Coords: empty clustering mask ********");
    if (verbose) ps.println("fill in coordinates for clustering");
    // Column offset of the group being written. It advances by 3 after a color group and by 1
    // after a gray group, whether or not anything was written.
    int points = 0;
    //input coords
    double[][] inCoords = new double[maxCoords][tlen];
    // Missing weights mean every group counts with weight 1.
    if (weights == null) {
      weights = new double[images.length];
      Arrays.fill(weights, 1.);
    } else if (weights.length < images.length) {
      double[] tmpd = new double[images.length];
      Arrays.fill(tmpd, 1.);
      System.arraycopy(weights, 0, tmpd, 0, weights.length);
      weights = tmpd;
    }
    for (int i = 0; i < images.length; i++) {
      // Display only; nothing in this block changes the coordinates.
      if (displayLevel > 1)  // display input images
      {
        if (volmod) {
          if (colorGrp[i]) {
            if (images[i] instanceof int[])
              xDisplay.DispRgbVol(width, height, depth, 1024, 1024, 2, (int[]) images[i], "original volume " + i, false);
            else if (images[i] instanceof int[][])
              xDisplay.DispRgbVol(width, height, 1024, 1024, 2, (int[][]) images[i], "original volume " + i, false);
          } else if (images[i] instanceof byte[])
            xDisplay.DispVol(width, height, depth, 1024, 1024, 2, (byte[]) images[i], "original volume " + i, false, 2);
          else if (images[i] instanceof short[])
            xDisplay.DispVol(width, height, depth, 1024, 1024, 2, (short[]) images[i], "original volume " + i, false, 2);
          else if (images[i] instanceof int[])
            xDisplay.DispVol(width, height, depth, 1024, 1024, 2, (int[]) images[i], "original volume " + i, false, 2);
          else if (images[i] instanceof float[])
            xDisplay.DispVol(width, height, depth, 1024, 1024, 2, (float[]) images[i], "original volume " + i, false, 2);
          else if (images[i] instanceof double[])
            xDisplay.DispVol(width, height, depth, 1024, 1024, 2, (double[]) images[i], "original volume " + i, false, 2);
        } else {
          // For a single slice, a color group is displayed only when it is an int[].
          if (colorGrp[i]) {
            if (images[i] instanceof int[])
              xDisplay.DispRgbIma(width, height, (int[]) images[i], "original image " + i, false);
          } else {
            xDisplay.DispIma(width, height, images[i], "original image " + i, false, 2);
          }
        }
      }
      if (colorGrp[i]) {
        // The row index restarts at 0 for each group, so row r of every group holds that group's
        // r-th selected voxel in scan order.
        int position = 0;
        if (images[i] instanceof int[]) {
          // Taken when masks exist and this group's mask is not a boolean[].
          if (imaMasks != null && !(imaMasks[i] instanceof boolean[])) // with a boolean[][] mask
          {
            // A mask that is neither boolean[] nor boolean[][] writes nothing for this group. Its
            // three columns stay 0, but the column offset still advances.
            if (imaMasks != null && !(imaMasks[i] instanceof boolean[][])) {
            } else {
              // Normalization makes two passes over the same selected voxels. The first finds each
              // channel's min and max; the second maps each channel to 0..255 and then scales it
              // by the group weight.
              if (normalize) {
                float redMin = Float.MAX_VALUE;
                float blueMin = Float.MAX_VALUE;
                float greenMin = Float.MAX_VALUE;
                float redMax = Float.MIN_VALUE;
                float blueMax = Float.MIN_VALUE;
                float greenMax = Float.MIN_VALUE;
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    // Color(int) reads red from bits 16-23, green from bits 8-15 and blue from
                    // bits 0-7, and ignores the top byte, so each channel lies in 0..255.
                    Color co = new Color(((int[]) images[i])[q + z * width]);
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      redMin = (co.getRed() < redMin) ? co.getRed() : redMin;
                      greenMin = (co.getGreen() < greenMin) ? co.getGreen() : greenMin;
                      blueMin = (co.getBlue() < blueMin) ? co.getBlue() : blueMin;
                      redMax = (co.getRed() > redMax) ? co.getRed() : redMax;
                      greenMax = (co.getGreen() > greenMax) ? co.getGreen() : greenMax;
                      blueMax = (co.getBlue() > blueMax) ? co.getBlue() : blueMax;
                    }
                  }
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    Color co = new Color(((int[]) images[i])[q + z * width]);
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      // Example: red spanning 40..200, a red of 120 and weight 2 give
                      // 2*255*(120-40)/160 = 255. A channel holding a single value gives 0/0,
                      // which is NaN in double arithmetic.
                      inCoords[position][points + 0] = weights[i] * 255. * (co.getRed() - redMin) / (redMax - redMin);
                      inCoords[position][points + 1] = weights[i] * 255. * (co.getGreen() - greenMin) / (greenMax - greenMin);
                      inCoords[position++][points + 2] = weights[i] * 255. * (co.getBlue() - blueMin) / (blueMax - blueMin);
                    }
                  }
              }  else {
                // Without normalization each channel keeps its 0..255 value, multiplied by the
                // weight.
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    Color co = new Color(((int[]) images[i])[q + z * width]);
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position][points + 0] = weights[i] * co.getRed();
                      inCoords[position][points + 1] = weights[i] * co.getGreen();
                      inCoords[position++][points + 2] = weights[i] * co.getBlue();
                    }
                  }
              }
            }
          } else if (normalize) {
            float redMin = Float.MAX_VALUE;
            float blueMin = Float.MAX_VALUE;
            float greenMin = Float.MAX_VALUE;
            float redMax = Float.MIN_VALUE;
            float blueMax = Float.MIN_VALUE;
            float greenMax = Float.MIN_VALUE;
            for (int q = 0; q < width * height * depth; q++) {
              Color co = new Color(((int[]) images[i])[q]);
              if (imaMasks == null || ((boolean[]) imaMasks[i])[q]) {
                redMin = (co.getRed() < redMin) ? co.getRed() : redMin;
                greenMin = (co.getGreen() < greenMin) ? co.getGreen() : greenMin;
                blueMin = (co.getBlue() < blueMin) ? co.getBlue() : blueMin;
                redMax = (co.getRed() > redMax) ? co.getRed() : redMax;
                greenMax = (co.getGreen() > greenMax) ? co.getGreen() : greenMax;
                blueMax = (co.getBlue() > blueMax) ? co.getBlue() : blueMax;
              }
            }
            for (int q = 0; q < width * height * depth; q++) {
              Color co = new Color(((int[]) images[i])[q]);
              if (imaMasks == null || ((boolean[]) imaMasks[i])[q]) {
                inCoords[position][points + 0] = weights[i] * 255. * (co.getRed() - redMin) / (redMax - redMin);
                inCoords[position][points + 1] = weights[i] * 255. * (co.getGreen() - greenMin) / (greenMax - greenMin);
                inCoords[position++][points + 2] = weights[i] * 255. * (co.getBlue() - blueMin) / (blueMax - blueMin);
              }
            }
          }
          else {
            for (int q = 0; q < width * height * depth; q++) {
              Color co = new Color(((int[]) images[i])[q]);
              if (imaMasks == null || ((boolean[]) imaMasks[i])[q]) {
                inCoords[position][points + 0] = weights[i] * co.getRed();
                inCoords[position][points + 1] = weights[i] * co.getGreen();
                inCoords[position++][points + 2] = weights[i] * co.getBlue();
              }
            }
          }
        } else if (images[i] instanceof int[][]) {
          if (imaMasks != null && !(imaMasks[i] instanceof boolean[])) // with a boolean[][] mask
          {
            if (imaMasks != null && !(imaMasks[i] instanceof boolean[][])) {
            } else {
              if (normalize) {
                float redMin = Float.MAX_VALUE;
                float blueMin = Float.MAX_VALUE;
                float greenMin = Float.MAX_VALUE;
                float redMax = Float.MIN_VALUE;
                float blueMax = Float.MIN_VALUE;
                float greenMax = Float.MIN_VALUE;
                // first loop
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    Color co = new Color(((int[][]) images[i])[z][q]);
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      redMin = (co.getRed() < redMin) ? co.getRed() : redMin;
                      greenMin = (co.getGreen() < greenMin) ? co.getGreen() : greenMin;
                      blueMin = (co.getBlue() < blueMin) ? co.getBlue() : blueMin;
                      redMax = (co.getRed() > redMax) ? co.getRed() : redMax;
                      greenMax = (co.getGreen() > greenMax) ? co.getGreen() : greenMax;
                      blueMax = (co.getBlue() > blueMax) ? co.getBlue() : blueMax;
                    }
                  }
                // second loop
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    Color co = new Color(((int[][]) images[i])[z][q]);
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position][points + 0] = weights[i] * 255. * (co.getRed() - redMin) / (redMax - redMin);
                      inCoords[position][points + 1] = weights[i] * 255. * (co.getGreen() - greenMin) / (greenMax - greenMin);
                      inCoords[position++][points + 2] = weights[i] * 255. * (co.getBlue() - blueMin) / (blueMax - blueMin);
                    }
                  }
              } else {
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    Color co = new Color(((int[][]) images[i])[z][q]);
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position][points + 0] = weights[i] * co.getRed();
                      inCoords[position][points + 1] = weights[i] * co.getGreen();
                      inCoords[position++][points + 2] = weights[i] * co.getBlue();
                    }
                  }
              }
            }
          } else {
            if (normalize) {
              float redMin = Float.MAX_VALUE;
              float blueMin = Float.MAX_VALUE;
              float greenMin = Float.MAX_VALUE;
              float redMax = Float.MIN_VALUE;
              float blueMax = Float.MIN_VALUE;
              float greenMax = Float.MIN_VALUE;
              // first loop
              for (int z = 0; z < depth; z++)
                for (int q = 0; q < width * height; q++) {
                  Color co = new Color(((int[][]) images[i])[z][q]);
                  if (imaMasks == null || ((boolean[]) imaMasks[i])[q + z * width]) {
                    redMin = (co.getRed() < redMin) ? co.getRed() : redMin;
                    greenMin = (co.getGreen() < greenMin) ? co.getGreen() : greenMin;
                    blueMin = (co.getBlue() < blueMin) ? co.getBlue() : blueMin;
                    redMax = (co.getRed() > redMax) ? co.getRed() : redMax;
                    greenMax = (co.getGreen() > greenMax) ? co.getGreen() : greenMax;
                    blueMax = (co.getBlue() > blueMax) ? co.getBlue() : blueMax;
                  }
                }
              // second loop
              for (int z = 0; z < depth; z++)
                for (int q = 0; q < width * height; q++) {
                  Color co = new Color(((int[][]) images[i])[z][q]);
                  if (imaMasks == null || ((boolean[]) imaMasks[i])[q + z * width]) {
                    inCoords[position][points + 0] = weights[i] * 255. * (co.getRed() - redMin) / (redMax - redMin);
                    inCoords[position][points + 1] = weights[i] * 255. * (co.getGreen() - greenMin) / (greenMax - greenMin);
                    inCoords[position++][points + 2] = weights[i] * 255. * (co.getBlue() - blueMin) / (blueMax - blueMin);
                  }
                }
            } else {
              for (int z = 0; z < depth; z++)
                for (int q = 0; q < width * height; q++) {
                  Color co = new Color(((int[][]) images[i])[z][q]);
                  if (imaMasks == null || ((boolean[]) imaMasks[i])[q + z * width]) {
                    inCoords[position][points + 0] = weights[i] * co.getRed();
                    inCoords[position][points + 1] = weights[i] * co.getGreen();
                    inCoords[position++][points + 2] = weights[i] * co.getBlue();
                  }
                }
            }
          }
        }
        // Three columns are reserved for every color group, written or not.
        points = points + 3;
      } else {
        int position = 0;
        // Java bytes are signed, so raw values run from -128 to 127 and the bit pattern 0xFF
        // enters as -1. Min, max and the stored values all use the signed value.
        if (images[i] instanceof byte[]) {
          if (imaMasks != null && !(imaMasks[i] instanceof boolean[])) // with a boolean[][] mask
          {
            if (imaMasks != null && !(imaMasks[i] instanceof boolean[][])) {
            } else {
              if (normalize) {
                float min = Float.MAX_VALUE;
                float max = Float.MIN_VALUE;
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      min = (((byte[]) images[i])[q] < min) ? ((byte[]) images[i])[q] : min;
                      max = (((byte[]) images[i])[q] > max) ? ((byte[]) images[i])[q] : max;
                    }
                  }
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      // Example: min -10, max 90, value 40 and weight 1 give 255*50/100 = 127.5.
                      inCoords[position++][points] = weights[i] * 255. * (((byte[]) images[i])[q] - min) / (max - min);
                    }
                  }
              } else {
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position++][points] = weights[i] * ((byte[]) images[i])[q];
                    }
                  }
              }
            }
          } else {
            if (normalize) {
              float min = Float.MAX_VALUE;
              float max = Float.MIN_VALUE;
              // first loop
              for (int q = 0; q < width * height * depth; q++) {
                if (imaMasks == null || ((boolean[]) imaMasks[i])[q]) {
                  min = (((byte[]) images[i])[q] < min) ? ((byte[]) images[i])[q] : min;
                  max = (((byte[]) images[i])[q] > max) ? ((byte[]) images[i])[q] : max;
                }
              }
              for (int q = 0; q < width * height * depth; q++) {
                if (imaMasks == null || ((boolean[]) imaMasks[i])[q]) {
                  inCoords[position++][points] = weights[i] * 255. * (((byte[]) images[i])[q] - min) / (max - min);
                }
              }
            } else {
              for (int q = 0; q < width * height * depth; q++) {
                if (imaMasks == null || ((boolean[]) imaMasks[i])[q]) {
                  inCoords[position++][points] = weights[i] * ((byte[]) images[i])[q];
                }
              }
            }
          }
        } else if (images[i] instanceof byte[][]) {
          if (imaMasks != null && !(imaMasks[i] instanceof boolean[])) // with a boolean[][] mask
          {
            if (imaMasks != null && !(imaMasks[i] instanceof boolean[][])) {
            } else {
              if (normalize) {
                float min = Float.MAX_VALUE;
                float max = Float.MIN_VALUE;
                // first loop
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      min = (((byte[][]) images[i])[z][q] < min) ? ((byte[][]) images[i])[z][q] : min;
                      max = (((byte[][]) images[i])[z][q] > max) ? ((byte[][]) images[i])[z][q] : max;
                    }
                  }
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position++][points] = weights[i] * 255. * (((byte[][]) images[i])[z][q] - min) / (max - min);
                    }
                  }
              } else {
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position++][points] = weights[i] * ((byte[][]) images[i])[z][q];
                    }
                  }
              }
            }
          } else {
            if (normalize) {
              float min = Float.MAX_VALUE;
              float max = Float.MIN_VALUE;
              // first loop
              for (int z = 0; z < depth; z++)
                for (int q = 0; q < width * height; q++) {
                  if (imaMasks == null || ((boolean[]) imaMasks[i])[q + z * width]) {
                    min = (((byte[][]) images[i])[z][q] < min) ? ((byte[][]) images[i])[z][q] : min;
                    max = (((byte[][]) images[i])[z][q] > max) ? ((byte[][]) images[i])[z][q] : max;
                  }
                }
              for (int z = 0; z < depth; z++)
                for (int q = 0; q < width * height; q++) {
                  if (imaMasks == null || ((boolean[]) imaMasks[i])[q + z * width]) {
                    inCoords[position++][points] = weights[i] * 255. * (((byte[][]) images[i])[z][q] - min) / (max - min);
                  }
                }
            } else {
              for (int z = 0; z < depth; z++)
                for (int q = 0; q < width * height; q++) {
                  if (imaMasks == null || ((boolean[]) imaMasks[i])[q + z * width]) {
                    inCoords[position++][points] = weights[i] * ((byte[][]) images[i])[z][q];
                  }
                }
            }
          }
        } else if (images[i] instanceof short[]) {
          // Java shorts are signed, -32768..32767, and are stored and normalized with that sign.
          if (imaMasks != null && !(imaMasks[i] instanceof boolean[])) // with a boolean[][] mask
          {
            if (imaMasks != null && !(imaMasks[i] instanceof boolean[][])) {
            } else {
              if (normalize) {
                float min = Float.MAX_VALUE;
                float max = Float.MIN_VALUE;
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      min = (((short[]) images[i])[q] < min) ? ((short[]) images[i])[q] : min;
                      max = (((short[]) images[i])[q] > max) ? ((short[]) images[i])[q] : max;
                    }
                  }
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position++][points] = weights[i] * 255. * (((short[]) images[i])[q] - min) / (max - min);
                    }
                  }
              } else {
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position++][points] = weights[i] * ((short[]) images[i])[q];
                    }
                  }
              }
            }
          } else {
            if (normalize) {
              float min = Float.MAX_VALUE;
              float max = Float.MIN_VALUE;
              // first loop
              for (int q = 0; q < width * height * depth; q++) {
                if (imaMasks == null || ((boolean[]) imaMasks[i])[q]) {
                  min = (((short[]) images[i])[q] < min) ? ((short[]) images[i])[q] : min;
                  max = (((short[]) images[i])[q] > max) ? ((short[]) images[i])[q] : max;
                }
              }
              for (int q = 0; q < width * height * depth; q++) {
                if (imaMasks == null || ((boolean[]) imaMasks[i])[q]) {
                  inCoords[position++][points] = weights[i] * 255. * (((short[]) images[i])[q] - min) / (max - min);
                }
              }
            } else {
              for (int q = 0; q < width * height * depth; q++) {
                if (imaMasks == null || ((boolean[]) imaMasks[i])[q]) {
                  inCoords[position++][points] = weights[i] * ((short[]) images[i])[q];
                }
              }
            }
          }
        } else if (images[i] instanceof short[][]) {
          if (imaMasks != null && !(imaMasks[i] instanceof boolean[])) // with a boolean[][] mask
          {
            if (imaMasks != null && !(imaMasks[i] instanceof boolean[][])) {
            } else {
              if (normalize) {
                float min = Float.MAX_VALUE;
                float max = Float.MIN_VALUE;
                // first loop
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      min = (((short[][]) images[i])[z][q] < min) ? ((short[][]) images[i])[z][q] : min;
                      max = (((short[][]) images[i])[z][q] > max) ? ((short[][]) images[i])[z][q] : max;
                    }
                  }
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position++][points] = weights[i] * 255. * (((short[][]) images[i])[z][q] - min) / (max - min);
                    }
                  }
              } else {
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position++][points] = weights[i] * ((short[][]) images[i])[z][q];
                    }
                  }
              }
            }
          } else {
            if (normalize) {
              float min = Float.MAX_VALUE;
              float max = Float.MIN_VALUE;
              // first loop
              for (int z = 0; z < depth; z++)
                for (int q = 0; q < width * height; q++) {
                  if (imaMasks == null || ((boolean[]) imaMasks[i])[q + z * width]) {
                    min = (((short[][]) images[i])[z][q] < min) ? ((short[][]) images[i])[z][q] : min;
                    max = (((short[][]) images[i])[z][q] > max) ? ((short[][]) images[i])[z][q] : max;
                  }
                }
              for (int z = 0; z < depth; z++)
                for (int q = 0; q < width * height; q++) {
                  if (imaMasks == null || ((boolean[]) imaMasks[i])[q + z * width]) {
                    inCoords[position++][points] = weights[i] * 255. * (((short[][]) images[i])[z][q] - min) / (max - min);
                  }
                }
            } else {
              for (int z = 0; z < depth; z++)
                for (int q = 0; q < width * height; q++) {
                  if (imaMasks == null || ((boolean[]) imaMasks[i])[q + z * width]) {
                    inCoords[position++][points] = weights[i] * ((short[][]) images[i])[z][q];
                  }
                }
            }
          }
        } else if (images[i] instanceof int[]) {
          // A gray group may also be an int[]; its ints are taken as plain gray values, not
          // unpacked into channels.
          if (imaMasks != null && !(imaMasks[i] instanceof boolean[])) // with a boolean[][] mask
          {
            if (imaMasks != null && !(imaMasks[i] instanceof boolean[][])) {
            } else {
              if (normalize) {
                float min = Float.MAX_VALUE;
                float max = Float.MIN_VALUE;
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      min = (((int[]) images[i])[q] < min) ? ((int[]) images[i])[q] : min;
                      max = (((int[]) images[i])[q] > max) ? ((int[]) images[i])[q] : max;
                    }
                  }
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position++][points] = weights[i] * 255. * (((int[]) images[i])[q] - min) / (max - min);
                    }
                  }
              } else {
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position++][points] = weights[i] * ((int[]) images[i])[q];
                    }
                  }
              }
            }
          } else {
            if (normalize) {
              float min = Float.MAX_VALUE;
              float max = Float.MIN_VALUE;
              // first loop
              for (int q = 0; q < width * height * depth; q++) {
                if (imaMasks == null || ((boolean[]) imaMasks[i])[q]) {
                  min = (((int[]) images[i])[q] < min) ? ((int[]) images[i])[q] : min;
                  max = (((int[]) images[i])[q] > max) ? ((int[]) images[i])[q] : max;
                }
              }
              for (int q = 0; q < width * height * depth; q++) {
                if (imaMasks == null || ((boolean[]) imaMasks[i])[q]) {
                  inCoords[position++][points] = weights[i] * 255. * (((int[]) images[i])[q] - min) / (max - min);
                }
              }
            } else {
              for (int q = 0; q < width * height * depth; q++) {
                if (imaMasks == null || ((boolean[]) imaMasks[i])[q]) {
                  inCoords[position++][points] = weights[i] * ((int[]) images[i])[q];
                }
              }
            }
          }
        } else if (images[i] instanceof int[][]) {
          if (imaMasks != null && !(imaMasks[i] instanceof boolean[])) // with a boolean[][] mask
          {
            if (imaMasks != null && !(imaMasks[i] instanceof boolean[][])) {
            } else {
              if (normalize) {
                float min = Float.MAX_VALUE;
                float max = Float.MIN_VALUE;
                // first loop
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      min = (((int[][]) images[i])[z][q] < min) ? ((int[][]) images[i])[z][q] : min;
                      max = (((int[][]) images[i])[z][q] > max) ? ((int[][]) images[i])[z][q] : max;
                    }
                  }
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position++][points] = weights[i] * 255. * (((int[][]) images[i])[z][q] - min) / (max - min);
                    }
                  }
              } else {
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position++][points] = weights[i] * ((int[][]) images[i])[z][q];
                    }
                  }
              }
            }
          } else {
            if (normalize) {
              float min = Float.MAX_VALUE;
              float max = Float.MIN_VALUE;
              // first loop
              for (int z = 0; z < depth; z++)
                for (int q = 0; q < width * height; q++) {
                  if (imaMasks == null || ((boolean[]) imaMasks[i])[q + z * width]) {
                    min = (((int[][]) images[i])[z][q] < min) ? ((int[][]) images[i])[z][q] : min;
                    max = (((int[][]) images[i])[z][q] > max) ? ((int[][]) images[i])[z][q] : max;
                  }
                }
              for (int z = 0; z < depth; z++)
                for (int q = 0; q < width * height; q++) {
                  if (imaMasks == null || ((boolean[]) imaMasks[i])[q + z * width]) {
                    inCoords[position++][points] = weights[i] * 255. * (((int[][]) images[i])[z][q] - min) / (max - min);
                  }
                }
            } else {
              for (int z = 0; z < depth; z++)
                for (int q = 0; q < width * height; q++) {
                  if (imaMasks == null || ((boolean[]) imaMasks[i])[q + z * width]) {
                    inCoords[position++][points] = weights[i] * ((int[][]) images[i])[z][q];
                  }
                }
            }
          }
        } else if (images[i] instanceof float[]) {
          if (imaMasks != null && !(imaMasks[i] instanceof boolean[])) // with a boolean[][] mask
          {
            if (imaMasks != null && !(imaMasks[i] instanceof boolean[][])) {
            } else {
              if (normalize) {
                float min = Float.MAX_VALUE;
                float max = Float.MIN_VALUE;
                // first loop
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      min = (((float[]) images[i])[q] < min) ? ((float[]) images[i])[q] : min;
                      max = (((float[]) images[i])[q] > max) ? ((float[]) images[i])[q] : max;
                    }
                  }
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position++][points] = weights[i] * 255. * (((float[]) images[i])[q] - min) / (max - min);
                    }
                  }
              } else {
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position++][points] = weights[i] * ((float[]) images[i])[q];
                    }
                  }
              }
            }
          } else {
            if (normalize) {
              float min = Float.MAX_VALUE;
              float max = Float.MIN_VALUE;
              // first loop
              for (int q = 0; q < width * height * depth; q++) {
                if (imaMasks == null || ((boolean[]) imaMasks[i])[q]) {
                  min = (((float[]) images[i])[q] < min) ? ((float[]) images[i])[q] : min;
                  max = (((float[]) images[i])[q] > max) ? ((float[]) images[i])[q] : max;
                }
              }
              for (int q = 0; q < width * height * depth; q++) {
                if (imaMasks == null || ((boolean[]) imaMasks[i])[q]) {
                  inCoords[position++][points] = weights[i] * 255. * (((float[]) images[i])[q] - min) / (max - min);
                }
              }
            } else {
              for (int q = 0; q < width * height * depth; q++) {
                if (imaMasks == null || ((boolean[]) imaMasks[i])[q]) {
                  inCoords[position++][points] = weights[i] * ((float[]) images[i])[q];
                }
              }
            }
          }
        } else if (images[i] instanceof float[][]) {
          if (imaMasks != null && !(imaMasks[i] instanceof boolean[])) // with a boolean[][] mask
          {
            if (imaMasks != null && !(imaMasks[i] instanceof boolean[][])) {
            } else {
              if (normalize) {
                float min = Float.MAX_VALUE;
                float max = Float.MIN_VALUE;
                // first loop
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      min = (((float[][]) images[i])[z][q] < min) ? ((float[][]) images[i])[z][q] : min;
                      max = (((float[][]) images[i])[z][q] > max) ? ((float[][]) images[i])[z][q] : max;
                    }
                  }
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position++][points] = weights[i] * 255. * (((float[][]) images[i])[z][q] - min) / (max - min);
                    }
                  }
              } else {
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position++][points] = weights[i] * ((float[][]) images[i])[z][q];
                    }
                  }
              }
            }
          } else {
            if (normalize) {
              float min = Float.MAX_VALUE;
              float max = Float.MIN_VALUE;
              // first loop
              for (int z = 0; z < depth; z++)
                for (int q = 0; q < width * height; q++) {
                  if (imaMasks == null || ((boolean[]) imaMasks[i])[q + z * width]) {
                    min = (((float[][]) images[i])[z][q] < min) ? ((float[][]) images[i])[z][q] : min;
                    max = (((float[][]) images[i])[z][q] > max) ? ((float[][]) images[i])[z][q] : max;
                  }
                }
              for (int z = 0; z < depth; z++)
                for (int q = 0; q < width * height; q++) {
                  if (imaMasks == null || ((boolean[]) imaMasks[i])[q + z * width]) {
                    inCoords[position++][points] = weights[i] * 255. * (((float[][]) images[i])[z][q] - min) / (max - min);
                  }
                }
            } else {
              for (int z = 0; z < depth; z++)
                for (int q = 0; q < width * height; q++) {
                  if (imaMasks == null || ((boolean[]) imaMasks[i])[q + z * width]) {
                    inCoords[position++][points] = weights[i] * ((float[][]) images[i])[z][q];
                  }
                }
            }
          }
        } else if (images[i] instanceof double[]) {
          if (imaMasks != null && !(imaMasks[i] instanceof boolean[])) // with a boolean[][] mask
          {
            if (imaMasks != null && !(imaMasks[i] instanceof boolean[][])) {
            } else {
              if (normalize) {
                double min = Double.MAX_VALUE;
                double max = Double.MIN_VALUE;
                // first loop
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      min = (((double[]) images[i])[q] < min) ? ((double[]) images[i])[q] : min;
                      max = (((double[]) images[i])[q] > max) ? ((double[]) images[i])[q] : max;
                    }
                  }
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      // The normalized double is narrowed to float before weighting, so the stored
                      // value has float precision even though the matrix holds doubles.
                      inCoords[position++][points] = (weights[i] * (float) (255. * (((double[]) images[i])[q] - min)
                              / (max - min)));
                    }
                  }
              } else {
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position++][points] = weights[i] * (float) ((((double[]) images[i])[q]));
                    }
                  }
              }
            }
          } else {
            if (normalize) {
              double min = Double.MAX_VALUE;
              double max = Double.MIN_VALUE;
              // first loop
              for (int q = 0; q < width * height * depth; q++) {
                if (imaMasks == null || ((boolean[]) imaMasks[i])[q]) {
                  min = (((double[]) images[i])[q] < min) ? ((double[]) images[i])[q] : min;
                  max = (((double[]) images[i])[q] > max) ? ((double[]) images[i])[q] : max;
                }
              }
              for (int q = 0; q < width * height * depth; q++) {
                if (imaMasks == null || ((boolean[]) imaMasks[i])[q]) {
                  inCoords[position++][points] = weights[i] * (float) (255. * (((double[]) images[i])[q] - min)
                          / (max - min));
                }
              }
            } else {
              for (int q = 0; q < width * height * depth; q++) {
                if (imaMasks == null || ((boolean[]) imaMasks[i])[q]) {
                  // Raw doubles are narrowed to float as well; magnitudes beyond the float range
                  // become infinite.
                  inCoords[position++][points] = weights[i] * (float) (((double[]) images[i])[q]);
                }
              }
            }
          }
        } else if (images[i] instanceof double[][]) {
          if (imaMasks != null && !(imaMasks[i] instanceof boolean[])) // with a boolean[][] mask
          {
            if (imaMasks != null && !(imaMasks[i] instanceof boolean[][])) {
            } else {
              if (normalize) {
                double min = Double.MAX_VALUE;
                double max = Double.MIN_VALUE;
                // first loop
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      min = (((double[][]) images[i])[z][q] < min) ? ((double[][]) images[i])[z][q] : min;
                      max = (((double[][]) images[i])[z][q] > max) ? ((double[][]) images[i])[z][q] : max;
                    }
                  }
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position++][points] = (weights[i] * (float) (255. * (((double[][]) images[i])[z][q] - min)
                              / (max - min)));
                    }
                  }
              } else {
                for (int z = 0; z < depth; z++)
                  for (int q = 0; q < width * height; q++) {
                    if (imaMasks == null || ((boolean[][]) imaMasks[i])[z][q]) {
                      inCoords[position++][points] = weights[i] * (float) (((double[][]) images[i])[z][q]);
                    }
                  }
              }
            }
          } else {
            if (normalize) {
              double min = Double.MAX_VALUE;
              double max = Double.MIN_VALUE;
              // first loop
              for (int z = 0; z < depth; z++)
                for (int q = 0; q < width * height; q++) {
                  if (imaMasks == null || ((boolean[]) imaMasks[i])[q + z * width]) {
                    min = (((double[][]) images[i])[z][q] < min) ? ((double[][]) images[i])[z][q] : min;
                    max = (((double[][]) images[i])[z][q] > max) ? ((double[][]) images[i])[z][q] : max;
                  }
                }
              for (int z = 0; z < depth; z++)
                for (int q = 0; q < width * height; q++) {
                  if (imaMasks == null || ((boolean[]) imaMasks[i])[q + z * width]) {
                    inCoords[position++][points] = weights[i] * (float) (255. * (((double[][]) images[i])[z][q] - min)
                            / (max - min));
                  }
                }
            } else {
              for (int z = 0; z < depth; z++)
                for (int q = 0; q < width * height; q++) {
                  if (imaMasks == null || ((boolean[]) imaMasks[i])[q + z * width]) {
                    inCoords[position++][points] = weights[i] * (float) (((double[][]) images[i])[z][q]);
                  }
                }
            }
          }
        }
        // One column per gray group, written or not.
        points++;
      }
    }
    // inCoords[0].length equals tlen, so this fires when no group contributed a column, for
    // example when the only group is a 3-band group that was not a color image.
    if (inCoords[0].length == 0)
      throw new IllegalArgumentException("******** Error imageVals2Coords: no image points for clustering ********");

    // truncatations
    if (!new Double(limits[0]).isNaN()) {
      // maxVal holds limits[0] narrowed to float; values below it are raised to it. Example:
      // limits {10., NaN} turns 4 into 10 and leaves 300 as it is.
      float maxVal = (float) limits[0];
      for (int v = 0; v < inCoords[0].length; v++)
        for (int o = 0; o < inCoords.length; o++) {
          inCoords[o][v] = inCoords[o][v] >= maxVal ? inCoords[o][v] : maxVal;
        }
    }
    if (!new Double(limits[1]).isNaN()) {
      // minVal holds limits[1]; values above it are lowered to it, so {NaN, 255.} caps every
      // column at 255.
      float minVal = (float) limits[1];
      for (int v = 0; v < inCoords[0].length; v++)
        for (int o = 0; o < inCoords.length; o++) {
          inCoords[o][v] = inCoords[o][v] <= minVal ? inCoords[o][v] : minVal;
        }
    }

    // decrease grey value numbers
    if (verbose && numBins > 0) ps.println("bin data...");
    // Binning works column by column over every row, so each column gets its own min, max and bin
    // width.
    for (int v = 0; v < inCoords[0].length; v++) {
      // Starting at the float extremes lets any finite value replace them. NaN entries never do,
      // because every comparison with NaN is false.
      double min = Float.MAX_VALUE;
      double max = -Float.MAX_VALUE;
      for (int o = 0; o < inCoords.length; o++) {
        min = (inCoords[o][v] < min) ? inCoords[o][v] : min;
        max = (inCoords[o][v] > max) ? inCoords[o][v] : max;
      }
      // Width of one bin in this column. When numBins is 0 or less, this value is never used for
      // rounding.
      double range = (max - min) / numBins;
      // The else belongs to the inner if, so the bin width is printed only when binning.
      if (verbose)
        if (numBins > 0) ps.println("image group No." + v + ": mini=" + min + ", maxi=" + max + ", binrange=" + range);
        else ps.println("image group No." + v + ": mini=" + min + ", maxi=" + max);
      if (numBins > 0)
        for (int o = 0; o < inCoords.length; o++) {
          // Snaps each value to the nearest of numBins+1 evenly spaced levels from min to max.
          // Example: min 0, max 255 and numBins 5 give width 51, so 130 becomes round(2.549)*51 =
          // 153. A constant column has width 0; 0/0 is NaN, Math.round(NaN) is 0, and the value
          // becomes min. NaN values also become min the same way.
          inCoords[o][v] = Math.round((inCoords[o][v] - min) / range) * range + min;
        }
    }
    // The matrix itself is returned, sized [maxCoords][tlen].
    result[0] = inCoords;
    result[1] = optional;
    return result;
  }



}
