/*
 * Writes a synthetic head, unscaled, moved 6 mm along the rows, without a lesion.
 * BrainFinderWorker2 runs on it with T1 weighting and writes an ROI file. The ROIs of each slice
 * are rasterised into a bitmap and compared voxel by voxel with the head's brain ellipsoid. Nearly
 * all of the brain must be covered, and none of the scalp or air.
 */
package com.velsavia.apps.brain;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.template.Weighting;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.BitSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;

import static com.velsavia.apps.brain.TestHeads.N;
import static com.velsavia.apps.brain.TestHeads.N_SLICES;
import static com.velsavia.apps.brain.TestHeads.PIXEL;
import static com.velsavia.apps.brain.TestHeads.THICKNESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Finding the brain by registering the T1-weighted template and its intra-cranial mesh to the
 * head, as BrainFinder2 runs it once its licence is granted.
 */
public class BrainFinderWorker2Test
{
	private final TemporaryFolder folder = new TemporaryFolder();
	private final TestHeads heads = new TestHeads(this.folder);

	/**
	 * The folder must exist before TestHeads.before creates the template jar in it, and it must
	 * outlive TestHeads.after. The outer/around order gives both.
	 */
	@Rule
	public RuleChain rules = RuleChain.outerRule(this.folder).around(this.heads);

	@Test
	public void theTemplateFindsTheBrainAndNotTheScalp() throws Exception
	{
		final File roiFile = new File(this.folder.getRoot(), "head.roi");
		final BrainFinderWorker2 worker = new BrainFinderWorker2(ImageUtils.getReadableImage(this.heads.head("head", 1.0, 6.0, 0.0F, 3)),
			roiFile, false, Weighting.T1, false, false);
		worker.execute();
		assertEquals(worker.errorMessage, ExitStatus.NORMAL, worker.get());

		final List<ROI> rois;
		try (InputStream in = new FileInputStream(roiFile))
		{
			rois = ROI.getROIs(in);
		}
		int brain = 0, brainFound = 0, scalpFound = 0;
		for (int s = 0; s < N_SLICES; s++)
		{
			final BitSet found = new BitSet(N * N);
			for (ROI roi : rois)
				if (roi.getSlice() == s)
					roi.getStats(found, PixelDataType.BINARY, N, N, 0, PIXEL, PIXEL, MaskAction.MASK_INSIDE, MaskMode.HALF,
						1.0, (PrintStream)null, false, null);
			for (int y = 0; y < N; y++)
				for (int x = 0; x < N; x++)
				{
					// The brain ellipsoid of TestHeads.head, with semi-axes 60, 75 and 50 mm and
					// the centre moved 6 mm along x. r < 1 is brain, and r >= 1.2 is the scalp and
					// air.
					final double r = Math.sqrt(Math.pow(((x - N / 2.0) * PIXEL - 6.0) / 60.0, 2) +
						Math.pow((y - N / 2.0) * PIXEL / 75.0, 2) + Math.pow((s - N_SLICES / 2.0) * THICKNESS / 50.0, 2));
					if (r < 1.0)
						brain++;
					// Voxels with r between 1.0 and 1.2 (CSF and skull) are counted in neither
					// test, which leaves the boundary some slack.
					if (r < 1.0 && found.get(y * N + x))
						brainFound++;
					if (r >= 1.2 && found.get(y * N + x))
						scalpFound++;
				}
		}
		// At least 95% of the brain voxels must be inside the ROIs.
		assertTrue(brainFound + " of " + brain, brainFound > 0.95 * brain);
		assertEquals(0, scalpFound);
	}
}
