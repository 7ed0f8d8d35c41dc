/*
 * Fits a Gamma distribution to float samples by maximum likelihood: the constructor averages the
 * finite samples and their logarithms, then refines the shape with Newton steps that use
 * finite-difference digamma and trigamma, and stores the shape and the shape divided by the sample
 * mean. cdf passes both stored values to GammaDistribution.pdf. main fits the built-in SAMPLE_DATA
 * and prints the two parameters, exiting with the unit-test failure status if the fit throws.
 */
package com.velsavia.disease;

import com.velsavia.fourier.GammaDistribution;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.InvalidArgumentException;

/**
 * A class to compute a maximum-likelihood Gamma PDF for a set of samples.
 */
class GammaPDF
{
  final double shape;
  final double scale;

  /**
   * Upper bound on Newton steps; once it is reached, the current estimate is kept even if it has
   * not converged.
   */
  private static final int MAX_ITERATIONS = 1000;

  GammaPDF(final float[] samples)
          throws InvalidArgumentException
  {
    // mean and mean log of the finite samples
    final int nSamples = samples.length;
    double m1 = 0.0D;
    double m2 = 0.0D;

    int nValidSamples = 0;
    for (int i = 0; i < nSamples; i++)
    {
      // NaN and infinite samples are skipped and do not count towards nValidSamples, so they do
      // not affect either mean.
      if (!Float.isNaN(samples[i]) && !Float.isInfinite(samples[i]))
      {
        // Zero is rejected as well as negative values, because the logarithm on the next lines
        // needs a strictly positive argument.
        if (samples[i] <= 0.0f)
          throw new InvalidArgumentException("illegal negative sample value for Gamma PDF: " + samples[i]);
        m1 += (double) samples[i];
        m2 += (StrictMath.log(samples[i]));
        nValidSamples ++;
      }
    }
    // If no sample is finite, nValidSamples is zero and both means become NaN.
    m1 /= (double) nValidSamples;
    m2 /= (double) nValidSamples;

    // Log of the mean minus the mean of the logs; it is at least zero and reaches zero only when
    // all valid samples are equal.
    final double g = StrictMath.log(m1) - m2;
    // For a large shape k, log(k) minus digamma(k) is about 1/(2k), so 1/(2g) is a first guess;
    // for example, g = 0.01 gives a starting shape of 50.
    double start = 0.5D / g;
    double b = start;
    // Far from any positive start, so the loop test passes on the first pass.
    double bOld = -1000.0D;
    int nIterations = 0;

    // Newton iteration for the shape parameter
    while (StrictMath.abs(bOld - b) > 1e-4D && nIterations < MAX_ITERATIONS)
    {
      bOld = b;
      double A1 = 1.0D / bOld;

      double h4 = GammaPDF.digamma(bOld);
      // Likelihood equation for the shape: zero when log(b) minus digamma(b) equals g.
      double g2 = -g + StrictMath.log(bOld) - h4;
      double h5 = GammaPDF.trigamma(bOld);
      // Derivative of g2 with respect to b.
      double g3 = A1 - h5;
      // Newton step taken on 1/b rather than on b: with u = 1/b, the step u + g2/(b*b*g3) is the
      // same as b - g2/g3 but expressed through the reciprocal.
      b = 1.0D / (A1 + g2 / (bOld * bOld * g3));

      // A step that lands at or below zero cannot be a shape, so the iteration restarts from a
      // larger guess; each restart raises start again by 25%, and restarts still count towards
      // MAX_ITERATIONS.
      if (b <= 0.0D)
      {
        // restart with a new estimate, 25% larger than the previous starting estimate
        start *= 1.25D;
        b = start;
      }

      nIterations++;
    }

    this.shape = b;
    // Shape over mean; with shape 50 and mean 1.1 this gives about 45.5.
    this.scale = b / m1;
  }

  /**
   * Evaluates the fitted Gamma distribution at a single value.
   * <p>
   * @param x  the value to evaluate the distribution at.
   * <p>
   * @return  the value of the distribution.
   */
  double cdf(float x)
  {
    // Returns the density from GammaDistribution.pdf for the stored shape and scale, not an
    // integral.
    return GammaDistribution.pdf(this.shape, this.scale, x);
  }

  /**
   * Step size shared by both finite-difference derivatives below.
   */
  private static final double DIFSTP = 1e-6D;

  /**
   * Calculates the Digamma function.
   *
   * @param    x    the function parameter.
   *
   * @return   the value of the Digamma function.
   */
  private static double digamma(double x)
  {
    // Forward difference of logGamma, so the result carries an error of about half the step times
    // the trigamma value.
    return (GammaDistribution.logGamma(x + GammaPDF.DIFSTP) - GammaDistribution.logGamma(x)) / GammaPDF.DIFSTP;
  } // digamma()


  /**
   * Calculates the Trigamma function.
   *
   * @param    x    the function parameter.
   *
   * @return   the value of the Trigamma function.
   */
  private static double trigamma(double x)
  {
    // Forward difference of the finite-difference digamma, which makes this a second difference of
    // logGamma divided by the squared step and more sensitive to rounding than digamma.
    return (digamma(x + GammaPDF.DIFSTP) - digamma(x)) / GammaPDF.DIFSTP;
  } // trigamma()


  @Override
  public String toString()
  {
    return "GammaPDF a=" + this.shape + " b=" + this.scale;
  }

  /**
   * Runs the fit on the fixed sample set as a self-check.
   */
  public static void main(String[] args)
  {
    GammaPDF distribution;
    try
    {
      distribution = new GammaPDF(SAMPLE_DATA);
      System.out.println("a=" + distribution.shape + " b=" + distribution.scale);
    }
    catch (InvalidArgumentException e)
    {
      System.err.println(GammaPDF.class + " FAILED: " + e.getMessage());
      // Any InvalidArgumentException, such as one caused by a non-positive sample, ends the
      // process with the unit-test failure exit status.
      System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
    }
  }

  /**
   * Fixed input used only by main.
   */
  private static final float[] SAMPLE_DATA =
          {1.0227288f,1.1735142f,1.116888f,1.2310032f,1.0855131f,1.1249982f,
                  1.0809788f,1.1679811f,1.0867215f,1.2303728f,1.3039377f,1.1324079f,
                  1.2313529f,1.1336164f,1.2130005f,1.2898299f,1.2148588f,1.2329623f,
                  1.3574915f,1.3661902f,1.3674213f,1.3042839f,1.1514627f,1.1543523f,
                  1.2516451f,1.1448786f,1.3128179f,1.2745905f,1.3309834f,1.2745272f,
                  1.031867f,1.0468705f,1.0586414f,1.2867085f,1.0318049f,1.1037536f,
                  1.1087003f,1.0793939f,1.2310691f,1.2473803f,1.1018745f,0.9724473f,
                  0.98773783f,1.1110502f,1.1337873f,1.1329184f,1.1828966f,1.1753403f,
                  1.030538f,1.0789684f,1.1374304f,1.2119687f,1.255322f,1.2302767f,
                  1.085462f,1.0556468f,1.1619436f,1.1795244f,1.2254714f,1.1138551f,
                  1.3591988f,1.2172666f,1.189506f,1.2030816f,1.2051243f,1.2277347f,
                  1.0407071f,0.96358174f,0.98607135f,0.9039068f,1.0112302f,0.9500242f,
                  0.9681431f,0.9383839f,0.93988013f,1.1366487f,1.0909702f,1.1324044f,
                  1.090826f,0.92893505f,0.90348375f,0.88654685f,0.8713106f,1.2834154f,
                  1.3377166f,0.84675336f,0.8782154f,1.0348278f,1.187539f,1.2527633f,
                  0.9515647f,1.1448362f,1.0386645f,1.0670972f,0.8894663f,0.8789168f,
                  1.1504f,1.2851738f,1.3015617f,1.21633f,1.2164572f,1.1999264f,
                  1.0562847f,1.2238537f,1.3330681f,1.0552984f,0.9584575f,0.9523879f,
                  1.0760558f,1.2356818f,1.2652136f,0.9969172f,1.0142417f,0.972879f,
                  1.3148834f,1.0584743f,1.0769666f,1.0772587f,1.006515f,1.1493181f,
                  1.2572873f,1.3313242f,1.3006632f,1.2586671f,0.9030481f,0.92681825f,
                  1.0423183f,1.1026171f,1.0977473f,1.0294949f,1.0303893f,1.3274251f,
                  1.3314867f,1.2478032f,1.3002915f,1.3290162f,1.3070705f,1.3573684f,
                  1.3847047f,1.3322767f,1.2733996f,1.1525367f,1.267491f,1.2966415f,
                  1.2348874f,1.3069421f,1.3533733f,1.0108671f,1.3361545f,1.3128045f,
                  1.2582017f,0.94511324f,1.0098746f,0.8472549f,0.8370503f,1.1752814f,
                  1.1662027f,1.2215339f,1.2876272f,1.2757211f,1.2502598f,1.2411476f,
                  1.2494767f,1.2940893f,1.325432f,1.2654009f,1.0655627f,1.1382734f,
                  1.1182586f,1.215303f,1.3741243f,1.3574592f,1.2596608f,1.3304281f,
                  0.91259605f,0.8090546f,1.159007f,0.96469635f,0.9812734f,1.2200012f,
                  1.2665534f,1.2668898f,1.265696f,1.2470738f,1.1888338f,0.98837334f,
                  1.3566494f,1.3124427f,1.2695932f,1.3021175f,1.2510453f,1.2627301f,
                  1.276869f,1.2763641f,1.2469236f,1.2420967f,1.2219468f,1.2521995f,
                  1.2396469f,1.2951192f,1.3252892f,1.2841775f,1.2830939f,1.2143667f,
                  1.2556661f,1.2290885f,1.1973974f,1.2274191f,1.316221f,1.2692349f,
                  1.2418926f,1.2286259f,1.2747542f,1.2994816f,1.2067797f,0.9822432f,
                  0.9338822f,0.753839f,0.8132824f,0.8183921f,0.92784905f,0.9574789f,
                  1.1103278f,1.1030682f,1.1103854f,0.94688094f,1.1239911f,1.1882453f,
                  0.95327985f,1.0972962f,1.1820029f,1.0506499f,1.2590836f,1.295013f,
                  1.2478222f,1.2356862f,1.2675811f,1.2431257f,1.2075197f,0.9633987f,
                  0.9485536f,0.94200796f,1.0903238f,1.0576462f,1.0143276f,1.0059485f,
                  0.93935454f,1.051698f,0.76372844f,0.75027204f,0.73620486f,0.75527316f,
                  1.1500511f,0.9143451f,0.96509045f,1.0318241f,1.0391665f,1.0266569f,
                  0.99438596f,1.0210907f,1.0768138f,1.0722411f,0.93992406f,1.1505562f,
                  0.90134585f,0.8277673f,0.9073909f,0.81898046f,0.8562866f,0.8073747f,
                  0.87768793f,0.9154519f,0.96125144f,1.1702724f,0.88705814f,0.9206732f,
                  0.90998626f,0.86820257f,0.8890346f,0.8541483f,0.867774f,0.85403615f,
                  1.0721446f,0.9742355f,1.1134549f,1.1778234f,1.1680918f,1.1456496f,
                  0.87171614f,1.0788984f,0.9166971f,0.9542472f,0.89053375f,0.8696516f,
                  0.92916673f,1.0163988f,1.0594993f,1.107972f,1.0082362f,0.92128235f,
                  0.9664344f,0.9414537f,0.90431553f,0.8331607f,0.9752062f,0.8815937f,
                  0.87323266f,1.069175f,0.965095f,0.8894978f,0.9645309f,0.9143657f,
                  0.92501545f,0.86721385f,0.8801806f,0.95704794f,0.9851484f,1.0900252f,
                  0.9585877f,0.9487442f,0.91808224f,0.9600791f,0.9428328f,0.9043923f,
                  1.0235962f,1.1191235f,1.0850244f,1.0171353f,1.0460019f,1.051397f,
                  0.9793865f,0.99886304f,0.88183653f,0.99257016f,1.0555044f,1.0765845f,
                  1.0502101f,0.949725f,0.81908053f,1.0390592f,0.90146583f,0.8650072f,
                  1.0024512f,0.89638376f,0.8070166f,0.8808121f,0.8184136f,0.91063935f,
                  0.9547815f,0.90003765f,1.0965855f,1.0781412f,0.9536684f,0.9889605f,
                  0.81943524f,0.84900606f,0.9474885f,1.0472492f,0.96724284f,0.94790614f,
                  1.0305995f,0.99735343f,0.96294403f,0.90390825f,0.86528254f,0.8485681f,
                  0.921156f,0.9506711f,0.90553313f,0.83462477f,1.0074341f,0.8697719f,
                  0.8373706f,0.93491155f,0.8795928f,0.96123445f,1.0440996f,1.0750152f,
                  0.930585f,1.1049682f,1.0190371f,1.1023837f};
}
