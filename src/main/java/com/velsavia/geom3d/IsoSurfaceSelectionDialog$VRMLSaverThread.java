package com.velsavia.geom3d;

import com.velsavia.multisliceimage.ImageName;
import com.velsavia.util.CancelledException;
import com.velsavia.util.FileChooser;
import com.velsavia.util.FileChooser$SaveChooser;

import java.io.File;
import java.io.IOException;

import javax.media.j3d.Geometry;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.TriangleArray;
import javax.swing.JFileChooser;

/**
 * A Thread to save the 3D graphics in VRML format.
 */
class IsoSurfaceSelectionDialog$VRMLSaverThread extends Thread {
    final Geometry geometry;
    final File vrmlFile;
    final IsoSurfaceSelectionDialog dialog;
    final IsoSurfaceSelectionDialog selectionDialog;

    /**
     * Creates an object which, when launched, will save the 3D graphics in VRML format to the specified File.
     *
     * @param geometry the Geometry element to save.
     * @param dialog   the parent Dialog, used to construct the save file choosing dialog.
     * @throws CancelledException if the user cancelled the file choosing dialog.
     */
    IsoSurfaceSelectionDialog$VRMLSaverThread(IsoSurfaceSelectionDialog selectionDialog, Geometry geometry, IsoSurfaceSelectionDialog dialog)
            throws CancelledException {
        super();
        this.selectionDialog = selectionDialog;
        this.setName(this.getClass().getSimpleName());
        // The chooser is shown in the constructor, on the creating thread, and accepts wrl in
        // either case. It suggests the current image name with a lower-case wrl extension. A
        // cancel throws CancelledException, so no thread is built.
        FileChooser chooser = new FileChooser$SaveChooser(new String[]{"wrl".toLowerCase(),
                "wrl".toUpperCase()},
                "Virtual Reality Modelling",
                ImageName.addExtension(selectionDialog.currentImageName, "wrl".toLowerCase()));
        if (chooser.showSaveDialog(dialog) == JFileChooser.APPROVE_OPTION)
            this.vrmlFile = chooser.getSelectedFile();
        else throw new CancelledException("cancelled");
        this.geometry = geometry;
        this.dialog = dialog;
    }

    /**
     * Save the 3D graphics in VRML format.
     */
    @Override
    public void run() {
        try (VRMLWriter vrmlWriter = new VRMLWriter(this.vrmlFile)) {
            if (this.geometry instanceof IndexedTriangleArray) {
                vrmlWriter.writeVRML(new IndexedTriangleArrayVRMLWriter((IndexedTriangleArray) this.geometry));
            } else if (this.geometry instanceof TriangleArray) {
                vrmlWriter.writeVRML(new TriangleArrayVRMLWriter((TriangleArray) this.geometry));
            } else {
                // Other geometry types are reported without being written. try-with-resources
                // still closes the writer on this return.
                this.selectionDialog.showError("saving VRML file failed: cannot save " + this.geometry.getClass().getSimpleName() + " to VRML");
                return;
            }
        } catch (IOException ioe) {
            // Write errors go to dialog, while other messages go to selectionDialog. The success
            // status below is reached only when writing completes.
            dialog.showError("saving VRML file failed: " + ioe.getMessage());
            return;
        }
        this.selectionDialog.showStatus("saved to VRML file");
    }

}
