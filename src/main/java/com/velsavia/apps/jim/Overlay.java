package com.velsavia.apps.jim;

import com.velsavia.multisliceimage.roi.Handle;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.multisliceimage.roi.RadialDivider;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;

/**
 * A class to store an overlay image.
 * <p>
 * An Overlay is an indexed image in which each pixel value is an index into a colour map.
 * The colour map gives the ROI drawing colours (from the ROIState enum), the handle, text
 * and divider colours, and the choosable ROI colours.
 * @see ROIState
 */
final class Overlay
{
	/**
	 * Five bits give a 32-entry colour map (2^5 = 32), so valid pixel values are 0 to 31.
	 */
	private static final int colorBits = 5;
	/**
	 * This is not a compile-time constant, so it must stay declared above the static block that
	 * calls initColorModels(); otherwise the arrays there would be built with length 0.
	 */
	private static final int colorMapSize = (int)Math.pow(2.0, (double)colorBits);
	/**
	 * Holds only zeros and is reused by clear(); it is replaced only when too short for a row.
	 */
	private byte[] rowBuffer = null;
	private final Dimension size;
	private final Dimension logicalSize;
	/**
	 * Replaced, not changed in place, by setOffset(), so a Dimension returned earlier by
	 * getOffset() keeps its old values.
	 */
	private Dimension offset;

	/**
	 * Whether this overlay uses an alpha channel (for translucency) or not.
	 */
	private final boolean translucent;
	final Rectangle bounds;

    /**
     * The overlay image.
     * <p>
     * This is created as a TYPE_BYTE_INDEXED image. Its pixel values are translated
     * into the various colours via an IndexColorModel.
     */
    BufferedImage image = null;

	// static stuff that's common to all components

	/**
	 * Translates the index values of the overlay into actual colours.
	 * <p>
	 * Indices between 1 and 7 are reserved for the fixed colours of the ROIState enums,
	 * the handles, the ROI text and the radial dividers.
     * <p>
	 * Index 8 is white, and indices above 8 give the choosable colours.
	 */
	private static IndexColorModel opaqueColorModel;
	private static IndexColorModel translucentColorModel;
	private static final int indexNone = 0;
	private static final int indexNormal = 1;
	private static final int indexSelected = 2;
	private static final int indexDeleted = 3;
	private static final int indexHandle = 4;
	private static final int indexHandleBorder = 5;
	private static final int indexText = 6;
	private static final int indexDivider = 7;
	/**
	 * Index 8 itself is white; choosable colour number c is stored at 8 + c. For example, colour 1
	 * is at index 9, and colour 23 is at index 31, the last entry.
	 */
	private static final int indexChoosableBase = 8;

	/**
	 * Both colour models must exist before any Overlay is constructed, because the constructor
	 * hands one of them to the new image.
	 */
	static
	{
		initColorModels();
	}

	// constructors

	/**
	 * Creates an overlay of the specified size that is not translucent.
	 *
	 * @param width  the width of the overlay.
	 * @param height the height of the overlay.
	 */
	Overlay(int width, int height)
	{
		// The bounds cover the whole overlay, the logical size equals the real size and the offset
		// is zero.
		this(width, height, new Rectangle(width, height), width, height, 0, 0, false);
	}

	/**
	 * Creates an opaque or translucent overlay of the specified size.
	 *
	 * @param width       the width of the overlay.
	 * @param height      the height of the overlay.
	 * @param translucent whether the overlay is to be translucent.
	 */
	Overlay(int width, int height, boolean translucent)
	{
		this(width, height, new Rectangle(width, height), width, height, 0, 0, translucent);
	}

	/**
	 * Creates an opaque or translucent overlay of the specified sizes.
	 *
	 * @param width         the width of the overlay.
	 * @param height        the height of the overlay.
	 * @param bounds        the bounds of the overlay.
	 * @param logicalWidth  the width of the logical region displayed.
	 * @param logicalHeight the height of the logical region displayed.
	 * @param offX          the x offset of the overlay.
	 * @param offY          the y offset of the overlay.
	 * @param translucent   whether the overlay is to be translucent.
	 */
	Overlay(int width, int height, Rectangle bounds, int logicalWidth, int logicalHeight, int offX, int offY, boolean translucent)
	{
		this.size = new Dimension(width, height);
		setOffset(offX, offY);
		this.logicalSize = new Dimension(logicalWidth, logicalHeight);
		this.bounds = bounds;
		this.translucent = translucent;
		// an indexed image, so that pixel values index into the colour model
		this.image = new BufferedImage(width, height,
				BufferedImage.TYPE_BYTE_INDEXED,
				this.translucent ? this.translucentColorModel : this.opaqueColorModel);
	} // end of constructor

	/**
	 * Clears the entire overlay to zero.
	 */
	void clear()
	{
		// The image is exactly this size, so one buffer of this width covers a full row.
		int width = (int)this.size.getWidth();
		int height = (int)this.size.getHeight();
		// prepare the rowBuffer - use the largest possible row size
		if (this.rowBuffer == null || this.rowBuffer.length < width)
			this.rowBuffer = new byte[width];

		// clear each row one at a time
		WritableRaster raster = this.image.getRaster();
		// Each row is written from the all-zero buffer, so every pixel becomes index 0, the
		// almost-transparent entry.
		for (int row = 0; row < height; row++)
			raster.setDataElements(0, row, width, 1, this.rowBuffer);

	} // end of clear method

	/**
	 * Returns the size of this overlay.
	 *
	 * @return a Dimension.
	 */
	Dimension getSize()
	{
		// This is the field itself, not a copy, so a caller that changes it changes this overlay's
		// recorded size.
		return this.size;
	}

	/**
	 * Returns whether this overlay is translucent or not.
	 *
	 * @return true if the overlay is translucent, false otherwise.
	 */
	boolean isTranslucent()
	{
		return this.translucent;
	}

	/**
	 * Returns the logical size of image that is displayed.
	 *
	 * @return a Dimension.
	 */
	Dimension getLogicalSize()
	{
		return this.logicalSize;
	}

	/**
	 * Sets the offset of this overlay.
	 *
	 * @param offX the x displacement.
	 * @param offY the y displacement.
	 */
	void setOffset(int offX, int offY)
	{
		this.offset = new Dimension(offX, offY);
	}
	/**
	 * Returns the offset of this overlay.
	 *
	 * @return a Dimension with the x and y offsets.
	 */
	Dimension getOffset()
	{
		return this.offset;
	}
	/**
	 * Gets a string representation of this overlay.
	 *
	 * @return Overlay width={w}, height={h}.
	 */
	@Override
	public String toString()
	{
		return "Overlay width=" + this.size.width + ", height=" + this.size.height;
	}

	/**
	 * Initialises the colour models for values of the overlay images.
	 */
	static void initColorModels()
	{
		byte[] redChannel, greenChannel, blueChannel, opaqueAlpha, translucentAlpha;

		redChannel = new byte[colorMapSize];
		greenChannel = new byte[colorMapSize];
		blueChannel = new byte[colorMapSize];
		opaqueAlpha = new byte[colorMapSize];
		// Index 0 gets its alpha set separately below, so this loop starts at 1.
		translucentAlpha = new byte[colorMapSize];
		// start off with everything opaque (alpha = 0xFF) or translucent (alpha = 0x80)
		for (int index = 1; index < colorMapSize; index++)
		{	opaqueAlpha[index] = (byte)0xff;
			// 0x80 is 128 of 255, about half opacity.
			translucentAlpha[index] = (byte)0x80;
		}

		// set the alpha value of the first item to almost transparent (1, not 0)
		opaqueAlpha[0] = 0x01;
		// Index 0 is the value clear() writes and the value a new image starts with, so unpainted
		// overlay pixels are nearly invisible.
		translucentAlpha[0] = 0x01;

		// set the red, green and blue channels for the fixed indices
		redChannel[indexNone] = (byte)0xff;
		greenChannel[indexNone] = (byte)0xff;
		blueChannel[indexNone] = (byte)0xff;
		// Colour number 0 gives the fixed colour of each state; the choosable colours are numbered
		// from 1.
		redChannel[indexNormal] = (byte)(ROIState.NORMAL.getDrawColor((byte)0).getRed());
		greenChannel[indexNormal] = (byte)(ROIState.NORMAL.getDrawColor((byte)0).getGreen());
		blueChannel[indexNormal] = (byte)(ROIState.NORMAL.getDrawColor((byte)0).getBlue());
		redChannel[indexSelected] = (byte)(ROIState.SELECTED.getDrawColor((byte)0).getRed());
		greenChannel[indexSelected] = (byte)(ROIState.SELECTED.getDrawColor((byte)0).getGreen());
		blueChannel[indexSelected] = (byte)(ROIState.SELECTED.getDrawColor((byte)0).getBlue());
		redChannel[indexDeleted] = (byte)(ROIState.DELETED.getDrawColor((byte)0).getRed());
		greenChannel[indexDeleted] = (byte)(ROIState.DELETED.getDrawColor((byte)0).getGreen());
		blueChannel[indexDeleted] = (byte)(ROIState.DELETED.getDrawColor((byte)0).getBlue());
		redChannel[indexHandle] = (byte)(Handle.getColor().getRed());
		greenChannel[indexHandle] = (byte)(Handle.getColor().getGreen());
		blueChannel[indexHandle] = (byte)(Handle.getColor().getBlue());
		redChannel[indexHandleBorder] = (byte)(Handle.getBorderColor().getRed());
		greenChannel[indexHandleBorder] = (byte)(Handle.getBorderColor().getGreen());
		blueChannel[indexHandleBorder] = (byte)(Handle.getBorderColor().getBlue());
		redChannel[indexText] = (byte)(ROI.getTextColor().getRed());
		greenChannel[indexText] = (byte)(ROI.getTextColor().getGreen());
		blueChannel[indexText] = (byte)(ROI.getTextColor().getBlue());
		redChannel[indexDivider] = (byte)(RadialDivider.getDividerColor().getRed());
		greenChannel[indexDivider] = (byte)(RadialDivider.getDividerColor().getGreen());
		blueChannel[indexDivider] = (byte)(RadialDivider.getDividerColor().getBlue());

		// Entries never set below keep red, green and blue at 0 with the alpha set above, so they
		// show as black.
		redChannel[indexChoosableBase] = (byte)0xff;
		greenChannel[indexChoosableBase] = (byte)0xff;
		blueChannel[indexChoosableBase] = (byte)0xff;
		// set the remaining colours for the choosable colours
		for (byte c=1; c <= ROIState.getNChoosableColors(); c++)
		{
			// ROIState.getNChoosableColors() must not exceed 23, because 8 + 24 = 32 would index
			// past the end of the colour map.
			Color color = ROIState.NORMAL.getDrawColor(c);
			redChannel[indexChoosableBase + c] = (byte)color.getRed();
			greenChannel[indexChoosableBase + c] = (byte)color.getGreen();
			blueChannel[indexChoosableBase + c] = (byte)color.getBlue();
		}

		// An image keeps the colour model it was created with, so calling this again only affects
		// overlays created afterwards.
		opaqueColorModel = new IndexColorModel(colorBits, colorMapSize, redChannel, greenChannel, blueChannel, opaqueAlpha);
		translucentColorModel = new IndexColorModel(colorBits, colorMapSize, redChannel, greenChannel, blueChannel, translucentAlpha);

	} // end of initColorModels() method

} // end of Overlay class
