/*
 * Holds a fat spectrum as parallel arrays of shifts and amplitudes, which FatWaterSolver reads
 * directly through the package-private fields. The private constructor rescales the amplitudes to
 * sum to 1, so both the built-in six-peak spectrum and any spectrum read by fromFile are
 * normalised. fromFile parses a text file of peaks, rejecting files with no peaks and non-positive
 * amplitudes, before building the spectrum.
 */
package com.velsavia.apps.qfat;

import com.velsavia.util.InvalidArgumentException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * The spectrum of fat: its peaks, each a chemical shift from water (ppm) and a relative amplitude (the amplitudes
 * summing to 1).
 */
public final class FatSpectrum
{
	/** A six-peak spectrum of human fat. */
	public static final FatSpectrum DEFAULT_SPECTRUM = new FatSpectrum(
		new double[] {-3.80, -3.40, -2.60, -1.94, -0.39, 0.60},
		new double[] {0.087, 0.693, 0.128, 0.004, 0.039, 0.048});

	final double[] shifts;
	final double[] amplitudes;

	private FatSpectrum(final double[] shifts, final double[] amplitudes)
	{
		double sum = 0.0;
		for (double a : amplitudes)
			sum += a;
		this.shifts = shifts;
		// The amplitudes are copied divided by their sum, so 2 and 6 become 0.25 and 0.75; the
		// shifts array is kept as passed in.
		this.amplitudes = new double[amplitudes.length];
		for (int i = 0; i < amplitudes.length; i++)
			this.amplitudes[i] = amplitudes[i] / sum;
	}

	/**
	 * Reads a spectrum from a file of lines, each the chemical shift (ppm) and relative amplitude of a peak; lines
	 * starting with # are comments.
	 *
	 * @param file the file.
	 * @return the spectrum.
	 * @throws IOException              if the file cannot be read.
	 * @throws ParseException           if a line is not two numbers.
	 * @throws InvalidArgumentException if there is no peak, or an amplitude is not positive.
	 */
	public static FatSpectrum fromFile(final File file) throws IOException, ParseException, InvalidArgumentException
	{
		final List<double[]> peaks = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new FileReader(file)))
		{
			String line;
			int lineNumber = 0;
			while ((line = reader.readLine()) != null)
			{
				lineNumber++;
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				// Fields are split on any run of whitespace or commas, so "-3.4, 0.693" and "-3.4
				// 0.693" both parse; fields past the second are ignored.
				final String[] fields = line.split("[\\s,]+");
				try
				{
					peaks.add(new double[] {Double.parseDouble(fields[0]), Double.parseDouble(fields[1])});
				}
				catch (NumberFormatException | ArrayIndexOutOfBoundsException e)
				{
					throw new ParseException("line " + lineNumber + " is not a shift and an amplitude", lineNumber);
				}
				// The negated test also rejects NaN, which a plain <= 0 comparison would let
				// through.
				if (!(peaks.get(peaks.size() - 1)[1] > 0.0))
					throw new InvalidArgumentException("the amplitude on line " + lineNumber + " is not positive");
			}
		}
		if (peaks.isEmpty())
			throw new InvalidArgumentException(file + " holds no fat peaks");
		final double[] shifts = new double[peaks.size()];
		final double[] amplitudes = new double[peaks.size()];
		for (int i = 0; i < shifts.length; i++)
		{
			shifts[i] = peaks.get(i)[0];
			amplitudes[i] = peaks.get(i)[1];
		}
		return new FatSpectrum(shifts, amplitudes);
	}

	/**
	 * @return the peaks, as "shift ppm (amplitude)" separated by commas.
	 */
	public String getPeaksDescription()
	{
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < this.shifts.length; i++)
			sb.append(i == 0 ? "" : ", ").append(this.shifts[i]).append(" ppm (")
				.append(Math.round(this.amplitudes[i] * 1000.0) / 1000.0).append(')');
		return sb.toString();
	}

	@Override
	public String toString()
	{
		return this.getPeaksDescription();
	}
}
