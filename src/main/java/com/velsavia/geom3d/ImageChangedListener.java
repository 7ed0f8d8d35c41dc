package com.velsavia.geom3d;

import com.velsavia.image.InvalidImageException;
import com.velsavia.io.UnsetImageException;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageLoaderWorker;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A ChangeListener that is notified when a new background image is selected.
 */
final class ImageChangedListener implements ChangeListener
{
	/** the parent dialog. */
	final ROISelectionDialog dialog;

	/**
	 * Constructor.
	 *
	 * @param dialog the parent dialog.
	 */
	ImageChangedListener(final ROISelectionDialog dialog)
	{
		this.dialog = dialog;
	}

	/**
	 * Loads the image when the selection changes.
	 *
	 * @param e the event that characterises the change.
	 */
	@Override
	public void stateChanged(ChangeEvent e)
	{

		try
		{
			// The image load runs on a worker rather than on the event thread. An unset or invalid
			// image, or a cancelled load, is shown only as a status message, never as an error.
			new ImageLoaderWorker(this.dialog, this.dialog.inputImageSelectionPanel.getReadableImage()).execute();
		}
		catch (UnsetImageException e1)
		{
			this.dialog.showStatus(e1.getMessage());
		}
		catch (InvalidImageException e1)
		{
			this.dialog.showStatus(e1.getMessage());
		}
		catch (CancelledException e2)
		{
			this.dialog.showStatus("image load cancelled");
		}
	}

}
