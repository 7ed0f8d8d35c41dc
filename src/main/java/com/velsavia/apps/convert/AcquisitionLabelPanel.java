/*
 * Builds one row of a tree display for an acquisition record: an icon followed by fixed-size
 * labels for an "Acq:" caption, the acquisition number, a "Time:" caption, the acquisition time
 * and the image count, laid out left to right in a GridBagLayout. The caller's selected and
 * expanded flags set the row's background and tooltip. Every label takes its height from the
 * shared icon so the row lines up with it. The renderer, time format and icon are static and
 * shared by all instances, and are only read here.
 */
package com.velsavia.apps.convert;

import com.velsavia.importer.AcquisitionRecord;
import com.velsavia.util.FixedSizeLabel;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.DateFormat;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * A Panel containing labels describing an Acquisition.
 *
 */
class AcquisitionLabelPanel extends JPanel
{
	/**
	 * A default renderer used to get background colours.
	 */
	final static DefaultTreeCellRenderer treeRenderer = new DefaultTreeCellRenderer();
	
	/**
	 * Format to use for displaying the acquisition time.
	 */
	final static DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);

	/**
	 * Constructor.
	 * @param acquisition the AcquisitionRecord to use
	 * @param selected whether or not the node is selected
	 * @param expanded whether or not the node is expanded
	 */
	AcquisitionLabelPanel(AcquisitionRecord acquisition, boolean selected, boolean expanded)
	{
		// Selected rows use the selection colour of a default tree cell renderer so they match the
		// look-and-feel's tree highlighting; unselected rows are plain white.
		if (selected)
		{
			this.setBackground(treeRenderer.getBackgroundSelectionColor());
		}
		else
		{
			this.setBackground(Color.white);
		}
		// The layout must be set before the constrain calls below add components with grid
		// constraints.
		this.setLayout(new GridBagLayout());

		// A missing acquisition number shows as "?" instead of failing on toString.
		String acqNumberString = "?";
		if (acquisition.getNumber() != null)
			acqNumberString = acquisition.getNumber().toString();
		// iconHeight comes from a static field declared further down; static initialisers run in
		// textual order when the class loads, and acquisitionIcon comes before iconHeight, so the
		// height is ready before any constructor runs.
		FixedSizeLabel acquisitionNumberLabel = new FixedSizeLabel(acqNumberString,
																   UIScaling.scaleInt(50),
																   iconHeight,
																   Color.black);
		// A null date shows as "Unknown".
		String acquisitionTimeString = "Unknown";
		// The shared static format is cloned before use because DateFormat instances are not
		// synchronised, so panels built on different threads do not share its mutable calendar
		// state.
		if (acquisition.getDate() != null)
			acquisitionTimeString = ((DateFormat)timeFormat.clone()).format(acquisition.getDate());
		FixedSizeLabel acquisitionTimeLabel = new FixedSizeLabel(acquisitionTimeString,
																 UIScaling.scaleInt(80),
																 iconHeight,
																 Color.black);
		String imageCountString;
		// Only a count of exactly 1 takes the singular: 1 gives "1 image", while 0 and 3 give "0
		// images" and "3 images".
		if (acquisition.getImageCount() == 1)
			imageCountString = " image";
		else
			imageCountString = " images";
		FixedSizeLabel acquisitionImageCountLabel = new FixedSizeLabel(Integer.toString(acquisition.getImageCount()) + imageCountString,
																	   UIScaling.scaleInt(80),
																	   iconHeight,
																	   Color.black);

		// The tooltip describes what the next double-click will do, so an expanded node offers to
		// hide its images and a collapsed one offers to expand.
		if (expanded)
			this.setToolTipText("Double-click to hide the images in this acquisition");
		else
			this.setToolTipText("Double-click to expand this acquisition");

		// now do the layout
		int gridx = 0;
		int gridy = 0;
		int width = 1;
		int height = 1;
		int anchor = GridBagConstraints.WEST;
		int fill = GridBagConstraints.NONE;
		// The icon goes in column 0; the 0 in the place where later calls pass fill equals
		// GridBagConstraints.NONE, so it is not stretched either.
		GridBagConstrainer.constrain(this, new JLabel(acquisitionIcon), gridx, gridy, width, height,
			0, anchor,
			0.0, 0.0,
			0, 0, 0, 2);
		// GridBagConstraints.RELATIVE puts each component just after the previous one on row
		// gridy, so the order of these calls is the left-to-right order of the row.
		GridBagConstrainer.constrain(this, new FixedSizeLabel("Acq:",
				  										      UIScaling.scaleInt(50),
				  										      iconHeight,
				  										      Color.blue),
										  GridBagConstraints.RELATIVE, gridy, width, height,
										  fill, anchor,
										  0.0, 0.0,
										  0, 0, 0, 2);
		GridBagConstrainer.constrain(this, acquisitionNumberLabel,
				  GridBagConstraints.RELATIVE, gridy, width, height,
				  fill, anchor,
				  0.0, 0.0,
				  0, 0, 0, 2);
		GridBagConstrainer.constrain(this, new FixedSizeLabel("Time:",
				  										      UIScaling.scaleInt(35),
				  										      iconHeight,
				  										      Color.blue),
										  GridBagConstraints.RELATIVE, gridy, width, height,
										  fill, anchor,
										  0.0, 0.0,
										  0, 0, 0, 2);
		GridBagConstrainer.constrain(this, acquisitionTimeLabel,
				  GridBagConstraints.RELATIVE, gridy, width, height,
				  fill, anchor,
				  0.0, 0.0,
				  0, 0, 0, 2);
		// The image-count label comes last and has no caption before it, since its text already
		// ends in "image" or "images".
		GridBagConstrainer.constrain(this, acquisitionImageCountLabel,
										  GridBagConstraints.RELATIVE, gridy, width, height,
										  fill, anchor,
										  0.0, 0.0,
										  0, 0, 0, 2);
	}

	/******************************************************************************************************************
	 *
	 * Constant fields.
	 *
	 *****************************************************************************************************************/

	/**
	 * A nicer image icon.
	 */
	private static final Icon acquisitionIcon = UIScaling.scaleImage(new ImageIcon(new byte[]
	  {
		71, 73, 70, 56, 57, 97, 20, 0, 20, 0, -91, 0, 0, -1, -1, -1, -109, -109, -109,
		0, 0, 0, 3, 3, 3, 5, 5, 5, 25, 25, 25, 33, 33, 33, 24, 24, 24, 4, 4, 4, 8, 8, 8,
		31, 31, 31, 70, 70, 70, -61, -61, -61, 21, 21, 21, -121, -121, -121, 103, 103, 103,
		-107, -107, -107, -116, -116, -116, 11, 11, 11, -125, -125, -125, 115, 115, 115, 126,
		126, 126, -106, -106, -106, -57, -57, -57, 85, 85, 85, 57, 57, 57, 19, 19, 19, 121,
		121, 121, -127, -127, -127, -86, -86, -86, -115, -115, -115, 114, 114, 114, -29, -29,
		-29, 110, 110, 110, -118, -118, -118, -32, -32, -32, -114, -114, -114, 29, 29, 29,
		-101, -101, -101, -128, -128, -128, -123, -123, -123, 120, 120, 120, 127, 127, 127,
		-97, -97, -97, -117, -117, -117, -124, -124, -124, -119, -119, -119, -120, -120,
		-120, -94, -94, -94, -46, -46, -46, -51, -51, -51, -110, -110, -110, 109, 109, 109,
		119, 119, 119, -122, -122, -122, 117, 117, 117, 30, 30, 30, 78, 78, 78, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 44, 0, 0, 0, 0, 20, 0,
		20, 0, 0, 6, -43, 64, -128, 112, 72, 44, 26, -123, -116, -92, 114, -55, 100, 12, 5,
		-48, -88, 116, 42, 112, 2, -102, 88, 101, 21, 64, -19, 70, 25, 91, -24, 96, 64, 40,
		24, 14, 7, 67, -127, 48, -122, -126, -99, 80, 68, 66, -79, 88, 46, 20, 9, -124, 59,
		44, 32, 52, 24, 14, 15, 16, 16, 15, 17, 12, 13, 4, 123, 112, 2, 18, 14, 19, 20, 21,
		22, 22, 21, 20, 19, 14, 18, -118, 92, 2, 26, 12, 27, 28, 29, 30, 30, 29, 28, 27, 12,
		26, -103, 80, 14, 14, 33, 34, 28, 35, 35, 28, 34, 33, -86, -88, 85, 38, 39, 40, 41,
		-81, 41, 40, 39, 38, 96, 85, 124, 12, 42, 43, 44, 45, 73, 45, 44, 43, 42, -64, 111,
		-102, 12, 46, 30, 47, 12, -81, 12, 47, 30, 46, -51, 124, 14, 17, 48, 1, 49, 34, 34,
		49, 1, 48, 17, 14, -75, 117, 47, 50, 51, 52, 52, 51, 50, -45, 11, -75, -115, 34, 41,
		53, 54, 54, 53, 41, 34, -105, -75, 8, 7, 14, 110, -36, -53, 119, -61, -63, 1, 61,
		-63, -124, 64, 33, 64, 0, 71, -114, 37, 57, 112, 48, 116, -13, -60, 75, 23, 34, 65,
		0, 0, 59
	  }));

	/**
	 * The height of the (leaf) acquisition icon, used to make the labels of the same height.
	 */
	private static final int iconHeight = acquisitionIcon.getIconHeight();

}
