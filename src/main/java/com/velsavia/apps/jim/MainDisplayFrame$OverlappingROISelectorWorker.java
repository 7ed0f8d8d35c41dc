package com.velsavia.apps.jim;

import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.MonitorWorker;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Implementation of a SwingWorker to select overlapping ROIs methodically.
 */
class MainDisplayFrame$OverlappingROISelectorWorker extends MonitorWorker {
  /**
   * Construct a worker to select overlapping ROIs.
   *
   * @param rois the rois to look for overlapping ROIs for.
   */
  MainDisplayFrame$OverlappingROISelectorWorker(final MainDisplayFrame frame, final List rois) {
    super(frame.displayPanel, "Jim");

    this.frame = frame;
    this.rois = rois;
    // The selection starts with the given ROIs, so they remain selected even when nothing overlaps
    // them.
    this.selected.addAll(this.rois);
  }

  @Override
  public ExitStatus doInBackground() {
    this.indeterminateMonitor =
            new IndeterminateProgressMonitor(frame.displayPanel,
                    "Selecting overlapping ROIs",
                    "Selecting overlapping ROIs");
    try {
      final ViewableImage image = frame.getViewableImage();
      if (image != null) {
        @SuppressWarnings("unchecked") final Iterator<ROI> it = rois.iterator();
        while (it.hasNext()) {
          final ROI aROI = it.next();
          // Each call replaces the selection with its result, and that result is passed into the
          // next call. The worker is passed in as well.
          this.selected = image.selectOverlapping(aROI, this.selected, this);
          // Cancellation is checked after each ROI has been processed.
          this.checkCancelled();
        }
      }
    } catch (CancelledException e) {
      return ExitStatus.CANCELLED_BY_USER;
    } finally {
      // The progress monitor is closed only when the run was not cancelled.
      if (!this.isCancelled()) {
        (this.indeterminateMonitor).close();
      }
    }
    return ExitStatus.NORMAL;
  }

  /**
   * Deal with the completion of the ROI selection process.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void done() {
    final String text;
    if (this.isCancelled()) {
      // re-select all ROIs in this list of which the selection was based
      final ViewableImage image = frame.getViewableImage();
      if (image != null) {
        // On cancel the image's selection is refreshed, then each ROI that seeded the run is
        // marked SELECTED and added back to the image.
        image.refreshSelection(false, this.frame.roiToolkitDialog.isKeepSelection());
        final Iterator<ROI> it = (Iterator<ROI>) rois.iterator();
        while (it.hasNext()) {
          final ROI aROI = it.next();
          aROI.setState(ROIState.SELECTED);
          image.addROI(aROI);
        }
      }
      text = "cancelled";
    } else {
      text = Integer.toString(this.selected.size()) + " ROIs selected";
    }

    frame.showStatus(text);
    frame.roiToolkitDialog.setStatusText(text);
    // This runs on both outcomes.
    frame.enableMPRUpdates(false);
    frame.updateControlStates();
  }

  final MainDisplayFrame frame;
  private final List<ROI>        rois;
  private       List<ROI>        selected = new LinkedList<ROI>();
}
