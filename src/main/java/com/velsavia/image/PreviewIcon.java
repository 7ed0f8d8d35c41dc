/*
 * Builds a Swing icon that shows a text summary of an image (a type label and its column, row,
 * slice and frame counts) above an optional thumbnail. One constructor takes bare counts and never
 * has a thumbnail. The other takes a ReadableImage and renders the middle slice of its middle
 * frame into a BufferedImage, using an intensity window chosen from the pixel type. The first
 * paintIcon call picks and caches a font small enough for every text line. Every paint then draws
 * the text block, a separator and either the thumbnail or a "Generating Preview" placeholder.
 */
package com.velsavia.image;

import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.Icon;

public class PreviewIcon implements Icon
{
	/**
	 * Design sizes are in unscaled units, and UIScaling converts them to device pixels at each
	 * use.
	 */
	private static final int DESIGN_ICON_WIDTH = 96;
	private static final int DESIGN_TEXT_AREA_HEIGHT = 96;
	private static final int DESIGN_IMAGE_AREA_HEIGHT = 96;
	/**
	 * Font sizing starts here, but paintIcon decrements before measuring, so the first size
	 * actually tried is 25.
	 */
	private static final int LARGEST_FONT_SIZE = 26;

	private final String imageTypeString;
	private final String nColsString;
	private final String nRowsString;
	private final String nSlicesString;
	private final String nFramesString;
	private final BufferedImage iconImage;

	/**
	 * Mutable font state survives between paints, so the font search below runs only once per
	 * icon.
	 */
	private int fontSize = LARGEST_FONT_SIZE;
	private Font font = null;

	public PreviewIcon(final String imageTypeString,
					   final int nCols,
					   final int nRows,
					   final int nSlices,
					   final int nFrames)
	{
		this.imageTypeString = imageTypeString;
		// The plural "s" is added only for counts above one, so 1 gives "1 col", 3 gives "3 cols"
		// and 0 gives "0 col".
		this.nColsString = Integer.toString(nCols) + " col" + (nCols > 1 ? "s" : "");
		this.nRowsString = Integer.toString(nRows) + " row" + (nRows > 1 ? "s" : "");
		this.nSlicesString = Integer.toString(nSlices) + " slice" + (nSlices > 1 ? "s" : "");
		this.nFramesString = Integer.toString(nFrames) + " frame" + (nFrames > 1 ? "s" : "");

		this.iconImage = null;
	}

	public PreviewIcon(final String imageTypeString,
					   final ReadableImage image)
	{
		this.imageTypeString = imageTypeString;
		int nCols = image.getNCols();
		int nRows = image.getNRows();
		int nSlices = image.getNSlices();
		int nFrames = image.getNFrames();
		this.nColsString = Integer.toString(nCols) + " col" + (nCols > 1 ? "s" : "");
		this.nRowsString = Integer.toString(nRows) + " row" + (nRows > 1 ? "s" : "");
		this.nSlicesString = Integer.toString(nSlices) + " slice" + (nSlices > 1 ? "s" : "");
		this.nFramesString = Integer.toString(nFrames) + " frame" + (nFrames > 1 ? "s" : "");

		// Spacing defaults to 1.0 in each direction when the image has no value set.
		float pixelXSize = 1.0f;
		try
		{
			pixelXSize = image.getPixelXSize();
		}
		catch (final ParameterNotSetException e)
		{
			;
		}
		float pixelYSize = 1.0f;
		try
		{
			pixelYSize = image.getPixelYSize();
		}
		catch (final ParameterNotSetException e)
		{
			;
		}

		// The slice index counts through frames as consecutive blocks of nSlices slices. For
		// example, nSlices=10 and nFrames=4 give 5 + (4/2)*10 = 25, which is slice 5 of frame 2,
		// both zero-based.
		int sliceIndex = nSlices / 2;
		if (nFrames > 1)
			sliceIndex += (nFrames / 2) * nSlices;
		BufferedImage theIconImage = null;
		try
		{
			final Object previewData = image.getSlice(sliceIndex);
			final PixelDataType previewPixelDataType = image.getPixelDataType();
			// MONOCHROME1 is kept when the native mapping is invalid, and a null native mapping is
			// replaced by MONOCHROME2 at conversion.
			ColourMapping colourMapping = ColourMapping.MONOCHROME1;
			try
			{
				colourMapping = image.getNativeColourMapping();
			}
			catch (InvalidColourMappingException e)
			{
				;
			}
			if (previewData != null)
				try (final WritableImage previewImage = ImageUtils.getWritableImage(image, 1))
				{
					previewImage.putPix(previewData, true);
					previewImage.setPixelSpacing(new Float[]{pixelXSize, pixelYSize});
					double rangeStart = 0.0;
					double rangeEnd = 255.0;
					final ComplexMode complexMode = ComplexMode.PHASE;
					// Binary data maps 0..1. UBYTE and colour types keep the full 0..255. Any
					// other type is windowed between the histogram's cumulative intensities at
					// 0.05 and 0.95, so a few extreme values do not flatten the thumbnail's
					// contrast.
					if (previewPixelDataType == PixelDataType.BINARY)
					{
						rangeStart = 0;
						rangeEnd = 1;
					}
					else if (previewPixelDataType != PixelDataType.UBYTE &&
							!previewPixelDataType.isColourType())
					{
						final Histogram previewHisto = new Histogram(previewData,
								previewPixelDataType,
								complexMode);
						rangeStart = previewHisto.getCumulativeIntensity(0.05f,
								true);
						rangeEnd = previewHisto.getCumulativeIntensity(0.95f,
								true);
					}

					theIconImage = ImageUtils.toBufferedImage(previewImage,
							(colourMapping != null) ? colourMapping : ColourMapping.MONOCHROME2,
							rangeStart,
							rangeEnd,
							complexMode,
							1);
				}
		}
		catch (final InvalidImageException e)
		{
			;
		}
		catch (final IOException e)
		{
			;
		}

		// Any InvalidImageException, IOException or null slice leaves this null, which makes
		// paintIcon draw the placeholder or leave the image area blank.
		this.iconImage = theIconImage;
	}

	public int getIconWidth()
	{
		return UIScaling.scaleInt(DESIGN_ICON_WIDTH);
	}

	public int getIconHeight()
	{
		return UIScaling.scaleInt(DESIGN_TEXT_AREA_HEIGHT + DESIGN_IMAGE_AREA_HEIGHT);
	}

	/**
	 * This covers only the icon width and the text area height, not the image area that
	 * getIconHeight includes.
	 */
	public static Dimension getPreferredSize()
	{
		return UIScaling.scaleDimension(new Dimension(DESIGN_ICON_WIDTH, DESIGN_TEXT_AREA_HEIGHT));
	}

	public void paintIcon(final Component c,
						  final Graphics g,
						  int x,
						  int y)
	{
		FontMetrics metrics = null;
		// On the first paint, maxStringWidth starts at the full icon width, so the loop runs at
		// least once. Each pass drops one point and measures the widest of the five strings,
		// stopping once it fits within the width less four design units. The sizes are measured
		// with this Graphics.
		if (this.font == null)
		{
			int maxStringWidth = UIScaling.scaleInt(DESIGN_ICON_WIDTH);
			while (maxStringWidth > UIScaling.scaleInt(DESIGN_ICON_WIDTH - 4))
			{
				this.fontSize--;
				this.font = new Font("Ariel", Font.PLAIN, this.fontSize);
				g.setFont(this.font);
				metrics = g.getFontMetrics();
				maxStringWidth = metrics.stringWidth(this.imageTypeString);
				if (metrics.stringWidth(this.nColsString) > maxStringWidth)
					maxStringWidth = metrics.stringWidth(this.nColsString);
				if (metrics.stringWidth(this.nRowsString) > maxStringWidth)
					maxStringWidth = metrics.stringWidth(this.nRowsString);
				if (metrics.stringWidth(this.nSlicesString) > maxStringWidth)
					maxStringWidth = metrics.stringWidth(this.nSlicesString);
				if (metrics.stringWidth(this.nFramesString) > maxStringWidth)
					maxStringWidth = metrics.stringWidth(this.nFramesString);
			}
		}
		else
		{
			// Later paints reuse the cached font and only fetch metrics for it.
			g.setFont(this.font);
			metrics = g.getFontMetrics();
		}

		final int iconWidth = this.getIconWidth();

		g.setColor(Color.WHITE);
		// Drawing is relative to the component's own origin and size; the x and y arguments are
		// not used.
		g.fillRect(0, 0, c.getWidth(), c.getHeight());
		g.setColor(Color.BLACK);
		g.drawRect(0, 0, c.getWidth() - 1, c.getHeight() - 1);

		// Text is offset by half the gap between component and icon width, plus a two-pixel
		// margin.
		int startX = (c.getWidth() - iconWidth) / 2;
		startX += 2;
		// The baseline sits at ascent + 1 so the first line's glyph tops start one pixel below the
		// border.
		int startY = metrics.getAscent() + 1;
		final int fontHeight = metrics.getHeight();

		g.drawString(this.imageTypeString, startX, startY);
		// Two grey lines two pixels apart, just below the type label's descent, separate it from
		// the count lines.
		startY += metrics.getDescent() + 1;
		g.setColor(Color.GRAY);
		g.drawLine(0, startY, iconWidth, startY);
		g.drawLine(0, startY + 2, iconWidth, startY + 2);
		g.setColor(Color.BLACK);
		startY += 2;
		startY += metrics.getAscent() + 1;
		g.drawString(this.nColsString, startX, startY);
		// Each further count line moves down by one font height plus one pixel.
		startY += fontHeight + 1;
		g.drawString(this.nRowsString, startX, startY);
		startY += fontHeight + 1;
		g.drawString(this.nSlicesString, startX, startY);
		startY += fontHeight + 1;
		g.drawString(this.nFramesString, startX, startY);

		// The image area begins at the fixed scaled text-area height, however far the text
		// actually reached.
		startY = UIScaling.scaleInt(DESIGN_TEXT_AREA_HEIGHT);
		final int imageAreaHeight = UIScaling.scaleInt(DESIGN_IMAGE_AREA_HEIGHT);
		if (this.iconImage == null)
		{
			// The placeholder is drawn only when previews are enabled: a crossed box with a white
			// panel and two centred words.
			if (ImagePreview.getPreferredImagePreview())
			{
				g.drawRect(0, startY, iconWidth, imageAreaHeight);
				g.drawLine(0, startY, iconWidth - 1, startY + imageAreaHeight - 1);
				g.drawLine(iconWidth - 1, startY, 0, startY + imageAreaHeight - 1);
				g.setColor(Color.WHITE);
				g.fillRect(20, startY + 18, iconWidth - 38, imageAreaHeight - 38);
				g.setColor(Color.BLACK);
				g.drawString("Generating", (iconWidth - metrics.stringWidth("Generating")) / 2, startY + (imageAreaHeight / 2) - (fontHeight / 2));
				g.drawString("Preview", (iconWidth - metrics.stringWidth("Preview")) / 2, startY + (imageAreaHeight / 2) + (fontHeight / 2));
			}
		}
		else
		{
			final int unscaledWidth = this.iconImage.getWidth();
			final int unscaledHeight = this.iconImage.getHeight();
			int imageX = 0;
			int offsetX = 0;
			int offsetY = 0;
			// The longer side fills the area and the shorter one is centred. A 200x100 image in a
			// 96-wide icon gives offsetY = (50*96)/200 = 24, so it is drawn 96 wide and 48 high.
			if (unscaledWidth > unscaledHeight)
			{
				offsetY = ((unscaledWidth - unscaledHeight) / 2) * iconWidth / unscaledWidth;
			}
			else
			{
				offsetX = ((unscaledHeight - unscaledWidth) / 2) * imageAreaHeight / unscaledHeight;
			}
			// Black fills transparent pixels, and no image observer is passed.
			g.drawImage(this.iconImage,
					imageX + offsetX,
					startY + offsetY,
					imageX + iconWidth - offsetX,
					startY + imageAreaHeight - offsetY,
					0,
					0,
					unscaledWidth,
					unscaledHeight,
					Color.BLACK,
					null);
		}
	}

}
