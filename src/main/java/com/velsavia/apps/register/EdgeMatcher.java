/*
 * Builds two things once: a flat list of edge points in fixed-image millimetres, and a
 * gradient-magnitude map of the moving image scaled so its largest value is 1. The constructor
 * does this costly work so that distance, which runs for each trial transform, only maps the
 * points and looks them up. distance writes into the shared transformedPoints array, so one
 * instance must not serve concurrent distance calls.
 */
package com.velsavia.apps.register;

import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.roi.ROI;

import java.util.ArrayList;
import java.util.List;

import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Point2d;
import javax.vecmath.Point3f;

/**
 * Measures how well edges drawn on the fixed image lie on the edges of the moving image, for edge-matching
 * registration. The edge points are the vertices of the surface triangles, or in 2D the centroids of the ROIs;
 * the measure is 2 less the mean normalised intensity gradient of the moving image at the transformed points, so
 * it falls from 2 towards 1 as the points come onto strong edges.
 */
class EdgeMatcher
{
	/** The edge points in the fixed image (x, y, z in mm). */
	private final float[] points;

	/** The transformed edge points. */
	private final float[] transformedPoints;

	/** The normalised gradient magnitude of the moving image. */
	private final float[] gradient;

	/** The moving image sizes. */
	private final int nCols, nRows, nSlices;

	/** The moving image voxel sizes (mm). */
	private final float pixXSize, pixYSize, pixZSize;

	/**
	 * Constructor.
	 *
	 * @param movingImage the moving image.
	 * @param rois        the ROIs drawn on the fixed image.
	 * @param triangles   the surface triangles through the ROIs, or null.
	 * @param nCols       the number of columns in the moving image.
	 * @param nRows       the number of rows in the moving image.
	 * @param nSlices     the number of slices in the moving image.
	 * @param pixXSize    the moving image column spacing (mm).
	 * @param pixYSize    the moving image row spacing (mm).
	 * @param pixZSize    the moving image slice spacing (mm).
	 * @param parameters  the parameters being optimised.
	 * @param verbose     true to report the number of edge points.
	 * @throws InvalidImageException if the moving image can not be read.
	 */
	EdgeMatcher(final ReadableImage movingImage, final List<ROI> rois, final IndexedTriangleArray triangles,
				final int nCols, final int nRows, final int nSlices,
				final float pixXSize, final float pixYSize, final float pixZSize,
				final AffineParameters parameters, final boolean verbose)
		throws InvalidImageException
	{
		this.nCols = nCols;
		this.nRows = nRows;
		this.nSlices = nSlices;
		this.pixXSize = pixXSize;
		this.pixYSize = pixYSize;
		this.pixZSize = pixZSize;

		final List<float[]> edgePoints = new ArrayList<float[]>();
		// When triangles are given, each stored vertex coordinate becomes one point and the ROIs
		// are ignored. Otherwise the ROI list must be non-null, since it is iterated.
		if (triangles != null)
		{
			final Point3f p = new Point3f();
			for (int i = 0; i < triangles.getVertexCount(); i++)
			{
				triangles.getCoordinate(i, p);
				edgePoints.add(new float[]{p.x, p.y, p.z});
			}
		}
		else
		{
			for (final ROI roi : rois)
			{
				// Each ROI contributes one point: its centroid. Its z is worked out from the slice
				// index using the moving image's slice count and spacing.
				final Point2d c = roi.getCentroid();
				edgePoints.add(new float[]{(float) c.x, (float) c.y,
										   (float) ROI.pixPosToMm(roi.getSlice(), nSlices, pixZSize)});
			}
		}
		// The points are flattened into x, y, z triples, the layout that the transform call in
		// distance reads and writes.
		this.points = new float[edgePoints.size() * 3];
		for (int i = 0; i < edgePoints.size(); i++)
			System.arraycopy(edgePoints.get(i), 0, this.points, i * 3, 3);
		this.transformedPoints = new float[this.points.length];
		if (verbose)
			System.out.println("Register: " + edgePoints.size() + " edge points");

		final float[] pix = movingImage.getPixelDataType().getPixelsAsFloat(movingImage.getPix(true));
		this.gradient = new float[pix.length];
		final int[] strides = {1, nCols, nCols * nRows};
		final int[] sizes = {nCols, nRows, nSlices};
		final float[] spacing = {pixXSize, pixYSize, pixZSize};
		float max = 0.0f;
		for (int i = 0; i < pix.length; i++)
		{
			// Voxels are laid out with the column changing fastest, then the row, then the slice.
			// For example, with 256 columns and 256 rows, i = 65793 is column 1, row 1, slice 1.
			final int[] pos = {i % nCols, (i / nCols) % nRows, i / (nCols * nRows)};
			double sum = 0.0;
			for (int d = 0; d < 3; d++)
				if (sizes[d] > 1)
				{
					// Inside the image this is a central difference; at a border it is one-sided.
					// (hi − lo) / strides[d] is 2 or 1 accordingly, so the divisor is always the
					// true distance, such as 2 x pixXSize across columns c−1 and c+1.
					final int lo = (pos[d] > 0) ? i - strides[d] : i;
					final int hi = (pos[d] < sizes[d] - 1) ? i + strides[d] : i;
					final double g = (pix[hi] - pix[lo]) / (spacing[d] * (hi - lo) / strides[d]);
					sum += g * g;
				}
			this.gradient[i] = (float) Math.sqrt(sum);
			max = Math.max(max, this.gradient[i]);
		}
		// For a uniform image the maximum stays zero, every entry stays zero, and distance then
		// returns 2.
		if (max > 0.0f)
			for (int i = 0; i < this.gradient.length; i++)
				this.gradient[i] /= max;
	}

	/**
	 * Measures how far the edge points, mapped into the moving image, are from its edges.
	 *
	 * @param inverseTransform the transform from fixed image to moving image coordinates.
	 * @return a value from 1 (all points on the strongest edges) to 2 (no points on any edge).
	 */
	float distance(final AffineTransform3D inverseTransform)
	{
		final int nPoints = this.points.length / 3;
		// With no points, the best value of 1 is returned instead of dividing by zero.
		if (nPoints == 0)
			return 1.0f;
		inverseTransform.transform(this.points, this.transformedPoints);
		double sum = 0.0;
		for (int i = 0; i < nPoints; i++)
		{
			// Each point is converted from mm to voxel indices and rounded to the nearest voxel.
			// For a single slice, z is ignored and the slice is always 0.
			final int c = (int) Math.round(ROI.mmPosToPix(this.transformedPoints[i * 3], this.pixXSize, this.nCols));
			final int r = (int) Math.round(ROI.mmPosToPix(this.transformedPoints[i * 3 + 1], this.pixYSize, this.nRows));
			final int s = (this.nSlices == 1) ? 0
				: (int) Math.round(ROI.mmPosToPix(this.transformedPoints[i * 3 + 2], this.pixZSize, this.nSlices));
			// Points outside the image add nothing but still count in the mean. For example, four
			// points, two on gradients 1.0 and 0.5 and two outside, give 2 − 1.5/4 = 1.625.
			if (c >= 0 && c < this.nCols && r >= 0 && r < this.nRows && s >= 0 && s < this.nSlices)
				sum += this.gradient[(s * this.nRows + r) * this.nCols + c];
		}
		return (float) (2.0 - sum / nPoints);
	}
}
