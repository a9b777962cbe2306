package xjava.utilities;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class xArgsTest {

	// an option list shaped like xClusterImage's (similar names, all types and counts)
	static xArgs opts() {
		return new xArgs().put("-i  <inputPath>", 's', "Input paths.", 0)
				.put("-o  <outPath>", 's', "Output path.")
				.put("-c  <cluster>", 'i', "Number of clusters.")
				.put("-cl  <clustImaPath>", 's', "Clustered image.")
				.put("-cf  <file>", 's', "Centres file.")
				.put("-x  <minval>", 'd', "Minimal value.")
				.put("-wt  <w0 w1...>", 'd', "Weights.", 0)
				.put("-r", 'b', "Membership?")
				.put("-h  <type>", 'i', "Information:\n0: none\n1: text only")
				.put("-hh", 'b', "Readable?")
				.put("-co  <R G B...>", 'i', "Colours.", 0)
				.put("-cp  <cap0 cap1...>", 's', "Captures.", 0)
				.put("-w  <widx [widy]>", 'i', "Plot size.", 2)
				.put("-d  <[doDisp]>", 'i', "Display.", 0);
	}

	// for the subprocess runs of usage and errors
	public static void main(String[] argv) {
		xArgs.getArgs(argv, "xjava.Demo", "Demo description.", opts());
	}

	@Test
	void getArgsOnClusterImageOptions() {
		Object[] a = xArgs.getArgs(new String[] {"-i", "a.tif", "b.tif", "-cl", "c.tif", "-co", "255", "0", "0", "-5",
				"-wt", "1", "-0.5", "-w", "800", "600", "-x", "-2.5", "-r", "-cp", "-hh", "-c", "3", "-d"},
				"xjava.Demo", "Demo.", opts());
		assertEquals(14, a.length);
		assertArrayEquals(new String[] {"a.tif", "b.tif"}, (String[]) a[0]);
		assertNull(a[1]);                                   // -o absent
		assertEquals(3, (Integer) a[2]);                    // -c, not -cl / -cf / -co / -cp
		assertEquals("c.tif", a[3]);                        // -cl
		assertNull(a[4]);                                   // -cf absent
		assertEquals(-2.5, (Double) a[5]);                  // negative single value
		assertArrayEquals(new double[] {1, -0.5}, (double[]) a[6]);
		assertNotNull(a[7]);                                // flag -r
		assertNull(a[8]);                                   // -h absent although -hh given
		assertNotNull(a[9]);                                // -hh
		assertArrayEquals(new int[] {255, 0, 0, -5}, (int[]) a[10]);
		assertArrayEquals(new String[0], (String[]) a[11]); // count 0, no value
		assertArrayEquals(new int[] {800, 600}, (int[]) a[12]);
		assertArrayEquals(new int[0], (int[]) a[13]);       // -d alone at the end
	}

	// runs main above in a new JVM (getArgs ends the program); gives exit code and output
	static Object[] run(String... argv) throws Exception {
		String[] cmd = new String[argv.length + 4];
		cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = xArgsTest.class.getName();
		System.arraycopy(argv, 0, cmd, 4, argv.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Object[] {p.waitFor(), out};
	}

	@Test
	void usageAndErrorsEndTheProgram() throws Exception {
		Object[] r = run("-c", "2", "-u");
		assertEquals(0, r[0]);
		String out = (String) r[1];
		assertTrue(out.startsWith("Usage: java xjava.Demo"), out);
		assertTrue(out.contains("Demo description."), out);
		assertTrue(out.contains("-w  <widx [widy]>"), out);
		assertTrue(out.contains("\n        0: none\n        1: text only"), out); // \n in help indented

		for (String[] bad : new String[][] {{"-zz"}, {"-c", "two"}, {"-w", "1", "2", "3"}, {"-o"}}) {
			r = run(bad);
			assertEquals(1, r[0], String.join(" ", bad));
			out = (String) r[1];
			assertTrue(out.startsWith("******** Error xArgs: ") && out.contains("Usage: java xjava.Demo"), out);
		}
	}
}
