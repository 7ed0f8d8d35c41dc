/*
 * Loads the six tensor-element frames of a diffusion tensor image into per-element arrays and
 * tracks fibres through them. tensorAt trilinearly interpolates the elements at a millimetre
 * position, and TractPoint.eigen turns them into a principal direction. propagateTract steps both
 * ways from a seed until a stop rule fires, then optionally keeps the tract only if one of its
 * points lies in a target voxel.
 */
package com.velsavia.apps.diffusion;

import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.util.LinkedList;
import java.util.TreeSet;

import javax.vecmath.Point3f;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3f;

/**
 * The voxel grid of a diffusion tensor image, through which fibre tracts are propagated. The tensor image has
 * six frames, Dxx, Dxy, Dxz, Dyy, Dyz and Dzz (the frames' slices one after another), as written by
 * {@link DiffusionFitterWorker}; positions are in mm from the centre of the image.
 */
class SeedGrid
{
	/** The most steps in each direction of a tract. */
	private static final int MAX_STEPS = 100000;

	private final int nCols, nRows, nSlices;
	private final float dx, dy, dz;

	/** The tensor elements, [element][voxel]. */
	private final float[][] tensors = new float[6][];

	/**
	 * Reads the tensor image.
	 *
	 * @param image       the tensor image.
	 * @param gridSpacing the voxel size, in mm, to use along any axis whose size the image does not give.
	 * @throws InvalidArgumentException if the image is not a tensor image.
	 * @throws java.io.IOException      if the image can't be read.
	 */
	SeedGrid(final ReadableImage image, final float gridSpacing) throws InvalidArgumentException, java.io.IOException
	{
		// The total must split into six equal frames, e.g. 240 slices into frames of 40.
		if (image.getTotalNSlices() % 6 != 0)
			throw new InvalidArgumentException("the image is not a diffusion tensor image (6 frames)");
		this.nCols = image.getNCols();
		this.nRows = image.getNRows();
		this.nSlices = image.getTotalNSlices() / 6;
		this.dx = size(image, 0, gridSpacing);
		this.dy = size(image, 1, gridSpacing);
		this.dz = size(image, 2, gridSpacing);
		float[] all = image.getPixelDataType().getPixelsAsFloat(image.getPix(true));
		int volume = this.nCols * this.nRows * this.nSlices;
		// Frame e starts at e * volume in the flattened pixels, so each copy takes one element for
		// all voxels, indexed x + nCols * (y + nRows * z).
		for (int e = 0; e < 6; e++)
			this.tensors[e] = java.util.Arrays.copyOfRange(all, e * volume, (e + 1) * volume);
	}

	/**
	 * Gives the header's voxel size for axis 0, 1 or 2, or the fallback when the header does not
	 * set it.
	 */
	private static float size(final ReadableImage image, final int axis, final float fallback)
	{
		try
		{
			return axis == 0 ? image.getPixelXSize() : axis == 1 ? image.getPixelYSize() : image.getPixelZSize();
		}
		catch (ParameterNotSetException e)
		{
			return fallback;
		}
	}

	int getColumnCount()
	{
		return this.nCols;
	}

	int getRowCount()
	{
		return this.nRows;
	}

	int getSliceCount()
	{
		return this.nSlices;
	}

	float getColumnSpacing()
	{
		return this.dx;
	}

	float getRowSpacing()
	{
		return this.dy;
	}

	float getSliceSpacing()
	{
		return this.dz;
	}

	/**
	 * Interpolates (trilinearly) the tensor at a position.
	 *
	 * @param p the position, in mm.
	 * @return the tensor elements, or null if the position is outside the image.
	 */
	float[] tensorAt(final Point3f p)
	{
		// Positions become continuous voxel indices. The floor of mmPosToPix serves as the voxel
		// index in propagateTract, so subtracting 0.5 puts voxel centres at whole numbers.
		double[] f = {ROI.mmPosToPix(p.x, this.dx, this.nCols) - 0.5, ROI.mmPosToPix(p.y, this.dy, this.nRows) - 0.5,
			ROI.mmPosToPix(p.z, this.dz, this.nSlices) - 0.5};
		int[] n = {this.nCols, this.nRows, this.nSlices};
		int[] i0 = new int[3];
		double[] w = new double[3];
		for (int a = 0; a < 3; a++)
		{
			// Points up to half a voxel beyond the outer centres still count as inside and are
			// clamped to the edge. For example, with 4 voxels, 2.3 gives i0 2 and weight 0.3,
			// while 3.4 clamps to 3 and gives i0 2 with weight 1, so only voxel 3 counts.
			if (f[a] < -0.5 || f[a] > n[a] - 0.5)
				return null;
			double c = Math.max(0.0, Math.min(n[a] - 1, f[a]));
			// i0 stops at n - 2 so that its +1 neighbour exists. A one-voxel axis gets weight 0,
			// so its skipped +1 corner would carry no weight anyway.
			i0[a] = Math.min((int) Math.floor(c), Math.max(0, n[a] - 2));
			w[a] = n[a] == 1 ? 0.0 : c - i0[a];
		}
		float[] result = new float[6];
		for (int corner = 0; corner < 8; corner++)
		{
			int x = i0[0] + (corner & 1), y = i0[1] + ((corner >> 1) & 1), z = i0[2] + ((corner >> 2) & 1);
			if (x >= this.nCols || y >= this.nRows || z >= this.nSlices)
				continue;
			double weight = ((corner & 1) == 0 ? 1 - w[0] : w[0]) * (((corner >> 1) & 1) == 0 ? 1 - w[1] : w[1]) *
				(((corner >> 2) & 1) == 0 ? 1 - w[2] : w[2]);
			int voxel = x + this.nCols * (y + this.nRows * z);
			for (int e = 0; e < 6; e++)
				result[e] += weight * this.tensors[e][voxel];
		}
		return result;
	}

	/**
	 * Propagates a tract from a seed, both ways along the principal direction of diffusion.
	 *
	 * @param seed            the seed, in mm.
	 * @param target          the voxels (column, row, slice) that the tract must pass through, or null.
	 * @param threshold       the FA below which a tract stops (if stopAtLowFA).
	 * @param curvatureLimit  the largest angle, in degrees, between successive steps (if stopAtHighAngle);
	 *                        null for no limit.
	 * @param stepLength      the step length, as a fraction of the smallest voxel dimension.
	 * @param stopAtBoundary  whether a tract stops where there is no tensor (all elements zero).
	 * @param stopAtLowFA     whether a tract stops where the FA is below the threshold.
	 * @param stopAtHighAngle whether a tract stops where it turns more than the curvature limit.
	 * @param worker          the worker to check for cancellation.
	 * @return the tract, or null if it misses the target.
	 * @throws TractTerminatedException if the seed is outside the image, or has no direction of diffusion.
	 * @throws InvalidImageException    never here: the tensors are already read.
	 * @throws InstantiationException   never here.
	 */
	FibreTract propagateTract(final Point3f seed, final TreeSet<Point3i> target, final float threshold,
		final Float curvatureLimit, final float stepLength, final boolean stopAtBoundary, final boolean stopAtLowFA,
		final boolean stopAtHighAngle, final MonitorWorker worker)
		throws TractTerminatedException, InvalidImageException, InstantiationException
	{
		float[] seedTensor = this.tensorAt(seed);
		if (seedTensor == null)
			throw new TractTerminatedException("seed is outside the image");
		// eigen[0][0] is the largest eigenvalue and eigen[1] its unit vector; a non-positive
		// largest eigenvalue leaves no usable direction.
		double[][] seedEigen = TractPoint.eigen(seedTensor);
		if (seedEigen[0][0] <= 0.0)
			throw new TractTerminatedException("no diffusion at the seed");
		// For example, MEDIUM's 0.2 with voxels of 2, 2 and 3 mm gives steps of 0.4 mm.
		float step = stepLength * Math.min(this.dx, Math.min(this.dy, this.dz));
		// Dot products of unit vectors never fall below -1, so -2 turns the angle test off. A 45
		// degree limit stops the tract at a cosine under about 0.707.
		double cosLimit = (stopAtHighAngle && curvatureLimit != null) ? Math.cos(Math.toRadians(curvatureLimit)) : -2.0;
		FibreTract tract = new FibreTract();
		tract.add(new TractPoint(seed, seedTensor));
		// sign -1 traces the backward half first and sign +1 the forward half; each half restarts
		// at the seed along its own direction.
		for (int sign = -1; sign <= 1; sign += 2)
		{
			LinkedList<TractPoint> half = new LinkedList<TractPoint>();
			Vector3f direction = new Vector3f((float) seedEigen[1][0], (float) seedEigen[1][1], (float) seedEigen[1][2]);
			direction.scale(sign);
			Point3f position = new Point3f(seed);
			String reason = "the step limit was reached";
			for (int n = 0; n < MAX_STEPS; n++)
			{
				// The worker is checked every 256 steps (n = 0, 256, 512, ...).
				if ((n & 0xFF) == 0 && worker != null)
					worker.checkCancelled();
				Point3f next = new Point3f(direction);
				next.scaleAdd(step, position);
				float[] tensor = this.tensorAt(next);
				if (tensor == null)
				{
					reason = "it left the image";
					break;
				}
				double[][] eigen = TractPoint.eigen(tensor);
				if (eigen[0][0] <= 0.0)
				{
					reason = stopAtBoundary ? "it reached the boundary of the tensor data" : "there is no diffusion";
					break;
				}
				TractPoint point = new TractPoint(next, tensor);
				if (stopAtLowFA && point.getFA() < threshold)
				{
					reason = "FA fell below " + threshold;
					break;
				}
				Vector3f newDirection = new Vector3f((float) eigen[1][0], (float) eigen[1][1], (float) eigen[1][2]);
				// An eigenvector's sign is arbitrary, so it is flipped to point the way the tract
				// is going; without this the tract could double back on itself.
				if (newDirection.dot(direction) < 0.0f)
					newDirection.negate();
				if (newDirection.dot(direction) < cosLimit)
				{
					reason = "it turned more than " + curvatureLimit + " degrees";
					break;
				}
				half.add(point);
				position = next;
				direction = newDirection;
			}
			// Backward points go through addFirst and forward ones through addLast, in stepping
			// order, around the seed that was already added.
			for (TractPoint p : half)
				if (sign < 0)
					tract.addFirst(p);
				else
					tract.addLast(p);
			// Slot 0 holds why the backward half ended and slot 1 why the forward half ended.
			tract.setTerminationReason(sign < 0 ? 0 : 1, reason);
		}
		if (target != null)
		{
			for (TractPoint p : tract)
			{
				Point3f q = p.getPosition();
				// Each point's voxel is the floor of its pixel coordinate. The first point found
				// in the target returns the whole tract; if no point is found, the result is null.
				Point3i voxel = new Point3i((int) Math.floor(ROI.mmPosToPix(q.x, this.dx, this.nCols)),
					(int) Math.floor(ROI.mmPosToPix(q.y, this.dy, this.nRows)),
					(int) Math.floor(ROI.mmPosToPix(q.z, this.dz, this.nSlices)));
				if (target.contains(voxel))
					return tract;
			}
			return null;
		}
		return tract;
	}
}
