package com.velsavia.apps.perfusion;

import com.lowagie.text.DocumentException;
import com.velsavia.util.ReportGenerator;

/**
 * Class that stores the result of fitting the Fermi model of the residue function.  This class extends
 * AbstractDynamicContrastResult which provides the report generation.
 */
public class FermiPerfusionResult extends AbstractDynamicContrastResult
{
   /**
    * Constructor.
    *
    * @param A           The coefficient of the exponential (A).
    * @param a           The rate constant of the exponential.
    * @param fittedCurve Array of fitted curve values.
    */
   FermiPerfusionResult(float A,
                        float a,
                        float[] fittedCurve)
   {
      // Creates a new Fermi model for the result.
      this(FermiModel.newInstance(),
           A,
           a,
           fittedCurve);
   }

   /**
    * Constructor.
    *
    * @param model       the Fermi model used.
    * @param A           The coefficient of the exponential (A).
    * @param a           The rate constant of the exponential.
    * @param fittedCurve Array of fitted curve values.
    */
   protected FermiPerfusionResult(AbstractDynamicContrastModel model,
                                  float A,
                                  float a,
                                  float[] fittedCurve)
   {
      // A is passed as a one-element value array, and a is given separately in the float argument.
      super(model,
            new float[]{A},
            a,
            fittedCurve);
   }

   @Override
   public String getResultTitle()
   {
      return "Perfusion analysis using the Fermi model of the residue function";
   }

   @Override
   public void writeReport(ReportGenerator generator,
                           AbstractDynamicWorker worker,
                           float[] points,
                           ArterialInputFunction aif)
           throws DocumentException
   {
      // This report adds no worker settings, only a spacer, the input function and the curves.
      generator.addParagraph(" ");
      super.addInputFunction(generator, aif, worker);
      super.addCurves(generator, points, worker);
      generator.generateReport();
   }
}
