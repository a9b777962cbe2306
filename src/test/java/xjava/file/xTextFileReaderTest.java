package xjava.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class xTextFileReaderTest {

	@TempDir
	Path dir;

	@Test
	void readDataByFormatSkipsCommentsAndMismatches() throws Exception {
		Path f = dir.resolve( "d.txt" );
		Files.writeString( f, "# x y label\n1 2.5 alpha\nno match\n3 -4 gamma\n" );
		String fn = f.toString();
		Object[] r = xTextFileReader.readData( fn, "%d %f %s", "#" );
		assertEquals( 3, r.length );
		assertArrayEquals( new int[]{ 1, 3 }, (int[]) r[0] );
		assertArrayEquals( new double[]{ 2.5, -4 }, (double[]) r[1] );
		assertArrayEquals( new String[]{ "alpha", "gamma" }, (String[]) r[2] );
		// "%s" takes whole lines; without a comment marker the comment is a line too
		assertEquals( 3, ( (String[]) xTextFileReader.readData( fn, "%s", "#" )[0] ).length );
		assertEquals( 4, ( (String[]) xTextFileReader.readData( fn, "%s" )[0] ).length );
		// readDataPlus adds the file line of each row
		Object[] p = xTextFileReader.readDataPlus( fn, "%d %f %s", "#" );
		assertArrayEquals( new int[]{ 1, 3 }, (int[]) p[3] );
	}

	@Test
	void missingFileIsThrownNotNullPointer() {
		String fn = dir.resolve( "none.txt" ).toString();
		assertThrows( UncheckedIOException.class, () -> xTextFileReader.readDataI( fn ) );
		assertThrows( UncheckedIOException.class, () -> xTextFileReader.readData( fn, "%d" ) );
	}

	@Test
	void readersCloseTheirFile() throws Exception {
		Path f = dir.resolve( "n.txt" );
		Files.writeString( f, "1 2 3\n4 5\n" );
		String fn = f.toString();
		int open = new File( "/proc/self/fd" ).list().length;
		assertEquals( 5, xTextFileReader.readDataI( fn ).length );
		assertEquals( open, new File( "/proc/self/fd" ).list().length );
		assertEquals( 5, xTextFileReader.readDataD( fn ).length );
		assertEquals( open, new File( "/proc/self/fd" ).list().length );
		assertEquals( 2, xTextFileReader.readDataF( fn ).length );
		assertEquals( open, new File( "/proc/self/fd" ).list().length );
		assertEquals( 2, xTextFileReader.readData( fn ).length );
		assertEquals( open, new File( "/proc/self/fd" ).list().length );
	}
}
