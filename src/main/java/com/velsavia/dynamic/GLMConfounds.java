/*
 * Builds the slow nuisance regressors of a GLM and moves their settings to and from XML. A
 * Confounds element is read by the Element constructor and written by getConfoundsElement in the
 * same form, so the two round-trip: an nCycles attribute plus an optional empty drift child.
 * getDesign turns the settings into rows of regressors, with the drift row first when present and
 * then one cosine row per cycle.
 */
package com.velsavia.dynamic;

import com.velsavia.util.InvalidArgumentException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The confounds of a GLM: an optional linear drift, and a number of low-frequency cosine cycles over the series,
 * which are fitted along with the correlates and the mean so that slow signal changes do not count as
 * activation.
 */
public class GLMConfounds
{
	final boolean linearDrift;
	final int nCycles;

	/**
	 * @param linearDrift true to fit a linear drift.
	 * @param nCycles     the number of cosine cycles to fit.
	 */
	public GLMConfounds(final boolean linearDrift, final int nCycles)
	{
		this.linearDrift = linearDrift;
		this.nCycles = nCycles;
	}

	/**
	 * Reads the confounds from a Confounds element of a {@link GLMSpec}.
	 *
	 * @param element the element.
	 * @throws InvalidArgumentException if the number of cycles is invalid.
	 */
	GLMConfounds(final Element element) throws InvalidArgumentException
	{
		// Any descendant element with the drift name turns the drift on, whatever its content,
		// because getElementsByTagName searches the whole subtree.
		this.linearDrift = element.getElementsByTagName(GLMSpec.LINEAR_DRIFT_ELEMENT_NAME).getLength() > 0;
		final String cycles = element.getAttribute(GLMSpec.N_CYCLES_ATTRIBUTE_NAME);
		try
		{
			this.nCycles = Integer.parseInt(cycles.trim());
		}
		catch (NumberFormatException e)
		{
			throw new InvalidArgumentException("invalid number of confound cycles: " + cycles);
		}
		// Zero cycles is allowed and gives no cosine rows; only negative counts are rejected.
		if (this.nCycles < 0)
			throw new InvalidArgumentException("invalid number of confound cycles: " + cycles);
	}

	/**
	 * @param doc the document.
	 * @return a Confounds element holding these confounds.
	 */
	Element getConfoundsElement(final Document doc)
	{
		final Element element = doc.createElement(GLMSpec.CONFOUNDS_ELEMENT_NAME);
		element.setAttribute(GLMSpec.N_CYCLES_ATTRIBUTE_NAME, Integer.toString(this.nCycles));
		if (this.linearDrift)
			element.appendChild(doc.createElement(GLMSpec.LINEAR_DRIFT_ELEMENT_NAME));
		return element;
	}

	/**
	 * Gets the confound regressors over a series.
	 *
	 * @param nScans the number of scans.
	 * @return one array of nScans values per confound.
	 */
	float[][] getDesign(final int nScans)
	{
		final float[][] design = new float[(this.linearDrift ? 1 : 0) + this.nCycles][nScans];
		int c = 0;
		if (this.linearDrift)
		{
			for (int t = 0; t < nScans; t++)
				design[c][t] = (t - (nScans - 1) / 2.0F) / nScans;
			c++;
		}
		// Cycle k puts k half-periods of a cosine across the series, sampled at scan midpoints;
		// for nScans = 4 and k = 1 the row runs from cos(π/8) ≈ 0.92 down to cos(7π/8) ≈ -0.92.
		for (int k = 1; k <= this.nCycles; k++, c++)
			for (int t = 0; t < nScans; t++)
				design[c][t] = (float)Math.cos(Math.PI * k * (t + 0.5) / nScans);
		return design;
	}
}
