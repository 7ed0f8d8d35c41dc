/*
 * Runs dilation or erosion of a set of ROIs off the event thread. Once it finishes, done swaps the
 * originals in the frame for the results as one edit. If the work or the exchange fails, the
 * frame's preview is cleared instead.
 */
package com.velsavia.multisliceimage.roi;

import com.velsavia.util.CancellableThread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingWorker;

/**
 * Dilates or erodes ROIs in the background, then replaces them in their frame by the results.
 */
public class MorphologicalOperationWorker extends SwingWorker<List<ROI>, Void>
{
	private final CanAddROIToFrame frame;
	private final List<ROI> rois;
	private final double distance;
	private final CancellableThread.Flag cancelFlag = new CancellableThread.Flag();

	/**
	 * Creates the worker.
	 *
	 * @param frame    the frame of the ROIs.
	 * @param rois     the ROIs.
	 * @param distance the distance, in mm: positive to dilate, negative to erode.
	 */
	public MorphologicalOperationWorker(CanAddROIToFrame frame, List<ROI> rois, double distance)
	{
		this.frame = frame;
		// The list is copied, so later changes to the caller's list don't alter which ROIs are
		// processed or exchanged.
		this.rois = new ArrayList<ROI>(rois);
		this.distance = distance;
	}

	@Override
	protected List<ROI> doInBackground()
	{
		// One counter is shared by every dilate call, so it totals the ROIs made across the whole
		// list.
		AtomicInteger n = new AtomicInteger();
		List<ROI> out = new ArrayList<ROI>();
		for (ROI roi : this.rois)
			if (!this.isCancelled())
				out.addAll(roi.dilate(this.distance, n, this.cancelFlag));
		return out;
	}

	@Override
	protected void done()
	{
		if (this.isCancelled())
			return;
		try
		{
			this.frame.exchangeROIs(this.rois, this.get(), ROIEditAction.MORPHOLOGICAL_OP);
		}
		catch (InterruptedException | ExecutionException | ROIException e)
		{
			this.frame.previewROIs(null);
		}
	}
}
