package com.velsavia.apps.jim;

import com.velsavia.multisliceimage.roi.StatsType;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

import java.io.PrintStream;

import javax.swing.ProgressMonitor;

/**
 * Implementation of a SwingWorker to print out ROI statistics.
 */
class MainDisplayFrame$ROIStatsPrinterWorker extends MonitorWorker {
  /**
   * Construct a worker to print out ROI statistics.
   *
   * @param image      the ViewableImage that the ROIs refer to.
   * @param stream     the PrintStream to write the ROI stats to.
   * @param type       the statistics type to use.
   * @param withHeader if a header should be written out.
   * @param withDesc   true if a description should be written out.
   * @param perSlice   true if the ROIs are drawn per slice.
   * @param fileName   the name of the file to write out to.
   */
  MainDisplayFrame$ROIStatsPrinterWorker(final MainDisplayFrame frame,
                        final ViewableImage image,
                        final PrintStream stream,
                        final StatsType type,
                        final boolean withHeader,
                        final boolean withDesc,
                        final boolean perSlice,
                        final boolean printROIname,
                        final boolean printNVoxels,
                        final boolean printFJacc,
                        final boolean printArea,
                        final boolean printPerimeter,
                        final boolean pNCentrX,
                        final boolean pNCentrY,
                        final boolean pMinX,
                        final boolean pMinY,
                        final boolean pMaxX,
                        final String fileName) {
    // The progress monitor is parented on the ROI toolkit dialog.
    super(frame.roiToolkitDialog, "ROIStatsPrinter");
    this.frame = frame;
    // The description is captured at construction, so later changes in the frame do not alter the
    // output.
    this.description = this.frame.getDescription();
    this.image = image;
    this.stream = stream;
    this.statsType = type;
    this.withHeader = withHeader;
    this.withDesc = withDesc;
    this.perSlice = perSlice;
    this.printROIname = printROIname;
    this.printNVoxels = printNVoxels;
    this.printFJacc = printFJacc;
    this.printArea = printArea;
    this.printPerimeter = printPerimeter;
    this.pNCentrX = pNCentrX;
    this.pNCentrY = pNCentrY;
    this.pMinX = pMinX;
    this.pMinY = pMinY;
    this.pMaxX = pMaxX;
    this.fileName = fileName;

    // The ROI total sets the maximum of the progress monitor, which starts at 0.
    final int nROIs = image.getTotalNROIs();

    this.monitor =
            new ProgressMonitor(frame.roiToolkitDialog,
                    "Writing ROI stats for " + this.description,
                    "Stats for 0 ROI calculated",
                    0,
                    nROIs);
    // This is paired with endROITask in done(), which runs on every outcome.
    frame.beginROITask();
  }

  @Override
  public ExitStatus doInBackground() {
    try {
      // The complex mode is read from the frame at run time, on the background thread. All other
      // settings were fixed at construction.
      this.image.writeStatistics(this.stream,
              this.description,
              this.statsType,
              this.withHeader,
              this.withDesc,
              this.perSlice,
              this.printROIname,
              this.printNVoxels,
              this.printFJacc,
              this.printArea,
              this.printPerimeter,
              this.pNCentrX,
              this.pNCentrY,
              this.pMinX,
              this.pMinY,
              this.pMaxX,
              this.frame.complexMode,
              this);
      // PrintStream hides IOExceptions, so checkError is the only way a failed write is detected
      // here.
      if (this.stream.checkError()) {
        if (this.fileName != null) {
          this.errorMessage = "problem writing ROI stats to " + this.fileName;
        } else {
          this.errorMessage = "problem writing ROI stats";
        }

        return ExitStatus.IO_ERROR;
      }
    } catch (CancelledException ce) {
      return ExitStatus.CANCELLED_BY_USER;
    } catch (Throwable t) {
      // Any failure other than cancellation is reported and ends as INTERNAL_ERROR, with its text
      // kept for done().
      ErrorReporter.report(t);
      this.errorMessage = t.toString();
      return ExitStatus.INTERNAL_ERROR;
    } finally {
      // The stream is closed on every path. The caller must not use it after handing it over.
      this.stream.close();
    }
    return ExitStatus.NORMAL;
  }

  @Override
  public void done() {
    frame.endROITask();
    final ViewableImage image = frame.getViewableImage();
    // ROIs are unlocked when the frame shows another image or none, or when this image has no ROIs
    // left.
    if ((image == null) || !this.image.equals(image) ||
            ((this.image.roiCount).get() < 1)) {
      frame.setROIsLocked(false);
    }
    frame.roiToolkitDialog.setStatusText("ROI stats written");
    frame.showStatus("ROI stats written");
    super.done();
    // The error appears only in a dialog. The status bar keeps saying the stats were written.
    if (this.errorMessage != null) {
      frame.showError("ERROR: " + this.errorMessage);
    }
  }

  final MainDisplayFrame frame;
  ViewableImage    image;
  PrintStream      stream;
  StatsType        statsType;
  boolean          withHeader;
  boolean          withDesc;
  boolean          perSlice;
  boolean          printROIname;
  boolean          printNVoxels;
  boolean          printFJacc;
  boolean          printArea;
  boolean          printPerimeter;
  boolean          pNCentrX;
  boolean          pNCentrY;
  boolean          pMinX;
  boolean          pMinY;
  boolean          pMaxX;
  String           fileName;
  String           description;
}
