/*
 * Extends Swing's file chooser to filter ROI and zip files and to remember the folder last
 * approved, under the user Preferences node shared with other ROI settings. The constructor reads
 * that folder and approveSelection writes it, so each approved choice sets where the next chooser
 * opens.
 */
package com.velsavia.multisliceimage.roi;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * A chooser of ROI files.
 */
public class ROIFileChooser extends JFileChooser
{
	/**
	 * The icon of ROI files (a blank placeholder).
	 */
	public static final ImageIcon ROI_ICON = new ImageIcon(new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB));

	/**
	 * The preference that keeps the last folder used.
	 */
	private static final String DIRECTORY_PREFERENCE_NAME = "roiDirectory";

	/**
	 * Creates the chooser.
	 *
	 * @param useLastDirectory if true, the chooser opens in the folder last used.
	 * @param fileName         the file selected at first, or null.
	 */
	public ROIFileChooser(boolean useLastDirectory, String fileName)
	{
		// With no stored folder, or when useLastDirectory is false, the path is null and Swing
		// opens in the user's default directory.
		super(useLastDirectory ?
			Preferences.userRoot().node(ROI.PREFERENCES_NODE).get(DIRECTORY_PREFERENCE_NAME, null) : null);
		this.setFileFilter(new FileNameExtensionFilter("Region-of-Interest (ROI)", "roi", "ROI", "zip"));
		if (fileName != null)
		{
			// Appends .roi when missing, ignoring case: scan becomes scan.roi, while scan.ROI is
			// kept.
			String name = fileName.toLowerCase().endsWith(".roi") ? fileName : fileName + ".roi";
			File file = new File(name);
			if (file.getParentFile() != null)
				this.setCurrentDirectory(file.getParentFile());
			// A relative name is resolved against the current directory, so x.roi becomes x.roi in
			// that folder.
			this.setSelectedFile(file.isAbsolute() ? file : new File(this.getCurrentDirectory(), file.getName()));
		}
	}

	@Override
	public void approveSelection()
	{
		// The folder is stored before the approval completes; a selection without a parent folder
		// leaves the stored folder as it was.
		if (this.getSelectedFile() != null && this.getSelectedFile().getParent() != null)
			Preferences.userRoot().node(ROI.PREFERENCES_NODE).put(DIRECTORY_PREFERENCE_NAME,
				this.getSelectedFile().getParent());
		super.approveSelection();
	}
}
