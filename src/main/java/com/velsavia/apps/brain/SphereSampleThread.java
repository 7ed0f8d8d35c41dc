package com.velsavia.apps.brain;

import com.velsavia.geom3d.TessellatedSphere;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Computes new positions for sphere segments by sampling the image along
 * segment normals. Each thread handles a range of sphere segments, so that
 * several threads can run in parallel.
 */
class SphereSampleThread extends Thread
{
	/* constants for estimating local contrast around sphere segments */
	protected final static float MAX_SEARCH_DISTANCE = 20.0f; // mm
	/**
	 * Only samples within the first 10 mm can raise the local maximum, while the minimum is taken
	 * over the whole 20 mm.
	 */
	protected final static float NEAR_DISTANCE = MAX_SEARCH_DISTANCE / 2.0f;
	protected final static float HALF_WEIGHT = 0.5f;
	protected final static float UNIT_SCALE = 1.0f;
	protected final static float SMALL_OFFSET = 0.05f; // scaling of the contrast term that pushes sphere segments

	protected final Object image;
	protected final PixelDataType pixelType;
	protected final int nCols, nRows, nSlices;
	protected final float pixelWidth, pixelHeight, pixelDepth;
	private final TessellatedSphere sphere;
	private final int[][] neighbours;
	private final Vector3f[] normals;
	private final float[] intensities;
	protected final float maxIntensity;
	protected final float minIntensity;
	protected final float lowIntensity;
	protected final float sampleStep;
	protected final float thresholdFraction;
	protected final float contrastWeight;
	private final float offset;
	private final float scale;
	/**
	 * Threads must get non-overlapping index ranges, because each one writes outputPoints[i] for
	 * every i in its own range.
	 */
	private final int startIndex, endIndex;
	private final Point3f[] outputPoints;
	/**
	 * run() cannot throw checked exceptions, so a sampling failure is left here. Callers must
	 * check this field after the thread ends.
	 */
	InvalidImageException error = null;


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
	 * @param thresholdFraction pixel intensity threshold as a fraction for the local contrast.
	 * @param contrastWeight    weighting for the local contrast estimation term.
	 * @param offset            offset subtracted from the inverse segment intensity.
	 * @param scale             factor for scaling the response to local intensities.
	 * @param startIndex        the index into the list of the first segment to sample.
	 * @param endIndex          the index + 1 to the last segment to sample.
	 * @param outputPoints      output array into which newly sampled points will be written.
	 */
	SphereSampleThread(final Object image,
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
					   final float thresholdFraction,
					   final float contrastWeight,
					   final float offset,
					   final float scale,
					   final int startIndex,
					   final int endIndex,
					   final Point3f[] outputPoints)
	{
		this.image = image;
		this.pixelType = pixelType;
		this.nCols = nCols;
		this.nRows = nRows;
		this.nSlices = nSlices;
		this.pixelWidth = pixelWidth;
		this.pixelHeight = pixelHeight;
		this.pixelDepth = pixelDepth;
		this.sphere = sphere;
		this.neighbours = neighbourList;
		this.normals = normalList;
		this.intensities = intensityList;
		this.maxIntensity = maxIntensity;
		this.minIntensity = minIntensity;
		this.lowIntensity = lowIntensity;
		this.sampleStep = sampleStep;
		this.thresholdFraction = thresholdFraction;
		this.contrastWeight = contrastWeight;
		this.offset = offset;
		this.scale = scale;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.outputPoints = outputPoints;
	} // constructor


	/**
	 * Run the thread to sample values from the image along the normals.
	 */
	@Override
	public void run()
	{
		// These scratch objects are reused across segments; sVector and sN are new for each
		// segment.
		final Point3f fivePoint = new Point3f();
		final Vector3f tVector = new Vector3f();
		final Vector3f eVector = new Vector3f();
		final Vector3f dVector = new Vector3f();
		final Vector3f edVector = new Vector3f();

		try
		{
			// The range runs from startIndex inclusive to endIndex exclusive.
			for (int i = this.startIndex; i < this.endIndex; i++)
			{    // for each sphere segment

				// get the segment position
				this.sphere.getCoordinate(i, fivePoint);

				// get the smoothness component
				final Vector3f sVector = this.sphere.s(fivePoint, this.neighbours[i]);

				// get the normal for the segment
				final Vector3f nVector = this.normals[i];

				// component of the smoothness in the direction of the normal
				final Vector3f sN = TessellatedSphere.sN(nVector, sVector);

				// component of the smoothness perpendicular to the normal
				tVector.set(TessellatedSphere.sT(sVector, sN));

				// Only half of the tangential smoothing component is applied.
				tVector.scale(SphereSampleThread.HALF_WEIGHT);

				// now get the data component
				// first scale the intensity value
				final float intensity = (this.scale * ((1.0f / this.intensities[i]) - this.offset));

				// tanh-like function of the intensity
				final double etPos = Math.exp(intensity);
				final double etNeg = Math.exp(-intensity);
				// eN = (1 + tanh(x)) / 2 lies between 0 and 1, with x = scale × (1/intensity −
				// offset). For example, scale 2, offset 0.01 and intensity 50 give x = 0.02 and eN
				// ≈ 0.51.
				final float eN = ((SphereSampleThread.UNIT_SCALE) + (float) ((etPos - etNeg) / (etPos + etNeg))) / 2.0f;

				eVector.set(sN);
				eVector.scale(eN * SphereSampleThread.UNIT_SCALE);

				// now for the contrast term
				final float cN = this.estimateLocalContrast(fivePoint, nVector);

				dVector.set(nVector);
				// The contrast term moves the point along the normal by cN × 0.05 ×
				// contrastWeight, e.g. cN −0.5 with weight 1 gives −0.025.
				dVector.scale(cN * SphereSampleThread.SMALL_OFFSET * this.contrastWeight);

				// add the components to generate a new point on the surface of the
				// sphere.
				this.outputPoints[i] = new Point3f(fivePoint);
				// The new point is the old position plus tangential smoothing, intensity-weighted
				// normal smoothing and the contrast term. A fresh Point3f is stored, so the
				// sphere's own coordinate is left unchanged here.
				edVector.set(tVector);
				edVector.add(eVector);
				edVector.add(dVector);
				this.outputPoints[i].add(edVector);
			}
		}
		catch (InvalidImageException e)
		{
			this.error = e;
		}

	} // run()


	/**
	 * Estimate the image contrast around a sphere segment along a normal.
	 */
	float estimateLocalContrast(final Point3f segmentPosition,
								final Vector3f nVector)
	{
		final Point3f fivePoint = new Point3f(segmentPosition); // start the search here
		final Vector3f deltaVector = new Vector3f(nVector); // to move along the normal
		// Sampling steps go opposite to the normal, one sampleStep at a time.
		deltaVector.scale(-SphereSampleThread.UNIT_SCALE * this.sampleStep);

		// go along the normal looking for image intensities
		float iMin = this.minIntensity;
		float iMax = this.maxIntensity;
		// A 1 mm step gives 19 samples, at delta values 1 to 19.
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

		// With fraction 0.5, lowIntensity 20 and iMax 420, the threshold is 220, and iMin 120
		// gives f3 = 2 × (120 − 220) / 400 = −0.5. If iMax equals lowIntensity with a non-zero
		// numerator, f3 is infinite; the values are printed and the JVM exits with status −1.
		if (Float.isInfinite(f3))
		{
			System.err.println("f3=" + f3);
			System.err.println("localThreshold=" + localThreshold);
			System.err.println("percentile2Intensity=" + this.lowIntensity);
			System.err.println("iMin=" + iMin);
			System.err.println("iMax=" + iMax);
			System.err.println("f3=" + f3);
			System.exit(-1);
		}

		return f3;
	} // estimateLocalContrast()

} // SphereSampleThread class
