/*
 * Base for a named variable: subclasses supply the current value, while the name, fixed at
 * construction, is both getName's result and the printed form.
 */
package com.velsavia.expression;

/**
 * A named variable of an expression, with respect to which the expression may be differentiated.
 */
public abstract class Variable
{
	private final String name;

	/**
	 * @param name the variable's name.
	 */
	protected Variable(final String name)
	{
		this.name = name;
	}

	/**
	 * @return the variable's name.
	 */
	public String getName()
	{
		return this.name;
	}

	/**
	 * @return the variable's current value.
	 */
	public abstract double getValue();

	@Override
	public String toString()
	{
		return this.name;
	}
}
