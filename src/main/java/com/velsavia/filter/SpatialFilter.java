package com.velsavia.filter;

import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

/**
 * A filter that replaces each pixel of an image by a function of the pixels around it.
 */
public interface SpatialFilter
{
	/**
	 * Filters an image.
	 *
	 * @param image the image (unchanged).
	 * @return the filtered image.
	 * @throws InvalidImageException if the image cannot be filtered.
	 */
	WritableImage filter(ReadableImage image)
			throws InvalidImageException;

	/**
	 * Filters an image, with progress shown by a worker.
	 *
	 * @param image   the image (unchanged).
	 * @param worker  the worker (may be null).
	 * @param verbose if true, progress is printed.
	 * @return the filtered image.
	 * @throws InvalidImageException if the image cannot be filtered.
	 * @throws CancelledException    if the worker is cancelled.
	 */
	WritableImage filter(ReadableImage image, MonitorWorker worker, boolean verbose)
			throws InvalidImageException, CancelledException;

	/**
	 * Filters an image in place.
	 *
	 * @param image the image.
	 * @throws InvalidImageException if the image cannot be filtered.
	 */
	void filterInPlace(WritableImage image)
			throws InvalidImageException;

	/**
	 * Filters an image in place, with progress shown by a worker.
	 *
	 * @param image   the image.
	 * @param worker  the worker (may be null).
	 * @param verbose if true, progress is printed.
	 * @throws InvalidImageException if the image cannot be filtered.
	 * @throws CancelledException    if the worker is cancelled.
	 */
	void filterInPlace(WritableImage image, MonitorWorker worker, boolean verbose)
			throws InvalidImageException, CancelledException;

	/**
	 * Filters a volume of pixels in place.
	 *
	 * @param pixels        the pixels, slice by slice, row by row.
	 * @param pixelDataType their type.
	 * @param nCols         the number of columns.
	 * @param nRows         the number of rows.
	 * @param nSlices       the number of slices.
	 */
	void filterInPlace(Object pixels, PixelDataType pixelDataType, int nCols, int nRows, int nSlices);

	/**
	 * Filters a volume of pixels in place, with progress shown by a worker.
	 *
	 * @param pixels        the pixels, slice by slice, row by row.
	 * @param pixelDataType their type.
	 * @param nCols         the number of columns.
	 * @param nRows         the number of rows.
	 * @param nSlices       the number of slices.
	 * @param worker        the worker (may be null).
	 * @param verbose       if true, progress is printed.
	 * @throws CancelledException if the worker is cancelled.
	 */
	void filterInPlace(Object pixels, PixelDataType pixelDataType, int nCols, int nRows, int nSlices,
					   MonitorWorker worker, boolean verbose)
			throws CancelledException;
}
