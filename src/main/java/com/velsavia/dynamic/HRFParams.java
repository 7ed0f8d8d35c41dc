/*
 * Holds the seven numbers that shape a haemodynamic response kernel and moves them to and from an
 * HRF element. The public constructor checks that the delays, dispersions, ratio and kernel length
 * are positive and that the onset falls inside the kernel. The element constructor parses the
 * attributes and passes them through those same checks, while DEFAULT is built by the private
 * constructor without them. getElement writes the attributes under the names the element
 * constructor reads, and Double.toString text parses back to the same double, so a written element
 * reads back to equal values.
 */
package com.velsavia.dynamic;

import com.velsavia.util.InvalidArgumentException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The parameters of a haemodynamic response function: the difference of a response and an undershoot Gamma
 * function (see {@link HRFPanel#getHRF}). Times are in seconds.
 */
public final class HRFParams
{
	/**
	 * The usual parameters: response delay 6 s, undershoot delay 16 s, dispersions 1, ratio 6, no onset, and a
	 * kernel 32 s long.
	 */
	public static final HRFParams DEFAULT = new HRFParams(6.0, 1.0, 16.0, 1.0, 6.0, 0.0, 32.0, true);

	public final double responseDelay;
	public final double responseDispersion;
	public final double undershootDelay;
	public final double undershootDispersion;
	public final double responseUndershootRatio;
	public final double onset;
	public final double kernelLength;

	/**
	 * @param responseDelay           the delay of the response, in seconds.
	 * @param responseDispersion      the dispersion of the response.
	 * @param undershootDelay         the delay of the undershoot, in seconds.
	 * @param undershootDispersion    the dispersion of the undershoot.
	 * @param responseUndershootRatio the ratio of the response to the undershoot.
	 * @param onset                   the onset, in seconds.
	 * @param kernelLength            the length of the kernel, in seconds.
	 * @throws InvalidArgumentException if a parameter is out of range.
	 */
	public HRFParams(double responseDelay, double responseDispersion, double undershootDelay,
					 double undershootDispersion, double responseUndershootRatio, double onset, double kernelLength)
			throws InvalidArgumentException
	{
		// The fields are set first by the private constructor and only then checked; a failed
		// check throws, so no instance with out-of-range values leaves this constructor.
		this(responseDelay, responseDispersion, undershootDelay, undershootDispersion, responseUndershootRatio,
			onset, kernelLength, true);
		check("response delay", responseDelay);
		check("response dispersion", responseDispersion);
		check("undershoot delay", undershootDelay);
		check("undershoot dispersion", undershootDispersion);
		check("response to undershoot ratio", responseUndershootRatio);
		check("kernel length", kernelLength);
		// The onset may be zero but must be strictly below the kernel length: with a 32 s kernel
		// an onset of 32 is rejected and 31.9 accepted.
		if (onset < 0.0 || onset >= kernelLength)
			throw new InvalidArgumentException("invalid HRF onset (" + onset + "): must be from 0 to the kernel length");
	}

	private HRFParams(double responseDelay, double responseDispersion, double undershootDelay,
					  double undershootDispersion, double responseUndershootRatio, double onset, double kernelLength,
					  boolean unchecked)
	{
		this.responseDelay = responseDelay;
		this.responseDispersion = responseDispersion;
		this.undershootDelay = undershootDelay;
		this.undershootDispersion = undershootDispersion;
		this.responseUndershootRatio = responseUndershootRatio;
		this.onset = onset;
		this.kernelLength = kernelLength;
	}

	/**
	 * Reads the parameters from the attributes of an HRF element of a {@link GLMSpec}.
	 *
	 * @param element the element.
	 * @throws InvalidArgumentException if an attribute is missing or invalid.
	 */
	HRFParams(final Element element) throws InvalidArgumentException
	{
		// Attribute names here must match those written by getElement; routing through the public
		// constructor means values read from a document get the same range checks.
		this(read(element, "ResponseDelay"), read(element, "ResponseDispersion"), read(element, "UndershootDelay"),
			read(element, "UndershootDispersion"), read(element, "ResponseUndershootRatio"),
			read(element, "onsetSeconds"), read(element, "kernelLengthSeconds"));
	}

	private static double read(final Element element, final String name) throws InvalidArgumentException
	{
		try
		{
			// A missing attribute or non-numeric text fails to parse, and the error reports the
			// attribute's name and raw text.
			return Double.parseDouble(element.getAttribute(name));
		}
		catch (NumberFormatException e)
		{
			throw new InvalidArgumentException("invalid HRF " + name + ": " + element.getAttribute(name));
		}
	}

	private static void check(final String name, final double value) throws InvalidArgumentException
	{
		// Written as a negated comparison so that NaN, which fails every comparison, is rejected
		// along with zero and negatives.
		if (!(value > 0.0))
			throw new InvalidArgumentException("invalid HRF " + name + " (" + value + "): must be positive");
	}

	/**
	 * @param doc the document.
	 * @return an HRF element holding these parameters.
	 */
	Element getElement(final Document doc)
	{
		final Element element = doc.createElement(GLMSpec.HRF_ELEMENT_NAME);
		element.setAttribute("ResponseDelay", Double.toString(this.responseDelay));
		element.setAttribute("UndershootDelay", Double.toString(this.undershootDelay));
		element.setAttribute("ResponseDispersion", Double.toString(this.responseDispersion));
		element.setAttribute("UndershootDispersion", Double.toString(this.undershootDispersion));
		element.setAttribute("ResponseUndershootRatio", Double.toString(this.responseUndershootRatio));
		element.setAttribute("onsetSeconds", Double.toString(this.onset));
		element.setAttribute("kernelLengthSeconds", Double.toString(this.kernelLength));
		return element;
	}
}
