package xjava.cluster;

import java.awt.Color;
import java.io.PrintStream;
import xjava.display.xPlot;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xConvertBase;

public class xClusterImageF implements KMeansListenerF {

	/**
	 * Output goes to ps, which can be replaced to redirect the listing.
	 */
	public static PrintStream ps = System.out;

// text summary of the clusters, full or compact
  public static String infoStr(boolean isVolume,int[] nPix,double[] ratSurfPix,float[][] gVal,float[][] gStd,String[] volLabel,float[] weight,int ii,double[] minSdTot,
          int[] minSdTotMi,double[] minSdMax,int[] minSdMaxPi,int[] minSdMaxIi,String imageLabel,String[] pixLabel,String[] groupName,int[] colRGB,int dec,boolean compact) {

    double[] aSurfPix=new double[ratSurfPix.length];
    // The values are copied before scaling to percent so that the caller's ratSurfPix keeps its
    // values.
    System.arraycopy(ratSurfPix, 0, aSurfPix, 0, ratSurfPix.length);
    for (int ci=0;ci<aSurfPix.length;ci++) aSurfPix[ci]*=100;
    // maxima used to size every data column
    int siz=1;
    // The maxima start at 1 so that every log10 below is at least 0 and each column is at least
    // one digit wide.
    double max=1;
    double max2=1;
    int dig2= 1;
    double max4= 1;
    int dig4= 1;
    int max6= 1;
    double maxS=1;
    double maxST=1;
    for (int ci=0;ci<nPix.length;ci++) {
      siz=nPix[ci]>siz? nPix[ci]:siz;
      max=aSurfPix[ci]>max? aSurfPix[ci]:max;
      max2=minSdTot[ci]>max2? minSdTot[ci]:max2;
      dig2=minSdTotMi[ci]>dig2? minSdTotMi[ci]:dig2;
      max4=minSdMax[ci]>max4? minSdMax[ci]:max4;
      dig4=minSdMaxPi[ci]>dig4? minSdMaxPi[ci]:dig4;
      max6=minSdMaxIi[ci]>max6? minSdMaxIi[ci]:max6;
      for (int ca=0;ca<gVal[ci].length;ca++) {
        maxS=Math.abs(gVal[ci][ca])>maxS?Math.abs(gVal[ci][ca]):maxS;
        maxST=Math.abs(gStd[ci][ca])>maxST?Math.abs(gStd[ci][ca]):maxST;
      }
    }
    // Digits are ceil(log10(x+0.0001))+1. For 10 clusters this gives ceil(1.0000043)+1 = 3.
    int dig0= (int)(Math.ceil(Math.log(nPix.length+0.0001)/Math.log(10))+1); // digits per cluster number
    int digp=0;
    if (pixLabel!=null) for (int i=0;i<pixLabel.length;i++)
      digp=pixLabel[i].length()>digp? pixLabel[i].length():digp;
    int dig= (int)(Math.ceil(Math.log(siz+0.0001)/Math.log(10))+1); // digits per pixel
    int dig3= (int)(Math.ceil(Math.log(max+0.0001)/Math.log(10))+1); // digits per ratSurfProc
    int dig5= (int)(Math.ceil(Math.log(max2+0.0001)/Math.log(10))+1); // digits per minSdTot
    int dig6= (int)(Math.ceil(Math.log(dig2+0.0001)/Math.log(10))+1); // digits per cluster for minSdTot
    int dig7= (int)(Math.ceil(Math.log(max4+0.0001)/Math.log(10))+1); // digits per minSdMax
    int dig8= (int)(Math.ceil(Math.log(dig4+0.0001)/Math.log(10))+1); // digits per cluster for minSdMax
    int dig9= (int)(Math.ceil(Math.log(max6+0.0001)/Math.log(10))+1); // digits per volume for minSdMax
    int dig10= (int)(Math.ceil(Math.log(maxS+0.0001)/Math.log(10))+1); // digits per mean[volume]
    int dig11= (int)(Math.ceil(Math.log(maxST+0.0001)/Math.log(10))+1);// digits per std[volume]

    String info="";
    String format0;
    // non-empty volume labels only
    int nVol=0;
    // weight and groupName are indexed by position among the non-empty labels, not by position in
    // volLabel.
    for (int i=0;i<volLabel.length;i++) if (volLabel[i].length()>0) nVol++;
    String[] volLabels=new String[nVol];
    int vi=0;
    for (int i=0;i<volLabel.length;i++) if (volLabel[i].length()>0) volLabels[vi++]=volLabel[i];

    if (!compact) {
    	
	    info="Clustering with "+imageLabel+"\n\n";
	    
    	if (!isVolume) info+="Single images:\n";
	    else info+="Image volumes:\n";
	    info+=volLabel[ii]+"\n";
	    // The index width comes from the label count; 10 labels give %02d.
	    int digv=(int)(Math.ceil(Math.log((double)volLabels.length+0.0001)/Math.log(10)));
	    for (int i=0;i<volLabels.length;i++)
	    	if ((groupName!=null)&&(i<groupName.length))
	    		info+=xFormat.sprintf("%0"+digv+"d - %s - %s, weight %f\n",new xParam().put(i).put(groupName[i]).put(volLabels[i]).put(weight[i]));
	    	else
	    		info+=xFormat.sprintf("%0"+digv+"d - %s, weight %f\n",new xParam().put(i).put(volLabels[i]).put(weight[i]));
	    info+="\n";
      info+="Main data for clustering: ";
      info+=volLabel[ii]+"\n\n";
	    
    if (pixLabel==null) format0="No.%"+dig0+"d    mean (std):";
    else      format0="No.%"+dig0+"d %"+digp+"s:    mean (std):";
    String format1="    # pixels:%"+dig+"d";
    // When dec is negative, the width is fixed at 9 and the decimals shrink with the integer
    // digits. For a maximum of 45%, dig3 is 3, giving %9.5f. Otherwise dec=2 gives %6.2f.
    String format3=(dec<0)? ("    ratSurfProc:%9."+(8-dig3)+"f"):("    ratSurfProc:%"+((dig3+1)+dec)+"."+dec+"f");
    String format5=(dec<0)? ("    minDiffTot:%9."+(8-dig5)+"f (@clust%"+(dig6)+"d)"):("    minDiffTot:%"+((dig5+1)+dec)+"."+dec+"f (@clust%"+(dig6)+"d)");
    String format7=(dec<0)? ("    minDiffMax:%9."+(8-dig7)+"f (@clust%"+(dig8)+"d, @ima%"+(dig9)+"d)"):("    minDiffMax:%"+((dig7+1)+dec)+"."+dec+"f (@clust%"+(dig8)+"d, @ima%"+(dig9)+"d)");
    String format9=(dec<0)? ("%9."+(8-dig10)+"f (%9."+(8-dig11)+"f)  "):("%"+((dig10+1)+dec)+"."+dec+"f (%"+((dig11+1)+dec)+"."+dec+"f)  ");

    int len00; if (pixLabel==null) len00=xFormat.sprintf(format0,new xParam().put(0)).length();
    else           len00=xFormat.sprintf(format0,new xParam().put(0).put(" ")).length();
    // Sample widths are measured from real output so that header names line up with the columns.
    // This needs at least one cluster with one value.
    int len01= xFormat.sprintf(format9,new xParam().put(gVal[0][0]).put(gStd[0][0])).length();
    // len00 must stay within the 56 spaces of this literal.
    String gap="                                                        ".substring(0,len00);

    if (groupName!=null){
	    int gco=0;
	    // Group names are used up only by non-empty volume labels; empty labels get a blank
	    // column.
	    for (int gi=0;gi<volLabel.length;gi++)
		    if ((gco<groupName.length)&&(volLabel[gi].length()>0))
		    gap+=" "+(groupName[gco++]+"                                ").substring(0,len01-1);
	    else
		    gap+=" "+("                                ").substring(0,len01-1);
    }
    else
    for (int gi=0;gi<volLabel.length;gi++)
    gap+=" "+(volLabel[gi]+"                                ").substring(0,len01-1);

    info+=gap+"\n";

  for (int Pi=0;Pi<nPix.length;Pi++)  {

// write the column of mean global values 
    if (pixLabel==null) info+=xFormat.sprintf(format0,new xParam().put(Pi));		
    else 		info+=xFormat.sprintf(format0,new xParam().put(Pi).put(pixLabel[Pi]));
    String dum="";
    for (int ca=0;ca<gVal[Pi].length;ca++)
    	dum+=xFormat.sprintf(format9,new xParam().put(gVal[Pi][ca]).put(gStd[Pi][ca]));
    info+=dum+xFormat.sprintf(format1,new xParam().put(nPix[Pi]));

    if (aSurfPix[Pi]==Float.MAX_VALUE) info+="    ratSurfProc: NaN";
    else info+=xFormat.sprintf(format3,new xParam().put(aSurfPix[Pi]));

    // Double.MAX_VALUE marks a cluster without a minimum and is printed as NaN.
    if (minSdTot[Pi]==Double.MAX_VALUE) info+="    minDiffTot: NaN (@clust 0)";
    else                                info+=xFormat.sprintf(format5,
  	                                                                                new xParam().put(minSdTot[Pi]).put(minSdTotMi[Pi]));
    if (minSdMax[Pi]==Double.MAX_VALUE) info+="    minDiffMax: NaN (@clust 0)";
    else                                info+=xFormat.sprintf(format7,
  	                                                                                new xParam().put(minSdMax[Pi]).put(minSdMaxPi[Pi]).put(minSdMaxIi[Pi]));
// color of the cluster
    Color col=new Color(colRGB[Pi]);
    // Color(int) reads only the low 24 bits as RGB.
    info+=xFormat.sprintf("    color:%4d,%4d,%4d\n",new xParam().put(col.getRed()).put(col.getGreen()).put(col.getBlue()));
    }
    } else {
	    String format1; if (pixLabel==null) {
		    if (colRGB!=null) format1="pix%0"+(dig-1)+"d_%s";
		    else							format1="pix%0"+(dig-1)+"d";
	    } else format1="%"+digp+"s";


	    String format9=(dec<0)? ("%9."+(8-dig10)+"f  "):("%"+((dig10+1)+dec)+"."+dec+"f  ");
    int len00; if (pixLabel==null) len00=xFormat.sprintf(format1,new xParam().put(siz)).length();
    else           len00=xFormat.sprintf(format1,new xParam().put(" ")).length();
      int len01=xFormat.sprintf(format9,new xParam().put(gVal[0][0])).length();

    // The leading '#' marks the header as a comment line, so it is one character longer than the
    // label column.
    String gap="#                                                        ".substring(0,len00+1);

    if (groupName!=null){
      int gco=0;
      for (int gi=0;gi<volLabel.length;gi++)
        if ((gco<groupName.length)&&(volLabel[gi].length()>0))
          gap+=" "+(groupName[gco++]+"                                ").substring(0,len01-1);
        else
          gap+=" "+("                                ").substring(0,len01-1);
    }
    else
      for (int gi=0;gi<volLabel.length;gi++)
        gap+=" "+(volLabel[gi]+"                                ").substring(0,len01-1);

    // header with collapsed spaces, then the aligned one
    String gapShort=gap;
    // Each pass removes one space from the first double space until only single spaces remain.
    while (gapShort.indexOf("  ")>=0)
      gapShort=gapShort.substring(0,gapShort.indexOf("  "))+gapShort.substring(gapShort.indexOf("  ")+1);
    info+=gapShort+"\n";
    info+=gap+"\n";

    for (int Pi=0;Pi<nPix.length;Pi++)  {
      if (pixLabel==null) {
      	String dum=""; if (colRGB!=null) { 
      		// Adding 2^24 and keeping the last six hex digits gives a zero-padded RRGGBB for both
      		// alpha-free and opaque colours. For example, 0xFF00FF00 is -16711936; adding 16777216
      		// gives 65280, which becomes "FF00" and then "00FF00".
      		dum=""+((int)(Math.pow(2,24))+colRGB[Pi]);
      		dum="000000"+xConvertBase.xConvertBaseN(dum,10,16);
      		dum=dum.substring(dum.length()-6);
      		info+=xFormat.sprintf(format1,new xParam().put(nPix[Pi]).put(dum));		
      	} else 
      		info+=xFormat.sprintf(format1,new xParam().put(nPix[Pi]));		
      }	else 	info+=xFormat.sprintf(format1,new xParam().put(pixLabel[Pi]));
      
      String dum1="";
      for (int ca=0;ca<gVal[Pi].length;ca++) {
      	dum1+=xFormat.sprintf(format9,new xParam().put(gVal[Pi][ca]));
      } info+=dum1+"\n";
    }
  }
  return info;
}
/*  plots the mean values (and optionally the std bars) of each cluster per image */
public static void plots(
    int nGplot,
    String testStm,
    String nm,
    String[] labels,
    int sizX,
    int sizY,
    int taiV,
    int n,
    int[] colRGB,
    float gVal[][],
    float gStd[][],
    String[] caps,
    boolean exitOnClose)
{

  // nGplot selects the style: 4 and up use the sampled curves, 6 and up use one panel per cluster,
  // and 3, 5, 7 and 9 add std bars.
  if (nGplot>1){

    xPlot plotW;

    // n is capped at the number of clusters so that gVal[c] stays in range.
    if (gVal.length<n) n=gVal.length;
    String titStr="cluster image "+nm;
    plotW=new xPlot(titStr,testStm,sizX,sizY);
    // Each extra cluster lowers fakty by 0.025; for example, n=5 gives 0.9.
    plotW.frame.fakty=1-(n-1)*0.025;
    plotW.caps=caps;
    if (nGplot>5) plotW.frame.setNumXY(1,n);

    plotW.unitX="image"; if (caps==null) plotW.unitX+=" No.";
    plotW.unitY="Value";

    Color[] colCle=new Color[colRGB.length];
    for (int cnt=0;cnt<colRGB.length;cnt++) colCle[cnt]=new Color(colRGB[cnt]);
    plotW.cols=colCle;

    Object[] params=graphFunct(taiV,n,gVal,(nGplot<4)?false:true);
    double[] tabX=(double[])params[0];
    double[][] tabY=(double[][])params[1];
    String[] labe=null;
    if (labels==null) {
      labe=new String[n];
      for (int i=0;i<n;i++) labe[i]="c"+i;
    }
    else labe=labels;

    plotW.labels=labe;
    plotW.labPos=2;
    plotW.doGrid=true;

    double[] extY=null;
    if (nGplot>5) {
      extY=new double[n];
      for (int c=0;c<n;c++) {
        double[] tabYC=new double[tabY.length];
        for (int gg=0;gg<tabY.length;gg++) {
          tabYC[gg]=tabY[gg][c];
          
        }
        Color[] colCle1=new Color[1];
        colCle1[0]=new Color(colRGB[c]);
        plotW.cols=colCle1;
        String[] Lafr=new String[1];
        Lafr[0]=labe[c];
        plotW.labels=Lafr;
        plotW.frame.setPosXY(0,c);
        
        // Curves that are entirely NaN are not plotted. extY still stores maxvalY for the bars
        // drawn later.
        boolean isOK=false;
        for (int gg=0;gg<tabY.length;gg++) {
        	Double Db=new Double(tabYC[gg]);
          if (!Db.isNaN())		isOK=true;
        }  
        if (isOK)   plotW.plotVals(tabX,tabYC);
        extY[c]=plotW.maxvalY;
      }
    }else plotW.plotVals(tabX,tabY);

    if ((nGplot==3)||(nGplot==5)||(nGplot==7)||(nGplot==9))
      for (int c=0;c<n;c++){
        if (nGplot>5) {
          plotW.frame.setPosXY(0,c);
          // Restoring the panel's y maximum makes the bar caps scale to that panel.
          plotW.maxvalY=extY[c];
        }
        for (int i=0;i<taiV;i++){
          // Integer n/2 spreads the bars around each image. For n=5 the offsets run from -0.02 to
          // 0.02. In per-cluster panels there is no offset.
          double offsetX=(c-n/2)*0.01;
          if (nGplot>5) offsetX=0.0;
          double[] xD=new double[3];
          double[] yD=new double[3];
          xD[0]=xD[1]=xD[2]=i+offsetX;
          yD[0]=gVal[c][i]-gStd[c][i];
          yD[1]=gVal[c][i];
          yD[2]=gVal[c][i]+gStd[c][i];
          plotW.frame.setThick(2);
          plotW.frame.setColor(colCle[c]);
          plotW.plotFunct(xD,yD);

          // Triangular caps are drawn at each bar end. They are maxvalX/50 wide, and their tip
          // points toward the mean by maxvalY/50.
          double[][] traceF=new double[3][2];
          traceF[0][0]=i-plotW.maxvalX/100+offsetX;traceF[1][0]=i+plotW.maxvalX/100+offsetX;traceF[2][0]=i+offsetX;
          traceF[0][1]=traceF[1][1]=traceF[2][1]=gVal[c][i]-gStd[c][i];
          traceF[2][1]+=plotW.maxvalY/50;
          plotW.frame.setColor(colCle[c]);
          plotW.plotShape(traceF,colCle[c]);

          traceF[0][0]=i-plotW.maxvalX/100+offsetX;traceF[1][0]=i+plotW.maxvalX/100+offsetX;traceF[2][0]=i+offsetX;
          traceF[0][1]=traceF[1][1]=traceF[2][1]=gVal[c][i]+gStd[c][i];
          traceF[2][1]-=plotW.maxvalY/50;
          plotW.frame.setColor(colCle[c]);
          plotW.plotShape(traceF,colCle[c]);
        }
      }

    // Stretching and shifting the frame happens only when testStm is null.
    if ((nGplot>5)&&(testStm==null)){
      plotW.frame.stretch(0.0,5.0,0.0,0.0);
      plotW.frame.shift(-30.0,5.0);
    }
    plotW.frame.exitOnClose=exitOnClose;
    plotW.frame.plotNow();
  }
}
/*  curves per cluster, optionally smoothed with gaussian kernels */
private static Object[] graphFunct(int taiV,int n,float[][] gVal,boolean isSpline){
  double[] tabX=null;
  double[][] tabY=null;
  if (!isSpline) {
    tabX=new double[taiV];
    // tabY is indexed [x sample][cluster], which is the layout plotVals receives.
    tabY=new double[taiV][n];
    for (int i=0;i<taiV;i++){
      tabX[i]=i;
      for (int c=0;c<n;c++)
        tabY[i][c]=gVal[c][i];
    }
  } else {
    // There are 100 samples per image with a Gaussian bandwidth of 0.1 image step.
    int ratR=100; // interp ratio
    double bandW0=0.1;
    tabX=new double[ratR*taiV];
    tabY=new double[ratR*taiV][n];
    for (int c=0;c<n;c++) {
      for (int i1=0;i1<ratR*taiV;i1++) {
        tabX[i1]=(double)i1/ratR;
        tabY[i1][c]=0;
        for (int i=0;i<taiV;i++) {
          // The kernels are not normalised. At a whole x the curve equals gVal, because the
          // neighbours add only exp(-50). Halfway between images each kernel adds exp(-12.5),
          // about 3.7e-6, so the curve falls near zero there.
          tabY[i1][c]+=gVal[c][i]*Math.exp(-Math.pow(tabX[i1]-i,2)/(2*bandW0*bandW0));
        }
      }
    }
  }
  Object[] toRe=new Object[2];
  toRe[0]=tabX;
  toRe[1]=tabY;
  return toRe;
}

  //--- prints the points, grouped by cluster when indices are given
  public static void printPointsList(float[][] dataPoints,int[][] indexClusters,String title)
  {
	    // With null indices, all non-null points are printed in order. Otherwise null clusters and
	    // negative indices are skipped.
	    if (indexClusters != null) {
	      int k0 = indexClusters.length;
	      for (int k = 0; k < k0; k++) {
	        int[] indexCluster = indexClusters[k];
	        if (indexCluster!=null){
	          if (title!=null) ps.println(title+" "+k+":");
	          int n0 = indexCluster.length;
	          for (int i = 0; i < n0; i++) {
	            int j=indexCluster[i];
	            if (j>=0) {
	              int dim0 = dataPoints[j].length;
	              for (int d = 0; d < dim0 - 1; d++)
	                ps.print(dataPoints[j][d] + ", ");
	              ps.println(dataPoints[j][dim0 - 1]);
	            }
	          }
	        }
	      }
	    }
	    else {
	      int n0 = dataPoints.length;
	      for (int i = 0; i < n0; i++) {
	        float[] coord = dataPoints[i];
	        if (coord!=null){
	          int dim0 = coord.length;
	          for (int d = 0; d < dim0 - 1; d++)
	            ps.print(coord[d] + ", ");
	          ps.println(coord[dim0 - 1]);
	        }
	      }
	    }
	  }


}
