package com.velsavia.apps.jim;

import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

import java.io.PrintStream;

import javax.swing.ProgressMonitor;

/**
 * Implementation of a SwingWorker to print out ROI intensities.
 */
class MainDisplayFrame$ROIIntensitiesPrinterWorker extends MonitorWorker {
  /**
   * Construct a worker to print out ROI intensities.
   *
   * @param image      the ViewableImage that the ROIs refer to.
   * @param stream     the PrintStream to write the ROI intensities to.
   * @param withDesc   true if a description should be written out.
   * @param persliceOn true if the ROIs are drawn per slice.
   * @param fileName   the name of the file to be written.
   */
  MainDisplayFrame$ROIIntensitiesPrinterWorker(final MainDisplayFrame frame,
                              final ViewableImage image,
                              final PrintStream stream,
                              final boolean withDesc,
                              final boolean persliceOn,
                              final String fileName) {
    // The progress monitor is parented on the ROI toolkit dialog.
    super(frame.roiToolkitDialog, "ROIIntensitiesPrinter");
    this.frame = frame;
    // The description is captured now, so later changes in the frame do not alter the output.
    this.description = this.frame.getDescription();
    this.image = image;
    this.stream = stream;
    this.withHeader = withDesc;
    this.perSlice = persliceOn;
    this.fileName = fileName;

    // The ROI total sets the maximum of the progress monitor.
    int nROIs = image.getTotalNROIs();

    this.monitor =
            new ProgressMonitor(frame.roiToolkitDialog,
                    "Writing ROI intensities for " + this.description,
                    "Intensities for 0 ROIs written",
                    0, nROIs);
    // This is paired with endROITask in done(), which runs whatever the outcome.
    frame.beginROITask();
  }

  @Override
  public ExitStatus doInBackground() {
    try {
      this.image.writeIntensities(this.stream,
              this.description,
              this.withHeader,
              this.perSlice,
              this);
      // PrintStream never throws IOException, so checkError is the only sign that a write failed.
      if (this.stream.checkError()) {
        if (this.fileName != null) {
          this.errorMessage = "problem writing ROI intensties to " +
                  this.fileName;
        } else {
          this.errorMessage = "problem writing ROI intensities";
        }

        return ExitStatus.IO_ERROR;
      }
    } catch (ROIException re) {
      if (this.fileName != null) {
        this.errorMessage = "problem writing ROI intensties to " +
                this.fileName + ": " + re.getMessage();
      } else {
        this.errorMessage = "problem writing ROI intensities: " +
                re.getMessage();
      }

      return ExitStatus.IO_ERROR;
    } catch (CancelledException ce) {
      return ExitStatus.CANCELLED_BY_USER;
    } catch (Throwable t) {
      ErrorReporter.report(t);
      this.errorMessage = t.toString();
      return ExitStatus.INTERNAL_ERROR;
    } finally {
      // The stream is closed on every path, including cancel and errors. This worker owns it once
      // it has been constructed.
      this.stream.close();
    }
    return ExitStatus.NORMAL;
  }

  @Override
  public void done() {
    frame.endROITask();
    final ViewableImage image = frame.getViewableImage();

    // ROIs are unlocked when the frame no longer shows this image or the image has no ROIs left.
    // Otherwise the lock is kept.
    if ((image == null) || !this.image.equals(image) ||
            ((this.image.roiCount).get() < 1)) {
      frame.setROIsLocked(false);
    }

    // These messages are set before the error check. On failure the status bar is then overwritten
    // with the error.
    frame.roiToolkitDialog.setStatusText("ROI intensities written");
    frame.showStatus("ROI intensities written");
    super.done();

    if (this.errorMessage != null) {
      frame.showStatus(this.errorMessage);
      frame.showError("Error: " + this.errorMessage);
    }

  }

  final MainDisplayFrame frame;
  ViewableImage    image;
  PrintStream      stream;
  boolean          withHeader;
  boolean          perSlice;
  String           fileName;
  String           description;
}
