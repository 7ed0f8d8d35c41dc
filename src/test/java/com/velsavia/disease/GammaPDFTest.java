/*
 * Checks the Gamma fit three ways: its own main run in a child JVM, recovery of shape and rate
 * from simulated samples, and refusal of a sample that is not positive.
 */
package com.velsavia.disease;

import com.velsavia.util.InvalidArgumentException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The maximum-likelihood Gamma fit that lesion belief rests on, and its self-check.
 */
public class GammaPDFTest
{
	@Test
	public void theSelfCheckPasses() throws Exception
	{
		// The child uses this test's own Java and classpath, with stderr merged so any failure
		// output lands in the assertion message.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"), GammaPDF.class.getName()).redirectErrorStream(true).start();
		// Output is read to its end before waitFor so the child never blocks on a full pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());
		assertTrue(out, out.startsWith("a="));
	}

	@Test
	public void shapeAndRateOfKnownSamplesAreFound() throws Exception
	{
		// a Gamma of shape 4 and rate 2 is the sum of 4 exponentials of rate 2; NaNs are skipped
		Random random = new Random(3);
		float[] samples = new float[20001];
		for (int i = 0; i < 20000; i++)
			for (int k = 0; k < 4; k++)
				samples[i] -= (float)(Math.log(1.0 - random.nextDouble()) / 2.0);
		samples[20000] = Float.NaN;
		GammaPDF pdf = new GammaPDF(samples);
		assertEquals(4.0, pdf.shape, 0.2);
		// The field named scale is expected to equal 2, the rate used above; the sample mean is 4
		// / 2 = 2.
		assertEquals(2.0, pdf.scale, 0.1);
	}

	@Test(expected = InvalidArgumentException.class)
	public void aNonPositiveSampleIsRefused() throws Exception
	{
		new GammaPDF(new float[] { 1.0F, 0.0F, 2.0F });
	}
}
