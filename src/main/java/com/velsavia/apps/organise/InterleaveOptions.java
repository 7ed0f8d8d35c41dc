/*
 * Holds the options of the Interleaver, a list of images and one checkbox, laid out with the
 * shared OrganiseUtils layout. doIt opens the chosen images and starts an InterleaverWorker, which
 * is handed this window. getAdjustPixelSpacing exposes the checkbox to code in the package. The
 * window title and status prefix come from Interleaver.programName rather than a constant of its
 * own.
 */
package com.velsavia.apps.organise;

import com.velsavia.display.ImageViewer;
import com.velsavia.image.MultipleImageSelectionPanel;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;

import javax.swing.JCheckBox;
import javax.swing.border.TitledBorder;

/**
 * The window of the Interleaver: the images to interleave slice by slice, and whether to keep the
 * spacing between slices.
 */
public class InterleaveOptions extends ImageOrganiserFrame
{
	/**
	 * The images to interleave, in order.
	 */
	final MultipleImageSelectionPanel inputImagesPanel = new MultipleImageSelectionPanel(this);

	/**
	 * Whether to keep the spacing between slices of the first image.
	 */
	final JCheckBox keepZSizeCheckBox = new JCheckBox("Keep the spacing between slices of the first image");

	/**
	 * Creates the window.
	 *
	 * @param imageViewer the viewer to show the result in, or null.
	 */
	public InterleaveOptions(final ImageViewer imageViewer)
	{
		super(imageViewer, Interleaver.programName, null);
		this.inputImagesPanel.setBorder(new TitledBorder("Images to interleave, in order"));
		OrganiseUtils.layout(this, this.inputImagesPanel, this.keepZSizeCheckBox);
	}

	/**
	 * @return true to keep the spacing between slices; false to divide it by the number of images.
	 */
	boolean getAdjustPixelSpacing()
	{
		// Read from the checkbox on each call, so the value is whatever is ticked at that moment.
		return this.keepZSizeCheckBox.isSelected();
	}

	@Override
	public void doIt() throws InvalidArgumentException
	{
		try
		{
			// Opening the images here, before any worker exists, turns a missing or unreadable
			// image into an InvalidArgumentException for the window instead of a background
			// failure.
			InterleaverWorker worker = new InterleaverWorker(OrganiseUtils.readInputs(this.inputImagesPanel), this,
				this.imageDisplayer, false);
			this.addActionWorker(worker);
			this.showStatus("interleaving ...");
			worker.execute();
		}
		catch (CancelledException e)
		{
			this.showStatus("cancelled");
		}
	}

	@Override
	public void showStatus(final String message)
	{
		this.statusText.setText(Interleaver.programName + ": " + (message == null ? "" : message));
	}
}
