/*
 * Holds an arterial input function as equally spaced concentrations from contrast arrival, linear
 * between samples and zero outside them. The read method parses a two-column text file, checks the
 * spacing, and drops or zero-pads samples so that index 0 falls at the arrival time. The write
 * method resamples the curve and prints it in the same format with the same time origin, so read
 * can take it back. The getValues, getArea and show methods all sample through getValue, so the
 * interpolation and zero-outside rules live in one place.
 */
package com.velsavia.apps.perfusion;

import com.velsavia.plot.PlotPanel;
import com.velsavia.plot.XYPlot;
import com.velsavia.util.LocaleIndependentFormats;

import java.awt.Component;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * An arterial input function: the concentration of contrast agent in arterial blood, sampled at equal steps of
 * time from the arrival of the contrast agent. Between samples it is linear, and after the last it is zero.
 */
public class ArterialInputFunction
{
	/**
	 * Seconds between the stored samples; always positive once constructed.
	 */
	private final float timeStep;
	/**
	 * Concentrations at times 0, timeStep, 2 timeStep, ... after arrival; at least two of them.
	 */
	private final float[] values;

	private ArterialInputFunction(final float timeStep, final float[] values)
	{
		// Written as a negated comparison so that NaN is rejected as well as zero and negative
		// steps.
		if (!(timeStep > 0.0F))
			throw new IllegalArgumentException("the time between arterial input function samples must be positive");
		if (values.length < 2)
			throw new IllegalArgumentException("the arterial input function needs at least 2 samples");
		this.timeStep = timeStep;
		// The array is cloned, so later changes to the caller's array do not alter this function.
		this.values = values.clone();
	}

	/**
	 * @param timeStep the time between samples (s).
	 * @param values   the concentrations.
	 * @return the arterial input function.
	 * @throws IllegalArgumentException if the time step is not positive or there are fewer than 2 samples.
	 */
	public static ArterialInputFunction newInstance(final float timeStep, final float[] values)
	{
		return new ArterialInputFunction(timeStep, values);
	}

	/**
	 * The same as {@link #newInstance}.
	 *
	 * @param timeStep the time between samples (s).
	 * @param values   the concentrations.
	 * @return the arterial input function.
	 * @throws IllegalArgumentException if the time step is not positive or there are fewer than 2 samples.
	 */
	public static ArterialInputFunction create(final float timeStep, final float[] values)
	{
		return newInstance(timeStep, values);
	}

	/**
	 * Reads an arterial input function written by {@link #write}: one line per sample, holding its time and
	 * concentration; lines starting with # are comments. The times count from the first image, so the samples
	 * before the arrival of the contrast agent are left out (and zeros stand for samples missing up to it).
	 *
	 * @param file        the file.
	 * @param arrivalTime the time of the image at which contrast arrives (s).
	 * @return the arterial input function, from contrast arrival.
	 * @throws IOException    if the file cannot be read, or its samples are not equally spaced in time.
	 * @throws ParseException if a line does not hold two numbers.
	 */
	public static ArterialInputFunction read(final File file, final float arrivalTime) throws IOException, ParseException
	{
		final List<float[]> samples = new ArrayList<>();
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
				// Splits on runs of whitespace or commas, so "5, 0.3" and "5 0.3" both parse;
				// fields after the second are ignored.
				final String[] fields = line.split("[\\s,]+");
				try
				{
					// A line with a single field makes fields[1] throw
					// ArrayIndexOutOfBoundsException, which is reported below as a ParseException.
					samples.add(new float[] {Float.parseFloat(fields[0]), Float.parseFloat(fields[1])});
				}
				catch (NumberFormatException | ArrayIndexOutOfBoundsException e)
				{
					throw new ParseException("line " + lineNumber + " of " + file + " is not a time and a value", lineNumber);
				}
			}
		}
		if (samples.size() < 2)
			throw new IOException(file + " holds fewer than 2 arterial input function samples");
		// The spacing comes from the first two samples alone; every other sample is then checked
		// against it.
		final float step = samples.get(1)[0] - samples.get(0)[0];
		// The tolerance is 1e-3 of the step, but never below 1e-3 s: with a 5 s step, times may
		// stray 0.005 s from 0, 5, 10, ...
		for (int i = 0; i < samples.size(); i++)
			if (Math.abs(samples.get(i)[0] - samples.get(0)[0] - i * step) > 1.0e-3F * Math.max(step, 1.0F))
				throw new IOException("the samples in " + file + " are not equally spaced in time");
		// Index of the sample nearest the arrival time. With samples at 0, 5, 10, ... and arrival
		// 30, first is 6 and samples 0 to 5 are dropped; with samples from 10 and arrival 0, first
		// is -2 and values[0] and values[1] stay zero.
		final int first = Math.round((arrivalTime - samples.get(0)[0]) / step);
		final float[] values = new float[Math.max(samples.size() - first, 0)];
		for (int i = Math.max(-first, 0); i < values.length; i++)
			values[i] = samples.get(i + first)[1];
		// Too few samples after arrival, or a step that is not positive, fail in the constructor
		// and are reported as an IOException naming the file.
		try
		{
			return new ArterialInputFunction(step, values);
		}
		catch (IllegalArgumentException e)
		{
			throw new IOException(file + ": " + e.getMessage());
		}
	}

	/**
	 * Writes the arterial input function, sampled at a time step, one line of time and concentration per sample;
	 * the times count from the first image, as {@link #read} takes them.
	 *
	 * @param timeStep    the time step (s).
	 * @param arrivalTime the time of the image at which contrast arrives (s).
	 * @param file        the file.
	 * @throws IOException if the file cannot be written.
	 */
	public void write(final float timeStep, final float arrivalTime, final File file) throws IOException
	{
		// Times are written as arrivalTime + i timeStep, so they count from the first image, as
		// read expects.
		final double[] samples = this.getValues(timeStep);
		try (PrintStream out = new PrintStream(file))
		{
			out.println("# arterial input function: time (s), concentration");
			for (int i = 0; i < samples.length; i++)
				out.println(LocaleIndependentFormats.FOUR_DP_FORMAT.format(arrivalTime + i * timeStep) + " " + samples[i]);
			// PrintStream does not throw on write failures, so checkError is the only way to find
			// out about them.
			if (out.checkError())
				throw new IOException("could not write " + file);
		}
	}

	/**
	 * Samples the arterial input function, by linear interpolation, over its duration.
	 *
	 * @param timeStep the time between samples (s).
	 * @return the concentrations at times 0, timeStep, 2 timeStep, ...
	 */
	public double[] getValues(final float timeStep)
	{
		// Duration spans the stored samples only; the zero tail after the last sample is never
		// sampled.
		final float duration = (this.values.length - 1) * this.timeStep;
		// The 1e-4 keeps rounding error from dropping the final sample: 10 samples 5 s apart give
		// a 45 s duration, so a 5 s step yields floor(9.0001) + 1 = 10 samples and a 2 s step
		// yields 23 samples, ending at 44 s.
		final double[] samples = new double[(int)Math.floor(duration / timeStep + 1.0e-4) + 1];
		for (int i = 0; i < samples.length; i++)
			samples[i] = this.getValue(i * timeStep);
		return samples;
	}

	/**
	 * The same as {@link #getValues}.
	 *
	 * @param timeStep the time between samples (s).
	 * @return the concentrations at times 0, timeStep, 2 timeStep, ...
	 */
	public double[] getConcentrations(final float timeStep)
	{
		return this.getValues(timeStep);
	}

	/**
	 * Gets the area under the arterial input function, by the trapezium rule over its samples at a time step.
	 *
	 * @param timeStep the time between samples (s).
	 * @param nSamples the number of samples to take.
	 * @return the area.
	 */
	public double getArea(final float timeStep, final int nSamples)
	{
		double area = 0.0;
		// Sums nSamples - 1 trapezia, so nSamples of 0 or 1 gives 0; times past the last sample
		// add nothing, because getValue returns 0 there.
		for (int i = 1; i < nSamples; i++)
			area += 0.5 * (this.getValue((i - 1) * timeStep) + this.getValue(i * timeStep)) * timeStep;
		return area;
	}

	/**
	 * @param time the time after contrast arrival (s).
	 * @return the concentration at that time.
	 */
	double getValue(final double time)
	{
		// Example: with a 5 s step, time 7 gives position 1.4, i = 1 and f = 0.4, so the result is
		// 0.6 values[1] + 0.4 values[2].
		final double position = time / this.timeStep;
		final int i = (int)Math.floor(position);
		// Negative times, and times at or beyond one step past the last sample, give zero.
		if (i < 0 || i >= this.values.length)
			return 0.0;
		// The last sample has no neighbour to interpolate with, so only its exact index returns
		// it.
		if (i == this.values.length - 1)
			return this.values[i];
		final double f = position - i;
		return (1.0 - f) * this.values[i] + f * this.values[i + 1];
	}

	/**
	 * Shows the arterial input function in a graph beside a window.
	 *
	 * @param parent               the window.
	 * @param timeBetweenImages    the time between images (s).
	 * @param contrastArrivalIndex the index of the image at which contrast arrives.
	 */
	public void show(final Component parent, final float timeBetweenImages, final int contrastArrivalIndex)
	{
		final double[] samples = this.getValues(timeBetweenImages);
		final double[] times = new double[samples.length];
		for (int i = 0; i < samples.length; i++)
			times[i] = (contrastArrivalIndex + i) * timeBetweenImages;
		// The dialog is built later on the Swing event thread; the sample and time arrays are
		// computed beforehand on the calling thread.
		SwingUtilities.invokeLater(() -> {
			// The dialog's owner is the parent itself if it is a window, or else the window that
			// contains it.
			final JDialog dialog = new JDialog(parent instanceof Window ? (Window)parent
				: SwingUtilities.getWindowAncestor(parent), "Arterial Input Function");
			final PlotPanel graph = new PlotPanel(400, 250);
			graph.addSeries(new XYPlot(times, samples, LocaleIndependentFormats.TWO_DP_FORMAT,
				LocaleIndependentFormats.FOUR_DP_FORMAT));
			graph.setXLabel("time (s)");
			graph.setYLabel("concentration");
			dialog.getContentPane().add(graph);
			dialog.pack();
			dialog.setLocationRelativeTo(parent);
			dialog.setVisible(true);
		});
	}
}
