package com.velsavia.geom3d;

import com.velsavia.image.InvalidImageException;
import com.velsavia.io.UnsetImageException;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageLoaderWorker;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Handles the situation where the input image panel changes.
 */
final class IsoSurfaceSelectionDialog$ImageChangedListener
        implements ChangeListener {
    final IsoSurfaceSelectionDialog dialog;
    IsoSurfaceSelectionDialog$ImageChangedListener(IsoSurfaceSelectionDialog dialog) {
        this.dialog = dialog;
    }
    public void stateChanged(ChangeEvent event) {
        try {
            // new image: forget any pre-computed threshold
            dialog.computedThreshold = null;

            // An unfinished earlier load is waited for before a new worker starts. Interruption or
            // cancellation of the old load is ignored, and its failure is only reported.
            if (dialog.imageLoaderWorker != null)
            {
                // wait for any previous load to finish
                if (!dialog.imageLoaderWorker.isDone()) {
                    try {
                        // This blocks the calling thread until the earlier load ends.
                        dialog.imageLoaderWorker.get(); // might throw exceptions
                    } catch (InterruptedException | CancellationException ie) {
                        // ignored
                    } catch (ExecutionException ee) {
                        dialog.showError(ee.getMessage());
                    }
                }
            }
            // If anything here throws, the field keeps the previous worker and the dialog only
            // shows the message.
            dialog.imageLoaderWorker = new ImageLoaderWorker(dialog, dialog.inputImageSelectionPanel.getReadableImage());
            dialog.imageLoaderWorker.execute();
        } catch (UnsetImageException ue) {
            dialog.showError(ue.getMessage());
        } catch (InvalidImageException ie) {
            dialog.showError(ie.getMessage());
        } catch (CancelledException ce) {
            dialog.showStatus("image load cancelled");
        }
    }
}
