package com.velsavia.apps.brain;

import com.velsavia.display.DisplayableImage;
import com.velsavia.display.DisplayableImageException;
import com.velsavia.display.ImageViewer;
import com.velsavia.multisliceimage.roi.CanAddROIToFrame;
import com.velsavia.multisliceimage.roi.CombineMode;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.util.List;

import javax.swing.ProgressMonitor;

/**
 * Worker to mask the slices of an image using its ROIs.
 */
public class MaskingWorker extends MonitorWorker
{
	ImageViewer displayer = null;    // masked image
	BrainFinderFrame frame = null; // containing frame
	int nRows;         // number of rows in the image
	int nCols;         // number of columns in the image
	int nSlices;       // number of slices in the image

	/**
	 * Constructor.
	 *
	 * @param parent    containing frame.
	 * @param displayer the image viewer to mask.
	 */
	MaskingWorker(BrainFinderFrame parent,
				  ImageViewer displayer)
		throws InvalidArgumentException
	{
		super(parent, "BrainFinder");
		this.frame = parent;
		this.displayer = displayer;

		// check that an image is loaded
		DisplayableImage image = this.displayer.getDisplayableImage();
		// With no image the constructor reports the problem and returns early, leaving nCols,
		// nRows and nSlices at zero, so doInBackground() then masks no slices.
		if (image == null)
		{
			frame.showError("no image is loaded");
			return;
		}

		// Masking needs a displayer that can supply ROIs; one with no current ROIs is rejected
		// before any work starts.
		if (this.displayer instanceof CanAddROIToFrame)
		{
			try
			{
				if (!((CanAddROIToFrame) this.displayer).hasCurrentROIs())
					throw new InvalidArgumentException("image has no ROIs");
			}
			catch (ROIException e)
			{
				throw new InvalidArgumentException(e.getMessage(), e);
			}
			this.nCols = image.getNCols();
			this.nRows = image.getNRows();
			this.nSlices = image.getTotalNSlices();
		}
		else
			throw new InvalidArgumentException("image displayer cannot display ROIs");
	} // Constructor

	/**
	 * Mask the slices of the image.
	 */
	@Override
	public ExitStatus doInBackground()
	{
		// Runs one step below normal priority, so the event thread is favoured while masking.
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);
		try
		{
			// create a monitor
			this.monitor = new ProgressMonitor(this.frame, "Masking ...", "",
											   0, this.nSlices - 1);

			// mask all the slices of the image
			// get the image
			final DisplayableImage image = this.displayer.getDisplayableImage();

			// The image is fetched again because it may have been unloaded since the constructor
			// ran.
			if (image == null)
			{
				this.errorMessage = "no image is loaded";
				return ExitStatus.INVALID_ARGUMENT;
			}

			for (int slice = 0; slice < this.nSlices; slice++)
			{
				try
				{
					this.checkCancelled();
				}
				catch (CancelledException e)
				{
					return ExitStatus.CANCELLED_BY_USER;
				}

				// get the ROIs
				List<ROI> rois = null;
				try
				{
					rois = ((CanAddROIToFrame) this.displayer).getROIs(slice);
				}
				catch (ROIException e)
				{
					this.errorMessage = e.getMessage();
					return ExitStatus.ROI_ERROR;
				}

				// A slice with no ROIs gets a mask of nCols × nRows bits, all clear, and is then
				// unselected.
				if ((rois == null || rois.size() <= 0))
				{
					// no ROIs on this slice: apply an empty mask
					final BitSet mask = new BitSet(this.nCols * this.nRows);
					try
					{
						image.applyMask(slice, mask);
						// and unselect the slice
						image.unselectSlice(slice);
					}
					catch (DisplayableImageException dIE)
					{
						this.errorMessage = dIE.getMessage();
						return ExitStatus.INTERNAL_ERROR;
					}
				}
				else
				{
					// mask slice with ROIs
					try
					{
						((CanAddROIToFrame) this.displayer).maskImage(slice, rois, MaskAction.MASK_OUTSIDE, 0.0, CombineMode.XOR);
					}
					catch (ROIException e)
					{
						this.errorMessage = e.getMessage();
						return ExitStatus.ROI_ERROR;
					}
				}
				try
				{
					// Progress is reported as the slice index, matching the monitor range of 0 to
					// nSlices − 1.
					this.checkCancelled("Masked " + (slice + 1) + " slices", Integer.valueOf(slice));
				}
				catch (CancelledException e)
				{
					return ExitStatus.CANCELLED_BY_USER;
				}
			}
		}
		catch (Throwable t)
		{
			// Any unexpected throwable is reported and turned into INTERNAL_ERROR, so this method
			// always returns a status.
			ErrorReporter.report(t);
			this.errorMessage = t.toString();
			return ExitStatus.INTERNAL_ERROR;
		}
		return ExitStatus.NORMAL;
	} // doInBackground()


	/**
	 * Called when masking is complete.
	 */
	@Override
	public void done()
	{
		// show result
		this.frame.showStatus("masking done");

		// update the viewer and mark the frame as ready
		if (this.displayer != null)
		{
			this.displayer.setBusy(false);
			this.frame.setReady();
		}
		super.done();

		// The error is shown only after super.done() has run.
		if (this.errorMessage != null)
			this.frame.showError(this.errorMessage);

	} // done()


} // MaskingWorker class
