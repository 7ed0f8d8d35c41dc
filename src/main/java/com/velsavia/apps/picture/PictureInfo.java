/*
 * An immutable record of a decoded picture's format, its size in pixels and its resolution in dots
 * per inch, with 0 standing for a resolution the picture does not give. Decoders build it through
 * the constructor, and callers read it through the getters.
 */
package com.velsavia.apps.picture;

/**
 * The properties of a picture read by an {@link ImageDecoder}.
 */
public class PictureInfo
{
	/**
	 * The format of the picture.
	 */
	private final PictureFormat format;

	/**
	 * The width and height in pixels.
	 */
	private final int width, height;

	/**
	 * The resolution in dots per inch across and down, or 0 where the picture doesn't say.
	 */
	private final int physicalWidthDpi, physicalHeightDpi;

	/**
	 * @param format the format of the picture.
	 * @param width the width in pixels.
	 * @param height the height in pixels.
	 * @param physicalWidthDpi the horizontal resolution in dots per inch, or 0 if unknown.
	 * @param physicalHeightDpi the vertical resolution in dots per inch, or 0 if unknown.
	 */
	public PictureInfo(final PictureFormat format,
							 final int width,
							 final int height,
							 final int physicalWidthDpi,
							 final int physicalHeightDpi)
	{
		// Values are stored as given, without checks, so zero or negative sizes pass through
		// unchanged.
		this.format = format;
		this.width = width;
		this.height = height;
		this.physicalWidthDpi = physicalWidthDpi;
		this.physicalHeightDpi = physicalHeightDpi;
	}

	/**
	 * @return the format of the picture.
	 */
	public PictureFormat getFormat()
	{
		return this.format;
	}

	/**
	 * @return the width in pixels.
	 */
	public int getWidth()
	{
		return this.width;
	}

	/**
	 * @return the height in pixels.
	 */
	public int getHeight()
	{
		return this.height;
	}

	/**
	 * @return the horizontal resolution in dots per inch, or 0 if the picture doesn't give it.
	 */
	public int getPhysicalWidthDpi()
	{
		// A 0 here means unknown, not a real resolution, so it must not be used as a divisor.
		return this.physicalWidthDpi;
	}

	/**
	 * @return the vertical resolution in dots per inch, or 0 if the picture doesn't give it.
	 */
	public int getPhysicalHeightDpi()
	{
		return this.physicalHeightDpi;
	}
}
