/*
 * Converts the signal of a dynamic contrast series to contrast agent concentration for each kind
 * of acquisition. getInstance finds a type by name, and getConcentration checks its inputs before
 * converting. CT and SQ are converted linearly and T2 by a log ratio. SR, IR and FLASH go through
 * relaxation rates: relativeSignal gives the signal over M0 at a given rate, and getR1 inverts
 * that, so the concentration is the rise in R1 over its baseline divided by the relaxivity.
 */
package com.velsavia.apps.perfusion;

import com.velsavia.fourier.FitException;
import com.velsavia.util.InvalidArgumentException;

/**
 * The kinds of acquisition of a dynamic contrast series, each with its conversion of signal to contrast agent
 * concentration.
 */
public enum SequenceType
{
	/** T2*- or T2-weighted (bolus tracking): S = S0 exp(-r C TE). */
	T2("T2"),
	/** Saturation recovery: S = M0 (1 - exp(-TD R1)). */
	SR("SR"),
	/** Inversion recovery: S = M0 |1 - 2 exp(-TI R1)|. */
	IR("IR"),
	/** Spoiled gradient echo: S = M0 sin(a) (1 - E) / (1 - cos(a) E), E = exp(-TR R1). */
	FLASH("FLASH"),
	/** Computed tomography: the signal rises linearly with concentration. */
	CT("CT"),
	/** Semi-quantitative: the signal rises linearly with concentration. */
	SQ("SQ");

	private final String name;

	SequenceType(final String name)
	{
		this.name = name;
	}

	/**
	 * @param name the name of a sequence type.
	 * @return the sequence type.
	 * @throws IllegalArgumentException if the name is not that of a sequence type.
	 */
	public static SequenceType getInstance(final String name)
	{
		// Matching ignores case and surrounding spaces, so " flash " gives FLASH.
		for (SequenceType type : values())
			if (type.name.equalsIgnoreCase(name.trim()))
				return type;
		throw new IllegalArgumentException("unknown sequence type: " + name);
	}

	@Override
	public String toString()
	{
		return this.name;
	}

	/**
	 * Converts a signal to a contrast agent concentration.
	 *
	 * @param signal             the signal.
	 * @param baselineSignal     the pre-contrast signal.
	 * @param modelParams        the kind of reference image, or null if there is none.
	 * @param referenceIntensity the reference image's intensity (the equilibrium signal), used when modelParams is
	 *                           set.
	 * @param relaxivity         the relaxivity of the contrast agent (mM<sup>-1</sup>s<sup>-1</sup>), or the rise
	 *                           in signal for 1 mM.
	 * @param baselineT1         the pre-contrast T<sub>1</sub> (s).
	 * @param repetitionTime     the echo, delay, inversion or repetition time of the sequence (s).
	 * @param flipAngle          the flip angle (radians).
	 * @return the concentration (mM).
	 * @throws FitException             if the signal cannot be converted.
	 * @throws InvalidArgumentException if the relaxivity or a time is not positive.
	 */
	public float getConcentration(final double signal, final double baselineSignal, final ModelParams modelParams,
								  final double referenceIntensity, final float relaxivity, final float baselineT1,
								  final float repetitionTime, final float flipAngle)
			throws FitException, InvalidArgumentException
	{
		// Written as !(x > 0) so that NaN fails along with zero and negative values; CT and SQ
		// skip the time check because their conversion uses no time.
		if (!(relaxivity > 0.0F))
			throw new InvalidArgumentException("the relaxivity must be positive");
		if (this != CT && this != SQ && !(repetitionTime > 0.0F))
			throw new InvalidArgumentException("the sequence time must be positive");
		switch (this)
		{
			case CT:
			case SQ:
				// Example: a signal of 150 over a baseline of 100 with relaxivity 25 gives 2 mM.
				return (float)((signal - baselineSignal) / relaxivity);
			case T2:
				if (signal <= 0.0F || baselineSignal <= 0.0F)
					throw new FitException("non-positive signal");
				// Example: a signal falling to 1/e of baseline, with relaxivity 10 and echo time
				// 0.05 s, gives 1 / 0.5 = 2 mM.
				return (float)(-Math.log(signal / baselineSignal) / (relaxivity * repetitionTime));
			default:
				final double r10 = 1.0 / baselineT1;
				// M0 is the reference intensity when a reference kind is given; otherwise it is
				// derived by taking the baseline signal to sit at the pre-contrast rate 1/T1.
				final double m0 = modelParams != null ? referenceIntensity
					: baselineSignal / this.relativeSignal(r10, repetitionTime, flipAngle);
				return (float)((this.getR1(signal / m0, repetitionTime, flipAngle) - r10) / relaxivity);
		}
	}

	/**
	 * The signal relative to the equilibrium signal at a relaxation rate, for the T<sub>1</sub>-weighted types.
	 */
	private double relativeSignal(final double r1, final float time, final float flipAngle)
	{
		final double e = Math.exp(-time * r1);
		switch (this)
		{
			case SR:
				return 1.0 - e;
			case IR:
				return Math.abs(1.0 - 2.0 * e);
			default:
				return Math.sin(flipAngle) * (1.0 - e) / (1.0 - Math.cos(flipAngle) * e);
		}
	}

	/**
	 * The relaxation rate that gives a relative signal, for the T<sub>1</sub>-weighted types.
	 */
	private double getR1(final double relativeSignal, final float time, final float flipAngle) throws FitException
	{
		final double e;
		switch (this)
		{
			case SR:
				e = 1.0 - relativeSignal;
				break;
			case IR:
				e = (1.0 - relativeSignal) / 2.0;
				break;
			default:
				// Each case solves its signal equation for E = exp(-time R1): SR from rel = 1 - E;
				// IR from rel = 1 - 2E, taking the root with E at most one half; FLASH by
				// rearranging rel (1 - cos a E) = sin a (1 - E).
				final double s = Math.sin(flipAngle);
				e = (s - relativeSignal) / (s - relativeSignal * Math.cos(flipAngle));
				break;
		}
		// Only an E strictly between 0 and 1 gives a finite positive R1, and NaN fails too.
		// Example: SR with rel 0.5 and time 1 s gives E = 0.5 and R1 = ln 2, about 0.693 per s.
		if (!(e > 0.0 && e < 1.0))
			throw new FitException("signal out of range for a " + this.name + " sequence");
		return -Math.log(e) / time;
	}
}
