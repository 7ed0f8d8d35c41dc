/*
 * Decodes TIFF pictures held wholly in memory. open loads the source bytes into a ByteBuffer and
 * sets its byte order from the II/MM mark, so every later getShort and getInt follows the file's
 * order. readDirectory turns one image file directory into a map from tag to values, with key -1
 * linking to the next directory. readImages walks that chain, and readImage gathers and unpacks
 * the strips into one row buffer and converts the samples to grey or RGB. readPicture reads only
 * the first directory, for size and resolution.
 */
package com.velsavia.apps.picture.tiff;

import com.velsavia.apps.picture.ImageDecoder;
import com.velsavia.apps.picture.PictureFormat;
import com.velsavia.apps.picture.PictureFormatException;
import com.velsavia.apps.picture.PictureInfo;
import com.velsavia.apps.picture.io.source.PictureSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Decodes baseline TIFF pictures (TIFF 6.0): bilevel, grey (8 or 16 bits), palette and RGB
 * pictures, stored in strips, uncompressed or PackBits-compressed, in either byte order. Each
 * image file directory of a file is one picture.
 */
public class TiffDecoder implements ImageDecoder
{
	/**
	 * These are the tag numbers of the fields that are read; any other tag is stored in the map
	 * but ignored.
	 */
	private static final int IMAGE_WIDTH = 256, IMAGE_LENGTH = 257, BITS_PER_SAMPLE = 258, COMPRESSION = 259,
		PHOTOMETRIC = 262, STRIP_OFFSETS = 273, SAMPLES_PER_PIXEL = 277, ROWS_PER_STRIP = 278,
		STRIP_BYTE_COUNTS = 279, X_RESOLUTION = 282, Y_RESOLUTION = 283, PLANAR_CONFIGURATION = 284,
		RESOLUTION_UNIT = 296, COLOR_MAP = 320;

	@Override
	public PictureInfo readPicture(final PictureSource src) throws PictureFormatException, IOException
	{
		ByteBuffer data = open(src);
		// The offset of the first directory is the 32-bit value at byte 4, masked so it is read as
		// unsigned.
		Map<Integer, long[]> ifd = readDirectory(data, data.getInt(4) & 0xFFFFFFFFL);
		return new PictureInfo(PictureFormat.TIFF, (int) value(ifd, IMAGE_WIDTH, -1), (int) value(ifd, IMAGE_LENGTH, -1),
			dpi(ifd, X_RESOLUTION), dpi(ifd, Y_RESOLUTION));
	}

	@Override
	public ArrayList<BufferedImage> readImages(final PictureSource src) throws PictureFormatException, IOException
	{
		ByteBuffer data = open(src);
		ArrayList<BufferedImage> images = new ArrayList<>();
		long offset = data.getInt(4) & 0xFFFFFFFFL;
		// A next-directory offset of 0 ends the chain.
		while (offset != 0)
		{
			Map<Integer, long[]> ifd = readDirectory(data, offset);
			images.add(readImage(data, ifd));
			offset = ifd.get(-1)[0];
		}
		return images;
	}

	/**
	 * Reads the whole file and sets the byte order from its header.
	 */
	private static ByteBuffer open(final PictureSource src) throws PictureFormatException, IOException
	{
		ByteBuffer data = ByteBuffer.wrap(src.getBytes());
		if (data.limit() < 8)
			throw new PictureFormatException("not a TIFF picture");
		// Big-endian is ByteBuffer's default, so an MM file needs no change of order.
		if (data.get(0) == 'I' && data.get(1) == 'I')
			data.order(ByteOrder.LITTLE_ENDIAN);
		else if (data.get(0) != 'M' || data.get(1) != 'M')
			throw new PictureFormatException("not a TIFF picture");
		// The value 42 reads correctly only when the order chosen above matches the file, so this
		// also checks the order mark.
		if (data.getShort(2) != 42)
			throw new PictureFormatException("not a TIFF picture (bad version number)");
		return data;
	}

	/**
	 * Reads an image file directory into a map of tag to values; key -1 holds the offset of the next directory.
	 */
	private static Map<Integer, long[]> readDirectory(final ByteBuffer data, final long offset)
		throws PictureFormatException
	{
		Map<Integer, long[]> ifd = new HashMap<>();
		try
		{
			// A directory is a 2-byte entry count, then 12-byte entries, then the 4-byte offset of
			// the next directory.
			int entries = data.getShort((int) offset) & 0xFFFF;
			for (int i = 0; i < entries; i++)
			{
				int entry = (int) offset + 2 + 12 * i;
				int tag = data.getShort(entry) & 0xFFFF;
				int type = data.getShort(entry + 2);
				int count = data.getInt(entry + 4);
				// Field type 3 (SHORT) is 2 bytes, 4 (LONG) is 4 bytes and 5 (RATIONAL) is 8
				// bytes, as two LONGs; every other type is read as single bytes.
				int size = type == 3 ? 2 : type == 4 ? 4 : type == 5 ? 8 : 1;
				// Values that fit in 4 bytes sit inside the entry at entry+8, and larger ones at
				// the offset stored there; three SHORTs take 6 bytes, so they are read from the
				// pointed-to place.
				int at = size * count > 4 ? data.getInt(entry + 8) : entry + 8;
				// A RATIONAL gives two longs, numerator then denominator, which is how dpi reads
				// elements 0 and 1.
				long[] values = new long[type == 5 ? 2 * count : count];
				for (int v = 0; v < values.length; v++)
					values[v] = type == 3 ? data.getShort(at + 2 * v) & 0xFFFF :
						type == 4 || type == 5 ? data.getInt(at + 4 * v) & 0xFFFFFFFFL : data.get(at + v) & 0xFF;
				ifd.put(tag, values);
			}
			ifd.put(-1, new long[]{data.getInt((int) offset + 2 + 12 * entries) & 0xFFFFFFFFL});
		}
		catch (IndexOutOfBoundsException e)
		{
			// Any offset that falls outside the buffer, from a cut-off file or bad counts, is
			// reported as this exception.
			throw new PictureFormatException("TIFF picture is truncated");
		}
		return ifd;
	}

	private static long value(final Map<Integer, long[]> ifd, final int tag, final long defaultValue)
		throws PictureFormatException
	{
		long[] values = ifd.get(tag);
		if (values == null)
		{
			// A negative default marks the tag as required.
			if (defaultValue < 0)
				throw new PictureFormatException("TIFF picture lacks tag " + tag);
			return defaultValue;
		}
		return values[0];
	}

	/**
	 * The resolution in dots per inch, or 0 if the picture doesn't give it in inches or centimetres.
	 */
	private static int dpi(final Map<Integer, long[]> ifd, final int tag) throws PictureFormatException
	{
		long[] rational = ifd.get(tag);
		// ResolutionUnit defaults to 2 (inch). Unit 1 means no unit and gives 0, and unit 3 is
		// centimetres: 118 per cm becomes round(299.72) = 300.
		long unit = value(ifd, RESOLUTION_UNIT, 2);
		if (rational == null || rational[1] == 0 || unit == 1)
			return 0;
		double perUnit = (double) rational[0] / rational[1];
		return (int) Math.round(unit == 3 ? perUnit * 2.54 : perUnit);
	}

	/**
	 * Decodes the picture of one directory.
	 */
	private static BufferedImage readImage(final ByteBuffer data, final Map<Integer, long[]> ifd)
		throws PictureFormatException
	{
		final int width = (int) value(ifd, IMAGE_WIDTH, -1), height = (int) value(ifd, IMAGE_LENGTH, -1);
		final int bits = (int) value(ifd, BITS_PER_SAMPLE, 1), samples = (int) value(ifd, SAMPLES_PER_PIXEL, 1);
		final int compression = (int) value(ifd, COMPRESSION, 1), photometric = (int) value(ifd, PHOTOMETRIC, -1);
		// Compression 1 means uncompressed and 32773 means PackBits.
		if (compression != 1 && compression != 32773)
			throw new PictureFormatException("unsupported TIFF compression " + compression);
		// Only interleaved samples are handled; for one-sample pictures the planar setting makes
		// no difference.
		if (samples > 1 && value(ifd, PLANAR_CONFIGURATION, 1) != 1)
			throw new PictureFormatException("unsupported TIFF planar configuration");
		if (bits != 1 && bits != 8 && bits != 16)
			throw new PictureFormatException("unsupported TIFF bits per sample " + bits);
		// Without RowsPerStrip the whole picture is one strip.
		final long rowsPerStrip = value(ifd, ROWS_PER_STRIP, height);
		final long[] offsets = ifd.get(STRIP_OFFSETS), counts = ifd.get(STRIP_BYTE_COUNTS);
		if (offsets == null || counts == null)
			throw new PictureFormatException("TIFF picture has no strips");
		// Rows are padded to whole bytes: width 10 at 1 bit and 1 sample gives 2 bytes.
		final int rowBytes = (width * samples * bits + 7) / 8;

		// gather the rows of all strips, decompressed
		ByteArrayOutputStream rows = new ByteArrayOutputStream(rowBytes * height);
		try
		{
			for (int s = 0; s < offsets.length; s++)
			{
				byte[] strip = new byte[(int) counts[s]];
				data.get((int) offsets[s], strip);
				// The last strip may hold fewer rows: height 100 with 32 rows per strip gives 32,
				// 32, 32 and 4. Only the expected bytes are written, and an uncompressed strip
				// shorter than that throws IndexOutOfBoundsException, which is reported as
				// truncated.
				int expected = (int) Math.min(rowsPerStrip, height - s * rowsPerStrip) * rowBytes;
				rows.write(compression == 1 ? strip : unpackBits(strip, expected), 0, expected);
			}
		}
		catch (IndexOutOfBoundsException e)
		{
			throw new PictureFormatException("TIFF picture is truncated");
		}
		// The row buffer keeps the file's byte order so 16-bit samples decode correctly.
		ByteBuffer pixels = ByteBuffer.wrap(rows.toByteArray()).order(data.order());
		// Too few strips for the height leave this buffer short.
		if (pixels.limit() < rowBytes * height)
			throw new PictureFormatException("TIFF picture is truncated");

		final long[] colourMap = ifd.get(COLOR_MAP);
		final int maxValue = (1 << bits) - 1;
		BufferedImage image = new BufferedImage(width, height,
			samples >= 3 || photometric == 3 ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
			{
				int[] sample = new int[samples];
				for (int c = 0; c < samples; c++)
				{
					int index = x * samples + c;
					// 1-bit samples are taken most significant bit first within each byte, and
					// 16-bit samples are read at twice the sample index.
					sample[c] = bits == 1 ? (pixels.get(y * rowBytes + index / 8) >> (7 - index % 8)) & 1 :
						bits == 8 ? pixels.get(y * rowBytes + index) & 0xFF : pixels.getShort(y * rowBytes + 2 * index) & 0xFFFF;
				}
				if (photometric == 3)
				{
					if (colourMap == null)
						throw new PictureFormatException("TIFF palette picture has no colour map");
					// The colour map holds all reds, then all greens, then all blues, with 2^bits
					// 16-bit entries each, and >> 8 keeps the high byte; at 8 bits n is 256, so
					// the green of index i is colourMap[256+i].
					int n = maxValue + 1;
					image.setRGB(x, y, (int) (colourMap[sample[0]] >> 8) << 16 |
						(int) (colourMap[n + sample[0]] >> 8) << 8 | (int) (colourMap[2 * n + sample[0]] >> 8));
				}
				else if (samples >= 3)
					image.setRGB(x, y, scale(sample[0], maxValue) << 16 | scale(sample[1], maxValue) << 8 | scale(sample[2], maxValue));
				else
				{
					int grey = scale(sample[0], maxValue);
					// Photometric 0 (WhiteIsZero) inverts the scaled grey; every other value is
					// treated as black-is-zero.
					image.getRaster().setSample(x, y, 0, photometric == 0 ? 255 - grey : grey);
				}
			}
		return image;
	}

	private static int scale(final int value, final int maxValue)
	{
		// Scaling to 0..255 works as in the PNM decoder: a 1-bit sample maps 1 to 255, and a
		// 16-bit 65535 also maps to 255.
		return maxValue == 255 ? value : Math.round(value * 255.0f / maxValue);
	}

	/**
	 * Decompresses PackBits data.
	 */
	private static byte[] unpackBits(final byte[] packed, final int expected)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(expected);
		int i = 0;
		while (i < packed.length && out.size() < expected)
		{
			// The signed header byte decides the run: 0..127 copies n+1 literal bytes, -1..-127
			// repeats the next byte 1-n times, and -128 is skipped.
			int n = packed[i++];
			if (n >= 0)
			{
				// The min stops a literal run that overruns the input from reading past its end.
				out.write(packed, i, Math.min(n + 1, packed.length - i));
				i += n + 1;
			}
			else if (n != -128 && i < packed.length)
			{
				for (int k = 0; k < 1 - n; k++)
					out.write(packed[i]);
				i++;
			}
		}
		byte[] result = out.toByteArray();
		// Output shorter than expected is padded with zero bytes so the caller can always write
		// exactly expected bytes; longer output is kept, and the caller writes only its first
		// expected bytes.
		return result.length >= expected ? result : java.util.Arrays.copyOf(result, expected);
	}
}
