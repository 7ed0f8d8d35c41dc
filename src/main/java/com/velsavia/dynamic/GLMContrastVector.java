/*
 * Holds a named set of weights, one per correlate, and writes a set of contrasts to a
 * ContrastVectors element with one ContrastVector child each. The weights are copied on the way in
 * and on the way out, so the held array never changes after construction.
 */
package com.velsavia.dynamic;

import com.velsavia.util.InvalidArgumentException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A named contrast vector of a GLM: one weight for each correlate, whose weighted sum of the fitted betas is
 * tested.
 */
public class GLMContrastVector
{
	private final String name;
	private final float[] weights;

	/**
	 * @param name    the name of the contrast.
	 * @param weights the weights, one per correlate.
	 * @throws InvalidArgumentException if there are no weights, or all are zero.
	 */
	public GLMContrastVector(final String name, final float[] weights) throws InvalidArgumentException
	{
		// An empty array also leaves allZero true and is rejected, just like an array of only
		// zeros.
		boolean allZero = true;
		for (float w : weights)
			if (w != 0.0F)
				allZero = false;
		if (allZero)
			throw new InvalidArgumentException("contrast vector " + name + " has no non-zero weights");
		this.name = name;
		this.weights = weights.clone();
	}

	/**
	 * @return the name of the contrast.
	 */
	public String getName()
	{
		return this.name;
	}

	/**
	 * @return the weights.
	 */
	public float[] getWeights()
	{
		return this.weights.clone();
	}

	/**
	 * @param contrasts the contrast vectors.
	 * @param doc       the document.
	 * @return a ContrastVectors element holding the contrast vectors.
	 */
	static Element getContrastsElement(final GLMContrastVector[] contrasts, final Document doc)
	{
		final Element element = doc.createElement(GLMSpec.CONTRAST_VECTORS_ELEMENT_NAME);
		for (GLMContrastVector contrast : contrasts)
		{
			final Element vectorElement = doc.createElement(GLMSpec.CONTRAST_VECTOR_ELEMENT_NAME);
			final StringBuilder sb = new StringBuilder();
			for (float w : contrast.weights)
				sb.append(sb.length() == 0 ? "" : ",").append(w);
			vectorElement.setAttribute(GLMSpec.CONTRAST_WEIGHTS_ATTRIBUTE_NAME, sb.toString());
			// The name goes into child text rather than an attribute.
			final Element nameElement = doc.createElement(GLMSpec.NAME_NAME);
			nameElement.setTextContent(contrast.name);
			vectorElement.appendChild(nameElement);
			element.appendChild(vectorElement);
		}
		return element;
	}
}
