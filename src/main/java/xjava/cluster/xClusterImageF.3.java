package xjava.cluster;

import java.awt.Color;
import java.io.PrintStream;
import java.util.Arrays;

import xjava.display.xDisplay;

/**
 * low level image point clustering
 */

public class xClusterImageF implements KMeansListenerF {
	
	/**
	 * This stream is shared by every message of this class. It is public and non-final, so callers
	 * can point it at another stream before calling.
	 */
	public static PrintStream ps = System.out; 
	
    /**
     * convert image values into coordinates for clustering
     * @dim              image dimensions {x, y} or {x, y, z}
     * @bands            band number for each image, e.g. new int[]{1,1,1,3}
     * @masks            array of masks for images
     * "weights"        weights for each image, e.g. new float[]{1f,2f,3f,4f}
     * "bins"           bin number for clustering
     * "limits"         lower limit and upper limit for clustering, e.g. new double[]{100d,Double.NaN} means values below 100 are raised to 100
     * "normalize"      "true"/"false" - normalize image values to byte range(0~255) for clustering            
     *            
     */       
    public static Object[] imageVals2Coords(int[] dim, int[] bands, Object[] imas, Object[] masks, float[] weights, int bins, double[] limits, boolean normalize, int display_level, boolean verbose){
        // This is the second element of the returned pair. It stays 2 unless the first image is an
        // RGB image, in which case it becomes 4.
        Integer dimension = new Integer(2);
        String[] cdef=new String[imas.length];
    	// A two-entry dim means a single plane: iz defaults to 1, and every loop below covers
    	// ix*iy*iz points.
    	int ix=dim[0], iy=dim[1], iz=1;
    	if(dim.length>2)iz=dim[2];
        // Ndata counts coordinate columns: three for each RGB image and one for each other image.
        // Example: bands {1,1,1,3} with an int[] fourth image gives 1+1+1+3 = 6 columns.
        int Ndata=0;
        boolean[] isColor=new boolean[imas.length];
        // This flag only chooses between volume and plane display when display_level>1;
        // coordinates are filled the same way either way.
        boolean isStack=(iz>1)?true:false;
        if(verbose)ps.println("check input data");
        for(int nT=0; nT<imas.length; ++nT){
        	// An image counts as RGB only when its band count is 3 and it is held as int[] or
        	// int[][] packed pixels. bands must hold one entry per image.
        	if(bands[nT]==3){
        		if((imas[nT] instanceof int[]) || (imas[nT] instanceof int[][])){
        			isColor[nT]=true;
        			Ndata+=3;
        			// Only the first image decides the dimension flag.
        			if(nT==0)dimension = new Integer(4);
        		}
        		else ps.println("******** error imageVals2Coords: number of bands is 3 but the image is not a color image!");
        	}
        	else{
        		isColor[nT]=false;
        		++Ndata;
        	}
        }   
        
        // count the points selected by the image masks
        int numClustering=0;
        // numClustering is the number of coordinate rows. With masks it is the count of true
        // entries summed over all masks; without masks every voxel becomes a row.
        if(masks!=null){
            if(verbose)ps.println("provide image masks");
            // Mask entries that are neither boolean[] nor boolean[][] add nothing to the row
            // count.
            for(int nmask=0; nmask<masks.length; nmask++){
            	// A flat mask holds one flag per voxel over the whole ix*iy*iz volume.
            	if(masks[nmask] instanceof boolean[]){
                    for(int nMask=0; nMask<((boolean[])masks[nmask]).length; nMask++)
                    	if(((boolean[])masks[nmask])[nMask]==true)++numClustering;
                    if(display_level>1){
                    	if(iz==1)xDisplay.DispIma(ix, iy, (boolean[])masks[nmask], "mask image "+nmask, false);
                    	else xDisplay.DispVol(ix, iy, iz, 1024, 1024, 2, (boolean[])masks[nmask], "mask volume "+nmask, false);
                    }
            	}
            	else if(masks[nmask] instanceof boolean[][]){
                    // A boolean[][] mask holds one flag array per slice, indexed [slice][pixel].
                    for(int nMask1=0; nMask1<((boolean[][])masks[nmask]).length; nMask1++){
                    	for(int nMask2=0; nMask2<((boolean[][])masks[nmask])[nMask1].length; nMask2++)
                        	if(((boolean[][])masks[nmask])[nMask1][nMask2]==true)++numClustering;                    
                    }
                    if(display_level>1)xDisplay.DispVol(ix, iy, 1024, 1024, 2, (boolean[][])masks[nmask], "mask volume "+nmask, false);
            	}
            }
        }
        else numClustering=ix*iy*iz;
        // This throws before any coordinate array is allocated, either when no mask entry is true
        // or, without masks, when a dimension is 0.
        if(numClustering==0)
        	throw new IllegalArgumentException("******** Error imageVals2Coords: empty clustering mask ********");
  
        // fill in coordinates for clustering
        if(verbose)ps.println("fill in coordinates for clustering");
        // One row per selected point and one column per coordinate. Java zero-fills the array, so
        // any cell that no branch writes stays 0.
        float[][] coord=new float[numClustering][Ndata];
        // Missing weights mean every image counts equally with weight 1.
        if(weights==null){
        	weights=new float[imas.length];
        	Arrays.fill(weights, 1f);
        }
        else if(weights.length<imas.length){
        	float[] tmp_weights=new float[imas.length];
        	Arrays.fill(tmp_weights, 1f);
        	System.arraycopy(weights, 0, tmp_weights, 0, weights.length);     	
        	weights=tmp_weights;	
        }
        // iterate image bands, fill in coordinates
        for(int nchannel=0, ndata=0; nchannel<imas.length; nchannel++){
            // This block only displays; nothing here changes coord.
            if(display_level>1){
            	if(isStack){
            		if(isColor[nchannel]){
            			if(imas[nchannel] instanceof int[])
            				xDisplay.DispRgbVol(ix, iy, iz, 1024, 1024, 2, (int[])imas[nchannel], "original volume "+nchannel, false);
            		    else if(imas[nchannel] instanceof int[][])
            		        xDisplay.DispRgbVol(ix, iy, 1024, 1024, 2, (int[][])imas[nchannel], "original volume "+nchannel, false);	
            		}else{
            			if(imas[nchannel] instanceof byte[])
            				xDisplay.DispVol(ix, iy, iz, 1024, 1024, 2, (byte[])imas[nchannel], "original volume "+nchannel, false, 2);
            			else if(imas[nchannel] instanceof short[])
			    	    	xDisplay.DispVol(ix, iy, iz, 1024, 1024, 2, (short[])imas[nchannel], "original volume "+nchannel, false, 2);
            			else if(imas[nchannel] instanceof int[])
			    	    	xDisplay.DispVol(ix, iy, iz, 1024, 1024, 2, (int[])imas[nchannel], "original volume "+nchannel, false, 2);
            			else if(imas[nchannel] instanceof float[])
			    	    	xDisplay.DispVol(ix, iy, iz, 1024, 1024, 2, (float[])imas[nchannel], "original volume "+nchannel, false, 2);
            			else if(imas[nchannel] instanceof double[])
			    	    	xDisplay.DispVol(ix, iy, iz, 1024, 1024, 2, (double[])imas[nchannel], "original volume "+nchannel, false, 2);
            		}
          	
            	}
            	else{
            		if(isColor[nchannel]){
            		    if(imas[nchannel] instanceof int[])
            			    xDisplay.DispRgbIma(ix, iy, (int[])imas[nchannel], "original image "+nchannel, false);
            		}
                    else
            			xDisplay.DispIma(ix, iy, imas[nchannel], "original image "+nchannel, false, 2);
            	}
            }
            if(isColor[nchannel]){ // RGB       
            	// The row index restarts at 0 for every image, so row r holds the r-th selected
            	// point of each image. For a row to describe one location, every image must be
            	// scanned in the same slice-then-pixel order and every mask must select the same
            	// points.
            	int ndatanew=0;
            	if(imas[nchannel] instanceof int[]){    
            		if(masks==null || (masks[nchannel] instanceof boolean[])){
            			if(masks==null){
            		        if(normalize){
	            		        // The first pass finds each channel's own minimum and maximum, so
	            		        // red, green and blue are stretched independently.
	            		        float mini_R=Float.MAX_VALUE, mini_G=Float.MAX_VALUE, mini_B=Float.MAX_VALUE;
	            		        float maxi_R=Float.MIN_VALUE, maxi_G=Float.MIN_VALUE, maxi_B=Float.MIN_VALUE;
	            		        for(int nz=0; nz<(ix*iy*iz); nz++){
	            		        	// java.awt.Color(int) takes red from bits 16-23, green from
	            		        	// 8-15 and blue from 0-7, and ignores the top byte, so each
	            		        	// channel is 0..255. Example: 0x00FF8000 gives 255, 128, 0.
	            		        	Color jc=new Color( ((int[]) imas[nchannel])[nz] );
	            		            mini_R = (jc.getRed()<mini_R)?jc.getRed():mini_R;
	            		            mini_G = (jc.getGreen()<mini_G)?jc.getGreen():mini_G;
	            		            mini_B = (jc.getBlue()<mini_B)?jc.getBlue():mini_B;	            		                     
	            		            maxi_R = (jc.getRed()>maxi_R)?jc.getRed():maxi_R;
	            		            maxi_G = (jc.getGreen()>maxi_G)?jc.getGreen():maxi_G;
	            		            maxi_B = (jc.getBlue()>maxi_B)?jc.getBlue():maxi_B;	            		   	                
	            		        }
	            		        for(int nz=0; nz<(ix*iy*iz); nz++){
	            		        	Color jc=new Color( ((int[]) imas[nchannel])[nz]);
	            		            // Normalizing comes before weighting, so a channel spans
	            		            // 0..255*weight. Example: red 100 with min 50, max 150 and
	            		            // weight 2 gives 2*255*50/100 = 255.
	            		            coord[ndatanew][ndata+0]=(weights[nchannel]*255*(jc.getRed()-mini_R)/(maxi_R-mini_R));
	            		            coord[ndatanew][ndata+1]=(weights[nchannel]*255*(jc.getGreen()-mini_G)/(maxi_G-mini_G));
	            		            coord[ndatanew++][ndata+2]=(weights[nchannel]*255*(jc.getBlue()-mini_B)/(maxi_B-mini_B));          		                      		              		                     
	            		        }
            		        }else{
	            		        for(int nz=0; nz<(ix*iy*iz); nz++){
	            		        	Color jc=new Color( ((int[]) imas[nchannel])[nz] );
	            		            // Without normalize, the raw 0..255 channel is only scaled by
	            		            // the image weight.
	            		            coord[ndatanew][ndata+0]=(weights[nchannel]*jc.getRed());
	            		            coord[ndatanew][ndata+1]=(weights[nchannel]*jc.getGreen());
	            		            coord[ndatanew++][ndata+2]=(weights[nchannel]*jc.getBlue());
	            		        }            		        	
            		        }
            		    }
            			else{
            		        if(normalize){
	            		        float mini_R=Float.MAX_VALUE, mini_G=Float.MAX_VALUE, mini_B=Float.MAX_VALUE;
	            		        float maxi_R=Float.MIN_VALUE, maxi_G=Float.MIN_VALUE, maxi_B=Float.MIN_VALUE;
	            		        for(int nz=0; nz<(ix*iy*iz); nz++){
	            		        	Color jc=new Color( ((int[]) imas[nchannel])[nz] );
	            		        	// Only masked points feed the range, so the stretch uses the
	            		        	// selected region's min and max.
	            		        	if(masks==null || ((boolean[])masks[nchannel])[nz]){	            		            
		            		            mini_R = (jc.getRed()<mini_R)?jc.getRed():mini_R;
		            		            mini_G = (jc.getGreen()<mini_G)?jc.getGreen():mini_G;
		            		            mini_B = (jc.getBlue()<mini_B)?jc.getBlue():mini_B;	            		                     
		            		            maxi_R = (jc.getRed()>maxi_R)?jc.getRed():maxi_R;
		            		            maxi_G = (jc.getGreen()>maxi_G)?jc.getGreen():maxi_G;
		            		            maxi_B = (jc.getBlue()>maxi_B)?jc.getBlue():maxi_B;	
	            		        	}
	            		        }
	            		        // The fill pass uses the same mask test as the range pass, so each
	            		        // true mask entry consumes exactly one row.
	            		        for(int nz=0; nz<(ix*iy*iz); nz++){
	            		        	Color jc=new Color( ((int[]) imas[nchannel])[nz] );	            		        	
	            		        	if(masks==null || ((boolean[])masks[nchannel])[nz]){
		            		            coord[ndatanew][ndata+0]=(weights[nchannel]*255*(jc.getRed()-mini_R)/(maxi_R-mini_R));
		            		            coord[ndatanew][ndata+1]=(weights[nchannel]*255*(jc.getGreen()-mini_G)/(maxi_G-mini_G));
		            		            coord[ndatanew++][ndata+2]=(weights[nchannel]*255*(jc.getBlue()-mini_B)/(maxi_B-mini_B));
	            		        	}
	            		        }
            		        }else{
	            		        for(int nz=0; nz<(ix*iy*iz); nz++){	            		        	
	            		        	Color jc=new Color( ((int[]) imas[nchannel])[nz] );
	            		            if(masks==null || ((boolean[])masks[nchannel])[nz]){
		            		            coord[ndatanew][ndata+0]=(weights[nchannel]*(jc.getRed()));
		            		            coord[ndatanew][ndata+1]=(weights[nchannel]*(jc.getGreen()));
		            		            coord[ndatanew++][ndata+2]=(weights[nchannel]*(jc.getBlue()));
	            		            }
	            		        }            		        	
            		        }            		                  		
            			}            		
            		}
            		else if(masks[nchannel] instanceof boolean[][]){ // mask given slice by slice
            		    if(normalize){
            		        float mini_R=Float.MAX_VALUE, mini_G=Float.MAX_VALUE, mini_B=Float.MAX_VALUE;
            		        float maxi_R=Float.MIN_VALUE, maxi_G=Float.MIN_VALUE, maxi_B=Float.MIN_VALUE;
            		        for(int nz=0; nz<iz; nz++){
            		            for(int nxy=0; nxy<(ix*iy); nxy++){
            		                Color jc=new Color( ((int[]) imas[nchannel])[nxy+nz*ix] );
            		                if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy]){
            		                    mini_R = (jc.getRed()<mini_R)?jc.getRed():mini_R;
            		                    mini_G = (jc.getGreen()<mini_G)?jc.getGreen():mini_G;
            		                    mini_B = (jc.getBlue()<mini_B)?jc.getBlue():mini_B;
            		                    maxi_R = (jc.getRed()>maxi_R)?jc.getRed():maxi_R;
            		                    maxi_G = (jc.getGreen()>maxi_G)?jc.getGreen():maxi_G;
            		                    maxi_B = (jc.getBlue()>maxi_B)?jc.getBlue():maxi_B;
            		                }
            		            }
            		        }
            		        for(int nz=0; nz<iz; nz++){
            		            for(int nxy=0; nxy<(ix*iy); nxy++){
            		                Color jc=new Color( ((int[]) imas[nchannel])[nxy+nz*ix] );
            		                if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy]){
            		                    coord[ndatanew][ndata+0]=(weights[nchannel]*255*(jc.getRed()-mini_R)/(maxi_R-mini_R));
            		                    coord[ndatanew][ndata+1]=(weights[nchannel]*255*(jc.getGreen()-mini_G)/(maxi_G-mini_G));
            		                    coord[ndatanew++][ndata+2]=(weights[nchannel]*255*(jc.getBlue()-mini_B)/(maxi_B-mini_B));
            		                }
            		            }
            		        }
            		    }else{
            		        for(int nz=0; nz<iz; nz++){
            		            for(int nxy=0; nxy<(ix*iy); nxy++){
            		                Color jc=new Color( ((int[]) imas[nchannel])[nxy+nz*ix] );
            		                if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy]){
            		                    coord[ndatanew][ndata+0]=(weights[nchannel]*jc.getRed());
            		                    coord[ndatanew][ndata+1]=(weights[nchannel]*jc.getGreen());
            		                    coord[ndatanew++][ndata+2]=(weights[nchannel]*jc.getBlue());
            		                }
            		            }
            		        }
            		    }
            		}
            	}
            	else if(imas[nchannel] instanceof int[][]){
            		// A per-slice colour image holds one packed-pixel array per slice, each ix*iy
            		// long, read as [slice][pixel].
            		if(masks==null || (masks[nchannel] instanceof boolean[])){
            			if(masks==null){
            		        if(normalize){
	            		        float mini_R=Float.MAX_VALUE, mini_G=Float.MAX_VALUE, mini_B=Float.MAX_VALUE;
	            		        float maxi_R=Float.MIN_VALUE, maxi_G=Float.MIN_VALUE, maxi_B=Float.MIN_VALUE;
	            		        for(int nz=0; nz<iz; nz++){
	            		            for(int nxy=0; nxy<(ix*iy); nxy++){
		            		        	Color jc=new Color( ((int[][]) imas[nchannel])[nz][nxy] );
		            		            mini_R = (jc.getRed()<mini_R)?jc.getRed():mini_R;
		            		            mini_G = (jc.getGreen()<mini_G)?jc.getGreen():mini_G;
		            		            mini_B = (jc.getBlue()<mini_B)?jc.getBlue():mini_B;	            		                     
		            		            maxi_R = (jc.getRed()>maxi_R)?jc.getRed():maxi_R;
		            		            maxi_G = (jc.getGreen()>maxi_G)?jc.getGreen():maxi_G;
		            		            maxi_B = (jc.getBlue()>maxi_B)?jc.getBlue():maxi_B;	            		   	                
	            		            }
	            		        }
	            		        for(int nz=0; nz<iz; nz++){
	            		            for(int nxy=0; nxy<(ix*iy); nxy++){
		            		        	Color jc=new Color( ((int[][]) imas[nchannel])[nz][nxy] );
		            		            coord[ndatanew][ndata+0]=(weights[nchannel]*255*(jc.getRed()-mini_R)/(maxi_R-mini_R));
		            		            coord[ndatanew][ndata+1]=(weights[nchannel]*255*(jc.getGreen()-mini_G)/(maxi_G-mini_G));
		            		            coord[ndatanew++][ndata+2]=(weights[nchannel]*255*(jc.getBlue()-mini_B)/(maxi_B-mini_B));         		                      		              		                     
	            		            }
	            		        }
            		        }else{
            		            for(int nz=0; nz<iz; ++nz){
            		                for(int nxy=0; nxy<(ix*iy); ++nxy){
                	        		    Color jc=new Color( ((int[][]) imas[nchannel])[nz][nxy] );
                	        		    coord[ndatanew][ndata+0]=(weights[nchannel]*jc.getRed());
            		                    coord[ndatanew][ndata+1]=(weights[nchannel]*jc.getGreen());
            		                    coord[ndatanew++][ndata+2]=(weights[nchannel]*jc.getBlue());
            		            	}
            		            }
            		        }
            		    }
            			else{
            		        if(normalize){
	            		        float mini_R=Float.MAX_VALUE, mini_G=Float.MAX_VALUE, mini_B=Float.MAX_VALUE;
	            		        float maxi_R=Float.MIN_VALUE, maxi_G=Float.MIN_VALUE, maxi_B=Float.MIN_VALUE;
	            		        for(int nz=0; nz<iz; nz++){
	            		            for(int nxy=0; nxy<(ix*iy); nxy++){
	            		        	    Color jc=new Color( ((int[][]) imas[nchannel])[nz][nxy] );
	            		        	    if(masks==null || ((boolean[])masks[nchannel])[nxy+nz*ix]){	            		            
		            		        	    mini_R = (jc.getRed()<mini_R)?jc.getRed():mini_R;
		            		        	    mini_G = (jc.getGreen()<mini_G)?jc.getGreen():mini_G;
		            		        	    mini_B = (jc.getBlue()<mini_B)?jc.getBlue():mini_B;	            		                     
		            		        	    maxi_R = (jc.getRed()>maxi_R)?jc.getRed():maxi_R;
		            		        	    maxi_G = (jc.getGreen()>maxi_G)?jc.getGreen():maxi_G;
		            		        	    maxi_B = (jc.getBlue()>maxi_B)?jc.getBlue():maxi_B;	
	            		        	    }
	            		            }
	            		        }
	            		        for(int nz=0; nz<iz; nz++){
	            		            for(int nxy=0; nxy<(ix*iy); nxy++){
            		        	        Color jc=new Color( ((int[][]) imas[nchannel])[nz][nxy] );	            		        	
            		        	        if(masks==null || ((boolean[])masks[nchannel])[nxy+nz*ix]){
		            		        	    coord[ndatanew][ndata+0]=(weights[nchannel]*255*(jc.getRed()-mini_R)/(maxi_R-mini_R));
		            		        	    coord[ndatanew][ndata+1]=(weights[nchannel]*255*(jc.getGreen()-mini_G)/(maxi_G-mini_G));
		            		        	    coord[ndatanew++][ndata+2]=(weights[nchannel]*255*(jc.getBlue()-mini_B)/(maxi_B-mini_B));
            		        	        }
	            		            }
	            		        }
            		        }else{
	            		        for(int nz=0; nz<iz; nz++){
	            		            for(int nxy=0; nxy<(ix*iy); nxy++){	            		        	
	            		        	    Color jc=new Color( ((int[][]) imas[nchannel])[nz][nxy] );
	            		        	    if(masks==null || ((boolean[])masks[nchannel])[nxy+nz*ix]){
		            		        	    coord[ndatanew][ndata+0]=(weights[nchannel]*jc.getRed());
		            		        	    coord[ndatanew][ndata+1]=(weights[nchannel]*jc.getGreen());
		            		        	    coord[ndatanew++][ndata+2]=(weights[nchannel]*jc.getBlue());
	            		        	    }
	            		            }
	            		        }          		        	
            		        }            		                  		
            			}            		
            		}
            		else if(masks[nchannel] instanceof boolean[][]){
            		    if(normalize){
            		        float mini_R=Float.MAX_VALUE, mini_G=Float.MAX_VALUE, mini_B=Float.MAX_VALUE;
            		        float maxi_R=Float.MIN_VALUE, maxi_G=Float.MIN_VALUE, maxi_B=Float.MIN_VALUE;
            		        for(int nz=0; nz<iz; nz++){
            		            for(int nxy=0; nxy<(ix*iy); nxy++){
            		                Color jc=new Color( ((int[][]) imas[nchannel])[nz][nxy] );
            		                if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy]){
            		                    mini_R = (jc.getRed()<mini_R)?jc.getRed():mini_R;
            		                    mini_G = (jc.getGreen()<mini_G)?jc.getGreen():mini_G;
            		                    mini_B = (jc.getBlue()<mini_B)?jc.getBlue():mini_B;
            		                    maxi_R = (jc.getRed()>maxi_R)?jc.getRed():maxi_R;
            		                    maxi_G = (jc.getGreen()>maxi_G)?jc.getGreen():maxi_G;
            		                    maxi_B = (jc.getBlue()>maxi_B)?jc.getBlue():maxi_B;
            		                }
            		            }
            		        }
            		        for(int nz=0; nz<iz; nz++){
            		            for(int nxy=0; nxy<(ix*iy); nxy++){
            		                Color jc=new Color( ((int[][]) imas[nchannel])[nz][nxy] );
            		                if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy]){
            		                    coord[ndatanew][ndata+0]=(weights[nchannel]*255*(jc.getRed()-mini_R)/(maxi_R-mini_R));
            		                    coord[ndatanew][ndata+1]=(weights[nchannel]*255*(jc.getGreen()-mini_G)/(maxi_G-mini_G));
            		                    coord[ndatanew++][ndata+2]=(weights[nchannel]*255*(jc.getBlue()-mini_B)/(maxi_B-mini_B));
            		                }
            		            }
            		        }
            		    }else{
            		        for(int nz=0; nz<iz; nz++){
            		            for(int nxy=0; nxy<(ix*iy); nxy++){
            		                Color jc=new Color( ((int[][]) imas[nchannel])[nz][nxy] );
            		                if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy]){
            		                    coord[ndatanew][ndata+0]=(weights[nchannel]*jc.getRed());
            		                    coord[ndatanew][ndata+1]=(weights[nchannel]*jc.getGreen());
            		                    coord[ndatanew++][ndata+2]=(weights[nchannel]*jc.getBlue());
            		                }
            		            }
            		        }
            		    }
            		}
            	}
            	// An RGB image occupies three columns: R, G, B in that order.
            	ndata+=3;
            }
            else{ // grayscale image
            	// As with RGB, the row index restarts at 0 so this image's values line up with the
            	// rows already written by earlier images.
            	int ndatanew=0;
            	// The grayscale branches repeat one pattern for byte, short, int, float and double
            	// data, flat or per slice. Each runs an optional min/max pass, then writes once
            	// per selected point into the image's single column.
            	if(imas[nchannel] instanceof byte[]){
            		if(masks==null || (masks[nchannel] instanceof boolean[])){
            			if(masks==null){
            		        if(normalize){
            		        	float mini = Float.MAX_VALUE;
                                float maxi = Float.MIN_VALUE;
                                for(int nz=0; nz<(ix*iy*iz); nz++){
                                    // The range is taken on signed byte values, so a stored 0xFF
                                    // (-1) sorts below 0x00.
                                    mini = ((byte[]) imas[nchannel])[nz]<mini ? ((byte[]) imas[nchannel])[nz] : mini;
                                    maxi = ((byte[]) imas[nchannel])[nz]>maxi ? ((byte[]) imas[nchannel])[nz] : maxi; 
                                }
                                for(int nz=0; nz<(ix*iy*iz); nz++){
                                    coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((byte[]) imas[nchannel])[nz]-mini))/(maxi-mini); // normalize to 0~255
                                }
            		        }else{
            		        	// Java bytes are signed, so raw byte samples land in -128..127
            		        	// before weighting; a stored 0xC8 becomes -56.
            		        	for(int nz=0; nz<(ix*iy*iz); ++nz)coord[ndatanew++][ndata+0]=(weights[nchannel]*((byte[]) imas[nchannel])[nz]);
            		        }           		      
            			}
            		    else{
            		        if(normalize){
            		        	float mini = Float.MAX_VALUE;
                                float maxi = Float.MIN_VALUE;
                                for(int nz=0; nz<(ix*iy*iz); nz++){
                                	if(masks==null || ((boolean[])masks[nchannel])[nz]){
	                                    mini = ((byte[]) imas[nchannel])[nz]<mini ? ((byte[]) imas[nchannel])[nz] : mini;
	                                    maxi = ((byte[]) imas[nchannel])[nz]>maxi ? ((byte[]) imas[nchannel])[nz] : maxi;
                                	}
                                }
                                for(int nz=0; nz<(ix*iy*iz); nz++){
                                	if(masks==null || ((boolean[])masks[nchannel])[nz])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((byte[]) imas[nchannel])[nz]-mini))/(maxi-mini); // normalize to 0~255
                                }  
            		        }
            		        else{
            		        	for(int nz=0; nz<(ix*iy*iz); nz++){
                                	if(masks==null || ((boolean[])masks[nchannel])[nz])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*((byte[]) imas[nchannel])[nz]);            		        		
            		        	}
            		        }            		          		
            		    }		
            		}
            		else if(masks[nchannel] instanceof boolean[][]){
            		    if(normalize){
            		        float mini = Float.MAX_VALUE;
                            float maxi = Float.MIN_VALUE;
                            for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy]){
                                        mini = ((byte[]) imas[nchannel])[nxy]<mini ? ((byte[]) imas[nchannel])[nxy] : mini;
                                        maxi = ((byte[]) imas[nchannel])[nxy]>maxi ? ((byte[]) imas[nchannel])[nxy] : maxi;
                                    }
                                }
                            }
                            for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((byte[]) imas[nchannel])[nxy]-mini))/(maxi-mini);
                                }
                            }
            		    }
            		    else{
            		        for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*((byte[]) imas[nchannel])[nxy]);
                                }
            		        }
            		    }
            		}
            	}
            	else if(imas[nchannel] instanceof byte[][]){
            		if(masks==null || (masks[nchannel] instanceof boolean[])){
            			if(masks==null){
            		        if(normalize){
            		        	float mini = Float.MAX_VALUE;
                                float maxi = Float.MIN_VALUE;
                                for(int nz=0; nz<iz; nz++){
                                    for(int nxy=0; nxy<(ix*iy); nxy++){
                                        mini = ((byte[][]) imas[nchannel])[nz][nxy]<mini ? ((byte[][]) imas[nchannel])[nz][nxy] : mini;
                                        maxi = ((byte[][]) imas[nchannel])[nz][nxy]>maxi ? ((byte[][]) imas[nchannel])[nz][nxy] : maxi; 
                                    }
                                }
                                for(int nz=0; nz<iz; nz++){
                                    for(int nxy=0; nxy<(ix*iy); nxy++)
                                    	coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((byte[][]) imas[nchannel])[nz][nxy]-mini))/(maxi-mini); // normalize to 0~255
                                }
            		        }else{
            		        	for(int nz=0; nz<iz; ++nz){
            		        		for(int nxy=0; nxy<(ix*iy); ++nxy)
            		        		    coord[ndatanew++][ndata+0]=(weights[nchannel]*((byte[][]) imas[nchannel])[nz][nxy]);
            		        	}
            		        }            		      
            			}
            		    else{
            		        if(normalize){
            		        	float mini = Float.MAX_VALUE;
                                float maxi = Float.MIN_VALUE;
                                for(int nz=0; nz<iz; nz++){
                                    for(int nxy=0; nxy<(ix*iy); nxy++){
                                    	if(masks==null || ((boolean[])masks[nchannel])[nxy+ix*nz]){
	                                        mini = ((byte[][]) imas[nchannel])[nz][nxy]<mini ? ((byte[][]) imas[nchannel])[nz][nxy] : mini;
	                                        maxi = ((byte[][]) imas[nchannel])[nz][nxy]>maxi ? ((byte[][]) imas[nchannel])[nz][nxy] : maxi;
                                    	}
                                    }
                                }
                                for(int nz=0; nz<iz; nz++){
                                    for(int nxy=0; nxy<(ix*iy); nxy++){ 
                                    	if(masks==null || ((boolean[])masks[nchannel])[nxy+ix*nz])
                                    	    coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((byte[][]) imas[nchannel])[nz][nxy]-mini))/(maxi-mini);
                                    }
                                }
            		        }
            		        else{
            		        	for(int nz=0; nz<iz; nz++){
                                    for(int nxy=0; nxy<(ix*iy); nxy++){ 
                                    	if(masks==null || ((boolean[])masks[nchannel])[nxy+ix*nz])
                                    	    coord[ndatanew++][ndata+0]=(weights[nchannel]*((byte[][]) imas[nchannel])[nz][nxy]);
            		        	    }
            		        	}
            		        }            		          		
            		    }		
            		}
            		else if(masks[nchannel] instanceof boolean[][]){
            		    if(normalize){
            		        float mini = Float.MAX_VALUE;
                            float maxi = Float.MIN_VALUE;
                            for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy]){
                                        mini = ((byte[][]) imas[nchannel])[nz][nxy]<mini ? ((byte[][]) imas[nchannel])[nz][nxy] : mini;
                                        maxi = ((byte[][]) imas[nchannel])[nz][nxy]>maxi ? ((byte[][]) imas[nchannel])[nz][nxy] : maxi;
                                    }
                                }
                            }
                            for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((byte[][]) imas[nchannel])[nz][nxy]-mini))/(maxi-mini);
                                }
                            }
            		    }
            		    else{
            		        for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*((byte[][]) imas[nchannel])[nz][nxy]);
                                }
            		        }
            		    }
            		}
            	}
            	else if(imas[nchannel] instanceof short[]){
            		if(masks==null || (masks[nchannel] instanceof boolean[])){
            			if(masks==null){
            		        if(normalize){
	            		        float mini = Float.MAX_VALUE;
                                float maxi = Float.MIN_VALUE;
                                for(int nz=0; nz<(ix*iy*iz); nz++){
	                                    mini = ((short[]) imas[nchannel])[nz]<mini ? ((short[]) imas[nchannel])[nz] : mini;
	                                    maxi = ((short[]) imas[nchannel])[nz]>maxi ? ((short[]) imas[nchannel])[nz] : maxi;                              
                                }
                                for(int nz=0; nz<(ix*iy*iz); nz++){
                                	    coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((short[]) imas[nchannel])[nz]-mini))/(maxi-mini); 
                                }
            		        }
            		        else{
            		        	for(int nz=0; nz<(ix*iy*iz); nz++){
	                                coord[ndatanew++][ndata+0]=(weights[nchannel]*((short[]) imas[nchannel])[nz]); 
	            		        }
            		        }            		
            			}
               		    else{
               		        if(normalize){
	           		        	float mini = Float.MAX_VALUE;
	                            float maxi = Float.MIN_VALUE;
	                            for(int nz=0; nz<(ix*iy*iz); nz++){
	                            	if(masks==null || ((boolean[])masks[nchannel])[nz]){
		                                mini = ((short[]) imas[nchannel])[nz]<mini ? ((short[]) imas[nchannel])[nz] : mini;
		                                maxi = ((short[]) imas[nchannel])[nz]>maxi ? ((short[]) imas[nchannel])[nz] : maxi;
	                            	}
	                            }
	                            for(int nz=0; nz<(ix*iy*iz); nz++){
	                            	if(masks==null || ((boolean[])masks[nchannel])[nz])
	                                    coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((short[]) imas[nchannel])[nz]-mini))/(maxi-mini); 
	                            }  
               		        }
               		        else{
               		        	for(int nz=0; nz<(ix*iy*iz); nz++){
	                            	if(masks==null || ((boolean[])masks[nchannel])[nz])
		                            	coord[ndatanew++][ndata+0]=(weights[nchannel]*((short[]) imas[nchannel])[nz]);               		        		
               		        	}
               		        }            		          		
               		    }
            		}
            		else if(masks[nchannel] instanceof boolean[][]){
            		    if(normalize){
            		        float mini = Float.MAX_VALUE;
                            float maxi = Float.MIN_VALUE;
                            for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy]){
                                        mini = ((short[]) imas[nchannel])[nxy]<mini ? ((short[]) imas[nchannel])[nxy] : mini;
                                        maxi = ((short[]) imas[nchannel])[nxy]>maxi ? ((short[]) imas[nchannel])[nxy] : maxi;
                                    }
                                }
                            }
                            for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((short[]) imas[nchannel])[nxy]-mini))/(maxi-mini);
                                }
                            }
            		    }
            		    else{
            		        for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*((short[]) imas[nchannel])[nxy]);
                                }
            		        }
            		    }
            		}
            	}
            	else if(imas[nchannel] instanceof short[][]){
            		if(masks==null || (masks[nchannel] instanceof boolean[])){
            			if(masks==null){
            		        if(normalize){
            		        	float mini = Float.MAX_VALUE;
                                float maxi = Float.MIN_VALUE;
                                for(int nz=0; nz<iz; nz++){
                                    for(int nxy=0; nxy<(ix*iy); nxy++){
                                        mini = ((short[][]) imas[nchannel])[nz][nxy]<mini ? ((short[][]) imas[nchannel])[nz][nxy] : mini;
                                        maxi = ((short[][]) imas[nchannel])[nz][nxy]>maxi ? ((short[][]) imas[nchannel])[nz][nxy] : maxi; 
                                    }
                                }
                                for(int nz=0; nz<iz; nz++){
                                    for(int nxy=0; nxy<(ix*iy); nxy++)
                                    	coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((short[][]) imas[nchannel])[nz][nxy]-mini))/(maxi-mini); // normalize to 0~255
                                }
            		        }
            		        else{
            		        	for(int nz=0; nz<iz; nz++){
                                    for(int nxy=0; nxy<(ix*iy); nxy++)
                                    	coord[ndatanew++][ndata+0]=(weights[nchannel]*((short[][]) imas[nchannel])[nz][nxy]);           		        		
            		        	}
            		        }           		      
            			}
            		    else{
            		        if(normalize){
            		        	float mini = Float.MAX_VALUE;
                                float maxi = Float.MIN_VALUE;
                                for(int nz=0; nz<iz; nz++){
                                    for(int nxy=0; nxy<(ix*iy); nxy++){
                                    	if(masks==null || ((boolean[])masks[nchannel])[nxy+ix*nz]){
	                                        mini = ((short[][]) imas[nchannel])[nz][nxy]<mini ? ((short[][]) imas[nchannel])[nz][nxy] : mini;
	                                        maxi = ((short[][]) imas[nchannel])[nz][nxy]>maxi ? ((short[][]) imas[nchannel])[nz][nxy] : maxi;
                                    	}
                                    }
                                }
                                for(int nz=0; nz<iz; nz++){
                                    for(int nxy=0; nxy<(ix*iy); nxy++){ 
                                    	if(masks==null || ((boolean[])masks[nchannel])[nxy+ix*nz])
                                    	    coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((short[][]) imas[nchannel])[nz][nxy]-mini))/(maxi-mini);
                                    }
                                }
            		        }
            		        else{
            		        	for(int nz=0; nz<iz; nz++){
                                    for(int nxy=0; nxy<(ix*iy); nxy++){ 
                                    	if(masks==null || ((boolean[])masks[nchannel])[nxy+ix*nz])
                                    		coord[ndatanew++][ndata+0]=(weights[nchannel]*((short[][]) imas[nchannel])[nz][nxy]);               		        		
            		        	    }
            		        	}
            		        }            		          		
            		    }		
            		}
            		else if(masks[nchannel] instanceof boolean[][]){
            		    if(normalize){
            		        float mini = Float.MAX_VALUE;
                            float maxi = Float.MIN_VALUE;
                            for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy]){
                                        mini = ((short[][]) imas[nchannel])[nz][nxy]<mini ? ((short[][]) imas[nchannel])[nz][nxy] : mini;
                                        maxi = ((short[][]) imas[nchannel])[nz][nxy]>maxi ? ((short[][]) imas[nchannel])[nz][nxy] : maxi;
                                    }
                                }
                            }
                            for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((short[][]) imas[nchannel])[nz][nxy]-mini))/(maxi-mini);
                                }
                            }
            		    }
            		    else{
            		        for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*((short[][]) imas[nchannel])[nz][nxy]);
                                }
            		        }
            		    }
            		}
            	}
            	else if(imas[nchannel] instanceof int[]){
            		if(masks==null || (masks[nchannel] instanceof boolean[])){
            			if(masks==null){
            		        if(normalize){
		        	            float mini = Float.MAX_VALUE;
		                        float maxi = Float.MIN_VALUE;
		                        for(int nz=0; nz<(ix*iy*iz); nz++){
		                            mini = ((int[]) imas[nchannel])[nz]<mini ? ((int[]) imas[nchannel])[nz] : mini;
		                            maxi = ((int[]) imas[nchannel])[nz]>maxi ? ((int[]) imas[nchannel])[nz] : maxi;
		                        }
		                        for(int nz=0; nz<(ix*iy*iz); nz++)
		                            coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((int[]) imas[nchannel])[nz]-mini))/(maxi-mini); 
            		        }
            		        else{
		        	            for(int nz=0; nz<(ix*iy*iz); nz++)
		                            coord[ndatanew++][ndata+0]=(weights[nchannel]*((int[]) imas[nchannel])[nz]);
            		        }
            		    }
		        	    else{
		        	    	if(normalize){
		        	    	    float mini = Float.MAX_VALUE;
			                    float maxi = Float.MIN_VALUE;
			                    for(int nz=0; nz<(ix*iy*iz); nz++){
			                        if(masks==null || ((boolean[])masks[nchannel])[nz]){
		                                mini = ((int[]) imas[nchannel])[nz]<mini ? ((int[]) imas[nchannel])[nz] : mini;
		                                maxi = ((int[]) imas[nchannel])[nz]>maxi ? ((int[]) imas[nchannel])[nz] : maxi;
			                        }
			                    }
			                    for(int nz=0; nz<(ix*iy*iz); nz++){
			                    	if(masks==null || ((boolean[])masks[nchannel])[nz])
			                            coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((int[]) imas[nchannel])[nz]-mini))/(maxi-mini); 
			                    }
		        	    	}
		        	    	else{
		        	    		for(int nz=0; nz<(ix*iy*iz); nz++){
			                    	if(masks==null || ((boolean[])masks[nchannel])[nz])
			                            coord[ndatanew++][ndata+0]=(weights[nchannel]*((int[]) imas[nchannel])[nz]);
			                    }
		        	    	 }
            		    }		
            		}
            		else if(masks[nchannel] instanceof boolean[][]){
            		    if(normalize){
            		        float mini = Float.MAX_VALUE;
                            float maxi = Float.MIN_VALUE;
                            for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy]){
                                        mini = ((int[]) imas[nchannel])[nxy]<mini ? ((int[]) imas[nchannel])[nxy] : mini;
                                        maxi = ((int[]) imas[nchannel])[nxy]>maxi ? ((int[]) imas[nchannel])[nxy] : maxi;
                                    }
                                }
                            }
                            for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((int[]) imas[nchannel])[nxy]-mini))/(maxi-mini);
                                }
                            }
            		    }
            		    else{
            		        for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*((int[]) imas[nchannel])[nxy]);
                                }
            		        }
            		    }
            		}
            	}
            	else if(imas[nchannel] instanceof int[][]){
            		if(masks==null || (masks[nchannel] instanceof boolean[])){
            			if(masks==null){
            		        if(normalize){
		                        float mini = Float.MAX_VALUE;
		                        float maxi = Float.MIN_VALUE;
		                        for(int nz=0; nz<iz; nz++){
		                            for(int nxy=0; nxy<(ix*iy); nxy++){
		                                mini = ((int[][]) imas[nchannel])[nz][nxy]<mini ? ((int[][]) imas[nchannel])[nz][nxy] : mini;
		                                maxi = ((int[][]) imas[nchannel])[nz][nxy]>maxi ? ((int[][]) imas[nchannel])[nz][nxy] : maxi; 
		                            }
		                        }
		                        for(int nz=0; nz<iz; nz++){
		                            for(int nxy=0; nxy<(ix*iy); nxy++)
		                                coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((int[][]) imas[nchannel])[nz][nxy]-mini))/(maxi-mini); // normalize to 0~255
		                        }
            		        }
            		        else{
            		        	for(int nz=0; nz<iz; nz++){
		                            for(int nxy=0; nxy<(ix*iy); nxy++)
		                                coord[ndatanew++][ndata+0]=(weights[nchannel]*((int[][]) imas[nchannel])[nz][nxy]);
		                        }
            		        }            		      
            			}
            		    else{
            		    	if(normalize){
            		    		float mini = Float.MAX_VALUE;
		                        float maxi = Float.MIN_VALUE;
		                        for(int nz=0; nz<iz; nz++){
		                            for(int nxy=0; nxy<(ix*iy); nxy++){
		                                if(masks==null || ((boolean[])masks[nchannel])[nxy+nz*ix]){
			                                mini = ((int[][]) imas[nchannel])[nz][nxy]<mini ? ((int[][]) imas[nchannel])[nz][nxy] : mini;
			                                maxi = ((int[][]) imas[nchannel])[nz][nxy]>maxi ? ((int[][]) imas[nchannel])[nz][nxy] : maxi;
		                                }
		                            }
		                        }
		                        for(int nz=0; nz<iz; nz++){
		                            for(int nxy=0; nxy<(ix*iy); nxy++){
		                                if(masks==null || ((boolean[])masks[nchannel])[nxy+nz*ix])
		                                    coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((int[][]) imas[nchannel])[nz][nxy]-mini))/(maxi-mini);
		                            }
		                        }
            		    	}
            		    	else{
            		    		 for(int nz=0; nz<iz; nz++){
			                        for(int nxy=0; nxy<(ix*iy); nxy++){
			                        	if(masks==null || ((boolean[])masks[nchannel])[nxy+nz*ix])
			                                coord[ndatanew++][ndata+0]=(weights[nchannel]*((int[][]) imas[nchannel])[nz][nxy]);
			                        }
		                      }
            		    	}  		    	
            		    }		
            		}
            		else if(masks[nchannel] instanceof boolean[][]){
            		    if(normalize){
            		        float mini = Float.MAX_VALUE;
                            float maxi = Float.MIN_VALUE;
                            for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy]){
                                        mini = ((int[][]) imas[nchannel])[nz][nxy]<mini ? ((int[][]) imas[nchannel])[nz][nxy] : mini;
                                        maxi = ((int[][]) imas[nchannel])[nz][nxy]>maxi ? ((int[][]) imas[nchannel])[nz][nxy] : maxi;
                                    }
                                }
                            }
                            for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((int[][]) imas[nchannel])[nz][nxy]-mini))/(maxi-mini);
                                }
                            }
            		    }
            		    else{
            		        for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*((int[][]) imas[nchannel])[nz][nxy]);
                                }
            		        }
            		    }
            		}
            	}
            	else if(imas[nchannel] instanceof float[]){
            		if(masks==null || (masks[nchannel] instanceof boolean[])){
            			if(masks==null){
            				if(normalize){
		        	            float mini = Float.MAX_VALUE;
		                        float maxi = Float.MIN_VALUE;
		                        for(int nz=0; nz<(ix*iy*iz); nz++){
		                            mini = ((float[]) imas[nchannel])[nz]<mini ? ((float[]) imas[nchannel])[nz] : mini;
		                            maxi = ((float[]) imas[nchannel])[nz]>maxi ? ((float[]) imas[nchannel])[nz] : maxi;
		                        }
		                        for(int nz=0; nz<(ix*iy*iz); nz++)
		                            coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((float[]) imas[nchannel])[nz]-mini))/(maxi-mini); 
            		        }
            		        else{
		        	            for(int nz=0; nz<(ix*iy*iz); nz++)
		                            coord[ndatanew++][ndata+0]=(weights[nchannel]*((float[]) imas[nchannel])[nz]);
            		        }
            		    }
		        	    else{
		        	    	if(normalize){
		        	    		float mini = Float.MAX_VALUE;
			                    float maxi = Float.MIN_VALUE;
			                    for(int nz=0; nz<(ix*iy*iz); nz++){
			                        if(masks==null || ((boolean[])masks[nchannel])[nz]){
		                                mini = ((float[]) imas[nchannel])[nz]<mini ? ((float[]) imas[nchannel])[nz] : mini;
		                                maxi = ((float[]) imas[nchannel])[nz]>maxi ? ((float[]) imas[nchannel])[nz] : maxi;
			                        }
			                    }
			                    for(int nz=0; nz<(ix*iy*iz); nz++){
			                    	if(masks==null || ((boolean[])masks[nchannel])[nz])
			                            coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((float[]) imas[nchannel])[nz]-mini))/(maxi-mini); 
			                    }
		        	    	}
		        	    	else{
		        	    		for(int nz=0; nz<(ix*iy*iz); nz++){
			                    	if(masks==null || ((boolean[])masks[nchannel])[nz])
			                            coord[ndatanew++][ndata+0]=(weights[nchannel]*((float[]) imas[nchannel])[nz]);
			                    }
		        	    	 }
            		    }		
            		}
            		else if(masks[nchannel] instanceof boolean[][]){
            		    if(normalize){
            		        float mini = Float.MAX_VALUE;
                            float maxi = Float.MIN_VALUE;
                            for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy]){
                                        mini = ((float[]) imas[nchannel])[nxy]<mini ? ((float[]) imas[nchannel])[nxy] : mini;
                                        maxi = ((float[]) imas[nchannel])[nxy]>maxi ? ((float[]) imas[nchannel])[nxy] : maxi;
                                    }
                                }
                            }
                            for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((float[]) imas[nchannel])[nxy]-mini))/(maxi-mini);
                                }
                            }
            		    }
            		    else{
            		        for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*((float[]) imas[nchannel])[nxy]);
                                }
            		        }
            		    }
            		}
            	}
            	else if(imas[nchannel] instanceof float[][]){
            		if(masks==null || (masks[nchannel] instanceof boolean[])){
            			if(masks==null){
            		        if(normalize){
		                        float mini = Float.MAX_VALUE;
		                        float maxi = Float.MIN_VALUE;
		                        for(int nz=0; nz<iz; nz++){
		                            for(int nxy=0; nxy<(ix*iy); nxy++){
		                                mini = ((float[][]) imas[nchannel])[nz][nxy]<mini ? ((float[][]) imas[nchannel])[nz][nxy] : mini;
		                                maxi = ((float[][]) imas[nchannel])[nz][nxy]>maxi ? ((float[][]) imas[nchannel])[nz][nxy] : maxi; 
		                            }
		                        }
		                        for(int nz=0; nz<iz; nz++){
		                            for(int nxy=0; nxy<(ix*iy); nxy++)
		                                coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((float[][]) imas[nchannel])[nz][nxy]-mini))/(maxi-mini); // normalize to 0~255
		                        }
            		        }
            		        else{
            		        	for(int nz=0; nz<iz; nz++){
		                            for(int nxy=0; nxy<(ix*iy); nxy++)
		                                coord[ndatanew++][ndata+0]=(weights[nchannel]*((float[][]) imas[nchannel])[nz][nxy]);
		                        }
            		        }            		      
            			}
            		    else{
            		    	if(normalize){
            		    		float mini = Float.MAX_VALUE;
		                        float maxi = Float.MIN_VALUE;
		                        for(int nz=0; nz<iz; nz++){
		                            for(int nxy=0; nxy<(ix*iy); nxy++){
		                                if(masks==null || ((boolean[])masks[nchannel])[nxy+nz*ix]){
			                                mini = ((float[][]) imas[nchannel])[nz][nxy]<mini ? ((float[][]) imas[nchannel])[nz][nxy] : mini;
			                                maxi = ((float[][]) imas[nchannel])[nz][nxy]>maxi ? ((float[][]) imas[nchannel])[nz][nxy] : maxi;
		                                }
		                            }
		                        }
		                        for(int nz=0; nz<iz; nz++){
		                            for(int nxy=0; nxy<(ix*iy); nxy++){
		                                if(masks==null || ((boolean[])masks[nchannel])[nxy+nz*ix])
		                                    coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((float[][]) imas[nchannel])[nz][nxy]-mini))/(maxi-mini);
		                            }
		                        }
            		    	}
            		    	else{
            		    		 for(int nz=0; nz<iz; nz++){
			                        for(int nxy=0; nxy<(ix*iy); nxy++){
			                        	if(masks==null || ((boolean[])masks[nchannel])[nxy+nz*ix])
			                                coord[ndatanew++][ndata+0]=(weights[nchannel]*((float[][]) imas[nchannel])[nz][nxy]);
			                        }
		                      }
            		    	}  		    	
            		    }		
            		}
            		else if(masks[nchannel] instanceof boolean[][]){
            		    if(normalize){
            		        float mini = Float.MAX_VALUE;
                            float maxi = Float.MIN_VALUE;
                            for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy]){
                                        mini = ((float[][]) imas[nchannel])[nz][nxy]<mini ? ((float[][]) imas[nchannel])[nz][nxy] : mini;
                                        maxi = ((float[][]) imas[nchannel])[nz][nxy]>maxi ? ((float[][]) imas[nchannel])[nz][nxy] : maxi;
                                    }
                                }
                            }
                            for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*255*(((float[][]) imas[nchannel])[nz][nxy]-mini))/(maxi-mini);
                                }
                            }
            		    }
            		    else{
            		        for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*((float[][]) imas[nchannel])[nz][nxy]);
                                }
            		        }
            		    }
            		}
            	}
            	else if(imas[nchannel] instanceof double[]){
            		if(masks==null || (masks[nchannel] instanceof boolean[])){
            			if(masks==null){
            		        if(normalize){
            		        	double mini = Double.MAX_VALUE;
                                double maxi = Double.MIN_VALUE;
                                for(int nz=0; nz<(ix*iy*iz); nz++){
                                    mini = ((double[]) imas[nchannel])[nz]<mini ? ((double[]) imas[nchannel])[nz] : mini;
                                    maxi = ((double[]) imas[nchannel])[nz]>maxi ? ((double[]) imas[nchannel])[nz] : maxi; 
                                }
                                for(int nz=0; nz<(ix*iy*iz); nz++){
                                    // Double samples are normalized in double precision, and only
                                    // the result is cast to float before weighting.
                                    coord[ndatanew++][ndata+0]=(weights[nchannel]*(float)(255*(((double[]) imas[nchannel])[nz]-mini)/(maxi-mini))); // normalize to 0~255
                                }
            		        }else{
            		        	// Raw doubles are narrowed to float, so magnitudes beyond the
            		        	// float range become infinite and fine detail is rounded.
            		        	for(int nz=0; nz<(ix*iy*iz); ++nz)coord[ndatanew++][ndata+0]=(weights[nchannel]*(float)((double[]) imas[nchannel])[nz]);
            		        }            		      
            			}
            		    else{
            		        if(normalize){
            		        	double mini = Double.MAX_VALUE;
                                double maxi = Double.MIN_VALUE;
                                for(int nz=0; nz<(ix*iy*iz); nz++){
                                	if(masks==null || ((boolean[])masks[nchannel])[nz]){
	                                    mini = ((double[]) imas[nchannel])[nz]<mini ? ((double[]) imas[nchannel])[nz] : mini;
	                                    maxi = ((double[]) imas[nchannel])[nz]>maxi ? ((double[]) imas[nchannel])[nz] : maxi;
                                	}
                                }
                                for(int nz=0; nz<(ix*iy*iz); nz++){
                                	if(masks==null || ((boolean[])masks[nchannel])[nz])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*(float)(255*(((double[]) imas[nchannel])[nz]-mini)/(maxi-mini))); // normalize to 0~255
                                }  
            		        }
            		        else{
            		        	for(int nz=0; nz<(ix*iy*iz); nz++){
                                	if(masks==null || ((boolean[])masks[nchannel])[nz])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*(float)((double[]) imas[nchannel])[nz]);            		        		
            		        	}
            		        }            		          		
            		    }
            		}
            		else if(masks[nchannel] instanceof boolean[][]){
            		    if(normalize){
            		        double mini = Double.MAX_VALUE;
                            double maxi = Double.MIN_VALUE;
                            for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy]){
                                        mini = ((double[]) imas[nchannel])[nxy]<mini ? ((double[]) imas[nchannel])[nxy] : mini;
                                        maxi = ((double[]) imas[nchannel])[nxy]>maxi ? ((double[]) imas[nchannel])[nxy] : maxi;
                                    }
                                }
                            }
                            for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*(float)(255*(((double[]) imas[nchannel])[nxy]-mini)/(maxi-mini)));
                                }
                            }
            		    }
            		    else{
            		        for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*(float)((double[]) imas[nchannel])[nxy]);
                                }
            		        }
            		    }
            		}
            	}
            	else if(imas[nchannel] instanceof double[][]){
            		if(masks==null || (masks[nchannel] instanceof boolean[])){
            			if(masks==null){
            		        if(normalize){
            		        	double mini = Double.MAX_VALUE;
                                double maxi = Double.MIN_VALUE;
                                for(int nz=0; nz<iz; nz++){
                                    for(int nxy=0; nxy<(ix*iy); nxy++){
                                        mini = ((double[][]) imas[nchannel])[nz][nxy]<mini ? ((double[][]) imas[nchannel])[nz][nxy] : mini;
                                        maxi = ((double[][]) imas[nchannel])[nz][nxy]>maxi ? ((double[][]) imas[nchannel])[nz][nxy] : maxi; 
                                    }
                                }
                                for(int nz=0; nz<iz; nz++){
                                    for(int nxy=0; nxy<(ix*iy); nxy++)
                                    	coord[ndatanew++][ndata+0]=(weights[nchannel]*(float)(255*(((double[][]) imas[nchannel])[nz][nxy]-mini)/(maxi-mini))); // normalize to 0~255
                                }
            		        }else{
            		        	for(int nz=0; nz<iz; ++nz){
            		        		for(int nxy=0; nxy<(ix*iy); ++nxy) coord[ndatanew++][ndata+0]=(weights[nchannel]*(float)((double[][]) imas[nchannel])[nz][nxy]);
            		        	}
            		        }            		      
            			}
            		    else{
            		    	if(normalize){
            		    		double mini = Double.MAX_VALUE;
                                double maxi = Double.MIN_VALUE;
                                for(int nz=0; nz<iz; nz++){
                                    for(int nxy=0; nxy<(ix*iy); nxy++){
                                    	if(masks==null || ((boolean[])masks[nchannel])[nxy+ix*nz]){
	                                        mini = ((double[][]) imas[nchannel])[nz][nxy]<mini ? ((double[][]) imas[nchannel])[nz][nxy] : mini;
	                                        maxi = ((double[][]) imas[nchannel])[nz][nxy]>maxi ? ((double[][]) imas[nchannel])[nz][nxy] : maxi;
                                    	}
                                    }
                                }
                                for(int nz=0; nz<iz; nz++){
                                    for(int nxy=0; nxy<(ix*iy); nxy++){ 
                                    	if(masks==null || ((boolean[])masks[nchannel])[nxy+ix*nz])
                                    	    coord[ndatanew++][ndata+0]=(weights[nchannel]*(float)(255*(((double[][]) imas[nchannel])[nz][nxy]-mini)/(maxi-mini)));
                                    }
                                }
            		    	}
            		    	else{
            		    		for(int nz=0; nz<iz; nz++){
                                    for(int nxy=0; nxy<(ix*iy); nxy++){ 
                                    	if(masks==null || ((boolean[])masks[nchannel])[nxy+ix*nz])
                                    		coord[ndatanew++][ndata+0]=(weights[nchannel]*(float)((double[][]) imas[nchannel])[nz][nxy]);               		        		
            		        	    }
            		    	    }
            		    	}
            		    }		
            		}
            		else if(masks[nchannel] instanceof boolean[][]){
            		    if(normalize){
            		        double mini = Double.MAX_VALUE;
                            double maxi = Double.MIN_VALUE;
                            for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy]){
                                        mini = ((double[][]) imas[nchannel])[nz][nxy]<mini ? ((double[][]) imas[nchannel])[nz][nxy] : mini;
                                        maxi = ((double[][]) imas[nchannel])[nz][nxy]>maxi ? ((double[][]) imas[nchannel])[nz][nxy] : maxi;
                                    }
                                }
                            }
                            for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*(float)(255*(((double[][]) imas[nchannel])[nz][nxy]-mini)/(maxi-mini)));
                                }
                            }
            		    }
            		    else{
            		        for(int nz=0; nz<iz; nz++){
                                for(int nxy=0; nxy<(ix*iy); nxy++){
                                    if(masks==null || ((boolean[][])masks[nchannel])[nz][nxy])
                                        coord[ndatanew++][ndata+0]=(weights[nchannel]*(float)((double[][]) imas[nchannel])[nz][nxy]);
                                }
            		        }
            		    }
            		}
            	}
            	// Every non-RGB image occupies exactly one column.
            	++ndata;
            }	     
        }
       
        // make sure there are coordinates to cluster
        if(coord[0].length==0)
        	throw new IllegalArgumentException("******** Error imageVals2Coords: no image points for clustering ********");      

        // apply lower and upper boundary for clustering
        if(! (new Double(limits[0]).isNaN()) ){
        	// Clamping works on the final weighted, and possibly normalized, values, so the limits
        	// are in coordinate units rather than raw image units. A NaN in limits[0] skips this
        	// step, and limits must hold at least two entries. Example: a lower limit of 100 turns
        	// 80 into 100 and leaves 120 alone.
        	float lowerlimit=(float)limits[0];
            for(int ncoord=0; ncoord<coord[0].length; ncoord++)
            	for(int ndata=0; ndata<coord.length; ndata++)
            		coord[ndata][ncoord]=(coord[ndata][ncoord]>=lowerlimit) ? coord[ndata][ncoord] : lowerlimit; 
        }
        // The upper limit works the same way; a NaN in limits[1] leaves the maximum open. Example:
        // an upper limit of 200 turns 230 into 200.
        if( !(new Double(limits[1]).isNaN()) ){
        	float upperlimit=(float)limits[1];
            for(int ncoord=0; ncoord<coord[0].length; ncoord++)
            	for(int ndata=0; ndata<coord.length; ndata++)
            		coord[ndata][ncoord]=(coord[ndata][ncoord]<=upperlimit) ? coord[ndata][ncoord] : upperlimit;           
        } 
        
        // binning
        if(verbose && (bins>0) ) ps.println("bin data...");
        // Binning runs per column on the already clamped values, so each bin grid spans that
        // column's actual min..max after clamping, not the limits themselves. Example: with an
        // upper limit of 200 and data up to 230, the grid ends at 200.
        for(int ncoord=0; ncoord<coord[0].length; ncoord++){
            // mini starts at the largest float and maxi at the most negative finite float, so the
            // first value replaces both.
            float mini=Float.MAX_VALUE, maxi=-Float.MAX_VALUE;
            for(int ndata=0; ndata<coord.length; ndata++){
                mini = coord[ndata][ncoord]<mini ? coord[ndata][ncoord] : mini;
                maxi = coord[ndata][ncoord]>maxi ? coord[ndata][ncoord] : maxi;               
            }
            // With bins 0 this division gives infinity or NaN, but the width is only printed or
            // applied when bins>0.
            float binwidthT=(maxi-mini)/(float)bins; // calculate binwidth
            if(verbose){
            	if(bins>0) ps.println("image group No."+ncoord+": mini="+mini+", maxi="+maxi+", binrange="+binwidthT);
            	else ps.println("image group No."+ncoord+": mini="+mini+", maxi="+maxi);
            }
            if(bins>0){ // do binning
                for(int ndata=0; ndata<coord.length; ndata++){
                	// Each value snaps to the nearest grid point mini + k*width, which gives
                	// bins+1 levels per column. Example: min 10, max 50, bins 4 gives width 10; 27
                	// becomes round(1.7)=2, i.e. 30; 50 stays 50. When a column holds a single
                	// value the width is 0, (x-mini)/0 is NaN, Math.round(NaN) is 0, and the value
                	// becomes mini.
                	coord[ndata][ncoord] = java.lang.Math.round((coord[ndata][ncoord]-mini)/binwidthT)*binwidthT + mini;               
                }              
            }
        }
       
        // The caller gets the float[][] coordinates at index 0 and the Integer flag at index 1;
        // coord itself is returned, not a copy.
        return new Object[] {coord, dimension }; // return coordinates and dimension flag
    }
    
}
