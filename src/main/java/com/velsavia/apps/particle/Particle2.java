/*
 * Represents a bit mask over a block of width x height x depth voxels, indexed x + y*width +
 * z*width*height, with firstSlice mapping mask slice 0 to a slice of the image. Masks are built
 * either by testing every voxel against a ThresholdExpression or by flood-filling from seeds
 * through voxels that pass the test. floodFill is the core step shared by the constructors and by
 * fillHoles. Later steps fill holes, dilate, zero pixels outside the mask and trace outlines
 * through ContourROI. Each public method that takes an image slice subtracts firstSlice to find
 * its slice in the mask.
 */
package com.velsavia.apps.particle;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.roi.ContourROI;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.util.BitSet;
import com.velsavia.util.IntensityRelation;
import com.velsavia.util.MonitorWorker;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3i;

/**
 * A particle mask: the voxels of a block of slices (width x height x depth, starting at a first slice of the
 * image) that belong to one or more particles, indexed x + y * width + z * width * height.
 */
public class Particle2 extends BitSet
{
	private static final long serialVersionUID = 1L;

	private final int width;
	private final int height;
	private final int depth;

	/** The slice of the image that slice 0 of this mask stands for. */
	private final int firstSlice;

	/** The test of a clear voxel. */
	private static final ThresholdExpression CLEAR;

	/**
	 * CLEAR is parsed once, when the class loads. A failure to parse the constant becomes an
	 * InternalError, so the class does not load.
	 */
	static
	{
		try
		{
			CLEAR = ThresholdExpression.parse("EQ 0");
		}
		catch (ParseException e)
		{
			throw new InternalError(e.getMessage());
		}
	}

	/** Whether growing the particle was stopped because it spanned too many slices. */
	private boolean abandoned = false;

	/**
	 * Creates an empty mask.
	 *
	 * @param width  the number of columns.
	 * @param height the number of rows.
	 * @param depth  the number of slices.
	 */
	public Particle2(final int width, final int height, final int depth)
	{
		this(width, height, depth, 0);
	}

	private Particle2(final int width, final int height, final int depth, final int firstSlice)
	{
		// One bit per voxel. For example, 100 x 80 x 5 gives 40000 bits.
		super(width * height * depth);
		this.width = width;
		this.height = height;
		this.depth = depth;
		this.firstSlice = firstSlice;
	}

	/**
	 * Creates a copy of a mask.
	 *
	 * @param other the mask.
	 */
	public Particle2(final Particle2 other)
	{
		this(other.width, other.height, other.depth, other.firstSlice);
		// The copy starts empty and ORs in the other mask's bits, then copies its abandoned flag.
		this.or(other);
		this.abandoned = other.abandoned;
	}

	/**
	 * Creates a mask from a set of bits.
	 *
	 * @param mask       the bits, indexed as this mask.
	 * @param width      the number of columns.
	 * @param height     the number of rows.
	 * @param depth      the number of slices.
	 * @param firstSlice the slice of the image that slice 0 stands for.
	 */
	public Particle2(final java.util.BitSet mask, final int width, final int height, final int depth,
		final int firstSlice)
	{
		this(width, height, depth, firstSlice);
		// Only the first size() bits of the given set are taken.
		this.or(mask.get(0, this.size()));
	}

	/**
	 * Creates the mask of the voxels that satisfy a criterion.
	 *
	 * @param criterion   the test of each voxel's value.
	 * @param seeds       the seed points (Point3i, in this mask's slices) of flood mode; may be null otherwise.
	 * @param flood       if true, only the voxels joined (by edges) to a seed through voxels that satisfy the
	 *                    criterion are set; otherwise every voxel that satisfies it is.
	 * @param pixels      the pixels, depth slices of width x height.
	 * @param pixelType   the type of the pixels.
	 * @param complexMode how complex values are read.
	 * @param width       the number of columns.
	 * @param height      the number of rows.
	 * @param depth       the number of slices.
	 * @param firstSlice  the slice of the image that the first slice of pixels stands for.
	 */
	public Particle2(final ThresholdExpression criterion, final List seeds, final boolean flood,
		final Object pixels, final PixelDataType pixelType, final ComplexMode complexMode, final int width,
		final int height, final int depth, final int firstSlice)
	{
		this(width, height, depth, firstSlice);
		if (flood)
		{
			// Flood mode with null seeds leaves the mask empty. Each seed is grown through side
			// neighbours only, with Short.MAX_VALUE as the slice limit.
			if (seeds != null)
				for (Object seed : seeds)
					this.floodFill((Point3i) seed, criterion, Short.MAX_VALUE, pixels, pixelType, complexMode,
						EdgeMode.EDGE, null);
		}
		else
			for (int i = 0; i < this.size(); i++)
				if (criterion.accepts(this.value(pixels, pixelType, complexMode, i)))
					this.set(i);
	}

	/**
	 * Creates the particle grown from a seed through the voxels that satisfy a criterion.
	 *
	 * @param seed        the seed, in this mask's slices.
	 * @param criterion   the test of each voxel's value.
	 * @param maxSlices   the most slices the particle may span; if it would span more it is abandoned.
	 * @param pixels      the pixels, depth slices of width x height.
	 * @param pixelType   the type of the pixels.
	 * @param complexMode how complex values are read.
	 * @param edgeMode    which neighbours are joined.
	 * @param width       the number of columns.
	 * @param height      the number of rows.
	 * @param depth       the number of slices.
	 * @param firstSlice  the slice of the image that the first slice of pixels stands for.
	 * @param worker      the worker to check for cancellation, or null.
	 */
	public Particle2(final Point3i seed, final ThresholdExpression criterion, final short maxSlices,
		final Object pixels, final PixelDataType pixelType, final ComplexMode complexMode, final EdgeMode edgeMode,
		final int width, final int height, final int depth, final int firstSlice, final MonitorWorker worker)
	{
		this(width, height, depth, firstSlice);
		this.floodFill(seed, criterion, maxSlices, pixels, pixelType, complexMode, edgeMode, worker);
	}

	/**
	 * Reads the value of a voxel.
	 */
	private double value(final Object pixels, final PixelDataType type, final ComplexMode mode, final int i)
	{
		// Complex pixels are read by column, row and the offset of their slice. For example, with
		// width 4 and height 3, i = 17 gives area 12, slice offset 12, column 1 and row 1.
		int area = this.width * this.height;
		if (type.isComplex())
			return ROI.getPixelValue(pixels, type, mode, (i % area) % this.width, (i % area) / this.width,
				this.width, this.height, (i / area) * area);
		// Other pixel types are read directly by the flat index.
		return type.getDoubleValue(pixels, i);
	}

	/**
	 * Sets the voxels joined to a seed through voxels that satisfy a criterion (in 3D if this mask has more
	 * than one slice).
	 *
	 * @param seed        the seed, in this mask's slices.
	 * @param criterion   the test of each voxel's value.
	 * @param maxSlices   the most slices the particle may span; if it would span more it is abandoned.
	 * @param pixels      the pixels, indexed as this mask.
	 * @param pixelType   the type of the pixels.
	 * @param complexMode how complex values are read.
	 * @param edgeMode    which neighbours are joined.
	 * @param worker      the worker to check for cancellation, or null.
	 */
	public void floodFill(final Point3i seed, final ThresholdExpression criterion, final short maxSlices,
		final Object pixels, final PixelDataType pixelType, final ComplexMode complexMode, final EdgeMode edgeMode,
		final MonitorWorker worker)
	{
		int area = this.width * this.height;
		// For example, seed (2, 1, 0) in a mask 4 wide has index 2 + 1*4 = 6.
		int start = seed.x + seed.y * this.width + seed.z * area;
		// A seed already set, or one that fails the test, adds nothing. Several seeds in the same
		// particle are therefore grown only once.
		if (this.get(start) || !criterion.accepts(this.value(pixels, pixelType, complexMode, start)))
			return;
		// Neighbours in the slices above and below are used only when the mask has more than one
		// slice.
		int[][] neighbours = edgeMode.getNeighbours(this.depth > 1);
		// An explicit stack holds pending voxels instead of recursion. It starts at 64 entries and
		// doubles when it is full.
		int[] stack = new int[64];
		int n = 0;
		int minZ = seed.z, maxZ = seed.z;
		// A voxel is set when it is pushed, so the get check below keeps any voxel from being
		// pushed twice.
		this.set(start);
		stack[n++] = start;
		while (n > 0)
		{
			int i = stack[--n];
			// Cancellation is checked when the stack depth is a multiple of 65536, which includes
			// each time the stack empties.
			if (worker != null && (n & 0xFFFF) == 0)
				worker.checkCancelled();
			// The flat index is turned back into its column, row and slice within this mask.
			int z = i / area, y = (i % area) / this.width, x = i % this.width;
			for (int[] d : neighbours)
			{
				int nx = x + d[0], ny = y + d[1], nz = z + d[2];
				if (nx < 0 || ny < 0 || nz < 0 || nx >= this.width || ny >= this.height || nz >= this.depth)
					continue;
				int j = nx + ny * this.width + nz * area;
				if (this.get(j) || !criterion.accepts(this.value(pixels, pixelType, complexMode, j)))
					continue;
				// A neighbour that would widen the span of slices past maxSlices is skipped and
				// the particle marked abandoned, but growth goes on through the other voxels. For
				// example, with minZ 2, maxZ 4 and maxSlices 3, nz = 5 gives a span of 4 and is
				// skipped.
				if (Math.max(maxZ, nz) - Math.min(minZ, nz) + 1 > maxSlices)
				{
					this.abandoned = true;
					continue;
				}
				minZ = Math.min(minZ, nz);
				maxZ = Math.max(maxZ, nz);
				this.set(j);
				if (n == stack.length)
					stack = java.util.Arrays.copyOf(stack, n * 2);
				stack[n++] = j;
			}
		}
	}

	/**
	 * Gets whether growing the particle was stopped because it spanned too many slices.
	 *
	 * @return true if the particle was abandoned.
	 */
	public boolean isAbandoned()
	{
		return this.abandoned;
	}

	/**
	 * Gets the slice of the image that the first slice of this mask stands for.
	 *
	 * @return the slice.
	 */
	public int getFirstSlice()
	{
		return this.firstSlice;
	}

	/**
	 * Gets the last slice of the image in which a voxel of this mask is set.
	 *
	 * @return the slice, or -1 if no voxel is set.
	 */
	public int getLastSlice()
	{
		int last = this.length() - 1;
		// length() - 1 is taken as the highest set index. Dividing by the area gives its slice in
		// the mask. For example, with area 12, index 30 is mask slice 2, which is image slice 7
		// when firstSlice is 5.
		return last < 0 ? -1 : this.firstSlice + last / (this.width * this.height);
	}

	/**
	 * Gets the set voxels of one slice, as a set of width x height bits.
	 *
	 * @param slice the slice of the image.
	 * @return the bits.
	 */
	public BitSet getSliceBitSet(final int slice)
	{
		int area = this.width * this.height;
		// The image slice is turned into a slice of the mask. For example, image slice 6 with
		// firstSlice 5 and area 12 gives bits 12 to 23.
		return this.get((slice - this.firstSlice) * area, (slice - this.firstSlice + 1) * area);
	}

	/**
	 * Gets the mask of one slice.
	 *
	 * @param slice the slice of the image.
	 * @return the mask of that slice alone.
	 */
	public Particle2 getSliceMask(final int slice)
	{
		// The single-slice mask takes the requested slice as its firstSlice, so the slice-based
		// methods still work on it.
		return new Particle2(this.getSliceBitSet(slice), this.width, this.height, 1, slice);
	}

	/**
	 * Fills the holes of the mask, slice by slice: the clear voxels that are not joined (by edges) to the
	 * border of the slice through clear voxels are set.
	 *
	 * @param worker the worker to check for cancellation, or null.
	 */
	public void fillHoles(final MonitorWorker worker)
	{
		int area = this.width * this.height;
		for (int z = 0; z < this.depth; z++)
		{
			if (worker != null)
				worker.checkCancelled();
			// The slice's own bits serve as BINARY pixels, so CLEAR accepts exactly the voxels
			// that are not set.
			BitSet slice = this.get(z * area, (z + 1) * area);
			Particle2 outside = new Particle2(this.width, this.height, 1);
			// Each border voxel is a seed. Border voxels already reached, or already set in the
			// mask, add nothing.
			for (int x = 0; x < this.width; x++)
				for (int y = 0; y < this.height; y++)
					if (x == 0 || y == 0 || x == this.width - 1 || y == this.height - 1)
						outside.floodFill(new Point3i(x, y, 0), CLEAR, (short) 1, slice, PixelDataType.BINARY,
							null, EdgeMode.EDGE, worker);
			// Voxels the outside fill did not reach are either already set or enclosed holes, so
			// setting them all fills the holes. For example, the clear centre of a closed ring
			// becomes set.
			for (int i = outside.nextClearBit(0); i < area; i = outside.nextClearBit(i + 1))
				this.set(z * area + i);
		}
	}

	/**
	 * Adds to the mask the neighbours (edges and corners) of its set voxels within their slices.
	 */
	public void complement2D()
	{
		this.dilate(false);
	}

	/**
	 * Adds to the mask the neighbours (faces, edges and corners) of its set voxels.
	 */
	public void complement3D()
	{
		this.dilate(true);
	}

	private void dilate(final boolean threeD)
	{
		// Neighbours are taken from a copy, so voxels added in this pass are not grown again. The
		// mask grows by exactly one voxel.
		BitSet original = this.get(0, this.size());
		int area = this.width * this.height;
		// Always uses edges and corners: 8 neighbours within a slice, or 26 in 3-D.
		int[][] neighbours = EdgeMode.EDGE_AND_CORNER.getNeighbours(threeD);
		for (int i = original.nextSetBit(0); i >= 0; i = original.nextSetBit(i + 1))
		{
			int z = i / area, y = (i % area) / this.width, x = i % this.width;
			for (int[] d : neighbours)
			{
				int nx = x + d[0], ny = y + d[1], nz = z + d[2];
				if (nx >= 0 && ny >= 0 && nz >= 0 && nx < this.width && ny < this.height && nz < this.depth)
					this.set(nx + ny * this.width + nz * area);
			}
		}
	}

	/**
	 * Sets to zero the pixels of a slice that are outside the first slice of the mask.
	 *
	 * @param pixels    the pixels of the slice.
	 * @param pixelType their type.
	 */
	public void maskPixels(final Object pixels, final PixelDataType pixelType)
	{
		int area = this.width * this.height;
		// Only the first width x height bits are looked at, so only mask slice 0 decides which
		// pixels are zeroed.
		for (int i = this.nextClearBit(0); i < area; i = this.nextClearBit(i + 1))
			pixelType.setValue(pixels, i, 0.0);
	}

	/**
	 * Gets the outlines of the mask in a slice, with any holes.
	 *
	 * @param pixelWidth  the pixel width, in mm.
	 * @param pixelHeight the pixel height, in mm.
	 * @param slice       the slice of the image.
	 * @param worker      the worker to check for cancellation, or null.
	 * @return the ROIs, on that slice.
	 */
	public List<ROI> getROIs(final float pixelWidth, final float pixelHeight, final int slice,
		final MonitorWorker worker)
	{
		if (worker != null)
			worker.checkCancelled();
		// The image slice becomes a slice of the mask for tracing. This call and the one in
		// toContourROIs differ only in the flag after the intensity relation, which the method
		// comments tie to holes.
		List<ROI> result = ContourROI.getInstances(this, PixelDataType.BINARY, null, null, slice - this.firstSlice,
			this.width, this.height, pixelWidth, pixelHeight, (byte) 0, 0.5, IntensityRelation.HYPERINTENSE, true,
			false);
		// Each ROI is given the image slice number rather than the slice of the mask.
		for (ROI roi : result)
			roi.setSlice(slice);
		return result;
	}

	/**
	 * Gets the outer outlines of the mask in a slice.
	 *
	 * @param pixelWidth  the pixel width, in mm.
	 * @param pixelHeight the pixel height, in mm.
	 * @param slice       the slice of the image.
	 * @return the contours, on that slice.
	 */
	public List<ContourROI> toContourROIs(final float pixelWidth, final float pixelHeight, final int slice)
	{
		List<ContourROI> result = new ArrayList<ContourROI>();
		for (ROI roi : ContourROI.getInstances(this, PixelDataType.BINARY, null, null, slice - this.firstSlice,
			this.width, this.height, pixelWidth, pixelHeight, (byte) 0, 0.5, IntensityRelation.HYPERINTENSE, false,
			false))
		{
			// Each contour is placed on the image slice and cast to ContourROI.
			roi.setSlice(slice);
			result.add((ContourROI) roi);
		}
		return result;
	}
}
