package com.velsavia.apps.jim;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.util.MonitorWorker;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.List;

import javax.swing.ProgressMonitor;

/**
 * Implementation of a SwingWorker to asynchronously write ROIs to a file.
 */
class MainDisplayFrame$ROIWriterWorker extends MonitorWorker {
  /**
   * Construct an ROIWriterWorker.
   *
   * @param rois        a copy of the list of ROIs.
   * @param stream      a PrintStream to write to.
   * @param fileName    the name of the file for saving the ROIs in.
   * @param keepChanges if true, leave the image's modified state unchanged when the write fails.
   * @param frame       the Frame that this is working for (for progress monitor).
   */
  MainDisplayFrame$ROIWriterWorker(final List<ROI> rois,
                  final PrintStream stream,
                  final String fileName,
                  final boolean keepChanges,
                  final MainDisplayFrame frame) {
    super(frame.roiToolkitDialog, "Jim");

    OutputStreamWriter s;
    try {
      // UTF-8 is required on every Java platform, so the default charset fallback is not expected
      // to run.
      s = new OutputStreamWriter(stream, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      s = new OutputStreamWriter(stream);
    }
    this.writer = s;
    this.rois = rois;
    this.fileName = fileName;
    this.keepModified = keepChanges;
    this.frame = frame;
    // The image and complex mode are captured now, so the save uses the image that was shown when
    // it started, even if the frame switches images.
    this.image = frame.getViewableImage();
    this.complexMode = frame.complexMode;
    // This is paired with endROITask in the finally block of doInBackground, not in done().
    frame.beginROITask();

    // The ROI count sets the maximum of the progress monitor.
    this.nRois = rois.size();
    this.monitor =
            new ProgressMonitor(frame,
                    "Saving ROIs ...",
                    "Written 0 ROIs",
                    0,
                    this.nRois);
  }

  @Override
  public ExitStatus doInBackground() {
    try {
      final Object pix = this.image.getPix();
      final int nCols = this.image.getNCols();
      final int nRows = this.image.getNRows();
      final float pixelXSize = this.image.getPixelXSize();
      final float pixelYSize = this.image.getPixelYSize();
      final PixelDataType pixelDataType = this.image.getPixelDataType();
      // update the statistics on the ROIs
      int roiNum = 0;
      for (ROI roi : rois) {
        final int slice = roi.getSlice();
        // This is the offset of the slice's first pixel in the flat pixel array. For example,
        // slice 2 of a 256 × 256 image starts at 2 * 65536 = 131072.
        final int sliceOffset = slice * nCols * nRows;
        // Statistics are recomputed from the current pixels before writing, so the saved file
        // matches the image as it is now.
        roi.getStats(this.image.getPix(),
                pixelDataType,
                nCols,
                nRows,
                sliceOffset,
                pixelXSize,
                pixelYSize,
                this.complexMode);
        // The progress message counts ROIs from 1.
        this.checkCancelled("Calculated " + Integer.toString(roiNum + 1) + " ROIs", roiNum);
        roiNum++;
      }
      ROI.write(this.rois,
              this.writer,
              this.image.getSuggestedFileName(),
              pix,
              nCols,
              nRows,
              pixelXSize,
              pixelYSize,
              pixelDataType,
              this.complexMode);
    } catch (IOException e) {
      // Only this path sets errorMessage, so only an IOException makes done() show an error.
      this.errorMessage = "save of ROIs failed: " + e.getMessage();
      if (frame.roiToolkitDialog != null)
        frame.roiToolkitDialog.resetToolkit();
    } catch (Throwable t) {
      // Other failures are reported and shown in the status bar, and the toolkit is reset.
      ErrorReporter.report(t);
      this.frame.showStatus(t.toString());
      if (frame.roiToolkitDialog != null)
        frame.roiToolkitDialog.resetToolkit();
    } finally {
      // Closing the writer also closes the underlying stream. A failure to close is ignored.
      try {
        this.writer.close();
      } catch (IOException e) {
      }

      // The ROI task ends and the lock may be released here on the background thread, on every
      // outcome.
      frame.endROITask();
      final ViewableImage image = frame.getViewableImage();
      if ((image == null) || !this.image.equals(image) ||
              ((this.image.roiCount).get() < 1)) {
        frame.setROIsLocked(false);
      }
    }
    return null;
  }

  @Override
  public void done() {
    super.done();

    if (this.errorMessage != null) {
      this.frame.showError(this.errorMessage);
      this.frame.showStatus(this.errorMessage);
      if (frame.roiToolkitDialog != null) {
        frame.roiToolkitDialog.setStatusText(this.errorMessage);
      }
      // After a failed write the image is marked unmodified unless keepModified was requested.
      if (!this.keepModified) {
        final ViewableImage image = this.frame.getViewableImage();
        if (image != null) {
          image.setModified(false);
        }
      }
    } else {
      frame.showStatus("saving ROIs done");
      if (frame.roiToolkitDialog != null) {
        frame.roiToolkitDialog.setStatusText("ROIs written");
      }
    }
  }

  private final ComplexMode     complexMode;
  private final Writer          writer;
  private       List<ROI>       rois;
  private final String          fileName;
  private final MainDisplayFrame frame;

  /**
   * Whether to leave the image's modified state alone when writing the ROIs fails.
   */
  private final boolean keepModified;

  private final int nRois;

  /**
   * The ViewableImage to which the ROIs are being saved.
   */
  private final ViewableImage image;
}
