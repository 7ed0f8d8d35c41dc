/*
 * Uses TestHeads to write a synthetic head with a bright spherical lesion and seeds MSLesion's
 * worker in the lesion's middle slice. It estimates the lesion's volume by summing the areas of
 * the written outlines times the slice thickness. The folder must exist before TestHeads writes
 * into it, and the RuleChain ensures that order.
 */
package com.velsavia.apps.fuzzy;

import com.velsavia.apps.brain.TestHeads;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.RectangularROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.IntensityRelation;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

/**
 * Finding a bright lesion from a seed with the MS templates' priors, as MSLesion runs it once its
 * licence is granted.
 */
public class MSLesionFinderWorkerTest
{
	private final TemporaryFolder folder = new TemporaryFolder();
	/**
	 * heads gets the same folder, so its files go into the folder the chain creates first.
	 */
	private final TestHeads heads = new TestHeads(this.folder);

	@Rule
	public RuleChain rules = RuleChain.outerRule(this.folder).around(this.heads);

	@Test
	public void theLesionIsGrownFromItsSeedWithTheDefaultSettings() throws Exception
	{
		// a lesion of 170, radius 8 mm, in the white matter (120); the seed, 6 mm square, is in
		// its middle slice
		final ReadableImage image = ImageUtils.getReadableImage(this.heads.head("head", 1.0, 0.0, 170.0F, 5));
		final RectangularROI seed = new RectangularROI(17.0, 7.0, 6.0, 6.0);
		seed.setSlice(17);
		final File roiFile = new File(this.folder.getRoot(), "lesions.roi");
		final MSLesion msLesion = new MSLesion();
		final MonitorWorker worker = msLesion.createWorker(msLesion, Collections.singletonList(seed),
			new ReadableImage[] { image }, 0.7F, 0.5F, true, new IntensityRelation[] { IntensityRelation.HYPERINTENSE },
			false, false, false, false, roiFile.getPath(), false, null);
		worker.execute();
		assertEquals(worker.errorMessage, ExitStatus.NORMAL, worker.get());

		// the outlines found hold the lesion's 2.1 ml, on the slices it crosses
		final List<ROI> lesions;
		try (InputStream in = new FileInputStream(roiFile))
		{
			lesions = ROI.getROIs(in);
		}
		double volume = 0.0;
		// Each outline's area times TestHeads.THICKNESS is the volume of one slab, so the sum
		// approximates the sphere.
		for (ROI lesion : lesions)
			volume += lesion.getSquareArea() * TestHeads.THICKNESS;
		// 4/3 pi 8^3 is about 2145 cubic mm, and the sum may differ from it by up to 800.
		assertEquals(4.0 / 3.0 * Math.PI * 512.0, volume, 800.0);
	}
}
