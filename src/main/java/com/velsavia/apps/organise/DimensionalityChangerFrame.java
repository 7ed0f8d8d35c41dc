/*
 * Reinterprets the slices of a 3-D or 4-D image, in their stored order, as a new grid of frames by
 * slices without changing any pixel. doIt reads the slices-per-frame field and opens the input
 * image on the window's thread, then hands both to an OrganiseUtils.Task. That Task's compute
 * calls changeDimensionality in the background, and the Task then saves or shows the result and
 * reports the outcome. changeDimensionality can also run with no job, given null.
 */
package com.velsavia.apps.organise;

import com.velsavia.display.ImageViewer;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;

import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * The dimensionality changer: re-reads the slices of an image as frames of a given number of slices,
 * making a 3-D image of n slices into a 4-D image of s slices by n/s frames, and back.
 */
public class DimensionalityChangerFrame extends ImageOrganiserFrame
{
	/**
	 * The name of the tool.
	 */
	static final String TOOL_NAME = "Dimensionality Changer";

	/**
	 * The image to change.
	 */
	final InputImageSelectionPanel inputImagePanel = new InputImageSelectionPanel(this);

	/**
	 * The number of slices in each frame of the output image.
	 */
	final JTextField slicesPerFrameField = new JTextField(5);

	/**
	 * Creates the window.
	 *
	 * @param imageViewer the viewer to show the result in, or null.
	 */
	public DimensionalityChangerFrame(final ImageViewer imageViewer)
	{
		super(imageViewer, TOOL_NAME, null);
		this.inputImagePanel.setBorder(new TitledBorder("Input image"));
		this.slicesPerFrameField.setToolTipText("All slices in one frame make a 3-D image");
		OrganiseUtils.layout(this, this.inputImagePanel,
			OrganiseUtils.fieldsPanel("Slices per frame:", this.slicesPerFrameField));
	}

	@Override
	public void doIt() throws InvalidArgumentException
	{
		// A minimum of 1 means changeDimensionality never divides by zero when called from here.
		final int slicesPerFrame = OrganiseUtils.readInt(this.slicesPerFrameField, "number of slices per frame", 1);
		final ReadableImage image = OrganiseUtils.readInput(this.inputImagePanel);
		new OrganiseUtils.Task(this, TOOL_NAME)
		{
			@Override
			WritableImage compute() throws Exception
			{
				return changeDimensionality(image, slicesPerFrame, this);
			}
		}.start();
	}

	/**
	 * Re-reads the slices of an image, in order, as frames of a number of slices.
	 *
	 * @param image the image, 3-D or 4-D.
	 * @param slicesPerFrame the number of slices in each frame of the new image.
	 * @param worker the job, for cancelling, or null.
	 * @return a 3-D image if all the slices make one frame, else a 4-D image.
	 * @throws InvalidArgumentException if the slices don't divide into such frames.
	 * @throws CancelledException if the job is cancelled.
	 */
	static WritableImage changeDimensionality(final ReadableImage image, final int slicesPerFrame,
															final OrganiseUtils.Task worker)
		throws Exception
	{
		final int totalSlices = image.getTotalNSlices();
		// Images of fewer than three dimensions are refused with the same message as slices that
		// don't split evenly; 60 slices at 7 per frame leaves 4 over and is refused.
		if (image.getNDim() < 3 || totalSlices % slicesPerFrame != 0)
			throw new InvalidArgumentException("the image's " + totalSlices + " slices can't be divided into frames of " +
				slicesPerFrame + " slices");
		final int nFrames = totalSlices / slicesPerFrame;
		// A single frame gives a 3-D layout: 60 slices at 60 per frame make {60, rows, cols},
		// while 20 per frame make {3, 20, rows, cols}.
		final int[] dims = nFrames == 1 ? new int[]{slicesPerFrame, image.getNRows(), image.getNCols()} :
			new int[]{nFrames, slicesPerFrame, image.getNRows(), image.getNCols()};
		final WritableImage output = OrganiseUtils.newImage(image, dims);
		if (worker != null)
			worker.setAction("Copying slices ...", 0, totalSlices);
		Object slice = null;
		// Slices are copied by flat index, so slice i of frame f in the output is input slice f *
		// slicesPerFrame + i; the previous slice object is handed back to getSlice each time.
		for (int i = 0; i < totalSlices; i++)
		{
			if (worker != null)
				worker.checkCancelled(i);
			slice = image.getSlice(slice, i);
			output.putSlice(slice, i);
		}
		return output;
	}

	@Override
	public void showStatus(final String message)
	{
		this.statusText.setText(TOOL_NAME + ": " + (message == null ? "" : message));
	}
}
