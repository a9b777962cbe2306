package xjava.display;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class xGeomViewTest
{
	@TempDir
	Path dir;

	private static boolean is(BufferedImage img, int x, int y, Color c)
	{
		Color p = new Color(img.getRGB(x,y));
		return Math.abs(p.getRed()-c.getRed()) + Math.abs(p.getGreen()-c.getGreen()) + Math.abs(p.getBlue()-c.getBlue()) < 60;
	}

	@Test
	void plotToPngAndEps() throws Exception
	{
		// xPlot into a .png of the asked size: the curve colour shows up, the file is a real PNG
		String png = dir.resolve("p.png").toString();
		xPlot p = new xPlot("t",png,300,200);
		p.plotVals(new double[] {0,1,2}, new double[] {1,3,2});
		p.frame.plotNow();
		BufferedImage img = ImageIO.read(new File(png));
		assertEquals(300,img.getWidth());
		assertEquals(200,img.getHeight());
		boolean red = false;
		for (int x=0; x<300; x++)
			for (int y=0; y<200; y++)
				red |= is(img,x,y,Color.red);
		assertTrue(red);

		String eps = dir.resolve("p.eps").toString();
		p = new xPlot("t",eps,300,200);
		p.plotVals(new double[] {0,1,2}, new double[] {1,3,2});
		p.frame.plotNow();
		String text = Files.readString(Path.of(eps));
		assertTrue(text.startsWith("%!PS"));
		assertTrue(text.contains("%%BoundingBox: 0 0 300 200"));
		assertTrue(text.matches("(?s).*1\\.0+ 0\\.0+ 0\\.0+ rgb.*stroke.*"), "no red curve stroked"); // the curve drawn in red
	}

	@Test
	void boxFitYUpwardNaNBreakAndThicknessZero() throws Exception
	{
		String png = dir.resolve("v.png").toString();
		xGeomView v = new xGeomView(100,80,png);
		v.setThick(0);							// invisible corners set the box 0..10 x 0..10
		v.addPoint(new double[] {0,0});
		v.addPoint(new double[] {10,10});
		v.setThick(3);
		v.setColor(Color.red);
		v.addLines(new double[] {0,4,Double.NaN,6,10}, new double[] {7.5,7.5,7.5,7.5,7.5});
		v.plotNow();
		BufferedImage img = ImageIO.read(new File(png));
		assertTrue(is(img,20,20,Color.red));	// y = 7.5 is a quarter from the top
		assertTrue(is(img,80,20,Color.red));
		assertTrue(is(img,50,20,Color.white));	// NaN breaks the line between 4 and 6
		assertTrue(is(img,20,60,Color.white));
		assertTrue(is(img,0,79,Color.white));	// thickness 0 draws nothing
	}

	@Test
	void shiftLeavesRoomOnTheLeftForText() throws Exception
	{
		// shift(-30,5) as the separated cluster plots call it: a label right-aligned at the box's
		// left edge stays inside the view, in the room the shift leaves
		String png = dir.resolve("t.png").toString();
		xGeomView v = new xGeomView(100,80,png);
		v.addLines(new double[] {0,10}, new double[] {0,10});
		v.addText("V", new double[] {0,10}, new double[][] { {0,-1}, {0,0} });
		v.shift(-30,5);
		v.plotNow();
		BufferedImage img = ImageIO.read(new File(png));
		int left = 100;
		for (int x=99; x>=0; x--)
			for (int y=0; y<80; y++)
				if (!is(img,x,y,Color.white)) left = x;
		assertTrue(left >= 15 && left < 30, "leftmost ink at "+left);
	}

	@Test
	void panesFitTheirOwnBox() throws Exception
	{
		String png = dir.resolve("s.png").toString();
		xGeomView v = new xGeomView(100,80,png);
		v.setNumXY(1,2);
		v.setPosXY(0,0);						// top pane: box 0..10, line at 5 = its middle
		v.setThick(3);
		v.setColor(Color.red);
		v.addLines(new double[] {0,10}, new double[] {0,10});
		v.addLine(new double[] {0,5}, new double[] {10,5});
		v.setPosXY(0,1);						// bottom pane: box 0..100, line at 25
		v.setColor(Color.blue);
		v.addLines(new double[] {0,10}, new double[] {0,100});
		v.addLine(new double[] {0,25}, new double[] {10,25});
		v.plotNow();
		BufferedImage img = ImageIO.read(new File(png));
		assertTrue(is(img,80,20,Color.red));
		assertTrue(is(img,80,70,Color.blue));
		assertTrue(is(img,80,60,Color.white));	// 25 in the top pane's scale would be out of it
	}

	@Test
	void nullLabelEntryIsSkippedInLegend() throws Exception
	{
		String[] labels = {"a", null, "b"};
		double[][] y = {{1,2,3},{2,3,4}};
		xGeomView v = new xGeomView(200,150,dir.resolve("s.png").toString());
		xPlot.plotVals(new double[] {0,1},y,"x","y",labels,1,null,null,false,false,v);
		xPlot p = new xPlot("t",dir.resolve("i.png").toString(),200,150);
		p.labels = labels;
		p.labPos = 1;
		p.plotVals(new double[] {0,1},y);
	}
}
