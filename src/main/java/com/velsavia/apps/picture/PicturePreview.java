package com.velsavia.apps.picture;

import java.awt.Dimension;
import java.awt.Graphics;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * A preview widget for the picture Open File dialog box.
 */
@SuppressWarnings("serial")
public class PicturePreview extends JComponent implements PropertyChangeListener {


  private static final String PREFERENCE_KEY = "picturePreview";

  /**
   * Default preference as to whether to preview picture files.
   */
  public static final boolean PREVIEW_DEFAULT = true;


  /**
   * Gets the user's preference as to whether to preview picture files.
   */
  public static boolean isPreviewEnabled() {

    // Both accessors must use the same node path and key, or the stored preference would not be
    // found again.
    final Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/picture");
    return prefs.getBoolean(PicturePreview.PREFERENCE_KEY, PicturePreview.PREVIEW_DEFAULT);
  }


  /**
   * Sets the user's preference as to whether to preview picture files.
   */
  public static void setPreviewEnabled(boolean enable) {

    final Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/picture");
    prefs.putBoolean(PicturePreview.PREFERENCE_KEY, enable);
  }


  /**
   * The preferred preview size
   */
  private final static Dimension PREVIEW_SIZE =
          new Dimension(Thumbnail.THUMBNAIL_WIDTH, Thumbnail.THUMBNAIL_HEIGHT + Thumbnail.CAPTION_HEIGHT);

  /**
   * Thumbnail of the picture file being previewed
   */
  Thumbnail preview = null;

  /**
   * The current file being previewed.
   */
  File file = null;


  /**
   * Constructs an image preview component
   *
   * @param fc the file chooser whose selected file is previewed
   */
  public PicturePreview(final JFileChooser fc) {
    // Registers for the chooser's directory and selection change events, which propertyChange
    // handles.
    fc.addPropertyChangeListener(this);
  }


  /**
   * Returns the ideal or preferred size for the preview component
   *
   * @return ideal size of the image component
   */
  public Dimension getPreferredSize() {
    return PREVIEW_SIZE;
  }


  /**
   * Load the picture.
   */
  private void loadPreview() {

    if (this.file == null) { // no file to preview
      this.preview = null;

    } else if (!this.file.isDirectory()) { // file, not directory
      this.preview = PictureLoader.loadThumbnail(this.file);
    }
  }


  /**
   * Called when selected file changes to reset the preview and cause repaint
   *
   * @param e event describing selected file
   */

  public void propertyChange(final PropertyChangeEvent e) {

    boolean changed = false;

    final String property = e.getPropertyName();

    if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(property)) {
      // A directory change drops the old selection so its thumbnail is not shown for the new
      // folder.
      this.file = null;
      changed = true;

    } else if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(property)) {
      this.file = (File) e.getNewValue();
      changed = true;
    }

    if (changed) {
      this.preview = null;
      if (isShowing()) { // only do the load if we are showing
        this.loadPreview();
        this.repaint();
      }
    }
  }


  /**
   * Draws scaled image if one is available
   *
   * @param g graphics object of panel
   */
  protected void paintComponent(final Graphics g) {
    if (this.preview != null) {
      // Centres the icon; an icon larger than the component is pinned to the top and 5 pixels from
      // the left. A 180-wide icon in a 100-wide component gives x = 50 - 90 = -40, clamped to 5.
      int x = getWidth() / 2 - this.preview.getIconWidth() / 2;
      int y = getHeight() / 2 - this.preview.getIconHeight() / 2;
      if (y < 0)
        y = 0;
      if (x < 5)
        x = 5;
      this.preview.paintIcon(this, g, x, y);
    }
  }
}
