/*
 * Gives the other package's parameter type this package's name, passing the name and starting
 * value straight to it.
 */
package com.velsavia.expression;

/**
 * A parameter of an expression, under the name that some callers give {@link com.velsavia.e.Parameter}.
 */
public class Parameter extends com.velsavia.e.Parameter
{
	/**
	 * @param name  the parameter's name, as it appears in expressions.
	 * @param value its initial value.
	 */
	public Parameter(final String name, final double value)
	{
		super(name, value);
	}
}
