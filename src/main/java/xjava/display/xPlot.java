package xjava.display;

import java.awt.Color;
import java.awt.Font;
import java.util.Date;

import xjava.geometry.xShape;
import xjava.printf.xFormat;
import xjava.printf.xParam;

public class xPlot
{
	public static int DEBUG = 2;
	
	public String unitX = null, unitY = null;	// unit to be plotted at x,y axes
	public String[] labels = null;
	public int labPos = 0;						// 0 = next to last value, 1 = upper right, 2 = in a row at the top
	public double[] xlowhigh = null;			// plotting range of x values (percent of min->max)
	public double[] ylowhigh = null; 			// plotting range of y values (in actual values)
	public boolean doXnull = false;				// does y range start at zero?
	public boolean plotLastVal = false;
	public boolean plotBullets = false;			// plot scatter plot instead of lines
	public Color[] cols;
	public xGeomView frame;
	public double minvalX = Double.MAX_VALUE;	// range of values to be shown on x or y axis
	public double maxvalX = -Double.MAX_VALUE;
	public double minvalY = Double.MAX_VALUE;	// range of values to be shown on x or y axis
	public double maxvalY = -Double.MAX_VALUE;
	public int legInd = 0, maxlen = 0;			// index and maximum label length (for labPos = 1)
	public String[] caps = null;				// xAxis tick caption (equidistant)
	public boolean doGrid = false;
	public boolean doAxisZero = false;
	public boolean doConstrain = true;			// do constrain plot value to specified range

	/**
	 * Test function.
	 */
	public static void main(String[] argv)
	{
		if (DEBUG == 1)
		{
			double[] xpos = new double[] { 10.0, 11.0, 12.0, 14.0, 15.0 };
			double[][] ypos = new double[][] { { 20.0,12.0,7.0 }, { 25.0,15.0,6.0 }, 
							{ 27.0,17.0,4.0 },{ 29.0,19.0,5.0 },{ 26.0,17.0,16.0 }};
			String unitX = "N/m^2", unitY = "km/h";
			String[] labels = new String[] { "gaga", "schischi schischi schischi", "aa" };
			int labPos = 2;
			double[] xlowhigh = null;
			double[] ylowhigh = null;
			boolean doXnull = false;
			boolean plotLastVal = false;
			xGeomView frame = new xGeomView("Gaga");
			frame.setSize(700,700);
			frame.exitOnClose = true;
			plotVals(xpos,ypos,unitX,unitY,labels,labPos,xlowhigh,ylowhigh,doXnull,plotLastVal,frame);
		}
		else if (DEBUG == 2)
		{
			double[] xpos = new double[] { 10.0, 11.0, 12.0, 14.0, 15.0 };
			double[][] ypos = new double[][] { {20,12,37},{25,15,36},{27,17,34},{29,19,35},{26,17,46}};
			
			xPlot plot = new xPlot("Gaga schischi");
			plot.unitX = "N/m^2"; plot.unitY = "km/h";
			plot.labels = new String[] {"gaga","schischi schischi schischi","aa"};
			plot.labPos = 2;
			plot.doGrid = true;
			plot.plotVals(xpos,ypos);
			plot.frame.setSize(700,700);
			plot.frame.exitOnClose = true;
			
			for (int ii=0; ii<1000; ii++)
				plot.frame.setLocation(20,20);
		}
	}
	
	/**
	 * Constructor. Buffer= 0 !!!
	 */
	public xPlot()
	{
		// All constructors set up the same single-pane view with no border and absolute
		// coordinates, then clear it.
		frame = new xGeomView(" ");
		frame.setBorder(0.0,0.0);
		frame.setPaintOrder("pgls");
		frame.setRel(false);
		frame.setNumXY(1,1);
		frame.setPosXY(0,0);
		frame.setMouseAct(true,true);
		frame.clearAll();
	}
	
	/**
	 * Constructor. Buffer= 0 !!!
	 */
	public xPlot(String name)
	{
		frame = new xGeomView(name);
		frame.setBorder(0.0,0.0);
		frame.setPaintOrder("pgls");
		frame.setRel(false);
		frame.setNumXY(1,1);
		frame.setPosXY(0,0);
		frame.setMouseAct(true,true);
		frame.clearAll();
	}
	
	/**
	 * Constructor. Creates a plot with specified title; uses optName to create the view if given.
	 * Buffer= 0 !!!
	 */
	public xPlot(String frameTitle, String optName, int wid, int hei)
	{
		// A non-empty optName takes precedence over size and title; positive wid and hei are both
		// needed for a sized view.
		frame = null; // make sure its null
		if (optName != null && optName.trim().length() != 0)
			frame = new xGeomView(wid,hei,optName);
		else if (wid > 0 && hei > 0)
			frame = new xGeomView(frameTitle,wid,hei);
		else 
			frame = new xGeomView(frameTitle);
		frame.setBorder(0.0,0.0);
		frame.setPaintOrder("pgls");
		frame.setRel(false);
		frame.setNumXY(1,1);
		frame.setPosXY(0,0);
		frame.setMouseAct(true,true);
		frame.clearAll();
	}
	
	/**
	 * Constructor. Creates an object that allows you to plot values into the given view.
	 * Buffer= 0 !!!
	 */
	public xPlot(String unitX, String unitY, String[] labels, int labPos, double[] xlowhigh, double[] ylowhigh,
			boolean doXnull, boolean plotLastVal, xGeomView frame)
	{
		this.unitX = unitX; this.unitY = unitY; this.labels = labels; this.labPos = labPos;
		this.xlowhigh = xlowhigh; this.ylowhigh = ylowhigh; this.doXnull = doXnull; this.plotLastVal = plotLastVal; this.frame = frame;
		frame.setBorder(0.0,0.0);
		frame.setPaintOrder("pgls");
		frame.setRel(false);
		frame.setNumXY(1,1);
		frame.setPosXY(0,0);
		frame.setMouseAct(true,true);
		frame.clearAll();
	}

	// ########################################## ####        xPlot <--> call instance      ####  ###############################
	public void plotVals(double[] ypos, boolean forceXrange)
	{
		// Uses sample indices 0,1,2,... as x values for a single series.
		double[][] xpos = new double[ypos.length][1];
		for (int ii=0; ii<ypos.length; ii++) xpos[ii][0] = ii;
		
		double[][] yposMat = new double[ypos.length][1];
		for (int ii=0; ii<ypos.length; ii++) yposMat[ii][0] = ypos[ii];
		
		plotVals(xpos,yposMat,forceXrange);
	}
	
	public void plotVals(double[] ypos)
	{
		plotVals(ypos,true);
	}
	
	public void plotVals(double[] xpos, double[] ypos, boolean forceXrange)
	{
		double[][] xposMat = new double[xpos.length][1];
		for (int ii=0; ii<xpos.length; ii++) xposMat[ii][0] = xpos[ii];
		
		double[][] yposMat = new double[ypos.length][1];
		for (int ii=0; ii<ypos.length; ii++) yposMat[ii][0] = ypos[ii];
		
		plotVals(xposMat,yposMat,forceXrange);
	}
	
	public void plotVals(double[] xpos, double[] ypos)
	{
		plotVals(xpos,ypos,true);
	}
	
	public void plotVals(double[] xpos, double[][] ypos, boolean forceXrange)
	{
		// Repeats the shared x values for every series so each column of ypos gets its own x
		// column.
		double[][] xposMat = new double[xpos.length][ypos[0].length];
		for (int jj=0; jj<ypos[0].length; jj++)
			for (int ii=0; ii<xpos.length; ii++)
				xposMat[ii][jj] = xpos[ii];
		
		plotVals(xposMat,ypos,forceXrange);
	}
	
	public void plotVals(double[] xpos, double[][] ypos)
	{
		plotVals(xpos,ypos,true);
	}
	
	//-- main function called
	public void plotVals(double[][] xpos, double[][] ypos, boolean forceXrange)
	{
		// Fewer than two rows cannot form a line or a range, so nothing is drawn and the view is
		// left unchanged.
		if (xpos == null || ypos == null || xpos.length < 2 || ypos.length < 2) 
			return;
		
		// graphics constants
		final double dx = -0.12;
		final double dy = -0.05;
		final double dt = 1.1;		// limit for ticks and position of x unit
		final double de = 1.12;		// end of axis
		final double dg = 1.14;		// arrow tip and end of grid lines
		final double ds = 1.19;
		final double dp = 0.01;
		final double da = 0.004;
		
		// set scale
		int len = xpos.length < ypos.length ? xpos.length : ypos.length;		

		// When false, the min/max range fields from the previous call are kept, so a later series
		// is drawn on the same scale as the first; the axes are then not redrawn.
		if (forceXrange)
		{
			// get values range
			minvalX = Double.MAX_VALUE;
			maxvalX = -Double.MAX_VALUE;
			minvalY = Double.MAX_VALUE;
			maxvalY = -Double.MAX_VALUE;
			boolean existNumX = false, existNumY = false;
			for (int ii=0; ii<len; ii++) // for all lines
				for (int jj=0; jj<ypos[ii].length; jj++) // for each line
				{
					// Only finite values count as real data; min/max below still take every entry,
					// so infinities widen the range while NaN never wins a comparison.
					if (existNumX == false && Double.isNaN(xpos[ii][jj]) == false 
							&& Double.isInfinite(xpos[ii][jj]) == false)
						existNumX = true;
					if (existNumY == false && Double.isNaN(ypos[ii][jj]) == false
							&& Double.isInfinite(ypos[ii][jj]) == false )
						existNumY = true; 
					if (xpos[ii][jj] < minvalX) minvalX = xpos[ii][jj];
					if (xpos[ii][jj] > maxvalX) maxvalX = xpos[ii][jj];
					if (ypos[ii][jj] < minvalY) minvalY = ypos[ii][jj];
					if (ypos[ii][jj] > maxvalY) maxvalY = ypos[ii][jj];
				}
			if (existNumX == false) //nan only?
			{
				minvalX = 0.0;
				maxvalX = 0.0;
			}
			if (existNumY == false) //nan only?
			{
				minvalY = 0.0;
				maxvalY = 0.0;
			}
			// A flat series (or all-NaN data reset to 0) would divide by zero when scaling;
			// widening to min-1..min+1 centres it, e.g. constant 5 plots at 4..6.
			if (maxvalY - minvalY < 1e-100) // zero range?
			{
				maxvalY = minvalY+1.0;
				minvalY = minvalY-1.0;
			}
			
			// crop value range?
			if (ylowhigh != null)
			{
				// A fixed y range replaces the data range entirely and is applied after the
				// flat-range widening, so it wins; doXnull then overrides its lower end.
				minvalY = ylowhigh[0];
				maxvalY = ylowhigh[1];
			}
			if (doXnull) minvalY = 0.0;
			if (xlowhigh != null)
			{ 
				// xlowhigh is in percent of the data span: with x 10..15 and {20,80}, the shown
				// range is 11..14.
				double lowX = minvalX+(xlowhigh[0]/100.0)*(maxvalX-minvalX);
				double highX = minvalX+(xlowhigh[1]/100.0)*(maxvalX-minvalX);
				minvalX = lowX;
				maxvalX = highX;
			}
		}
		// Applied on every call, also when the range is reused, so the axis always includes zero
		// when requested.
		if (doAxisZero && minvalX > 0) minvalX = 0;
		if (doAxisZero && minvalY > 0) minvalY = 0;
		
		// prepare plotting
		if (cols == null)
			cols = new Color[] { Color.red, Color.blue, Color.green, Color.cyan, Color.magenta,
				Color.yellow, Color.orange, Color.pink, Color.black, Color.lightGray, Color.gray,
				Color.darkGray };
		
		// One row per series (column of ypos) and one entry per sample; the transposition makes
		// each row a polyline.
		double[][] xval = new double[ypos[0].length][len];
		double[][] yval = new double[ypos[0].length][len];
		double xrange = maxvalX - minvalX;
		double yrange = maxvalY - minvalY;
		
		// scale x values
		for (int jj=0; jj<xpos[0].length; jj++)
			for (int ii=0; ii<len; ii++) // for all lines
			{ 
				xval[jj][ii] = xpos[ii][jj];
				// Points outside the x range become NaN so they drop out of the polyline instead
				// of being drawn beyond the axes.
				if (xval[jj][ii] < minvalX) xval[jj][ii] = Double.NaN;
				else if (xval[jj][ii] > maxvalX) xval[jj][ii] = Double.NaN;
				else xval[jj][ii] = (xval[jj][ii] - minvalX)/xrange;
			}

		// scale y values
		for (int jj=0; jj<ypos[0].length; jj++)
			for (int ii=0; ii<len; ii++) // for all lines
				if (doConstrain) // constrain mode
				{
					// Y values are kept up to a tenth of the range beyond either end, so a line
					// can run slightly past the axis before being cut; in scale mode nothing is
					// cut.
					if (ypos[ii][jj] < minvalY - yrange/10.0) yval[jj][ii] = Double.NaN;
					else if (ypos[ii][jj] > maxvalY + yrange/10.0) yval[jj][ii] = Double.NaN;
					else yval[jj][ii] = (ypos[ii][jj] - minvalY) / yrange; 
				}
				else // scale mode
					yval[jj][ii] = (ypos[ii][jj] - minvalY) / yrange;
		
		// plot functions 
		for (int ii=0; ii<yval.length; ii++)
		{ 
			// Series colours cycle once more than twelve series are given.
			frame.setColor(cols[ii%cols.length]);
			if (plotBullets) frame.addPoints(xval[ii],yval[ii]);
			else frame.addLines(xval[ii],yval[ii]);
		}
		
		// plot scale
		frame.setThick(1);
		frame.setColor(Color.black);
		int numTicksX = 5; if (caps != null) numTicksX = caps.length; // for caption values
		int numTicksY = 5;
		Object[] xticks = calcTicks(numTicksX,minvalX,maxvalX);
		double xstart = ((Double)xticks[0]).doubleValue(); 
		double xend = ((Double)xticks[1]).doubleValue(); 
		double xinc = ((Double)xticks[2]).doubleValue(); 
		int xnum = ((Integer)xticks[3]).intValue();
		int xdigits = ((Integer)xticks[4]).intValue();
		int xdecimals = ((Integer)xticks[5]).intValue();
		String xformat = (String)xticks[6];
		Object[] yticks = calcTicks(numTicksY,minvalY,maxvalY);
		double ystart = ((Double)yticks[0]).doubleValue(); 
		double yend = ((Double)yticks[1]).doubleValue(); 
		double yinc = ((Double)yticks[2]).doubleValue(); 
		int ynum = ((Integer)yticks[3]).intValue();
		int ydigits = ((Integer)yticks[4]).intValue();
		int ydecimals = ((Integer)yticks[5]).intValue();
		String yformat = (String)yticks[6];
		Font font = new Font("Times New Roman",Font.PLAIN,16);

		// draw scale
		if (forceXrange)
		{
			// first evaluate position of x axis
			double posX = (ystart - minvalY)/yrange; // set default to smallest y tick value
			if (ylowhigh != null) // in crop y range mode
			{
				// With a cropped range entirely above or below zero, the x axis is moved to the
				// cropped edge nearest zero.
				if (ylowhigh[0] > 0) posX = (ylowhigh[0] - minvalY)/yrange;
				else if (ylowhigh[1] < 0) posX = (ylowhigh[1] - minvalY)/yrange;
			}
			double posY = (ystart - minvalY)/yrange; // lower end of the y axis
			double posXStart = (xstart - minvalX)/xrange; // x position of the y axis at the smallest x tick value
			double posYZero = -minvalY/yrange;
			
			// draw the axis
			int oldThick = frame.getThick();
			frame.setThick(0);
			frame.setStrokePattern(null);
			// Two invisible points at the outer corners make the view's extent include the labels
			// and arrows, which lie outside 0..1.
			frame.addPoint(new double[] {dx,dy});
			frame.addPoint(new double[] {de,ds});
			frame.setThick(2);
			if (doAxisZero)
			{
				frame.addLine(new double[] {posXStart,posYZero},new double[] {de,posYZero});
				frame.addLine(new double[] {posXStart,posY},new double[] {posXStart,de});
			}
			else
			{
				frame.addLines(new double[] {de,0.0},new double[] {posX,posX});
				frame.addLines(new double[] {0,0.0},new double[] {posY-dp,de});
			}
			frame.setThick(oldThick);
			
			// draw arrow of x axis
			int[] face = new int[] {0,1,2}; 
			Color[] colors = new Color[] { Color.black, Color.black, Color.black };
			double[][] shape = null; 
			if (doAxisZero) shape = new double[][] { {posXStart-da,de}, {posXStart+0.006,de}, {posXStart,dg} };
			else shape = new double[][] { {-da,de}, {0.006,de}, {0,dg} };
			xShape s = new xShape(shape,face,colors);
			frame.addShape(s);
			
			// draw arrow of y axis
			if (doAxisZero) shape = new double[][] { {de,posYZero-0.006}, {de,posYZero+da}, {dg,posYZero} };
			else shape = new double[][] { {de,posX-0.006}, {de,posX+da}, {dg,posX} };
			s = new xShape(shape,face,colors);
			frame.addShape(s);
			
			// plot x ticks
			frame.setFont(font);
			int capCount = 0;
			double xt = xstart;
			// Ticks are accumulated by repeated addition, so float drift can drop the last tick
			// when it equals xend exactly.
			while (xt <= xend)
			{ 
				double xv = (xt - minvalX) / xrange;
				// Ticks left of the range or beyond the x-unit position are skipped but still
				// counted, so caps stay aligned with tick positions.
				if (xv >= 0 && xv <= dt)
				{
					if (doAxisZero) frame.addLine(new double[] {xv,posYZero - dp}, new double[] {xv,posYZero + dp});
					else frame.addLine(new double[] {xv,posX-dp}, new double[] {xv,posX+dp});		
					if (doGrid)
					{
						frame.setThick(1);
						frame.setStrokePattern(new float[] {0.4f,1.6f,});
						if (doAxisZero) frame.addLine(new double[] {xv,posY},new double[] {xv,dg});
						else frame.addLine(new double[] {xv,posY},new double[] {xv,dg});
						frame.setStrokePattern(null);
						frame.setThick(oldThick);
					}
					String caption = null;
					if (caps != null)
					{
						// With fewer captions than ticks the remaining ticks get a blank caption.
						if (capCount < caps.length) caption = caps[capCount]; 
						else caption = " ";
					}
					else caption = xFormat.sprintf(xformat,new xParam().put(xt));
					if (doAxisZero) frame.addText(caption,new double[] {xv,posYZero},new double[][] { {5,-0.5}, {25,0} });
					else frame.addText(caption,new double[] {xv,posX},new double[][] { {5,-0.5}, {25,0} } );
				}
				capCount++;	
				xt = xt + xinc;
			}
			if (unitX != null && unitX.length() > 0) 
			{
				frame.addText(unitX,new double[] {dt,posX},new double[][] { {0,-1}, {-10,0} });
			}

			// plot y ticks
			double yt = ystart;
			while (yt <= yend)
			{
				double yv = (yt - minvalY) / yrange; 
				if (yv <= dt)
				{
					if (doAxisZero) frame.addLine(new double[] {posXStart-dp,yv}, new double[] {posXStart+dp,yv});
					else frame.addLine(new double[] {-dp,yv}, new double[] {dp,yv});
					if (doGrid)
					{
						frame.setThick(1);
						frame.setStrokePattern(new float[] {0.4f,1.6f,});
						if (doAxisZero) frame.addLine(new double[] {posXStart,yv},new double[] {dg,yv});
						else frame.addLine(new double[] {0,yv},new double[] {dg,yv});
						frame.setStrokePattern(null);
						frame.setThick(oldThick);
					}
					String caption = xFormat.sprintf(yformat,new xParam().put(yt));
					if (doAxisZero) frame.addText(caption,new double[] {posXStart,yv},new double[][] { {20,-1}, {0,-0.4} });
					else frame.addText(caption,new double[] {0,yv},new double[][] { {20,-1}, {0,-0.4} });
				}
				yt = yt + yinc;
			}
			if (unitY != null && unitY.length() > 0) 
			{
				frame.addText(unitY,new double[] {0,1.13},new double[][] { {15,-1}, {0,0} });
			}
		}	
		
		// label functions
		Font labelFont = new Font("Times New Roman",Font.PLAIN,20);
		frame.setFont(labelFont);
		// Labels are counted from the last row, which must have as many columns as there are
		// series.
		for (int ii=0; ii<ypos[ypos.length-1].length; ii++) // for all lines, plot labels
		{
			frame.setColor(cols[ii%cols.length]);
			
			if (labPos == 0)
			{
				double[] pos = new double[] { 1.01,(ypos[ypos.length-1][ii] - minvalY)/yrange - 0.015}; // label at most right pos.
				if (labels != null && labels.length > ii)
				{ 
					if (labels[ii] != null && labels[ii].length() > 0)
						frame.addText(labels[ii],pos);
				}
				else frame.addText(""+ii,pos);
			}
			else if (labPos == 1)
			{
				if (labels != null && labels.length > ii)
				{
					if (labels[ii] != null && labels[ii].length() > 0)
					{
						// maxlen and legInd are fields, so the label length is measured once and
						// the legend row keeps advancing across calls; null entries are skipped.
						if (maxlen == 0) // get max label length
						{
							maxlen = 0;
							for (int mm=0; mm<labels.length; mm++)
								maxlen = labels[mm] != null && labels[mm].length() > maxlen ? labels[mm].length() : maxlen;
						}
						double[] pos = new double[] { 1.08 - maxlen*0.014,1.1-legInd*0.04}; // label at upper right
						frame.addText(labels[ii],pos);
					}
				}
				else
				{
					// Without labels the width of one character is used for numeric index labels.
					if (maxlen == 0)  maxlen = "8".length();
					double[] pos = new double[] { 1.08 - maxlen*0.014,1.1-legInd*0.04}; // label at upper right
					frame.addText(""+ii,pos);
				}
			}
			else if (labPos == 2) // labels in a row at the top
			{
				if (labels != null && labels.length > ii)
				{
					if (labels[ii] != null && labels[ii].length() > 0)
					{
						double offX = 0.04, offDefX = -50, offy = 0, offDy = 0; 
						for (int mm=0; mm<ii; mm++)
						{
							// Each earlier label shifts this one left in pixels by 7.5 per
							// character plus 40 of spacing, e.g. a 4-character predecessor adds
							// -70.
							if (labels[mm] != null)  offDefX += (-7.5*labels[mm].length()-40);
							offy += offDy;
						}
						double[] pos = new double[] { offX,1.1 };
						if (ii < ypos[ypos.length-1].length-1) // not last index?
							frame.addText(labels[ii]+",",pos,new double[][] { {offDefX,offy}, {0,0} } );
						else frame.addText(labels[ii],pos,new double[][] { {offDefX,offy}, {0,0} } );
					}
				}
				else
				{
					double offDefX = -50;
					for (int mm=0; mm<ii; mm++)  offDefX += (-7.5*(""+mm).length()-20);
					double[] pos = new double[] { 0.04,1.1 };
					if (ii < ypos[ypos.length-1].length-1) // not last index?
						frame.addText(""+ii+",",pos,new double[][] { {offDefX,0}, {0,0} } );
					else frame.addText(""+ii,pos,new double[][] { {offDefX,0}, {0,0} } );
				}
			}
			legInd++;
		}
		
		// label last numbers
		if (plotLastVal)
		{
			frame.setColor(Color.black);
			frame.setFont(font);
			String title = "last value";
			String format = "%8.5f %s";
			String prefix = "last value";
			// A single series prints one value; otherwise all last values are joined with commas.
			if (ypos[0].length == 1) // scalar magnitude
			{
				prefix = title+": ";
				String value = xFormat.sprintf(format,new xParam().
						put(ypos[ypos.length-1][0]).put(unitY));
				frame.addText(prefix+value,new double[] { 0.04,1.1 }) ;			
			}
			else // floating vector
			{
				prefix = title+"s: ";
				for (int ii=0; ii<ypos[ypos.length-1].length; ii++) 
				{
					prefix = prefix + xFormat.sprintf(format,new xParam().
							put(ypos[ypos.length-1][ii]).put(unitY));
					if (ii < ypos[ypos.length-1].length-1) prefix += ", ";
				}
				frame.addText(prefix,new double[] { 0.04,1.1 }) ;			
			}
		}
	}
	
	// ########################################## ####        xPlot <--> call instance      ####  ###############################
	public void plotFunct(double[] ypos, boolean keepNewRange)
	{
		double[][] xpos = new double[ypos.length][1];
		for (int ii=0; ii<ypos.length; ii++) xpos[ii][0] = ii;
		
		double[][] yposMat = new double[ypos.length][1];
		for (int ii=0; ii<ypos.length; ii++) yposMat[ii][0] = ypos[ii];
		
		plotFunct(xpos,yposMat,keepNewRange);
	}
	
	public void plotFunct(double[] ypos)
	{
		plotFunct(ypos,true);
	}
	
	public void plotFunct(double[] xpos, double[] ypos, boolean keepNewRange)
	{
		double[][] xposMat = new double[xpos.length][1];
		for (int ii=0; ii<xpos.length; ii++) xposMat[ii][0] = xpos[ii];
		
		double[][] yposMat = new double[ypos.length][1];
		for (int ii=0; ii<ypos.length; ii++) yposMat[ii][0] = ypos[ii];
		
		plotFunct(xposMat,yposMat,keepNewRange);
	}
	
	public void plotFunct(double[] xpos, double[] ypos)
	{
		plotFunct(xpos,ypos,true);
	}
	
	public void plotFunct(double[] xpos, double[][] ypos, boolean keepNewRange)
	{
		double[][] xposMat = new double[xpos.length][ypos[0].length];
		for (int jj=0; jj<ypos[0].length; jj++)
			for (int ii=0; ii<xpos.length; ii++)
				xposMat[ii][jj] = xpos[ii];
		
		plotFunct(xposMat,ypos,keepNewRange);
	}
	
	public void plotFunct(double[][] xpos, double[][] ypos)
	{
		plotFunct(xpos,ypos,true);
	}
	
	//-- main function called
	public void plotFunct(double[][] xpos, double[][] ypos, boolean keepNewRange)
	{
		if (xpos == null || ypos == null || xpos.length < 2 || ypos.length < 2) 
			return;

		// set scale
		int len = xpos.length < ypos.length ? xpos.length : ypos.length;		
		
		// prepare plotting
		if (cols == null)
			cols = new Color[] { Color.red, Color.blue, Color.green, Color.cyan, Color.magenta,
				Color.yellow, Color.orange, Color.pink, Color.black, Color.lightGray, Color.gray,
				Color.darkGray };
		
		double[][] xval = new double[ypos[0].length][len];
		double[][] yval = new double[ypos[0].length][len];
		double xrange = maxvalX - minvalX;
		double yrange = maxvalY - minvalY;
		
		// scale x values
		for (int jj=0; jj<xpos[0].length; jj++)
			for (int ii=0; ii<len; ii++) // for all lines
			{ 
				xval[jj][ii] = xpos[ii][jj];
				xval[jj][ii] = (xval[jj][ii] - minvalX)/xrange;
			}

		// scale y values
		for (int jj=0; jj<ypos[0].length; jj++)
			for (int ii=0; ii<len; ii++) // for all lines
			{
				yval[jj][ii] = (ypos[ii][jj] - minvalY) / yrange; 
			}
		
		// plot functions 
		for (int ii=0; ii<yval.length; ii++)
			frame.addLines(xval[ii],yval[ii]);
		frame.setColor(Color.black);
	}
	
	public void plotShape(double[][] val, Color col)
	{ 
		// Maps data coordinates of a polygon onto the current plot scale; vertices are used in the
		// given order.
		double[][] scale = new double[val.length][2];
		double xrange = maxvalX - minvalX;
		double yrange = maxvalY - minvalY;
		for (int ii=0; ii<val.length; ii++)
		{
			scale[ii][0] = (val[ii][0] - minvalX)/xrange;
			scale[ii][1] = (val[ii][1] - minvalY)/yrange;
		}
		
		int[] pat = new int[val.length];
		Color[] cols = new Color[val.length];
		for (int ii=0; ii<pat.length; ii++) 
		{ 	
			pat[ii] = ii; 
			cols[ii] = col; 
		}
		
		xShape shape = null; 
		if (col != null) shape = new xShape(scale,pat,cols);
		else shape = new xShape(scale,pat);
		// A zero translation is applied before adding the shape.
		frame.addShape(shape.trans(0.0,0.0));
		frame.setColor(Color.black);
	}

	// ########################################## ####     class methods        ####  ###############################
	
	/**
	  * Plots values relative to a single axis into a given xGeomView frame. 
	  * Connects values with lines.
	  * @param xpos x values to be plotted
	  * @param ypos y values to be plotted
	  * @param unitX string to be shown as unit of x axis
	  * @param unitY string to be shown as unit of y axis
	  * @param labels a string for each series to be shown as label
	  * @param labPos position of labels: 0 = next to last value, 1 = upper right, 2 = in a row at the top
	  * @param xrange plotting range of x values in percent of min->max (can be null)
	  * @param yrange plotting range of y values in actual values (can be null)
	  * @param posValsOnly let y range start at zero
	  * @param plotLastVal print the last values
	  * @param frame a xGeomView (or derived) frame where plotting function is assigned to
	  */
	public static void plotVals(double[] xpos, double[] ypos, String unitX, String unitY, 
			String[] labels, int labPos, double[] xrange, double[] yrange, boolean posValsOnly,
			boolean plotLastVal, xGeomView frame)
	{
		double[][] xposMat = new double[xpos.length][1];
		for (int ii=0; ii<xpos.length; ii++) xposMat[ii][0] = xpos[ii];
		
		double[][] yposMat = new double[ypos.length][1];
		for (int ii=0; ii<ypos.length; ii++) yposMat[ii][0] = ypos[ii];
		
		frame.setThick(1);
		frame.setStrokePattern(null);

		plotVals(xposMat,yposMat,unitX,unitY,labels,labPos,xrange,yrange,posValsOnly,plotLastVal,frame);
	}
	
	public static void plotVals(double[] xpos, double[][] ypos, String unitX, String unitY, 
			String[] labels, int labPos, double[] xrange, double[] yrange, boolean posValsOnly,
			boolean plotLastVal, xGeomView frame)
	{
		double[][] xposMat = new double[xpos.length][ypos[0].length];
		for (int jj=0; jj<ypos[0].length; jj++)
			for (int ii=0; ii<xpos.length; ii++)
				xposMat[ii][jj] = xpos[ii];
		
		frame.setThick(1);
		frame.setStrokePattern(null);
		
		plotVals(xposMat,ypos,unitX,unitY,labels,labPos,xrange,yrange,posValsOnly,plotLastVal,frame);
	}
	
	public static void plotVals(double[][] xpos, double[][] ypos, String unitX, String unitY, 
			String[] labels, int labPos, double[] xrange, double[] yrange, boolean posValsOnly,
			boolean plotLastVal, xGeomView frame)
	{
		plotVals(xpos,ypos,unitX,unitY,labels,labPos,xrange,yrange,posValsOnly,plotLastVal,true,frame);
	}

	public static void plotVals(double[][] xpos, double[][] ypos, String unitX, String unitY, 
			String[] labels, int labPos, double[] xrange, double[] yrange, boolean posValsOnly,
			boolean plotLastVal, boolean doGrid, xGeomView frame)
	{
		plotVals(xpos,ypos,unitX,unitY,labels,labPos,xrange,yrange,posValsOnly,plotLastVal,doGrid,frame,false);
	}	
	
	public static void plotVals(double[][] xpos, double[][] ypos, String unitX, String unitY, 
			String[] labels, int labPos, double[] xrange, double[] yrange, boolean posValsOnly,
			boolean plotLastVal, boolean doGrid, xGeomView frame, boolean plotBullets)
	{
		// The static variants reset and clear the given frame first, so each call draws a complete
		// plot on its own.
		if (xpos == null || ypos == null || xpos.length < 2 || ypos.length < 2) 
			return;
		
		// reset frame
		frame.setBorder(0.0,0.0);
		frame.setPaintOrder("pgls");
		frame.setRel(false);
		frame.setNumXY(1,1);
		frame.setPosXY(0,0);
		frame.setMouseAct(true,true);
		frame.clearAll();	
	
		// graphics constants
		final double dx = -0.12;
		final double dy = -0.05;
		final double dt = 1.1;		// limit for ticks and position of x unit
		final double de = 1.12;		// end of axis
		final double dg = 1.14;		// arrow tip and end of grid lines
		final double ds = 1.19;
		final double dp = 0.01;
		final double da = 0.004;
		
		// set scale
		int len = xpos.length < ypos.length ? xpos.length : ypos.length;		
		
		// Local range, separate from any instance fields, so static calls leave no state behind.
		double minvalX = Double.MAX_VALUE;
		double maxvalX = -Double.MAX_VALUE;
		double minvalY = Double.MAX_VALUE;
		double maxvalY = -Double.MAX_VALUE;
		// get values range
		boolean existNumX = false, existNumY = false;
		for (int ii=0; ii<len; ii++) // for all lines
			for (int jj=0; jj<ypos[ii].length; jj++) // for each line
			{
				if (existNumX == false && Double.isNaN(xpos[ii][jj]) == false 
						&& Double.isInfinite(xpos[ii][jj]) == false)
					existNumX = true;
				if (existNumY == false && Double.isNaN(ypos[ii][jj]) == false
						&& Double.isInfinite(ypos[ii][jj]) == false )
					existNumY = true; 
				if (xpos[ii][jj] < minvalX) minvalX = xpos[ii][jj];
				if (xpos[ii][jj] > maxvalX) maxvalX = xpos[ii][jj];
				if (ypos[ii][jj] < minvalY) minvalY = ypos[ii][jj];
				if (ypos[ii][jj] > maxvalY) maxvalY = ypos[ii][jj];
			}
		if (existNumX == false) //nan only?
		{
			minvalX = 0;
			maxvalX = 0;
		}
		if (existNumY == false) //nan only?
		{
			minvalY = 0;
			maxvalY = 0;
		}
		if (maxvalY - minvalY < 1e-100) // zero range?
		{
			maxvalY = minvalY+1.0;
			minvalY = minvalY-1.0;
		}
		
		// crop value range?
		if (yrange != null)
		{
			minvalY = yrange[0];
			maxvalY = yrange[1];
		}
		// posValsOnly only moves the lower y bound to zero; the upper bound stays at the data
		// maximum or the given crop.
		if (posValsOnly) minvalY = 0;
		if (xrange != null)
		{ 
			double lowX = minvalX+(xrange[0]/100.0)*(maxvalX-minvalX);
			double highX = minvalX+(xrange[1]/100.0)*(maxvalX-minvalX);
			minvalX = lowX;
			maxvalX = highX;
		}
		
		// prepare plotting
		Color[] cols = new Color[] { Color.red, Color.blue, Color.green, Color.cyan, Color.magenta,
			Color.yellow, Color.orange, Color.pink, Color.black, Color.lightGray, Color.gray,
			Color.darkGray };
		
		double[][] xval = new double[xpos[0].length][len];
		double[][] yval = new double[ypos[0].length][len];
		double xrangeVal = maxvalX - minvalX;
		double yrangeVal = maxvalY - minvalY;
		
		// scale x values
		for (int jj=0; jj<xpos[0].length; jj++)
			for (int ii=0; ii<len; ii++) // for all lines
			{ 
				xval[jj][ii] = xpos[ii][jj];
				if (xval[jj][ii] < minvalX) xval[jj][ii] = Double.NaN;
				else if (xval[jj][ii] > maxvalX) xval[jj][ii] = Double.NaN;
				else xval[jj][ii] = (xval[jj][ii] - minvalX)/xrangeVal;
			}

		// scale y values
		for (int jj=0; jj<ypos[0].length; jj++)
			for (int ii=0; ii<len; ii++) // for all lines
			{
				if (ypos[ii][jj] < minvalY - yrangeVal/10.0) yval[jj][ii] = Double.NaN;
				else if (ypos[ii][jj] > maxvalY + yrangeVal/10.0) yval[jj][ii] = Double.NaN;
				else yval[jj][ii] = (ypos[ii][jj] - minvalY) / yrangeVal; 
			}
		
		// plot functions 
		frame.setThick(1);
		for (int ii=0; ii<yval.length; ii++)
		{ 
			frame.setColor(cols[ii%cols.length]);
			if (plotBullets) frame.addPoints(xval[ii],yval[ii]);
			else frame.addLines(xval[ii],yval[ii]);
		}
		frame.setColor(Color.black);
		
		// plot scale
		int numTicksX = 5;
		int numTicksY = 5;
		Object[] xticks = calcTicks(numTicksX,minvalX,maxvalX);
		double xstart = ((Double)xticks[0]).doubleValue(); 
		double xend = ((Double)xticks[1]).doubleValue(); 
		double xinc = ((Double)xticks[2]).doubleValue(); 
		int xnum = ((Integer)xticks[3]).intValue();
		int xdigits = ((Integer)xticks[4]).intValue();
		int xdecimals = ((Integer)xticks[5]).intValue();
		String xformat = (String)xticks[6];
		Object[] yticks = calcTicks(numTicksY,minvalY,maxvalY);
		double ystart = ((Double)yticks[0]).doubleValue(); 
		double yend = ((Double)yticks[1]).doubleValue(); 
		double yinc = ((Double)yticks[2]).doubleValue(); 
		int ynum = ((Integer)yticks[3]).intValue();
		int ydigits = ((Integer)yticks[4]).intValue();
		int ydecimals = ((Integer)yticks[5]).intValue();
		String yformat = (String)yticks[6];

		// draw scale
		// first evaluate position of x axis
		double posX = (ystart - minvalY)/yrangeVal; // set default to smallest y tick value
		if (yrange != null) // in crop y range mode
		{
			if (yrange[0] > 0) posX = (yrange[0] - minvalY)/yrangeVal;
			else if (yrange[1] < 0) posX = (yrange[1] - minvalY)/yrangeVal;
		}
		double posY = (ystart - minvalY)/yrangeVal; // lower end of the y axis
		
		// draw the axis
		frame.setThick(0);
		frame.addPoint(new double[] {dx,dy});
		frame.addPoint(new double[] {de,ds});
		frame.setThick(2);
		frame.addLines(new double[] {de,0},new double[] {posX,posX});
		frame.addLines(new double[] {0,0},new double[] {posY-dp,de});
		
		// draw arrow of x axis
		int[] face = new int[] {0,1,2}; 
		Color[] colors = new Color[] { Color.black, Color.black, Color.black };
		double[][] shape = new double[][] { {-da,de}, {0.006,de}, {0,dg} }; 
		xShape s = new xShape(shape,face,colors);
		frame.addShape(s);
		
		// draw arrow of y axis
		shape = new double[][] { {de,posX-0.006}, {de,posX+da}, {dg,posX} }; 
		s = new xShape(shape,face,colors);
		frame.addShape(s);
		
		// plot x ticks
		Font font = new Font("Times New Roman",Font.PLAIN,16);
		frame.setFont(font);
		double xt = xstart;
		while (xt <= xend)
		{ 
			double xv = (xt - minvalX) / xrangeVal;
			if (xv <= dt)
			{
				frame.addLine(new double[] {xv,posX-dp}, new double[] {xv,posX+dp});
				if (doGrid)
				{
					frame.setThick(1);
					frame.setStrokePattern(new float[] {0.4f,1.6f,});
					frame.addLine(new double[] {xv,posY},new double[] {xv,dg});
					frame.setStrokePattern(null);
					frame.setThick(2);
				}
				String caption = xFormat.sprintf(xformat,new xParam().put(xt));
				frame.addText(caption,new double[] {xv,posX},new double[][] { {5,-0.5}, {25,0} } );
			}
			xt = xt + xinc;
		}
		if (unitX != null && unitX.length() > 0) 
		{
			frame.addText(unitX,new double[] {dt,posX},new double[][] { {0,-1}, {-10,0} });
		}

		// plot y ticks
		double yt = ystart;
		while (yt <= yend)
		{
			double yv = (yt - minvalY) / yrangeVal; 
			if (yv <= dt)
			{
				frame.addLine(new double[] {-dp,yv}, new double[] {dp,yv});
				if (doGrid)
				{
					frame.setThick(1);
					frame.setStrokePattern(new float[] {0.4f,1.6f,});
					frame.addLine(new double[] {0,yv},new double[] {dg,yv});
					frame.setStrokePattern(null);
					frame.setThick(2);
				}
				String caption = xFormat.sprintf(yformat,new xParam().put(yt));
				frame.addText(caption,new double[] {0,yv},new double[][] { {20,-1}, {0,-0.4} });
			}
			yt = yt + yinc;
		}
		if (unitY != null && unitY.length() > 0) 
		{
			frame.addText(unitY,new double[] {0,1.13},new double[][] { {15,-1}, {0,0} });
		}

		// label functions
		frame.setFont(new Font("Times New Roman",Font.PLAIN,20));
		for (int ii=0; ii<ypos[ypos.length-1].length; ii++) // for all lines, plot labels
		{
			frame.setColor(cols[ii%cols.length]);
			
			if (labPos == 0)
			{
				double[] pos = new double[] { 1.01,(ypos[ypos.length-1][ii] - minvalY)/yrangeVal - 0.015}; // label at most right pos.
				if (labels != null && labels.length > ii)
				{ 
					if (labels[ii] != null && labels[ii].length() > 0)
						frame.addText(labels[ii],pos);
				}
				else frame.addText(""+ii,pos);
			}
			else if (labPos == 1)
			{
				if (labels != null && labels.length > ii)
				{
					if (labels[ii] != null && labels[ii].length() > 0)
					{
						int maxlen = 0; // get max label length
						for (int mm=0; mm<labels.length; mm++)
							maxlen = labels[mm] != null && labels[mm].length() > maxlen ? labels[mm].length() : maxlen;
						double[] pos = new double[] { 1.08 - maxlen*0.014,1.1-ii*0.04}; // label at upper right
						frame.addText(labels[ii],pos);
					}
				}
				else
				{
					int maxlen = "8".length();
					double[] pos = new double[] { 1.08 - maxlen*0.014,1.1-ii*0.04}; // label at upper right
					frame.addText(""+ii,pos);
				}
			}
			else if (labPos == 2) // labels in a row at the top
			{
				if (labels != null && labels.length > ii)
				{
					if (labels[ii] != null && labels[ii].length() > 0)
					{
						double offX = 0.04, offDefX = -50, offy = 0, offDy = 0;
						for (int mm=0; mm<ii; mm++)
						{
							if (labels[mm] != null)  offDefX += (-7.5*labels[mm].length()-40);
							offy += offDy;
						}
						double[] pos = new double[] { offX,1.1 };
						if (ii < ypos[ypos.length-1].length-1) // not last index?
							frame.addText(labels[ii]+",",pos,new double[][] { {offDefX,offy}, {0,0} } );
						else frame.addText(labels[ii],pos,new double[][] { {offDefX,offy}, {0,0} } );
					}
				}
				else
				{
					double offX = 0.04, offDefX = -50, offy = 0, offDy = 0;
					for (int mm=0; mm<ii; mm++)
					{
						// Offsets are accumulated from the labels, or the index where there is none,
						// with 20 rather than 40 spacing.
						if (labels != null && mm < labels.length && labels[mm] != null)
							offDefX += (-7.5*labels[mm].length()-20);
						else offDefX += (-7.5*(""+mm).length()-20);
						offy += offDy;
					}		
					double[] pos = new double[] { offX,1.1 };
					if (ii < ypos[ypos.length-1].length-1) // not last index?
						frame.addText(""+ii+",",pos,new double[][] { {offDefX,offy}, {0,0} } );
					else frame.addText(""+ii,pos,new double[][] { {offDefX,offy}, {0,0} } );
				}
			}
		}
		
		// label last numbers
		if (plotLastVal)
		{
			frame.setColor(Color.black);
			frame.setFont(font);
			String title = "last value";
			String format = "%8.5f %s";
			String prefix = "last value";
			if (ypos[0].length == 1) // scalar magnitude
			{
				prefix = title+": ";
				String value = xFormat.sprintf(format,new xParam().
						put(ypos[ypos.length-1][0]).put(unitY));
				frame.addText(prefix+value,new double[] { 0.04,1.1 }) ;			
			}
			else // floating vector
			{
				prefix = title+"s: ";
				for (int ii=0; ii<ypos[ypos.length-1].length; ii++) 
				{
					prefix = prefix + xFormat.sprintf(format,new xParam().
							put(ypos[ypos.length-1][ii]).put(unitY));
					if (ii < ypos[ypos.length-1].length-1) prefix += ", ";
				}
				frame.addText(prefix,new double[] { 0.04,1.1 }) ;			
			}
		}
	}
	
	/**
	  * Plots time-dependent values relative to the standard axis into a given 
	  * xGeomView frame. 
	  * Connects values with lines.
	  * @param time time of each value row
	  * @param val values to be plotted
	  * @param unit index into descript for each value
	  * @param descript unit descriptions
	  * @param xrange plotting range of time in percent of min->max (can be null)
	  * @param yrange plotting range of values in actual values (can be null)
	  * @param posValsOnly let y range start at zero
	  * @param plotLastVal print the last values
	  * @param frame a xGeomView (or derived) frame where plotting function is assigned to
	  */
	public static void plotDatVals(Date[] time, double[][] val, int[][] unit, 
			String[] descript, double[] xrange, double[] yrange, boolean posValsOnly,
			boolean plotLastVal, xGeomView frame)
	{
		plotDatVals(time,val,unit,descript,xrange,yrange,posValsOnly,plotLastVal,true,frame);
	}
	
	/**
	  * Plots time-dependent values relative to the standard axis into a given 
	  * xGeomView frame. 
	  * Connects values with lines.
	  * @param time time of each value row
	  * @param val values to be plotted
	  * @param unit index into descript for each value
	  * @param descript unit descriptions
	  * @param xrange plotting range of time in percent of min->max (can be null)
	  * @param yrange plotting range of values in actual values (can be null)
	  * @param posValsOnly let y range start at zero
	  * @param plotLastVal print the last values
	  * @param doGrid render grid
	  * @param frame a xGeomView (or derived) frame where plotting function is assigned to
	  */
	public static void plotDatVals(Date[] time, double[][] val, int[][] unit, 
			String[] descript, double[] xrange, double[] yrange, boolean posValsOnly,
			boolean plotLastVal, boolean doGrid, xGeomView frame)
	{
		// Time and values are paired by row; every row of val is expected to hold the same number
		// of series, and unit must have at least as many rows as val.
		if (time == null || val == null || time.length < 2 || val.length < 2) 
			return;

		// reset frame
		frame.setBorder(0.0,0.0);
		frame.setPaintOrder("pgls");
		frame.setRel(false);
		frame.setNumXY(1,1);
		frame.setPosXY(0,0);
		frame.setMouseAct(true,true);
		frame.clearAll();	

		// graphic constants
		final double dx = -0.12;
		final double dy = -0.05;
		final double dt = 1.1;		// limit for ticks and position of x unit
		final double de = 1.12;		// end of axis
		final double dg = 1.14;		// arrow tip
		final double ds = 1.19;
		final double dp = 0.01;
		final double da = 0.004;
		
		// set scale
		int len = time.length < val.length ? time.length : val.length;
		// Smallest gap between successive timestamps; it is computed but not used for drawing.
		long minTimeInterv = time[1].getTime() - time[0].getTime();
		for (int ii=0; ii<len-1; ii++) // get min interval
			if (time[ii+1].getTime() - time[ii].getTime() < minTimeInterv)
				minTimeInterv = (time[ii+1].getTime() - time[ii].getTime());
		
		// Time range is kept in milliseconds as long so large epoch values lose no precision
		// before scaling.
		long minvalX = Long.MAX_VALUE;
		long maxvalX = Long.MIN_VALUE;
		double minvalY = Double.MAX_VALUE;
		double maxvalY = -Double.MAX_VALUE;
		// get values range
		boolean existNumY = false;
		for (int ii=0; ii<len; ii++) // for all lines (all series have same length)
		{
			if (time[ii].getTime() < minvalX) minvalX = time[ii].getTime();
			if (time[ii].getTime() > maxvalX) maxvalX = time[ii].getTime();
			for (int jj=0; jj<val[ii].length; jj++) // for each line
			{
				if (existNumY == false && Double.isNaN(val[ii][jj])==false
						&& Double.isInfinite(val[ii][jj])==false )
					existNumY = true; 
				if (val[ii][jj] < minvalY) minvalY = val[ii][jj];
				if (val[ii][jj] > maxvalY) maxvalY = val[ii][jj];
			}
		}
		if (existNumY == false) //nan only?
		{
			minvalY = 0;
			maxvalY = 0;
		}
		if (maxvalY - minvalY < 1e-100) // zero range?
		{
			maxvalY = minvalY+1.0;
			minvalY = minvalY-1.0;
		}
		
		// crop value range?
		if (yrange != null)
		{
			minvalY = yrange[0];
			maxvalY = yrange[1];
		}
		if (posValsOnly) minvalY = 0;
		if (xrange != null)
		{ 
			// Percent cropping of time, truncated to whole milliseconds.
			long lowX = (long)(minvalX+(xrange[0]/100.0)*(maxvalX-minvalX));
			long highX = (long)(minvalX+(xrange[1]/100.0)*(maxvalX-minvalX));
			minvalX = lowX;
			maxvalX = highX;
		}
		
		// prepare plotting
		Color[] cols = new Color[] { Color.red, Color.blue, Color.green, Color.cyan, Color.magenta,
			Color.yellow, Color.orange, Color.pink, Color.black, Color.lightGray, Color.gray,
			Color.darkGray };
		
		double[] xval = new double[len];
		double[][] yval = new double[val[0].length][len];
		// Identical timestamps give a zero range and division by zero in the scaling below.
		long xrangeVal = maxvalX - minvalX;
		double yrangeVal = maxvalY - minvalY;
		
		// scale x values
		for (int ii=0; ii<len; ii++) // for all lines
		{ 
			xval[ii] = time[ii].getTime();
			if (xval[ii] < minvalX) xval[ii] = Double.NaN;
			else if (xval[ii] > maxvalX) xval[ii] = Double.NaN;
			else xval[ii] = (xval[ii] - minvalX)/xrangeVal;
		}

		// scale y values
		for (int jj=0; jj<val[0].length; jj++)
			for (int ii=0; ii<len; ii++) // for all lines
			{
				if (val[ii][jj] < minvalY - yrangeVal/10.0) yval[jj][ii] = Double.NaN;
				else if (val[ii][jj] > maxvalY + yrangeVal/10.0) yval[jj][ii] = Double.NaN;
				else yval[jj][ii] = (val[ii][jj] - minvalY) / yrangeVal; 
			}
		
		// plot functions 
		frame.setThick(1);
		for (int ii=0; ii<yval.length; ii++)
		{ 
			frame.setColor(cols[ii%cols.length]);
			frame.addLines(xval,yval[ii]);
		}
		frame.setColor(Color.black);
		
		// plot scale
		long timeScale = 1000*60, minPassed = (maxvalX-minvalX)/timeScale;
		String timeUnit = "[min]";
		if (minPassed > 60)
		{ 
			timeScale = timeScale*60;
			minPassed = minPassed/60;
			timeUnit = "[hours]";
			if (minPassed > 24)
			{
				timeScale = timeScale*24;
				minPassed = minPassed/24;
				timeUnit = "[days]";
			}
		}
		int numTicksX = 5;
		int numTicksY = 5;
		// Time ticks are measured from the first shown instant in the chosen unit, so the axis
		// starts at zero.
		Object[] xticks = calcTicks(numTicksX,0,((double)maxvalX-(double)minvalX)/timeScale); // time ticks start at zero
		double xstart = ((Double)xticks[0]).doubleValue(); 
		double xend = ((Double)xticks[1]).doubleValue();
		double xinc = ((Double)xticks[2]).doubleValue(); 
		int xnum = ((Integer)xticks[3]).intValue();
		int xdigits = ((Integer)xticks[4]).intValue();
		int xdecimals = ((Integer)xticks[5]).intValue();
		String xformat = (String)xticks[6];
		Object[] yticks = calcTicks(numTicksY,minvalY,maxvalY);
		double ystart = ((Double)yticks[0]).doubleValue(); 
		double yend = ((Double)yticks[1]).doubleValue(); 
		double yinc = ((Double)yticks[2]).doubleValue(); 
		int ynum = ((Integer)yticks[3]).intValue();
		int ydigits = ((Integer)yticks[4]).intValue();
		int ydecimals = ((Integer)yticks[5]).intValue();
		String yformat = (String)yticks[6];

		// draw scale
		// first evaluate position of x axis
		double posX = (ystart - minvalY)/yrangeVal; // set default to smallest y tick value
		if (yrange != null) // in crop y range mode
		{
			if (yrange[0] > 0) posX = (yrange[0] - minvalY)/yrangeVal;
			else if (yrange[1] < 0) posX = (yrange[1] - minvalY)/yrangeVal;
		}
		double posY = (ystart - minvalY)/yrangeVal; // lower end of the y axis
		
		// draw the axis
		frame.setThick(0);
		frame.addPoint(new double[] {dx,dy});
		frame.addPoint(new double[] {de,ds});
		frame.setThick(2);
		frame.addLines(new double[] {de,0},new double[] {posX,posX});
		frame.addLines(new double[] {0,0},new double[] {posY-dp,de});
		
		// draw arrow of x axis
		int[] face = new int[] {0,1,2}; 
		Color[] colors = new Color[] { Color.black, Color.black, Color.black };
		double[][] shape = new double[][] { {-da,de}, {0.006,de}, {0,dg} }; 
		xShape s = new xShape(shape,face,colors);
		frame.addShape(s);
		
		// draw arrow of y axis
		shape = new double[][] { {de,posX-0.006}, {de,posX+da}, {dg,posX} }; 
		s = new xShape(shape,face,colors);
		frame.addShape(s);
		
		// plot x ticks
		Font font = new Font("Times New Roman",Font.PLAIN,16);
		frame.setFont(font);
		// The zero tick is skipped; the loop starts one step in and runs up to the span of the
		// tick range.
		double xt = xinc;
		while (xt <= xend - xstart)
		{
			// Converts a tick in the chosen unit back to the 0..1 scale: with hours, tick 2 over a
			// 4-hour span gives 0.5.
			double xv = timeScale*xt/(maxvalX-minvalX);
			double yLast = (yend - minvalY)/yrangeVal;
			if (xv <= dt)
			{
				frame.addLine(new double[] {xv,posX-dp}, new double[] {xv,posX+dp});
				if (doGrid)
				{
					frame.setColor(new Color(192,192,192));
					frame.setThick(1);
					frame.addLine(new double[] {xv,posX+dp},new double[] {xv,yLast});
					frame.setColor(new Color(240,240,240));
					for (int jj=1; jj<5; jj++) // minor grid lines
					{
						// Four lighter minor lines between this tick and the previous one, at
						// fifths of the step.
						double xMinor = timeScale*(xt - jj*xinc/5.0)/(maxvalX-minvalX);
						frame.addLine(new double[] {xMinor,posX+dp},new double[] {xMinor,yLast});
					}
					frame.setColor(Color.black);
					frame.setThick(2);
				}
				String caption = null;
				// Steps above 5 are printed without decimals, smaller ones with one.
				if (xinc > 5) caption = xFormat.sprintf("%d",new xParam().put(xt));
				else caption = xFormat.sprintf("%.1f",new xParam().put(xt));
				frame.addText(caption,new double[] {xv,posX},new double[][] { {5,-0.5}, {25,0} } );
			}
			xt = xt + xinc;
		}
		frame.addText("t "+timeUnit,new double[] {dt,posX},new double[][] { {0,-1}, {-10,0} });

		// plot y ticks
		double yt = ystart;
		while (yt <= yend)
		{
			double xLast = timeScale*xend / (maxvalX-minvalX);
			double yv = (yt - minvalY) / yrangeVal; 
			if (yv <= dt)
			{
				frame.addLine(new double[] {-dp,yv}, new double[] {dp,yv});
				if (doGrid)
				{
					frame.setColor(new Color(192,192,192));
					frame.setThick(1);
					frame.addLine(new double[] {dp,yv},new double[] {xLast,yv});
					frame.setColor(new Color(240,240,240));
					for (int jj=1; jj<5; jj++) // minor grid lines
					{
						double yMinor = (yt - minvalY - jj*yinc/5.0) / yrangeVal;
						frame.addLine(new double[] {dp,yMinor},new double[] {xLast,yMinor});
					}
					frame.setColor(Color.black);
					frame.setThick(2);
				}
				String caption = xFormat.sprintf(yformat,new xParam().put(yt));
				frame.addText(caption,new double[] {0,yv},new double[][] { {20,-1}, {0,-0.4} });
			}
			yt = yt + yinc;
		}
		// The y axis caption comes from the unit of the first value of the first row.
		frame.addText(descript[unit[0][0]],new double[] {0,1.13},new double[][] { {15,-1}, {0,0} });

		// label functions
		frame.setFont(new Font("Times New Roman",Font.PLAIN,20));
		for (int ii=0; ii<val[val.length-1].length; ii++) // for all lines, plot labels
		{
			frame.setColor(cols[ii%cols.length]);
			double[] pos = new double[] { 1.01,(val[val.length-1][ii] - minvalY)/yrangeVal - 0.015}; // label at most right pos.
			frame.addText(""+ii,pos);
		}
		
		// label last numbers
		if (plotLastVal)
		{
			frame.setColor(Color.black);
			frame.setFont(font);
			String title = "last value";
			String format = "%8.5f %s";
			// Unit index 3 switches the last-value format to integers.
			if (unit[val.length-1][0] == 3) format = "%8d %s";
			String prefix = "last value";
			if (val[0].length == 1) // scalar magnitude
			{
				prefix = title+": ";
				String value = xFormat.sprintf(format,new xParam().
						put(val[val.length-1][0]).put(descript[unit[val.length-1][0]]));
				frame.addText(prefix+value,new double[] { 0.04,1.1 }) ;			
			}
			else // floating vector
			{
				prefix = title+"s: ";
				for (int ii=0; ii<val[val.length-1].length; ii++) 
				{
					prefix = prefix + xFormat.sprintf(format,new xParam().
							put(val[val.length-1][ii]).put(descript[unit[val.length-1][ii]]));
					if (ii < val[val.length-1].length-1) prefix += ", "; 
				}
				frame.addText(prefix,new double[] { 0.04,1.1 }) ;			
			}
		}
	}
	
	// ###################### ####                  calcTicks               ####  ###############################
	/**
	 * Computes values for normal scale render functions.  
	 * Output calcTicks(numTicks,min,max) is an array of the following objects:  
	 *	output[0] = starting value for formatted printing
	 *	output[1] = stopping value for formatted printing
	 *	output[2] = increment value for formatted printing
	 *	output[3] = number of ticks
	 *	output[4] = number of total digits to print
	 *	output[5] = number of digits past the decimal point [0 means integer format]
	 *	output[6] = String representing format of number  
	 */
	public static Object[] calcTicks(int numTicks, double min, double max) 
	{
		// Returns tick layout for the closed range [min,max]; numTicks is only a target, the
		// returned count follows from the rounded step. A zero range is widened to 1 so the
		// logarithm below stays finite.
		double range = max - min;
		if (range == 0) range = 1;
		double unroundedTickSize = range/numTicks;
		// Power of ten not above the raw step, e.g. range 37 over 5 ticks gives a raw step 7.4 and
		// pow10x 1.
		double pow10x = Math.pow(10.0, Math.floor(Math.log(unroundedTickSize)/Math.log(10.0)));
		// Leading digit of the raw step, rounded; 7.4 gives 7, which is nearest to step 5 below,
		// so the tick step becomes 5.
		double mantissa = Math.round(unroundedTickSize/pow10x);
		
		// choose the nearest step of 1, 2, 5 or 10 times the power of ten
		int[] steps = new int[] {1,2,5,10};
		int best = 0;
		for (int ii=0; ii<steps.length; ii++)
			if (Math.abs(steps[ii]-mantissa) < Math.abs(steps[best]-mantissa)) best = ii;
		double roundedTickSize = pow10x*steps[best];
		
		// Walks from zero in whole steps until startTick is the largest multiple of the step not
		// above min, so tick values are multiples of the step rather than offsets from min. With a
		// tiny step and a far range these loops run many times.
		double startTick = 0;
		while (startTick < min) startTick += roundedTickSize;
		while (startTick > min) startTick -= roundedTickSize;
		// Same walk from zero for the smallest multiple of the step not below max; e.g. min 4, max
		// 46, step 10 gives start 0 and end 50.
		double endTick = 0;
		while (endTick > max) endTick -= roundedTickSize;
		while (endTick < max) endTick += roundedTickSize;
		
		// Counts both end ticks, so 0..50 in steps of 10 gives 6.
		numTicks = (int)((endTick-startTick)/roundedTickSize + 1.0);
		
		// computes total number of digits to be used in the format
		int total = 1;
		// Integer digits from the end tick: 50 gives ceil(log10 50)+1 = 3. Below 1 the floor
		// branch applies and the result is held at least 1.
		if (endTick >= 1) 
			total = (int)Math.max((Math.ceil(Math.log(endTick)/Math.log(10))+1),1.0);
		else 
			total = (int)Math.max((Math.floor(Math.log(endTick)/Math.log(10))+1),1.0);
		
		// computes total number of digits past decimal point to be used in the format
		int rightSide = 0;
		// Decimals from the step: steps of 1 or more give 0, a step of 0.05 gives floor(log10
		// 0.05) = -2, so 2 decimals.
		if (roundedTickSize >= 1) 
			rightSide = (int)Math.max(-(Math.ceil(Math.log(roundedTickSize)/Math.log(10))),0);
		else 
			rightSide = (int)Math.max(-(Math.floor(Math.log(roundedTickSize)/Math.log(10))),0);

		String format = null;
		// Width adds one for the point and one for a sign, e.g. total 1, rightSide 2 gives
		// "%5.2f"; with no decimals an integer format is used.
		if (rightSide > 0) format = "%"+(total+rightSide+1+1)+"."+rightSide+"f";
		else format = "%"+total+"d";
		
		// Callers cast by position, so order and boxed types must stay as listed in the doc
		// comment.
		return new Object[] {
			new Double(startTick),
			new Double(endTick),
			new Double(roundedTickSize),
			new Integer(numTicks),
			new Integer(total),
			new Integer(rightSide), 
			format
		};
	}
	
}
