package com.velsavia.apps.jim;

import com.velsavia.display.NoSliceSelectedException;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageLoaderWorker;

import java.awt.Point;
import java.awt.geom.Point2D;

/**
 * A Viewable for displaying an image as a movie, with one slice shown at a time.
 */
final class ViewableMovie extends ViewableImage
{
	/**
	 * The current zoom factor.
	 */
	private float zoom2 = 1.0f;

	/**
	 * The current pan factor X.
	 */
	private double panX = 0.0;

	/**
	 * The current pan factor Y.
	 */
	private double panY = 0.0;

	/**
	 * Constructor.
	 *
	 * @param image             the image to be displayed.
	 * @param loaderWorker      the ImageLoaderWorker for the image.
	 * @param colourMapping     the colour mapping to be used.
	 * @param flipVert          true to flip the image vertically.
	 * @param complexMode       the complex mode display to use.
	 * @param jimFrame          the MovieFrame containing the viewable.
	 * @throws InvalidImageException if the image is invalid.
	 * @throws CancelledException    if the operation was cancelled.
	 */
	ViewableMovie(final ReadableImage image,
				  final ImageLoaderWorker loaderWorker,
				  final ColourMapping colourMapping,
				  final boolean flipVert,
				  final ComplexMode complexMode,
				  final MovieFrame jimFrame)
		throws InvalidImageException, CancelledException
	{
		super(image,
			  loaderWorker,
			  colourMapping,
			  flipVert,
			  false,
			  complexMode,
			  jimFrame);
		this.selectedSlice = 0;
	}

	@Override
	void setSelectedSlice(final Integer pos)
	{
		// A null, negative or too-large position is ignored, so the previous selection is kept.
		if (pos != null && pos >= 0 && pos < this.getTotalNSlices())
			this.selectedSlice = pos;
	}

	double getScaledValue(final double value)
	{
		// Until a cumulative histogram exists, every value scales to 0.0.
		if (this.cumulativeHistogram != null)
			return ViewableImage.getLevelValue(value, this.cumulativeHistogram, this.pixelDataType);
		else
			return 0.0;
	}

	@Override
	float getScale()
	{
		return this.zoom2;
	}

	@Override
	float getScale(final int frameNo)
	{
		return this.zoom2;
	}

	@Override
	void setScale(final float zoom, final boolean updateWidgets)
	{
		this.zoom2 = zoom;
	}

	@Override
	boolean isScaleUniform()
	{
		return true;
	}

	@Override
	double getWindowLevel()
	{
		return this.panX;
	}

	@Override
	double getWindowLevel(final int frameNo)
	{
		return this.panX;
	}

	@Override
	double getWindowWidth()
	{
		return this.panY;
	}

	@Override
	double getWindowWidth(final int frameNo)
	{
		return this.panY;
	}

	@Override
	boolean isWindowUniform()
	{
		return true;
	}

	String getUnits()
	{
		return "";
	}

	double[] getPixelSize()
	{
		return new double[]{this.getPixelXSize(), this.getPixelYSize()};
	}

	@Override
	void setWindow(final double level, final double width, final boolean updateWidgets)
	{
		this.windowMin = level;
		this.windowMax = width;

		// rescale each frame
		final int NFrames = this.getTotalNSlices();
		// The inversion state is read once, so every frame is rescaled with the same setting.
		final boolean invert = this.displayFrame.colourMappingSelector.getInverted();
		for (int frame = 0; frame < NFrames; frame++)
			this.slices[frame].setWindow(level, width, invert);
	}

	@Override
	void setPan(final double x, final double y, final boolean updateWidgets)
	{
		// round the pan values to the nearest multiple of 1/131072
		this.panX = (double) Math.round(x * 131072.0);
		this.panX /= 131072.0;
		this.panY = (double) Math.round(y * 131072.0);
		this.panY /= 131072.0;
	}

	@Override
	boolean isSliceable()
	{
		return true;
	}

	@Override
	int getSliceAt(final Point p)
	{
		// The point is not used; the selected slice is returned, or slice 0 if none is set.
		if (this.selectedSlice != null)
			return this.selectedSlice;
		else
			return 0;
	}

	@Override
	protected Point2D toSliceDisplayPoint(final double ix,
										  final double iy,
										  final Integer sliceNo,
										  final boolean centre)
		throws NoSliceSelectedException
	{
		if (sliceNo == null)
			throw new NoSliceSelectedException("invalid slice");
		else
		{
			int s = sliceNo.intValue();
			int NSlices = this.getTotalNSlices();
			// An out-of-range slice number throws the same exception as a null one.
			if (s >= 0 && s < NSlices)
			{
				// every slice is displayed at the position of the first slice
				final int xoff = this.getColumnX(0);
				final int yoff = this.getRowY(0);
				// The result depends only on slice 0's column and row offset, whatever valid slice
				// is asked for.
				return new Point2D.Double(ix - xoff, iy - yoff);
			}
			else
				throw new NoSliceSelectedException("invalid slice");
		}
	}

	boolean isTimeBased()
	{
		return true;
	}

	boolean isSingleSlice()
	{
		return false;
	}

	int getPlaneCount()
	{
		return 1;
	}

	boolean isFrameLinked()
	{
		return true;
	}
}
