/*
 * Separates water and fat over a block of voxels in two passes. The first pass takes every voxel
 * above the threshold and grid-searches field offsets across range ppm and the T2* values. It
 * calls fit without an output array and keeps the pair with the least residual. The second pass
 * median-filters that field map within each slice, then calls fit again at the smoothed field and
 * stored T2* and fills five output maps from the amplitudes. fit, t2Values and smooth share only
 * the final settings from the constructor, and solve allocates all its working arrays, so each
 * call is independent of earlier ones.
 */
package com.velsavia.apps.qfat;

import com.velsavia.fourier.FitException;
import com.velsavia.image.DoubleComplex;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.util.Arrays;

/**
 * Separates water and fat in multi-echo images. The signal at echo time t is modelled as
 * (W + F &Sigma;<sub>k</sub> a<sub>k</sub> e<sup>i2&pi;f<sub>k</sub>t</sup>) e<sup>i2&pi;&psi;t</sup>
 * e<sup>-t/T2*</sup>, with fat peaks f<sub>k</sub> from the {@link FatSpectrum} and field offset &psi;. For each
 * voxel the field offset (searched over the given range) and T<sub>2</sub>* (searched between its limits) with the
 * least residual are found, the water and fat amplitudes W and F being fitted by linear least squares at each;
 * the field map is then smoothed ({@link B0Smoothness}) and W and F fitted again at the smoothed field.
 */
class FatWaterSolver
{
	/**
	 * The field grid has 201 points with both ends of the range included; the 8 T2* values are
	 * used only when both limits are given.
	 */
	private static final int N_FIELD_STEPS = 200;
	private static final int N_T2_STEPS = 8;

	private final double larmorFrequency;
	private final int columns, rows, allocSlices;
	private final float[] echoTimes;
	private final FatSpectrum spectrum;
	private final double range;
	private final B0Smoothness smoothness;
	private final Float minT2, maxT2;
	private final boolean magnitudeFitting, reverseAssignments, zeroBackground;
	private final MonitorWorker worker;

	/**
	 * @param larmorFrequency    the Larmor frequency of water (Hz).
	 * @param columns            the number of columns.
	 * @param rows               the number of rows.
	 * @param allocSlices        the number of slices solved at once.
	 * @param sliceCount         the number of slice locations.
	 * @param echoTimes          the echo times (s).
	 * @param spectrum           the fat spectrum.
	 * @param range              the range of field offsets searched (ppm).
	 * @param smoothness         the smoothness of the field map.
	 * @param maxGraphNodes      the most nodes of a graph of the field map (not used by this solver).
	 * @param minT2              the least T<sub>2</sub>* searched (s), or null for no decay.
	 * @param maxT2              the greatest T<sub>2</sub>* searched (s), or null for no decay.
	 * @param magnitudeFitting   true to give the water and fat as the magnitudes of the fitted amplitudes' real
	 *                           parts' sum, rather than the amplitudes' moduli.
	 * @param reverseAssignments true to swap the water and fat images.
	 * @param zeroBackground     true to zero the outputs of voxels below the threshold, else to give their signal as
	 *                           water.
	 * @param worker             the worker, polled for cancellation.
	 * @param verbose            true for messages.
	 * @throws InvalidArgumentException if there are fewer than 3 echoes.
	 */
	FatWaterSolver(final Double larmorFrequency, final int columns, final int rows, final int allocSlices,
				   final int sliceCount, final float[] echoTimes, final FatSpectrum spectrum, final Double range,
				   final B0Smoothness smoothness, final int maxGraphNodes, final Float minT2, final Float maxT2,
				   final boolean magnitudeFitting, final boolean reverseAssignments, final boolean zeroBackground,
				   final MonitorWorker worker, final boolean verbose) throws InvalidArgumentException
	{
		if (echoTimes.length < 3)
			throw new InvalidArgumentException("fat-water separation needs at least 3 echoes");
		// Example: at 63.87e6 Hz a shift of -3.40 ppm becomes about -217 Hz.
		this.larmorFrequency = larmorFrequency / 1.0e6; // in MHz, so that a shift in ppm times it is in Hz
		this.columns = columns;
		this.rows = rows;
		this.allocSlices = allocSlices;
		// The echo times are cloned, so later changes to the caller's array cannot affect the
		// fits.
		this.echoTimes = echoTimes.clone();
		this.spectrum = spectrum;
		this.range = range;
		this.smoothness = smoothness;
		this.minT2 = minT2;
		this.maxT2 = maxT2;
		this.magnitudeFitting = magnitudeFitting;
		this.reverseAssignments = reverseAssignments;
		this.zeroBackground = zeroBackground;
		this.worker = worker;
	}

	/**
	 * @return the suffixes of the output images, in the order of {@link #solve}'s results.
	 */
	static String[] getOutputSuffixes()
	{
		return new String[] {"water", "fat", "fatFraction", "B0", "T2star"};
	}

	/**
	 * Separates the water and fat.
	 *
	 * @param data       the signal, [echo][voxel] over whole slices.
	 * @param pixelXSize the pixel width (mm).
	 * @param pixelYSize the pixel height (mm).
	 * @param pixelZSize the slice spacing (mm).
	 * @param threshold  voxels whose greatest signal is below this are background.
	 * @param progress   the progress so far.
	 * @return the water, fat, fat fraction (%), field offset (Hz) and T<sub>2</sub>* (ms) of each voxel.
	 * @throws FitException       if the fat and water cannot be told apart at these echo times.
	 * @throws CancelledException if the worker is cancelled.
	 */
	float[][] solve(final DoubleComplex[][] data, final float pixelXSize, final float pixelYSize,
					final float pixelZSize, final double threshold, final int progress)
			throws FitException, CancelledException
	{
		final int nEchoes = this.echoTimes.length;
		final int nVoxels = data[0].length;
		final float[][] result = new float[5][nVoxels];
		// The fat shifts are converted from ppm to Hz once here rather than for every voxel.
		final double[] fatShifts = new double[this.spectrum.shifts.length];
		for (int k = 0; k < fatShifts.length; k++)
			fatShifts[k] = this.spectrum.shifts[k] * this.larmorFrequency;
		final double[] fields = new double[N_FIELD_STEPS + 1];
		for (int i = 0; i <= N_FIELD_STEPS; i++)
			fields[i] = (-this.range / 2.0 + this.range * i / N_FIELD_STEPS) * this.larmorFrequency;
		final double[] t2s = this.t2Values();
		final boolean[] foreground = new boolean[nVoxels];
		final double[] fieldMap = new double[nVoxels];
		final double[] t2Map = new double[nVoxels];
		final double[] sr = new double[nEchoes], si = new double[nEchoes];
		for (int v = 0; v < nVoxels; v++)
		{
			// Cancellation is polled once every 1000 voxels.
			if (v % 1000 == 0 && this.worker != null)
				this.worker.checkCancelled();
			double max = 0.0;
			for (int e = 0; e < nEchoes; e++)
			{
				sr[e] = data[e][v].getReal();
				si[e] = data[e][v].getImag();
				max = Math.max(max, data[e][v].getMod());
			}
			// A voxel is foreground only if its largest echo modulus is above both the threshold
			// and zero, so an all-zero voxel stays background even with a negative threshold.
			foreground[v] = max > threshold && max > 0.0;
			if (!foreground[v])
				continue;
			// fit returns MAX_VALUE for a singular system, and the strict < never accepts that, so
			// a voxel where every fit is singular keeps the initial 0 field and T2*.
			double best = Double.MAX_VALUE;
			for (double field : fields)
				for (double t2 : t2s)
				{
					final double residual = this.fit(sr, si, field, t2, fatShifts, null);
					if (residual < best)
					{
						best = residual;
						fieldMap[v] = field;
						t2Map[v] = t2;
					}
				}
		}
		// Smoothing must wait until the first pass is complete, since each voxel's median uses its
		// neighbours' fields.
		final double[] smoothed = this.smooth(fieldMap, foreground, nVoxels);
		final double[] amplitudes = new double[4];
		for (int v = 0; v < nVoxels; v++)
		{
			if (!foreground[v])
			{
				// Background voxels give the first echo's modulus as water, or as fat when
				// reversed, unless zeroBackground leaves them 0; their other outputs stay 0.
				if (!this.zeroBackground)
					result[this.reverseAssignments ? 1 : 0][v] = (float)data[0][v].getMod();
				continue;
			}
			for (int e = 0; e < nEchoes; e++)
			{
				sr[e] = data[e][v].getReal();
				si[e] = data[e][v].getImag();
			}
			// The refit uses the smoothed field but the unsmoothed best T2*.
			this.fit(sr, si, smoothed[v], t2Map[v], fatShifts, amplitudes);
			float water, fat;
			if (this.magnitudeFitting)
			{
				// Both complex amplitudes are projected onto the phase of their sum W+F and the
				// magnitudes taken; W = (3,0) and F = (1,0) give phase 0, water 3 and fat 1.
				final double phase = Math.atan2(amplitudes[1] + amplitudes[3], amplitudes[0] + amplitudes[2]);
				water = (float)Math.abs(amplitudes[0] * Math.cos(phase) + amplitudes[1] * Math.sin(phase));
				fat = (float)Math.abs(amplitudes[2] * Math.cos(phase) + amplitudes[3] * Math.sin(phase));
			}
			else
			{
				water = (float)Math.hypot(amplitudes[0], amplitudes[1]);
				fat = (float)Math.hypot(amplitudes[2], amplitudes[3]);
			}
			if (this.reverseAssignments)
			{
				final float t = water;
				water = fat;
				fat = t;
			}
			result[0][v] = water;
			result[1][v] = fat;
			// The fat fraction is in percent, so water 3 and fat 1 give 25, and it is 0 when both
			// are 0.
			result[2][v] = water + fat > 0.0F ? 100.0F * fat / (water + fat) : 0.0F;
			result[3][v] = (float)smoothed[v];
			// An infinite T2* (no decay searched) is reported as 0; otherwise seconds are
			// converted to milliseconds.
			result[4][v] = Double.isInfinite(t2Map[v]) ? 0.0F : (float)(t2Map[v] * 1000.0);
		}
		return result;
	}

	/**
	 * The T<sub>2</sub>* values searched: infinity (no decay) unless both limits are set.
	 */
	private double[] t2Values()
	{
		if (this.minT2 == null || this.maxT2 == null)
			return new double[] {Double.POSITIVE_INFINITY};
		final double[] t2s = new double[N_T2_STEPS];
		for (int i = 0; i < N_T2_STEPS; i++)
			t2s[i] = this.minT2 * Math.pow(this.maxT2 / (double)this.minT2, i / (N_T2_STEPS - 1.0));
		return t2s;
	}

	/**
	 * Fits the water and fat amplitudes by linear least squares at a field offset and T<sub>2</sub>*.
	 *
	 * @param amplitudes if not null, set to the real and imaginary parts of the water and then the fat amplitude.
	 * @return the residual sum of squares.
	 */
	private double fit(final double[] sr, final double[] si, final double field, final double t2,
					   final double[] fatShifts, final double[] amplitudes)
	{
		// demodulated signal y and fat basis c (water basis is 1), both complex
		final int n = this.echoTimes.length;
		double aa = 0.0, bb = 0.0, abr = 0.0, abi = 0.0, ayr = 0.0, ayi = 0.0, byr = 0.0, byi = 0.0, yy = 0.0;
		for (int e = 0; e < n; e++)
		{
			final double t = this.echoTimes[e];
			// Dividing the signal by the decay and weighting each echo by decay squared gives the
			// same least squares as fitting the decaying model directly.
			final double decay = Double.isInfinite(t2) ? 1.0 : Math.exp(-t / t2);
			final double phase = -2.0 * Math.PI * field * t;
			// Rotating by -2πψt removes the field phase, which leaves y = W + F·c to fit.
			final double yr = (sr[e] * Math.cos(phase) - si[e] * Math.sin(phase)) / decay;
			final double yi = (sr[e] * Math.sin(phase) + si[e] * Math.cos(phase)) / decay;
			double cr = 0.0, ci = 0.0;
			for (int k = 0; k < fatShifts.length; k++)
			{
				// c is the fat basis at this echo time, the sum of a_k e^{i2πf_k t}, whose modulus
				// is at most 1 because the amplitudes sum to 1.
				cr += this.spectrum.amplitudes[k] * Math.cos(2.0 * Math.PI * fatShifts[k] * t);
				ci += this.spectrum.amplitudes[k] * Math.sin(2.0 * Math.PI * fatShifts[k] * t);
			}
			final double w = decay * decay;
			aa += w;
			bb += w * (cr * cr + ci * ci);
			abr += w * cr;             // conj(1) * c
			abi += w * ci;
			ayr += w * yr;             // conj(1) * y
			ayi += w * yi;
			byr += w * (cr * yr + ci * yi);   // conj(c) * y
			byi += w * (cr * yi - ci * yr);
			yy += w * (yr * yr + yi * yi);
		}
		// solve [aa, conj(ab); ab, bb] [W; F] = [ay; by], where ab = sum conj(c)... as Hermitian 2x2
		final double det = aa * bb - (abr * abr + abi * abi);
		// When the water and fat bases are nearly parallel at these echo times, det falls below a
		// tolerance relative to aa·bb, and returning MAX_VALUE keeps such a point from ever
		// winning the search.
		if (det <= 1.0e-12 * aa * bb)
			return Double.MAX_VALUE;
		// W = (bb ay - ab by) / det, F = (aa by - conj(ab) ay) / det, with ab = sum c (the (1,2) entry)
		final double wr = (bb * ayr - (abr * byr - abi * byi)) / det;
		final double wi = (bb * ayi - (abr * byi + abi * byr)) / det;
		final double fr = (aa * byr - (abr * ayr + abi * ayi)) / det;
		final double fi = (aa * byi - (abr * ayi - abi * ayr)) / det;
		if (amplitudes != null)
		{
			amplitudes[0] = wr;
			amplitudes[1] = wi;
			amplitudes[2] = fr;
			amplitudes[3] = fi;
		}
		// residual = yy - Re(conj(x) . rhs)
		return yy - (wr * ayr + wi * ayi + fr * byr + fi * byi);
	}

	/**
	 * Median-filters the field map over the foreground, within each slice.
	 */
	private double[] smooth(final double[] fieldMap, final boolean[] foreground, final int nVoxels)
	{
		final int r = this.smoothness.radius;
		// Radius 0 returns the input array itself, not a copy; solve only reads it.
		if (r == 0)
			return fieldMap;
		// The filter reads from fieldMap and writes into the copy, so already filtered voxels
		// never feed into their neighbours' medians.
		final double[] result = fieldMap.clone();
		final int perSlice = this.columns * this.rows;
		final double[] window = new double[(2 * r + 1) * (2 * r + 1)];
		for (int v = 0; v < nVoxels; v++)
		{
			// Background voxels keep their unfiltered field.
			if (!foreground[v])
				continue;
			// Voxels are stored slice by slice, row by row; with 4 columns and 3 rows, v = 17 is
			// slice 1, row 1, column 1.
			final int slice = v / perSlice, row = (v % perSlice) / this.columns, col = v % this.columns;
			int n = 0;
			for (int dy = -r; dy <= r; dy++)
				for (int dx = -r; dx <= r; dx++)
				{
					final int y = row + dy, x = col + dx;
					// Only foreground neighbours inside the same slice count, so n is at least 1
					// (the voxel itself) and background zeros never enter the window.
					if (y >= 0 && y < this.rows && x >= 0 && x < this.columns
						&& foreground[slice * perSlice + y * this.columns + x])
						window[n++] = fieldMap[slice * perSlice + y * this.columns + x];
				}
			Arrays.sort(window, 0, n);
			// For an even count the upper of the two middle values is taken: the sorted values 1,
			// 2, 3, 4 give 3.
			result[v] = window[n / 2];
		}
		return result;
	}
}
