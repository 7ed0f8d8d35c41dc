package com.velsavia.apps.picture;

import com.velsavia.image.InvalidImageException;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.List;

/**
 * Class for storing a stack of two-dimensional images, the result
 * of a picture-conversion operation.  Note: all images must have the
 * same dimensions.
 */
public class ImageStack
{
	/**
	 * The individual BufferedImages.
	 */
	private final List<BufferedImage> images;

	/**
	 * The horizontal size of the image volume, in pixels.
	 */
	private final int width;

	/**
	 * The vertical size of the image volume, in pixels.
	 */
	private final int height;

	/**
	 * The pixel width.
	 */
	private final float pixelWidth;

	/**
	 * The pixel height.
	 */
	private final float pixelHeight;

	/**
	 * The picture format.
	 */
	private final PictureFormat sampling;

	/**
	 * Whether all images are greyscale, i.e. all pixels have R=G=B.
	 */
	private boolean grayscale = true;

	/**
	 * Class for storing a stack of two-dimensionals images, all with the same dimensions.
	 *
	 * @param image the first or only image.
	 * @param pixelSizes the pixel sizes.
	 * @param fieldOfView the field-of-view sizes.
	 * @param sampling the picture format.
	 *
	 * @throws InvalidImageException if the data is invalid.
	 */
	ImageStack(final BufferedImage image, final float[] pixelSizes, final float[] fieldOfView, final PictureFormat sampling)
		throws InvalidImageException
	{
		// Frames are reached by index through a linked list, so getImage takes time in proportion
		// to the frame number.
		this.images = new LinkedList<BufferedImage>();

		// At least one of pixel size and field of view must be known; neither array may be null
		// when the other is.
		if (pixelSizes == null && fieldOfView == null)
			throw new InvalidImageException("pixel size cannot be determined from the image and must be specified");
		// sanity checks
		if (pixelSizes != null)
		{
			// Only the first two entries of each array are read, so each array must hold at least
			// two values.
			if (pixelSizes[0] <= 0.0f)
				throw new InvalidImageException("invalid pixel width: " + pixelSizes[0]);
			if (pixelSizes[1] <= 0.0f)
				throw new InvalidImageException("invalid pixel height: " + pixelSizes[1]);
		}

		if (fieldOfView != null)
		{
			if (fieldOfView[0] <= 0.0f)
				throw new InvalidImageException("invalid field-of-view width: " + fieldOfView[0]);
			if (fieldOfView[1] <= 0.0f)
				throw new InvalidImageException("invalid field-of-view height: " + fieldOfView[1]);
		}

		this.width = image.getWidth();
		this.height = image.getHeight();
		// When both are given, the pixel sizes take precedence and the field of view is only
		// checked.
		if (pixelSizes != null)
		{
			this.pixelWidth = pixelSizes[0];
			this.pixelHeight = pixelSizes[1];
		}
		else
		{
			// Example: a field of view 240 wide over 480 columns gives a pixel width of 0.5.
			this.pixelWidth = fieldOfView[0] / width;
			this.pixelHeight = fieldOfView[1] / height;
		}
		this.sampling = sampling;
		this.images.add(image);
		// isGreyImage reads width and height, so they must be set before this call.
		this.grayscale = this.isGreyImage(image);
	}

	/**
	 * Adds an image to the volume.
	 *
	 * @param image the image to add.
	 *
	 * @throws InvalidImageException if the image is not the correct dimensions.
	 */
	void addImage(final BufferedImage image)
		throws InvalidImageException
	{
		// Every later frame must match the first frame's width and height.
		if (image.getWidth() != this.width || image.getHeight() != this.height)
			throw new InvalidImageException
				("cannot handle multi-frame pictures with mixed picture sizes");
		this.images.add(image);
		// Once a frame with colour is seen, the flag stays false and later frames are not scanned.
		if (this.grayscale)
			this.grayscale = this.isGreyImage(image);
	}

	/**
	 * Returns a 2-D BufferedImage from the stack.
	 *
	 * @param frame the index \in [0, depth - 1] of the required image.
	 *
	 * @return the image.
	 */
	public BufferedImage getImage(final int frame)
	{
		// The frame must be in [0, getImageCount() - 1]; otherwise the list throws
		// IndexOutOfBoundsException.
		return this.images.get(frame);
	}

	/**
	 * Get horizontal size of the image volume, in pixels.
	 *
	 * @return the width.
	 */
	int getWidth()
	{
		return this.width;
	}

	/**
	 * Get vertical size image volume, in pixels.
	 *
	 * @return the height.
	 */
	int getHeight()
	{
		return this.height;
	}

	/**
	 * Get the number of images in the stack.
	 *
	 * @return the image count.
	 */
	int getImageCount()
	{
		return this.images.size();
	}


	/**
	 * Reads the pixel width.
	 *
	 * @return the pixel width.
	 */
	float getPixelWidth()
	{
		return this.pixelWidth;
	}

	/**
	 * Reads the pixel height.
	 *
	 * @return the pixel height.
	 */
	float getPixelHeight()
	{
		return this.pixelHeight;
	}

	/**
	 * Returns the picture format.
	 *
	 * @return the picture format.
	 */
	PictureFormat getSampling()
	{
		return this.sampling;
	}

	/**
	 * Returns whether the images are grayscale, i.e. all pixels have equal R=G=B.
	 *
	 * @return true if all pixels have equal R=G=B.
	 */
	boolean isGrayscale()
	{
		return this.grayscale;
	}

	/**
	 * Appends a second ImageStack to this one.
	 *
	 * @param other the stack to append.
	 *
	 * @throws InvalidImageException if the volumes are incompatible.
	 */
	void append(final ImageStack other)
		throws InvalidImageException
	{
		if (this.width != other.width)
			throw new InvalidImageException("mixed number of columns; cannot stack in 3-D");
		if (this.height != other.height)
			throw new InvalidImageException("mixed number of rows; cannot stack in 3-D");
		// Each frame goes through addImage, so the size and greyscale rules apply as for single
		// additions.
		for (BufferedImage image : other.images)
			this.addImage(image);
	}

	/**
	 * Check image for grey scale.
	 *
	 * @param image the image to check.
	 *
	 * @return true if it's grey scale;
	 *         otherwise false.
	 */
	private boolean isGreyImage(final BufferedImage image)
	{
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
			{
				// getRGB returns packed ARGB, and this Color constructor ignores the alpha, so
				// transparency has no effect on the test.
				Color col = new Color(image.getRGB(x, y));
				// The scan stops at the first pixel whose red, green and blue values differ.
				if (col.getRed() != col.getGreen() || col.getRed() != col.getBlue())
					return false;
			}

		return true;
	}
}
