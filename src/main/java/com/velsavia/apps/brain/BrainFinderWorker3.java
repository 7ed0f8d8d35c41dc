package com.velsavia.apps.brain;

import com.velsavia.display.ImageViewer;
import com.velsavia.geom3d.TessellatedSphere;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.roi.ContourROI;
import com.velsavia.multisliceimage.roi.IrregularROI;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.util.AlreadyProcessedException;
import com.velsavia.util.BitSet;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.IntensityRelation;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.vecmath.Point3f;

/**
 * Brain finder worker that fits a tessellated sphere to the brain. In enhanced mode, over-bright
 * regions (e.g. eyes) are edited out of the extracted brain ROIs, and small protrusions are removed
 * by an erosion followed by a dilation.
 */
public final class BrainFinderWorker3 extends BrainFinderWorker
{
	/** the (default) maximum number of iterations if the user doesn't specify it. */
	private static final int DEFAULT_ITERATIONS = 1000;
	/** the (default) number of tessellated triangles in a little sphere. */
	public static final int DEFAULT_SPHERE_SIZE = 256 * 20;
	/** fraction of the approximate brain radius used for the initial sphere radius. */
	private static final float SPHERE_RADIUS_FRACTION = 0.65F;

	/**
	 * perform extra editing, using knowledge about the relative brightness of blobs of tissue to
	 * remove over-bright non-brain, eg. eyes.
	 */
	private final boolean enhanced;
	/** size of the sphere to tessellate. */
	private final int sphereSize;

	/* read the "enhanced" value from the preferences */
	static boolean getEnhancedPreference()
	{
		// An absent key reads as false, so enhanced mode stays off until setEnhancedPreference()
		// has stored true.
		return Preferences.userRoot().node("/com/velsavia/apps/brain")
			   .getBoolean("enhanced", false);
	} // getEnhancedPreference()

	/* store the "enhanced" value in the preferences */
	static void setEnhancedPreference(boolean enhancedPreference)
	{
		// Uses the same preference node and key that getEnhancedPreference() reads, so a stored
		// value is seen on the next read.
		Preferences.userRoot().node("/com/velsavia/apps/brain")
		.putBoolean("enhanced", enhancedPreference);
	} // setEnhancedPreference()


	/**
	 * Call this constructor to extract the brain from an unloaded input image from
	 * command-line option.
	 *
	 * @param iImage  the input image from which to extract the brain.
	 * @param oImage  the file to which the extracted brain will be written.
	 * @param correct true if the input image is to be smoothly corrected for non-uniformity artefacts.
	 * @param f       the percentile of cerebrospinal fluid plus white matter intensity, expressed as a fraction.
	 * @param e       enable enhanced mode (for over-bright image).
	 * @param ci      write a colour image with the brain-outline on a grey-scale copy of the input image.
	 * @param vi      write a 3D VRML image of the approximate brain shape.
	 * @param verbose verbose mode operation
	 * @throws AlreadyProcessedException if the input image has already been processed.
	 * @throws InvalidArgumentException  if an illegal argument is passed to the constructor.
	 */
	BrainFinderWorker3(final ReadableImage iImage,
					   final File oImage,
					   final boolean correct,
					   final float f,
					   final boolean e,
					   final boolean ci,
					   final boolean vi,
					   final boolean verbose)
		throws AlreadyProcessedException, InvalidArgumentException
	{
		// Command-line use has no frame, viewer or parent worker, and the assumption of more brain
		// than background is off.
		this(null,
			 null,
			 null,
			 iImage,
			 oImage,
			 correct,
			 f,
			 e,
			 ci,
			 vi,
			 false,
			 verbose);
	} // constructor


	/**
	 * Call this constructor to extract the brain from an unloaded input image from
	 * frame option.
	 *
	 * @param frame   The frame from which to get the exception parent.
	 * @param viewer  The image vieweing frame from which to get the impage.
	 * @param iImage  file from which to read input image.
	 * @param oImage  file to which the brain outline image will be written.
	 * @param correct true if the input image is to be smoothly corrected for non-uniformity artefacts.
	 * @param f       the percentile of cerebrospinal fluid plus white matter intensity, expressed as a fraction.
	 * @param b       enable enhanced mode.
	 * @param ci      write a colour image with the brain-outline on a grey-scale copy of the input image.
	 * @param vi      write a 3D VRML image of the approximate brain shape.
	 * @throws AlreadyProcessedException if the input image has already been processed.
	 * @throws InvalidArgumentException  if an illegal argument is passed to the constructor.
	 */
	BrainFinderWorker3(final ImageOrganiserFrame frame,
					   final ImageViewer viewer,
					   final ReadableImage iImage,
					   final File oImage,
					   final boolean correct,
					   final float f,
					   final boolean b,
					   final boolean ci,
					   final boolean vi)
		throws AlreadyProcessedException, InvalidArgumentException
	{
		// Frame use never prints verbose output; status messages go to the frame instead.
		this(frame,
			 viewer,
			 null,
			 iImage,
			 oImage,
			 correct,
			 f,
			 b,
			 ci,
			 vi,
			 false,
			 false);
	} // constructor


	/**
	 * Call this constructor to extract the brain from an image already loaded into a viewer from
	 * frame option.
	 *
	 * @param frame   The frame from which to get the exception parent.
	 * @param viewer  The image vieweing frame from which to get the impage.
	 * @param iImage  the input image from which to extract the brain.
	 * @param correct true if the input image is to be smoothly corrected for non-uniformity artefacts.
	 * @param f       the percentile of cerebrospinal fluid plus white matter intensity, expressed as a fraction.
	 * @param e       enable enhanced mode.
	 * @param ci      not used; a colour image is always requested.
	 * @param vi      write a 3D VRML image of the approximate brain shape.
	 * @throws AlreadyProcessedException if the input image has already been processed.
	 * @throws InvalidArgumentException  if an illegal argument is passed to the constructor.
	 */
	BrainFinderWorker3(final ImageOrganiserFrame frame,
					   final ImageViewer viewer,
					   final ReadableImage iImage,
					   final boolean correct,
					   final float f,
					   final boolean e,
					   final boolean ci,
					   final boolean vi)
		throws AlreadyProcessedException, InvalidArgumentException
	{
		// The output file is null and ci is forced to true, so the colour outline image is always
		// requested whatever ci was passed.
		this(frame,
			 viewer,
			 null,
			 iImage,
			 null,
			 correct,
			 f,
			 e,
			 true,
			 vi,
			 false,
			 false);
	} // constructor


	/**
	 * Call this constructor to extract the brain from an image on behalf of another worker.
	 *
	 * @param worker  the worker whose progress monitor will be used.
	 * @param iImage  the input image from which to extract the brain.
	 * @param ignored not used.
	 * @param f       the percentile of cerebrospinal fluid plus white matter intensity, expressed as a fraction.
	 * @throws AlreadyProcessedException if the input image has already been processed.
	 * @throws InvalidArgumentException  if an illegal argument is passed to the constructor.
	 */
	public BrainFinderWorker3(final MonitorWorker worker,
							  final WritableImage iImage,
							  final int ignored,
							  final float f)
		throws AlreadyProcessedException, InvalidArgumentException
	{
		// On behalf of another worker, non-uniformity correction is always on, and enhanced,
		// colour and VRML output are off. Biased is set, so more brain than background is assumed.
		this(null,
			 null,
			 worker,
			 iImage,
			 null,
			 true,
			 f,
			 false,
			 false,
			 false,
			 true,
			 false);
	} // constructor


	/**
	 * The main internal constructor, called by the others.
	 *
	 * @param frame     The frame from which to get the exception parent.
	 * @param viewer    The image vieweing frame from which to get the impage.
	 * @param worker    if not null, will generate a new ProgressMonitor if it has not already been generated
	 * @param iImage    the input image from which to extract the brain.
	 * @param oImage    the file to which the extracted brain will be written.
	 * @param correct   true if the input image is to be smoothly corrected for non-uniformity artefacts.
	 * @param f         the percentile of cerebrospinal fluid plus white matter intensity, expressed as a fraction.
	 * @param e         enable enhanced mode (for over-bright image).
	 * @param ci        write a colour image with the brain-outline on a grey-scale copy of the input image.
	 * @param vi        write a 3D VRML image of the approximate brain shape.
	 * @param biased    assume more brain than background.
	 * @param verbose   verbose operation
	 * @throws AlreadyProcessedException if the input image has already been processed.
	 * @throws InvalidArgumentException  if an illegal argument is passed to the constructor.
	 */
	private BrainFinderWorker3(final ImageOrganiserFrame frame,
							   final ImageViewer viewer,
							   final MonitorWorker worker,
							   final ReadableImage iImage,
							   final File oImage,
							   final boolean correct,
							   final float f,
							   final boolean e,
							   final boolean ci,
							   final boolean vi,
							   final boolean biased,
							   final boolean verbose)
		throws AlreadyProcessedException, InvalidArgumentException
	{
		// The iteration limit is always DEFAULT_ITERATIONS, because no constructor lets a caller
		// set it.
		super(frame,
			  viewer,
			  "BrainFinder",
			  worker,
			  iImage,
			  oImage,
			  correct,
			  f,
			  DEFAULT_ITERATIONS,
			  vi,
			  biased,
			  ci,
			  verbose);
		// Every instance uses the default sphere size of 256 × 20 = 5120 triangles.
		this.sphereSize = BrainFinderWorker3.DEFAULT_SPHERE_SIZE;
		this.enhanced = e;
	} // constructor


	/**
	 * Estimates the intensity percentiles, the brain centre, the approximate brain radius and
	 * median brain intensity, and creates the tessellated sphere.
	 */
	@Override
	void prepareSphere()
	{
		// create a histogram of the image
		Histogram h = null;
		try
		{
			h = new Histogram(super.pixels, super.pixelType);
		}
		catch (InvalidImageException e)
		{
			throw new InternalError(e.getMessage(), e); // if this fails, it's a programming error
		}

		// These fields hold intensities here: smoothing gets the 2nd percentile and minRadius the
		// 98th. The centroid and median steps below clip and bound by them, so this must come
		// first.
		super.smoothing = (float) h.getCumulativeIntensity(0.02f, false);
		// For example, a 2nd percentile of 20 and a 98th of 520 give a threshold in maxRadius of
		// 20 + 0.1 × 500 = 70.
		super.minRadius = (float) h.getCumulativeIntensity(0.98f, false);
		// the threshold lies 10% of the way from the 2nd to the 98th percentile
		super.maxRadius = super.smoothing + 0.1f * (super.minRadius - super.smoothing);
		if (this.verbose)
			System.out.println(super.getProgName() + ": 2%ile=" + super.smoothing + "; 98%ile=" + super.minRadius + "; threshold=" + maxRadius);
		if (this.frame != null)
			this.frame.showStatus("2%ile=" + super.smoothing + "; 98%ile=" + super.minRadius + "; t=" + maxRadius);

		// calculate the intensity-weighted centroid of the voxels at or above the threshold
		double xt = 0.0;
		double yt = 0.0;     // counters for total brain intensity in each dim
		double zt = 0.0;
		double at = 0.0;     // counter for total brain intensity
		int nummb = 0; // number of voxels >= threshold
		// p walks the flat pixel array in slice, row, column order, so the nesting of these loops
		// must match that layout.
		for (int p = 0, slice = 0; slice < super.slices; slice++)
		{
			for (int row = 0; row < super.rows; row++)
			{
				for (int col = 0; col < super.cols; col++, p++)
				{
					double tmp = super.pixelType.getDoubleValue(super.pixels, p);
					// Voxels below the threshold are skipped. Brighter ones are clipped to the
					// 98th percentile so a few very bright voxels cannot drag the centroid towards
					// them.
					if (tmp >= maxRadius)
					{
						if (tmp > super.minRadius)
							tmp = super.minRadius;
						at += tmp;
						xt += col * tmp;
						yt += row * tmp;
						zt += slice * tmp;
						nummb++;
					}
				}
			}
		}
		// Adding 0.5 moves the weighted index to the pixel centre before conversion to mm. If no
		// voxel reaches the threshold, at is zero and the division gives NaN.
		float xbe = (float) ROI.pixPosToMm(xt / at + 0.5, super.cols, super.pixelWidth);
		float ybe = (float) ROI.pixPosToMm(yt / at + 0.5, super.rows, super.pixelHeight);
		float zbe = (float) ROI.pixPosToMm(zt / at + 0.5, super.slices, super.sliceThickness);
		// This is the radius of a sphere with the same volume as the above-threshold voxels, r =
		// cbrt(3V / 4π). For example, 1,000,000 voxels of 1 mm³ give about 62 mm.
		float rad = (float) Math.pow((nummb * super.pixelWidth * super.pixelHeight * super.sliceThickness) * 3.0f / (4.0 * Math.PI),
									 1.0 / 3.0); // approximate radius of the brain
		if (this.verbose)
			System.out.println(super.getProgName() + ": brain centre is at [" + xbe + ", " + ybe + ", " + zbe + "]");
		if (this.verbose)
			System.out.println(super.getProgName() + ": approx. head/brain radius=" + rad + " mm");

		if (frame != null)
			frame.showStatus("approx. head/brain radius=" + rad + " mm");

		// calculate the approximate median brain intensity. The approximate median
		// is the approximate location of the main cluster of voxels.
		final int nBins = h.getNBins();
		// The bin layout is kept but every count is zeroed, so the histogram can be refilled with
		// only the voxels near the brain centre.
		for (int bin = 0; bin < nBins; bin++)
		{
			h.setCount(bin, 0.0);
		}
		final double histoMin = h.getHistoMin(); // minimum value in histogram
		final double binWidth = h.getBinWidth();   // histogram bin width

		// histogram the voxels lying within the approximate brain radius of the centre
		final double rad2 = rad * rad;
		int voxLine = 0;
		// x, y and z are mm offsets of the current voxel centre from the brain centre, advanced by
		// one voxel size per column, row and slice.
		float z = (float) ROI.pixPosToMm(0.5, super.slices, this.sliceThickness) - zbe;
		for (int slice = 0; slice < super.slices; slice++)
		{
			float y = (float) ROI.pixPosToMm(0.5, this.rows, super.pixelHeight) - ybe;
			int voxel = voxLine;
			for (int row = 0; row < super.rows; row++)
			{
				float x = (float) ROI.pixPosToMm(0.5, super.cols, super.pixelWidth) - xbe;
				for (int col = 0; col < super.cols; col++, voxel++)
				{
					if ((x * x) + (y * y) + (z * z) < rad2)
					{
						double v = super.pixelType.getDoubleValue(super.pixels, voxel);
						// Only intensities strictly between the 2nd and 98th percentiles are
						// counted, which keeps background and the brightest voxels out of the
						// median.
						if (v > super.smoothing && v < super.minRadius)
						{
							int i = (int) ((v - histoMin) / binWidth);
							h.setCount(i, h.getCount(i) + 1.0);
						}
					}
					x += super.pixelWidth;
				}
				y += super.pixelHeight;
			}
			voxLine += (this.rows * this.cols);
			z += super.sliceThickness;
		}
		// radiusStep now holds the approximate median brain intensity, which extractRois() later
		// hands to createRois().
		radiusStep = (float) h.getMedian();
		if (this.verbose)
			System.out.println(super.getProgName() + ": approx. median brain intensity=" + radiusStep);

		if (frame != null)
			frame.showStatus("approx. median brain intensity=" + radiusStep);

		// the initial sphere is a fraction of the approximate brain radius
		final float radius = rad * BrainFinderWorker3.SPHERE_RADIUS_FRACTION;
		// The start radius is 0.65 of the estimate, e.g. 0.65 × 62 mm ≈ 40.3 mm, centred on the
		// intensity-weighted centroid.
		super.sphere = TessellatedSphere.newInstance(radius, new Point3f(xbe, ybe, zbe), this.sphereSize);
	} // prepareSphere()


	/**
	 * Extract the ROIs from the image. In enhanced mode, over-bright regions are removed from
	 * the extracted ROIs, followed by removal of small protrusions.
	 *
	 * @param thresholdFraction Defines the initial intensity threshold to use in ROI creation.
	 * @throws com.velsavia.multisliceimage.roi.ROIException if an error occurs during processing an ROI.
	 */
	@Override
	List<ROI> extractRois(final float thresholdFraction)
		throws ROIException
	{
		// The base extraction always runs; enhanced mode only edits its result.
		List<ROI> rois = super.extractRois(thresholdFraction);

		if (this.enhanced)
		{
			// do enhanced editing
			if (this.verbose)
				System.out.println(super.getProgName() + ": enhanced brain editing.");

			// calculate the maximum allowed brightness of the image (assumed normal) - 2.5 stdevs above the mean
			Histogram h;
			try
			{
				h = new Histogram(super.pixels, super.pixelType);
			}
			catch (InvalidImageException e)
			{
				// should never be thrown
				throw new InternalError(e.getMessage(), e);
			}
			// For example, a mean of 200 and an SD of 80 give a limit of 200 + 2.5 × 80 = 400.
			final float maxAllowedIntensity = (float) (h.getMean(true) + (2.5 * h.getSD(true)));
			if (this.verbose)
				System.out.println(super.getProgName() + ": max. allowed intensity=" + maxAllowedIntensity);
			if (this.frame != null)
				this.frame.showStatus("max. allowed intensity=" + maxAllowedIntensity);

			// Called with the median brain intensity that prepareSphere() stored in radiusStep.
			createRois(this.sphere, thresholdFraction, true, this.radiusStep);

			// list to hold original ROIs from current slice
			List<IrregularROI> sliceROIs = new LinkedList<IrregularROI>();

			// list to hold over-bright ROIs from the current slice
			List<ROI> overBrightROIs = new LinkedList<ROI>();

			// remove all over-bright non-brain regions (eyes etc) from the brain ROIs (assuming that the brain
			// is below maxAllowedIntensity)
			final float dilationDistance = (super.pixelWidth + super.pixelHeight) / 2.0f;
			// dilationDistance is the mean in-plane pixel size, e.g. 0.9 and 1.1 mm give 1.0 mm,
			// so each dilation or erosion moves a boundary by about one pixel.
			if (this.verbose)
				System.out.print(super.getProgName() + ": editing over-bright regions ...");
			if (this.frame != null)
				this.frame.showStatus("editing over-bright regions");

			// Each slice is edited on its own: its brain ROIs are gathered, then that slice's
			// over-bright contours are found and cut out. checkCancelled() lets the user stop
			// between slices.
			for (int slice = 0; slice < this.slices; slice++)
			{
				if (this.verbose)
					System.out.print(".");
				super.worker.checkCancelled("Editing slice " + Integer.toString(slice + 1));
				sliceROIs.clear();
				Iterator<ROI> iter = rois.iterator();
				while (iter.hasNext())
				{
					ROI currROI = iter.next();
					// The cast requires every ROI from the base extraction to be an IrregularROI;
					// any other type throws ClassCastException.
					if (currROI.getSlice() == slice)
						sliceROIs.add((IrregularROI) currROI);
				}
				overBrightROIs.clear();
				// These are contours around pixels brighter than maxAllowedIntensity on this slice
				// only, with no pixel mask restricting the search.
				overBrightROIs.addAll(ContourROI.getInstances(super.pixels,
															  super.pixelType,
															  ComplexMode.MAGNITUDE,
															  (BitSet) null,
															  slice,
															  super.cols,
															  super.rows,
															  this.pixelWidth,
															  this.pixelHeight,
															  (byte) 0,
															  maxAllowedIntensity,
															  IntensityRelation.HYPERINTENSE,
															  false,
															  false));

				// now dilate the over-bright ROIs slightly, because the over-bright
				// regions may leave halos around the intensity boundary; each brain ROI loses
				// the slice's over-bright ROIs dilated once
				final List<ROI> sliceOverBrightROIs = overBrightROIs;
				Iterator<IrregularROI> sliceIter = sliceROIs.iterator();
				while (sliceIter.hasNext())
				{
					IrregularROI sliceROI = sliceIter.next();
					if (overBrightROIs != null) // this bit does the dilation
					{
						List<ROI> newOverBrightROIs = new LinkedList<ROI>();
						iter = sliceOverBrightROIs.iterator();
						while (iter.hasNext())
						{
							ROI currROI = iter.next();
							newOverBrightROIs.addAll(currROI.dilate(dilationDistance));
						}
						overBrightROIs = newOverBrightROIs;
						if (overBrightROIs != null && overBrightROIs.size() > 0)
						{
							// The original brain ROI is dropped before its subtracted pieces go
							// in.
							rois.remove(sliceROI);
							// now subtract the dilated over-bright ROIs from the brain ROI
							Iterator<ROI> iter2 = overBrightROIs.iterator();
							while (iter2.hasNext())
							{
								iter2.next();

								List<ROI> subResult = sliceROI.subtract(overBrightROIs);
								Iterator<ROI> iter3 = subResult.iterator();
								while (iter3.hasNext())
								{
									final ROI newROI = iter3.next();
									// The contains() check stops the same piece being added twice.
									if (!rois.contains(newROI))
										rois.add(newROI);
								}
							}
						}
					}
				}
			}
			if (this.frame != null)
				this.frame.showStatus("removing fluff ...");
			// Every ROI, whether edited or not, is eroded and then dilated by the same distance.
			// Protrusions thinner than about two pixels vanish in the erosion and do not come
			// back.
			int roiNum = 0;
			Iterator<ROI> iter = rois.iterator();
			List<ROI> newROIs = new LinkedList<ROI>();
			while (iter.hasNext())
			{
				// Prints a progress dot every 10 ROIs.
				if (this.verbose && (roiNum / 10) * 10 == roiNum)
					System.out.print(".");
				super.worker.checkCancelled(super.getProgName() + ": removing fluff ...");
				roiNum++;
				// erode then dilate to remove small protrusions
				List<ROI> currROIList = iter.next().dilate(-dilationDistance);
				// A negative distance erodes. A null result drops the ROI, because nothing is
				// added for it.
				if (currROIList != null)
				{
					Iterator<ROI> iter2 = currROIList.iterator();
					while (iter2.hasNext())
					{
						ROI currROI = iter2.next();
						newROIs.addAll(currROI.dilate(dilationDistance));
					}
				}
			}
			// The eroded-and-dilated list replaces the original, so an ROI that erodes to nothing
			// is absent from the returned list.
			rois = newROIs;
			super.worker.checkCancelled();
			if (this.verbose)
				System.out.println(" done.");
		}
		return rois;
	} // extractRois()

} // BrainFinderWorker3 class
