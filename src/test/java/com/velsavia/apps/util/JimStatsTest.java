/*
 * Runs JimStats in a child JVM through a small main that calls its run method, then checks the
 * exit status and the printed statistics of a 12-voxel image. run builds the java command from the
 * current JVM and class path. Roi2AtlasTest reuses both run and image, which writes the test
 * image.
 */
package com.velsavia.apps.util;

import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.platform.ExitStatus;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * JimStats, run behind its licence check, on a 3D image made for the test.
 */
public class JimStatsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JimStats after its licence check: the work its start does once the licence is granted.
	 */
	public static class BehindLicence
	{
		public static void main(String[] args)
		{
			new JimStats().run(args);
		}
	}

	/**
	 * Runs JimStats behind its licence check in its own JVM, as it ends with System.exit; returns
	 * the exit status and the output.
	 */
	static Object[] run(Class<?> program, String... args) throws Exception
	{
		String[] command = new String[args.length + 5];
		// The child uses the JVM running the tests and the same class path, so it can load the
		// test classes too.
		command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		// Headless, so the child never needs a display.
		command[1] = "-Djava.awt.headless=true";
		command[2] = "-cp";
		command[3] = System.getProperty("java.class.path");
		command[4] = program.getName();
		System.arraycopy(args, 0, command, 5, args.length);
		// stderr is merged into the output, so error messages can be checked in the same string.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		// All output is read before waitFor, so a full pipe cannot stall the child.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Object[] { p.waitFor(), out };
	}

	/**
	 * Writes a 3 x 2 x 2 float image with 0.5 x 2 x 3 mm voxels holding 0 to 11.
	 */
	static String image(File folder, String name) throws Exception
	{
		NIFTIImage image = new NIFTIImage(ANZPixFormat.FLOAT, (short)3, (short)2, (short)2);
		image.setPixelSpacing(new Float[] { 0.5F, 2.0F, 3.0F });
		for (int s = 0; s < 2; s++)
		{
			float[] slice = new float[6];
			for (int i = 0; i < 6; i++)
				slice[i] = (6 * s) + i;
			image.putSlice(slice, s);
		}
		String base = new File(folder, name).getPath();
		image.write(base);
		image.close();
		return base;
	}

	@Test
	public void statisticsOfA3DImage() throws Exception
	{
		String base = image(this.folder.getRoot(), "phantom");
		Object[] r = run(BehindLicence.class, "-R", "-m", "-s", "-v", "-n", "-l", "0", base);
		String out = (String)r[1];
		assertEquals(out, ExitStatus.NORMAL.getStatus(), r[0]);
		// the lower threshold leaves out the voxel of value 0
		assertTrue(out, out.contains("Intensity min=1.0 max=11.0"));
		// Each voxel is 0.5 x 2 x 3 = 3 cubic mm, and 11 voxels give 33.
		assertTrue(out, out.contains("Number of voxels=11 volume=33.0"));
		assertTrue(out, out.contains("Mean intensity=6.0"));
		// Values 1 to 11 have population variance (11 * 11 - 1) / 12 = 10, so the expected SD is
		// the square root of 10, printed as Java prints that double.
		assertTrue(out, out.contains("SD intensity=" + Math.sqrt(10.0)));
	}

	@Test
	public void invertedRangesAreRefused() throws Exception
	{
		String base = image(this.folder.getRoot(), "phantom");
		// Each call sets a pair of bounds with the first, 5, above the second, 3, and expects the
		// invalid-argument status.
		assertEquals(ExitStatus.INVALID_ARGUMENT.getStatus(), run(BehindLicence.class, "-m", "-l", "5", "-u", "3", base)[0]);
		assertEquals(ExitStatus.INVALID_ARGUMENT.getStatus(), run(BehindLicence.class, "-h", "4", "-N", "5", "-X", "3", base)[0]);
	}

	@Test
	public void aMissingImageIsReported() throws Exception
	{
		Object[] r = run(BehindLicence.class, "-m", new File(this.folder.getRoot(), "absent.nii").getPath());
		assertEquals(ExitStatus.IMAGE_OPEN_ERROR.getStatus(), r[0]);
		assertTrue((String)r[1], ((String)r[1]).contains("JimStats: ERROR: couldn't open image"));
	}
}
