package com.velsavia.apps.fuzzy;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.roi.ROI;

import javax.vecmath.Point3i;

/**
 * Holds a voxel's coordinates and intensities.
 */
class Voxel extends Point3i
{
	/**
	 * The intensities for this voxel, one per image.
	 */
	final double[] intensities;

	/**
	 * The size of a plane in the image.
	 */
	final int planeSize;

	/**
	 * The FuzzyConnectWorker task that owns this voxel.
	 */
	final FuzzyConnectWorker owner;

	/**
	 * Constructs a Voxel object at the given position with intensities read from the given images.
	 *
	 * @param owner     the task that owns this voxel.
	 * @param x         the x position of the voxel.
	 * @param y         the y position of the voxel.
	 * @param z         the z position of the voxel.
	 * @param images    the images from which we get the voxel intensities.
	 * @param imageType the pixel types for each image.
	 * @param nCols     the number of image columns.
	 * @param nRows     the number of image rows.
	 */
	Voxel(FuzzyConnectWorker owner, final int x, final int y, final int z,
		  final Object[] images, final PixelDataType[] imageType,
		  final int nCols, final int nRows)
	{
		// Also holds the owning worker and the plane size, which hashCode needs.
		super(x, y, z);
		this.owner = owner;
		this.planeSize = nCols * nRows;
		// This is the offset of plane z in a flat pixel array. For a 256 x 256 image with z = 2,
		// it is 131072.
		int startOffset = z * this.planeSize;
		int nIntensities = images.length;
		this.intensities = new double[nIntensities];
		// Complex pixels are read as their magnitude, giving one intensity per image.
		for (int i = 0; i < nIntensities; i++)
			this.intensities[i] = ROI.getPixelValue(images[i],
													imageType[i],
													ComplexMode.MAGNITUDE,
													x, y,
													nCols, nRows,
													startOffset);
	} // constructor

	/**
	 * Equality uses the coordinates only. The intensities and the owner are ignored.
	 */
	public boolean equals(Object obj)
	{
		if (obj instanceof Voxel)
		{
			Voxel voxObj = (Voxel) obj;
			return voxObj.x == x && voxObj.y == y && voxObj.z == z;
		}

		return false;
	} // equals()

	/**
	 * Hashes to the linear voxel index. For example, with 256 columns and 65536 voxels per plane,
	 * (3, 1, 2) gives 131331. This assumes owner.nCols matches the nCols passed to the
	 * constructor.
	 */
	public int hashCode()
	{
		return z * this.planeSize + y * this.owner.nCols + x;
	} // hashCode()

	/**
	 * Returns the Point3i text followed by the intensities, separated by commas.
	 */
	public String toString()
	{
		StringBuilder result = new StringBuilder(" Intensity=");
		for (int i = 0; i < this.intensities.length; i++)
		{
			result.append(Double.toString(this.intensities[i]));
			if (i != this.intensities.length - 1)
				result.append(",");
		}

		return super.toString() + result;

	} // toString()

} // class Voxel
