/*
 * Groups the correlates of a GLM with the time units of their phases and an optional haemodynamic
 * response function, and builds their regressors. getDesign computes the response kernel once for
 * the scan spacing. It then hands that same kernel, or null, to each correlate's own getDesign,
 * giving one row per correlate in the order given.
 */
package com.velsavia.dynamic;

import com.velsavia.util.InvalidArgumentException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The correlates of a GLM, with the time units in which their phases are given and the haemodynamic response
 * function (if any) with which they are convolved.
 */
public class GLMCorrelates
{
	/**
	 * The units in which the phases of a correlate are given.
	 */
	public enum TUnits
	{
		/** Scan numbers, the first scan being scan 1. */
		SCAN,
		/** Time in seconds, the first scan starting at t=0. */
		TIME;

		/**
		 * @param name the name of the units, as written by {@link #toString()}.
		 * @return the units.
		 * @throws InvalidArgumentException if the name is not that of any units.
		 */
		public static TUnits getInstance(final String name) throws InvalidArgumentException
		{
			// Matching ignores case and surrounding spaces; toString is not overridden, so the
			// names matched are the constant names, e.g. " time " gives TIME.
			for (TUnits units : values())
				if (units.toString().equalsIgnoreCase(name.trim()))
					return units;
			throw new InvalidArgumentException("unknown time units: " + name);
		}
	}

	final Correlate[] correlates;
	final TUnits tUnits;
	final HRFParams hrfParams;

	/**
	 * @param correlates the correlates.
	 * @param tUnits     the time units of their phases.
	 * @param hrfParams  the haemodynamic response function, or null for none.
	 * @throws InvalidArgumentException if two correlates have the same name.
	 */
	public GLMCorrelates(final Correlate[] correlates, final TUnits tUnits, final HRFParams hrfParams)
			throws InvalidArgumentException
	{
		// Every pair is compared once, so a clash is found whatever the order; names are compared
		// exactly, case included.
		for (int i = 0; i < correlates.length; i++)
			for (int j = 0; j < i; j++)
				if (correlates[i].name.equals(correlates[j].name))
					throw new InvalidArgumentException("two correlates are named " + correlates[i].name);
		// The array copy is shallow: the Correlate objects themselves are still shared with the
		// caller.
		this.correlates = correlates.clone();
		this.tUnits = tUnits;
		this.hrfParams = hrfParams;
	}

	/**
	 * @param doc the document.
	 * @return an HRF element, or null if there is no haemodynamic response function.
	 */
	Element getHRFElement(final Document doc)
	{
		return this.hrfParams == null ? null : this.hrfParams.getElement(doc);
	}

	/**
	 * Gets the regressors of the correlates over a series, convolved with the haemodynamic response function.
	 *
	 * @param nScans            the number of scans.
	 * @param timeBetweenImages the time between scans, in seconds.
	 * @return one array of nScans values per correlate.
	 * @throws InvalidArgumentException if a phase does not fit the series.
	 */
	float[][] getDesign(final int nScans, final float timeBetweenImages) throws InvalidArgumentException
	{
		// The kernel depends only on the parameters and the scan spacing, so one copy serves all
		// correlates instead of being rebuilt for each.
		final float[] hrf = this.hrfParams == null ? null : HRFPanel.getHRF(this.hrfParams, timeBetweenImages);
		final float[][] design = new float[this.correlates.length][];
		for (int c = 0; c < this.correlates.length; c++)
			design[c] = this.correlates[c].getDesign(nScans, timeBetweenImages, this.tUnits, hrf);
		return design;
	}
}
