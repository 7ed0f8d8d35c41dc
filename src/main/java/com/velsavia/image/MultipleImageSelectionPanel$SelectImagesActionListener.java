/*
 * When its button is pressed, shows a multi-select image chooser and, once at least one file is
 * approved, clears the panel's list model and hands the files to an AddFilesWorker run in the
 * background. It reads and writes the owning panel's fields directly: chooser, working directory,
 * list model and remove-all button. The chooser is built once and reused, but is rebuilt at
 * user.dir whenever the stored directory no longer exists. Busy cursors are shown on a
 * MessageShower parent and restored in the finally block, even if the dialog throws.
 */
package com.velsavia.image;

import com.velsavia.util.MessageShower;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * Lets the user choose images, and replaces the panel's image list with the chosen files.
 */
class MultipleImageSelectionPanel$SelectImagesActionListener implements ActionListener {
    /**
     * Our containing panel.
     */
    final MultipleImageSelectionPanel panel;

    /**
     * Creates the listener for the given panel.
     */
    MultipleImageSelectionPanel$SelectImagesActionListener(final MultipleImageSelectionPanel panel) {
        super();
        this.panel = panel;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        try {
            if (this.panel.parentComponent != null &&
                    this.panel.parentComponent instanceof MessageShower) {
                ((MessageShower) this.panel.parentComponent).busyCursors();
            }
            // A deleted working directory drops the old chooser, so the next step rebuilds it at
            // user.dir rather than opening a missing folder.
            if (!this.panel.currentWorkingDirectory.exists()) {
                this.panel.imageChooser = null;
                String workingDirectoryName = System.getProperty("user.dir");
                this.panel.currentWorkingDirectory = new File(workingDirectoryName);
            }
            if (this.panel.imageChooser == null) { // haven't made the chooser before
                this.panel.imageChooser = new ImageFileChooser$LoadChooser(this.panel.currentWorkingDirectory,
                        this.panel.imageClassToFilter);
                this.panel.imageChooser.setMultiSelectionEnabled(true);
            } else { // already have the chooser
                // A reused chooser is rescanned so it lists files created since it was last shown.
                this.panel.imageChooser.rescanCurrentDirectory();
            }

            MultipleImageSelectionPanel$AddFilesWorker addFilesWorker = null;
            // The event source becomes the dialog's parent; a source that is not a Component
            // throws ClassCastException.
            final int chooserReturnValue = this.panel.imageChooser.showDialog((Component) e.getSource());
            if (chooserReturnValue == JFileChooser.APPROVE_OPTION) {
                File[] chosenFiles = this.panel.imageChooser.getSelectedFiles();
                // Cancelling, or approving with no files, leaves the current list untouched.
                if (chosenFiles != null && chosenFiles.length != 0) {
                    synchronized (this.panel.listModel) {
                        this.panel.listModel.removeAllElements();
                    }
                    this.panel.removeAllButton.setEnabled(false);
                    addFilesWorker = new MultipleImageSelectionPanel$AddFilesWorker(this.panel, chosenFiles);
                    // execute() returns at once, so the cursors are restored before the files
                    // finish loading.
                    addFilesWorker.execute(); // do the work of adding the files using a worker thread
                }
            } //  if (chooserReturnValue == JFileChooser.APPROVE_OPTION)
        } finally {
            if (this.panel.parentComponent != null &&
                    this.panel.parentComponent instanceof MessageShower) {
                ((MessageShower) this.panel.parentComponent).readyCursors();
            }
        }
    } // actionPerformed()

} // class MultipleImageSelectionPanel$SelectImagesActionListener
