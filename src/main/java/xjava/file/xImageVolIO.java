package xjava.file;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import xjava.utilities.xList;
import xjava.utilities.xListImageFilter;

/**
 * Reads and writes 2-D images and image volumes through the JDK's ImageIO (TIFF for writing).
 * Pixels are row-major; RGB pixels are packed opaque ARGB ints. A volume is a folder of equal-sized
 * slices named preamble + zero-padded slice number + ".tif", z order = name order; its voxel size
 * is kept in the text file {@value #VOXSIZ} in the folder.
 */
public class xImageVolIO {

	/** Name of the voxel size file in a volume folder (not an image, so the image filter skips it). */
	private static final String VOXSIZ = "voxelsize.txt";

	/**
	 * Reads an image: {pixels, {width, height}, {bitsPerSample, bands}}. Gray images give the raw
	 * gray values (float samples truncated), colour images opaque ARGB ints and 3 bands.
	 */
	public static int[][] readIma(String file) {
		BufferedImage im = read(file);
		int w = im.getWidth(), h = im.getHeight();
		int[] info = info(im);
		int[] pix;
		// Colour models with 3 colour components, including palette and alpha ones, go through
		// getRGB.
		if (info[1] == 3) {
			pix = im.getRGB(0, 0, w, h, null, 0, w);
			for (int i = 0; i < pix.length; i++)
				pix[i] |= 0xff000000;
		} else
			pix = im.getRaster().getSamples(0, 0, w, h, 0, (int[]) null);
		return new int[][] { pix, { w, h }, info };
	}

	/** Reads the gray values of an image: {double[] values, {width, height}, {bits, bands}}. */
	public static Object[] readImaD(String file) {
		BufferedImage im = read(file);
		int w = im.getWidth(), h = im.getHeight();
		return new Object[] { im.getRaster().getSamples(0, 0, w, h, 0, (double[]) null), new int[] { w, h }, info(im) };
	}

	/** Reads the gray values of an image: {float[] values, {width, height}, {bits, bands}}. */
	public static Object[] readImaF(String file) {
		BufferedImage im = read(file);
		int w = im.getWidth(), h = im.getHeight();
		return new Object[] { im.getRaster().getSamples(0, 0, w, h, 0, (float[]) null), new int[] { w, h }, info(im) };
	}

	/**
	 * Reads the volume in folder dir as 'i' (int, ARGB for colour), 'd' (double) or 'f' (float):
	 * {Integer w, Integer h, Integer d, voxels, Double vx, Double vy, Double vz, Integer bits,
	 * Integer bands}.
	 */
	public static Object[] readVol(String dir, char type, boolean verbose) {
		String[] names = xList.listFiles(dir, new xListImageFilter(), false);
		if (verbose)
			System.out.println("read " + names.length + " slices from " + dir);
		int w = 0, h = 0, n = 0;
		int[] info = null;
		Object vox = null;
		for (int z = 0; z < names.length; z++) {
			Object[] s = type == 'i' ? readIma(names[z]) : type == 'd' ? readImaD(names[z]) : readImaF(names[z]);
			int[] siz = (int[]) s[1];
			// The first slice fixes w, h and info. A later slice with fewer pixels makes arraycopy
			// throw, and a larger one is cut to its first n values.
			if (z == 0) {
				w = siz[0];
				h = siz[1];
				n = w * h;
				info = (int[]) s[2];
				vox = type == 'i' ? new int[n * names.length] : type == 'd' ? new double[n * names.length] : new float[n * names.length];
			}
			System.arraycopy(s[0], 0, vox, z * n, n);
		}
		double[] vs = readVoxSiz(dir);
		// At least one slice is needed: info is set only by the first slice.
		return new Object[] { w, h, names.length, vox, vs[0], vs[1], vs[2], info[0], info[1] };
	}

	/** Voxel size {vx, vy, vz} stored in the volume folder dir, {1, 1, 1} when there is none. */
	public static double[] readVoxSiz(String dir) {
		File f = new File(dir, VOXSIZ);
		if (!f.isFile())
			return new double[] { 1, 1, 1 };
		try {
			// Three whitespace-separated numbers, e.g. "0.5 0.5 2.0"; anything after the third is
			// ignored.
			String[] t = Files.readString(f.toPath()).trim().split("\\s+");
			return new double[] { Double.parseDouble(t[0]), Double.parseDouble(t[1]), Double.parseDouble(t[2]) };
		} catch (IOException e) {
			throw new RuntimeException("******** Error readVoxSiz: " + e.getMessage() + " ********", e);
		}
	}

	/** 8-bit gray TIFF: values rounded and clipped to 0..255, or with scale min..max to 0..255. */
	public static void writeIma(String file, double[] data, int w, int h, boolean scale) {
		write(file, gray(data, 0, w, h, 8, scale ? minMax(data) : null));
	}

	/** 8-bit gray TIFF, see {@link #writeIma(String, double[], int, int, boolean)}. */
	public static void writeIma(String file, float[] data, int w, int h, boolean scale) {
		// Float to double is exact, so converting first changes no value.
		writeIma(file, toD(data), w, h, scale);
	}

	/** 16-bit gray TIFF: values rounded and clipped to 0..65535. */
	public static void writeIma16(String file, double[] data, int w, int h) {
		write(file, gray(data, 0, w, h, 16, null));
	}

	/** 16-bit gray TIFF: values rounded and clipped to 0..65535. */
	public static void writeIma16(String file, float[] data, int w, int h) {
		writeIma16(file, toD(data), w, h);
	}

	/** 32-bit float gray TIFF. */
	public static void writeIma32(String file, double[] data, int w, int h) {
		write(file, gray(data, 0, w, h, 32, null));
	}

	/** 32-bit float gray TIFF. */
	public static void writeIma32(String file, float[] data, int w, int h) {
		writeIma32(file, toD(data), w, h);
	}

	/** 24-bit RGB TIFF from packed ARGB ints (alpha dropped). */
	public static void writeRgbIma(String file, int[] data, int w, int h) {
		write(file, rgb(data, 0, w, h));
	}

	/**
	 * Writes a gray volume of dims {w, h, d} as 8-bit (or 16-bit when is16) slices into folder path,
	 * rounded and clipped, or with scale the volume's min..max scaled to the full range; stores vox.
	 */
	public static void writeVol(String path, String preamble, boolean scale, boolean is16, double[] data, int[] dims, double[] vox) {
		// Min and max are taken over the whole volume, so all slices share one scale.
		double[] mm = scale ? minMax(data) : null;
		for (int z = 0; z < dims[2]; z++)
			write(slice(path, preamble, z, dims, vox), gray(data, z * dims[0] * dims[1], dims[0], dims[1], is16 ? 16 : 8, mm));
	}

	/** Gray volume, see {@link #writeVol(String, String, boolean, boolean, double[], int[], double[])}. */
	public static void writeVol(String path, String preamble, boolean scale, boolean is16, float[] data, int[] dims, double[] vox) {
		writeVol(path, preamble, scale, is16, toD(data), dims, vox);
	}

	/** 8-bit gray volume, values rounded and clipped to 0..255. */
	public static void writeVol(String path, String preamble, double[] data, int[] dims, double[] vox) {
		writeVol(path, preamble, false, false, data, dims, vox);
	}

	/** 8-bit gray volume, values rounded and clipped to 0..255. */
	public static void writeVol(String path, String preamble, float[] data, int[] dims, double[] vox) {
		writeVol(path, preamble, false, false, toD(data), dims, vox);
	}

	/** 32-bit float gray volume. */
	public static void writeVol32(String path, String preamble, double[] data, int[] dims, double[] vox) {
		for (int z = 0; z < dims[2]; z++)
			write(slice(path, preamble, z, dims, vox), gray(data, z * dims[0] * dims[1], dims[0], dims[1], 32, null));
	}

	/** 32-bit float gray volume. */
	public static void writeVol32(String path, String preamble, float[] data, int[] dims, double[] vox) {
		writeVol32(path, preamble, toD(data), dims, vox);
	}

	/** 24-bit RGB volume from packed ARGB ints. */
	public static void writeVolRGB(String path, String preamble, int[] data, int[] dims, double[] vox) {
		for (int z = 0; z < dims[2]; z++)
			write(slice(path, preamble, z, dims, vox), rgb(data, z * dims[0] * dims[1], dims[0], dims[1]));
	}

	// ImageIO.read, wrapped
	private static BufferedImage read(String file) {
		try {
			BufferedImage im = ImageIO.read(new File(file));
			if (im == null)
				throw new IllegalArgumentException("******** Error readIma: cannot read image " + file + " ********");
			return im;
		} catch (IOException e) {
			throw new RuntimeException("******** Error readIma: " + file + ": " + e.getMessage() + " ********", e);
		}
	}

	// {bits per sample, bands}: 3 bands for colour images (also palette and alpha ones)
	private static int[] info(BufferedImage im) {
		ColorModel cm = im.getColorModel();
		// Bits come from the first component. The band count is 3 for colour models with 3 colour
		// components, else the raster's band count.
		return new int[] { cm.getComponentSize(0), cm.getNumColorComponents() == 3 ? 3 : im.getRaster().getNumBands() };
	}

	// writes a TIFF, making the parent folder
	private static void write(String file, BufferedImage im) {
		try {
			File f = new File(file);
			// getAbsoluteFile gives a bare file name a parent, the working directory.
			if (f.getAbsoluteFile().getParentFile() != null)
				f.getAbsoluteFile().getParentFile().mkdirs();
			// ImageIO.write returns false when no writer exists for the format name "tif".
			if (!ImageIO.write(im, "tif", f))
				throw new IllegalStateException("******** Error writeIma: no TIFF writer for " + file + " ********");
		} catch (IOException e) {
			throw new RuntimeException("******** Error writeIma: " + file + ": " + e.getMessage() + " ********", e);
		}
	}

	// name of slice z in folder path (zero-padded to the digits of the slice count); stores the
	// voxel size with the first slice
	private static String slice(String path, String preamble, int z, int[] dims, double[] vox) {
		File dir = new File(path);
		if (z == 0) {
			dir.mkdirs();
			// The voxel size is written once, with slice 0, and replaces any earlier file.
			try (PrintWriter pw = new PrintWriter(new File(dir, VOXSIZ))) {
				pw.println(vox[0] + " " + vox[1] + " " + vox[2]);
			} catch (IOException e) {
				throw new RuntimeException("******** Error writeVol: " + e.getMessage() + " ********", e);
			}
		}
		// The padding matches the digits of the slice count, so name order equals z order; e.g.
		// 120 slices give "007" for z = 7.
		return new File(dir, preamble + String.format("%0" + String.valueOf(dims[2]).length() + "d", z) + ".tif").getPath();
	}

	// gray image of w*h values from data[off]: 8/16 bit rounded and clipped (mm: min..max scaled
	// to the full range), 32 bit float
	private static BufferedImage gray(double[] data, int off, int w, int h, int bits, double[] mm) {
		BufferedImage im;
		if (bits == 32) {
			ComponentColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), new int[] { 32 },
				false, false, Transparency.OPAQUE, DataBuffer.TYPE_FLOAT);
			im = new BufferedImage(cm, cm.createCompatibleWritableRaster(w, h), false, null);
			// Exactly the w*h values of this slice, starting at off.
			im.getRaster().setSamples(0, 0, w, h, 0, java.util.Arrays.copyOfRange(data, off, off + w * h));
			return im;
		}
		int top = bits == 16 ? 65535 : 255;
		im = new BufferedImage(w, h, bits == 16 ? BufferedImage.TYPE_USHORT_GRAY : BufferedImage.TYPE_BYTE_GRAY);
		int[] v = new int[w * h];
		for (int i = 0; i < v.length; i++) {
			double d = data[off + i];
			if (mm != null)
				d = mm[1] > mm[0] ? (d - mm[0]) * top / (mm[1] - mm[0]) : 0;
			// Clipped after rounding: -3 becomes 0 and 300 becomes 255 in 8 bits.
			v[i] = (int) Math.max(0, Math.min(top, Math.round(d)));
		}
		im.getRaster().setSamples(0, 0, w, h, 0, v);
		return im;
	}

	// RGB image of w*h ARGB ints from data[off]
	private static BufferedImage rgb(int[] data, int off, int w, int h) {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		// Reads w*h ints from data[off] with a row stride of w; TYPE_INT_RGB drops the alpha.
		im.setRGB(0, 0, w, h, data, off, w);
		return im;
	}

	private static double[] minMax(double[] data) {
		double[] mm = { Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY };
		for (double d : data) {
			mm[0] = Math.min(mm[0], d);
			mm[1] = Math.max(mm[1], d);
		}
		return mm;
	}

	private static double[] toD(float[] f) {
		double[] d = new double[f.length];
		for (int i = 0; i < f.length; i++)
			d[i] = f[i];
		return d;
	}
}
