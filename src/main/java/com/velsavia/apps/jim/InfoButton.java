package com.velsavia.apps.jim;

import com.velsavia.util.ComponentUtils;

import javax.swing.JButton;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A button that gives a user access to information about a viewable image.
 */
class InfoButton extends JButton
{
	InfoButton(ImageDisplayFrame frame)
	{
		super("Info");
		this.setMargin(ComponentUtils.NULL_INSETS);
		this.setToolTipText("Show information about this image");
		// The listener holds the frame, not an image, so each click shows whichever image is
		// loaded at that moment.
		this.addActionListener(new InfoButton.InfoButtonActionListener(frame));
	}

	/**
	 * A listener for the InfoButton.
	 */
	final static class InfoButtonActionListener implements ActionListener
	{
		private final ImageDisplayFrame frame;

		InfoButtonActionListener(ImageDisplayFrame frame)
		{
			this.frame = frame;
		}

		@Override
	    public void actionPerformed(final ActionEvent evt)
		{
			// With no frame or no info viewer, the click does nothing.
			if (frame != null && frame.infoViewer != null)
			{
				final ViewableImage img = frame.getLoadedImage();
				if (img != null)
				{
					// The cursor is restored in finally, including after the early return on the slice
					// path.
					frame.busyCursors();
					try
					{
						final String plainInformation = img.getDescription();
						final String htmlInformation = img.htmlDescription;

						// the main info viewer can also show extra information for the selected slice
						if (frame.infoViewer instanceof MainInfoViewerFrame)
						{
							String mdhInformation = null;
							if (img.hasMdhInformation())
							{
								// Slice information is shown only when a slice is selected. Otherwise
								// the code falls through to the general information.
								Integer sliceIndex = img.getSliceIndex();
								if (sliceIndex != null)
								{
									mdhInformation = img.getMdhInformation();
									((MainInfoViewerFrame) frame.infoViewer).showSliceInformation(plainInformation, htmlInformation, mdhInformation, sliceIndex);
									// This return skips the general showInformation call; the finally
									// block still restores the cursor.
									return;
								}
							}
						}

						frame.infoViewer.showInfo(htmlInformation, plainInformation);
					}
					finally
					{
						frame.readyCursors();
					}
				}
				else // no image: clear the info frame
				{
					frame.infoViewer.showNoImage();
				}
			}
		}
	}

}
