/*
 * Runs a ROICalculation on a worker thread, with this worker passed in as its progress and
 * cancellation monitor. The first constructor serves the command line: it has no frame, prints the
 * results to standard output and optionally prints progress. The second serves the window: it
 * takes the image from the viewer, and done() re-enables the frame and shows either the error or
 * the results in a text dialog. A null frame is what marks command-line mode in both methods.
 */
package com.velsavia.apps.active;

import com.velsavia.display.ImageViewer;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.roi.SplineROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

import java.awt.Font;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Performs a ROI calculation on propagated ROIs in the background, and shows its results: printed for
 * ROIPropagate, in a window for the ROI propagation window.
 */
class CalculationWorker extends MonitorWorker
{
	/**
	 * Null in command-line mode; doInBackground and done both test it to decide where output goes.
	 */
	private final RoiPropagatorFrame frame;
	private final ReadableImage[] images;
	private final ImageViewer imageViewer;
	private final SplineROI[][][] rois;
	private final ROICalculation calculation;
	/**
	 * Always false for the window, so progress is only ever printed on the command line.
	 */
	private final boolean verbose;

	/** The results of the calculation, or null. */
	String results = null;

	/**
	 * Creates a worker for the command line.
	 *
	 * @param images      the input images.
	 * @param rois        the propagated ROIs, indexed by slice, time point and ROI.
	 * @param calculation the calculation.
	 * @param verbose     whether to print progress.
	 */
	CalculationWorker(final ReadableImage[] images, final SplineROI[][][] rois, final ROICalculation calculation,
		final boolean verbose)
	{
		super(null, ROIPropagate.programName);
		this.frame = null;
		this.imageViewer = null;
		this.images = images;
		this.rois = rois;
		this.calculation = calculation;
		this.verbose = verbose;
	}

	/**
	 * Creates a worker for the ROI propagation window.
	 *
	 * @param frame       the window.
	 * @param rois        the propagated ROIs, indexed by slice, time point and ROI.
	 * @param calculation the calculation.
	 * @param imageViewer the viewer of the image, or null if the window works on files.
	 */
	CalculationWorker(final RoiPropagatorFrame frame, final SplineROI[][][] rois, final ROICalculation calculation,
		final ImageViewer imageViewer)
	{
		super(frame, "ROI calculation");
		this.frame = frame;
		this.imageViewer = imageViewer;
		// The calculation always gets an array and never null: it is empty without a viewer or
		// when the viewer holds no image, and holds one element otherwise.
		this.images = (imageViewer == null || imageViewer.getImage() == null) ? new ReadableImage[0] :
			new ReadableImage[] {imageViewer.getImage()};
		this.rois = rois;
		this.calculation = calculation;
		this.verbose = false;
	}

	@Override
	public ExitStatus doInBackground()
	{
		// Checked before the calculation is called; the message is shown later by done() in the
		// window, or handled by MonitorWorker on the command line.
		if (this.rois == null)
		{
			this.errorMessage = "there are no propagated ROIs";
			return ExitStatus.ROI_ERROR;
		}
		try
		{
			if (this.verbose)
				System.out.println(this.getProgName() + ": calculating ...");
			// The worker passes itself so that the calculation can report progress and notice a
			// cancellation.
			this.results = this.calculation.calculate(this.images, this.rois, this);
			// Only the command line prints here; the window shows the results in done() on the
			// event thread. Null results print nothing.
			if (this.frame == null && this.results != null)
				System.out.println(this.results);
			return ExitStatus.NORMAL;
		}
		catch (CancelledException e)
		{
			// Caught ahead of the general case, so a cancellation returns CANCELLED_BY_USER
			// without setting an error message.
			return ExitStatus.CANCELLED_BY_USER;
		}
		catch (Exception e)
		{
			// Falls back to toString when there is no message; for example, a NullPointerException
			// without a message reports its class name.
			this.errorMessage = e.getMessage() == null ? e.toString() : e.getMessage();
			return ExitStatus.NON_SPECIFIC_ERROR;
		}
	}

	@Override
	public void done()
	{
		// The superclass handling runs first; after it, nothing more is needed on the command
		// line.
		super.done();
		if (this.frame == null)
			return;
		// The frame is made usable again, and its cursors are reset, before any message is shown,
		// whether or not the run succeeded.
		this.frame.removeActionWorker(this);
		this.frame.setEnabled(true);
		this.frame.readyCursors();
		// An error ends handling here, so no results dialog follows a failure.
		if (this.errorMessage != null)
		{
			this.frame.showError(this.errorMessage);
			return;
		}
		this.frame.showStatus("ROI calculation complete");
		if (this.results != null)
		{
			// JDialog built this way is not modal, so the results can stay open while the window
			// is used again. The monospaced font keeps columns of the text aligned.
			JDialog dialog = new JDialog(this.frame, "ROI calculation results");
			JTextArea text = new JTextArea(this.results, 20, 60);
			text.setEditable(false);
			text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
			dialog.add(new JScrollPane(text));
			dialog.pack();
			dialog.setLocationRelativeTo(this.frame);
			dialog.setVisible(true);
		}
	}
}
