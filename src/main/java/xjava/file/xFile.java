package xjava.file;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;

/** A text file written line by line. */
public class xFile {

	private BufferedWriter w;

	/** Mode "W": create or overwrite the file at path. */
	public void open(String mode, String path) {
		// Any case of "W" is accepted; any other mode throws before a file is touched.
		if (!mode.equalsIgnoreCase("W")) throw new IllegalArgumentException("******** Error xFile: unsupported mode '" + mode + "' ********");
		try {
			// An existing file is truncated.
			w = new BufferedWriter(new FileWriter(path));
		} catch (IOException e) {
			throw new UncheckedIOException("******** Error xFile: cannot open '" + path + "' ********", e);
		}
	}

	/** Writes the line and a line end. */
	public void write(String line) {
		try {
			w.write(line);
			w.newLine();
		} catch (IOException e) {
			throw new UncheckedIOException("******** Error xFile: cannot write ********", e);
		}
	}

	public void close() {
		try {
			// Closing flushes the buffer; lines not yet flushed are lost without it.
			w.close();
		} catch (IOException e) {
			throw new UncheckedIOException("******** Error xFile: cannot close ********", e);
		}
	}
}
