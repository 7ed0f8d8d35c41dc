package com.velsavia.image;

import com.velsavia.util.GridBagConstrainer;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

/**
 * A panel showing the selected image.
 * The panel either shows the image file name, for when the image is to read from disk
 * <b>OR</b> it shows a copy of the selected image, along with its
 * details, for when the image has been supplied directly.
 */
public class SelectedImagePanel extends JPanel
{
  /**
   * Exactly one mode is set. A non-null fileLabel means the panel represents a file, and the other
   * two fields are null. Otherwise fileLabel is null.
   */
  private final JLabel fileLabel;
  private final ReadableImage importedImage;
  private final ScanDetailsPanel importedImageDetailsPanel;

  Dimension initialSize = null;

  /**
   * Constructor.
   * @param selectedFile the selected file.
   */
  protected SelectedImagePanel(File selectedFile)
  {
    super();
    this.setLayout(new GridBagLayout());
    this.setBorder(new EtchedBorder());
    String fileName;
    try
    {
      // The canonical path may fail with an IOException; the absolute path is used as a fallback.
      fileName = selectedFile.getCanonicalPath();
    }
    catch (IOException ex)
    {
      fileName = selectedFile.getAbsolutePath();
    }
    this.fileLabel = new JLabel(fileName);
    this.fileLabel.setToolTipText("<html>Shows the image file name<br>");
    this.importedImage = null;
    this.importedImageDetailsPanel = null;

    // now assemble
    GridBagConstrainer.constrain(this,
                    fileLabel,
                    0, 0, 1, 1,
                    GridBagConstraints.HORIZONTAL,
                    GridBagConstraints.NORTHWEST,
                    1.0, 0.0,
                    0,0,0,0);
  } // file constructor

  /**
   * Constructor.
   *
   * @param image the selected image.
   *
   * @throws IOException if there is a problem accessing the image
   */
  protected SelectedImagePanel(ReadableImage image)
    throws IOException
  {
    super();

    this.setLayout(new GridBagLayout());
    this.setBorder(new EtchedBorder());

    this.fileLabel = null;
    // The panel keeps its own copy, so it does not depend on the caller's image after
    // construction.
    this.importedImage = image.getCopy();
    this.importedImageDetailsPanel = new ScanDetailsPanel(true);
    this.importedImageDetailsPanel.setScanDetails(this.importedImage);
    this.importedImageDetailsPanel.setToolTipText("<html>Shows the imported image details");

    GridBagConstrainer.constrain(this,
            this.importedImageDetailsPanel,
            0, 0, 1, 1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.NORTHWEST,
            1.0, 0.0,
            0,0,0,0);
  } // constructor

  /**
   * Gets a ReadableImage derived from the file name or image copy.
   * @return the image read from the file, if this panel represents a file, otherwise a copy of the image it represents.
   *
   * @throws IOException if the image cannot be created for any reason.
   */
  public ReadableImage getReadableImage()
    throws IOException
  {
    // In file mode the label text is the path, and the image is read again on every call.
    // Otherwise a new copy is returned each time.
    if (this.fileLabel != null) // we are an open image from a file name
      return ImageUtils.getReadableImage(this.fileLabel.getText());
    else
      return this.importedImage.getCopy();
  } // getReadableImage()

  /**
   * Gets the file name or suggested file name of an unsaved image.
   * @return the name of the selected image.
   */
  public String getImageName()
  {
    if (this.fileLabel != null) // we are an open image from a file name
      return this.fileLabel.getText();
    else
      return this.importedImage.getSuggestedFileName();
  } // getImageName()

  @Override
  public void setToolTipText(String tip)
  {
    // The tip goes to whichever child is shown, since that child fills the panel.
    if (fileLabel != null)
      this.fileLabel.setToolTipText(tip);
    else
      this.importedImageDetailsPanel.setToolTipText(tip);
  } // setToolTipText()

  /**
   * Returns the preferred size of this panel.
   * This overrides the method defined in JComponent, simply to get the initially displayed size.
   * @return the preferred size of this panel.
   */
  @Override
  public Dimension getPreferredSize()
  {
    // The first non-empty preferred size is cached and returned from then on. A size with zero
    // width or height is not cached, so the next call measures again.
    if (initialSize == null)
    {
      initialSize = super.getPreferredSize();
      // see if we need to wait a bit and re-try
      if (initialSize.getWidth() == 0 || initialSize.getHeight() == 0)
        initialSize = null;
    }
    return initialSize;
  } // getPreferredSize()

  /**
   * Override the toString() method so this displays the file name or image name.
   * @return the file name or image name.
   */
  @Override
  public String toString()
  {
    if (fileLabel != null)
      return this.fileLabel.getText();
    else
      return this.importedImage.getSuggestedFileName();
  } // toString()

} // class SelectedImagePanel
