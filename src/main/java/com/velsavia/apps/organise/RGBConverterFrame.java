/*
 * Builds the RGB converter window: three input panels stacked in equal rows and titled with
 * ToRGBWorker's channel names, above the shared result options. doIt opens all three channel
 * images first, so one missing or unreadable channel stops the job before a worker is made. It
 * then hands them, in red, green, blue order, to a ToRGBWorker that it registers and executes.
 */
package com.velsavia.apps.organise;

import com.velsavia.display.ImageViewer;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;

import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * The RGB converter: makes one colour image from three grey images, one for each of the red, green and
 * blue channels; each channel's intensities from its 2nd to its 98th percentile map to 0..255.
 */
public class RGBConverterFrame extends ImageOrganiserFrame
{
	/**
	 * The name of the tool.
	 */
	static final String TOOL_NAME = "RGB Converter";

	/**
	 * The images of the red, green and blue channels.
	 */
	final InputImageSelectionPanel[] channelPanels = {new InputImageSelectionPanel(this),
		new InputImageSelectionPanel(this), new InputImageSelectionPanel(this)};

	/**
	 * Creates the window.
	 *
	 * @param imageViewer the viewer to show the result in, or null.
	 */
	public RGBConverterFrame(final ImageViewer imageViewer)
	{
		super(imageViewer, TOOL_NAME, null);
		JPanel channels = new JPanel(new GridLayout(3, 1));
		for (int i = 0; i < 3; i++)
		{
			// The panel index doubles as the channel index, so panel 0 holds the image passed as
			// the first channel.
			this.channelPanels[i].setBorder(new TitledBorder(ToRGBWorker.channelName(i) + " channel"));
			channels.add(this.channelPanels[i]);
		}
		OrganiseUtils.layout(this, channels);
	}

	@Override
	public void doIt() throws InvalidArgumentException
	{
		ReadableImage[] images = new ReadableImage[3];
		for (int i = 0; i < 3; i++)
			images[i] = OrganiseUtils.readInput(this.channelPanels[i]);
		try
		{
			ToRGBWorker worker = new ToRGBWorker(images, this, this.imageDisplayer, null, null, null,
				this.saveToDiskButton.isSelected());
			this.addActionWorker(worker);
			this.showStatus("converting to RGB ...");
			worker.execute();
		}
		catch (InvalidImageException e)
		{
			// A channel refused by the worker's constructor is turned into an
			// InvalidArgumentException, the only checked exception doIt declares.
			throw new InvalidArgumentException(e.getMessage());
		}
		catch (CancelledException e)
		{
			this.showStatus("cancelled");
		}
	}

	@Override
	public void showStatus(final String message)
	{
		this.statusText.setText(TOOL_NAME + ": " + (message == null ? "" : message));
	}
}
