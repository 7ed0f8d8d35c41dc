/*
 * Maps NIfTI-1 intent codes between the short stored in a header and enum constants. Lookup is a
 * linear scan over values() with NONE as the fallback, so a code outside the table reads as NONE
 * and is written back as 0.
 */
package com.velsavia.multisliceimage.Analyze;

/**
 * The NIfTI-1 intent codes: what the pixel values of an image mean.
 */
public enum NIFTIIntent
{
	NONE(0), CORREL(2), TTEST(3), FTEST(4), ZSCORE(5), CHISQ(6), BETA(7), BINOM(8), GAMMA(9),
	POISSON(10), NORMAL(11), FTEST_NONC(12), CHISQ_NONC(13), LOGISTIC(14), LAPLACE(15), UNIFORM(16),
	TTEST_NONC(17), WEIBULL(18), CHI(19), INVGAUSS(20), EXTVAL(21), PVAL(22), LOGPVAL(23),
	LOG10PVAL(24), ESTIMATE(1001), LABEL(1002), NEURONAME(1003), GENMATRIX(1004), SYMMATRIX(1005),
	DISPVECT(1006), VECTOR(1007), POINTSET(1008), TRIANGLE(1009), QUATERNION(1010), DIMLESS(1011);

	private final short code;

	NIFTIIntent(final int code)
	{
		// The constructor takes an int so the literals need no cast; every code fits in a short,
		// so the narrowing keeps the value.
		this.code = (short) code;
	}

	/** Returns the intent with the given code; unknown codes give NONE. */
	static NIFTIIntent getInstance(final short code)
	{
		for (NIFTIIntent intent : values())
			if (intent.code == code)
				return intent;
		return NONE;
	}

	/** Returns the code stored in a header. */
	short getCode()
	{
		return this.code;
	}
}
