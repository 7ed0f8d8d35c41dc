/*
 * Builds colour look-up tables and uses them to turn pixel slices into slot indices or ARGB
 * values. Display gamma and luminances are static and shared: they load from user preferences at
 * class initialisation, before the built-in scales are built. setDisplaySettings changes them and
 * rebuilds the two grey scales. Each mapping keeps parallel red, green, blue and alpha tables plus
 * an IndexColorModel made from them. Built-in kinds fill 256 slots by formula; custom ones come
 * from caller tables, a parsed string, a transparent copy or a clone.
 */
package com.velsavia.image;

import com.velsavia.util.BitSet;

import java.awt.Color;
import java.awt.image.IndexColorModel;
import java.util.StringTokenizer;
import java.util.prefs.Preferences;

/**
 * A colour look-up table (colour scale) that maps pixel intensities to colours.
 * <p>
 * Intensities in a window [min, max] are mapped linearly onto the slots of the table; values below the window take
 * the first slot and values above it the last. The grey scales pass through the display characteristics (luminance
 * range and gamma) that are shared by all mappings.
 */
public class ColourMapping implements Cloneable
{
	/**
	 * The number of slots in the built-in colour scales.
	 */
	public static final int N_SLOTS = 256;

	/**
	 * Preferences node shared by the static loader and savePreferences; the keys below name its
	 * three values.
	 */
	private static final String PREFERENCES_NODE_NAME = "/com/velsavia/image/ColourMapping";
	private static final String MIN_LUMINANCE_KEY = "minLuminance";
	private static final String MAX_LUMINANCE_KEY = "maxLuminance";
	private static final String GAMMA_KEY = "gamma";

	/** The display luminance (cd/m<sup>2</sup>) of black. */
	private static float minLuminance = 1.0f;
	/** The display luminance (cd/m<sup>2</sup>) of white. */
	private static float maxLuminance = 250.0f;
	/** The display gamma. */
	private static float gamma = 1.0f;

	/**
	 * Must stay above the built-in mappings: static initialisers run in textual order, so the grey
	 * scales get built with the stored gamma rather than the initial one.
	 */
	static
	{
		try
		{
			final Preferences prefs = Preferences.userRoot().node(PREFERENCES_NODE_NAME);
			minLuminance = prefs.getFloat(MIN_LUMINANCE_KEY, minLuminance);
			maxLuminance = prefs.getFloat(MAX_LUMINANCE_KEY, maxLuminance);
			gamma = prefs.getFloat(GAMMA_KEY, gamma);
		}
		catch (SecurityException e)
		{
			; // keep the defaults
		}
	}

	/**
	 * Grey scale from white (lowest) to black (highest), as DICOM MONOCHROME1.
	 */
	public static final ColourMapping MONOCHROME1 = new ColourMapping("Monochrome1", Kind.GREY_INVERTED);
	/**
	 * Grey scale from black (lowest) to white (highest), as DICOM MONOCHROME2.
	 */
	public static final ColourMapping MONOCHROME2 = new ColourMapping("Monochrome2", Kind.GREY);
	/**
	 * A rainbow scale: from black through blue, cyan, green, yellow and red to white.
	 */
	public static final ColourMapping RBOW2 = new ColourMapping("Rainbow2", Kind.RAINBOW);
	/**
	 * A step scale: the window is divided into bands of distinct colours.
	 */
	public static final ColourMapping STEP = new ColourMapping("Step", Kind.STEP);

	/**
	 * The colour model of this mapping, for building indexed images.
	 */
	public IndexColorModel cm;

	private enum Kind
	{
		GREY, GREY_INVERTED, RAINBOW, STEP, CUSTOM
	}

	private final String name;
	private final Kind kind;
	/**
	 * Parallel tables indexed by slot, all of one length; their bytes are read as unsigned 0 to
	 * 255.
	 */
	private byte[] red;
	private byte[] green;
	private byte[] blue;
	private byte[] alpha;

	private ColourMapping(final String name, final Kind kind)
	{
		this.name = name;
		this.kind = kind;
		this.build();
	}

	private ColourMapping(final String name, final byte[] r, final byte[] g, final byte[] b, final byte[] a)
	{
		this.name = name;
		this.kind = Kind.CUSTOM;
		this.red = r;
		this.green = g;
		this.blue = b;
		this.alpha = a;
		// The alpha table goes into the colour model, so transparency set by makeTransparent
		// reaches images built from cm.
		this.cm = new IndexColorModel(8, r.length, r, g, b, a);
	}

	/**
	 * Fills the tables of a built-in scale, with the current display characteristics.
	 */
	private void build()
	{
		// Fresh arrays on every build, so a rebuild replaces the tables and colour model rather
		// than changing arrays that earlier transparent copies share.
		this.red = new byte[N_SLOTS];
		this.green = new byte[N_SLOTS];
		this.blue = new byte[N_SLOTS];
		this.alpha = new byte[N_SLOTS];
		// Eight step colours: i * 8 / 256 gives 32 slots to each band, so slot 100 falls in band
		// 3, green.
		final Color[] steps = {Color.BLACK, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.ORANGE, Color.RED,
							   Color.WHITE};
		for (int i = 0; i < N_SLOTS; i++)
		{
			final float f = (float)i / (N_SLOTS - 1);
			int r, g, b;
			switch (this.kind)
			{
				case GREY:
					r = g = b = greyLevel(f);
					break;
				case GREY_INVERTED:
					r = g = b = greyLevel(1.0f - f);
					break;
				case RAINBOW:
				{
					// piecewise linear through black, blue, cyan, green, yellow, red and white
					final float[][] knots = {{0, 0, 0}, {0, 0, 1}, {0, 1, 1}, {0, 1, 0}, {1, 1, 0}, {1, 0, 0}, {1, 1, 1}};
					final float pos = f * (knots.length - 1);
					// At f = 1 pos is 6, so k is capped at 5 with t = 1, giving white without
					// reading past the last knot. Example: slot 128 gives pos ≈ 3.012, k = 3 and t
					// ≈ 0.012, so r = 3, g = 255, b = 0, just past green.
					final int k = Math.min((int)pos, knots.length - 2);
					final float t = pos - k;
					r = Math.round(255.0f * (knots[k][0] + t * (knots[k + 1][0] - knots[k][0])));
					g = Math.round(255.0f * (knots[k][1] + t * (knots[k + 1][1] - knots[k][1])));
					b = Math.round(255.0f * (knots[k][2] + t * (knots[k + 1][2] - knots[k][2])));
					break;
				}
				default: // STEP
				{
					final Color c = steps[Math.min(i * steps.length / N_SLOTS, steps.length - 1)];
					r = c.getRed();
					g = c.getGreen();
					b = c.getBlue();
					break;
				}
			}
			// The cast keeps the low 8 bits, so 255 is stored as -1 and read back as 255 with &
			// 0xff.
			this.red[i] = (byte)r;
			this.green[i] = (byte)g;
			this.blue[i] = (byte)b;
			this.alpha[i] = (byte)255;
		}
		this.cm = new IndexColorModel(8, N_SLOTS, this.red, this.green, this.blue, this.alpha);
	}

	/**
	 * The grey level (0..255) that shows a fraction f of the way from black to white, linear in luminance on a
	 * display with the current gamma.
	 */
	private static int greyLevel(final float f)
	{
		// Example: gamma 2.2 and f = 0.5 give 0.5^(1/2.2) ≈ 0.730, so level 186; with gamma 1 the
		// scale is linear.
		return Math.round(255.0f * (float)StrictMath.pow(f, 1.0 / gamma));
	}

	/**
	 * Creates a colour mapping from red, green and blue tables of equal length (at most 256).
	 *
	 * @param r the red table.
	 * @param g the green table.
	 * @param b the blue table.
	 * @return the mapping.
	 * @throws InvalidColourMappingException if the tables are missing, empty, too long or of unequal lengths.
	 */
	public static ColourMapping getInstance(final byte[] r, final byte[] g, final byte[] b)
			throws InvalidColourMappingException
	{
		// Checked in this order, so a missing table is reported before any length mismatch.
		if (r == null || g == null || b == null || r.length == 0)
			throw new InvalidColourMappingException("colour tables must be supplied");
		if (r.length != g.length || r.length != b.length)
			throw new InvalidColourMappingException("colour tables are of different lengths (" + r.length + ", " +
															g.length + ", " + b.length + ")");
		// The colour model uses 8-bit indices, so at most 256 slots can be addressed.
		if (r.length > N_SLOTS)
			throw new InvalidColourMappingException("too many colour table entries: " + r.length);
		final byte[] a = new byte[r.length];
		java.util.Arrays.fill(a, (byte)255);
		// Copies, so the caller can reuse its arrays without altering the mapping; every slot is
		// opaque.
		return new ColourMapping("Custom", r.clone(), g.clone(), b.clone(), a);
	}

	/**
	 * Creates a colour mapping from the string written by {@link #getEntriesString()}.
	 *
	 * @param entries the entries: "r,g,b" triplets (0..255) separated by semicolons.
	 * @return the mapping.
	 * @throws InvalidColourMappingException if the string cannot be parsed.
	 */
	public static ColourMapping newInstance(final String entries)
			throws InvalidColourMappingException
	{
		if (entries == null)
			throw new InvalidColourMappingException("no colour mapping entries");
		// StringTokenizer skips empty tokens, so "1,2,3;;4,5,6" gives two entries. An empty string
		// gives none, which getInstance rejects as missing tables.
		final StringTokenizer st = new StringTokenizer(entries, ";");
		final int n = st.countTokens();
		final byte[] r = new byte[n];
		final byte[] g = new byte[n];
		final byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
		{
			final String[] rgb = st.nextToken().trim().split(",");
			if (rgb.length != 3)
				throw new InvalidColourMappingException("invalid colour mapping entry " + i + ": must be r,g,b");
			try
			{
				final int[] v = new int[3];
				for (int c = 0; c < 3; c++)
				{
					v[c] = Integer.parseInt(rgb[c].trim());
					// Thrown inside the try but not a NumberFormatException, so it passes the
					// catch unchanged.
					if (v[c] < 0 || v[c] > 255)
						throw new InvalidColourMappingException("invalid colour value " + v[c] + " in entry " + i);
				}
				r[i] = (byte)v[0];
				g[i] = (byte)v[1];
				b[i] = (byte)v[2];
			}
			catch (NumberFormatException e)
			{
				throw new InvalidColourMappingException("invalid colour mapping entry " + i + ": " + e.getMessage());
			}
		}
		return getInstance(r, g, b);
	}

	/**
	 * Returns the entries of this mapping as a string that {@link #newInstance(String)} reads.
	 *
	 * @return "r,g,b" triplets separated by semicolons.
	 */
	public String getEntriesString()
	{
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < this.red.length; i++)
		{
			if (i > 0)
				sb.append(';');
			// & 0xff prints the bytes unsigned, so a stored -1 appears as 255 and the string reads
			// back through newInstance.
			sb.append(this.red[i] & 0xff).append(',').append(this.green[i] & 0xff).append(',').append(this.blue[i] & 0xff);
		}
		return sb.toString();
	}

	/**
	 * @return the number of slots (colours) in this mapping.
	 */
	public int getNSlots()
	{
		return this.red.length;
	}

	/**
	 * Returns the colour in a slot.
	 *
	 * @param index the slot; clamped to the table.
	 * @return the colour.
	 */
	public Color getColour(final short index)
	{
		// Out-of-range slots are clamped: -5 gives slot 0, and 300 on a 256-slot table gives 255.
		final int i = Math.max(0, Math.min(index, this.red.length - 1));
		return new Color(this.red[i] & 0xff, this.green[i] & 0xff, this.blue[i] & 0xff, this.alpha[i] & 0xff);
	}

	/**
	 * Returns a copy of this mapping whose colours have a given opacity.
	 *
	 * @param alpha           the opacity (0..255 as an unsigned byte).
	 * @param zeroTransparent if true, the first slot is fully transparent.
	 * @return the transparent mapping.
	 */
	public ColourMapping makeTransparent(final byte alpha, final boolean zeroTransparent)
	{
		// One alpha for every slot; with zeroTransparent, slot 0 becomes clear, which is also
		// where colourLookup puts masked and below-window pixels.
		final byte[] a = new byte[this.red.length];
		java.util.Arrays.fill(a, alpha);
		if (zeroTransparent)
			a[0] = 0;
		// The colour tables are shared with this mapping rather than copied; only the alpha table
		// is new.
		return new ColourMapping(this.name, this.red, this.green, this.blue, a);
	}

	/**
	 * Maps a slice of pixel values to slot indices of this mapping.
	 *
	 * @param width       the slice width.
	 * @param height      the slice height.
	 * @param pixels      the pixel data.
	 * @param offset      the index of the slice's first pixel in <code>pixels</code>.
	 * @param dataType    the type of the pixel data.
	 * @param indices     the output slot indices: width * height, or four times that if <code>doubled</code>.
	 * @param min         the pixel value mapped to the first slot.
	 * @param max         the pixel value mapped to the last slot.
	 * @param inverted    if true, the scale runs from the last slot to the first.
	 * @param mask        if not null, pixels whose bit is clear map to the first slot.
	 * @param doubled     if true, each pixel fills a 2 x 2 block of the output.
	 * @param complexMode how complex values are made real; null means magnitude.
	 */
	public void colourLookup(final int width, final int height,
							 final Object pixels, final int offset,
							 final PixelDataType dataType,
							 final byte[] indices,
							 final double min, final double max,
							 final boolean inverted,
							 final BitSet mask,
							 final boolean doubled,
							 final ComplexMode complexMode)
	{
		final int lastSlot = this.red.length - 1;
		// Slots per unit of pixel value; zero when the window is empty, a case the branch below
		// handles.
		final double scale = (max > min) ? lastSlot / (max - min) : 0.0;
		final ComplexMode mode = complexMode == null ? ComplexMode.MAGNITUDE : complexMode;
		for (int row = 0; row < height; row++)
			for (int col = 0; col < width; col++)
			{
				final int p = row * width + col;
				int slot;
				// Masked-out pixels take slot 0 and skip the inversion, so they stay in the first
				// slot even on an inverted scale.
				if (mask != null && !mask.get(p))
					slot = 0;
				else
				{
					final double value;
					final int index = offset + p;
					if (dataType.isComplex())
					{
						// Complex data interleave real and imaginary parts, so pixel index reads
						// elements 2 * index and 2 * index + 1.
						if (dataType == PixelDataType.COMPLEX)
							value = mode.getValue(((float[])pixels)[2 * index], ((float[])pixels)[2 * index + 1]);
						else
							value = mode.getValue(((double[])pixels)[2 * index], ((double[])pixels)[2 * index + 1]);
					}
					else
						value = dataType.getDoubleValue(pixels, index);
					if (max > min)
						slot = (int)Math.floor((value - min) * scale + 0.5);
					else
						slot = value < min ? 0 : lastSlot;
					// NaN goes to slot 0; values beyond the window are clamped to the ends.
					if (slot < 0 || Double.isNaN(value))
						slot = 0;
					else if (slot > lastSlot)
						slot = lastSlot;
					if (inverted)
						slot = lastSlot - slot;
				}
				if (doubled)
				{
					// The output is twice as wide, so pixel (r, c) starts at 2r * 2w + 2c: width
					// 3, row 1, column 2 fills 16, 17, 22 and 23.
					final int o = 4 * row * width + 2 * col;
					// Slots up to 255 wrap to negative bytes; the colour model reads them
					// unsigned.
					indices[o] = indices[o + 1] = indices[o + 2 * width] = indices[o + 2 * width + 1] = (byte)slot;
				}
				else
					indices[p] = (byte)slot;
			}
	}

	/**
	 * Maps a slice of interlaced RGB colour pixels (three bytes a pixel) to ARGB values, with a window applied to
	 * each channel.
	 *
	 * @param width           the slice width.
	 * @param height          the slice height.
	 * @param pixels          the pixel data.
	 * @param offset          the index of the slice's first pixel in <code>pixels</code>.
	 * @param argb            the output: width * height ARGB values, or four times that if <code>doubled</code>.
	 * @param min             the channel value shown as 0.
	 * @param max             the channel value shown as 255.
	 * @param inverted        if true, each channel is inverted.
	 * @param mask            if not null, pixels whose bit is clear are black.
	 * @param doubled         if true, each pixel fills a 2 x 2 block of the output.
	 * @param alpha           the opacity of the output.
	 * @param zeroTransparent if true, black pixels are fully transparent.
	 */
	public static void colourLookupRGBInterlaced(final int width, final int height,
												 final byte[] pixels, final int offset,
												 final int[] argb,
												 final short min, final short max,
												 final boolean inverted,
												 final BitSet mask,
												 final boolean doubled,
												 final byte alpha,
												 final boolean zeroTransparent)
	{
		// Interlaced layout: a pixel's three channels are consecutive, and pixels are three bytes
		// apart.
		colourLookup(width, height, pixels, 3 * offset, 3, 1, argb, min, max, inverted, mask, doubled, alpha,
					 zeroTransparent);
	}

	/**
	 * Maps a slice of RGB-by-plane colour pixels to ARGB values; see
	 * {@link #colourLookupRGBInterlaced(int, int, byte[], int, int[], short, short, boolean, BitSet, boolean, byte, boolean)}.
	 * The red, green and blue planes each hold a third of <code>pixels</code>.
	 */
	public static void colourLookupRGBByPlane(final int width, final int height,
											  final byte[] pixels, final int offset,
											  final int[] argb,
											  final short min, final short max,
											  final boolean inverted,
											  final BitSet mask,
											  final boolean doubled,
											  final byte alpha,
											  final boolean zeroTransparent)
	{
		// Each plane is a third of the whole array, so pixels must hold exactly the three planes.
		colourLookup(width, height, pixels, offset, 1, pixels.length / 3, argb, min, max, inverted, mask, doubled,
					 alpha, zeroTransparent);
	}

	/**
	 * Maps a slice of colour-packed pixels (R, G, B, A bytes) to ARGB values; see
	 * {@link #colourLookupRGBInterlaced(int, int, byte[], int, int[], short, short, boolean, BitSet, boolean, byte, boolean)}.
	 */
	public static void colourLookupColourPacked(final int width, final int height,
												final byte[] pixels, final int offset,
												final int[] argb,
												final short min, final short max,
												final boolean inverted,
												final BitSet mask,
												final boolean doubled,
												final byte alpha,
												final boolean zeroTransparent)
	{
		// Four bytes a pixel, but only the first three are read, so the packed alpha is ignored.
		colourLookup(width, height, pixels, 4 * offset, 4, 1, argb, min, max, inverted, mask, doubled, alpha,
					 zeroTransparent);
	}

	/**
	 * The colour look-up for all colour layouts: pixel p's red is at start + p * step, its green channelStride
	 * further on and its blue two channelStrides further on.
	 */
	private static void colourLookup(final int width, final int height,
									 final byte[] pixels, final int start, final int step, final int channelStride,
									 final int[] argb,
									 final short min, final short max,
									 final boolean inverted,
									 final BitSet mask,
									 final boolean doubled,
									 final byte alpha,
									 final boolean zeroTransparent)
	{
		// An empty window becomes a range of 1, so the division stays finite.
		final float range = max > min ? max - min : 1.0f;
		for (int row = 0; row < height; row++)
			for (int col = 0; col < width; col++)
			{
				final int p = row * width + col;
				int value = 0;
				if (mask == null || mask.get(p))
				{
					final int i = start + p * step;
					for (int c = 0; c < 3; c++)
					{
						// Example: min 50, max 150 and a channel byte of 100 give round(50 * 255 /
						// 100) = round(127.5) = 128; values outside the window clamp to 0 or 255.
						int v = Math.round(((pixels[i + c * channelStride] & 0xff) - min) * 255.0f / range);
						v = Math.max(0, Math.min(255, v));
						if (inverted)
							v = 255 - v;
						// Shifting before each channel packs red into bits 16 to 23, green into 8
						// to 15 and blue into 0 to 7.
						value = (value << 8) | v;
					}
				}
				// Masked pixels stay 0, black, so with zeroTransparent they also become fully
				// clear; otherwise the given alpha is read unsigned.
				final int a = (zeroTransparent && value == 0) ? 0 : (alpha & 0xff);
				value |= a << 24;
				if (doubled)
				{
					final int o = 4 * row * width + 2 * col;
					argb[o] = argb[o + 1] = argb[o + 2 * width] = argb[o + 2 * width + 1] = value;
				}
				else
					argb[p] = value;
			}
	}

	/**
	 * @return the display luminance of black (cd/m<sup>2</sup>).
	 */
	public static float getMinLuminance()
	{
		return minLuminance;
	}

	/**
	 * @return the display luminance of white (cd/m<sup>2</sup>).
	 */
	public static float getMaxLuminance()
	{
		return maxLuminance;
	}

	/**
	 * @return the display gamma.
	 */
	public static float getGamma()
	{
		return gamma;
	}

	/**
	 * Sets the display characteristics, and rebuilds the grey scales to suit them.
	 *
	 * @param minLum   the display luminance of black.
	 * @param maxLum   the display luminance of white.
	 * @param newGamma the display gamma.
	 * @throws InvalidColourMappingException if the luminances are negative or not increasing, or gamma is not
	 *                                       positive.
	 */
	public static void setDisplaySettings(final float minLum, final float maxLum, final float newGamma)
			throws InvalidColourMappingException
	{
		// Equal luminances are rejected as well as decreasing ones.
		if (minLum < 0.0f || maxLum <= minLum)
			throw new InvalidColourMappingException("luminances must be non-negative with the maximum above the minimum");
		// Written negated so that NaN, which fails every comparison, is rejected too.
		if (!(newGamma > 0.0f))
			throw new InvalidColourMappingException("gamma must be positive");
		// Setting the values and rebuilding under one lock keeps two callers from interleaving;
		// the rainbow and step scales don't use these values and are left alone.
		synchronized (ColourMapping.class)
		{
			minLuminance = minLum;
			maxLuminance = maxLum;
			gamma = newGamma;
			// These constants get new tables and colour models; copies made earlier with clone or
			// makeTransparent keep the old ones.
			MONOCHROME1.build();
			MONOCHROME2.build();
		}
	}

	/**
	 * Stores the display characteristics in the user's preferences.
	 */
	public static void savePreferences()
	{
		// Stores the values now in use; the static initialiser reads them back the next time the
		// class loads.
		final Preferences prefs = Preferences.userRoot().node(PREFERENCES_NODE_NAME);
		prefs.putFloat(MIN_LUMINANCE_KEY, minLuminance);
		prefs.putFloat(MAX_LUMINANCE_KEY, maxLuminance);
		prefs.putFloat(GAMMA_KEY, gamma);
	}

	@Override
	public ColourMapping clone()
	{
		// A deep copy of all four tables; its kind is CUSTOM, so setDisplaySettings never rebuilds
		// it.
		return new ColourMapping(this.name, this.red.clone(), this.green.clone(), this.blue.clone(), this.alpha.clone());
	}

	@Override
	public String toString()
	{
		return this.name;
	}
}
