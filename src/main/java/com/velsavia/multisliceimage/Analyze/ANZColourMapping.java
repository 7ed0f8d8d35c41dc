package com.velsavia.multisliceimage.Analyze;

import com.velsavia.image.ColourMapping;
import com.velsavia.image.InvalidColourMappingException;
import com.velsavia.multisliceimage.ImageName;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StreamTokenizer;

/**
 * Defines a colour mapping based on an Analyze colour Lookup.
 *
 */
@SuppressWarnings("WeakerAccess")
public abstract class ANZColourMapping
{
	/**
	 * The normal extension for a lookup in upper case.
	 */
	public static final String UPPERCASEEXTENSION = ".LKUP";

	/**
	 * The normal extension for a lookup in lower case.
	 */
	public static final String LOWERCASEEXTENSION = ".lkup";

	/**
	 * The number of entries in the colour lookup for Analyze.
	 */
	public static final short NENTRIES = 256;


	/**
	 * Create a ColourMapping from an Analyze colour lookup.
	 * <p>
	 * If the name has no extension of ".lkup" or ".LKUP", the ".lkup" extension is tried first, then ".LKUP".
	 * </p>
	 * <p>
	 * Lookup tables for Analyze must have NENTRIES entries of three integers (0-255): the R, G then the B value.
	 * </p>
	 *
	 * @param filename Name of file to read the Analyze lookup table from.
	 * @throws FileNotFoundException if the file could not be found.
	 * @throws IOException           if there was an error reading the file.
	 * @throws ANZException          if the colours in the lookup file are invalid for Analyze.
	 */
	public static ColourMapping getColourMapping(String filename)
		throws com.velsavia.multisliceimage.Analyze.ANZException, IOException
	{

		File luFile;
		String luFilename;
		// A name without either lookup extension gets the lower-case one for the first attempt.
		if (!(filename.endsWith(LOWERCASEEXTENSION) || filename.endsWith(UPPERCASEEXTENSION)))
			luFilename = filename + LOWERCASEEXTENSION;
		else
			luFilename = filename;
		try
		{
			luFile = new File(luFilename);
			if (!luFile.exists())
				throw new FileNotFoundException();
		}
		catch (FileNotFoundException fnfe)
		{
			// The fallback appends the upper-case extension to the name as given. The error
			// message reports the first name tried.
			luFile = new File(filename + UPPERCASEEXTENSION);
			if (!luFile.exists())
				throw new FileNotFoundException("Analyze colour lookup " + luFilename + " not found");
		}

		try (FileInputStream fis = new FileInputStream(luFile))
		{
			try (BufferedReader in = new BufferedReader(new InputStreamReader(fis)))
			{
				// StreamTokenizer splits on whitespace and parses numbers as doubles, so line
				// layout in the file does not matter.
				StreamTokenizer st = new StreamTokenizer(in);
				try
				{
					byte[] r = new byte[NENTRIES];
					byte[] g = new byte[NENTRIES];
					byte[] b = new byte[NENTRIES];
					// Exactly NENTRIES * 3 = 768 numbers are read as R, G, B per entry. Any tokens
					// after that are ignored.
					for (int j = 0; j < NENTRIES; j++)
						for (int c = 0; c < 3; c++)
						{
							int token = st.nextToken();
							if (token == StreamTokenizer.TT_EOF)
								throw new IOException("premature end of lookup");
							if (token == StreamTokenizer.TT_NUMBER)
							{
								// The cast truncates fractions, e.g. 12.7 becomes 12, before the
								// 0-255 range check.
								int value = (int)st.nval;
								if (value < 0 || value > 255)
									throw new com.velsavia.multisliceimage.Analyze.ANZException("invalid colour map entry: " + value);
								switch (c) // channel
								{
									case 0:
										// Values above 127 become negative bytes, e.g. 200 is
										// stored as -56; the bit pattern keeps the unsigned value.
										r[j] = (byte)(value & 0x00ff);
										break;
									case 1:
										g[j] = (byte)(value & 0x00ff);
										break;
									case 2:
										b[j] = (byte)(value & 0x00ff);
										break;
									default:
										throw new InternalError("invalid colour table index in ANZColourMapping() <init>: " + c);
								}
							}
							else
								throw new IOException("couldn't parse colour entry value: " + st.toString());
						}
					try
					{
						return ColourMapping.getInstance(r, g, b);
					}
					catch (InvalidColourMappingException icme)
					{
						// Mapping failures are reported as Analyze format errors rather than I/O
						// errors.
						throw new ANZException(icme.getMessage());
					}
				}
				catch (IOException ioe)
				{
					// Every read or parse failure, including a premature end, is rewrapped with a
					// common prefix; the original stack trace is not kept.
					throw new IOException("error reading Analyze Lookup: " + ioe.getMessage());
				}
			}
		}
	}


	/**
	 * Write colour mapping to a .lkup file.
	 *
	 * @param colourMapping the ColourMapping from which a LUT will be generated.
	 * @param filename      a filename whose Analyze lookup will be written to; the ".lkup" extension is added.
	 * @throws IOException  if the file name is invalid or the file cannot be written.
	 */
	public static void writeToFile(ColourMapping colourMapping,
								   String filename)
		throws IOException
	{
		filename = ImageName.addExtension(filename, LOWERCASEEXTENSION);
		File lookupFile = new File(filename);
		try
		{
			// The canonical path is discarded. The call only rejects names the file system cannot
			// resolve before the file is created.
			lookupFile.getCanonicalPath(); // get full path
		}
		catch (IOException ioe)
		{
			throw new IOException("invalid colour mapping file name: " + ioe.getMessage());
		}

		// open a PrintStream to the file
		try (PrintStream out = new PrintStream(new FileOutputStream(lookupFile)))
		{

			// write the colour values
			int nColours = colourMapping.getNSlots();

			// Output always has NENTRIES entries. Slots beyond the mapping's size are written as
			// black, and slots past NENTRIES are dropped.
			for (short i = 0; i < NENTRIES; i++)
			{
				Color thisColour;
				if (i < nColours)
					thisColour = colourMapping.getColour(i);
				else
					thisColour = Color.black;

				// All values go on one line separated by spaces, which the whitespace-based reader
				// accepts.
				out.print(thisColour.getRed() + " " + thisColour.getGreen() + " " + thisColour.getBlue() + " ");
			}
		}
	}
}
