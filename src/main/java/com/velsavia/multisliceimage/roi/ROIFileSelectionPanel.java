package com.velsavia.multisliceimage.roi;

import com.velsavia.io.UnsetFileException;
import com.velsavia.util.FileSelectionPanel;
import com.velsavia.util.MessageShower;
import com.velsavia.util.UIScaling;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/**
 * A panel containing controls to load a single ROI file.
 */
public class ROIFileSelectionPanel extends FileSelectionPanel {
  /**
   * Constructor allowing alternative title. The panel is optional.
   *
   * @param messageShower The parent object on which error dialogs can be centred.
   * @param title         the alternative title
   */
  public ROIFileSelectionPanel(final MessageShower messageShower,
                               final String title) {
    // Defaults to an optional selection.
    this(messageShower, title, true);
  }

  /**
   * Constructor allowing alternative title.
   *
   * @param messageShower The parent object on which error dialogs can be centred.
   * @param title         The alternative title.
   * @param optional      If true, the file selection is optional.
   */
  public ROIFileSelectionPanel(final MessageShower messageShower,
                               final String title,
                               final boolean optional) {
    // The "roi" extension restricts which files are offered, and the icon is scaled to match the
    // current UI scaling.
    super(messageShower,
          new String[]{"roi"},
          UIScaling.scaleImage(ROIFileChooser.ROI_ICON),
          "Region-of-Interest (ROI)",
          title,
          optional);
  }

  /**
   * Gets the List of ROIs from the selected ROI file.
   *
   * @return the List of ROIs.
   * @throws com.velsavia.io.UnsetFileException if no file has been selected.
   * @throws IOException           if there is an error reading the file.
   */
  public List<ROI> getROIs()
          throws UnsetFileException, IOException {
    // With no file selected, this throws before any stream is opened.
    File file = this.getFile();
    // throws UnsetFileException
    try (FileInputStream is = new FileInputStream(file)) {
      // The try-with-resources block closes the stream whether ROI.getROIs returns or throws, so a
      // read failure never leaves the file open.
      return ROI.getROIs(is);
    }
  }

} // class ROIFileSelectionPanel
