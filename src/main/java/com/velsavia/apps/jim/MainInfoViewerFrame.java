/*
 * Adds slice text to the information viewer. setSliceInfo replaces the text with one slice's
 * description, but only while the viewer is showing. showSliceInformation appends a slice's
 * scanner header below the image information. Both number slices from 1 for the reader, although
 * callers pass them from 0.
 */
package com.velsavia.apps.jim;

import com.velsavia.util.WindowGeometry;

/**
 * The information viewer of a main display frame: besides the image information, it shows the
 * description of the selected slice, and the scanner's own header of the slice where there is one.
 */
final class MainInfoViewerFrame extends InfoViewerFrame
{
	/**
	 * Creates the viewer of a main display frame.
	 *
	 * @param frame    the frame.
	 * @param geometry the size and place of the viewer, or null.
	 */
	MainInfoViewerFrame(final MainDisplayFrame frame, final WindowGeometry geometry)
	{
		super(frame, geometry);
		// Applies the stored location once the superclass has built the window.
		if (geometry != null)
			geometry.setLocation(this);
	}

	/**
	 * Shows the description of a slice, if the viewer is open.
	 *
	 * @param sliceIndex  the slice, from 0.
	 * @param description the description of the slice, or null.
	 */
	void setSliceInfo(final int sliceIndex, final String description)
	{
		// A hidden viewer is left unchanged, so its text can be out of date when it is next shown.
		if (!this.isVisible())
			return;
		if (description == null)
			this.setNoImageText();
		else
			this.setInfoText("<B>Slice " + (sliceIndex + 1) + "</B><BR>" + description, description);
	}

	/**
	 * Shows the information of an image with that of a slice, and the scanner's header of the slice.
	 *
	 * @param plainText  the image information, as plain text.
	 * @param html       the image information, as HTML.
	 * @param header     the scanner's header of the slice, or null.
	 * @param sliceIndex the slice, from 0.
	 */
	void showSliceInformation(final String plainText, final String html, final String header, final int sliceIndex)
	{
		// The HTML gets a rule and a preformatted header, and the plain text gets a line for each
		// part; slice 0 shows as "Slice 1".
		if (header == null)
			this.showInfo(html, plainText);
		else
			this.showInfo(html + "<HR><B>Slice " + (sliceIndex + 1) + "</B><PRE>" + header + "</PRE>",
				plainText + "\nSlice " + (sliceIndex + 1) + "\n" + header);
	}
}
