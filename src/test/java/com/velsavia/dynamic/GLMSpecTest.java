/*
 * Round-trips GLM specifications through write and the stream constructor, checking that each part
 * comes back and that absent parts stay null. A corrupted number must be refused with a message
 * naming its place. It also compares a function phase's design vector with a block phase's and
 * checks that the built-in dynamic models are listed.
 */
package com.velsavia.dynamic;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Writes GLM specifications as XML and reads them back, and checks the list of dynamic models.
 */
public class GLMSpecTest
{
	@Test
	public void specificationSurvivesWritingAndReading() throws Exception
	{
		final Correlate block = new Correlate("task", new Phase[] {new Phase.RepeatingBlockPhase(false, 10, 18)}, true);
		final Correlate events = new Correlate("events",
			new Phase[] {new Phase.BlockPhase(10, 5), new Phase.FunctionPhase(30, "exp(-t/20)")}, false);
		// There is one contrast weight per correlate; the third HRF value, 16.0, is read back
		// below as undershootDelay.
		final GLMSpec spec = new GLMSpec(new GLMCorrelates(new Correlate[] {block, events}, GLMCorrelates.TUnits.SCAN,
			new HRFParams(6.0, 1.0, 16.0, 1.0, 6.0, 0.0, 32.0)), new GLMConfounds(true, 3),
			new GLMContrastVector[] {new GLMContrastVector("difference", new float[] {1.0F, -1.0F})});
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		spec.write(out);

		final GLMSpec read = new GLMSpec(new ByteArrayInputStream(out.toByteArray()));
		final GLMCorrelates correlates = read.getGLMCorrelates();
		assertEquals(GLMCorrelates.TUnits.SCAN, correlates.tUnits);
		assertEquals(2, correlates.correlates.length);
		assertEquals("task", correlates.correlates[0].name);
		assertTrue(correlates.correlates[0].wantTStats);
		assertTrue(correlates.correlates[0].phases[0] instanceof Phase.RepeatingBlockPhase);
		assertEquals(2, correlates.correlates[1].phases.length);
		assertEquals(16.0, correlates.hrfParams.undershootDelay, 0.0);
		assertTrue(read.getGLMConfounds().linearDrift);
		assertEquals(3, read.getGLMConfounds().nCycles);
		assertEquals("difference", read.getGLMContrastVectors()[0].getName());
		assertArrayEquals(new float[] {1.0F, -1.0F}, read.getGLMContrastVectors()[0].getWeights(), 0.0F);
	}

	@Test
	public void specificationWithoutHRFOrConfoundsReadsBack() throws Exception
	{
		final GLMSpec spec = new GLMSpec(new GLMCorrelates(new Correlate[0], GLMCorrelates.TUnits.TIME, null), null, null);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		spec.write(out);
		final GLMSpec read = new GLMSpec(new ByteArrayInputStream(out.toByteArray()));
		// Absent parts are not replaced by defaults on reading: each getter gives null.
		assertNull(read.getGLMCorrelates().hrfParams);
		assertNull(read.getGLMConfounds());
		assertNull(read.getGLMContrastVectors());
	}

	@Test
	public void malformedPhaseIsRefused() throws Exception
	{
		final GLMSpec spec = new GLMSpec(new GLMCorrelates(new Correlate[] {new Correlate("c",
			new Phase[] {new Phase.BlockPhase(10, 5)}, false)}, GLMCorrelates.TUnits.SCAN, null), null, null);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		spec.write(out);
		// The replacement only happens if Duration is written with four decimals, so this test
		// also pins that format; had nothing been replaced, the spec would read and fail would be
		// hit.
		final String xml = out.toString("ISO-8859-1").replace("Duration=\"5.0000\"", "Duration=\"five\"");
		try
		{
			// Encoded back with the charset used to decode, so every other byte is unchanged.
			new GLMSpec(new ByteArrayInputStream(xml.getBytes(StandardCharsets.ISO_8859_1)));
			fail("a malformed duration was read");
		}
		catch (IOException e)
		{
			// Phases and correlates are counted from 1 in the message.
			assertTrue(e.getMessage(), e.getMessage().startsWith("malformed duration for phase 1 of correlate 1"));
		}
	}

	@Test
	public void functionPhaseStartsAtItsOnsetScanAsABlockPhaseDoes() throws Exception
	{
		final float[] block = new Phase.BlockPhase(3, 4).getDesign(6, null, GLMCorrelates.TUnits.SCAN, null);
		// Onset scan 3, counted from 1, is index 2, and duration 4 fills indices 2 to 5 of the 6
		// scans.
		assertArrayEquals(new float[] {0.0F, 0.0F, 1.0F, 1.0F, 1.0F, 1.0F}, block, 0.0F);
		// A constant function "1" gives the same vector, so both phase kinds share the same onset
		// rule.
		assertArrayEquals(block, new Phase.FunctionPhase(3, "1").getDesign(6, null, GLMCorrelates.TUnits.SCAN, null),
			0.0F);
	}

	@Test
	public void modelSelectionListsTheBuiltInModels()
	{
		// containsAll is used, so further models may be listed too.
		assertTrue(DynamicModelSelection.getKnownClasses().containsAll(
			java.util.Arrays.asList(GLM.class, ASL.class, IntensitySelector.class)));
	}
}
