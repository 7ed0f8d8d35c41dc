/*
 * Records one image file for the import tree and works out the time point of every image in it.
 * The constructor takes the slice count, frame count, image number and time between frames from an
 * ImportableImage, raising missing or zero counts to 1. It then stores an index-based time point
 * for each of the numCols x numRows images, and a time in seconds when the time between frames is
 * known. Nodes order by image number, then by file.
 */
package com.velsavia.importer;

import com.velsavia.image.ParameterNotSetException;

import java.io.File;

/**
 * An image file node of the import tree: the file, and the time point of each of its images.
 * A file holds numCols x numRows images: numCols slices of each of numRows frames.
 */
public class ImageFileNode extends ImageLabelSource
{
	private final File file;
	private final long imageNumber;
	private final int numCols;
	private final int numRows;
	private final Integer[] timeIntegers;
	private final Float[] timeFloats;

	/**
	 * Constructs the node of an image file.
	 *
	 * @param file  the file.
	 * @param image the image read from the file.
	 */
	public ImageFileNode(final File file, final ImportableImage image)
	{
		this.file = file;
		this.imageNumber = image.getImageNumber();
		int nFrames = 1;
		try
		{
			// Counts below 1 are raised to 1, so the arrays always hold at least the one entry
			// that toKey reads.
			nFrames = Math.max(1, image.getNFrames());
		}
		catch (com.velsavia.image.InvalidImageException e)
		{
			// a file with no frame count holds one frame
		}
		this.numCols = Math.max(1, image.getNSlices());
		this.numRows = nFrames;
		Float timeBetweenFrames = null;
		try
		{
			timeBetweenFrames = image.getTimeBetweenFrames();
		}
		catch (ParameterNotSetException e)
		{
			// no time between frames: time points are known by index only
		}
		// Images run slice within frame: with 3 slices and 2 frames, n is 6, and in an
		// ImportableFileImage index 4 gets time point 4 / 3 + 1 = 2.
		int n = this.numCols * this.numRows;
		this.timeIntegers = new Integer[n];
		this.timeFloats = new Float[n];
		for (int i = 0; i < n; i++)
		{
			this.timeIntegers[i] = image.getTemporalPosition(i);
			if (timeBetweenFrames != null)
				this.timeFloats[i] = (this.timeIntegers[i] - 1) * timeBetweenFrames;
		}
	}

	/** Returns the image file. */
	public File getFile()
	{
		return this.file;
	}

	/** Returns the number of slices in the file. */
	public int getNumCols()
	{
		return this.numCols;
	}

	/** Returns the number of frames in the file. */
	public int getNumRows()
	{
		return this.numRows;
	}

	/** Returns the time point (starting at 1) of an image of the file. */
	public Integer getTimeInteger(final int index)
	{
		return this.timeIntegers[index];
	}

	/** Returns the time of an image of the file, in seconds, or null if it is not known. */
	public Float getTimeFloat(final int index)
	{
		return this.timeFloats[index];
	}

	/** Returns "T" and the time point of the file's first image. */
	@Override
	public String toKey(final boolean anon)
	{
		return "T" + this.timeIntegers[0];
	}

	/** Compares image numbers, then files. */
	@Override
	public int compareWith(final ImageLabelSource rhs)
	{
		ImageFileNode other = (ImageFileNode) rhs;
		int comparison = Long.compare(this.imageNumber, other.imageNumber);
		// The file breaks ties, so two different files with the same image number never compare
		// equal.
		return comparison != 0 ? comparison : this.file.compareTo(other.file);
	}

	@Override
	public String toString()
	{
		return this.file.getName();
	}
}
