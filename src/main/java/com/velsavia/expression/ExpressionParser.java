/*
 * Parses an expression string with the inherited parser and returns the result as this package's
 * Expression. A parse failure is rethrown as this package's ParseException2, wrapping the
 * original.
 */
package com.velsavia.expression;

/**
 * The {@link com.velsavia.e.ExpressionParser}, under the name that some callers give it: it parses to an
 * {@link Expression} of this package.
 */
public class ExpressionParser extends com.velsavia.e.ExpressionParser
{
	@Override
	public Expression parse(final String expression)
			throws ParseException2
	{
		final com.velsavia.e.Expression e;
		try
		{
			e = super.parse(expression);
		}
		catch (com.velsavia.e.ParseException2 ex)
		{
			throw new ParseException2(ex);
		}
		// The returned object holds the parsed expression and forwards every call to it, so it
		// evaluates, differentiates and prints exactly as the parsed one does.
		return new Expression()
		{
			@Override
			public double evaluate()
			{
				return e.evaluate();
			}

			@Override
			public boolean isConstant()
			{
				return e.isConstant();
			}

			@Override
			public com.velsavia.e.Expression differentiate(final Variable var)
			{
				return e.differentiate(var);
			}

			@Override
			public com.velsavia.e.Expression reduce()
			{
				return e.reduce();
			}

			@Override
			public String toJava()
			{
				return e.toJava();
			}

			@Override
			public String toString()
			{
				return e.toString();
			}
		};
	}
}
