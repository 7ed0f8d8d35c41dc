/*
 * Runs AverageTransform's main in a separate JVM on transform files written to a temporary folder,
 * then checks its exit status and output. run builds the command from the current runtime and
 * class path and merges error output into standard output. The average is parsed back from the
 * output, starting at its AffineTransform key.
 */
package com.velsavia.geom3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velsavia.platform.ExitStatus;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.vecmath.Matrix4f;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * AverageTransform run from its start on transform files written here.
 */
public class AverageTransformTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The file is made in the rule's folder, so JUnit removes it after the test.
	 */
	private File transformFile(final String name, final String text) throws Exception
	{
		final File file = this.folder.newFile(name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Runs AverageTransform.
	 *
	 * @return its exit status, then what it printed.
	 */
	private static Object[] run(final String... args) throws Exception
	{
		final String[] command = new String[4 + args.length];
		command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = AverageTransform.class.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child can't stall on a full pipe.
		final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Object[]{process.waitFor(), output};
	}

	@Test
	public void averageOfOppositeTurnsAndAShiftIsAThirdOfTheShift() throws Exception
	{
		// These are turns of +30 and -30 degrees about z and a shift of 3 along z. The turns must
		// cancel, and the shift divided by three gives z + 1.
		final float c = (float) Math.cos(Math.PI / 6.0), s = (float) Math.sin(Math.PI / 6.0);
		final File plus = this.transformFile("plus.rtp",
			"AffineTransform=[[" + c + "] [" + -s + "] [0] [0]] [[" + s + "] [" + c + "] [0] [0]] [[0] [0] [1] [0]]\n");
		final File minus = this.transformFile("minus.rtp",
			"AffineTransform=[[" + c + "] [" + s + "] [0] [0]] [[" + -s + "] [" + c + "] [0] [0]] [[0] [0] [1] [0]]\n");
		final File shift = this.transformFile("shift.rtp", "AffineTransform=[[1] [0] [0] [0]] [[0] [1] [0] [0]] [[0] [0] [1] [3]]\n");
		final Object[] result = run(plus.getPath(), minus.getPath(), shift.getPath());
		// The output is the assertion message, so a failed run shows what the child printed.
		assertEquals((String) result[1], 0, (int) result[0]);
		final String output = (String) result[1];
		final AffineTransform3D average = new AffineTransform3DParser(new ByteArrayInputStream(
			output.substring(output.indexOf("AffineTransform=")).getBytes(StandardCharsets.UTF_8))).getAffineTransform();
		// An element-wise mean would give m00 = (2 cos 30° + 1) / 3, about 0.911. This identity
		// within 1e-4 therefore needs the turns averaged some other way.
		final Matrix4f expected = new Matrix4f(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 1, 0, 0, 0, 1);
		assertTrue(output, average.epsilonEquals(expected, 1e-4f));
	}

	@Test
	public void malformedFileIsReported() throws Exception
	{
		final File good = this.transformFile("good.rtp", "AffineTransform=[[1] [0] [0] [0]] [[0] [1] [0] [0]] [[0] [0] [1] [0]]\n");
		// The bad file ends after one row's third value, so the child exits with the
		// invalid-argument status and names that file.
		final File bad = this.transformFile("bad.rtp", "AffineTransform=[[1] [0] [0]\n");
		final Object[] result = run(good.getPath(), bad.getPath());
		assertEquals(ExitStatus.INVALID_ARGUMENT.getStatus(), (int) result[0]);
		assertTrue((String) result[1], ((String) result[1]).contains("could not read transform from file " + bad.getPath()));
	}
}
