/*
 * Opens the chosen images and starts a ConcatenatorWorker on them, registered with the window so
 * the job can be tracked. The worker is an anonymous subclass: after the worker's own done, it
 * writes the outcome into the status line and pops up any error message.
 */
package com.velsavia.apps.organise;

import com.velsavia.display.ImageViewer;
import com.velsavia.image.MultipleImageSelectionPanel;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;

import javax.swing.border.TitledBorder;

/**
 * The image concatenator: joins images one after another, 3-D images along their slices and 4-D images
 * along their frames.
 */
public class ImageConcatenatorFrame extends ImageOrganiserFrame
{
	/**
	 * The name of the tool.
	 */
	static final String TOOL_NAME = "Image Concatenator";

	/**
	 * The images to join, in order.
	 */
	final MultipleImageSelectionPanel inputImagesPanel = new MultipleImageSelectionPanel(this);

	/**
	 * Creates the window.
	 *
	 * @param imageViewer the viewer to show the result in, or null.
	 */
	public ImageConcatenatorFrame(final ImageViewer imageViewer)
	{
		super(imageViewer, TOOL_NAME, null);
		this.inputImagesPanel.setBorder(new TitledBorder("Images to join, in order"));
		OrganiseUtils.layout(this, this.inputImagesPanel);
	}

	@Override
	public void doIt() throws InvalidArgumentException
	{
		try
		{
			ConcatenatorWorker worker = new ConcatenatorWorker(OrganiseUtils.readInputs(this.inputImagesPanel),
				this, this.imageDisplayer, false)
			{
				@Override
				public void done()
				{
					super.done();
					// Unlike OrganiseUtils.Task, any non-null error message goes to a dialog as
					// well as the status line, whatever its text.
					ImageConcatenatorFrame.this.showStatus(this.errorMessage == null ? "done" : this.errorMessage);
					if (this.errorMessage != null)
						ImageConcatenatorFrame.this.showError(this.errorMessage);
				}
			};
			this.addActionWorker(worker);
			this.showStatus("joining images ...");
			worker.execute();
		}
		catch (CancelledException e)
		{
			// Only reached if making the worker is cancelled; nothing has been executed then.
			this.showStatus("cancelled");
		}
	}

	@Override
	public void showStatus(final String message)
	{
		this.statusText.setText(TOOL_NAME + ": " + (message == null ? "" : message));
	}
}
