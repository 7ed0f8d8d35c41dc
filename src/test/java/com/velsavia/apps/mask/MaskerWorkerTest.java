/*
 * Writes small NIFTI images to a temporary folder, runs MaskerWorker on them, and reads back
 * either the written file or the image handed to a RecordingViewer. The mask() helper fixes every
 * setting except the mask image, the ROIs and the binary flag, so each call differs only in what
 * decides which voxels are kept. columns.nii must be written before mask() is called, because the
 * helper reopens it for every run.
 */
package com.velsavia.apps.mask;

import com.velsavia.display.RecordingViewer;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.roi.CombineMode;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.RectangularROI;
import com.velsavia.platform.ExitStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

/**
 * Masking an image by a thresholded mask image and by ROIs.
 */
public class MaskerWorkerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Side of each square slice, in voxels.
	 */
	private static final int N = 8;

	/** Runs the masker and returns the pixels of its output. */
	private float[] mask(final ReadableImage mask, final List<ROI> rois, final boolean binary) throws Exception
	{
		// Reopened from disk on each call, so every run masks the unchanged image the test wrote.
		final ReadableImage image = ImageUtils.getReadableImage(new File(this.folder.getRoot(), "columns.nii"));
		// Binary and non-binary runs write different files, so one run's output is not overwritten
		// by the other's.
		final String output = new File(this.folder.getRoot(), "masked" + (binary ? "Binary" : "") + ".nii").getPath();
		// -1.0 is the value given to masked-out voxels, as the asserts expect, and MASK_OUTSIDE
		// keeps what lies inside the mask or ROIs.
		final MaskerWorker worker = new MaskerWorker(image, mask, rois, null, -1.0, CombineMode.UNION,
			MaskAction.MASK_OUTSIDE, MaskMode.HALF, binary, output, false);
		worker.execute();
		// get returns the job's exit status, which must be NORMAL; if it is not, errorMessage is
		// the failure text.
		assertEquals(worker.errorMessage, ExitStatus.NORMAL, worker.get());
		final ReadableImage result = ImageUtils.getReadableImage(new File(output));
		return result.getPixelDataType().getPixelsAsFloat(result.getPix(true));
	}

	@Test
	public void anImageIsMaskedByAThresholdAndByAnROI() throws Exception
	{
		// one slice, the voxel value its column index times 10
		final NIFTIImage image = new NIFTIImage(ANZPixFormat.FLOAT, (short)N, (short)N, (short)1);
		// Spacing of 1 mm makes ROI millimetres equal to voxels in the checks below.
		image.setPixelSpacing(new Float[] { 1.0F, 1.0F, 1.0F });
		final float[] slice = new float[N * N];
		for (int i = 0; i < slice.length; i++)
			slice[i] = 10.0F * (i % N);
		image.putSlice(slice, 0);
		image.write(new File(this.folder.getRoot(), "columns").getPath());
		image.close();

		// voxels under 50 are outside the threshold mask, and set to the background
		final float[] thresholded = this.mask(ImageThresholder.threshold(ImageUtils.getReadableImage(new File(this.folder.getRoot(), "columns.nii")), 50.0),
			null, false);
		for (int i = 0; i < slice.length; i++)
			assertEquals(i + "", slice[i] >= 50.0F ? slice[i] : -1.0F, thresholded[i], 0.0F);

		// a 2 x 2 mm ROI at the centre (ROI positions are in mm from the image centre): as a binary
		// image, 1 in its four voxels and 0 elsewhere
		final List<ROI> rois = Collections.singletonList(new RectangularROI(-1.0, -1.0, 2.0, 2.0));
		final float[] binary = this.mask(null, rois, true);
		for (int y = 0; y < N; y++)
			for (int x = 0; x < N; x++)
				assertEquals(x + "," + y, (x == 3 || x == 4) && (y == 3 || y == 4) ? 1.0F : 0.0F, binary[y * N + x], 0.0F);

		// from the window, not written but shown in the viewer: masked inside the ROI
		final RecordingViewer viewer = new RecordingViewer();
		// Same settings as mask(), but MASK_INSIDE, so the four ROI voxels take -1 and the rest
		// keep their column values.
		final MaskerWorker worker = new MaskerWorker(ImageUtils.getReadableImage(new File(this.folder.getRoot(), "columns.nii")),
			null, rois, null, -1.0, CombineMode.UNION, MaskAction.MASK_INSIDE, MaskMode.HALF, false, null, viewer.viewer, false);
		worker.execute();
		assertEquals(worker.errorMessage, ExitStatus.NORMAL, worker.get());
		final float[] shown = viewer.shown.getPixelDataType().getPixelsAsFloat(viewer.shown.getPix(true));
		for (int y = 0; y < N; y++)
			for (int x = 0; x < N; x++)
				assertEquals(x + "," + y, (x == 3 || x == 4) && (y == 3 || y == 4) ? -1.0F : slice[y * N + x], shown[y * N + x], 0.0F);
	}

	@Test
	public void theROIsOfOneVolumeMaskEveryFrameOfA4DImage() throws Exception
	{
		// two slices in each of two frames, with a 2 x 2 mm ROI at the centre of each slice
		final NIFTIImage image = new NIFTIImage(ANZPixFormat.FLOAT, (short)N, (short)N, (short)2, (short)2);
		image.setPixelSpacing(new Float[] { 1.0F, 1.0F, 1.0F, 1.0F });
		for (int s = 0; s < 4; s++)
			image.putSlice(new float[N * N], s);
		image.write(new File(this.folder.getRoot(), "frames").getPath());
		image.close();
		final List<ROI> rois = new ArrayList<>();
		for (int s = 0; s < 2; s++)
		{
			rois.add(new RectangularROI(-1.0, -1.0, 2.0, 2.0));
			// The ROIs carry only slice numbers 0 and 1, the slices of the first frame.
			rois.get(s).setSlice(s);
		}
		final String output = new File(this.folder.getRoot(), "maskedFrames.nii").getPath();
		final MaskerWorker worker = new MaskerWorker(ImageUtils.getReadableImage(new File(this.folder.getRoot(), "frames.nii")),
			null, rois, null, -1.0, CombineMode.UNION, MaskAction.MASK_OUTSIDE, MaskMode.HALF, true, output, false);
		worker.execute();
		assertEquals(worker.errorMessage, ExitStatus.NORMAL, worker.get());

		// each slice of the second frame is masked by the ROI of the same slice of the first
		final ReadableImage result = ImageUtils.getReadableImage(new File(output));
		final float[] masked = result.getPixelDataType().getPixelsAsFloat(result.getPix(true));
		// s runs over all four slices, so slices 2 and 3, the second frame, must show the same
		// squares as slices 0 and 1.
		for (int s = 0; s < 4; s++)
			for (int y = 0; y < N; y++)
				for (int x = 0; x < N; x++)
					assertEquals(s + "," + x + "," + y, (x == 3 || x == 4) && (y == 3 || y == 4) ? 1.0F : 0.0F,
						masked[(s * N + y) * N + x], 0.0F);
	}
}
