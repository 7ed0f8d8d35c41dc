package com.velsavia.apps.cardiac;

import com.velsavia.apps.active.ROIPropagator;
import com.velsavia.display.DisplayableImage;
import com.velsavia.display.ImageViewer;
import com.velsavia.multisliceimage.roi.CanAddROIToFrame;
import com.velsavia.multisliceimage.roi.ROIEditAction;
import com.velsavia.multisliceimage.roi.SplineROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.MonitorWorker;

import java.util.LinkedList;
import java.util.List;

/**
 * A worker thread that copies ROIs between slices.
 */
public final class ROICopyWorker extends MonitorWorker
{
	private final ImageOrganiserFrame frame;
	private final ImageViewer roiTarget;
	private final List<com.velsavia.multisliceimage.roi.ROI> rois;
	private final AnalysisDirection direction;
	private final DisplayableImage displayer;
	private int sliceCount;
	private int segmentCount;
	private final boolean sliceMajor;

	/**
	 * The constructor for an ROI copy task.
	 *
	 * @param frame               the {@link ImageOrganiserFrame} for this task.
	 * @param displayer           the {@link DisplayableImage} that is being displayed.
	 * @param rois                the list of {@link com.velsavia.multisliceimage.roi.ROI} objects to be copied.
	 * @param direction           the direction in which to copy the ROIs.
	 * @param roiTarget           the {@link ImageViewer} to which the ROIs should be added.
	 * @param modelSegments       the number of segments.
	 * @param sliceMajor          if true, then segments are stored in slice-major order.
	 */
	public ROICopyWorker(final ImageOrganiserFrame frame,
						 final DisplayableImage displayer,
						 final List<com.velsavia.multisliceimage.roi.ROI> rois,
						 final AnalysisDirection direction,
						 final ImageViewer roiTarget,
						 final Integer modelSegments,
						 final boolean sliceMajor)
	{
		super(frame, NAME);

		this.frame = frame;
		this.roiTarget = roiTarget;
		this.displayer = displayer;
		// Total image slices divided by segments gives the number of slice locations, so 40 image
		// slices with 8 segments give 5. A null modelSegments fails on unboxing, and zero throws
		// ArithmeticException.
		this.sliceCount = displayer.getTotalNSlices() / modelSegments;
		this.segmentCount = modelSegments;
		// With a single segment the roles are exchanged. For example, 40 image slices and 1
		// segment become 1 slice with 40 segments.
		if (this.segmentCount == 1 && this.sliceCount > 1)
		{  // swap them around
			this.segmentCount = this.sliceCount;
			this.sliceCount = 1;
		}
		this.sliceMajor = sliceMajor;
		this.rois = rois;
		this.direction = direction;
	}

	public ExitStatus doInBackground()
	{
		// Runs one step below normal priority, so the event thread gets preference over the copy.
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY-1); // set lowish priority

		// Without a frame there is no progress monitor, which is why the finally block checks for
		// null before closing.
		if (this.frame != null)
			this.indeterminateMonitor = new IndeterminateProgressMonitor(this.frame,
																		 "Copying ROIs ...",
																		 "ROI Copy");
		try
		{
			// sort out the copied ROIs
			SplineROI[][][] sortedROIs = ROIPropagator.sortROIs(this.rois, this.segmentCount, this.sliceCount, this.sliceMajor, this);
			for (int origSlice = 0; origSlice < this.sliceCount; origSlice++)
			{
				if (sortedROIs[origSlice] != null) // null if no ROI on this slice
				{
					for (int origSeg = 0; origSeg < this.segmentCount; origSeg++)
					{
						if (sortedROIs[origSlice][origSeg] != null &&
							sortedROIs[origSlice][origSeg].length > 0)
						{
							// we've found an ROI, so copy it to the other slices as directed
							this.copyROIs(origSlice, origSeg, this.direction);
							// Only the first position holding ROIs, searching slices and then
							// segments, is used as the source. ROIs at later positions are not
							// copied.
							return ExitStatus.NORMAL; // only do it for one slice
						}
					}
				}
			}
		}
		catch (com.velsavia.multisliceimage.roi.ROIException e)
		{
			this.errorMessage = "could not copy ROIs: " + e.getMessage();
			return ExitStatus.ROI_ERROR;
		}
		catch (com.velsavia.util.InvalidArgumentException e)
		{
			this.errorMessage = e.getMessage();
			return ExitStatus.INTERNAL_ERROR;
		}
		catch (CancelledException e)
		{
			this.errorMessage = "cancelled";
			return ExitStatus.CANCELLED_BY_USER;
		}
		catch (OutOfMemoryError e)
		{
			this.errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
			return ExitStatus.OUT_OF_MEMORY;
		}
		catch (Error e)
		{
			e.printStackTrace();
			this.errorMessage = "unexpected error: " + e.getMessage();
			return ExitStatus.INTERNAL_ERROR;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			this.errorMessage = "unexpected throwable: " + t.getMessage();
			return ExitStatus.INTERNAL_ERROR;
		}
		finally
		{
			// Closes the monitor on every path, including the early return after a copy and every
			// error return.
			if (this.indeterminateMonitor != null)
			{
				this.indeterminateMonitor.close();
			}
		} // finally

		// Reached when no position holds an ROI. Nothing is copied, yet NORMAL is still returned.
		return ExitStatus.NORMAL;
	} // doInBackground() method

	public void done()
	{
		// All user feedback needs the frame, so a null frame skips both the status and the error
		// report.
		if (this.frame != null)
		{
			this.frame.removeActionWorker(this);
			if (this.roiTarget != null)
				this.frame.readyCursors();
			this.frame.setEnabled(true);
			this.frame.showStatus("ROIs copied");
		}

		super.done();
		// An error message overwrites the "ROIs copied" status set above.
		if (this.errorMessage != null)
		{
			if (this.frame != null)
			{
				this.frame.showStatus(this.errorMessage);
				this.frame.showError(this.errorMessage);
			}
		}
	}

	/**
	 * Copies the incoming {@link com.velsavia.multisliceimage.roi.ROI}s to other segments or cardiac slices,
	 * replacing any existing ROIs there.
	 *
	 * @param origSlice the slice number to which the {@link com.velsavia.multisliceimage.roi.ROI}s
	 *                  belong. Does not check whether all the ROIs do belong to this slice.
	 * @param origSeg   the segment number to which the {@link com.velsavia.multisliceimage.roi.ROI}s
	 *                  belong. Does not check whether all the ROIs do belong to this segment.
	 * @param direction the direction in which to copy the ROIs.
	 */
	private void copyROIs(final int origSlice,
						  final int origSeg,
						  final AnalysisDirection direction)
		throws com.velsavia.multisliceimage.roi.ROIException
	{
		this.checkCancelled(this.getProgName() + ": copying ROIs ...");

		this.frame.showStatus("copying ROIs ...");
		// Throws ClassCastException if the target viewer does not implement CanAddROIToFrame.
		CanAddROIToFrame imageFrame = (CanAddROIToFrame)this.roiTarget;

		List<com.velsavia.multisliceimage.roi.ROI> roisFromList = new LinkedList<com.velsavia.multisliceimage.roi.ROI>();
		List<com.velsavia.multisliceimage.roi.ROI> roisToAdd = new LinkedList<com.velsavia.multisliceimage.roi.ROI>();

		// With no ROIs both lists stay empty, but the exchange below still runs.
		if (this.rois != null && this.rois.size() > 0)
		{
			for (int toSeg = 0; toSeg < this.segmentCount; toSeg++)
			{
				// The source segment itself is skipped. FORWARD copies only to higher segment
				// numbers, BACKWARD only to lower ones, and FORWARD_AND_BACKWARD to all others.
				if (toSeg != origSeg &&
					(direction == AnalysisDirection.FORWARD_AND_BACKWARD ||
						(direction == AnalysisDirection.BACKWARD && toSeg < origSeg) ||
						(direction == AnalysisDirection.FORWARD && toSeg > origSeg)))
				{
					int newSlice;
					if (this.sliceMajor)
					{
						// In slice-major order all segments of one slice are adjacent, so image
						// slice = segmentCount * slice + segment. With 8 segments, an ROI on image
						// slice 19 is slice 2, segment 3, and copying it to segment 5 targets
						// 8*2+5 = 21. Only the first ROI's slice is consulted.
						int oldSliceIndex = this.rois.get(0).getSlice() / this.segmentCount;
						int oldSegIndex = this.rois.get(0).getSlice() % this.segmentCount;
						newSlice = this.segmentCount*oldSliceIndex + toSeg;
					}
					else
					{
						// Otherwise the segment is the outer index, so image slice = sliceCount *
						// segment + position. With 5 slices, an ROI on image slice 13 gives
						// oldSegIndex 3, and copying it to segment 4 targets 5*4+3 = 23.
						int oldSegIndex = this.rois.get(0).getSlice() % this.sliceCount;
						int oldSliceIndex = this.rois.get(0).getSlice() / this.sliceCount;
						newSlice = this.sliceCount*toSeg + oldSegIndex;
					}
					// ROIs already on the target slice are gathered for removal, so the copies
					// replace them.
					List<com.velsavia.multisliceimage.roi.ROI> extantROIs = imageFrame.getROIs(newSlice);
					if (extantROIs != null && extantROIs.size() > 0)
					{
						roisFromList.addAll(extantROIs);
					}

					for (com.velsavia.multisliceimage.roi.ROI roi : this.rois)
					{
						this.checkCancelled();
						// Deleted ROIs are not copied. Each copy is moved to the target slice, and
						// the originals are left unchanged.
						if (!roi.isDeleted())
						{
							com.velsavia.multisliceimage.roi.ROI roiCopy = roi.getCopy();
							roiCopy.setSlice(newSlice);
							roisToAdd.add(roiCopy);
						}
					} // for each ROI
				}
			} // for each segment
		}
		// A single exchange removes every gathered existing ROI and adds every copy, across all
		// target segments.
		imageFrame.exchangeROIs(roisFromList, roisToAdd, ROIEditAction.ADD);
		this.frame.showStatus("ROIs copied");
	}


	/**
	 * The program name.
	 */
	private static final String NAME = "Cardiac Segmental Analysis";

}
