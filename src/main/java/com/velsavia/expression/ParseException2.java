/*
 * Rewraps a parse failure of the other package under this package's name; the constructor is
 * package-private, so only code here, such as ExpressionParser, creates it.
 */
package com.velsavia.expression;

/**
 * Exception thrown when an expression string cannot be parsed, under the name that some callers give
 * {@link com.velsavia.e.ParseException2}.
 */
public class ParseException2 extends com.velsavia.e.ParseException2
{
	/**
	 * @param cause the parse error, whose message (with the position of the error) this takes.
	 */
	ParseException2(final com.velsavia.e.ParseException2 cause)
	{
		super(cause);
	}
}
