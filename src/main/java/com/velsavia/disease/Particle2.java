package com.velsavia.disease;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.roi.ContourROI;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.RectangularROI;
import com.velsavia.util.BitSet;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.PixelComparator;

import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import javax.vecmath.Point3i;

/**
 * A class to represent a particle, i.e. a group of voxels.
 */
class Particle2 extends TreeSet<Point3i>
{
	/**
	 * The dimensions are kept so that points can be turned back into linear indices x + y*width +
	 * z*sliceArea.
	 */
	private final int width;
	private final int height;
	private final int depth;
	private final int sliceArea;

	/**
	 * Constructor.
	 */
	private Particle2(final int width, final int height, final int depth)
	{
		// Point ordering and duplicate detection come from the PixelComparator, not from
		// Point3i.equals.
		super(new PixelComparator(width, height));
		this.width = width;
		this.height = height;
		this.depth = depth;
		this.sliceArea = width * height;
	} // constructor


	/**
	 * Finds the particles in a supplied mask.
	 *
	 * @param orMap     BitSet to be searched for particles. The set bits are
	 *                  assumed to be particles. The supplied BitSet is not modified.
	 * @param width     the width of the {@code mask}.
	 * @param height    the height of the {@code mask}.
	 * @param depth     the depth of the {@code mask}.
	 * @param threeD    whether to search the {@code mask} in 3D. If this is false then
	 *                  only 2D (slice-by-slice) connected regions will be counted.
	 * @param edgeMode  the edge mode used when finding connected pixels.
	 * @param maxSize   if specified, don't return particles bigger than this number of
	 *                  pixels.
	 * @param worker    the MonitorWorker to monitor for cancellation.
	 *
	 * @return a List of particles found in the {@code mask}.
	 */
	static List<Particle2> findParticles(final BitSet orMap,
	                                     final int width,
	                                     final int height,
	                                     final int depth,
	                                     final boolean threeD,
	                                     final com.velsavia.apps.particle.EdgeMode edgeMode,
	                                     final Integer maxSize,
	                                     final MonitorWorker worker)
	{
		// make a copy of the map, so we don't affect the original.
		BitSet tempMap = new BitSet(orMap.size());
		tempMap.or(orMap);

		List<Particle2> result = new LinkedList<Particle2>();

		int sliceSize = width * height;
		try
		{
			// The expression is a constant, so a ParseException is not expected and is turned into
			// an InternalError below.
			com.velsavia.apps.particle.ThresholdExpression thresholdExpression =
				com.velsavia.apps.particle.ThresholdExpression.parse("GT 0");

			if (threeD)
			{
				// One search mask is reused for every particle; its bits are cleared after each
				// particle so the next constructor call sees only the new particle.
				com.velsavia.apps.particle.Particle2 searchMask = new com.velsavia.apps.particle.Particle2(width, height, depth);
				// The raster scan (z, then y, then x) starts each flood fill at the first set
				// voxel of a particle.
				for (int z = 0; z < depth; z++)
				{
					int zOffset = z * sliceSize;
					for (int y = 0; y < height; y++)
					{
						int yOffset = zOffset + y * width;
						for (int x = 0; x < width; x++)
						{

							// find the next non-zero pixel in the stack
							if (tempMap.get(yOffset + x))
							{
								// this will find the rest of the particle in the search mask
								searchMask.floodFill(new Point3i(x, y, z),
									thresholdExpression, (short)depth,
									tempMap, PixelDataType.BINARY, (ComplexMode) null, edgeMode, worker);

								// create our particle from the search mask
								Particle2 particle = new Particle2(searchMask, width, height, depth);

								// remove the particle from tempMap and searchMask
								for (Point3i p : particle)
								{
									// Clearing from tempMap stops later scan positions from
									// starting a second fill of the same particle.
									tempMap.clear(p.x + p.y * width + p.z * sliceSize);
									searchMask.clear(p.x + p.y * width + p.z * sliceSize);
								}

								// add the new particle in, if it isn't too big
								if ((maxSize == null) || (particle.size() <= maxSize))
									result.add(particle);

							} // end of if
						} // end for x
					} // end for y
				} // end for z
			}
			else // 2D
			{
				for (int z = 0; z < depth; z++)
				{
					// find particles in just this slice
					List<Particle2> sliceParticles = findParticles(tempMap.get(z * sliceSize, (z+1) * sliceSize), width, height, 1, true, edgeMode, maxSize, worker);
					for (Particle2 nextParticle : sliceParticles)
					{ // we need to set the depth (z) of the particle voxels which are currently 0 (the first slice)
						Point3i point;
						for (Iterator pointIterator = nextParticle.iterator(); pointIterator.hasNext(); )
						{
							point = (Point3i) pointIterator.next();
							// All points of one particle get the same z, which moves them to their
							// real slice.
							point.z = z;
						} // for each point in the particle
					} // for each particle in this slice
					result.addAll(sliceParticles);
				} // for slices
			} // 2D

			return result;
		}
		catch (ParseException e) { // shouldn't happen
			throw new InternalError(e.getMessage(), e);
		}
	} // findParticles


	/**
	 * Constructor based on a mask.
	 *
	 * @param mask   bitmap for which a particle is to be extracted. Must have
	 *               a single particle in it - far better to use findParticles(),
	 *               which will do it all for you.
	 * @param width  the width of the images.
	 * @param height the height of the images.
	 * @param depth  the depth of the stack of images.
	 */
	Particle2(final com.velsavia.apps.particle.Particle2 mask,
	          final int width,
	          final int height,
	          final int depth)
	{
		super(new PixelComparator(width, height));
		this.width = width;
		this.height = height;
		this.depth = depth;
		this.sliceArea = width * height;
		int z;
		int y;
		int x;
		// Set bits are visited in ascending index order. x = index % width gives the same value as
		// index - z*sliceArea - y*width.
		for (int index = mask.nextSetBit(0); index >= 0; index = mask.nextSetBit(index + 1))
		{
			z = index / this.sliceArea;
			y = (index - z * sliceArea) / width;
			x = index % width;
			this.add(new Point3i(x, y, z));
		} // for each set bit
	} // constructor


	/**
	 * Get a mask of set bits within a given slice.
	 *
	 * @param slice the z value (slice number) required.
	 *
	 * @return a BitSet mask representing the particle in the given slice,
	 * or null if there are no set bits in the given slice.
	 */
	BitSet sliceMask(final int slice)
	{
		// The mask stays null, not empty, when no point lies in the slice, so callers must check
		// for null.
		BitSet result = null;
		for (Point3i p: this)
		{
			if (p.z == slice)
			{
				if (result == null)
					result = new BitSet(this.width * this.height);
				// In-slice indices omit the z offset, which is why the mask only needs
				// width*height bits.
				result.set(p.y * width + p.x);
			}
		}
		return result;
	} // sliceMask()


	/**
	 * Extract a mask of the particle.
	 *
	 * @param extractedMap The BitSet. Must already be defined and sized appropriately.
	 */
	void toMask(final BitSet extractedMap)
	{
		// The caller's map is cleared first, so afterwards it holds this particle's bits only.
		extractedMap.clear(); // remove existing set bits
		for (Point3i p: this)
			extractedMap.set(p.x + p.y * width + p.z * width * height);
	}


	/**
	 * Find how much a supplied BitSet overlaps with this particle.
	 *
	 * @param comparisonMap a bit-map to search through and see how
	 *                      many set bits are the same as set bits in this particle.
	 *
	 * @return a count of how many voxels match.
	 */
	int countOverlap(final BitSet comparisonMap)
	{
		int result = 0;
		for (Point3i p: this)
			if (comparisonMap.get(p.x + p.y * width + p.z * sliceArea))
				result++;

		return result;
	} // countOverlap()


	/**
	 * Counts the voxels that differ between the mask of this particle and its
	 * 2D (single slice) or 3D complement.
	 *
	 * @return the number of differing voxels.
	 */
	int countComplement(final int width, final int height, final int depth)
	{
		// The parameters shadow the fields of the same names, and the mask is built from the
		// parameters.
		com.velsavia.apps.particle.Particle2 particleMask = this.toMaskArray(width, height, depth);

		com.velsavia.apps.particle.Particle2 nonParticle = new com.velsavia.apps.particle.Particle2(particleMask);
		// A depth of 1 selects the 2D complement; any other depth selects the 3D complement.
		if (depth == 1)
			nonParticle.complement2D();
		else
			nonParticle.complement3D();

		// The XOR leaves the voxels that are set in exactly one of the mask and its complement.
		particleMask.xor(nonParticle);
		return particleMask.cardinality();
	} // countComplement();

	/**
	 * Counts how many voxels of the complement of this particle are set in a supplied map.
	 * @param orMap a Bitset containing an OR map.
	 * @param width the width of the image.
	 * @param height the height of the image.
	 * @param depth the depth of the image.
	 * @return the number of voxels of the complement which are set in the OR map.
	 */
	int countUnmatched(final BitSet orMap,
	                   final int width,
	                   final int height,
	                   final int depth)
	{
		com.velsavia.apps.particle.Particle2 particleMask = this.toMaskArray(width, height, depth);
		com.velsavia.apps.particle.Particle2 complement = new com.velsavia.apps.particle.Particle2(particleMask);
		if (depth == 1)
			complement.complement2D();
		else
			complement.complement3D();
		// The AND keeps only the complement voxels that are also set in the OR map.
		complement.and(orMap);
		return complement.cardinality();
	}

	// Find if a particle intersects any ROI in a list of ROIs.
	boolean intersectsAny(final List<ROI> rois,
	                      final int imageWidth,
	                      final int imageHeight,
	                      final float pixelWidth,
	                      final float pixelHeight)
	{
		// The loop stops at the first intersecting ROI. An empty list gives false.
		for (ROI r: rois)
			if (intersects2(r, imageWidth, imageHeight, pixelWidth, pixelHeight))
				return true;
		return false;
	}

	/**
	 * Find if a particle intersects an ROI.
	 * @param r An ROI. For a Marker, the marker must lie on a pixel of the particle.
	 * @return true if any pixel of the particle intersects the ROI.
	 */
	boolean intersects2(final ROI r, final int width, final int height, final float pixelWidth, final float pixelHeight)
	{
		boolean result = false;
		// Only particle points on the ROI's slice can match.
		int slice = r.getSlice();
		if (r instanceof Marker)
		{
			Marker m = (Marker)r;
			// Marker positions are converted from mm to pixels and truncated to int before the
			// exact comparison.
			int x = (int) ROI.mmPosToPix(m.getX(), pixelWidth, width);
			int y = (int) ROI.mmPosToPix(m.getY(), pixelHeight, height);
			for (Point3i p: this)
				if (x == p.x && y == p.y && slice == p.z)
				{
					result = true;
					break;
				}
		}
		else
		{
			// check each pixel in the particle
			try
			{
				for (Point3i p : this)
				{
					if (slice != p.z)
						continue;
					// Each particle pixel on the ROI's slice is tested as a pixel-sized rectangle
					// in mm. The first hit ends the search.
					RectangularROI pixelROI = new RectangularROI(ROI.pixPosToMm(p.x, width, pixelWidth),
						ROI.pixPosToMm(p.y, height, pixelHeight), pixelWidth, pixelHeight);
					if (pixelROI.intersects(r))
					{
						result = true;
						break;
					}
				}
			} catch (ROIException e)
			{
				// An ROIException ends the search, and the method then returns false.
				e.printStackTrace();
			}
		} // not Marker
		return result;

	} // intersects2()


	/**
	 * Create a com.velsavia.apps.particle.Particle2 from this Particle
	 * @param width the width of the image from which this particle is extracted.
	 * @param height the height of the image from which this particle is extracted.
	 * @param depth the depth of the image from which this particle is extracted.
	 * @return an equivalent Particle2.
	 */
	com.velsavia.apps.particle.Particle2 toMaskArray(final int width, final int height, final int depth)
	{
		com.velsavia.apps.particle.Particle2 mask =
			new com.velsavia.apps.particle.Particle2(width, height, depth);

		int widthHeightProduct = width * height;
		for (Point3i p: this)
			mask.set(p.x + p.y * width + p.z * widthHeightProduct);
		return mask;
	}


	/**
	 * Return the particle as a set of contour ROIs for the slices in the particle.
	 *
	 * @param pixelWidth  The pixel width of the images.
	 * @param pixelHeight The pixel height of the images.
	 * @return a List of ROIs.
	 */
	List<ROI> toROIs(final float pixelWidth,
	                 final float pixelHeight,
	                 final MonitorWorker worker)
	{
		// For an empty particle startSlice stays above endSlice, so no slice is visited and the
		// list is empty.
		int startSlice = Integer.MAX_VALUE;
		int endSlice = Integer.MIN_VALUE;
		for (Point3i p: this)
		{
			if (p.z < startSlice)
				startSlice = p.z;
			if (p.z > endSlice)
				endSlice = p.z;
		}
		if (worker != null)
			worker.checkCancelled();
		List<ROI> result = new LinkedList<ROI>();
		// Every slice between the first and last is visited; a slice with no points passes an
		// empty mask.
		for (int z = startSlice; z <= endSlice; z++)
		{
			// get a mask of the particle in this slice
			BitSet mask = new BitSet(this.width * this.height);
			for (Point3i p : this)
			{
				if (p.z == z)
					mask.set(p.y * this.width + p.x);
			}
			if (worker != null)
				worker.checkCancelled();
			// convert the slice mask to contour ROIs
			com.velsavia.apps.particle.Particle2 p = new com.velsavia.apps.particle.Particle2(mask, this.width, this.height, 1, z);
			List<ContourROI> rois = p.toContourROIs(pixelWidth, pixelHeight, z);
			for (ROI roi: rois)
			{
				result.add(roi);
			} // for each new ROI
		} // for z
		return result;
	} // toROIs()


	/**
	 * Return a String representation.
	 * @return The number of points, the range of slices and the points in this particle.
	 */
	@Override
	public String toString()
	{
		int startSlice = Integer.MAX_VALUE;
		int endSlice = Integer.MIN_VALUE;
		StringBuilder points = new StringBuilder();
		for (Point3i p: this)
		{
			if (p.z < startSlice)
				startSlice = p.z;
			if (p.z > endSlice)
				endSlice = p.z;
			// Coordinates are printed 1-based, while the slice range in the header stays 0-based.
			points.append("(" + (p.x+1) + "," + (p.y+1) + "," + (p.z+1) + ") ");
		} // for each point
		StringBuilder result = new StringBuilder("Particle, size=" + size() + " slices " + startSlice + ".." + endSlice + " pts=" + points.toString());
		return result.toString();
	}

} // class Particle2
