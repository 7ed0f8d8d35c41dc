package com.velsavia.apps.jim;

import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

/**
 * Class to provide a background thread for grouping ROIs into VOIs.
 * It displays an indeterminate progress monitor until complete.
 */
class VOIGroupWorker extends MonitorWorker
{
    /**
     * Constructor for a worker that groups the ROIs of the displayed image into VOIs.
     *
     * @param mainFrame The JIM window.
     * @throws InvalidArgumentException if no image is loaded or the image has no ROIs.
     */
    VOIGroupWorker(final MainDisplayFrame mainFrame)
            throws InvalidArgumentException
    {
        // "Jim" is passed to the MonitorWorker constructor.
        super(mainFrame,
              "Jim");
        this.mainFrame = mainFrame;

        // Both checks run before the ROIs are locked and the task is begun, so a rejected worker
        // leaves the frame's ROI state unchanged.
        this.viewableImage = mainFrame.getViewableImage();
        if (this.viewableImage == null)
            throw new InvalidArgumentException("no image is loaded");
        if (this.viewableImage.getTotalNROIs() == 0)
            throw new InvalidArgumentException("image has no ROIs");

        this.indeterminateMonitor = new IndeterminateProgressMonitor(mainFrame,
                                                                     "Grouping ROIs into VOIs ...",
                                                                     "Grouping ROIs");
        // This lock and beginROITask are paired with endROITask and the conditional unlock in the
        // finally block of doInBackground.
        this.mainFrame.setROIsLocked(true);
        this.mainFrame.beginROITask();
    } // constructor


    /**
     * Computes new VOI labels in a background thread.
     *
     * @return null on completion, {@link ExitStatus#ROI_ERROR} if grouping failed, or
     * {@link ExitStatus#CANCELLED_BY_USER} if the operation was cancelled.
     */
    public ExitStatus doInBackground()
    {
        try
        {
            // The final argument true asks for the image to be refreshed once grouping has
            // finished.
            this.voiGroupCount = this.viewableImage.groupROIs(this.viewableImage.getROIs(),
                                                              this,
                                                              true); // refresh image
        }
        catch (ROIException e)
        {
            this.mainFrame.showError(e.getMessage());
            this.mainFrame.showStatus(e.getMessage());
            this.mainFrame.roiToolkitDialog.showStatus(e.getMessage());
            return ExitStatus.ROI_ERROR;
        }
        catch (CancelledException e)
        {
            this.mainFrame.showStatus("totaliser cancelled");
            this.mainFrame.roiToolkitDialog.showStatus("totaliser cancelled");
            return ExitStatus.CANCELLED_BY_USER;
        }
        catch (Throwable t)
        {
            // An unexpected error is reported and shown, then falls through to return null, the
            // same result as a success.
            ErrorReporter.report(t);
            this.mainFrame.showError(t.toString());
            this.mainFrame.showStatus(t.toString());
            this.mainFrame.roiToolkitDialog.showStatus(t.toString());
        }
        finally
        {
            // voiGroupCount stays 0 when grouping throws, so no count message follows an error.
            if (this.voiGroupCount > 0)
            {
                this.mainFrame.showStatus(Integer.toString(this.voiGroupCount) + " VOI groups created");
                this.mainFrame.roiToolkitDialog.showStatus(Integer.toString(this.voiGroupCount) + " VOI groups created");
            }
            this.mainFrame.endROITask();
            // unlock the ROIs unless the same image is still displayed and its lock count is positive
            ViewableImage currentViewableImage = mainFrame.getViewableImage();
            // The unlock is skipped only if the same image is still displayed and its lock count
            // is at least 1.
            if (currentViewableImage == null || !this.viewableImage.equals(currentViewableImage) || this.viewableImage.roiTaskCount.get() < 1)
                this.mainFrame.setROIsLocked(false);
        }

        return null;
    } // doInBackground


    /**
     * Close down when done.
     */
    public void done()
    {
        // The monitor is created in the constructor and closed here once the work has finished.
        if (this.indeterminateMonitor != null)
            this.indeterminateMonitor.close();
    } // done


    // private fields

    /**
     * The JIM window.
     */
    private final MainDisplayFrame mainFrame;

    /**
     * The viewed image where the ROIs are to be grouped.
     */
    private final ViewableImage viewableImage;

    /**
     * The number of VOI groups created.
     */
    int voiGroupCount;


} // VOIGroupWorker
