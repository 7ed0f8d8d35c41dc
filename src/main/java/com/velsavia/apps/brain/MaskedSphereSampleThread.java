package com.velsavia.apps.brain;

import com.velsavia.geom3d.TessellatedSphere;
import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.util.BitSet;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Computes new positions for sphere segments by sampling the image along
 * segment normals. This version contracts segments that lie inside a mask, and
 * contracts towards a target intensity.
 */
class MaskedSphereSampleThread extends SphereSampleThread
{
	/**
	 * Passed as thresholdFraction, so the local threshold always lies halfway between lowIntensity
	 * and the local maximum.
	 */
	private static final float HALF = 0.5f;

	private final float sensitivity;
	private final float targetIntensity;
	/**
	 * Indexed in flat order col + row × nCols + slice × nCols × nRows.
	 */
	private final BitSet brainMask;


	/**
	 * Call this constructor to create a thread to sample a range of sphere segments.
	 *
	 * @param image             the image pixels from which the new points are to be sampled.
	 * @param pixelType         the pixel type of the image.
	 * @param nCols             the number of columns in the image.
	 * @param nRows             the number of rows in the image.
	 * @param nSlices           the number of slices in the image.
	 * @param pixelWidth        the pixel width in the x-dimension in mm.
	 * @param pixelHeight       the pixel height in the y-dimension in mm.
	 * @param pixelDepth        the pixel depth in the z-dimension in mm.
	 * @param sphere            the tesselated sphere to sample.
	 * @param neighbourList     list of neighbours for the sphere segments.
	 * @param normalList        list of normals for the sphere segments.
	 * @param intensityList     the sphere segments values (simulated intensities).
	 * @param maxIntensity      the maximum pixel intensity in the image.
	 * @param minIntensity      the minimum pixel intensity in the image.
	 * @param lowIntensity      a suitable "low" intensity for the region targeted.
	 * @param sampleStep        step size for sampling new sphere segment positions.
	 * @param contrastWeight    weighting for the local contrast estimation term.
	 * @param offset            offset subtracted from the inverse segment intensity.
	 * @param scale             factor for scaling the response to local intensities.
	 * @param startIndex        the index into the list of the first segment to sample.
	 * @param endIndex          the index + 1 to the last segment to sample.
	 * @param outputPoints      output array into which newly sampled points will be written.
	 * @param sensitivity       divisor for scaling the contraction towards the target intensity.
	 * @param targetIntensity   intensity above which the sphere is contracted.
	 * @param brainMask         mask of voxels in which sphere segments are contracted.
	 */
	MaskedSphereSampleThread(final Object image,
							 final PixelDataType pixelType,
							 final int nCols, final int nRows, final int nSlices,
							 final float pixelWidth, final float pixelHeight, final float pixelDepth,
							 final TessellatedSphere sphere,
							 final int[][] neighbourList,
							 final Vector3f[] normalList,
							 final float[] intensityList,
							 final float maxIntensity,
							 final float minIntensity,
							 final float lowIntensity,
							 final float sampleStep,
							 final float contrastWeight,
							 final float offset,
							 final float scale,
							 final int startIndex,
							 final int endIndex,
							 final Point3f[] outputPoints,
							 final float sensitivity,
							 final float targetIntensity,
							 final BitSet brainMask)
	{
		// The threshold fraction is fixed to HALF, so callers of this class cannot choose it.
		super(image, pixelType, nCols, nRows, nSlices, pixelWidth, pixelHeight, pixelDepth, sphere, neighbourList,
			  normalList, intensityList, maxIntensity, minIntensity, lowIntensity, sampleStep,
			  HALF, contrastWeight, offset, scale, startIndex, endIndex, outputPoints);
		this.sensitivity = sensitivity;
		this.targetIntensity = targetIntensity;
		this.brainMask = brainMask;
	} // MaskedSphereSampleThread() constructor


	/**
	 * Estimate the image contrast around a sphere segment along a normal.
	 */
	@Override
	float estimateLocalContrast(final Point3f segmentPosition,
								final Vector3f nVector)
	{
		// A segment in a masked voxel gets the full −1 contrast with no sampling, which moves it
		// opposite to its normal.
		if (this.isInMask(segmentPosition))
			return -1.0f;
		else
		{
			final Point3f fivePoint = new Point3f(segmentPosition); // start the search here
			final Vector3f deltaVector = new Vector3f(nVector); // to move along the normal
			deltaVector.scale(-SphereSampleThread.UNIT_SCALE * this.sampleStep);

			// go along the normal looking for image intensities
			float iMin = this.minIntensity;
			float iMax = this.maxIntensity;
			for (float delta = this.sampleStep; delta < MAX_SEARCH_DISTANCE; delta += sampleStep)
			{
				final float intensity = BrainFinderWorker.sampleVoxel(fivePoint,
																	  this.image, this.pixelType,
																	  this.nCols, this.nRows, this.nSlices,
																	  this.pixelWidth, this.pixelHeight, this.pixelDepth);
				if (intensity < iMin)
					iMin = intensity;
				if (delta < NEAR_DISTANCE && intensity > iMax)
					iMax = intensity;
				fivePoint.add(deltaVector);
			}

			// calculate the local threshold appropriate for the region
			float localThreshold = (this.thresholdFraction * (iMax - this.lowIntensity)) + this.lowIntensity;

			// an initial estimate of the local image contrast along the perpendicular
			float f3 = (2.0f * (iMin - localThreshold)) / (iMax - this.lowIntensity);

			// above the target intensity, contract the sphere instead
			if (iMax > this.targetIntensity && f3 > 0.0f)
			{
				// This applies only when the ordinary estimate is positive. For example, target
				// 300, iMax 400 and sensitivity 200 give −0.5, and the result is never allowed
				// below −1.
				f3 = (this.targetIntensity - iMax) / this.sensitivity;
				if (f3 < -SphereSampleThread.UNIT_SCALE)
					f3 = -SphereSampleThread.UNIT_SCALE;
			}

			return f3;
		}
	} // estimateLocalContrast()


	/**
	 * Check whether the vertex is in the mask.
	 *
	 * @param vertex co-ordinates of the vertex.
	 * @return true if the vertex is in the mask, else false.
	 */
	private boolean isInMask(final Point3f vertex)
	{
		// work out which voxel the vertex lies in
		final int col = (int) ROI.mmPosToPix(vertex.x, this.pixelWidth, this.nCols);
		final int row = (int) ROI.mmPosToPix(vertex.y, this.pixelHeight, this.nRows);
		final int slice = (int) ROI.mmPosToPix(vertex.z, this.pixelDepth, this.nSlices);

		int p = col + (row * this.nCols) + (slice * this.nCols * this.nRows);

		// Positions outside the volume count as unmasked, and p is used only after the bounds
		// check passes.
		if (col >= 0 && col < this.nCols && row >= 0 && row < this.nRows && slice >= 0 && slice < this.nSlices)
			return this.brainMask.get(p);
		else
			return false;
	} // isInMask()

} // MaskedSphereSampleThread class
