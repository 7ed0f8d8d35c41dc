/*
 * Parses a text file of whitespace- or comma-separated numbers into rows of floats, checking that
 * every data row has the required column count. try-with-resources closes the reader even when a
 * row fails.
 */
package com.velsavia.apps.diffusion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a table of numbers from a text file: one row a line, the numbers separated by spaces, tabs or
 * commas; blank lines and lines starting with # are skipped.
 */
final class GradientTableReader
{
	private GradientTableReader()
	{
	}

	/**
	 * Reads a table.
	 *
	 * @param file     the text file.
	 * @param nColumns the number of columns each row must have.
	 * @return the rows.
	 * @throws IOException if the file can't be read, or a row is not nColumns numbers.
	 */
	static float[][] readTable(final File file, final int nColumns) throws IOException
	{
		List<float[]> rows = new ArrayList<float[]>();
		try (BufferedReader reader = new BufferedReader(new FileReader(file)))
		{
			int lineNumber = 0;
			// lineNumber also counts skipped lines, so error messages point at the real line of
			// the file.
			for (String line = reader.readLine(); line != null; line = reader.readLine())
			{
				lineNumber++;
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				// A run of spaces, tabs and commas counts as one separator, e.g. "1.0, 0.0\t0.5"
				// gives three fields.
				String[] fields = line.split("[\\s,]+");
				if (fields.length != nColumns)
					throw new IOException(file.getName() + " line " + lineNumber + ": " + fields.length +
						" columns instead of " + nColumns);
				float[] row = new float[nColumns];
				try
				{
					for (int i = 0; i < nColumns; i++)
						row[i] = Float.parseFloat(fields[i]);
				}
				catch (NumberFormatException e)
				{
					throw new IOException(file.getName() + " line " + lineNumber + ": bad number: " + e.getMessage());
				}
				rows.add(row);
			}
		}
		// A file of only blank and comment lines is an error rather than an empty table.
		if (rows.isEmpty())
			throw new IOException(file.getName() + " holds no table");
		return rows.toArray(new float[0][]);
	}
}
