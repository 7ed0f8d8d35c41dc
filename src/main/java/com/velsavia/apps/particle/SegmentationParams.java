/*
 * Holds the settings of one particle segmentation as public fields that callers set directly: the
 * voxel test, optional flood seeds, the slice or whole stack, the image size and the size and
 * count filters applied to the particles found. Two settings are equal only when every field
 * matches, and the hash is built from a subset of those fields, so equal settings always share a
 * hash. The text form lists only the settings that are switched on.
 */
package com.velsavia.apps.particle;

import com.velsavia.image.ComplexMode;

import java.util.List;
import java.util.Objects;

/**
 * The settings of a particle segmentation: which voxels are taken, and which particles are kept.
 */
public class SegmentationParams
{
	/** The test of each voxel's value. */
	public ThresholdExpression criterion;

	/** The seed points of flood mode; null to take every voxel that satisfies the criterion. */
	public List threshold = null;

	/** The slice to segment, or null for the whole stack. */
	public Integer slice = null;

	/** The dimensions of the image. */
	public int nCols, nRows, nSlices;

	/** Whether particles are joined across slices. */
	public boolean threeD = false;

	/** How complex values are read. */
	public ComplexMode complexMode = ComplexMode.MAGNITUDE;

	/** Whether the holes of the particles are filled. */
	public boolean fillHoles = false;

	/** Whether particles abandoned while being grown are dropped. */
	public boolean discardAbandoned = false;

	/** Whether particles smaller, or larger, than sizeLimit voxels are dropped. */
	public boolean applyMinSize = false, applyMaxSize = false;

	/** The size limit, in voxels. */
	public int sizeLimit = 0;

	/** Whether only the maxParticles largest, or smallest, particles are kept. */
	public boolean keepLargest = false, keepSmallest = false;

	/** The number of particles kept by keepLargest and keepSmallest. */
	public int maxParticles = 1;

	/**
	 * Compares every field; criterion, threshold and slice go through Objects.equals, so two nulls
	 * count as equal.
	 */
	@Override
	public boolean equals(final Object o)
	{
		// instanceof is false for null, so null input returns false without a separate check.
		if (!(o instanceof SegmentationParams))
			return false;
		SegmentationParams p = (SegmentationParams) o;
		return Objects.equals(this.criterion, p.criterion) && Objects.equals(this.threshold, p.threshold) &&
			Objects.equals(this.slice, p.slice) && this.nCols == p.nCols && this.nRows == p.nRows &&
			this.nSlices == p.nSlices && this.threeD == p.threeD && this.complexMode == p.complexMode &&
			this.fillHoles == p.fillHoles && this.discardAbandoned == p.discardAbandoned &&
			this.applyMinSize == p.applyMinSize && this.applyMaxSize == p.applyMaxSize &&
			this.sizeLimit == p.sizeLimit && this.keepLargest == p.keepLargest &&
			this.keepSmallest == p.keepSmallest && this.maxParticles == p.maxParticles;
	}

	/**
	 * Uses only fields that equals also compares, so settings that are equal always hash alike,
	 * while settings differing only in flags or limits collide.
	 */
	@Override
	public int hashCode()
	{
		return Objects.hash(this.criterion, this.slice, this.nCols, this.nRows, this.nSlices);
	}

	@Override
	public String toString()
	{
		// The slice is shown one-based: a slice field of 0 prints as slice=1, and a null slice
		// prints nothing. The single sizeLimit is printed for both min-size and max-size when both
		// are on.
		return "criterion=\"" + this.criterion + "\"" + (this.slice == null ? "" : " slice=" + (this.slice + 1)) +
			(this.threeD ? " 3D" : " 2D") + (this.fillHoles ? " fill-holes" : "") +
			(this.discardAbandoned ? " discard-abandoned" : "") +
			(this.applyMinSize ? " min-size=" + this.sizeLimit : "") +
			(this.applyMaxSize ? " max-size=" + this.sizeLimit : "") +
			(this.keepLargest ? " keep-largest=" + this.maxParticles : "") +
			(this.keepSmallest ? " keep-smallest=" + this.maxParticles : "");
	}
}
