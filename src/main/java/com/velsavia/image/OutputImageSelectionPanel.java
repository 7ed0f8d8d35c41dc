package com.velsavia.image;

import com.velsavia.io.UnsetImageException;
import com.velsavia.util.MessageShower;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;

/**
 * An {@link ImageSelectionPanel ImageSelectionPanel} that can be used for selecting an output image
 * to be written.  It includes text boxes showing the file name and directory, and a button to bring up a
 * graphical file chooser.
 */
public class OutputImageSelectionPanel extends ImageSelectionPanel {
    /**
     * Creates an empty <code>OutputImageSelectionPanel</code>, with default labels.
     *
     * @param parentComponent the parent component for displaying progress and error messages.
     */
    public OutputImageSelectionPanel(final MessageShower parentComponent) {
        // Starts with no working directory, so the first chooser opens in its default directory.
        super(parentComponent,
                (File) null,
                (Class) null,
                false);
        this.setImageButtonToolTipText("Select the output image");
        this.setFolderLabel("Output folder: ");
        this.setFileLabel("Output file: ");
        this.setFolderToolTipText("Show the directory for the output image");
        this.setFileToolTipText("Shows the file name for the output image");
    } // constructor

    /**
     * Shows a file chooser, and sets the folder and file fields from the chosen file.
     *
     */
    @Override
    void showFileChooser(final JButton component) {
        // The chooser is made once and reused, so the working directory only sets where it first
        // opens.
        if (this.imageChooser == null) { // haven't made an image chooser yet
            if (this.getWorkingDirectory() == null) { // no information for new chooser
                this.imageChooser = new ImageFileChooser.SaveChooser();
            } else { // start the chooser in the working directory
                this.imageChooser = new ImageFileChooser.SaveChooser(this.getWorkingDirectory());
            }
        }

        final int chooserReturnValue = this.imageChooser.showDialog(component);
        // Cancelling leaves the folder, file and working directory as they were.
        if (chooserReturnValue == JFileChooser.APPROVE_OPTION) {
            final File chosenFile = this.imageChooser.getSelectedFile();
            if (chosenFile != null) { // has chosen one file
                final String fullName = chosenFile.getAbsolutePath();
                final String fileSeparator = System.getProperty("file.separator");
                if (fileSeparator != null) {
                    // The path is split at its last separator, for example "/data/out.nii" gives
                    // folder "/data" and file "out.nii".
                    final int lastSeparatorIndex = fullName.lastIndexOf(fileSeparator);
                    if (lastSeparatorIndex >= 0) { // chosen file has a fully qualified path
                        this.setFolderText(fullName.substring(0, lastSeparatorIndex));
                        // The working directory follows the chosen folder, though the existing
                        // chooser keeps its own directory.
                        this.setWorkingDirectory(new File(fullName.substring(0, lastSeparatorIndex)));
                        this.setFileText(fullName.substring(lastSeparatorIndex + 1, fullName.length()));
                    } else { // chosen file is not a fully qualified path name
                        this.setFolderText("");
                        this.setWorkingDirectory((File) null);
                        this.setFileText(fullName);
                    }
                } else { // no file separator: shouldn't happen, but just in case
                    this.setFolderText("");
                    this.setWorkingDirectory((File) null);
                    this.setFileText("");
                }
            } else { // no file selected
                // The working directory is left as it was when nothing was selected.
                this.setFolderText("");
                this.setFileText("");
            }
        } // if (chooserReturnValue == JFileChooser.APPROVE_OPTION)
    } // showFileChooser()

    /**
     * Gets the current selected file.
     *
     * @return the current selected file.
     * @throws UnsetImageException if no file has been selected.
     */
    @Override
    public File getFile() throws UnsetImageException {
        return super.getFile();
    } // getFile()

    /**
     * Gets a WritableImage corresponding to the selected file.
     * If the selected file and its folder exist, sets the Java working directory to the folder of the selected image.
     *
     * @return the image.
     * @throws InvalidImageException if there is a problem creating the image from the file.
     * @throws UnsetImageException   if no file has been selected.
     */
    public WritableImage getWritableImage() throws InvalidImageException, UnsetImageException {
        final File file = this.getFile();
        // Only changes "user.dir" when the file already exists, so choosing a new output file
        // leaves it alone. The change is process-wide, and the image selection listener falls back
        // to "user.dir" when its directory has gone.
        if (file.exists() && file.getParentFile() != null && file.getParentFile().exists())
            System.setProperty("user.dir", file.getParentFile().getAbsolutePath());

        return ImageUtils.getWritableImage(file);
    } // getWritableImage()
}
