package com.velsavia.apps.perfusion;

import com.velsavia.expression.Expression;
import com.velsavia.expression.Parameter;
import com.velsavia.expression.Variable;
import com.velsavia.platform.ExitStatus;

/**
 * An implementation of an expression representing a contrast agent concentration following Fermi residue function.
 * The Fermi residue function is given by:
 * <pre>   E(t) = (1 + b)/(1 + b*exp(t*a))</pre>
 * <p>
 * An instance of this class cannot be differentiated.
 */
class FermiConvolutionExpression implements Expression
{
   /**
    * The AIF and the residue function are sampled 25 times per dynamic interval. Each output point
    * i sums i × 25 + 1 products, so the cost grows with the square of the number of points.
    */
   private static final int OVERSAMPLING = 25;

   /**
    * The residue function is to be convolved with this arterial input function.
    */
   protected final double[] convolutionKernel;

   /*
    * The parameters of the expression.
    */
   final Parameter amplitude;
   final Parameter rate;
   final Parameter ratio;

   /**
    * Cached last amplitude.
    */
   private double cachedAmplitude = Double.MAX_VALUE;

   /**
    * Cached last rate.
    */
   private double cachedRate = Double.MAX_VALUE;

   /**
    * Cached last ratio.
    */
   private double cachedRatio = Double.MAX_VALUE;

   /**
    * The cached expression value.
    */
   private final double[] cachedValues;

   /**
    * The time-dependent variable for this expression.
    */
   protected final Parameter time;

   /**
    * Constructor which sets the parameters of the expression.
    *
    * @param time      the time variable.
    * @param aif       the arterial input function.
    * @param timestep  the time between dynamic points.
    * @param amplitude the coefficient of the expression.
    * @param rate      the rate of the exponential decay.
    * @param ratio     the ratio parameter of the exponential decay.
    */
   FermiConvolutionExpression(Parameter time,
                              ArterialInputFunction aif,
                              float timestep,
                              Parameter amplitude,
                              Parameter rate,
                              Parameter ratio)
   {
      this.time = time;
      // The convolution reads this kernel up to index (n - 1) × 25, where n is the number of
      // dynamic points.
      this.convolutionKernel = aif.getValues(timestep / OVERSAMPLING);
      this.amplitude = amplitude;
      this.rate = rate;
      this.ratio = ratio;
      // The number of AIF samples at the normal interval fixes how many dynamic points are cached.
      this.cachedValues = new double[aif.getValues(timestep).length];
   }

   @Override
   public double evaluate()
   {
      // The time parameter is a sample index, not seconds; it is truncated to an int and must lie
      // in [0, n).
      int index = (int)this.time.getValue();
      if (this.cachedAmplitude != this.amplitude.getValue() ||
              this.cachedRate != this.rate.getValue() ||
              this.cachedRatio != this.ratio.getValue())
         this.recompute();
      return this.cachedValues[index];
   }

   private void recompute()
   {
      double A, a, b;
      A = this.amplitude.getValue();
      a = this.rate.getValue();
      b = this.ratio.getValue();
      try
      {
         // Invalid parameters fill every point with Float.MAX_VALUE, so the fit sees a very large
         // residual there.
         if (A < 0.0 ||  // disallow negative flow
                 a <= 0.0 ||
                 b <= 0.0)
         {
            for (int i = 0; i < this.cachedValues.length; i++)
               this.cachedValues[i] = Float.MAX_VALUE;
            return;
         }

         // now evaluate the residue function for every point
         int observationCount = this.cachedValues.length;
         // Residue time is measured in dynamic intervals, so the rate a is per interval, not per
         // second. At i = 0 the residue is 1.
         final double TIME_STEP = (1.0 / OVERSAMPLING);
         double[] residueFunction = new double[observationCount * OVERSAMPLING];
         for (int i = 0; i < residueFunction.length; i++)
            residueFunction[i] = (1.0 + b) / (1.0 + b * StrictMath.exp(a * ((double)i) * TIME_STEP));

         // now evaluate the convolution between residue function and AIF at each dynamic time point
         for (int i = 0; i < this.cachedValues.length; i++)
         {
            int ixx = i * OVERSAMPLING;
            this.cachedValues[i] = 0.0;
            // A rectangle-rule convolution; for example, i = 2 sums 51 products, and the result is
            // scaled by A and by the 1/25 step width.
            for (int j = 0; j <= ixx; j++)
               this.cachedValues[i] += this.convolutionKernel[j] * residueFunction[i * OVERSAMPLING - j];
            this.cachedValues[i] *= (A / (double)OVERSAMPLING); // multiply now by A rather than for every sample in the heavily oversampled residueFunction
         } // for
      }
      finally
      {
         // Runs even after the early return, so repeating the same invalid parameters does not
         // recompute.
         this.cachedAmplitude = A;
         this.cachedRate = a;
         this.cachedRatio = b;
      }
   }

   @Override
   public boolean isConstant()
   {
      return false;
   }

   /**
    * Dummy implementation of the differentiation method, only present to satisfy the Expression interface.
    *
    * @param var The variable to differentiate with respect to.
    * @return never returns.
    * @throws InternalError always.
    */
   @Override
   public Expression differentiate(Variable var)
   {
      throw new InternalError("not differentiable");
   }

   /**
    * Reduction is not implemented for this class.
    *
    * @return this instance.
    */
   @Override
   public Expression reduce()
   {
      return this;
   }

   @Override
   public boolean equals(Object obj)
   {
      if (obj instanceof FermiConvolutionExpression)
      {
         FermiConvolutionExpression e = (FermiConvolutionExpression)obj;

         // The kernel array is compared by identity, not by content.
         return this.time.equals(e.time) &&
                 this.amplitude.equals(e.amplitude) &&
                 this.rate.equals(e.rate) &&
                 this.ratio.equals(e.ratio) &&
                 this.convolutionKernel == e.convolutionKernel;
      }
      else
         return false;
   }


   @Override
   public int hashCode()
   {
      assert false : "hashCode not designed";
      // A single constant for all instances stays consistent with equals.
      return 42; // any arbitrary constant will do
   }

   /**
    * Returns a string representation of this expression.
    *
    * @return The string.
    */
   @Override
   public String toString()
   {
      return this.amplitude.toString() + "*Cp[t]**(1+" + this.ratio.toString() + ")/(1+" + this.ratio.toString() + "*exp(t*" + this.rate.toString() + "))";
   }

   /**
    * Conversion to java syntax is not supported for this class.
    *
    * @return never returns.
    * @throws InternalError always.
    */
   @Override
   public String toJava()
   {
      throw new InternalError("cannot convert FermiConvolutionExpression.toJava()");
   }


   /**
    * Simple test method.
    */
   public static void runTest(String args[])
   {
      // set up a Fermi convolution expression
      Parameter time = new Parameter("i",
                                     0.0D);
      Parameter amplitude = new Parameter("Fp",
                                          2.5D); // Fp
      Parameter rate = new Parameter("a",
                                     2.0D); // a
      Parameter ratio = new Parameter("a",
                                      1.0D); // b
      float[] aifValues = new float[50];
      // A unit impulse at sample 1, so the expected curve is the Fermi function delayed by one
      // interval.
      aifValues[1] = 1.0f;

      final float timeStep = 0.9654678f;
      ArterialInputFunction aif;
      aif = ArterialInputFunction.newInstance(timeStep,
                                              aifValues);
      Expression fitFunc = new FermiConvolutionExpression(time,
                                                          aif,
                                                          timeStep,
                                                          amplitude,
                                                          rate,
                                                          ratio);

      for (int i = 0; i < aifValues.length; i++)
      {
         time.setValue((double)i);
         double shouldBe = amplitude.getValue() * (1.0 + ratio.getValue()) / (1.0 + ratio.getValue() * StrictMath.exp(((double)(i - 1)) * rate.getValue()));
         double errorTolerance = 1.0e-8;
         // Points 0 and 1 are printed but not checked; later points must match within a relative
         // error of 1e-8.
         if (i > 1)
         {
            if (StrictMath.abs((fitFunc.evaluate() -
                    shouldBe) / shouldBe) >
                    errorTolerance)
            {
               System.err.println("FermiConvolutionExpression:" +
                       " FAILED:" +
                       " evaluated expression=" +
                       fitFunc.evaluate() +
                       "; true value=" +
                       shouldBe +
                       " (time point " + i + ").");
               System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }
         }
         System.out.println("Actual=" + shouldBe + " FermiConvolutionExpression=" + fitFunc.evaluate());
      }

      System.out.println("FermiConvolutionExpression: *** PASSED ***");
   }

}
