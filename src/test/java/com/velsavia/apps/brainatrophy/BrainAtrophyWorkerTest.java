/*
 * Writes two synthetic heads with TestHeads, the second with its brain 3% smaller along each axis
 * and moved 3 mm. BrainAtrophyWorker runs on them while System.out is captured. The test parses
 * the Jacobian-integration percentage from that report and compares it with the volume change put
 * in. It then counts the grey and white voxels in the two class images written for the registered
 * time points.
 */
package com.velsavia.apps.brainatrophy;

import com.velsavia.apps.brain.TestHeads;
import com.velsavia.disease.DiseaseType;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.ReadableImage;
import com.velsavia.platform.ExitStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Brain atrophy between two time points, as BrainAtrophy runs it once its licence is granted.
 */
public class BrainAtrophyWorkerTest
{
	private final TemporaryFolder folder = new TemporaryFolder();
	private final TestHeads heads = new TestHeads(this.folder);

	/**
	 * The folder must exist before TestHeads.before writes the template jar into it, and it must
	 * still exist during TestHeads.after, which this ordering gives.
	 */
	@Rule
	public RuleChain rules = RuleChain.outerRule(this.folder).around(this.heads);

	/** @return the number of voxels classed as grey or white matter. */
	private int brainVoxels(final String name)
	{
		int count = 0;
		for (float value : TestHeads.pixels(new File(this.folder.getRoot(), name)))
			if (value == 128.0F || value == 255.0F)
				count++;
		return count;
	}

	@Test
	public void theBrainShrunkBetweenTimePointsIsMeasured() throws Exception
	{
		// the brain of the second time point is 3% smaller along each axis (8.7% by volume), in a
		// head moved by 3 mm
		final ReadableImage[][] images = { { ImageUtils.getReadableImage(this.heads.head("t1", 1.0, 0.0, 0.0F, 1)),
			ImageUtils.getReadableImage(this.heads.head("t2", 0.97, 3.0, 0.0F, 2)) } };
		final BrainAtrophyWorker worker = new BrainAtrophyWorker(images, null, 0.5F, 5.0F, false, 0.42F,
			DiseaseType.DEFAULT, false, new File(this.folder.getRoot(), "atrophy").getPath(), false, false);
		// The worker writes its report to System.out. The old stream is restored in finally, so a
		// failing run does not leave output captured.
		final PrintStream out = System.out;
		final ByteArrayOutputStream report = new ByteArrayOutputStream();
		System.setOut(new PrintStream(report, true));
		try
		{
			worker.execute();
			assertEquals(worker.errorMessage, ExitStatus.NORMAL, worker.get());
		}
		finally
		{
			System.setOut(out);
		}

		// the Jacobian integration method reports a loss, smoothed by the registration's penalties
		final Matcher change = Pattern.compile("Jacobian integration method\\) time-point 1 to 2=(\\S+)%")
			.matcher(report.toString());
		assertTrue(report.toString(), change.find());
		// 0.97³ - 1 = -0.0873, so with the 0.05 tolerance a reported change between -13.7% and
		// -3.7% passes.
		assertEquals(Math.pow(0.97, 3) - 1.0, Double.parseDouble(change.group(1)) / 100.0, 0.05);

		// the registered time points are classed: the brain of the first holds about the
		// ellipsoid's 942 ml (36 ul a voxel), and the second is smaller by about the fraction put in
		final int first = brainVoxels("rt1_Classes.nii"), second = brainVoxels("rt2_Classes.nii");
		// 4/3 π × 60 × 75 × 50 mm³ = 942,478 mm³, about 942 ml. At 3 × 3 × 4 = 36 mm³ a voxel,
		// that is about 26,180 voxels, within ±80 ml.
		assertEquals(942.0, first * 0.036, 80.0);
		// The relative change in voxel count must fall within -0.0873 ± 0.02.
		assertEquals(Math.pow(0.97, 3) - 1.0, (double)second / first - 1.0, 0.02);
	}
}
