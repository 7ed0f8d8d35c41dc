/*
 * Builds a window that takes an input image and a first and last slice number, then crops the
 * image to those slices on a background task while keeping every other dimension whole. doIt reads
 * both fields and the image on the calling thread, so a bad entry raises InvalidArgumentException
 * there, before any task starts. The task's compute then calls extractSlices. extractSlices checks
 * that the image has a slice dimension deep enough and turns the one-based slice numbers into the
 * inclusive zero-based ranges that ImageUtils.crop takes.
 */
package com.velsavia.apps.organise;

import com.velsavia.display.ImageViewer;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;

import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * The slice extractor: makes a new image of slices m to n of an image (of every frame, for a 4-D image).
 */
public class SliceExtractorFrame extends ImageOrganiserFrame
{
	/**
	 * The name of the tool.
	 */
	static final String TOOL_NAME = "Slice Extractor";

	/**
	 * The image to extract slices from.
	 */
	final InputImageSelectionPanel inputImagePanel = new InputImageSelectionPanel(this);

	/**
	 * The first and last slices to extract, counting from 1.
	 */
	final JTextField firstSliceField = new JTextField("1", 5), lastSliceField = new JTextField(5);

	/**
	 * Creates the window.
	 *
	 * @param imageViewer the viewer to show the result in, or null.
	 */
	public SliceExtractorFrame(final ImageViewer imageViewer)
	{
		super(imageViewer, TOOL_NAME, null);
		this.inputImagePanel.setBorder(new TitledBorder("Input image"));
		OrganiseUtils.layout(this, this.inputImagePanel,
			OrganiseUtils.fieldsPanel("First slice:", this.firstSliceField, "Last slice:", this.lastSliceField));
	}

	@Override
	public void doIt() throws InvalidArgumentException
	{
		// The first slice is read before the last because its value is passed when the last-slice
		// field is read.
		final int first = OrganiseUtils.readInt(this.firstSliceField, "first slice", 1);
		final int last = OrganiseUtils.readInt(this.lastSliceField, "last slice", first);
		final ReadableImage image = OrganiseUtils.readInput(this.inputImagePanel);
		new OrganiseUtils.Task(this, TOOL_NAME)
		{
			@Override
			WritableImage compute() throws InvalidArgumentException
			{
				// The task passes itself as the worker, so the crop can be cancelled through it.
				return extractSlices(image, first, last, this);
			}
		}.start();
	}

	/**
	 * Extracts slices from an image.
	 *
	 * @param image the image, 3-D or 4-D.
	 * @param first the first slice, counting from 1.
	 * @param last the last slice, counting from 1.
	 * @param worker the job, for cancelling.
	 * @return a new image of the slices.
	 * @throws InvalidArgumentException if the image has no such slices.
	 */
	static WritableImage extractSlices(final ReadableImage image, final int first, final int last,
												  final OrganiseUtils.Task worker)
		throws InvalidArgumentException
	{
		final int nDim = image.getNDim();
		if (nDim < 3)
			throw new InvalidArgumentException("the image has no slices to extract");
		final int[] dims = image.getDims();
		// The slice count is the third dimension from the end. That is index 0 for a 3-D image and
		// index 1 for a 4-D one, where index 0 counts frames. Only the last slice is checked
		// against it here.
		if (last > dims[nDim - 3])
			throw new InvalidArgumentException("the image has only " + dims[nDim - 3] + " slices");
		// Every dimension starts as its full inclusive range, 0 to size - 1, so frames, rows and
		// columns are all kept.
		final int[][] ranges = new int[nDim][];
		for (int dim = 0; dim < nDim; dim++)
			ranges[dim] = new int[]{0, dims[dim] - 1};
		// The one-based slice numbers become zero-based. For example, slices 3 to 5 of a 10-slice
		// 3-D image give the range {2, 4} on dimension 0.
		ranges[nDim - 3] = new int[]{first - 1, last - 1};
		return ImageUtils.crop(image, ranges, worker, false);
	}

	@Override
	public void showStatus(final String message)
	{
		// A null message leaves only the tool name and the colon.
		this.statusText.setText(TOOL_NAME + ": " + (message == null ? "" : message));
	}
}
