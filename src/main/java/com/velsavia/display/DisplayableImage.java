package com.velsavia.display;

import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.util.BitSet;

/**
 * An image that can be displayed by an {@link com.velsavia.display.ImageViewer ImageViewer}.
 */
public interface DisplayableImage extends ReadableImage
{
	/**
	 * Gets the selected slice index.
	 *
	 * @return the slice index.
	 */
	Integer getSliceIndex();

	/**
	 * Selects the slice index to be subsequently viewed.
	 *
	 * @param sliceIndex the slice index
	 */
	void selectSlice(int sliceIndex);

	/**
	 * Applies a mask to a slice of the DisplayableImage.
	 *
	 * @param sliceIndex the image slice to mask.
	 * @param mask       the required mask, represented as a bitmap.
	 * @throws DisplayableImageException if there is a problem in the mask application.
	 */
	public void applyMask(int sliceIndex,
						  com.velsavia.util.BitSet mask)
			throws DisplayableImageException;

	/**
	 * Unselects a slice.
	 *
	 * @param slice the image slice.
	 */
	void unselectSlice(int slice);

	/**
	 * Gets the class used to create this DisplayableImage.
	 */
	Class<? extends ReadableImage> getImageClass();

    /**
     * Sets the image data.
     *
     * @param pixels     the image data to set.
     * @param sliceIndex the index of the slice to set.
     * @throws InvalidImageException if the data do not fit properly into the image.
     */
    public void setImageData(Object pixels, int sliceIndex)
            throws InvalidImageException;
}
