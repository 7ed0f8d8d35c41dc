/*
 * Writes two synthetic heads, the second moved 4.5 mm along the rows and given a lesion of 170 in
 * the white matter. BrainFUWorker registers the pair, writes the registered images and the
 * difference image followUpD2_1.nii. The test checks that the difference shows the lesion, is near
 * zero elsewhere, and is masked to the brain. A second test passes the same pair as two contrasts
 * and checks only that the run ends normally.
 */
package com.velsavia.apps.brainfu;

import com.velsavia.apps.brain.TestHeads;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.ReadableImage;
import com.velsavia.platform.ExitStatus;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.velsavia.apps.brain.TestHeads.N;
import static com.velsavia.apps.brain.TestHeads.N_SLICES;
import static com.velsavia.apps.brain.TestHeads.PIXEL;
import static com.velsavia.apps.brain.TestHeads.THICKNESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Brain follow-up of two time points, as BrainFU runs it once its licence is granted.
 */
public class BrainFUWorkerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void twoTimePointsAreRegisteredAndTheirDifferenceShowsTheNewLesion() throws Exception
	{
		// the second time point is moved 4.5 mm and has a lesion of 170 in the white matter
		final TestHeads heads = new TestHeads(this.folder);
		final ReadableImage[][] images = { { ImageUtils.getReadableImage(heads.head("first", 1.0, 0.0, 0.0F, 1)),
			ImageUtils.getReadableImage(heads.head("second", 1.0, 4.5, 170.0F, 2)) } };
		final String base = new File(this.folder.getRoot(), "followUp").getPath();
		final BrainFUWorker worker = new BrainFUWorker(images, null, 0.5F, 3, false, base, true, false, false, true, false);
		worker.execute();
		assertEquals(worker.errorMessage, ExitStatus.NORMAL, worker.get());

		assertTrue(new File(this.folder.getRoot(), "rfirst.nii").exists());
		assertTrue(new File(this.folder.getRoot(), "rsecond.nii").exists());
		final float[] pix = TestHeads.pixels(new File(base + "D2_1.nii"));
		// both are moved half-way: the lesion, 50 brighter than white matter, stands at
		// (20 + 2.25, 10, 4) mm; elsewhere in the brain mask the registered time points agree
		double lesion = 0.0, elsewhere = 0.0;
		int nLesion = 0, nElsewhere = 0, nOutsideMask = 0;
		for (int s = 0; s < N_SLICES; s++)
			for (int y = 0; y < N; y++)
				for (int x = 0; x < N; x++)
				{
					final double dx = (x - N / 2.0) * PIXEL - 22.25, dy = (y - N / 2.0) * PIXEL - 10.0, dz = (s - N_SLICES / 2.0) * THICKNESS - 4.0;
					// Voxels are stored slice by slice, then row by row: (s * N + y) * N + x.
					final float value = pix[(s * N + y) * N + x];
					final double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
					// 5 mm is well inside the lesion's 8 mm radius, and 12 mm is beyond its edge,
					// so voxels near the boundary fall in neither sum.
					if (distance < 5.0)
					{
						lesion += value;
						nLesion++;
					}
					else if (distance > 12.0 && value != 0.0F)
					{
						elsewhere += Math.abs(value);
						nElsewhere++;
					}
					// |x - 32| × 3 > 75 mm is beyond the brain's 60 mm semi-axis along the rows
					// even after the shift. A nonzero value there means the difference was not
					// masked to the brain.
					if (Math.abs(x - N / 2.0) * PIXEL > 75.0 && value != 0.0F)
						nOutsideMask++;
				}
		// The lesion mean must be 170 - 120 = 50, within ±12.
		assertEquals(50.0, lesion / nLesion, 12.0);
		assertTrue(elsewhere / nElsewhere < 10.0);
		// the difference is masked by the brain found: the scalp is left out
		assertEquals(0, nOutsideMask);
	}

	@Test
	public void aSecondContrastFollowsTheFirstContrastsRegistration() throws Exception
	{
		final TestHeads heads = new TestHeads(this.folder);
		// The same pair is passed again as a second contrast, which the run registers with the
		// first contrast's registration.
		final File first = heads.head("first", 1.0, 0.0, 0.0F, 1), second = heads.head("second", 1.0, 4.5, 170.0F, 2);
		final ReadableImage[][] images = { { ImageUtils.getReadableImage(first), ImageUtils.getReadableImage(second) },
			{ ImageUtils.getReadableImage(first), ImageUtils.getReadableImage(second) } };
		final BrainFUWorker worker = new BrainFUWorker(images, null, 0.5F, 3, false,
			new File(this.folder.getRoot(), "followUp").getPath(), true, false, false, true, false);
		worker.execute();
		assertEquals(worker.errorMessage, ExitStatus.NORMAL, worker.get());
	}
}
