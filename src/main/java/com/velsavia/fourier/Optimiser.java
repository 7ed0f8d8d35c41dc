/*
 * Minimises a function with the Nelder–Mead simplex method in float arithmetic. The public
 * constructors adapt an Objective into a CostFunction and delegate to the package-private
 * constructor. optimise turns a cancellation into a FitException, and minimise does the search.
 * minimise keeps n + 1 vertices and their values and each step replaces the worst vertex by
 * reflection, expansion or contraction, or else shrinks all vertices toward the best. The caller's
 * start array is overwritten with the best point found.
 */
package com.velsavia.fourier;

import com.velsavia.optimization.CostFunction;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

/**
 * Finds a minimum of an {@link Objective} by the downhill simplex method of Nelder and Mead. The search stops
 * when the function values at the simplex's vertices agree to a fractional tolerance.
 * <p>
 * When the search ends, the objective has last been evaluated at the best point found.
 */
public class Optimiser
{
	private final CostFunction objective;
	private final float[] start;
	private final float[] steps;
	private final float tolerance;
	private final int maxIterations;
	private final MonitorWorker worker;
	private final boolean verbose;

	/**
	 * @param objective     the function to minimise.
	 * @param start         the starting point.
	 * @param steps         the initial step along each variable.
	 * @param tolerance     the fractional tolerance on the function value.
	 * @param maxIterations the most iterations allowed.
	 * @throws InvalidArgumentException if the point or steps do not match the number of variables.
	 */
	public Optimiser(final Objective objective, final float[] start, final float[] steps, final float tolerance,
					 final int maxIterations)
			throws InvalidArgumentException
	{
		// Java requires the delegating call to come first, so the lengths are checked only after
		// the fields are set. Only this constructor checks them; callers of the others must make
		// start, steps and getNVars agree themselves.
		this(objective, start, steps, tolerance, maxIterations, (MonitorWorker)null, false);
		if (start.length != objective.getNVars() || steps.length != start.length)
			throw new InvalidArgumentException("expected " + objective.getNVars() + " starting values and steps");
	}

	/**
	 * @param objective     the function to minimise.
	 * @param start         the starting point; set to the minimum found by {@link #optimise()}.
	 * @param steps         the initial step along each variable.
	 * @param tolerance     the fractional tolerance on the function value.
	 * @param maxIterations the most iterations allowed.
	 * @param worker        a worker whose cancellation stops the search (may be null).
	 * @param verbose       if true, the objective is asked to print its progress.
	 */
	public Optimiser(final Objective objective, final float[] start, final float[] steps, final float tolerance,
					 final int maxIterations, final MonitorWorker worker, final boolean verbose)
	{
		// The anonymous adapter forwards each call to objective, so the search only ever deals
		// with a CostFunction.
		this(new CostFunction()
		{
			@Override
			public int getNVars()
			{
				return objective.getNVars();
			}

			@Override
			public float eval(final float[] params, final boolean verbose)
			{
				return objective.eval(params, verbose);
			}
		}, start, steps, tolerance, maxIterations, worker, verbose);
	}

	/**
	 * @param costFunction  the function to minimise.
	 * @param start         the starting point; set to the minimum found.
	 * @param steps         the initial step along each variable.
	 * @param tolerance     the fractional tolerance on the function value.
	 * @param maxIterations the most iterations allowed.
	 * @param worker        a worker whose cancellation stops the search (may be null).
	 * @param verbose       if true, the function is asked to print its progress.
	 */
	Optimiser(final CostFunction costFunction, final float[] start, final float[] steps, final float tolerance,
			  final int maxIterations, final MonitorWorker worker, final boolean verbose)
	{
		this.objective = costFunction;
		// Kept by reference: on convergence the best point is copied into this array.
		this.start = start;
		this.steps = steps;
		this.tolerance = tolerance;
		this.maxIterations = maxIterations;
		this.worker = worker;
		this.verbose = verbose;
	}

	/**
	 * Finds the minimum.
	 *
	 * @return the point of the minimum (also copied into the starting point).
	 * @throws FitException if the minimum is not found within the most iterations, or the search is cancelled.
	 */
	public float[] optimise()
			throws FitException
	{
		try
		{
			// minimise is package-private; this public path turns a cancellation into a
			// FitException that keeps it as the cause.
			return this.minimise();
		}
		catch (CancelledException e)
		{
			throw new FitException("cancelled", e);
		}
	}

	/**
	 * Finds the minimum.
	 *
	 * @return the point of the minimum (also copied into the starting point).
	 * @throws FitException       if the minimum is not found within the most iterations.
	 * @throws CancelledException if the search or an evaluation is cancelled.
	 */
	float[] minimise()
			throws FitException, CancelledException
	{
		final int n = this.start.length;
		final float[][] p = new float[n + 1][];
		final float[] y = new float[n + 1];
		// Vertex 0 is the start, and vertex i moves variable i-1 by its step. Start (1, 1) with
		// steps (0.5, 0.2) gives (1, 1), (1.5, 1) and (1, 1.2). Each vertex is a fresh clone, so
		// start itself is not changed here.
		for (int i = 0; i <= n; i++)
		{
			p[i] = this.start.clone();
			if (i > 0)
				p[i][i - 1] += this.steps[i - 1];
			y[i] = this.objective.eval(p[i], this.verbose);
		}
		for (int iteration = 0; ; iteration++)
		{
			// Cancellation is checked once per iteration, between evaluations.
			if (this.worker != null && this.worker.isCancelled())
				throw new CancelledException("cancelled");
			int best = 0, worst = 0, next;
			// Ties keep the lowest index. If all the values are equal, best and worst are both
			// vertex 0 and the spread test below ends the search.
			for (int i = 1; i <= n; i++)
			{
				if (y[i] < y[best])
					best = i;
				if (y[i] > y[worst])
					worst = i;
			}
			// the second-worst vertex
			next = best;
			for (int i = 0; i <= n; i++)
				if (i != worst && y[i] > y[next])
					next = i;
			// The search converges when 2|yw - yb| ≤ tol(|yw| + |yb|) + 1e-20. With tol 0.001, yw
			// 1.001 and yb 1.0, this gives 0.002 ≤ 0.002001, so it stops. The 1e-20 lets values
			// that are both 0 converge, and with no variables it returns at once.
			final double spread = 2.0 * Math.abs(y[worst] - y[best]);
			if (spread <= this.tolerance * (Math.abs(y[worst]) + Math.abs(y[best])) + 1.0e-20 || n == 0)
			{
				System.arraycopy(p[best], 0, this.start, 0, n);
				// Re-evaluating at the best point leaves the objective last evaluated there. A
				// clone is returned, so the result and start never share storage.
				this.objective.eval(this.start, this.verbose);
				return this.start.clone();
			}
			// The limit is checked after the convergence test, so a simplex that converges on the
			// last allowed check still returns; maxIterations 0 allows only the starting simplex.
			if (iteration >= this.maxIterations)
				throw new FitException("no convergence in " + this.maxIterations + " iterations");
			// centroid of all but the worst vertex
			final float[] centroid = new float[n];
			// Averages the n vertices other than the worst, dividing each term by n as it is
			// added.
			for (int i = 0; i <= n; i++)
				if (i != worst)
					for (int j = 0; j < n; j++)
						centroid[j] += p[i][j] / n;
			// Factor -1 reflects the worst vertex through the centroid (2c - w), -2 expands twice
			// as far (3c - 2w), and 0.5 contracts halfway back (c + (w - c)/2). With centroid 1
			// and worst 3 these give -1, -3 and 2.
			final float[] reflected = this.along(centroid, p[worst], -1.0f);
			final float yr = this.objective.eval(reflected, this.verbose);
			// The reflection beat the best vertex, so an expansion is tried as well, and the
			// better of the two points replaces the worst.
			if (yr < y[best])
			{
				final float[] expanded = this.along(centroid, p[worst], -2.0f);
				final float ye = this.objective.eval(expanded, this.verbose);
				if (ye < yr)
					this.replace(p, y, worst, expanded, ye);
				else
					this.replace(p, y, worst, reflected, yr);
			}
			else if (yr < y[next])
				this.replace(p, y, worst, reflected, yr);
			else
			{
				// The reflection did not beat the second-worst. If it at least beats the worst it
				// replaces it first, so the contraction that follows runs from the centroid toward
				// the reflected point and is judged against yr.
				if (yr < y[worst])
					this.replace(p, y, worst, reflected, yr);
				final float[] contracted = this.along(centroid, p[worst], 0.5f);
				final float yc = this.objective.eval(contracted, this.verbose);
				// A contraction that does not beat the current worst value leads to the shrink,
				// which re-evaluates the n vertices that move.
				if (yc < y[worst])
					this.replace(p, y, worst, contracted, yc);
				else
					// shrink towards the best vertex
					for (int i = 0; i <= n; i++)
						if (i != best)
						{
							// p[best] is never written, so every vertex moves toward the same
							// fixed point. The arrays can be changed in place because along and
							// clone give each vertex its own array.
							for (int j = 0; j < n; j++)
								p[i][j] = 0.5f * (p[i][j] + p[best][j]);
							y[i] = this.objective.eval(p[i], this.verbose);
						}
			}
		}
	}

	/**
	 * Finds the minimum; the same as {@link #optimise()}.
	 *
	 * @return the point of the minimum.
	 * @throws FitException if the minimum is not found within the most iterations.
	 */
	public float[] findMinimum()
			throws FitException
	{
		return this.optimise();
	}

	/**
	 * The point centroid + factor * (vertex - centroid).
	 */
	private float[] along(final float[] centroid, final float[] vertex, final float factor)
	{
		// Always builds a new array, so a vertex stored by replace never shares storage with the
		// centroid or with another vertex.
		final float[] r = new float[centroid.length];
		for (int j = 0; j < r.length; j++)
			r[j] = centroid[j] + factor * (vertex[j] - centroid[j]);
		return r;
	}

	private void replace(final float[][] p, final float[] y, final int i, final float[] point, final float value)
	{
		// Stores the array itself, not a copy.
		p[i] = point;
		y[i] = value;
	}
}
