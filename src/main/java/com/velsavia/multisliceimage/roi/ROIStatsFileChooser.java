package com.velsavia.multisliceimage.roi;

import com.velsavia.multisliceimage.ImageName;
import com.velsavia.util.FileChooser;

import java.io.File;

/**
 * File chooser dialog, intended for saving ROI stats to a file.
 *
 */
public class ROIStatsFileChooser extends FileChooser.SaveChooser
{
	public ROIStatsFileChooser(final String fileName)
	{
		// The filter accepts both lower- and upper-case extensions.
		super(new String[] {"txt", "TXT"}, "Text", fileName);
		this.setDialogTitle("Write ROI stats to file");
		this.setApproveButtonText("Write");
	}


	/**
	 * Sets the selected file to the named file, with a "txt" extension added if needed.
	 */
	@Override
	public void setSelectedFile(final String name)
	{
		// This delegates to the File overload after ImageName.addExtension, so a bare name gets
		// the txt extension.
		this.setSelectedFile(new File(ImageName.addExtension(name, "txt")));
	}
}
