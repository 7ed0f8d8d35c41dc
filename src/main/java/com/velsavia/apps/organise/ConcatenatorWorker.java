/*
 * Joins two or more 3-D or 4-D images along their first dimension on a MonitorWorker background
 * thread. Construction checks the inputs in interleaveImages and makes the output, a padded copy
 * of the first image, so bad input fails before the worker starts. doInBackground then copies
 * every slice of each input, in order, into the output and closes each input when it is done. It
 * then either writes the output to a file or replaces the viewer's image with it. Failures become
 * an ExitStatus and an errorMessage, and done removes the worker from its frame.
 */
package com.velsavia.apps.organise;

import com.velsavia.display.ImageViewer;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.ImageWriter;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MessageShower;
import com.velsavia.util.MonitorWorker;

import java.io.IOException;
import java.util.Arrays;

/**
 * Joins images one after another in a background thread: 3-D images along their slices, and 4-D images
 * with the same number of slices along their frames. The output image is written to a file, or shown in
 * the viewer.
 */
class ConcatenatorWorker extends MonitorWorker
{
	/**
	 * The input images.
	 */
	final ReadableImage[] inputImages;

	/**
	 * The output image.
	 */
	final WritableImage outputImage;

	/**
	 * The pixel data type of the images.
	 */
	final PixelDataType pixelDataType;

	/**
	 * Where to show status and errors (the tool's frame), or null on the command line.
	 */
	final MessageShower viewer;

	/**
	 * Where to show the output image, or null.
	 */
	final ImageViewer displayer;

	/**
	 * Whether to write the output image to a file rather than show it.
	 */
	final boolean writeToFile;

	/**
	 * Whether to write progress to standard output.
	 */
	final boolean printProgress;

	/**
	 * Creates a worker for use without a viewer, which writes the output image to a file.
	 *
	 * @param inputImages the images to join.
	 * @param outputFileName the name of the output file.
	 * @param verbose whether to write progress to standard output.
	 * @throws InvalidArgumentException if the images can't be joined.
	 * @throws CancelledException if the operation is cancelled.
	 */
	ConcatenatorWorker(final ReadableImage[] inputImages, final String outputFileName, final boolean verbose)
		throws CancelledException, InvalidArgumentException
	{
		// On the command line there is no frame and no viewer, so the output is always written to
		// outputFileName.
		this(inputImages, outputFileName, null, null, true, verbose);
	}

	/**
	 * Creates a worker for use in a tool's window.
	 *
	 * @param inputImages the images to join.
	 * @param runData the tool's window, whose result options say whether to save or show the result.
	 * @param viewer the viewer to show the result in, or null.
	 * @param verbose whether to write progress to standard output.
	 * @throws InvalidArgumentException if the images can't be joined.
	 * @throws CancelledException if the operation is cancelled.
	 */
	ConcatenatorWorker(final ReadableImage[] inputImages,
							 final ImageOrganiserFrame runData,
							 final ImageViewer viewer,
							 final boolean verbose)
		throws CancelledException, InvalidArgumentException
	{
		// Writing is forced when there is no viewer, so doInBackground reaches the displayer
		// branch only when a viewer exists.
		this(inputImages, null, runData, viewer, viewer == null || runData.saveToDiskButton.isSelected(), verbose);
	}

	private ConcatenatorWorker(final ReadableImage[] inputImages,
										final String outputFileName,
										final MessageShower messageShower,
										final ImageViewer viewer,
										final boolean writeToFile,
										final boolean verbose)
		throws CancelledException, InvalidArgumentException
	{
		// toolName is static because nothing of this object can be used before super returns.
		super(messageShower == null ? null : messageShower.getParentComponent(), toolName(messageShower));
		this.viewer = messageShower;
		this.displayer = viewer;
		this.writeToFile = writeToFile;
		this.printProgress = verbose;
		// The inputs are passed as a parameter because inputImages isn't set yet; the fields are
		// assigned only after the checks pass.
		this.outputImage = this.interleaveImages(inputImages, outputFileName, verbose);
		this.inputImages = inputImages;
		// interleaveImages has already required every input to share this pixel data type.
		this.pixelDataType = inputImages[0].getPixelDataType();
	}

	private static String toolName(final MessageShower messageShower)
	{
		// Progress is named after the frame's title when there is a frame, otherwise
		// "Concatenator".
		return messageShower instanceof ImageOrganiserFrame ? ((ImageOrganiserFrame) messageShower).getTitle() : "Concatenator";
	}

	/**
	 * Checks the input images and creates the output image that holds them all.
	 *
	 * @param inputImages the images to join.
	 * @param outputFileName the name of the output file, or null.
	 * @param verbose whether to write progress to standard output.
	 * @return the output image, with the geometry of the first input image.
	 * @throws InvalidArgumentException if the images can't be joined.
	 * @throws CancelledException if the operation is cancelled.
	 */
	WritableImage interleaveImages(final ReadableImage[] inputImages,
											 final String outputFileName,
											 final boolean verbose)
		throws InvalidArgumentException, CancelledException
	{
		// A null array or a single image is refused, since there is nothing to join.
		if (inputImages == null || inputImages.length < 2)
			throw new InvalidArgumentException("need at least 2 images to join");
		final ReadableImage first = inputImages[0];
		final int nDim = first.getNDim();
		if (nDim < 3)
			throw new InvalidArgumentException("can only join 3-D or 4-D images");
		// a UNC image's dims hold more entries than it has dimensions
		final int[] dims = Arrays.copyOf(first.getDims(), nDim);
		// Dimension 0 of the output is the sum over all inputs, and every other dimension must
		// match the first image. For example, with dims[0] of 10, 20 and 5 and equal other dims,
		// outDims[0] is 35.
		final int[] outDims = dims.clone();
		outDims[0] = 0;
		// The loop starts at the first image, so it checks the first image against itself and adds
		// its own dims[0] to the total.
		for (int i = 0; i < inputImages.length; i++)
		{
			final int[] iDims = inputImages[i].getDims();
			// Inputs are compared by getNDim, and only the first nDim entries of their dims are
			// checked.
			if (inputImages[i].getNDim() != nDim)
				throw new InvalidArgumentException("input image " + (i + 1) + " has different dimensionality (" +
					inputImages[i].getNDim() + ") from first image (" + nDim + ")");
			for (int j = 1; j < nDim; j++)
				if (iDims[j] != dims[j])
					throw new InvalidArgumentException("input image " + (i + 1) + " has dimension " + (j + 1) +
						" (" + iDims[j] + ") different from first image (" + dims[j] + ")");
			if (inputImages[i].getPixelDataType() != first.getPixelDataType())
				throw new InvalidArgumentException("input image " + (i + 1) + " has different pixel data type (" +
					inputImages[i].getPixelDataType() + ") from first image (" + first.getPixelDataType() + ")");
			outDims[0] += iDims[0];
		}
		// a padded copy of the first image has its class, pixel sizes and orientation
		final WritableImage output = ImageUtils.pad(first, outDims, this, verbose);
		try
		{
			// Orientation and position are copied only when the first image has both. An
			// IOException becomes an InvalidArgumentException, so construction fails.
			if (first.getImageOrientationPatient() != null && first.getImagePositionPatient() != null)
				output.setImageOrientationPositionPatient(first.getImageOrientationPatient(), first.getImagePositionPatient(), true);
		}
		catch (IOException e)
		{
			throw new InvalidArgumentException("couldn't set the output image position: " + e.getMessage());
		}
		// without a name (in a window), the user is asked for one when the image is written
		output.setSuggestedFileName(outputFileName);
		return output;
	}

	/**
	 * Copies the slices of each input image in turn into the output image, then writes or shows it.
	 *
	 * @return the exit status.
	 */
	@Override
	public ExitStatus doInBackground()
	{
		// The copy runs below normal priority, so threads at normal priority get the processor
		// first.
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);
		try
		{
			// Progress runs from 0 to the output's total slice count, which is the sum of all
			// inputs' slices.
			this.setAction("Joining images ...", 0, this.outputImage.getTotalNSlices());
			// outSlice carries on across inputs: with inputs of 10 and 20 slices, the second
			// input's slice 0 goes to output slice 10 and its last slice to 29.
			int outSlice = 0;
			// The array returned by each getSlice call is passed back into the next call.
			Object slice = null;
			for (final ReadableImage input : this.inputImages)
			{
				for (int inSlice = 0; inSlice < input.getTotalNSlices(); inSlice++, outSlice++)
				{
					// Checked before every slice, so a cancel stops the copy within one slice and
					// the output is neither written nor shown.
					this.checkCancelled(outSlice);
					slice = input.getSlice(slice, inSlice);
					this.outputImage.putSlice(slice, outSlice);
					// Slice info is copied only when both images are InfoStorers. An
					// IndexOutOfBoundsException from getting or setting it skips that slice's info
					// but keeps its copied pixels.
					if (input instanceof InfoStorer && this.outputImage instanceof InfoStorer)
						try
						{
							((InfoStorer) this.outputImage).setSliceInfoList(((InfoStorer) input).getSliceInfoList(inSlice), outSlice);
						}
						catch (IndexOutOfBoundsException ignored)
						{
						}
				}
				// Each input is closed right after its last slice is copied, before the next input
				// is read.
				input.close();
			}
			if (this.writeToFile)
			{
				// The frame, when there is one, is passed as the parent component, and the
				// returned name is what the progress line prints.
				String written = ImageWriter.write(this.outputImage, this.outputImage.getSuggestedFileName(), false,
					this.viewer == null ? null : this.viewer.getParentComponent());
				if (this.printProgress)
					System.out.println(this.getProgName() + ": wrote " + written);
				// Only a written output is closed here; an output handed to the viewer stays open.
				this.outputImage.close();
			}
			else if (this.displayer.unloadImage())
				this.displayer.displayImage(this.outputImage);
		}
		catch (CancelledException e)
		{
			// Each failure sets errorMessage and returns its own ExitStatus; NORMAL is returned
			// only when nothing was thrown.
			this.errorMessage = "cancelled";
			return ExitStatus.CANCELLED_BY_USER;
		}
		catch (InvalidImageException e)
		{
			this.errorMessage = e.getMessage();
			return ExitStatus.INVALID_IMAGE_ERROR;
		}
		catch (IOException e)
		{
			this.errorMessage = "problem writing output image: " + e.getMessage();
			return ExitStatus.IMAGE_WRITE_ERROR;
		}
		catch (OutOfMemoryError e)
		{
			this.errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
			return ExitStatus.OUT_OF_MEMORY;
		}
		catch (Throwable t)
		{
			// Only throwables not caught above are passed to ErrorReporter.
			ErrorReporter.report(t);
			this.errorMessage = t.toString();
			return ExitStatus.INTERNAL_ERROR;
		}
		return ExitStatus.NORMAL;
	}

	/**
	 * Reports the outcome in the tool's window, if any.
	 */
	@Override
	public void done()
	{
		// The MonitorWorker completion runs first. A worker started from a frame is then dropped
		// from that frame's action workers; on the command line there is no frame to update.
		super.done();
		if (this.viewer instanceof ImageOrganiserFrame)
			((ImageOrganiserFrame) this.viewer).removeActionWorker(this);
	}
}
