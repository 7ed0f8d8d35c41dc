/*
 * Base class of the fitted contrast-model results. It turns the fitted variables and RMS error
 * into text lines, and writeResults sends them either to a report generator opened from the
 * analysis window or, with no window, to standard output with an optional table of times and
 * values. Subclasses write the report body through writeReport, using the protected helpers to add
 * the worker's settings, an input-function graph and a measured-versus-fitted graph. Every graph's
 * time axis is sample index times the worker's timeBetweenImages.
 */
package com.velsavia.apps.perfusion;

import com.lowagie.text.DocumentException;
import com.velsavia.dynamic.AbstractDynamicFrame;
import com.velsavia.dynamic.DynamicResult;
import com.velsavia.plot.PlotPanel;
import com.velsavia.plot.XYPlot;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.ReportGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The result of fitting a dynamic contrast model to the concentration curve of a region, with its report.
 */
public abstract class AbstractDynamicContrastResult extends DynamicResult
{
	/**
	 * @param model       the model fitted.
	 * @param varValues   the fitted values of its variables.
	 * @param rmsError    the RMS error of the fit.
	 * @param fittedCurve the fitted curve, or null.
	 */
	protected AbstractDynamicContrastResult(final AbstractDynamicContrastModel model, final float[] varValues,
											final float rmsError, final float[] fittedCurve)
	{
		super(model, varValues, rmsError, fittedCurve);
	}

	/**
	 * Writes the body of the report of the result.
	 *
	 * @param generator the report generator.
	 * @param worker    the worker that fitted the model.
	 * @param points    the measured concentration curve.
	 * @param aif       the arterial input function.
	 * @throws DocumentException if the report cannot be written.
	 */
	public abstract void writeReport(ReportGenerator generator, AbstractDynamicWorker worker, float[] points,
									 ArterialInputFunction aif) throws DocumentException;

	/**
	 * @return a line for each fitted variable, then the RMS error.
	 */
	List<String> getResultLines()
	{
		// Builds one line per fitted value, as name=value unit at four decimal places, then the
		// RMS error line. The name and unit arrays must be at least as long as the fitted values.
		final List<String> lines = new ArrayList<>();
		final String[] names = this.getVarNames();
		final String[] units = this.getVarUnits();
		final float[] values = this.getFittedVarValues();
		for (int i = 0; i < values.length; i++)
			lines.add(names[i] + "=" + LocaleIndependentFormats.FOUR_DP_FORMAT.format(values[i]) + " " + units[i]);
		lines.add("RMS error=" + LocaleIndependentFormats.FOUR_DP_FORMAT.format(this.getRMSError()));
		return lines;
	}

	/**
	 * Reports the result: in the GUI, the user is offered a text or PDF report; otherwise the values (and, for a
	 * detailed result, the curves) are printed.
	 *
	 * @param statusListener the window of the analysis, or null.
	 * @param worker         the worker that fitted the model.
	 * @param points         the measured concentration curve.
	 * @param aif            the arterial input function.
	 * @param detailed       true to print the curves too.
	 * @throws IOException if the report cannot be written.
	 */
	public void writeResults(final AbstractDynamicFrame statusListener, final AbstractDynamicWorker worker,
							 final float[] points, final ArterialInputFunction aif, final boolean detailed)
			throws IOException
	{
		if (statusListener != null)
		{
			try
			{
				// The result lines go both to the generator's constructor and, below, as
				// paragraphs. When getInstance returns null, no report is written.
				final ReportGenerator generator = ReportGenerator.getInstance(statusListener, this.getResultLines(),
					this.getResultTitle(), worker.getProgName() + "Report");
				if (generator != null)
				{
					generator.addParagraph(this.getResultTitle());
					for (String line : this.getResultLines())
						generator.addParagraph(line);
					// The subclass body follows the title and value lines, so it always comes
					// after them in the report.
					this.writeReport(generator, worker, points, aif);
				}
			}
			catch (DocumentException e)
			{
				// Report-building failures are rethrown as IOException, so callers handle a single
				// exception type.
				throw new IOException(e.getMessage(), e);
			}
		}
		else
		{
			System.out.println("# " + this.getResultTitle());
			for (String line : this.getResultLines())
				System.out.println(line);
			if (detailed)
			{
				final float[] fitted = this.getFittedCurve();
				// Each row is time, measured value and, while i is within the fitted curve, the
				// fitted value; with timeBetweenImages 1.5, row 3 starts with 4.50.
				for (int i = 0; i < points.length; i++)
					System.out.println(LocaleIndependentFormats.TWO_DP_FORMAT.format(i * worker.timeBetweenImages) + " "
						+ points[i] + (fitted != null && i < fitted.length ? " " + fitted[i] : ""));
			}
		}
	}

	/**
	 * Adds the worker's settings to a report.
	 *
	 * @param generator the report generator.
	 * @param worker    the worker.
	 * @throws DocumentException if the report cannot be written.
	 */
	protected void addWorkerSettings(final ReportGenerator generator, final AbstractDynamicWorker worker)
			throws DocumentException
	{
		generator.addParagraph("Model=" + worker.model);
		generator.addParagraph("Sequence type=" + worker.sequenceType);
		generator.addParagraph("Time between images=" + worker.timeBetweenImages + " s");
		generator.addParagraph("Contrast arrival time=" + worker.contrastArrivalTime + " s");
		generator.addParagraph("Steady-state images=" + worker.nSteadyStates);
	}

	/**
	 * Adds a graph of the arterial input function to a report.
	 *
	 * @param generator the report generator.
	 * @param aif       the arterial input function.
	 * @param worker    the worker.
	 * @throws DocumentException if the report cannot be written.
	 */
	protected void addInputFunction(final ReportGenerator generator, final ArterialInputFunction aif,
									final AbstractDynamicWorker worker) throws DocumentException
	{
		// Samples the input function at the worker's image spacing, so its points line up with the
		// measured curves.
		final double[] values = aif.getValues(worker.timeBetweenImages);
		final PlotPanel graph = new PlotPanel(400, 250);
		graph.addSeries(new XYPlot(times(values.length, worker.timeBetweenImages), values,
			LocaleIndependentFormats.TWO_DP_FORMAT, LocaleIndependentFormats.FOUR_DP_FORMAT));
		graph.setXLabel("time after contrast arrival (s)");
		graph.setYLabel("concentration");
		generator.addGraph(graph, "Arterial input function");
	}

	/**
	 * Adds a graph of the measured and fitted curves to a report.
	 *
	 * @param generator the report generator.
	 * @param points    the measured concentration curve.
	 * @param worker    the worker.
	 * @throws DocumentException if the report cannot be written.
	 */
	protected void addCurves(final ReportGenerator generator, final float[] points, final AbstractDynamicWorker worker)
			throws DocumentException
	{
		final PlotPanel graph = new PlotPanel(400, 250);
		final double[] measured = new double[points.length];
		for (int i = 0; i < points.length; i++)
			measured[i] = points[i];
		final XYPlot measuredPlot = new XYPlot(times(points.length, worker.timeBetweenImages), measured,
			LocaleIndependentFormats.TWO_DP_FORMAT, LocaleIndependentFormats.FOUR_DP_FORMAT);
		// Measured values are drawn as symbols only and the fitted curve as a line, which matches
		// the graph's caption.
		measuredPlot.setLineVisible(false);
		measuredPlot.setSymbolVisible(true);
		graph.addSeries(measuredPlot);
		final float[] fitted = this.getFittedCurve();
		// With no fitted curve the graph shows only the measured symbols.
		if (fitted != null)
		{
			final double[] fittedValues = new double[fitted.length];
			for (int i = 0; i < fitted.length; i++)
				fittedValues[i] = fitted[i];
			graph.addSeries(new XYPlot(times(fitted.length, worker.timeBetweenImages), fittedValues,
				LocaleIndependentFormats.TWO_DP_FORMAT, LocaleIndependentFormats.FOUR_DP_FORMAT));
		}
		graph.setXLabel("time after contrast arrival (s)");
		graph.setYLabel("concentration");
		generator.addGraph(graph, "Measured (symbols) and fitted (line) concentration");
	}

	/**
	 * Returns n times spaced dt apart from zero: n=4 with dt=2 gives 0, 2, 4, 6.
	 */
	private static double[] times(final int n, final float dt)
	{
		final double[] t = new double[n];
		for (int i = 0; i < n; i++)
			t[i] = i * dt;
		return t;
	}
}
