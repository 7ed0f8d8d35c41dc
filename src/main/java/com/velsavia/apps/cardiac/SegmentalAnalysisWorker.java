package com.velsavia.apps.cardiac;

import com.velsavia.apps.active.ROIPropagator;
import com.velsavia.display.ImageViewer;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.RadialDivider;
import com.velsavia.multisliceimage.roi.SplineROI;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.MultiContrastAnalysisFrame;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * A SwingWorker to actually do a segmental analysis
 */
public final class SegmentalAnalysisWorker extends MonitorWorker
{

	/**
	 * The preferences node name for Cardiac Segmental Analysis program
	 */
	final static String PREFERENCES_NODE_NAME = "/com/velsavia/apps/active/CardiacSegment";

	/**
	 * The parent frame; will be null if the program is invoked not from the GUI.
	 */
	private final CardiacSegmentalAnalysisFrame parentFrame;

	/**
	 * The input program name; will be null if the program is invoked from the GUI.
	 */
	private final String progName;

	/**
	 * The displayable object;  will be null if the program is invoked not from the GUI.
	 */
	private final ImageViewer displayer;

	/**
	 * The input images.
	 */
	private final ReadableImage[] inputImages;

	/**
	 * The input ROIs.
	 */
	private final List<ROI> rois;

	/**
	 * The RadialDividers; one per physical slice position.
	 */
	private final RadialDivider[] radialDividers;

	/**
	 * The endocardium to epicardium split percentage value.
	 */
	private final Integer endoEpicardiumSplitPercent;

	/**
	 * The number of slices at each time point.
	 */
	private final int nSliceLocations;

	/**
	 * The number of time points.
	 */
	private final int nTimePoints;

	/**
	 * True if the time points in the input images are contiguous. If false, they will be interleaved.
	 */
	private final boolean contiguousTimes;

	/**
	 * The number of columns in the input images.
	 */
	private final int nCols;

	/**
	 * The number of rows in the input images.
	 */
	private final int nRows;

	/**
	 * The pixel size in the X direction.
	 */
	private final float pixelXSize;

	/**
	 * The pixel size in the Y direction.
	 */
	private final float pixelYSize;

	/**
	 * The segmental analysis to be performed.
	 */
	private final SegmentalAnalysis analysis;

	/**
	 * If true, generate a PDF report.
	 */
	private final boolean pdfReport;

	/**
	 * If true, present verbose output.
	 */
	private final boolean verbose;

	/**
	 * The segmental analysis instantiator (for GUI).
	 *
	 * @param parentFrame        the frame that calls this SwingWorker, so that we can get access to various
	 *                           boxes, and pop up messages.
	 * @param inputImages        the image stacks to analyse.
	 * @param rois               the ROIS that define the segmentation to be performed.
	 * @param nSliceLocations    the number of physical slice locations in the input images.
	 * @param nTimePoints        the number of time points in the input images.
	 * @param contiguousTimes    true if the time points in the input images are contiguous, false if they are
	 *                           interleaved.
	 * @param analysis           the segmental analysis method applied.
	 * @param displayer          the displayed object to which updates should be sent as the analysis progresses.
	 * @throws InvalidArgumentException if an argument is out of range or otherwise invalid.
	 */
	SegmentalAnalysisWorker(CardiacSegmentalAnalysisFrame parentFrame,
							ReadableImage[] inputImages,
							List<ROI> rois,
							int nSliceLocations,
							int nTimePoints,
							boolean contiguousTimes,
							SegmentalAnalysis analysis,
							ImageViewer displayer)
		throws InvalidArgumentException
	{
		// GUI constructor: the ROI list is modified in place when RadialDividers are taken out of
		// it.
		super(parentFrame,
			  "Segmental Analysis");

		// Rejects a null or empty ROI list before anything else is read.
		if (rois == null || rois.size() == 0)
			throw new InvalidArgumentException("no ROIs have been defined");

		this.nSliceLocations = nSliceLocations;
		this.nTimePoints = nTimePoints;
		this.contiguousTimes = contiguousTimes;
		this.parentFrame = parentFrame;
		this.inputImages = inputImages;
		this.rois = rois;
		// Image dimensions and pixel sizes come from the first image only, so inputImages must
		// have at least one element.
		this.nCols = inputImages[0].getNCols();
		this.nRows = inputImages[0].getNRows();

		// set the pixel sizes
		float xSize = 1.0f;
		// Each pixel size falls back to 1.0 on its own when it is not set in the image.
		float ySize = 1.0f;
		try
		{
			xSize = inputImages[0].getPixelXSize();
		}
		catch (ParameterNotSetException pnse)
		{  // do nothing
		}
		try
		{
			ySize = inputImages[0].getPixelYSize();
		}
		catch (ParameterNotSetException pnse)
		{  // do nothing
		}
		this.pixelXSize = xSize;
		this.pixelYSize = ySize;

		this.analysis = analysis;
		this.displayer = displayer;
		this.progName = null;
		this.pdfReport = false;
		this.verbose = false;

		// configure the RadialDividers:
		this.radialDividers = new RadialDivider[nSliceLocations];
		// In this branch the counter-clockwise setting is read from parentFrame, so parentFrame
		// must be non-null.
		if (displayer == null) // take the RadialDividers from the ROI list; one is needed for each slice location
		{
			// make a list of the RadialDividers; one at each slice position:
			for (Iterator<ROI> it = rois.iterator(); it.hasNext(); )
			{
				ROI nextROI = it.next();
				// RadialDividers are taken out of the list, so only the remaining ROIs reach
				// ROIPropagator.sortROIs().
				if (nextROI instanceof RadialDivider)
				{
					RadialDivider radialDivider = (RadialDivider)nextROI;
					// Divider slices are zero-based, but the message shows them one-based: slice
					// index 4 with 4 locations is reported as "(5) ... (4)".
					int rdSlice = radialDivider.getSlice();
					if (rdSlice < 0 || rdSlice >= nSliceLocations)
						throw new InvalidArgumentException("slice number for RadialDivider (" +
															   (rdSlice + 1) +
															   ") is outside the range of physical slices (" +
															   nSliceLocations +
															   ")");
					// A second divider for the same slice is rejected, not used to replace the
					// first.
					if (this.radialDividers[rdSlice] != null)
						throw new InvalidArgumentException("only one RadialDivider is allowed per physical slice location");
					this.radialDividers[rdSlice] = radialDivider;
					// remove this RadialDivider from the list of rois:
					it.remove();
				}
			}

			// Every slice location must end up with a divider; the first slice missing one is
			// reported, one-based.
			for (int z = 0; z < nSliceLocations; z++)
			{
				if (this.radialDividers[z] == null)
					throw new InvalidArgumentException("there is no RadialDivider in the ROI file for slice " +
														   (z + 1));

				// set the segment numbering direction:
				this.radialDividers[z].setCounterClockwiseSegments(this.parentFrame.isCounterClockwiseSelected());
			}
		}
		else
		{ // just get the RadialDividers from the frame
			// Dividers taken from the frame go through no range or duplicate checks, and their
			// numbering direction is not set here.
			for (int z = 0; z < nSliceLocations; z++)
				this.radialDividers[z] = this.parentFrame.getDivider(z);
		}
		// The split percentage comes from the frame in both branches.
		this.endoEpicardiumSplitPercent = this.parentFrame.getSplitPercent();
	} // end of GUI constructor

	/**
	 * The segmental analysis instantiator (for command line).
	 *
	 * @param progName                  the name of the program that is doing the processing (for error messages, etc).
	 * @param inputImages               the image stacks to analyse.
	 * @param roiFile                   the file of saved regions of interest / divider lines to be propagated.
	 * @param nTimes                    the number of time points to expect in the input image.
	 * @param contiguousTimes           true if the time points in the input images are contiguous, false if they are
	 *                                  interleaved.
	 * @param counterClockwise          If true, segment numbering is counterclockwise; otherwise it is clockwise.
	 * @param endoEpicardiumSplitPercent the percentage proportion, radially, between the endo- and epicardium at which a
	 *                                  sub-segment should be split into two sub-sub-segments (inside and outside respectively).
	 * @param analysis                  the segmental analysis to be performed.
	 * @param pdfReport                 if true, generate a PDF report.
	 * @param verbose                   if true, present verbose output.
	 * @throws InvalidArgumentException if an argument is out of range or otherwise invalid.
	 */
	SegmentalAnalysisWorker(String progName,
							ReadableImage[] inputImages,
							File roiFile,
							Integer nTimes,
							boolean contiguousTimes,
							boolean counterClockwise,
							Integer endoEpicardiumSplitPercent,
							SegmentalAnalysis analysis,
							boolean pdfReport,
							boolean verbose)
		throws InvalidArgumentException
	{
		// Command-line constructor: there is no frame or viewer, so dividers always come from the
		// ROI file.
		super((CardiacSegmentalAnalysisFrame)null,
			  "Segmental Analysis");

		// sort out the images
		this.parentFrame = null;
		this.displayer = null;
		this.inputImages = inputImages;
		this.nCols = inputImages[0].getNCols();
		this.nRows = inputImages[0].getNRows();
		// set the pixel sizes
		float xSize = 1.0f;
		float ySize = 1.0f;
		try
		{
			xSize = inputImages[0].getPixelXSize();
		}
		catch (ParameterNotSetException pnse)
		{  // do nothing
		}
		try
		{
			ySize = inputImages[0].getPixelYSize();
		}
		catch (ParameterNotSetException pnse)
		{  // do nothing
		}
		this.pixelXSize = xSize;
		this.pixelYSize = ySize;

		// read the ROIs
		try
		{
			// Reading the ROIs needs the pixel sizes and dimensions, so those must be worked out
			// first.
			this.rois = ROI.getROIs(roiFile,
									xSize,
									ySize,
									this.nCols,
									this.nRows);
		}
		catch (IOException e)
		{
			throw new InvalidArgumentException("could not read ROIs: " + e.getMessage());
		}

		this.contiguousTimes = contiguousTimes;
		// The time-point count must be known before the slice-location count, which depends on it.
		this.nTimePoints = MultiContrastAnalysisFrame.getNContrasts(this.inputImages,
																	nTimes,
																	contiguousTimes,
																	"time point");
		this.nSliceLocations = MultiContrastAnalysisFrame.getNSliceLocations(this.inputImages,
																			 this.nTimePoints,
																			 contiguousTimes,
																			 "time point");

		// Stored unchanged, including null, and passed straight to the analysis.
		this.endoEpicardiumSplitPercent = endoEpicardiumSplitPercent;

		// configure the RadialDividers:
		this.radialDividers = new RadialDivider[this.nSliceLocations];
		// check that there is one RadialDivider for each slice location:

		// make a list of the RadialDividers; one at each slice position:
		for (Iterator<ROI> it = rois.iterator(); it.hasNext(); )
		{
			ROI nextROI = it.next();
			if (nextROI instanceof RadialDivider)
			{
				RadialDivider radialDivider = (RadialDivider)nextROI;
				int rdSlice = radialDivider.getSlice();
				// The same range, duplicate and completeness checks as in the GUI constructor
				// apply to the file's dividers.
				if (rdSlice < 0 || rdSlice >= this.nSliceLocations)
					throw new InvalidArgumentException("slice number for RadialDivider (" +
														   (rdSlice + 1) +
														   ") is outside the range of physical slices (" +
														   this.nSliceLocations +
														   ")");
				if (this.radialDividers[rdSlice] != null)
					throw new InvalidArgumentException("only one RadialDivider is allowed per physical slice location");
				this.radialDividers[rdSlice] = radialDivider;
				// remove this RadialDivider from the list of rois:
				it.remove();
			}
		}

		for (int z = 0; z < this.nSliceLocations; z++)
		{
			if (this.radialDividers[z] == null)
				throw new InvalidArgumentException("there is no RadialDivider in the ROI file for slice " +
													   (z + 1));

			// set the segment numbering direction:
			this.radialDividers[z].setCounterClockwiseSegments(counterClockwise);
		}

		this.analysis = analysis;
		this.pdfReport = pdfReport;
		this.verbose = verbose;
		this.progName = progName;
	}

	/**
	 * The work of the worker is performed here, in the background.
	 *
	 * @return an exit status code for the program.
	 */
	@Override
	public ExitStatus doInBackground()
	{
		// Runs one step below normal priority so the user interface stays responsive.
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);   // run in background

		// A progress monitor is created only in GUI mode; the finally block closes it on every
		// path.
		if (this.parentFrame != null)
			this.indeterminateMonitor = new IndeterminateProgressMonitor(this.parentFrame,
																		 "performing " +
																			 this.analysis.getAnalysisDescription(),
																		 "Segmental Analysis");

		try
		{
			if (this.verbose)
				System.out.print(this.progName + ": sorting ROIs ... ");
			// Produces ROIs indexed by slice, then time point, then ROI.
			SplineROI[][][] roisArray = ROIPropagator.sortROIs(this.rois, // sort the ROIs
															   this.nTimePoints,
															   this.nSliceLocations,
															   this.contiguousTimes,
															   this);
			if (this.verbose)
				System.out.println("done.");
			checkCancelled("Checking ROIs ...");

			// check that there is a sensible number of ROIs in the ROI array:
			for (int slice = 0; slice < this.nSliceLocations; slice++)
			{
				// Time point 0 sets the ROI count expected at every other time point of the same
				// slice; different slices may have different counts.
				int nROIsPerTime = roisArray[slice][0].length;
				for (int time = 0; time < this.nTimePoints; time++)
					if ((roisArray[slice][time] == null) ||
						(roisArray[slice][time].length != nROIsPerTime))
					{
						if (nROIsPerTime == 0)
							this.errorMessage = "number of ROIs must be the same at all time points";
						else
							this.errorMessage = "slice " + (slice + 1) + ", time point " + (time + 1) +
													" does not have the correct number of ROIs (" +
													nROIsPerTime + " expected, " +
													roisArray[slice][time].length + " found)";
						// Returns without throwing; the finally block still closes the monitor,
						// and done() shows errorMessage.
						return ExitStatus.INVALID_ARGUMENT;
					}
			}

			checkCancelled("Performing " + this.analysis.getAnalysisDescription() + " analysis ...");
			if (this.verbose)
				System.out.println(progName + ": performing " + this.analysis.getAnalysisName() + " analysis.");
			this.analysis.doAnalysis(this.parentFrame,
									 this.radialDividers,
									 this.endoEpicardiumSplitPercent,
									 roisArray,
									 this.inputImages,
									 this.contiguousTimes,
									 this.nTimePoints,
									 this.nCols,
									 this.nRows,
									 this.pixelXSize,
									 this.pixelYSize,
									 this); // this is the SwingWorker passed in to allow the analysis to check for cancellation
			// In command-line mode the report is produced here, with a null frame.
			if (this.parentFrame == null) this.analysis.reportAnalysis(null);
		}
		catch (InvalidArgumentException iae)
		{
			// Each failure type maps to its own exit status, and its message is kept for done() to
			// show.
			this.errorMessage = iae.getMessage();
			return ExitStatus.INVALID_ARGUMENT;
		}
		catch (InvalidImageException iie)
		{
			this.errorMessage = iie.getMessage();
			return ExitStatus.INVALID_IMAGE_ERROR;
		}
		catch (ROIException roie)
		{
			this.errorMessage = roie.getMessage();
			return ExitStatus.ROI_ERROR;
		}
		catch (CancelledException ce)
		{
			this.errorMessage = "cancelled";
			return ExitStatus.CANCELLED_BY_USER;
		}
		catch (Throwable t)
		{
			this.errorMessage = (t.getMessage() != null) ? t.getMessage() : t.toString();
			// Only unexpected throwables go to the ErrorReporter.
			ErrorReporter.INSTANCE.report(t);
			return ExitStatus.INTERNAL_ERROR;
		}
		finally
		{
			if (this.indeterminateMonitor != null) this.indeterminateMonitor.close();
		}
		return ExitStatus.NORMAL;
	}

	/**
	 * Computation of the SegmentalAnalysis is finished. Re-enables the parent frame.
	 */
	@Override
	public void done()
	{
		// GUI clean-up: the frame is released from this worker and re-enabled before any error is
		// shown.
		if (this.parentFrame != null)
		{
			if (this.displayer != null)
				this.displayer.setSliceEnabled(false);

			if (this.parentFrame != null)
			{   // this is NULL if we have been invoked from the command line
				this.parentFrame.removeActionWorker(this);
				// update the UI in the normal way:
				this.parentFrame.readyCursors();
				this.parentFrame.setEnabled(true);
				this.parentFrame.showStatus("segmental analysis complete");
			}
		}

		// Runs after the frame is re-enabled and before the outcome is reported.
		super.done();

		// Errors are shown only when there is a frame. When there is no error, the analysis
		// reports to the frame; from the command line it has reported in doInBackground.
		if (this.errorMessage != null)
		{
			if (this.parentFrame != null)
			{
				this.parentFrame.showStatus(this.errorMessage);
				this.parentFrame.showError(this.errorMessage);
			}
		}
		else if (this.parentFrame != null)
		{ // no errors
			this.analysis.reportAnalysis(this.parentFrame);
		}

	}

} // end of SegmentalAnalysisWorker class
