/*
 * Exercises the organising tools through the static methods and worker classes their windows use,
 * on small NIFTI and UNC volumes written to a temporary folder. Every synthetic volume fills each
 * slice with one value, 100 * (image + 1) + slice, so the first pixel of each slice, as slicesOf
 * reads it, shows which input slice ended up where. Workers are run with execute and checked for a
 * NORMAL status before their result is read, either from the file they wrote or from the
 * RecordingViewer they showed it in. The resampler is instead driven through its frame's fields
 * and doIt, then polled until its workers finish.
 */
package com.velsavia.apps.organise;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velsavia.display.RecordingViewer;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.ImageWriter;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.InvalidArgumentException;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the image-organising tools, run through their workers as their windows run them.
 */
public class OrganiseToolsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A volume of 4x3 pixels by the given slices, whose pixel values are 100 * (image + 1) + slice.
	 */
	private ReadableImage volume(final int image, final int nSlices) throws Exception
	{
		return ImageUtils.getReadableImage(this.volumeFile(image, nSlices));
	}

	private File volumeFile(final int image, final int nSlices) throws Exception
	{
		// Dimensions 4 x 3 by nSlices, one frame, 2 mm slices; the slice spacing is what the
		// interleaver and resampler tests check.
		NIFTIImage nifti = new NIFTIImage((short) 4, (short) 3, (short) nSlices, (short) 1, ANZPixFormat.SHORT);
		nifti.setPixelSpacing(new Float[]{1.0f, 1.0f, 2.0f});
		for (int z = 0; z < nSlices; z++)
		{
			short[] slice = new short[12];
			// Image 0 gives 100, 101, ..., and image 1 gives 200, 201, ...; each slice is uniform.
			java.util.Arrays.fill(slice, (short) (100 * (image + 1) + z));
			nifti.putSlice(slice, z);
		}
		// write returns the name it actually wrote, and that name is what gets reopened.
		String name = nifti.write(new File(this.folder.getRoot(), "image" + image + ".nii").getPath());
		nifti.close();
		return new File(name);
	}

	/**
	 * A UNC volume like {@link #volume}, whose dims hold more entries than it has dimensions.
	 */
	private String uncFile(final int image, final int nSlices) throws Exception
	{
		UNCImage unc = new UNCImage(UNCPixFormat.SHORT, 3, new int[]{nSlices, 3, 4});
		unc.setPixelSpacing(new Float[]{1.0f, 1.0f, 2.0f});
		ReadableImage volume = this.volume(image, nSlices);
		// Slices are copied from the NIFTI volume of the same image, so both kinds carry the same
		// slice values.
		for (int z = 0; z < nSlices; z++)
			unc.putSlice(volume.getSlice(null, z), z);
		// Returns the name write gave; the interleaver test passes it on the command line.
		return unc.write(new File(this.folder.getRoot(), "unc" + image).getPath());
	}

	/**
	 * The first pixel of each slice of an image.
	 */
	private static int[] slicesOf(final ReadableImage image) throws Exception
	{
		// Pixels are read as short, so this works only for images of short pixels, which every
		// volume here is.
		int[] values = new int[image.getTotalNSlices()];
		for (int z = 0; z < values.length; z++)
			values[z] = ((short[]) image.getSlice(null, z))[0];
		return values;
	}

	private static ReadableImage run(final ConcatenatorWorker worker, final String name) throws Exception
	{
		worker.execute();
		// The result file is read only once the worker has ended with NORMAL.
		assertEquals(worker.errorMessage, ExitStatus.NORMAL, worker.get());
		return ImageUtils.getReadableImage(new File(name));
	}

	@Test
	public void sliceExtractorKeepsSlicesMToN() throws Exception
	{
		// Slices 2 to 4 of five, counted from 1 with both ends kept, give the values 101 to 103.
		WritableImage slices = SliceExtractorFrame.extractSlices(this.volume(0, 5), 2, 4, null);
		assertArrayEquals(new int[]{101, 102, 103}, slicesOf(slices));
		try
		{
			// A last slice beyond the count is refused with InvalidArgumentException rather than
			// clipped.
			SliceExtractorFrame.extractSlices(this.volume(0, 5), 2, 6, null);
			fail("slice 6 of 5 was extracted");
		}
		catch (InvalidArgumentException expected)
		{
			assertTrue(expected.getMessage().contains("only 5 slices"));
		}
	}

	@Test
	public void concatenatorJoinsAlongSlicesAndInterleaverInterleaves() throws Exception
	{
		String joined = new File(this.folder.getRoot(), "joined.nii").getPath();
		ReadableImage result = run(new ConcatenatorWorker(new ReadableImage[]{this.volume(0, 2), this.volume(1, 3)},
			joined, false), joined);
		// Two slices of image 0, then three of image 1, in input order.
		assertArrayEquals(new int[]{100, 101, 200, 201, 202}, slicesOf(result));

		String interleaved = new File(this.folder.getRoot(), "interleaved.nii").getPath();
		// An InterleaverWorker is accepted by run, which takes a ConcatenatorWorker, so it must be
		// one.
		result = run(new InterleaverWorker(new ReadableImage[]{this.volume(0, 2), this.volume(1, 2)}, interleaved, false,
			false), interleaved);
		// Slice z of each input in turn: 100 and 200, then 101 and 201.
		assertArrayEquals(new int[]{100, 200, 101, 201}, slicesOf(result));
		// 2 mm divided over two images gives 1 mm.
		assertEquals("slice spacing is divided by the number of images", 1.0f, result.getPixelZSize(), 1e-6f);

		try
		{
			// Mismatched slice counts are refused in the constructor, before execute.
			new InterleaverWorker(new ReadableImage[]{this.volume(0, 2), this.volume(1, 3)}, interleaved, false, false);
			fail("images of different lengths were interleaved");
		}
		catch (InvalidArgumentException expected)
		{
			assertTrue(expected.getMessage().contains("different number of slices"));
		}
	}

	@Test
	public void interleaverStartKeepsTheSliceSpacingWithK() throws Exception
	{
		Object loaded = Interleaver.keepZSizeOption; // Interleaver registers -k as it loads, before its main runs
		String out = new File(this.folder.getRoot(), "kept").getPath();
		// parseArgs fills ToolApplication's static fields, which the next line reads; with -k the
		// spacing stays 2 mm instead of halving to 1.
		ToolApplication.parseArgs(new String[]{"-k", "-o", out, this.uncFile(0, 2), this.uncFile(1, 2)});
		// openInputImages opens the two UNC files named on the command line.
		ReadableImage result = run(new InterleaverWorker(ToolApplication.openInputImages(), ToolApplication.outputImageName,
			ToolApplication.keepZSize, ToolApplication.verbose), out);
		assertArrayEquals(new int[]{100, 200, 101, 201}, slicesOf(result));
		assertEquals(2.0f, result.getPixelZSize(), 1e-6f);
	}

	@Test
	public void dimensionalityChangerMakesFramesAndBack() throws Exception
	{
		// Six slices split into volumes of 2 slices give dimensions of 3 frames, 2 slices, 3 rows
		// and 4 columns, with the slice order kept.
		WritableImage fourD = DimensionalityChangerFrame.changeDimensionality(this.volume(0, 6), 2, null);
		assertArrayEquals(new int[]{3, 2, 3, 4}, fourD.getDims());
		assertArrayEquals(new int[]{100, 101, 102, 103, 104, 105}, slicesOf(fourD));
		// With 6 slices per volume, the six slices become a single 3D volume again.
		WritableImage back = DimensionalityChangerFrame.changeDimensionality(fourD, 6, null);
		assertArrayEquals(new int[]{6, 3, 4}, back.getDims());
		try
		{
			// 6 is not a multiple of 4, so the call is refused.
			DimensionalityChangerFrame.changeDimensionality(this.volume(0, 6), 4, null);
			fail("6 slices were divided into frames of 4");
		}
		catch (InvalidArgumentException expected)
		{
			assertTrue(expected.getMessage().contains("can't be divided"));
		}
	}

	@Test
	public void mosaicSpecRejectsMoreSlicesThanTiles() throws Exception
	{
		// A 2 x 2 mosaic holding 3 slices takes them in the order 0, 1, 2.
		assertEquals("[0, 1, 2]", new MosaicSpec(2, 2, 3).getSliceOrder().toString());
		try
		{
			// Five slices exceed the 2 x 2 = 4 tiles.
			new MosaicSpec(2, 2, 5);
			fail("5 slices fitted in 4 tiles");
		}
		catch (InvalidArgumentException expected)
		{
			assertTrue(expected.getMessage().contains("4 tiles"));
		}
	}

	/**
	 * Waits for a tool window's job to finish.
	 */
	private static void waitFor(final com.velsavia.util.ImageOrganiserFrame frame) throws Exception
	{
		// Polls up to 600 times at 50 ms, about 30 s, and returns without failing if the job is
		// still running; the asserts then see whatever the viewer last showed.
		for (int i = 0; i < 600 && frame.hasActionWorkers(); i++)
			Thread.sleep(50);
	}

	@Test
	public void colourAndComplexConvertersCombineTheirInputs() throws Exception
	{
		RecordingViewer shown = new RecordingViewer();
		// The workers report to this frame and pass their result to the recording viewer, whose
		// shown field is read after each job.
		RGBConverterFrame frame = new RGBConverterFrame(shown.viewer);
		// Three volumes serve as red, green and blue, each given the display range 0 to 300.
		ToRGBWorker rgb = new ToRGBWorker(new ReadableImage[]{this.volume(0, 2), this.volume(1, 2), this.volume(2, 2)},
			frame, shown.viewer, new double[]{0, 300}, new double[]{0, 300}, new double[]{0, 300}, false);
		rgb.execute();
		assertEquals(rgb.errorMessage, ExitStatus.NORMAL, rgb.get());
		assertTrue(shown.shown.getPixelDataType().isColourType());

		// Two volumes serve as the real and imaginary parts, with the same frame and viewer.
		ToComplexWorker complex = new ToComplexWorker(new ReadableImage[]{this.volume(0, 2), this.volume(1, 2)},
			frame, shown.viewer, ClinicalTrialDb.REAL_IMAGINARY, false, false);
		complex.execute();
		assertEquals(complex.errorMessage, ExitStatus.NORMAL, complex.get());
		assertTrue(shown.shown.getPixelDataType().isComplex());
		frame.dispose();
	}

	@Test
	public void complexImageComesApartAndTogetherAgain() throws Exception
	{
		// the first pixel lies on the negative real axis, where the phase is pi
		NIFTIImage complex = new NIFTIImage((short) 2, (short) 2, (short) 2, (short) 1, ANZPixFormat.COMPLEX);
		// Interleaved real and imaginary pairs: -1+0i, 0+2i, 3+4i and 1+1i for a 2 x 2 slice.
		float[] pixels = {-1, 0, 0, 2, 3, 4, 1, 1};
		complex.putSlice(pixels, 0);
		complex.putSlice(pixels, 1);
		complex.setPixelSpacing(new Float[]{1.0f, 1.0f, 1.0f});
		// apart, as the viewer saves a complex image in its complex display mode
		ComplexMode[] modes = {ComplexMode.MAGNITUDE, ComplexMode.PHASE};
		ReadableImage[] parts = new ReadableImage[2];
		for (int i = 0; i < 2; i++)
			parts[i] = ImageUtils.getReadableImage(new File(ImageWriter.write(complex, new File(this.folder.getRoot(),
				modes[i].name()).getPath(), NIFTIImage.class, PixelDataType.FLOAT, modes[i], false, null, null)));
		// The phase of -1+0i must be exactly pi in float.
		assertEquals((float) Math.PI, ((float[]) parts[1].getSlice(null, 0))[0], 0.0f);

		RecordingViewer shown = new RecordingViewer();
		ComplexConverterFrame frame = new ComplexConverterFrame(shown.viewer);
		// Turning the magnitude and phase parts back into real and imaginary pairs must return the
		// input of slice 1 within 1e-5.
		ToComplexWorker worker = new ToComplexWorker(parts, frame, shown.viewer, ClinicalTrialDb.MAGNITUDE_PHASE, false,
			false);
		worker.execute();
		assertEquals(worker.errorMessage, ExitStatus.NORMAL, worker.get());
		assertArrayEquals(pixels, (float[]) shown.shown.getSlice(null, 1), 1e-5f);
		frame.dispose();
	}

	@Test
	public void integerPhaseInMilliradiansMakesTheComplexImage() throws Exception
	{
		// phase stored from -3142 to 3142 milliradians: 1571 is a quarter turn
		NIFTIImage magnitude = new NIFTIImage((short) 4, (short) 3, (short) 1, (short) 1, ANZPixFormat.SHORT);
		NIFTIImage phase = new NIFTIImage((short) 4, (short) 3, (short) 1, (short) 1, ANZPixFormat.SHORT);
		short[] mags = new short[12];
		short[] angles = new short[12];
		java.util.Arrays.fill(mags, (short) 2);
		java.util.Arrays.fill(angles, (short) 1571);
		// Both ends, -3142 and 3142, lie about pi from zero, so either gives a pixel on the
		// negative real axis.
		angles[0] = -3142;
		angles[1] = 3142;
		magnitude.putSlice(mags, 0);
		phase.putSlice(angles, 0);
		RecordingViewer shown = new RecordingViewer();
		ComplexConverterFrame frame = new ComplexConverterFrame(shown.viewer);
		ToComplexWorker worker = new ToComplexWorker(new ReadableImage[]{magnitude, phase}, frame, shown.viewer,
			ClinicalTrialDb.MAGNITUDE_PHASE, false, false);
		worker.execute();
		assertEquals(worker.errorMessage, ExitStatus.NORMAL, worker.get());
		float[] complex = (float[]) shown.shown.getSlice(null, 0);
		// Magnitude 2 at about pi gives -2 + 0i; index 0 is the real part of pixel 0.
		assertEquals(-2.0f, complex[0], 1e-3f);
		// Pixel 2 at a quarter turn gives about 0 + 2i, with its real part at index 4 and its
		// imaginary part at index 5.
		assertEquals(0.0f, complex[2 * 2], 1e-3f);
		assertEquals(2.0f, complex[2 * 2 + 1], 1e-3f);
		frame.dispose();
	}

	@Test
	public void deMosaicCutsTilesIntoSlices() throws Exception
	{
		// two 4x2 mosaics, each of two 2x2 tiles: tile values 7 and 9, then 1 and 3
		NIFTIImage mosaic = new NIFTIImage((short) 4, (short) 2, (short) 2, (short) 1, ANZPixFormat.SHORT);
		mosaic.putSlice(new short[]{7, 7, 9, 9, 7, 7, 9, 9}, 0);
		mosaic.putSlice(new short[]{1, 1, 3, 3, 1, 1, 3, 3}, 1);
		RecordingViewer shown = new RecordingViewer();
		DeMosaicFrame frame = new DeMosaicFrame(shown.viewer);
		// MosaicSpec(2, 1, 2) describes a grid of two tiles holding two slices, so each 4 x 2
		// mosaic yields two 2 x 2 slices.
		DeMosaicWorker worker = new DeMosaicWorker(new ReadableImage[]{mosaic}, OutputType.THREE_D, new MosaicSpec(2, 1, 2),
			frame, shown.viewer, false);
		worker.execute();
		assertEquals(worker.errorMessage, ExitStatus.NORMAL, worker.get());
		// Two mosaics of two tiles each give 4 slices of 2 x 2.
		assertArrayEquals(new int[]{4, 2, 2}, shown.shown.getDims());
		// Left tile before right, first mosaic before second: 7, 9, 1, 3.
		assertArrayEquals(new int[]{7, 9, 1, 3}, slicesOf(shown.shown));
		frame.dispose();
	}

	@Test
	public void resamplerCropsThenResamplesToTheMatrixSizeOrPixelSizes() throws Exception
	{
		RecordingViewer shown = new RecordingViewer();
		ResampleFrame frame = new ResampleFrame(shown.viewer);
		// The fields are set directly; doIt starts the job with their values, and waitFor polls
		// the frame until it ends.
		frame.inputImagePanel.setFile(this.volumeFile(0, 4));
		frame.sliceFromField.setText("2");
		frame.sliceToField.setText("3");
		frame.xField.setText("8");
		frame.doIt();
		waitFor(frame);
		// Slices 2 to 3 are kept and x is set to 8, giving 2 slices, 3 rows and 8 columns.
		assertArrayEquals(new int[]{2, 3, 8}, shown.shown.getDims());
		// Pixel 5 of the first slice is 101, so slice 2 counted from 1 is the old z = 1;
		// resampling a uniform slice keeps its value.
		assertEquals(101, ((short[]) shown.shown.getSlice(null, 0))[5]);

		// the whole image, to a slice thickness of 1 from 2
		frame.sliceFromField.setText("");
		frame.sliceToField.setText("");
		// Switches from matrix size to pixel sizes; the dimensions that follow have 4 columns
		// again, so the earlier x of 8 is no longer applied.
		frame.pixelSizeButton.doClick();
		frame.zField.setText("1");
		frame.doIt();
		waitFor(frame);
		// Four 2 mm slices resampled to 1 mm give 8 slices of 3 x 4.
		assertArrayEquals(new int[]{8, 3, 4}, shown.shown.getDims());
		assertEquals(1.0f, shown.shown.getPixelZSize(), 1e-6f);
		// each new slice is sampled at its centre, -0.25, 0.25, 0.75, ... of the old slices (clamped at the ends)
		assertArrayEquals(new int[]{100, 100, 101, 101, 102, 102, 103, 103}, slicesOf(shown.shown));

		// to 3 from 2: a slice and half the next, half a slice and the next, then the last
		frame.zField.setText("3");
		frame.doIt();
		waitFor(frame);
		// Eight millimetres at 3 mm give three slices: (2 * 100 + 101) / 3 is about 100.3, and
		// (101 + 2 * 102) / 3 is about 101.7, which come out as 100 and 102, then the last slice
		// gives 103.
		assertArrayEquals(new int[]{100, 102, 103}, slicesOf(shown.shown));
		frame.dispose();
	}
}
