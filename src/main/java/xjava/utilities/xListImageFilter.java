package xjava.utilities;

import java.io.File;
import java.io.FileFilter;

/** Accepts the image files xImageVolIO reads (by name ending), no folders. */
public class xListImageFilter implements FileFilter {

	private static final String[] EXT = {".tif", ".tiff", ".png", ".gif", ".bmp", ".jpg", ".jpeg"};

	@Override
	public boolean accept(File f) {
		if (f.isDirectory()) return false;
		// The name is lowercased, so ".TIF" matches too; only the name is checked, not the
		// content.
		String name = f.getName().toLowerCase();
		for (String e : EXT)
			if (name.endsWith(e)) return true;
		return false;
	}
}
