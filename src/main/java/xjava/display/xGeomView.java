package xjava.display;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;

import de.erichseifert.vectorgraphics2d.VectorGraphics2D;
import de.erichseifert.vectorgraphics2d.eps.EPSProcessor;
import de.erichseifert.vectorgraphics2d.util.PageSize;
import xjava.geometry.xShape;

/**
 * A view of points, lines, filled shapes and text in world coordinates (y upward). The view is
 * split into nx x ny panes; each pane fits the bounding box of everything added to it. Either a
 * window (title constructors) that repaints as elements are added, or an off-screen view
 * (file constructor) that plotNow() writes as .eps or .png.
 */
public class xGeomView
{
	public boolean exitOnClose = false;	// closing the window ends the program
	public double fakty = 1.0;			// scale factor of the font sizes

	private JFrame win = null;			// only for the window constructors
	private JComponent panel = null;
	private int wid, hei;				// size of the off-screen view
	private String file = null;

	// state applied to elements added afterwards
	private Color col = Color.black;
	private Font font = new Font("SansSerif",Font.PLAIN,12);
	private int thick = 1;
	private float[] dash = null;

	private int nx = 1, ny = 1, px = 0, py = 0;	// panes and current pane
	private double bordX = 0, bordY = 0;		// border as fraction of the box size
	private String order = "pgls";				// paint order: points, shapes (geometry), lines, strings
	private double[] marg = new double[4];		// pixel margins left, right, top, bottom
	private double shX = 0, shY = 0;			// pixel offset (y downward)
	private final ArrayList<El> els = new ArrayList<El>();

	/** One added element: kind 'p' points, 'g' shape, 'l' polyline, 's' text. */
	private static class El
	{
		/**
		 * A snapshot of the state when the element is added; the coordinate arrays are kept by
		 * reference, not copied.
		 */
		char kind; int pane; double[] xs, ys; Color col; Font font; int thick; float[] dash;
		String text; double[][] off;
	}

	/** A window of default size. */
	public xGeomView(String title)
	{
		this(title,600,600);
	}

	/** A window whose drawing area is w x h. */
	public xGeomView(String title, int w, int h)
	{
		win = new JFrame(title);
		panel = new JComponent() {
			protected void paintComponent(Graphics g)
			{
				paintView((Graphics2D)g,getWidth(),getHeight());
			}
		};
		panel.setPreferredSize(new Dimension(w,h));
		win.add(panel);
		win.pack();
		// The window is only disposed; the listener reads exitOnClose at closing time, so the
		// field may be set after construction.
		win.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		win.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e)
			{
				if (exitOnClose) System.exit(0);
			}
		});
		// The window shows at once and repaints after each element is added.
		win.setVisible(true);
	}

	/** An off-screen view of w x h pixels that plotNow() writes to file (.eps, else .png). */
	public xGeomView(int w, int h, String file)
	{
		wid = w; hei = h; this.file = file;
	}

	/**
	 * Only for window views; win stays null for the off-screen view.
	 */
	public void setSize(int w, int h) { win.setSize(w,h); }
	public void setLocation(int x, int y) { win.setLocation(x,y); }

	public void setColor(Color c) { col = c; }
	public void setFont(Font f) { font = f; }
	public void setThick(int t) { thick = t; }
	public int getThick() { return thick; }
	/** Dash lengths in pixels, or null for solid lines. */
	public void setStrokePattern(float[] pattern) { dash = pattern; }
	/** Border around each pane's bounding box, as fractions of its width and height. */
	public void setBorder(double bx, double by) { bordX = bx; bordY = by; }
	/** Kinds in painting order, e.g. "pgls": points, shapes, lines, text on top. */
	public void setPaintOrder(String s) { order = s; }
	/** Coordinates are always absolute (world coordinates fitted to the pane); xPlot passes false. */
	public void setRel(boolean rel) { }
	/** The view has no mouse actions. */
	public void setMouseAct(boolean a, boolean b) { }
	public void setNumXY(int nx, int ny) { this.nx = nx; this.ny = ny; }
	/** Selects the pane (column ix, row iy from the top) later elements go to. */
	public void setPosXY(int ix, int iy) { px = ix; py = iy; }
	/** Pixel margins left, right, top, bottom inside every pane. */
	public void stretch(double l, double r, double t, double b) { marg = new double[] {l,r,t,b}; }
	/**
	 * Moves the view by dx, dy pixels (y downward): the drawing, still fitted into each pane, leaves
	 * that much room on the other side, e.g. dx = -30 gives 30 pixels on the left for labels.
	 */
	public void shift(double dx, double dy) { shX = dx; shY = dy; }

	public void addPoint(double[] p) { add('p',new double[] {p[0]},new double[] {p[1]},null,null); }
	public void addPoints(double[] xs, double[] ys) { add('p',xs,ys,null,null); }
	public void addLine(double[] p1, double[] p2) { add('l',new double[] {p1[0],p2[0]},new double[] {p1[1],p2[1]},null,null); }
	/** A polyline; a NaN coordinate breaks it. */
	public void addLines(double[] xs, double[] ys) { add('l',xs,ys,null,null); }
	/**
	 * With zero offsets, the baseline starts exactly at pos.
	 */
	public void addText(String s, double[] pos) { addText(s,pos,new double[][] { {0,0}, {0,0} }); }

	/**
	 * Text with its baseline start at pos, moved by off = {{ax,bx},{ay,by}}: ax pixels to the
	 * left and bx text widths to the right, ay pixels down and by text heights up (bx = -0.5
	 * centres, bx = -1 right-aligns, by = -0.4 centres vertically).
	 */
	public void addText(String s, double[] pos, double[][] off)
	{
		add('s',new double[] {pos[0]},new double[] {pos[1]},s,off);
	}

	/** A filled polygon, in the colour of its first face vertex or else the current colour. */
	public void addShape(xShape s)
	{
		double[] xs = new double[s.face.length], ys = new double[s.face.length];
		for (int ii=0; ii<xs.length; ii++)
		{
			xs[ii] = s.vert[s.face[ii]][0];
			ys[ii] = s.vert[s.face[ii]][1];
		}
		// The colour is restored afterwards, so the shape's colour does not carry over to later
		// elements.
		Color old = col;
		if (s.cols != null) col = s.cols[s.face[0]];
		add('g',xs,ys,null,null);
		col = old;
	}

	public void clearAll()
	{
		// Locked against paintView, which runs on the event thread while elements are added from
		// other threads.
		synchronized (els) { els.clear(); }
		if (panel != null) panel.repaint();
	}

	/** Writes the file of an off-screen view; repaints a window. */
	public void plotNow()
	{
		if (file == null)
		{
			panel.repaint();
			return;
		}
		try
		{
			if (file.toLowerCase().endsWith(".eps"))
			{
				// VectorGraphics2D measures in mm: one pixel becomes one point
				double mm = 25.4/72;
				VectorGraphics2D g = new VectorGraphics2D();
				g.scale(mm,mm);
				paintView(g,wid,hei);
				try (OutputStream out = new FileOutputStream(file))
				{
					// The page is wid x hei points; e.g. 600 pixels become 211.67 mm.
					new EPSProcessor().getDocument(g.getCommands(),new PageSize(0,0,wid*mm,hei*mm)).writeTo(out);
				}
			}
			else
			{
				BufferedImage img = new BufferedImage(wid,hei,BufferedImage.TYPE_INT_RGB);
				Graphics2D g = img.createGraphics();
				paintView(g,wid,hei);
				g.dispose();
				ImageIO.write(img,"png",new File(file));
			}
		}
		catch (IOException e)
		{
			throw new UncheckedIOException("******** Error xGeomView.plotNow: cannot write "+file+" ********",e);
		}
	}

	private void add(char kind, double[] xs, double[] ys, String text, double[][] off)
	{
		El e = new El();
		// The pane is fixed when the element is added; e.g. nx = 3 with column 1, row 2 gives pane
		// 7.
		e.kind = kind; e.pane = px + py*nx; e.xs = xs; e.ys = ys; e.col = col; e.font = font;
		e.thick = thick; e.dash = dash; e.text = text; e.off = off;
		synchronized (els) { els.add(e); }
		if (panel != null) panel.repaint();
	}

	/** Paints all elements onto a w x h area. */
	private void paintView(Graphics2D g, int w, int h)
	{
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.white);
		g.fillRect(0,0,w,h);
		synchronized (els)
		{
			// bounding box {minX,maxX,minY,maxY} of every pane (thickness 0 counts too)
			double[][] box = new double[nx*ny][];
			for (El e : els)
			{
				// Elements of panes beyond nx*ny, left over after setNumXY lowered the count, are
				// neither boxed nor painted.
				if (e.pane >= box.length) continue;
				if (box[e.pane] == null)
					box[e.pane] = new double[] { Double.MAX_VALUE,-Double.MAX_VALUE,Double.MAX_VALUE,-Double.MAX_VALUE };
				double[] b = box[e.pane];
				for (int ii=0; ii<e.xs.length; ii++)
					if (Double.isFinite(e.xs[ii]) && Double.isFinite(e.ys[ii]))
					{
						b[0] = Math.min(b[0],e.xs[ii]); b[1] = Math.max(b[1],e.xs[ii]);
						b[2] = Math.min(b[2],e.ys[ii]); b[3] = Math.max(b[3],e.ys[ii]);
					}
			}
			// pixel transform per pane {x0, x scale, y0, y scale}, y upward; the box is fitted
			// into the pane less the margins, then narrowed until the text fits in the pane too
			double pw = (double)w/nx, ph = (double)h/ny;
			double[][] tr = new double[box.length][];
			for (int pp=0; pp<box.length; pp++)
			{
				double[] b = box[pp];
				if (b == null) continue;
				// The border scales with the box; e.g. a box 10 wide with bordX 0.1 adds 1 on each
				// side.
				double bx = bordX*(b[1]-b[0]), by = bordY*(b[3]-b[2]);
				double[] pane = { (pp%nx)*pw + marg[0], (pp%nx+1)*pw - marg[1], (pp/nx)*ph + marg[2], (pp/nx+1)*ph - marg[3] };
				// A shift narrows only one side: shX = -30 moves the left edge 30 pixels inward.
				double[] in = { pane[0] + Math.max(0,-shX), pane[1] - Math.max(0,shX), pane[2] + Math.max(0,-shY), pane[3] - Math.max(0,shY) };
				for (int it=0; ; it++)
				{
					double sx = (in[1]-in[0])/(b[1]-b[0]+2*bx), sy = (in[3]-in[2])/(b[3]-b[2]+2*by);
					// pixel x = in[0] + (x - (b[0]-bx))*sx, and y is flipped so the lowest y lands
					// on the bottom edge. Example: box x 0..10 into in 0..100 gives sx = 10, so x
					// = 5 maps to 50.
					tr[pp] = new double[] { in[0] - (b[0]-bx)*sx, sx, in[3] + (b[2]-by)*sy, -sy };
					// Text moves with the transform, so narrowing repeats; the fourth transform is
					// kept unchecked.
					if (it == 3) break;
					double[] over = new double[4];
					for (El e : els)
						if (e.kind == 's' && e.pane == pp)
						{
							double[] r = textAt(g,e,tr[pp]);
							// Overhang is measured against the pane edges, not the shrunken area.
							// over starts at 0, so text inside never widens the area again.
							over[0] = Math.max(over[0],pane[0] - r[0]);
							over[1] = Math.max(over[1],r[0] + r[2] - pane[1]);
							// r[1] - r[3] is the top of the text (baseline minus ascent) and r[1]
							// + r[4] is its bottom.
							over[2] = Math.max(over[2],pane[2] - (r[1] - r[3]));
							over[3] = Math.max(over[3],r[1] + r[4] - pane[3]);
						}
					in[0] += over[0]; in[1] -= over[1]; in[2] += over[2]; in[3] -= over[3];
				}
			}
			// Kinds missing from order are never painted, and a repeated kind is painted twice.
			for (char kind : order.toCharArray())
				for (El e : els)
				{
					if (e.kind != kind || e.pane >= tr.length) continue;
					double[] t = tr[e.pane];
					g.setColor(e.col);
					if (kind == 's')
					{
						double[] r = textAt(g,e,t);
						// The font is scaled by fakty exactly as in textAt, so the measured and
						// the drawn text match.
						g.setFont(e.font.deriveFont((float)(e.font.getSize2D()*fakty)));
						g.drawString(e.text,(float)r[0],(float)r[1]);
						continue;
					}
					Path2D.Double path = new Path2D.Double();
					boolean start = true;
					for (int ii=0; ii<e.xs.length; ii++)
					{
						double x = t[0] + t[1]*e.xs[ii], y = t[2] + t[3]*e.ys[ii];
						// After a non-finite point the next point starts a new subpath.
						if (!Double.isFinite(x) || !Double.isFinite(y)) { start = true; continue; }
						if (kind == 'p')
						{
							// Dot diameter is 3*thick, e.g. 6 pixels for thick 2. With thick 0 no
							// dot is drawn, but the point still counts for the box.
							if (e.thick > 0) g.fill(new Ellipse2D.Double(x-1.5*e.thick,y-1.5*e.thick,3*e.thick,3*e.thick));
						}
						else if (start) path.moveTo(x,y);
						else path.lineTo(x,y);
						start = false;
					}
					// Shapes are filled whatever the thickness; fill closes the path.
					if (kind == 'g') g.fill(path);
					else if (kind == 'l' && e.thick > 0)
					{
						// A null dash gives a solid line.
						g.setStroke(new BasicStroke(e.thick,BasicStroke.CAP_BUTT,BasicStroke.JOIN_ROUND,10f,e.dash,0f));
						g.draw(path);
					}
				}
		}
	}

	/** Pixel place of a text element: {left, baseline, width, ascent, descent}. */
	private double[] textAt(Graphics2D g, El e, double[] t)
	{
		FontMetrics fm = g.getFontMetrics(e.font.deriveFont((float)(e.font.getSize2D()*fakty)));
		double wt = fm.stringWidth(e.text);
		// For example, bx = -0.5 with text 40 pixels wide puts the left end 20 pixels left of pos.
		double x = t[0] + t[1]*e.xs[0] - e.off[0][0] + e.off[0][1]*wt;
		// For example, by = -0.4 with ascent 12 lowers the baseline by 4.8 pixels.
		double y = t[2] + t[3]*e.ys[0] + e.off[1][0] - e.off[1][1]*fm.getAscent();
		return new double[] { x, y, wt, fm.getAscent(), fm.getDescent() };
	}
}
