/*
 * Decodes Netpbm pictures. The source's stream is wrapped in a PushbackInputStream so the header
 * parser can peek one character ahead and push it back. readPicture parses only the first header,
 * while readImages alternates Header.read and readRaster for as long as bytes other than
 * whitespace or comments remain, so pictures stored one after another come back as a list. Header
 * keeps the type digit, size and maximum sample, and its static helpers skip comments and read
 * ASCII numbers and bits. readRaster picks packed bits, ASCII text or binary samples by type and
 * scales every sample to 0..255 in a grey or RGB image.
 */
package com.velsavia.apps.picture.pnm;

import com.velsavia.apps.picture.ImageDecoder;
import com.velsavia.apps.picture.PictureFormat;
import com.velsavia.apps.picture.PictureFormatException;
import com.velsavia.apps.picture.PictureInfo;
import com.velsavia.apps.picture.io.source.PictureSource;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;

/**
 * Decodes the Netpbm pictures: PBM (P1, P4), PGM (P2, P5) and PPM (P3, P6). A file may hold
 * several pictures one after another. Grey levels and colour samples are scaled to 0..255.
 */
public class PnmDecoder implements ImageDecoder
{
	@Override
	public PictureInfo readPicture(final PictureSource src) throws PictureFormatException, IOException
	{
		try (PushbackInputStream is = new PushbackInputStream(src.getStream(0)))
		{
			Header header = Header.read(is, src.getName());
			return new PictureInfo(header.format(), header.width, header.height, 0, 0);
		}
	}

	@Override
	public ArrayList<BufferedImage> readImages(final PictureSource src) throws PictureFormatException, IOException
	{
		ArrayList<BufferedImage> images = new ArrayList<>();
		try (PushbackInputStream is = new PushbackInputStream(src.getStream(0)))
		{
			// The loop stops once only whitespace or comments follow a raster; any other trailing
			// bytes are taken as a new header, and if they are not one, Header.read throws
			// PictureFormatException.
			do
			{
				// Header.read must come first because it consumes the header and, for binary
				// types, the single separating whitespace byte, so readRaster starts exactly at
				// the first sample.
				images.add(readRaster(is, Header.read(is, src.getName())));
			}
			while (Header.skipWhitespace(is) >= 0);
		}
		return images;
	}

	/**
	 * Reads the pixels that follow a header.
	 */
	private static BufferedImage readRaster(final PushbackInputStream is, final Header header)
		throws PictureFormatException, IOException
	{
		final int w = header.width, h = header.height;
		// Types 3 and 6 (PPM) are colour; types 1, 2, 4 and 5 all go into an 8-bit grey image.
		final boolean colour = header.type == 3 || header.type == 6;
		BufferedImage image = new BufferedImage(w, h, colour ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_BYTE_GRAY);
		if (header.type == 4)
		{
			// P4 rows are padded to whole bytes, one bit per pixel, most significant bit first; a
			// width of 10 gives 2 bytes per row with the last 6 bits unused.
			final int rowBytes = (w + 7) / 8;
			byte[] row = new byte[rowBytes];
			for (int y = 0; y < h; y++)
			{
				readFully(is, row);
				for (int x = 0; x < w; x++)
				{
					// A set bit means black in PBM, so it becomes sample 0 and a clear bit becomes
					// 255.
					boolean black = (row[x / 8] & (0x80 >> (x % 8))) != 0;
					image.getRaster().setSample(x, y, 0, black ? 0 : 255);
				}
			}
			return image;
		}
		final int samples = colour ? 3 : 1;
		final int[] pixel = new int[samples];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
			{
				for (int s = 0; s < samples; s++)
				{
					int value;
					// Plain PBM digits follow the same rule, 1 black and 0 white, with no scaling
					// because maxValue stays 1.
					if (header.type == 1)
						value = Header.readBit(is) == 1 ? 0 : 255;
					else
					{
						// Types 2 and 3 hold ASCII numbers and types 5 and 6 binary samples; type
						// 4 never gets here because it returned above.
						value = header.type <= 3 ? Header.readInt(is) : readBinary(is, header.maxValue);
						if (value > header.maxValue)
							throw new PictureFormatException("sample value " + value + " is above the maximum " + header.maxValue);
						// Samples are scaled to 0..255: with maxValue 15, a value of 7 gives
						// round(7*255/15) = 119, and a maxValue of 255 leaves values unchanged.
						value = header.maxValue == 255 ? value : Math.round(value * 255.0f / header.maxValue);
					}
					pixel[s] = value;
				}
				if (colour)
					image.setRGB(x, y, (pixel[0] << 16) | (pixel[1] << 8) | pixel[2]);
				else
					image.getRaster().setSample(x, y, 0, pixel[0]);
			}
		return image;
	}

	/**
	 * Reads one binary sample: one byte, or two bytes most significant first when the maximum is above 255.
	 */
	private static int readBinary(final InputStream is, final int maxValue) throws IOException
	{
		int value = readByte(is);
		if (maxValue > 255)
			value = (value << 8) | readByte(is);
		return value;
	}

	private static int readByte(final InputStream is) throws IOException
	{
		int b = is.read();
		if (b < 0)
			throw new IOException("unexpected end of PNM picture data");
		return b;
	}

	private static void readFully(final InputStream is, final byte[] bytes) throws IOException
	{
		// readNBytes reads until the array is full or the stream ends, so a short count means the
		// raster is cut off.
		if (is.readNBytes(bytes, 0, bytes.length) != bytes.length)
			throw new IOException("unexpected end of PNM picture data");
	}

	/**
	 * The header of a PNM picture.
	 */
	private static class Header
	{
		/** The number after the P of the magic number, 1 to 6. */
		int type;
		int width, height;
		/** The maximum sample value; 1 for bitmaps. */
		int maxValue = 1;

		static Header read(final PushbackInputStream is, final String name) throws PictureFormatException, IOException
		{
			Header header = new Header();
			// The magic number must be the very first two bytes; comments and whitespace are
			// skipped only before the later fields.
			int p = is.read(), digit = is.read();
			if (p != 'P' || digit < '1' || digit > '6')
				throw new PictureFormatException((name == null ? "" : name + ": ") + "not a PNM picture");
			header.type = digit - '0';
			header.width = readInt(is);
			header.height = readInt(is);
			// PBM types 1 and 4 carry no maximum field, so maxValue keeps its default of 1.
			if (header.type != 1 && header.type != 4)
			{
				header.maxValue = readInt(is);
				if (header.maxValue < 1 || header.maxValue > 65535)
					throw new PictureFormatException("invalid PNM maximum value " + header.maxValue);
			}
			if (header.width < 1 || header.height < 1)
				throw new PictureFormatException("invalid PNM dimensions " + header.width + "x" + header.height);
			// a single whitespace character separates the header from binary data
			if (header.type >= 4 && !Character.isWhitespace(is.read()))
				throw new PictureFormatException("bad PNM header");
			return header;
		}

		PictureFormat format()
		{
			// Each ASCII and binary pair maps to one format: 1 and 4 to PBM, 2 and 5 to PGM, 3 and
			// 6 to PPM.
			return this.type == 1 || this.type == 4 ? PictureFormat.PBM :
				this.type == 2 || this.type == 5 ? PictureFormat.PGM : PictureFormat.PPM;
		}

		/**
		 * Skips whitespace and comments.
		 *
		 * @return the next character, left unread, or -1 at the end of the stream.
		 */
		static int skipWhitespace(final PushbackInputStream is) throws IOException
		{
			int c = is.read();
			// A '#' starts a comment that runs to the end of the line; the inner loop stops on the
			// line end, which the outer read then steps past.
			while (c >= 0 && (Character.isWhitespace(c) || c == '#'))
			{
				if (c == '#')
					while (c >= 0 && c != '\n' && c != '\r')
						c = is.read();
				c = is.read();
			}
			// The first character that is neither whitespace nor comment is pushed back, so
			// callers can test the return value and still read that character again; at end of
			// stream nothing is unread.
			if (c >= 0)
				is.unread(c);
			return c;
		}

		static int readInt(final PushbackInputStream is) throws PictureFormatException, IOException
		{
			int c = skipWhitespace(is);
			// Only a digit may start a number, so signs and negative values are rejected.
			if (c < '0' || c > '9')
				throw new PictureFormatException("bad number in PNM picture");
			int value = 0;
			// The first non-digit ends the number and is pushed back, so "12#c" gives 12 and
			// leaves the comment for the next skipWhitespace.
			while ((c = is.read()) >= '0' && c <= '9')
				value = value * 10 + (c - '0');
			if (c >= 0)
				is.unread(c);
			return value;
		}

		/** Reads one digit of a plain bitmap, which need not be separated by whitespace. */
		static int readBit(final PushbackInputStream is) throws PictureFormatException, IOException
		{
			int c = skipWhitespace(is);
			// skipWhitespace only peeked the digit, so it is consumed here; this is what lets
			// "0110" be read as four bits with no separators.
			is.read();
			if (c != '0' && c != '1')
				throw new PictureFormatException("bad bit in PBM picture");
			return c - '0';
		}
	}
}
