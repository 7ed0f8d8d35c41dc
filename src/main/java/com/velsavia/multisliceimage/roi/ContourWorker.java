package com.velsavia.multisliceimage.roi;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.util.BitSet;
import com.velsavia.util.IntensityRelation;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;
import javax.vecmath.Point3i;

/**
 * Traces, in the background, the contour around a seed point of an image, at a threshold chosen
 * by a ContourMode, and hands it to a frame: as a preview if the contour follows the mouse, or as
 * a new ROI otherwise.
 */
public class ContourWorker extends SwingWorker<List<ROI>, Void>
{
	private final Point3i seedPoint;
	private final Object pixels;
	private final PixelDataType type;
	private final int nCols, nRows;
	private final float w, h;
	private final ComplexMode complexMode;
	private final ContourMode mode;
	private final int width;
	private final double min, max, step;
	private final int smoothness;
	private final boolean closed;
	private final CanAddROIToFrame frame;
	private final boolean persistent;

	/**
	 * Creates the worker.
	 *
	 * @param seedPoint   the seed: column, row and slice.
	 * @param image       the image.
	 * @param complexMode how complex values are read.
	 * @param mode        how the threshold is chosen.
	 * @param width       the half-width, in pixels, of the square about the seed searched for an
	 *                    edge (EDGE_SEEKING).
	 * @param min         the lowest value inside (FIXED).
	 * @param max         the highest value inside (FIXED).
	 * @param step        the difference of the threshold from the value at the seed (MOUSE_MINUS_DELTA
	 *                    and MOUSE_PLUS_DELTA).
	 * @param smoothness  if more than zero, the contour is smoothed.
	 * @param closed      if false, the contour is made an open curved line.
	 * @param snap        unused: the seed is already a pixel.
	 * @param frame       the frame that gets the contour.
	 * @param persistent  if true, the contour is shown as a preview, for the next seed to replace.
	 * @throws InvalidImageException if the image has no pixels.
	 */
	public ContourWorker(Point3i seedPoint, ReadableImage image, ComplexMode complexMode, ContourMode mode,
						 int width, double min, double max, double step, int smoothness, boolean closed,
						 boolean snap, CanAddROIToFrame frame, boolean persistent)
		throws InvalidImageException
	{
		this.seedPoint = seedPoint;
		this.pixels = image.getPix();
		if (this.pixels == null)
			throw new InvalidImageException("the image has no pixels to contour");
		this.type = image.getPixelDataType();
		this.nCols = image.getNCols();
		this.nRows = image.getNRows();
		float pw = 1.0F, ph = 1.0F;
		try
		{
			pw = image.getPixelXSize();
			ph = image.getPixelYSize();
		}
		catch (ParameterNotSetException e)
		{
			// unit pixels
		}
		this.w = pw;
		this.h = ph;
		this.complexMode = complexMode;
		this.mode = mode;
		this.width = width;
		this.min = min;
		this.max = max;
		this.step = step;
		this.smoothness = smoothness;
		this.closed = closed;
		this.frame = frame;
		this.persistent = persistent;
	}

	/**
	 * Returns the seed: column, row and slice.
	 */
	public Point3i getSeedPoint()
	{
		return this.seedPoint;
	}

	@Override
	protected List<ROI> doInBackground() throws ROIException
	{
		int offset = this.seedPoint.z * this.nCols * this.nRows;
		double seed = ROI.getPixelValue(this.pixels, this.type, this.complexMode, this.seedPoint.x, this.seedPoint.y,
			this.nCols, this.nRows, offset);
		double threshold;
		IntensityRelation relation = IntensityRelation.HYPERINTENSE;
		BitSet mask = null;
		switch (this.mode)
		{
			case FIXED:
				threshold = this.min;
				// pixels above the highest value are outside
				mask = new BitSet(offset + (this.nCols * this.nRows));
				for (int i = 0; i < this.nCols * this.nRows; i++)
					if (ROI.getPixelValue(this.pixels, this.type, this.complexMode, i % this.nCols, i / this.nCols,
						this.nCols, this.nRows, offset) <= this.max)
						mask.set(offset + i);
				break;
			case MOUSE_MINUS_DELTA:
				threshold = seed - this.step;
				break;
			case MOUSE_PLUS_DELTA:
				threshold = seed + this.step;
				relation = IntensityRelation.HYPOINTENSE;
				break;
			case EDGE_SEEKING:
				threshold = this.getEdgeThreshold(offset);
				if (seed < threshold)
					relation = IntensityRelation.HYPOINTENSE;
				break;
			default:
				threshold = seed;
				break;
		}
		List<ROI> out = new LinkedList<ROI>();
		for (ROI r : ContourROI.getInstances(this.pixels, this.type, this.complexMode, mask, this.seedPoint.z,
			this.nCols, this.nRows, this.w, this.h, (byte)0, threshold, relation, false, this.smoothness > 0))
		{
			if (this.isCancelled())
				break;
			if (this.mode == ContourMode.FIXED && this.max < seed)
				continue;
			// keep the contour around the seed
			if (r.getShape().contains(ROI.pixPosToMm(this.seedPoint.x + 0.5, this.nCols, this.w),
				ROI.pixPosToMm(this.seedPoint.y + 0.5, this.nRows, this.h)))
			{
				if (!this.closed)
				{
					IrregularROI c = (IrregularROI)r;
					r = new CurvedLineROI(c.x, c.y, c.x.length, ROIState.NORMAL);
					r.setSlice(this.seedPoint.z);
				}
				out.add(r);
			}
		}
		return out;
	}

	/**
	 * Returns the value midway between the lowest and highest values in the square about the seed.
	 */
	private double getEdgeThreshold(int offset)
	{
		double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
		for (int j = Math.max(0, this.seedPoint.y - this.width); j <= Math.min(this.nRows - 1, this.seedPoint.y + this.width); j++)
			for (int i = Math.max(0, this.seedPoint.x - this.width); i <= Math.min(this.nCols - 1, this.seedPoint.x + this.width); i++)
			{
				double v = ROI.getPixelValue(this.pixels, this.type, this.complexMode, i, j, this.nCols, this.nRows, offset);
				lo = Math.min(lo, v);
				hi = Math.max(hi, v);
			}
		return (lo + hi) / 2.0;
	}

	@Override
	protected void done()
	{
		if (this.isCancelled())
			return;
		try
		{
			List<ROI> contours = this.get();
			if (this.persistent)
				this.frame.previewROIs(contours);
			else if (!contours.isEmpty())
				this.frame.addROIs(contours);
		}
		catch (InterruptedException | ExecutionException | ROIException e)
		{
			// no contour
		}
	}
}
