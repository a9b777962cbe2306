package xjava.cluster;

import java.awt.Color;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.utilities.xList;
import xjava.utilities.xListImageFilter;

/**
 * Turns a set of images or volumes into a table of coordinates for clustering, and offers a
 * shortcut to the full clustering call.
 */
public class xClusterImageF implements KMeansListenerF {
  /**
   * All progress messages go to this stream, so callers can redirect them by assigning a different
   * stream.
   */
  public static PrintStream ps = System.out;

  /**
   * <code>public static Object[] imageVals2Coords(String[] images, String mask, float[]
   * imageWeights, int binNum, double[] clipRange, boolean mode, int display, 
   * boolean print)</code> puts the values of a set
   * of images (one pixel per row) 
   *
   * @param mask a <code>String</code> value
   * @param images a <code>String[]</code> value
   * @param display an <code>int</code> value
   * @param binNum an <code>int</code> value (number of bins to quantize each image)
   * @param mode a <code>boolean</code> value (normalize images) 
   * @param clipRange a <code>double[]</code> value
   * @param imageWeights a <code>float[]</code> value
   * @param print a <code>boolean</code> value
   * @return an <code>Object[]</code> value 
   */
  public static Object[] imageVals2Coords(String[] images, String mask, float[] imageWeights,
                                          int binNum, double[] clipRange, boolean mode,
                                          int display, boolean print) {
    
    // Stays 2 unless the first input image has three bands, in which case it becomes 4.
    Integer colorMode=new Integer(2); 
    String[] names = new String[images.length];
    int mx=-1;
    int my=-1;
    int mz=-1;
    int numBits=-1;
    int numBands=-1; 
    double[] voxSize = {1, 1, 1};
    
    /*
     check the dimension of input images.
    */    
    int totalRed = 0;
    boolean[] isRGB = new boolean[images.length];//for reserve each images color information
    boolean[] isDirectory = new boolean[images.length];
    if(print) ps.println("check input images");
    for(int k = 0; k < images.length; k++) {
      // Strips a trailing slash so the directory test works and the name extracted further down is
      // not empty.
      if(images[k].replace('\\', '/').endsWith("/")) 
        images[k]=images[k].substring(0, images[k].length()-1);
      isDirectory[k] = new File(images[k]).isDirectory();
      
      if(isDirectory[k]) {
        // The voxel size is overwritten by each directory input, so the last one wins.
        voxSize = xImageVolIO.readVoxSiz(images[k]);
        String[] names1 = xList.listFiles(images[k], new xListImageFilter(), false);    
        // The slice count is fixed by the first directory, and later directories must match it.
        if(mz < 0) mz = names1.length;   else if(mz != names1.length)   throw new IllegalArgumentException("******** Error # slices must agree in all volumes!");   
        
        int[][] IMA  = xImageVolIO.readIma(names1[0]);
        if(mx  < 0) mx = IMA[1][0];  else if(mx != IMA[1][0])  throw new IllegalArgumentException("******** Error mx must agree in all volumes!"); 
        if(my  < 0) my = IMA[1][1];  else if(my != IMA[1][1])  throw new IllegalArgumentException("******** Error my must agree in all volumes!");   
        numBits=IMA[2][0]; numBands=IMA[2][1];
        if(print) ps.println("mx, my, mz: ("+ mx  + ", " + my  + ", " + mz + ")");
        if(print) ps.println("numBits, numBands: ("+ numBits  + ", " + numBands  + ")");
        
        if(numBands==3) { isRGB[k]=true; totalRed+=3; }
        else { isRGB[k]=false; totalRed+=1; }
        
        if((k==0)&&(numBands==3)) {
          colorMode=new Integer(4);
        }
      } else {
        int[][] IMA  = xImageVolIO.readIma(images[k]);
        if(mx  < 0) mx = IMA[1][0];  else if(mx != IMA[1][0])  throw new IllegalArgumentException("******** Error mx must agree in all volumes!"); 
        if(my  < 0) my = IMA[1][1];  else if(my != IMA[1][1])  throw new IllegalArgumentException("******** Error my must agree in all volumes!");   
        mz = 1;
        numBits=IMA[2][0]; numBands=IMA[2][1];
        if(print) ps.println("mx, my, mz: ("+ mx  + ", " + my  + ")");
        if(print) ps.println("numBits, numBands: ("+ numBits  + ", " + numBands  + ")");
        
        if(numBands==3) { isRGB[k]=true; totalRed+=3; }
        else { isRGB[k]=false; totalRed+=1; }

        if((k==0)&&(numBands==3)) {
          colorMode=new Integer(4);
        }
      }
      
      names[k] = images[k].replace('\\', '/');
      
      // Only the last path component is kept as the image's name.
      if(names[k].indexOf('/')>=0) names[k] = names[k].substring(names[k].lastIndexOf('/')+1);
    }
    
    /*
     load and check mask
     */

    int masksize=0;
    boolean[] mask1D = null;
    if(mask != null) {
      if(print) ps.println("read image mask");
      int[] values = null; 
      // 3D mask
      int maskBits=-1; 
      if(new File(mask).isDirectory()) {
        Object[] TRIPLET = xImageVolIO.readVol(mask, 'i', false);         
        
        int tmx1 = ((Integer)TRIPLET[0]).intValue();
        int tmy1 = ((Integer)TRIPLET[1]).intValue();
        int tmz1 = ((Integer)TRIPLET[2]).intValue();
        values = (int[])TRIPLET[3];
        if(TRIPLET.length>9) maskBits = ((Integer)TRIPLET[11]).intValue(); 
        else  maskBits = ((Integer)TRIPLET[8]).intValue();
        
        if(mx  != tmx1)  throw new IllegalArgumentException("******** Error mx of mask must agree with mx of volume!"); 
        if(my  != tmy1)  throw new IllegalArgumentException("******** Error my of mask must agree with my of volume!"); 
        if(mz  != tmz1)  throw new IllegalArgumentException("******** Error mz of mask must agree with mz of volume!"); 
        
        
      } else {
        // 2D mask
        int tmx1 = -1;
        int tmy1 = -1;
        int[][] IMA = xImageVolIO.readIma(mask); 
        values = (int[])IMA[0];
        tmx1 = IMA[1][0];
        tmy1 = IMA[1][1];      
        maskBits = IMA[2][1]; 
        
        
        if(mx  != tmx1)  throw new IllegalArgumentException("******** Error mx of mask must agree with mx of volume!"); 
        if(my  != tmy1)  throw new IllegalArgumentException("******** Error my of mask must agree with my of volume!"); 
      
      
      }
      if(print) ps.println("fill mask");
      mask1D = new boolean[values.length];
      if(maskBits == 1) {
        for(int k=0; k<values.length; k++)  if(values[k]!=0)  { masksize++; mask1D[k]=true; }
      } else {
        // Masks that are not 1-bit are read as packed pixels, so any voxel that is not opaque
        // black (0xFF000000) counts as inside the mask.
        for(int k=0; k<values.length; k++)  if(values[k]!=0xFF000000)  { masksize++; mask1D[k]=true; }
      }
      
      // The mask is shown only when display is above 1, matching how the input images are shown.
      if(display > 1) {
        if(mz==1) {
          xDisplay.DispIma(mx, my, mask1D, "mask image", false);
        } else {
          xDisplay.DispVol(mx,my,mz,1024,1024, 2, mask1D, "mask volume", false);
        }
      }
    } else {
      // Without a mask, every voxel becomes one row.
      masksize=mx*my*mz;  
    }
    if(masksize <= 0) throw new IllegalArgumentException("******** Error imageVals2Coords: empty clustering mask "+masksize+"********");      
    if(totalRed <= 0) throw new IllegalArgumentException("******** Error imageVals2Coords: empty clustering dimension "+totalRed+"********");      
    
    /*
      read images
    */
    if(print) ps.println("fill in coordinates for clustering");
    // Row j holds the j-th voxel inside the mask, in scan order, and every image writes into the
    // same rows. Each RGB image takes three adjacent columns and each gray image takes one, in
    // input order. For example, gray, RGB, gray gives five columns: 0, then 1 to 3, then 4.
    float[][] coords = new float[masksize][totalRed];
    //reset the image weights array
    if(imageWeights == null) {
      imageWeights = new float[images.length];
      Arrays.fill(imageWeights, 1.0F);
	//fill in value 1.0 as weights
    } else if (imageWeights.length < images.length) {  //missing weights default to 1.0
      float[] tmp=new float[images.length];
      Arrays.fill(tmp, 1.0F);
      System.arraycopy(imageWeights, 0, tmp, 0, imageWeights.length); 
      imageWeights=tmp;
    } 
    //put image file values in coords
    int thisdim = 0;
    for(int f = 0; f < images.length; f++) {
      float[] image_float = null;
      int[]   image_int   = null;
      if(!isDirectory[f]) {
        if(isRGB[f]) {
          image_int = (int[])xImageVolIO.readIma(images[f])[0];
          if(display > 1) xDisplay.DispRgbIma(mx, my, image_int, "original image " + f, false);
        } else {
          image_float = (float[])xImageVolIO.readImaF(images[f])[0];
          if(display > 1) xDisplay.DispIma(mx, my, image_float, "original image " + f, false, 2);
        }
      } else {
        if(isRGB[f]) {
          image_int = (int[])xImageVolIO.readVol(images[f], 'i', false)[3];
          if(display > 1) xDisplay.DispRgbVol(mx,my,mz,1024,1024, 2, image_int, "original volume " + f, false);
        } else {
          image_float = (float[])xImageVolIO.readVol(images[f], 'f', false)[3];
          if(display > 1) xDisplay.DispVol(mx,my,mz,1024,1024, 2, image_float, "original volume " + f, false, 2);
        }
      }

//normalize every gray level color image and gray value image.
      if(isRGB[f]) {
        int pos = 0;
		  // Stretches each channel's range inside the mask to 0..255, then scales it by the
		  // weight. For example, weight 2, red from 10 to 60 and red = 35 gives 2*255*25/50 = 255.
		  if(mode){ //look for min max do normalization in RGB
			  float RmiN = Float.MAX_VALUE;
			  float GmiN = Float.MAX_VALUE;
			  float BmiN = Float.MAX_VALUE;	      
			  float RmaX = Float.MIN_VALUE;
			  float GmaX = Float.MIN_VALUE;
			  float BmaX = Float.MIN_VALUE;
			  
        for(int i = 0; i < mx*my*mz; i++) {
          Color color = new Color(image_int[i]);
          if(mask1D == null || mask1D[i]) {
            RmiN = (color.getRed()   < RmiN ? color.getRed()   : RmiN);
            GmiN = (color.getGreen() < GmiN ? color.getGreen() : GmiN);
				BmiN = (color.getBlue()  < BmiN ? color.getBlue()  : BmiN);
				RmaX = (color.getRed()   > RmaX ? color.getRed()   : RmaX);
				GmaX = (color.getGreen() > GmaX ? color.getGreen() : GmaX);
				BmaX = (color.getBlue()  > BmaX ? color.getBlue()  : BmaX);
			 }
		  }

        for(int i = 0; i < mx*my*mz; i++) {
          Color color = new Color(image_int[i]);
          if(mask1D == null || mask1D[i]) {
            coords[pos][thisdim+0] = imageWeights[f]*255*(color.getRed()   - RmiN)/(RmaX-RmiN);
            coords[pos][thisdim+1] = imageWeights[f]*255*(color.getGreen() - GmiN)/(GmaX-GmiN);
            coords[pos++][thisdim+2] = imageWeights[f]*255*(color.getBlue()  - BmiN)/(BmaX-BmiN);			          
          }
        }
		  } else {
		  for(int i = 0; i < mx*my*mz; i++) {
          Color color = new Color(image_int[i]);
          if(mask1D == null || mask1D[i]) {
            coords[pos][thisdim+0] = imageWeights[f]*color.getRed();
            coords[pos][thisdim+1] = imageWeights[f]*color.getGreen();
            coords[pos++][thisdim+2] = imageWeights[f]*color.getBlue();			      
          }
        }		  
		  }
        thisdim += 3;

      } else {
        int pos = 0;
        // Same stretch as for RGB: with weight 1, range -5..15 and value 5, the result is
        // 255*10/20 = 127.5.
        if(mode){//do normalization in gray value image 		
			float Mini = Float.MAX_VALUE;	      
			float Maxi = -Float.MAX_VALUE;
			
        for(int i = 0; i < mx*my*mz; i++) {		  
          if(mask1D == null || mask1D[i]) {
            Mini = (image_float[i]   < Mini ? image_float[i]   : Mini);             
				Maxi = (image_float[i]   > Maxi ? image_float[i]   : Maxi);            
			 }
		  }

        for(int i = 0; i < mx*my*mz; i++) {		  
          if(mask1D == null || mask1D[i]) {
            coords[pos++][thisdim+0] = imageWeights[f]*255*(image_float[i] - Mini)/(Maxi-Mini);		
          }
        }

		  } else {//if not normalization 
		  for(int i = 0; i < mx*my*mz; i++) {
          if(mask1D == null || mask1D[i]) {
            coords[pos++][thisdim+0] = imageWeights[f]*image_float[i]; 	            			
          }
        }		  
		  }
        thisdim += 1;    
      }
    }

	 if(coords[0].length == 0) throw new IllegalArgumentException("******** Error imageVals2Coords: no image points for clustering ********");      

    //Cliping
    if(!new Double(clipRange[0]).isNaN()) {
      float mini = (float)clipRange[0];
      for(int i = 0; i < coords[0].length; i++) {
        for(int j = 0; j < coords.length; j++) coords[j][i] = coords[j][i] >= mini ? coords[j][i] : mini;
      }
    }
    if(!new Double(clipRange[1]).isNaN()) {
      float maxi = (float)clipRange[1];
      for(int i = 0; i < coords[0].length; i++) {
        for(int j = 0; j < coords.length; j++) coords[j][i] =  coords[j][i] <= maxi ? coords[j][i] : maxi;
      }
    }
    //Binning
    if(print && binNum > 0) ps.println("bin data...");
    // Each column is quantized using its own minimum and maximum, measured after clipping, so it
    // snaps to binNum + 1 evenly spaced levels. For example, min 0, max 100 and binNum 4 give
    // binrange 25, and 37 becomes round(1.48)*25 = 25. With binNum <= 0 the values are left
    // unchanged and only the range is printed.
    for(int i = 0; i < coords[0].length; i++) {
      float mini = Float.MAX_VALUE;
      float maxi = -Float.MAX_VALUE;
      for(int j = 0; j < coords.length; j++) {
        mini = (coords[j][i] < mini ? coords[j][i] : mini);
        maxi = (coords[j][i] > maxi ? coords[j][i] : maxi);
      }
      float binrange = (maxi-mini)/binNum;

      if(print) {
        if(binNum > 0) {
          ps.println("image group No."+i+": mini="+mini+", maxi="+maxi+", binrange="+binrange);
        } else {
          ps.println("image group No."+i+": mini="+mini+", maxi="+maxi);
        }
      }

      if(binNum > 0) {
        for(int j = 0; j < coords.length; j++) coords[j][i] = (float)Math.round((coords[j][i]-mini)/binrange)*binrange+mini;   
      }
    }

    // Result layout: coordinate table, mask (null when no mask was given), {mx, my, mz, numBits},
    // voxel size, color mode, bare file names and RGB flags. numBits and voxSize come from the
    // last image or directory read; voxSize stays {1, 1, 1} when no input is a directory.
    return  new Object[] {coords, mask1D, new int[] {mx, my, mz, numBits}, voxSize, colorMode, names, isRGB};
  }

  /**
   * Convenience method for clustering that passes default values for the
   * remaining parameters of the full clustering method.
   */
  public static Object[] clustering(float[][] coords, boolean[] mask, int numClusters, int nStarts,
                                    int maxIter, int nEmpty, int nThreads, double likTol, double conv,
                                    boolean random, double ratio, long seed, String ini, boolean print,
                                    boolean save, int display, String format) {
    // Fills the remaining options of the full clustering call with fixed defaults and reuses
    // nThreads for the second thread count.
    return clustering(	coords, mask, numClusters, nStarts, maxIter, nEmpty, nThreads,
				likTol, conv, random, ratio, seed, ini, 	1.0F, 1e-9f,  nThreads, true, false, null, null, null,
				(double[][]) null, print, null, null, save, display, 0., 0., 0, Double.POSITIVE_INFINITY, 
				null, format); 
  }

}
