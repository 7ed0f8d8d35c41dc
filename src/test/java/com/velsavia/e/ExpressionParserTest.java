package com.velsavia.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

/**
 * Expressions of image parameters parsed, evaluated and differentiated, and syntax errors reported with their
 * positions.
 */
public class ExpressionParserTest
{
	@Test
	public void expressionsOfParametersAreEvaluated() throws Exception
	{
		final Parameter a = new Parameter("image1", 0.0);
		final Parameter b = new Parameter("image2", 0.0);
		final ExpressionParser parser = new ExpressionParser();
		parser.setParameters(Arrays.asList(a, b));
		final Expression ratio = parser.parse("image1 / image2 * 100 - 2^3^2 / 64 + -1");
		a.setValue(3.0);
		b.setValue(4.0);
		assertEquals(75.0 - 8.0 - 1.0, ratio.evaluate(), 1e-12);
		b.setValue(2.0);
		assertEquals(150.0 - 8.0 - 1.0, ratio.evaluate(), 1e-12);
		final Expression gauss = parser.parse("2*exp(-pow((image1-1)/2, 2)) + max(sqrt(image2), 1.5e0) + pi*0");
		a.setValue(1.0);
		assertEquals(2.0 + 1.5, gauss.evaluate(), 1e-12);
		// d/da (a*a + 3a) = 2a + 3
		final Expression d = parser.parse("image1*image1 + 3*image1").differentiate(a).reduce();
		a.setValue(5.0);
		assertEquals(13.0, d.evaluate(), 1e-12);
		// d/da a^2 = 2a, also where log a is undefined
		final Expression square = parser.parse("image1^2").differentiate(a);
		a.setValue(-1.0);
		assertEquals(-2.0, square.evaluate(), 1e-12);
		// every function the parser takes is differentiated, as the central difference shows
		for (String f : new String[] {"abs(image1 - 1)", "tan(image1)", "asin(image1)", "acos(image1)", "atan(image1)",
									  "atan2(image1, image2)", "min(image1, image2)", "max(image1, 2*image2)"})
		{
			final Expression e = parser.parse(f);
			b.setValue(0.4);
			a.setValue(0.3 + 1e-6);
			final double above = e.evaluate();
			a.setValue(0.3 - 1e-6);
			final double below = e.evaluate();
			a.setValue(0.3);
			assertEquals(f, (above - below) / 2e-6, e.differentiate(a).evaluate(), 1e-6);
		}
		// at a tie of arguments that do not depend on the variable, min's derivative is 0
		a.setValue(2.0);
		b.setValue(2.0);
		assertEquals(0.0, parser.parse("min(image2, 2)").differentiate(a).evaluate(), 0.0);
		assertTrue(parser.parse("2*(3+4)").reduce().isConstant());
		assertTrue(ExpressionParser.isReservedName("exp"));
	}

	@Test
	public void syntaxErrorsAreReportedWithTheirPosition()
	{
		final ExpressionParser parser = new ExpressionParser();
		parser.setParameters(Arrays.asList(new Parameter("x", 1.0)));
		final String[][] cases = {{"x + * 2", "4"}, {"(x + 2", "6"}, {"x + y", "4"}, {"x 2", "2"}, {"exp(x", "5"}};
		for (String[] c : cases)
			try
			{
				parser.parse(c[0]);
				fail("parsed " + c[0]);
			}
			catch (ParseException2 e)
			{
				assertTrue(c[0] + ": " + e.getMessage(), e.getMessage().endsWith("at position " + c[1]));
			}
	}
}
