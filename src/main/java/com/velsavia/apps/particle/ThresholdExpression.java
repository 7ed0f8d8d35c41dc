/*
 * Parses a voxel test of the form "op number [AND|OR op number]..." into three parallel lists,
 * then evaluates it strictly from left to right with no precedence between AND and OR. Parsing is
 * case-insensitive and splits on runs of whitespace. The text as given is kept only for display.
 * Equality and the hash depend on the parsed lists, not on the text.
 */
package com.velsavia.apps.particle;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A test of a voxel's value, such as "GT 0" or "GE 100 AND LT 200": comparisons (GT, GE, LT, LE, EQ, NE)
 * with a number, joined by AND or OR and worked from left to right.
 */
public class ThresholdExpression
{
	/** The comparisons. */
	private static final String[] OPERATORS = {"GT", "GE", "LT", "LE", "EQ", "NE"};

	/** The operator of each comparison, as an index into OPERATORS. */
	private final List<Integer> operators = new ArrayList<Integer>();

	/** The number of each comparison. */
	private final List<Double> values = new ArrayList<Double>();

	/** Whether each comparison after the first is joined by AND (true) or OR (false). */
	private final List<Boolean> ands = new ArrayList<Boolean>();

	/** The expression as given. */
	private final String text;

	private ThresholdExpression(final String text)
	{
		this.text = text;
	}

	/**
	 * Parses an expression.
	 *
	 * @param text the expression.
	 * @return the expression.
	 * @throws ParseException if the text is not a valid expression.
	 */
	public static ThresholdExpression parse(final String text) throws ParseException
	{
		if (text == null)
			throw new ParseException("no threshold expression", 0);
		ThresholdExpression result = new ThresholdExpression(text.trim());
		// Upper-casing lets "gt 0 and lt 5" parse. An empty or blank text splits into a single
		// empty token and so fails as incomplete.
		String[] tokens = text.trim().toUpperCase(Locale.ROOT).split("\\s+");
		int i = 0;
		while (true)
		{
			// Each comparison needs an operator token and a number token, so a trailing AND or OR,
			// or an operator with no number, lands here. The offset given to ParseException is a
			// token index, not a character position.
			if (i + 1 >= tokens.length)
				throw new ParseException("incomplete threshold expression \"" + text + "\"", i);
			int op = java.util.Arrays.asList(OPERATORS).indexOf(tokens[i]);
			if (op < 0)
				throw new ParseException("unknown comparison \"" + tokens[i] + "\" in \"" + text + "\"", i);
			try
			{
				// Double.valueOf takes any Java number syntax, such as "1e3" or "-2.5".
				result.values.add(Double.valueOf(tokens[i + 1]));
			}
			catch (NumberFormatException e)
			{
				throw new ParseException("invalid number \"" + tokens[i + 1] + "\" in \"" + text + "\"", i + 1);
			}
			result.operators.add(op);
			i += 2;
			// Ending exactly after a number is the only way to return, so the ands list always
			// holds one fewer entry than operators.
			if (i == tokens.length)
				return result;
			if (!tokens[i].equals("AND") && !tokens[i].equals("OR"))
				throw new ParseException("expected AND or OR, not \"" + tokens[i] + "\" in \"" + text + "\"", i);
			result.ands.add(tokens[i].equals("AND"));
			i++;
		}
	}

	/**
	 * Tests a value.
	 *
	 * @param value the value.
	 * @return true if the value satisfies the expression.
	 */
	public boolean accepts(final double value)
	{
		// Left to right, with no precedence: "GT 0 OR LT -5 AND NE 3" is ((v>0)||(v<-5))&&(v!=3),
		// so the value 3 gives (true||false)&&false, which is false.
		boolean result = compare(0, value);
		for (int i = 1; i < this.operators.size(); i++)
			result = this.ands.get(i - 1) ? result && compare(i, value) : result || compare(i, value);
		return result;
	}

	private boolean compare(final int i, final double value)
	{
		double v = this.values.get(i);
		// The case numbers follow the order of OPERATORS: 0 is GT, 1 is GE, and so on through NE
		// at 5.
		switch (this.operators.get(i))
		{
			case 0: return value > v;
			case 1: return value >= v;
			case 2: return value < v;
			case 3: return value <= v;
			case 4: return value == v;
			default: return value != v;
		}
	}

	@Override
	public boolean equals(final Object o)
	{
		// The original text is not compared, so "gt 0" and "GT   0" are equal.
		return o instanceof ThresholdExpression && ((ThresholdExpression) o).operators.equals(this.operators) &&
			((ThresholdExpression) o).values.equals(this.values) && ((ThresholdExpression) o).ands.equals(this.ands);
	}

	@Override
	public int hashCode()
	{
		// The ands list is left out of the hash. This keeps it consistent with equals, but "GT 0
		// AND LT 5" and "GT 0 OR LT 5" hash alike.
		return this.values.hashCode() + 31 * this.operators.hashCode();
	}

	@Override
	public String toString()
	{
		return this.text;
	}
}
