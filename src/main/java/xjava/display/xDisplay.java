package xjava.display;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.function.IntToDoubleFunction;
import java.util.function.IntUnaryOperator;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

/**
 * Windows showing an image or a volume (one slice at a time, chosen with a slider), scaled down to
 * fit maxW x maxH (1024 x 1024 for images). Gray data is shown min..max as black..white, masks
 * true as white, RGB data as its ARGB ints. Pixel order idx = x + y*w + z*w*h. exitOnClose ends
 * the program when the window closes, otherwise the window is only disposed. The windows are made
 * on the event thread, so the calls return at once. The int arguments after maxH and after
 * exitOnClose (all callers pass 2) are not used.
 */
public class xDisplay {

	/** Gray image of any primitive number array (byte and short taken unsigned). */
	public static void DispIma(int w, int h, Object data, String title, boolean exitOnClose, int mode) {
		gray(w, h, 1, 1024, 1024, data, title, exitOnClose);
	}

	/** Mask image: true white, false black. */
	public static void DispIma(int w, int h, boolean[] data, String title, boolean exitOnClose) {
		show(w, h, 1, 1024, 1024, i -> data[i] ? 0xffffffff : 0xff000000, title, exitOnClose);
	}

	/** Gray image. */
	public static void DispIma(int w, int h, double[] data, String title, boolean exitOnClose, int mode) {
		gray(w, h, 1, 1024, 1024, data, title, exitOnClose);
	}

	/** Gray image. */
	public static void DispIma(int w, int h, float[] data, String title, boolean exitOnClose, int mode) {
		gray(w, h, 1, 1024, 1024, data, title, exitOnClose);
	}

	/** RGB image of packed ARGB ints. */
	public static void DispRgbIma(int w, int h, int[] data, String title, boolean exitOnClose) {
		show(w, h, 1, 1024, 1024, i -> data[i], title, exitOnClose);
	}

	/** RGB volume of packed ARGB ints. */
	public static void DispRgbVol(int w, int h, int d, int maxW, int maxH, int dir, int[] data, String title, boolean exitOnClose) {
		show(w, h, d, maxW, maxH, i -> data[i], title, exitOnClose);
	}

	/** RGB volume given slice by slice (data[z]). */
	public static void DispRgbVol(int w, int h, int maxW, int maxH, int dir, int[][] data, String title, boolean exitOnClose) {
		// i / (w*h) picks the slice and the remainder picks the pixel in it.
		show(w, h, data.length, maxW, maxH, i -> data[i / (w * h)][i % (w * h)], title, exitOnClose);
	}

	/** Mask volume given slice by slice (data[z]). */
	public static void DispVol(int w, int h, int maxW, int maxH, int dir, boolean[][] data, String title, boolean exitOnClose) {
		show(w, h, data.length, maxW, maxH, i -> data[i / (w * h)][i % (w * h)] ? 0xffffffff : 0xff000000, title, exitOnClose);
	}

	/** Mask volume. */
	public static void DispVol(int w, int h, int d, int maxW, int maxH, int dir, boolean[] data, String title, boolean exitOnClose) {
		show(w, h, d, maxW, maxH, i -> data[i] ? 0xffffffff : 0xff000000, title, exitOnClose);
	}

	/** Gray volume (unsigned bytes). */
	public static void DispVol(int w, int h, int d, int maxW, int maxH, int dir, byte[] data, String title, boolean exitOnClose, int mode) {
		gray(w, h, d, maxW, maxH, data, title, exitOnClose);
	}

	/** Gray volume. */
	public static void DispVol(int w, int h, int d, int maxW, int maxH, int dir, double[] data, String title, boolean exitOnClose, int mode) {
		gray(w, h, d, maxW, maxH, data, title, exitOnClose);
	}

	/** Gray volume. */
	public static void DispVol(int w, int h, int d, int maxW, int maxH, int dir, float[] data, String title, boolean exitOnClose, int mode) {
		gray(w, h, d, maxW, maxH, data, title, exitOnClose);
	}

	/** Gray volume. */
	public static void DispVol(int w, int h, int d, int maxW, int maxH, int dir, int[] data, String title, boolean exitOnClose, int mode) {
		gray(w, h, d, maxW, maxH, data, title, exitOnClose);
	}

	/** Gray volume (unsigned shorts). */
	public static void DispVol(int w, int h, int d, int maxW, int maxH, int dir, short[] data, String title, boolean exitOnClose, int mode) {
		gray(w, h, d, maxW, maxH, data, title, exitOnClose);
	}

	// gray values of a primitive array scaled min..max to 0..255
	private static void gray(int w, int h, int d, int maxW, int maxH, Object data, String title, boolean exitOnClose) {
		IntToDoubleFunction v;
		if (data instanceof byte[])
			v = i -> ((byte[]) data)[i] & 0xff;
		else if (data instanceof short[])
			v = i -> ((short[]) data)[i] & 0xffff;
		else if (data instanceof int[])
			v = i -> ((int[]) data)[i];
		else if (data instanceof float[])
			v = i -> ((float[]) data)[i];
		else if (data instanceof double[])
			v = i -> ((double[]) data)[i];
		else
			throw new IllegalArgumentException("******** Error xDisplay: cannot display " + data.getClass().getSimpleName() + " ********");
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
		// The scan covers all d slices, so moving the slider keeps the same black and white
		// points.
		for (int i = 0; i < w * h * d; i++) {
			min = Math.min(min, v.applyAsDouble(i));
			max = Math.max(max, v.applyAsDouble(i));
		}
		// Every voxel in the volume uses one scale. For example, min 10 and max 20 give f = 25.5,
		// so 15 maps to 127.5, which rounds to 128. When all values are equal, f is 0 and
		// everything is black.
		double lo = min, f = max > min ? 255 / (max - min) : 0;
		// Multiplying by 0x010101 copies the 0..255 gray value into red, green and blue alike.
		show(w, h, d, maxW, maxH, i -> 0xff000000 | 0x010101 * (int) Math.round((v.applyAsDouble(i) - lo) * f), title, exitOnClose);
	}

	// the window: argb gives the colour of voxel i; a volume gets a slider for the slice
	private static void show(int w, int h, int d, int maxW, int maxH, IntUnaryOperator argb, String title, boolean exitOnClose) {
		// The frame is built later on the event thread. The lambdas read data only when a slice is
		// drawn, so changes to the array after this call appear on the next slider move.
		SwingUtilities.invokeLater(() -> {
			JFrame f = new JFrame(title);
			f.setDefaultCloseOperation(exitOnClose ? JFrame.EXIT_ON_CLOSE : JFrame.DISPOSE_ON_CLOSE);
			// TYPE_INT_RGB ignores the alpha byte of the ARGB values.
			BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			// s is capped at 1, so small images are never enlarged. For example, 2048 x 512 with
			// max 1024 gives s = 0.5, shown as 1024 x 256.
			double s = Math.min(1, Math.min((double) maxW / w, (double) maxH / h));
			// At least one pixel, so a very thin image still gets a visible panel.
			int sw = Math.max(1, (int) Math.round(w * s)), sh = Math.max(1, (int) Math.round(h * s));
			JPanel p = new JPanel() {
				@Override
				protected void paintComponent(Graphics g) {
					super.paintComponent(g);
					g.drawImage(im, 0, 0, sw, sh, null);
				}
			};
			p.setPreferredSize(new Dimension(sw, sh));
			// Copies voxels z*w*h .. z*w*h + w*h - 1 into the image. It returns z so the call can
			// be used inside the title string.
			IntUnaryOperator slice = z -> {
				int[] px = new int[w * h];
				for (int i = 0; i < px.length; i++)
					px[i] = argb.applyAsInt(z * w * h + i);
				im.setRGB(0, 0, w, h, px, 0, w);
				p.repaint();
				return z;
			};
			f.add(p, BorderLayout.CENTER);
			if (d > 1) {
				// The slider starts at the middle slice, e.g. d = 5 starts at z = 2.
				JSlider sl = new JSlider(0, d - 1, d / 2);
				sl.addChangeListener(e -> f.setTitle(title + "  z=" + slice.applyAsInt(sl.getValue())));
				f.add(sl, BorderLayout.SOUTH);
				f.setTitle(title + "  z=" + slice.applyAsInt(d / 2));
			} else
				slice.applyAsInt(0);
			f.pack();
			f.setVisible(true);
		});
	}
}
