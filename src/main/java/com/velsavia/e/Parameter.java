/*
 * A mutable named value that serves both as a differentiation variable and as a leaf of parsed
 * expressions. The parser hands out the registered instance itself, so setValue changes the result
 * of every expression that contains it.
 */
package com.velsavia.e;

import com.velsavia.expression.Variable;

/**
 * A named parameter of an expression, whose value may be set between evaluations.
 */
public class Parameter extends Variable implements Expression
{
	private double value;

	/**
	 * @param name  the parameter's name, as it appears in expressions.
	 * @param value its initial value.
	 */
	public Parameter(final String name, final double value)
	{
		super(name);
		this.value = value;
	}

	@Override
	public double getValue()
	{
		return this.value;
	}

	/**
	 * @param value the parameter's new value.
	 */
	public void setValue(final double value)
	{
		this.value = value;
	}

	@Override
	public double evaluate()
	{
		return this.value;
	}

	@Override
	public boolean isConstant()
	{
		// Always false, so reduce never folds a parameter into a constant and later value changes
		// still take effect.
		return false;
	}

	@Override
	public Expression differentiate(final Variable var)
	{
		// Compared by identity: a different Parameter with the same name differentiates to 0.
		return new ExpressionParser.Constant(var == this ? 1.0 : 0.0);
	}

	@Override
	public Expression reduce()
	{
		return this;
	}

	@Override
	public String toJava()
	{
		// Generated Java refers to the name, so it compiles only where a variable of that name is
		// in scope.
		return this.getName();
	}
}
