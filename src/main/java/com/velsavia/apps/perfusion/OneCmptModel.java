package com.velsavia.apps.perfusion;

import com.velsavia.dynamic.AutoCorrelationEstimate;
import com.velsavia.fourier.NumericalSettings;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

import java.util.Arrays;

/**
 * A one compartment perfusion model. The model is implemented using the <code>ToftsModel</code> class in
 * the background.
 */
public class OneCmptModel extends DCEMRIModel
{
   public final static String FLOW_UNITS = "ml/min/ml";

   /**
    * The String which should be used to specify this DCE-MRI model.
    */
   private static final String optionSpecifier = "o";

   /**
    * Instance of the TOFTS perfusion analysis model.
    */
   private final ToftsModel toftsModel = new ToftsModel();

   /**
    * Constant that converts seconds to minutes.
    */
   private final static double MINUTE_FRACTION = 0.01666666753590107;

   /**
    * The default threshold.
    */
   private final static double DEFAULT_THRESHOLD = 0.2;

   /**
    * Constructor.
    * This constructor sets the correct output variable names and units for reporting.
    */
   public OneCmptModel()
   {
      // The output order F, vd, MTT must match the argument order of the DCEMRIFitResult built in
      // fit.
      super("1Cmpt",
              "one compartment perfusion model",
              new String[]{"F", "vd", "MTT"},
              new String[]{FLOW_UNITS, "%", "s"});
   }

   /**
    * Create an instance of the one compartment perfusion model.
    *
    * @return an instance of the one compartment perfusion model.
    */
   public static OneCmptModel newInstance()
   {
      return new OneCmptModel();
   }

   @Override
   public String getOptionSpecifier()
   {
      return optionSpecifier;
   }

   @Override
   public void setInputFunction(ArterialInputFunction aif, float timeBetweenImages)
   {
      // Fitting is delegated to the inner Tofts model, so it needs the same input function.
      super.setInputFunction(aif, timeBetweenImages);
      toftsModel.setInputFunction(aif, timeBetweenImages);
   }

   @Override
   public DCEMRIFitResult fit(float[] curve,
                              int averagingSize,
                              int offset,
                              int doseCurveShift,
                              AutoCorrelationEstimate noise,
                              MonitorWorker monitor)
           throws CancelledException
   {
      // The first two fitted Tofts values are taken as flow and distribution volume. MTT = vd /
      // Fp in minutes, reported in seconds; for example, 0.25 / 0.5 = 0.5 min = 30 s.
      ModelFitResult toftsResult = toftsModel.fit(curve,
              averagingSize,
              offset,
              doseCurveShift,
              noise,
              monitor);
      float[] params = toftsResult.getFittedVarValues();
      float Fp = params[0];
      float vd = params[1];
      float[] fittedCurve = toftsResult.getFittedCurve();  // the fitted points
      // now calculate MTT
      if (Fp > 0.0f && vd >= 0.0f)
         return new DCEMRIFitResult(Fp,
                 vd,
                 (float) (vd / Fp / MINUTE_FRACTION),
                 toftsResult.getRMSError(),
                 fittedCurve);
      else
      {
         // Fp must be positive to divide by it. On failure, either the values and the returned
         // fitted curve are filled with NaN, or zero values are returned and the Tofts curve is
         // kept.
         if (NumericalSettings.isNaNOnFailure())
         {  // signal the failure at evaluation stage by returning NaN
            Arrays.fill(fittedCurve, Float.NaN);
            return new DCEMRIFitResult(Float.NaN,
                    Float.NaN,
                    Float.NaN,
                    Float.NaN,
                    fittedCurve);
         }
         else
         {   // return zeros
            return new DCEMRIFitResult(0.0f,
                    0.0f,
                    0.0f,
                    0.0f,
                    fittedCurve);
         }
      }
   }

}
