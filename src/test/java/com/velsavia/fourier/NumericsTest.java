/*
 * Tests numerical routines against values that follow exactly from their inputs. The cases are
 * fitted curves, a recovered bias field, a decomposition that rebuilds its matrix, solutions that
 * satisfy their systems, hand-computed determinants and inverses, and splines and interpolators on
 * linear or periodic data.
 */
package com.velsavia.fourier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velsavia.image.DoubleComplex;
import com.velsavia.optimization.CostFunction;
import com.velsavia.optimization.NonLinearFitter;
import com.velsavia.util.BitSet;

import org.junit.Test;

/**
 * Least-squares fitting, singular value decomposition, matrix solution, splines and minimisation on small cases
 * with known answers.
 */
public class NumericsTest
{
	@Test
	public void fitsRecoverKnownCurves() throws Exception
	{
		// a weighted polynomial fit of a quadratic is exact
		final double[] x = {0, 1, 2, 3, 4};
		final double[] y = new double[5];
		for (int i = 0; i < 5; i++)
			y[i] = 2.0 - x[i] + 0.5 * x[i] * x[i];
		final PolyFitter poly = new PolyFitter(2, x, y, new double[]{1, 2, 1, 2, 1});
		// An exact quadratic makes the weights irrelevant: 2 - 10 + 0.5 * 100 = 42.
		assertEquals(2.0 - 10.0 + 50.0, poly.evaluate(10.0), 1e-6);
		// the non-linear fitter finds the amplitude and rate of an exponential decay
		final float[] t = {0, 1, 2, 3, 4, 5};
		final float[] s = new float[t.length];
		for (int i = 0; i < t.length; i++)
			s[i] = (float)(100.0 * Math.exp(-0.3 * t[i]));
		// eval receives the fitted parameters followed by the sample index in the last place,
		// which is why getNVars counts one more than the parameters.
		final CostFunction model = new CostFunction()
		{
			@Override
			public int getNVars()
			{
				return 3;
			}

			@Override
			public float eval(final float[] theta, final boolean verbose)
			{
				return (float)(theta[0] * Math.exp(-theta[1] * t[(int)theta[2]]));
			}
		};
		final float[] params = {50.0f, 0.1f};
		// fit updates params in place, which is what the assertions read.
		final NonLinearFitter fitter = new NonLinearFitter(null, s, null, model, params, new float[]{0.01f, 1e-4f});
		fitter.fit(200);
		assertEquals(100.0f, params[0], 0.01f);
		assertEquals(0.3f, params[1], 1e-4f);
		assertTrue(fitter.getChiSquared() < 1e-4);
		// a line with a transient that has died away: the transient's parameters barely change the curve, so the
		// system is singular until the damping makes it solvable, and the slope is still fitted
		final CostFunction line = new CostFunction()
		{
			@Override
			public int getNVars()
			{
				return 4;
			}

			@Override
			public float eval(final float[] theta, final boolean verbose)
			{
				return (float)(theta[0] * theta[3] + theta[1] * Math.exp(-theta[2] * (theta[3] + 1.0)));
			}
		};
		final float[] slope = {1.0f, 1.0f, 16.0f};
		new NonLinearFitter(null, new float[]{0, 2, 4, 6, 8, 10}, null, line, slope, new float[]{1e-3f, 1e-3f, 1e-3f})
			.fit(200);
		assertEquals(2.0f, slope[0], 1e-4f);
		// a Fermi function whose b is far smaller than its step: the derivative is taken over a step relative to b
		final float[] fermi = new float[31];
		for (int i = 0; i < fermi.length; i++)
			fermi[i] = (float)((1 + 1e-7) / (1 + 1e-7 * Math.exp(i)));
		final float[] ab = {0.8f, 1e-5f};
		new NonLinearFitter(null, fermi, null, new CostFunction()
		{
			@Override
			public int getNVars()
			{
				return 3;
			}

			@Override
			public float eval(final float[] theta, final boolean verbose)
			{
				return (float)((1 + theta[1]) / (1 + theta[1] * Math.exp(theta[0] * theta[2])));
			}
		}, ab, new float[]{1e-3f, 1e-3f}).fit(200);
		assertEquals(1.0f, ab[0], 1e-4f);
		// the simplex minimiser finds the minimum of a paraboloid
		final float[] start = {3.0f, -2.0f};
		final float[] min = new Optimiser(new Objective()
		{
			@Override
			public int getNVars()
			{
				return 2;
			}

			@Override
			public float eval(final float[] p, final boolean verbose)
			{
				// Minimum value 1 at (1, -0.5); the search starts from (3, -2).
				return (p[0] - 1.0f) * (p[0] - 1.0f) + 2.0f * (p[1] + 0.5f) * (p[1] + 0.5f) + 1.0f;
			}
		}, start, new float[]{1.0f, 1.0f}, 1e-7f, 1000).findMinimum();
		assertEquals(1.0f, min[0], 0.01f);
		assertEquals(-0.5f, min[1], 0.01f);
		// a linear bias field is recovered from the voxels of a mask
		final float[] field = new float[4 * 3 * 2];
		final BitSet mask = new BitSet(field.length);
		for (int v = 0; v < field.length; v++)
		{
			// The field is linear in column (v % 4) and slice (v / 12), with no row term; for
			// example v = 13 is column 1 of slice 1, giving 1 + 0.1 - 0.2 = 0.9.
			field[v] = 1.0f + 0.1f * (v % 4) - 0.2f * (v / 12);
			// Every third voxel, 8 of 24, is left out of the mask, yet the fitted field must match
			// there too.
			if (v % 3 != 0)
				mask.set(v);
		}
		final float[] fitted = new IntensityCorrection(field, 1, mask, 4, 3, 2, null).getCorrectionImage(0.0);
		for (int v = 0; v < field.length; v++)
			assertEquals(field[v], fitted[v], 1e-5f);
	}

	@Test
	public void matricesAreDecomposedInvertedAndSolved() throws Exception
	{
		final float[][] a = {{4, 1, 0}, {1, 3, 1}, {0, 1, 2}};
		// decompose overwrites its first argument, so a copy is passed and a is kept for
		// comparison.
		final float[][] u = {a[0].clone(), a[1].clone(), a[2].clone()};
		final float[] w = new float[3];
		final float[][] v = new float[3][3];
		SingularValueDecomposition.decompose(u, w, v);
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
			{
				double sum = 0.0;
				for (int k = 0; k < 3; k++)
					sum += u[i][k] * w[k] * v[j][k];
				assertEquals(a[i][j], sum, 1e-5);
			}
		final float[] b = {1, 2, 3};
		final float[] xs = SeriesDb.solve(a, b);
		for (int i = 0; i < 3; i++)
			assertEquals(b[i], a[i][0] * xs[0] + a[i][1] * xs[1] + a[i][2] * xs[2], 1e-5);
		// 4 * (3 * 2 - 1 * 1) - 1 * (1 * 2 - 1 * 0) = 20 - 2 = 18.
		assertEquals(18.0, MatrixSolver.determinant(new double[][]{{4, 1, 0}, {1, 3, 1}, {0, 1, 2}}), 1e-9);
		final double[][] m = {{0, 2}, {1, 1}};
		// Inverted in place: the determinant is -2, so the inverse is {{1, -2}, {-1, 0}} / -2,
		// whose first row is -0.5 and 1.
		SeriesDb.invert(m);
		assertEquals(-0.5, m[0][0], 1e-12);
		assertEquals(1.0, m[0][1], 1e-12);
		final double[][] m3 = {{2, 0, 0}, {0, 4, 0}, {1, 0, 1}};
		SeriesDb.invert3x3(m3);
		// Solving gives x0 = y0 / 2 and x2 = y2 - x0, so the inverse's [2][0] entry is -0.5.
		assertEquals(-0.5, m3[2][0], 1e-12);
		try
		{
			// The second row is twice the first, so the determinant is 0.
			MatrixSolver.invert(new double[][]{{1, 2}, {2, 4}});
			fail("inverted a singular matrix");
		}
		catch (FitException e)
		{
			assertTrue(SeriesDb.isSingular(new float[][]{{1, 2}, {2, 4}}));
		}
		try
		{
			// A cubic has four coefficients, which three points cannot fix.
			new PolyFitter(3, new double[]{0, 1, 2}, new double[]{0, 1, 2}, null);
			fail("fitted a cubic to 3 points");
		}
		catch (FitException e)
		{
			// expected
		}
	}

	@Test
	public void splinesPassThroughTheirPointsAndRepeatWhenCyclic()
	{
		// The points lie on y = 2x + 1 but are not in x order; the value 4 at 1.5 and the slope 2
		// show each y is matched to its x.
		final double[] x = {3, 0, 1, 2};
		final double[] y = {7, 1, 3, 5};
		final CubicSpline line = CubicSpline.create(x, y);
		assertEquals(4.0, line.evaluate(1.5), 1e-12);
		assertEquals(2.0, line.derivative(0.5), 1e-12);
		final double[] values = {0.0, 1.0, 0.0, -1.0};
		// Samples sit at 0, 1, 2 and 3, as evaluate(1.0) returning values[1] shows.
		final SplineEvaluator cyclic = new SplineEvaluator(0.0, 3.0, values, true);
		assertEquals(1.0, cyclic.evaluate(1.0), 1e-12);
		// The period is 4, one spacing beyond the 0-to-3 range, as the cycle runs from the last
		// sample back to the first; derivative and getDerivative agree at points one period apart.
		assertEquals(cyclic.evaluate(0.7), cyclic.evaluate(4.7), 1e-12);
		assertEquals(cyclic.derivative(0.0), cyclic.getDerivative(-4.0), 1e-12);
		final ComplexInterpolator ci = new ComplexInterpolator(0.0, 2.0, new DoubleComplex[]{new DoubleComplex(0, 2),
				new DoubleComplex(1, 4), new DoubleComplex(2, 6)}, false);
		// Real and imaginary parts are each linear in position, so at 1.5 they are 1.5 and 5.
		assertEquals(1.5, ci.interpolate(1.5).getReal(), 1e-12);
		assertEquals(5.0, ci.interpolate(1.5).getImag(), 1e-12);
	}
}
