package xjava.utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Expands paths into file lists: a path naming a file is kept as given, a folder gives its files
 * that the filter accepts, a name with '*' or '?' gives the matching files; each sorted by name.
 */
public class xList {

	/** As listFiles(paths, new xListImageFilter(), recursive). */
	public static String[] listFiles(String[] paths, boolean recursive) {
		return listFiles(paths, new xListImageFilter(), recursive);
	}

	public static String[] listFiles(String path, xListImageFilter filter, boolean recursive) {
		return listFiles(new String[] {path}, filter, recursive);
	}

	public static String[] listFiles(String[] paths, xListImageFilter filter, boolean recursive) {
		ArrayList<String> out = new ArrayList<>();
		for (String p : paths) {
			File f = new File(p);
			String name = f.getName();
			if (name.contains("*") || name.contains("?")) {
				// wildcard in the file name: the matching files of its folder
				File dir = (f.getParentFile() != null) ? f.getParentFile() : new File(".");
				// The name is quoted with \Q..\E, and each wildcard closes the quote, adds .* or .
				// and reopens it. "a*.tif" becomes \Qa\E.*\Q.tif\E, so dots match literally.
				Pattern pat = Pattern.compile(("\\Q" + name + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"));
				// Wildcard matches skip the filter and take files only; a '*' in a folder part of
				// the path is not expanded.
				File[] fs = dir.listFiles(x -> x.isFile() && pat.matcher(x.getName()).matches());
				for (String n : sortedNames(fs))
					out.add(f.getParentFile() != null ? new File(f.getParentFile(), n).getPath() : n);
			} else if (f.isDirectory()) {
				addFolder(f, filter, recursive, out);
			} else {
				// Kept as given even if no such file exists.
				out.add(p);
			}
		}
		return out.toArray(new String[0]);
	}

	// the accepted files of a folder sorted by name (and those of its subfolders if recursive)
	private static void addFolder(File dir, xListImageFilter filter, boolean recursive, ArrayList<String> out) {
		// Folders pass only when recursive is set; they are descended into, never listed.
		File[] fs = dir.listFiles(x -> filter.accept(x) || (recursive && x.isDirectory()));
		for (String n : sortedNames(fs)) {
			File f = new File(dir, n);
			// Subfolders expand at their place in name order, so the listing is depth-first.
			if (f.isDirectory()) addFolder(f, filter, recursive, out);
			else out.add(f.getPath());
		}
	}

	private static String[] sortedNames(File[] fs) {
		// listFiles gives null for a missing or unreadable folder, which counts as empty.
		String[] n = new String[(fs == null) ? 0 : fs.length];
		for (int i = 0; i < n.length; i++) n[i] = fs[i].getName();
		Arrays.sort(n);
		return n;
	}
}
