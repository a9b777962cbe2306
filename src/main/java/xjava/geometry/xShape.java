package xjava.geometry;

import java.awt.Color;

/**
 * A filled polygon in world coordinates, drawn by xGeomView.addShape.
 */
public class xShape
{
	public final double[][] vert;	// vertices {x,y}
	public final int[] face;		// vertex indices in polygon order
	public final Color[] cols;		// colour per vertex (the first face vertex's colour fills), or null: the view's current colour

	public xShape(double[][] vertices, int[] face)
	{
		this(vertices,face,null);
	}

	public xShape(double[][] vertices, int[] face, Color[] colours)
	{
		vert = vertices;
		this.face = face;
		cols = colours;
	}

	/** Returns a copy moved by dx, dy. */
	public xShape trans(double dx, double dy)
	{
		double[][] v = new double[vert.length][];
		for (int ii=0; ii<vert.length; ii++)
			v[ii] = new double[] { vert[ii][0]+dx, vert[ii][1]+dy };
		// The face indices and colours are shared with this shape, not copied; only the vertex
		// coordinates are new arrays.
		return new xShape(v,face,cols);
	}
}
